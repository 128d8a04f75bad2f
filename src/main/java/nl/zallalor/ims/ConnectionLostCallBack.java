/*
 * Notified with the room whose connection ended and whether the connection timed out.
 */
package nl.zallalor.ims;

public interface ConnectionLostCallBack {
	void connectionLost(Room room, boolean timeOut);
}

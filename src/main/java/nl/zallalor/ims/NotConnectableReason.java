/*
 * Reasons a room cannot be connected, mapped from the integers 0 and 1; any other integer gives
 * null.
 */
package nl.zallalor.ims;

public enum NotConnectableReason {
	NoPresenceDetected, AlreadyConnected;
	
	public static NotConnectableReason fromInteger(int i) {
		switch(i) {
		case 0:
			return NoPresenceDetected;
		case 1:
			return AlreadyConnected;
		default:
			return null;
		}
	}
}

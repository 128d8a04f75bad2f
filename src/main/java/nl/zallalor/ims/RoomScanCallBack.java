package nl.zallalor.ims;

public interface RoomScanCallBack {
	boolean result(Room room);
}

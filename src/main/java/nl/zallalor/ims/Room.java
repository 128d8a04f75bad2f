/*
 * Base class for a scanned room holding its identity, signal strength and an optional reason it
 * cannot be connected. It also holds the room's light, climate and sun-blind groups and tracks a
 * connected flag. The groups call checkIsConnected before every write, so connect must run first.
 * disConnect clears the flag and fires the stored callback once, and the group lists are read
 * through synchronized snapshots.
 */
package nl.zallalor.ims;

import java.util.LinkedList;
import java.util.List;

public abstract class Room {
	protected String roomName;
	protected int rssi;
	protected int uniqueId;
	protected int uniqueBuildingId;
	/**
	 * Null means the room is connectable, which is exactly what connectable() tests.
	 */
	protected NotConnectableReason notConnectableReason;
	protected boolean connected = false;
	protected List<LightGroup> lightGroups = new LinkedList<LightGroup>();
	protected List<ClimateGroup> climateGroups = new LinkedList<ClimateGroup>();
	protected List<SunBlind> sunBlinds = new LinkedList<SunBlind>();
	protected ConnectionLostCallBack connectionLostCallBack;
	
	protected Room(String roomName, int uniqueId, int uniqueBuildingId, NotConnectableReason notConnectableReason, int rssi) {
		this.roomName = roomName;
		this.uniqueId = uniqueId;
		this.uniqueBuildingId = uniqueBuildingId;
		this.notConnectableReason = notConnectableReason;
		this.rssi  = rssi;
	}
	
	public String getRoomName() {
		return roomName;
	}
	
	public int getRssi() {
		return rssi;
	}
	
	public boolean connectable() {
		return notConnectableReason == null;
	}
	
	public NotConnectableReason getNotConnectableReason() {
		return notConnectableReason;
	}
	
	public void connect() throws BLEConnectionException {
		connect(null);
	}

	/**
	 * A second call while connected is ignored, so the first callback stays in place. This base
	 * class only sets the flag.
	 */
	public void connect(ConnectionLostCallBack connectionLostCallBack) throws BLEConnectionException {
		if(!connected) {
			this.connectionLostCallBack = connectionLostCallBack;
			connected = true;
		}
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void checkIsConnected()throws  BLEConnectionException{
		if(!isConnected()) {
			throw new BLEConnectionException("Connection to the sensor of room: "+this.getRoomName()+" is lost", BLEConnectionExceptionErrorCode.GATT_CONNECTION_LOST);		
		}
	}
	
	/**
	 * Fires the callback with timeOut true, and only on the change from connected, so repeated
	 * calls notify once.
	 */
	public void disConnect() {
		if(connected) {
			connected = false;
			if(connectionLostCallBack != null) {
				connectionLostCallBack.connectionLost(this, true);
			}
		}
	}
	
	
	/**
	 * Copies the list while holding the room's monitor, so later list changes do not alter the
	 * returned array. Code that modifies the list must lock the room as well for the copy to be
	 * consistent.
	 */
	public LightGroup[] getLightGroups() {
		synchronized(this) {
			return lightGroups.toArray(new LightGroup[]{});
		}
	}
	
	public ClimateGroup[] getClimateGroups() {
		synchronized(this) {
			return climateGroups.toArray(new ClimateGroup[]{});
		}
	}
	
	public SunBlind[] getSunBlinds() {
		synchronized(this) {
			return sunBlinds.toArray(new SunBlind[]{});
		}
	}
	
	protected void initialiseRoomData() {
		
	}
	
	public int getUniqueId() {
		return uniqueId;
	}
	
	public int getSiteUniqueId() {
		return uniqueBuildingId;
	}
	
}

/*
 * Base class for a room's climate group that holds a user set point as an integer within fixed
 * bounds. Writes require the owning room to be connected, and subclasses supply the current
 * temperature.
 */
package nl.zallalor.ims;

public abstract class ClimateGroup {
	protected Room room;
	protected String name;
	protected boolean setPointSettable;
	protected int setPoint;
	
	protected ClimateGroup(Room room, String name, boolean setPointSettable) {
		this.room = room;
		this.name = name;
		this.setPointSettable = setPointSettable;
	}
	
	public boolean isSetPointSettable() {
		return setPointSettable;		
	}
	
	public String getName() {
		return name;
	}
	
	public abstract double getCurrentTemperature();
	
	public int getUserSetPoint() {
		return setPoint;		
	}
	
	public int getUserSetPointMax() {
		return 4;		
	}

	public int getUserSetPointMin() {
		return -4;		
	}
	
	public double getUserSetPointStepSize() {
		return 0.5;		
	}
	
	/**
	 * The connection is checked before clamping, so a disconnected room throws and leaves setPoint
	 * unchanged. Out-of-range values are clamped rather than rejected: 7 becomes 4 and -10 becomes
	 * -4.
	 */
	public void setUserSetPoint(int userSetPoint) throws BLEConnectionException {
		room.checkIsConnected();
		if(userSetPoint > getUserSetPointMax()) {
			userSetPoint = getUserSetPointMax();
		}
		else if(userSetPoint < getUserSetPointMin()) {
			userSetPoint = getUserSetPointMin();
		}
		setPoint = userSetPoint;		
	}
	
	public double getBaseSetPoint() {
		return 21;		
	}
}

/*
 * One sun blind of a room that stores a position and, when rotation steps are given, a rotation.
 * Each value is rounded up to the nearest supported step and capped at the largest one. Every
 * setter needs a connected room and clears dynamic control, except that setRotation returns
 * quietly when rotation is unsupported. setToDynamicControl turns dynamic control back on.
 */
package nl.zallalor.ims;

public class SunBlind {
	protected Room room;
	protected String name;
	protected int position;
	protected int rotationPosition;
	/**
	 * Rounding takes the first entry that is not below the request, so the step arrays are
	 * expected in ascending order. A null rotation array marks rotation as unsupported.
	 */
	protected int[] supportedPositions;
	protected int[] supportedRotationPositions;
	protected boolean inDynamicControl = true;
	protected boolean automatic;
	protected SunblindType sunblindType;
	protected SunBlindRuntimeInfo runTimeInfo;
	
	protected SunBlind(Room room, String name, int[] supportedPositions, int[] supportedRotationPositions, SunblindType sunblindType) {
		this.room = room;
		this.name = name;
		this.supportedPositions = supportedPositions;
		this.supportedRotationPositions = supportedRotationPositions;
		this.sunblindType = sunblindType;
	}
		
	public String getName() {
		return name;
	}
	
	public int[] supportedPositions() {
		return supportedPositions;
	}
	
	public boolean sunblindRotationSupported() {
		return supportedRotationPositions != null;
	}

	public int[] supportedRotationPositions() {
		return supportedRotationPositions != null ? supportedRotationPositions : new int[]{};
	}
	
	/**
	 * Returns the last stored value without checking the connection.
	 */
	public int getPosition() throws BLEConnectionException {
		return position; 
	}
	
	public int getRotationPosition() throws BLEConnectionException  {
		if(!sunblindRotationSupported()) {
			return 0;
		}
		return rotationPosition;
	}

	/**
	 * Example with steps [0, 50, 100]: 30 becomes 50 and -5 becomes 0, while 120 matches nothing,
	 * stays 120 and is capped at 100. An empty step array throws ArrayIndexOutOfBoundsException at
	 * the cap. The connection is checked before anything changes.
	 */
	public void setPosition(int position, int rotationPosition) throws BLEConnectionException {
		room.checkIsConnected();
		this.inDynamicControl = false;
		for(int i=0 ; i< supportedPositions.length ; i++) {
			if(position <= supportedPositions[i]) {
				position = supportedPositions[i];
				break;
			}
		}
		this.position = Math.min(position, supportedPositions[supportedPositions.length-1]);
		if(sunblindRotationSupported()) {
			for(int i=0 ; i< supportedRotationPositions.length ; i++) {
				if(rotationPosition <= supportedRotationPositions[i]) {
					rotationPosition = supportedRotationPositions[i];
					break;
				}
			}
			this.rotationPosition = Math.min(rotationPosition, supportedRotationPositions[supportedRotationPositions.length-1]);
		}
	}
	
	/**
	 * When rotation is unsupported this returns before the connection check, so it neither throws
	 * nor clears dynamic control.
	 */
	public void setRotation(int rotationPosition) throws BLEConnectionException {
		if(!sunblindRotationSupported()) {
			return;
		}
		room.checkIsConnected();
		this.inDynamicControl = false;
		for(int i=0 ; i< supportedRotationPositions.length ; i++) {
			if(rotationPosition <= supportedRotationPositions[i]) {
				rotationPosition = supportedRotationPositions[i];
				break;
			}
		}
		this.rotationPosition = Math.min(rotationPosition, supportedRotationPositions[supportedRotationPositions.length-1]);
	}
	
	/**
	 * Uses the same rounding as the two-argument form and leaves the rotation untouched.
	 */
	public void setPosition(int position) throws BLEConnectionException {
		room.checkIsConnected();
		this.inDynamicControl = false;
		for(int i=0 ; i< supportedPositions.length ; i++) {
			if(position <= supportedPositions[i]) {
				position = supportedPositions[i];
				break;
			}
		}
		this.position = Math.min(position, supportedPositions[supportedPositions.length-1]);
	}
	
	public void stop() throws BLEConnectionException {
		
	}	
	
	/**
	 * Always returns false in this class.
	 */
	public boolean isBlocked() throws BLEConnectionException {
		return false; 
	}

	public boolean isInDynamicControl() throws BLEConnectionException {
		return inDynamicControl; 
	}
	
	public void setToDynamicControl() throws BLEConnectionException {
		room.checkIsConnected();
		this.inDynamicControl = true;
	}
	
	public SunblindType getSunblindType() {
		return sunblindType;
	}
	
	public SunBlindRuntimeInfo getRuntimeInfo() {
		return runTimeInfo;
	}
}

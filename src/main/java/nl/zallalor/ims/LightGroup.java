/*
 * One dimmable light group of a room. Setting a strength takes the group out of dynamic control,
 * and switching back requires a connected room.
 */
package nl.zallalor.ims;

public class LightGroup {
	protected Room room;
	protected String name;
	protected boolean inDynamicControl = true;
	protected int lightStrength;
	
	protected LightGroup(Room room, String name) {
		this.room = room;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public int getLightStrength() {
		return lightStrength;
	}

	/**
	 * The connection is checked first; then any value outside 0 to 100 throws a RuntimeException,
	 * while both bounds themselves are accepted.
	 */
	public void setLightStrength(int lightStrength) throws BLEConnectionException {
		room.checkIsConnected();
		if(lightStrength < 0 || lightStrength > 100) {
			throw new RuntimeException("illegal light value");
		}
		this.lightStrength = lightStrength;
		this.inDynamicControl = false;
	}
	
	public boolean isInDynamicControl() {
		return inDynamicControl;
	}

	public void setToDynamicControl() throws BLEConnectionException {
		room.checkIsConnected();
		this.inDynamicControl = true;
	}

}

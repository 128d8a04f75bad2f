/*
 * Debug light group that logs each change to IMSControlImpl.out before delegating to LightGroup.
 * It restores its starting strength when returned to dynamic control.
 */
package nl.zallalor.ims.debugImpl;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.LightGroup;
import nl.zallalor.ims.Room;

public class LightGroupDebug extends LightGroup {
    // Light strength restored when the group is set back to dynamic control
    private int systemLightStrength;

    LightGroupDebug(Room room, String name, int lightStrength) {
        super(room, name);

        // The starting value serves both as the current strength and as the value that
        // setToDynamicControl restores.
        this.lightStrength = lightStrength;
        this.systemLightStrength = lightStrength;
    }

    @Override
    public void setLightStrength(int lightStrength) throws BLEConnectionException {
        IMSControlImpl.out.println("Set light " + this.name + " in room " + this.room.getRoomName() + " to " + lightStrength + "%");
        super.setLightStrength(lightStrength);
    }

    @Override
    public void setToDynamicControl() throws BLEConnectionException {
        IMSControlImpl.out.println("Set light " + this.name + " in room " + this.room.getRoomName() + " to automatic light strength");
        super.setToDynamicControl();
        // This is set after the base call so the restored value replaces whatever the base class
        // leaves in lightStrength.
        this.lightStrength = systemLightStrength;
    }
}

/*
 * Debug sunblind that prints each position change or switch to automatic control to
 * IMSControlImpl.out, then passes the call on to SunBlind.
 */
package nl.zallalor.ims.debugImpl;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.Room;
import nl.zallalor.ims.SunBlind;
import nl.zallalor.ims.SunblindType;

public class SunBlindDebug extends SunBlind {
    SunBlindDebug(Room room, String groupName, int[] sunBlindPositions, int[] rotatePositions,
                  SunblindType sunblindType) {
        super(room, groupName, sunBlindPositions, rotatePositions, sunblindType);
    }

    @Override
    public void setPosition(int positionPercentage, int rotationPercentage) throws BLEConnectionException {
        // Rotation is mentioned in the log only when it is supported, but rotationPercentage is
        // passed to the base call either way.
        if (sunblindRotationSupported()) {
            IMSControlImpl.out.println("In room " + this.room.getRoomName() + " for sunblind device " +
                    this.name + " set position and rotation to " + positionPercentage + "% & " +
                    rotationPercentage + "%");
        } else {
            IMSControlImpl.out.println("In room " + this.room.getRoomName() + " for sunblind device " +
                    this.name + " set position to " + positionPercentage + "%");
        }
        super.setPosition(positionPercentage, rotationPercentage);
    }

    @Override
    public void setToDynamicControl() throws BLEConnectionException {
        IMSControlImpl.out.println("In room " + this.room.getRoomName() + " for sunblind device " + this.name +
                " set to automatic control");
        // Logging comes before the base call, so the message appears even if that call throws
        // BLEConnectionException.
        super.setToDynamicControl();
    }
}

/*
 * Debug climate group that reports the fixed temperature given at construction. It logs each
 * setpoint change to IMSControlImpl.out before passing it to the base class.
 */
package nl.zallalor.ims.debugImpl;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.ClimateGroup;
import nl.zallalor.ims.Room;

/**
 * Only the constructor and the functions to communicate with the devices will be different
 */
public class ClimateGroupDebug extends ClimateGroup {
    private double temperature;

    ClimateGroupDebug(Room room, String name, boolean setPointSettable, double temperature) {
        super(room, name, setPointSettable);
        this.temperature = temperature;
    }

    @Override
    public double getCurrentTemperature() {
        return temperature;
    }

    @Override
    public void setUserSetPoint(int userSetPoint) throws BLEConnectionException {
        IMSControlImpl.out.println("In room " + room.getRoomName() + " in climatezone " + this.name + " set setpoint to " + userSetPoint);
        super.setUserSetPoint(userSetPoint);
    }
}

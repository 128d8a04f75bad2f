/*
 * Holds the state of one climate group, filled in by ConnectedState as replies to each command
 * arrive. Package-private setReceived methods store the values the device reports. Public setters
 * check the room connection and then queue a command through the manager's connected state while
 * holding a lock on the manager, so the reply updates this object later. Temperature and step size
 * arrive already divided by 10.
 */
package nl.zallalor.ims.gattImpl;

import android.os.Build;

import androidx.annotation.RequiresApi;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.ClimateGroup;
import nl.zallalor.ims.Room;

/**
 * Implementation for a climate group.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class ClimateGroupGattImpl extends ClimateGroup {

    private final int groupNumber;
    private final IMSControlImpl master;

    /**
     * In degrees, from the device reading divided by 10, so 215 becomes 21.5.
     */
    private double temperature;
    private int relativeHumidity;
    private int co2;
    private int userSetpointMin;
    private int userSetpointMax;
    private double userSetpointStepSize;
    private double baseSetpoint;
    private boolean automatic;

    /**
     * The name starts empty and is replaced when the name reply arrives.
     */
    protected ClimateGroupGattImpl(IMSControlImpl master, Room room, int groupNumber) {
        super(room, "", true);
        this.groupNumber = groupNumber;
        this.master = master;
    }

    @Override
    public double getBaseSetPoint() {
        return baseSetpoint;
    }

    @Override
    public double getCurrentTemperature() {
        return temperature;
    }

    @Override
    public int getUserSetPointMax() {
        return userSetpointMax;
    }

    @Override
    public int getUserSetPointMin() {
        return userSetpointMin;
    }

    @Override
    public double getUserSetPointStepSize() {
        return userSetpointStepSize;
    }

    /**
     * The queued command carries only the group number, and the reply handler sets automatic to
     * true.
     */
    public void setAutomatic(boolean value) throws BLEConnectionException {
        room.checkIsConnected();
        synchronized (master) {
            // put call in buffer
            master.getConnectedState().addToCalls("csetauto:" + groupNumber, this);
        }
    }

    @Override
    public void setUserSetPoint(int userSetPoint) throws BLEConnectionException {
        room.checkIsConnected();
        // Locking on the manager keeps this addition to the call buffer in step with other code
        // that locks the same object.
        synchronized (master) {
            // Store the max or min value as set point, if setting a value was attempted outside the range
            if (userSetPoint > getUserSetPointMax()) {
                // A request outside the range stores the nearest bound in setPoint, so with max 26
                // a request of 30 stores 26. The device's reply to csetsp then overwrites
                // setPoint.
                setPoint = getUserSetPointMax();
            } else if (userSetPoint < getUserSetPointMin()) {
                setPoint = getUserSetPointMin();
            }

            // put call in buffer
            master.getConnectedState().addToCalls("csetsp:" + groupNumber + ":" + userSetPoint, this);
        }
    }

    /**
     *      SETTERS
     */

    void setReceivedAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /**
     * Stored as received, with no division by 10.
     */
    void setReceivedBaseSetpoint(double baseSetpoint) {
        this.baseSetpoint = baseSetpoint;
    }

    /**
     * A reply of 1 means blocked, which makes the set point not settable.
     */
    void setReceivedBlocked(boolean blocked) {
        this.setPointSettable = !blocked;
    }

    void setReceivedCO2(int co2) {
        this.co2 = co2;
    }

    void setReceivedName(String name) {
        this.name = name;
    }

    void setReceivedRelativeHumidity(int relativeHumidity) {
        this.relativeHumidity = relativeHumidity;
    }

    void setReceivedSetpoint(int setPoint) {
        this.setPoint = setPoint;
    }

    void setReceivedTemperature(double temperature) {
        this.temperature = temperature;
    }

    void setReceivedUserSetpointMax(int userSetpointMax) {
        this.userSetpointMax = userSetpointMax;
    }

    void setReceivedUserSetpointMin(int userSetpointMin) {
        this.userSetpointMin = userSetpointMin;
    }

    /**
     * Arrives divided by 10, so 5 becomes 0.5.
     */
    void setReceivedUserSetpointStepSize(double userSetpointStepSize) {
        this.userSetpointStepSize = userSetpointStepSize;
    }

    @Override
    public String toString(){
        return name + "\n" +
                "      Temperature: " + temperature + "\n" +
                "      Humidity: " + relativeHumidity + "\n" +
                "      CO2: " + co2 + "\n" +
                "      Setpoint: " + setPoint + "\n" +
                "      Min sp: " + userSetpointMin + "\n" +
                "      Max sp: " + userSetpointMax + "\n" +
                "      Step size: " + userSetpointStepSize + "\n" +
                "      Base setpoint: " + baseSetpoint + "\n" +
                "      Blocked: " + (setPointSettable ? "No" : "Yes") + "\n" +
                "      Automatic: " + (automatic ? "Yes" : "No");
    }


}

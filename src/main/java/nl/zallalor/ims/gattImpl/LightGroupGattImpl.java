/*
 * Light group of a Room controlled over the BLE link held by IMSControlImpl. User-facing setters
 * check the room is connected, queue a text command carrying the group number on the master's
 * connected state and ask the master to refresh all light groups. Package-private setters apply
 * values reported back by the device. Both writes of lightStrength here hold the master's lock,
 * ordering them with the master's own updates.
 */
package nl.zallalor.ims.gattImpl;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.LightGroup;
import nl.zallalor.ims.Room;

@RequiresApi(api = Build.VERSION_CODES.N)
public class LightGroupGattImpl extends LightGroup {
    private boolean blocked;
    /**
     * Index used in the command strings to address this group on the device.
     */
    private int groupNumber;
    private IMSControlImpl master;

    /**
     * Starts with an empty name; setLightGroupName fills it in from device data.
     */
    LightGroupGattImpl(IMSControlImpl master, Room room, int groupNumber) {
        super(room, "");
        this.groupNumber = groupNumber;
        this.master = master;
    }

    protected LightGroupGattImpl(Room room, String name) {
        super(room, name);
    }

    void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    void setDynamicState(boolean inDynamicControl) {
        this.inDynamicControl = inDynamicControl;
    }

    void setLightGroupName(String name) {
        this.name = name;
    }


    /**
     * @param lightStrength the light strength between 0 and 100
     * @throws nl.zallalor.ims.BLEConnectionException if the connection is lost
     */
    @Override
    public void setLightStrength(int lightStrength) throws BLEConnectionException {
        room.checkIsConnected();
        // Checked after the connection test, so 101 on a connected room throws a RuntimeException
        // rather than BLEConnectionException.
        if (lightStrength < 0 || lightStrength > 100)
            throw new RuntimeException("illegal light value");
        synchronized (master) {
            this.lightStrength = lightStrength;
            inDynamicControl = false;
            // For group 2 and strength 40 this queues "lsetval:2:40".
            master.getConnectedState().addToCalls("lsetval:" + groupNumber + ":" + lightStrength, this);
            master.updateAllLightGroups();
        }
    }

    void setReceivedLightStrength(int lightStrength) {
        synchronized (master) {
            this.lightStrength = lightStrength;
        }
    }

    @Override
    public void setToDynamicControl() throws BLEConnectionException {
        room.checkIsConnected();
        synchronized (master) {
            // The local inDynamicControl flag is left as it is; setDynamicState updates it from
            // device data.
            master.getConnectedState().addToCalls("lsetauto:" + groupNumber, this);
            master.updateAllLightGroups();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return name + "\n" +
                "      Light strength: " + lightStrength + "\n" +
                "      Dynamic: " + (inDynamicControl ? "Yes" : "No") + "\n" +
                "      Blocked: " + (blocked ? "Yes" : "No");
    }

}

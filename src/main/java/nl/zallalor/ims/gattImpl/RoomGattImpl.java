/*
 * Room reached through one BluetoothDevice whose connection state lives in the shared
 * IMSControlImpl, so a room counts as connected only while it is the master's connected room.
 * connect stores the loss callback and asks the master to connect; reportDisconnect is how the
 * master passes a drop back to it. On initialisation a room with no light groups sends a framed
 * lgetgroups command. The raw getters and setters let the master read and replace the light group,
 * climate group and sun blind lists.
 */
package nl.zallalor.ims.gattImpl;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.Arrays;
import java.util.List;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.ClimateGroup;
import nl.zallalor.ims.ConnectionLostCallBack;
import nl.zallalor.ims.LightGroup;
import nl.zallalor.ims.NotConnectableReason;
import nl.zallalor.ims.Room;
import nl.zallalor.ims.SunBlind;

@RequiresApi(api = Build.VERSION_CODES.N)
public class RoomGattImpl extends Room {
    private final BluetoothDevice device;
    private final IMSControlImpl master;


    protected RoomGattImpl(IMSControlImpl master, String roomName, int uniqueId, int uniqueBuildingId, BluetoothDevice device, NotConnectableReason notConnectableReason, int rssi) {
        super(roomName, uniqueId, uniqueBuildingId, notConnectableReason, rssi);
        this.device = device;
        this.master = master;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public void disConnect() {
        master.disConnect();
    }

    /**
     * Any Throwable from the user's callback is caught and printed so it cannot reach the master's
     * disconnect handling.
     */
    void reportDisconnect(boolean byUser) {
        try {
            if (connectionLostCallBack != null) {
                System.out.println("call callback");
                connectionLostCallBack.connectionLost(this, byUser);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connect(ConnectionLostCallBack connectionLostCall) throws BLEConnectionException {
        // A second connect on the connected room does nothing and keeps the first callback.
        if (!isConnected()) {
            // Stored before connecting so a loss during or after the connection can reach it.
            connectionLostCallBack = connectionLostCall;
            master.connectToRoom(this);
        }
    }

    @Override
    public boolean isConnected() {
        // Identity comparison: another RoomGattImpl for the same device does not count as
        // connected.
        return master.getConnectedRoom() == this;
    }

    @Override
    protected void initialiseRoomData() {
        super.initialiseRoomData();
        // The request is sent only when no light groups are known yet.
        if (lightGroups.size() == 0) {
            // The lambda is a data-sent callback, so it runs when the write completes and logs the
            // bytes sent.
            master.getIMSBleManager().writeCharacteristic(toCommandMessage("lgetgroups".getBytes()), (device, data) -> {
                Log.d("ckims", "Received light groups: " + data.getStringValue(0) + " - " + Arrays.toString(data.getValue()));
            });
        }
    }

    /**
     * Frames a command as 0x0D, the command bytes, 0x0A; "lgetgroups" (10 bytes) becomes 12 bytes.
     */
    static byte[] toCommandMessage(byte[] command) {
        byte[] retVal= new byte[command.length + 2];
        retVal[0]= 0x0D;
        retVal[retVal.length - 1] = 0x0a;
        System.arraycopy(command,0,retVal,1,command.length);
        return retVal;
    }



    List<LightGroup> getRawLightGroups(){
        return lightGroups;
    }
    void setLightGroups(List<LightGroup>lightGroups){
        // Whole lists are swapped under the room's lock rather than edited in place.
        synchronized (this) {
            this.lightGroups=lightGroups;
        }
    }
    List<ClimateGroup> getRawClimateGroups(){
        return climateGroups;
    }
    void setClimateGroups(List<ClimateGroup>climateGroups){
        synchronized (this) {
            this.climateGroups=climateGroups;
        }
    }

    List<SunBlind> getRawSunBlinds(){
        return sunBlinds;
    }
    void setSunBlinds(List<SunBlind>sunBlinds){
        synchronized (this) {
            this.sunBlinds=sunBlinds;
        }
    }


    @Override
    public String toString() {
        StringBuilder retVal=new StringBuilder("Room " + roomName + ": ");

        retVal.append("\nLight groups:");
        // Light groups go through getLightGroups(), the other lists are read from the fields
        // directly.
        for (LightGroup group : getLightGroups()) {
            retVal.append("\n  >");
            retVal.append(group.toString());
        }
        retVal.append("\nClimate groups:");
        for (ClimateGroup group : climateGroups) {
            retVal.append("\n  > ");
            retVal.append(group.toString());
        }

        retVal.append("\nSun blinds:");
        for (SunBlind blind : sunBlinds) {
            retVal.append("\n  > ");
            retVal.append(blind.toString());
        }
        return retVal.toString();
    }

}

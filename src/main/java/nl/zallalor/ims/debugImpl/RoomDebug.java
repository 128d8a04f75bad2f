/*
 * Debug room whose device groups IMSControlImpl fills in through package-private arrays. They are
 * copied into the room's inherited lists only when connect runs.
 */
package nl.zallalor.ims.debugImpl;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.ClimateGroup;
import nl.zallalor.ims.ConnectionLostCallBack;
import nl.zallalor.ims.LightGroup;
import nl.zallalor.ims.NotConnectableReason;
import nl.zallalor.ims.Room;
import nl.zallalor.ims.SunBlind;

/**
 * Only the constructor and the connect() function have fake devices in it
 */
public class RoomDebug extends Room {
    /**
     * These default to empty, so a room given no groups, such as Hallway, connects with none.
     */
    LightGroup[] lightGroupsInternal = new LightGroup[0];
    ClimateGroup[] climateGroupsInternal = new ClimateGroup[0];
    SunBlind[] sunBlindsInternal = new SunBlind[0];

    RoomDebug(String roomName, int roomId, int siteId, NotConnectableReason notConnectableReason, int rssi) {
        super(roomName, roomId, siteId, notConnectableReason, rssi);
    }

    @Override
    public void connect(ConnectionLostCallBack connectionLost) throws BLEConnectionException {
        // The guard keeps repeated connects from adding the same devices twice. The base connect
        // runs before the copying, so if it throws, nothing is added.
        if (! this.connected) {
            super.connect(connectionLost);
            IMSControlImpl.out.println("Connecting to group: " + this.getRoomName());
            for (LightGroup lightDevice : lightGroupsInternal) {
                this.lightGroups.add(lightDevice);
            }
            for (SunBlind sunblind : sunBlindsInternal) {
                this.sunBlinds.add(sunblind);
            }
            for (ClimateGroup climateDevice : climateGroupsInternal) {
                this.climateGroups.add(climateDevice);
            }
        }
    }
}

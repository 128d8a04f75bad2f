/*
 * Fake room controller that serves four fixed rooms instead of scanning for real devices. The
 * constructor gives the first three rooms debug light, climate and sunblind groups, while the
 * fourth keeps RoomDebug's empty arrays. scanRooms then reports rooms after simulated delays,
 * filtered by the inherited RSSI cutoff and connectability settings. Every scan returns the same
 * room objects.
 */
package nl.zallalor.ims.debugImpl;

import android.content.Context;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import nl.zallalor.ims.ClimateGroup;
import nl.zallalor.ims.IMSControl;
import nl.zallalor.ims.Room;
import nl.zallalor.ims.RoomScanCallBack;
import nl.zallalor.ims.SunblindType;

public class IMSControlImpl extends IMSControl {
    /**
     * Shared log target for every debug device class; it is public and static so the output can be
     * redirected.
     */
    public static PrintStream out = System.out;

    // Test rooms
    private RoomDebug[] exampleRooms = new RoomDebug[] {
            // Test room with all kinds of groups
            new RoomDebug("Sales", 1, 1, null, 0x0000),
            new RoomDebug("R&D", 2, 1, null, 0x0000),
            // Test room with multiple lightgroups
            new RoomDebug("Meeting room Emmy", 3, 1, null, 0x0000),
            // Test room without groups
            new RoomDebug("Hallway", 4, 1, null, 0x0000),
    };

    /**
     * The groups are built after the rooms exist, because each group takes its owning room as a
     * constructor argument.
     */
    public IMSControlImpl(Context context) {
    	// We don't care for the context

        // Make the names a reality
        this.exampleRooms[0].lightGroupsInternal = new LightGroupDebug[] {
                new LightGroupDebug(exampleRooms[0], "Hall side", 90),
                new LightGroupDebug(exampleRooms[0], "Window side", 50)
        };
        this.exampleRooms[0].climateGroupsInternal = new ClimateGroup[] {
                new ClimateGroupDebug(exampleRooms[0], "", true, 20.5)
        };
        this.exampleRooms[0].sunBlindsInternal = new SunBlindDebug[] {
                new SunBlindDebug(exampleRooms[0], "Lamellar",  new int[] {0,10,20,30,40,50,60,70,80,90,100},
                new int[] {0,20,40,60,80,100}, SunblindType.VERTICAL),
                new SunBlindDebug(exampleRooms[0], "Curtain", new int[] {0,50,100}, null, SunblindType.HORIZONTAL)
        };
        this.exampleRooms[1].lightGroupsInternal = new LightGroupDebug[] {
                new LightGroupDebug(exampleRooms[1], "Hall side", 95),
                new LightGroupDebug(exampleRooms[1], "Window side", 60)
        };
        this.exampleRooms[1].climateGroupsInternal = new ClimateGroup[] {
                new ClimateGroupDebug(exampleRooms[1], "", true, 21.5)
        };
        this.exampleRooms[1].sunBlindsInternal = new SunBlindDebug[] {
                new SunBlindDebug(exampleRooms[1], "Lamellar",  new int[] {0,10,20,30,40,50,60,70,80,90,100},
                        new int[] {0,20,40,60,80,100}, SunblindType.VERTICAL)
        };
        this.exampleRooms[2].lightGroupsInternal = new LightGroupDebug[] {
                new LightGroupDebug(exampleRooms[2], "Screen side", 90),
                new LightGroupDebug(exampleRooms[2], "Window side", 50),
                new LightGroupDebug(exampleRooms[2], "Table", 100)
        };
        this.exampleRooms[2].climateGroupsInternal = new ClimateGroup[] {
                new ClimateGroupDebug(exampleRooms[2], "", true, 19.5)
        };
        this.exampleRooms[2].sunBlindsInternal = new SunBlindDebug[] {
                new SunBlindDebug(exampleRooms[2], "Curtain", new int[] {0,50,100}, null, SunblindType.HORIZONTAL)
        };
    }

    @Override
    public List<Room> scanRooms(int timeMs, RoomScanCallBack callback) {
        // Holds the per-room delay in milliseconds and the simulated signal strength, indexed like
        // exampleRooms. The rssi passed to each RoomDebug is not used by this method.
        int[] timeToNextRoom = new int[] { 1, 3, 5, 1 };
        int[] rssis = new int[] { -70, -90, -80, -70 };
        List<Room> returnList = new LinkedList<>();

        int returnedTime = 0;
        for (int i = 0; i < 4; i++) {
            // A room appears only if its cumulative arrival time is strictly below timeMs, and a
            // skipped room adds no time. For example, with timeMs 6, rooms 0 (at 1), 1 (at 4) and
            // 3 (at 5) pass, but room 2 (at 9) does not.
            if (timeMs > (timeToNextRoom[i] + returnedTime)) {
                try {
                    Thread.sleep(timeToNextRoom[i]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                returnedTime += timeToNextRoom[i];
                // Rooms weaker than rssiCutoff are dropped, but their delay has already been
                // spent.
                if (rssis[i] >= this.rssiCutoff) {
                    Room foundRoom = showRoom(i);
                    if (foundRoom.connectable() || reportUnconnectableRooms) {
                        returnList.add(foundRoom);
                        if (callback != null) {
                            boolean callbackValue = callback.result(foundRoom);
                            // A false callback result ends the scan early, and the remaining wait
                            // below still runs.
                            if (!callbackValue) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        try {
            // Sleeps for the rest of timeMs so the whole call lasts about timeMs. returnedTime
            // only grows while it stays below timeMs, so the wait is positive for any positive
            // timeMs.
            Thread.sleep(timeMs - returnedTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return returnList;
    }

    private Room showRoom(int roomIndex) {
        return this.exampleRooms[roomIndex];
    }

    @Override
    public void cancelScanning() {}

    @Override
    public Room getConnectedRoom() {
        return null;
    }
}

/*
 * Robolectric tests that drive the ComfortKey plugin against the room sensors AppRun sets up.
 * Rooms 101 and 102 of site 12 are found by a scan, while rooms 7/201 and 12/103 are not listed. A
 * getRooms scan reports each found room on the room-found listener registered before every test,
 * then answers with the list. connectRoom works only for rooms from a scan, and the light, blind
 * and climate actions then act on the connected sensor. Tests check both the plugin's JSON answers
 * and the sensor objects in AppRun.meetingRoom.
 */
package nl.lorbevex.cordova.plugin.comfortkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.List;

import nl.lorbevex.pocket2.AppRun;
import nl.zallalor.ims.IMSControl;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RoomSensors;

/**
 * Robolectric supplies the activity, permission requests and main looper on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ComfortKeyTest {

    private AppRun app;
    /**
     * Its first result is the registration answer, so found rooms start at index 1.
     */
    private AppRun.Call roomFound;

    @Before
    public void start() throws Exception {
        app = new AppRun().start(new Intent());
        roomFound = app.exec("ComfortKey", "setRoomFoundCallback", "[]");
    }

    private AppRun.Call call(String action, String args) {
        return app.await(app.exec("ComfortKey", action, args));
    }

    /**
     * Turns each room into "site/unique": siteUniqueId 12 and uniqueId 101 give "12/101".
     * JSONArray.toString escapes the slash, so the expected strings read "12\/101".
     */
    private static JSONArray ids(JSONArray rooms) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.getJSONObject(i);
            ids.put(room.getInt("siteUniqueId") + "/" + room.getInt("uniqueId"));
        }
        return ids;
    }

    /** Scans until both rooms of site 12 in reach were found, then cancels the scan. */
    private JSONArray scan() throws Exception {
        // true forces a new scan instead of returning the last scan's rooms.
        AppRun.Call rooms = app.exec("ComfortKey", "getRooms", "[true]");
        // More than two results means the registration answer plus both rooms.
        app.idleUntil(() -> roomFound.results.size() > 2, 10000);
        // Cancelling makes getRooms answer now instead of after a full scan of at least 14 s.
        app.exec("ComfortKey", "cancelScan", "[]");
        return new JSONObject(app.await(rooms).last()).getJSONArray("rooms");
    }

    private JSONObject connect() throws Exception {
        scan();
        // Arguments are site id then room id. Without the earlier scan the room is unknown, and
        // the answer has no room.
        return new JSONObject(call("connectRoom", "[12, 101]").last()).getJSONObject("room");
    }

    @Test
    public void aScanReportsAndListsTheRoomsOfTheSiteInReach() throws Exception {
        long start = System.currentTimeMillis();
        // Not awaited yet, so further getRooms calls can be sent while the scan runs.
        AppRun.Call rooms = app.exec("ComfortKey", "getRooms", "[true]");
        // Calls that come while the scan runs are left out and do not end it.
        app.idle(300);
        app.exec("ComfortKey", "getRooms", "[true]");
        app.idle(300);
        app.exec("ComfortKey", "getRooms", "[true]");
        app.await(rooms);
        assertTrue(System.currentTimeMillis() - start >= 14000);
        // BLE scans find rooms only with fine location from Android 10 on.
        assertTrue(List.of(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Rooms are listed 101 then 102, and neither 7/201 nor 12/103 appears.
        assertEquals("[\"12\\/101\",\"12\\/102\"]", ids(new JSONObject(rooms.last()).getJSONArray("rooms")).toString());
        // One report per found room after the registration answer; the ignored calls add none.
        assertEquals(3, roomFound.results.size());
        assertEquals(101, new JSONObject(roomFound.results.get(1).getMessage()).getJSONObject("room").getInt("uniqueId"));
        assertEquals(102, new JSONObject(roomFound.results.get(2).getMessage()).getJSONObject("room").getInt("uniqueId"));

        // Without refresh the rooms of the last scan come back at once.
        start = System.currentTimeMillis();
        // false returns the cached rooms without scanning again.
        AppRun.Call cached = call("getRooms", "[false]");
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(2, new JSONObject(cached.last()).getJSONArray("rooms").length());
    }

    @Test
    public void cancelScanEndsARunningScan() throws Exception {
        long start = System.currentTimeMillis();
        JSONArray rooms = scan();
        // Well under the 14 s of a full scan, because scan() cancels once both rooms are found.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("[\"12\\/101\",\"12\\/102\"]", ids(rooms).toString());
    }

    @Test
    public void connectRoomAnswersTheRoomAsTheSensorHoldsIt() throws Exception {
        // A blocked climate group is reported with setPointSettable false.
        AppRun.meetingRoom.climates.get(0).blocked = true;
        JSONObject room = connect();

        assertTrue(room.getBoolean("isConnected"));
        assertTrue(AppRun.meetingRoom.isConnected());
        JSONArray lights = room.getJSONArray("lightGroups");
        assertEquals(2, lights.length());
        // Light groups keep the order and values they were given in AppRun, e.g. Hall side at 80.
        assertEquals("Hall side", lights.getJSONObject(0).getString("name"));
        assertEquals(80, lights.getJSONObject(0).getInt("lightStrength"));
        assertEquals("Window side", lights.getJSONObject(1).getString("name"));
        JSONObject climate = room.getJSONArray("climateGroups").getJSONObject(0);
        assertEquals("Room", climate.getString("name"));
        assertEquals(21.5, climate.getDouble("currentTemperature"), 0.001);
        assertEquals(-3, climate.getInt("userSetPointMin"));
        assertEquals(0.5, climate.getDouble("userSetPointStepSize"), 0.001);
        assertFalse(climate.getBoolean("setPointSettable"));
        JSONArray blinds = room.getJSONArray("sunBlinds");
        assertEquals("Lamellar", blinds.getJSONObject(0).getString("name"));
        assertTrue(blinds.getJSONObject(0).getBoolean("rotationSupported"));
        // The lamellar blind reports rotation positions; the curtain, without rotation, reports
        // its supported positions.
        assertEquals("[0,20,40,60,80,100]", blinds.getJSONObject(0).getJSONArray("supportedRotationPositions").toString());
        assertEquals("Curtain", blinds.getJSONObject(1).getString("name"));
        assertFalse(blinds.getJSONObject(1).getBoolean("rotationSupported"));
        assertEquals("[0,25,50,75,100]", blinds.getJSONObject(1).getJSONArray("supportedPositions").toString());
    }

    @Test
    public void settingsReachTheSensorAndARefreshShowsThem() throws Exception {
        connect();
        RoomSensors.Sensor sensor = AppRun.meetingRoom;

        // The group is matched despite the different case of "hall side", and the answer echoes
        // the strength.
        assertEquals("{\"strength\":55}", call("setLightStrength", "[12, 101, \"hall side\", 55]").last());
        // The sensor ends at position 40 and rotation 60 rather than the 33 and 50 sent, as
        // checked below.
        call("setBlindPosition", "[12, 101, \"Lamellar\", 33, 50]");
        call("setBlindPosition", "[12, 101, \"Curtain\", 30, 50]");
        call("stopBlind", "[12, 101, \"Curtain\"]");
        // The answer echoes the step before the set point reaches the sensor, so the test polls
        // for it.
        assertEquals("{\"step\":2}", call("adjustTemperature", "[12, 101, \"Room\", 2]").last());
        app.idleUntil(() -> sensor.climates.get(0).setPoint == 2, 5000);

        assertEquals(55, sensor.lights.get(0).value);
        // Setting a strength takes the group out of automatic control, which refreshRoom later
        // shows as isInDynamicControl false.
        assertFalse(sensor.lights.get(0).auto);
        assertEquals(40, sensor.blinds.get(0).position);
        assertEquals(60, sensor.blinds.get(0).rotation);
        assertEquals(50, sensor.blinds.get(1).position);
        assertEquals(0, sensor.blinds.get(1).rotation);
        assertEquals(2, sensor.climates.get(0).setPoint);

        // The room's state is read again from the sensor every 2.5 s.
        app.idle(3000);
        JSONObject room = new JSONObject(call("refreshRoom", "[12, 101]").last()).getJSONObject("room");
        JSONObject light = room.getJSONArray("lightGroups").getJSONObject(0);
        assertEquals(55, light.getInt("lightStrength"));
        assertFalse(light.getBoolean("isInDynamicControl"));
        assertEquals(40, room.getJSONArray("sunBlinds").getJSONObject(0).getInt("position"));
        assertEquals(60, room.getJSONArray("sunBlinds").getJSONObject(0).getInt("rotationPosition"));
        assertEquals(2, room.getJSONArray("climateGroups").getJSONObject(0).getInt("userSetPoint"));
    }

    @Test
    public void aSecondCallWhileOneRunsIsBusy() throws Exception {
        connect();
        // Looks up the control named "gatt" in the shared instances map that AppRun clears at
        // every start.
        IMSControl ims = IMSControl.getInstance("gatt", app.activity);
        // The running calls wait for the IMS control that this test holds.
        AppRun.Call light;
        AppRun.Call climate;
        synchronized (ims) {
            light = app.exec("ComfortKey", "setLightStrength", "[12, 101, \"Hall side\", 10]");
            // A second light call while the first one waits gets "light busy" at once.
            assertEquals("\"light busy\"", app.exec("ComfortKey", "setLightStrength", "[12, 101, \"Hall side\", 20]").last());
            // Blind calls have their own busy state: this one starts, and the stopBlind that
            // follows on the same blind is busy.
            app.exec("ComfortKey", "setBlindPosition", "[12, 101, \"Lamellar\", 10, 0]");
            assertEquals("\"blind busy\"", app.exec("ComfortKey", "stopBlind", "[12, 101, \"Lamellar\"]").last());
            // Busy is tracked per kind, so a climate call still starts while the light and blind
            // calls are running.
            climate = app.exec("ComfortKey", "adjustTemperature", "[12, 101, \"Room\", 1]");
            assertEquals("\"climate busy\"", app.exec("ComfortKey", "adjustTemperature", "[12, 101, \"Room\", 3]").last());
        }
        // Each running call answers on its own callback.
        assertEquals("{\"strength\":10}", app.await(light).last());
        assertEquals("{\"step\":1}", app.await(climate).last());
        app.idleUntil(() -> AppRun.meetingRoom.climates.get(0).setPoint == 1, 5000);
        assertEquals(10, AppRun.meetingRoom.lights.get(0).value);
        // The blind position 10 was applied even though that call's result is not checked.
        assertEquals(10, AppRun.meetingRoom.blinds.get(0).position);
    }

    @Test
    public void anUnknownRoomAnswersOkWithoutPayload() throws Exception {
        // Before any scan no room is known.
        assertEquals("\"OK\"", call("connectRoom", "[12, 101]").last());
        scan();
        // A room id that no scan found also answers OK without a room.
        AppRun.Call connect = call("connectRoom", "[12, 999]");
        assertEquals(PluginResult.Status.OK.ordinal(), connect.results.get(connect.results.size() - 1).getStatus());
        assertEquals("\"OK\"", connect.last());
        // Site 7's room is not among the scanned rooms, so a light setting there answers plain OK.
        assertEquals("\"OK\"", call("setLightStrength", "[7, 201, \"Hall side\", 10]").last());
    }

    @Test
    public void aSensorThatRefusesTheLastQueryStillConnectsButOneWithAShortSessionKeyDoesNot() throws Exception {
        // The sensor refuses the "sgetmaxrot" query, yet the connection still succeeds.
        AppRun.meetingRoom.refused.add("sgetmaxrot");
        assertTrue(connect().getBoolean("isConnected"));
        // Disconnects so that the next connectRoom opens a new session.
        call("disconnectRoom", "[12, 101]");

        // With a 16-byte session key, connecting ends in ERROR.
        AppRun.meetingRoom.sessionKeyBytes = 16;
        AppRun.Call connect = call("connectRoom", "[12, 101]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), connect.results.get(connect.results.size() - 1).getStatus());
    }

    @Test
    public void disconnectRoomDisconnectsTheSensor() throws Exception {
        connect();
        call("disconnectRoom", "[12, 101]");
        // Disconnection reaches the sensor asynchronously, so the test polls for it.
        app.idleUntil(() -> !AppRun.meetingRoom.isConnected(), 5000);
        assertFalse(AppRun.meetingRoom.isConnected());
        AppRun.Call refresh = call("refreshRoom", "[12, 101]");
        assertEquals("\"Connection to the sensor of room: Meeting room is lost\"", refresh.last());
    }
}

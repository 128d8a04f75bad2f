/*
 * Tests of the debug IMS control: scanning for rooms under a bound, a signal cutoff and an
 * optional per-room callback, then connecting to a room and driving its lights, sun blinds and
 * climate setpoint. The second test swaps IMSControlImpl.out for an in-memory stream, so the
 * printed actions can be checked next to the values read back.
 */
package nl.zallalor.ims.debugImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import nl.zallalor.ims.ClimateGroup;
import nl.zallalor.ims.IMSControl;
import nl.zallalor.ims.LightGroup;
import nl.zallalor.ims.Room;
import nl.zallalor.ims.SunBlind;

import org.junit.Test;

public class IMSControlDebugTest {

    private static List<String> names(List<Room> rooms) {
        List<String> names = new ArrayList<>();
        for (Room room : rooms) {
            names.add(room.getRoomName());
        }
        return names;
    }

    @Test
    public void scanningFindsTheRoomsThatItsTimingAndCutoffLetThrough() throws Exception {
        IMSControl ims = IMSControl.getInstance("debug", null);
        // At the default cutoff, 20 lets three rooms through and 5 only Sales, in the same fixed
        // order.
        assertEquals(List.of("Sales", "Meeting room Emmy", "Hallway"), names(ims.scanRooms(20)));
        assertEquals(List.of("Sales"), names(ims.scanRooms(5)));

        ims.setRSSICutoff(-95);
        List<String> reported = new ArrayList<>();
        // The callback returns add's true and then size < 2: true after Sales (size 1) and false
        // after R&D (size 2). The scan stops there, and the room that got false is still in the
        // result.
        List<Room> found = ims.scanRooms(20, room -> reported.add(room.getRoomName()) && reported.size() < 2);
        assertEquals(List.of("Sales", "R&D"), reported);
        assertEquals(List.of("Sales", "R&D"), names(found));
        ims.setRSSICutoff(-85);
    }

    @Test
    public void connectingFillsTheGroupsAndSettingsArePrintedClampedAndSnapped() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Redirected before connecting, so the connect line is captured too.
        IMSControlImpl.out = new PrintStream(printed, true);
        Room sales = IMSControl.getInstance("debug", null).scanRooms(5).get(0);
        sales.connect();
        assertTrue(sales.isConnected());
        LightGroup[] lights = sales.getLightGroups();
        ClimateGroup climate = sales.getClimateGroups()[0];
        SunBlind[] blinds = sales.getSunBlinds();
        assertEquals(2, lights.length);
        assertEquals(2, blinds.length);

        lights[1].setLightStrength(30);
        assertEquals(30, lights[1].getLightStrength());
        assertFalse(lights[1].isInDynamicControl());
        assertThrows(RuntimeException.class, () -> lights[0].setLightStrength(101));
        lights[1].setToDynamicControl();
        assertEquals(50, lights[1].getLightStrength());
        blinds[0].setPosition(33, 50);
        // 33 and 50 read back as 40 and 60, while the printed line keeps the requested 33% & 50%.
        assertEquals(40, blinds[0].getPosition());
        assertEquals(60, blinds[0].getRotationPosition());
        blinds[1].setPosition(120, 50);
        assertEquals(100, blinds[1].getPosition());
        assertEquals(0, blinds[1].getRotationPosition());
        climate.setUserSetPoint(7);
        // The setpoint 7 reads back as 4, yet the printed line keeps 7.
        assertEquals(4, climate.getUserSetPoint());

        String out = printed.toString();
        assertTrue(out.contains("Connecting to group: Sales"));
        assertTrue(out.contains("Set light Window side in room Sales to 30%"));
        assertTrue(out.contains("Set light Window side in room Sales to automatic light strength"));
        assertTrue(out.contains("for sunblind device Lamellar set position and rotation to 33% & 50%"));
        assertTrue(out.contains("for sunblind device Curtain set position to 120%"));
        // The two spaces stand where the climate zone's name is printed; it is empty for this
        // zone.
        assertTrue(out.contains("In room Sales in climatezone  set setpoint to 7"));

        sales.disConnect();
        assertFalse(sales.isConnected());
    }
}

/*
 * Writes a two-bus timetable and replays it with ScheduleControl at a step of 10 time units. The
 * tests check positions moved along each leg, unit direction vectors, buses appearing at their
 * start time and leaving at their end marker, waits at a node, skipping the -2 marker, and
 * getBusLocations winding forward to a given time.
 */
package ani3d;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScheduleControlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ScheduleControl control;

    /**
     * Fields in order: day, time, wait, x, y, the two flag bytes and the line string "5"; -1 fills
     * end a tour, -2 fills mark a break.
     */
    private static void record(TestSupport.Le le, int time, int wait, int x, int y) {
        le.s(1).s(time).s(wait).s(x).s(y).b(1, 1).str("5");
    }

    @Before
    public void writeTimetable() throws Exception {
        TestSupport.Le le = new TestSupport.Le();
        // Bus 1 ab Zeit 20 von (0,0): nach (100,0) bis 60, dort 20 warten, Marker -2, nach (100,50) bis 120
        record(le, 20, 0, 0, 0);
        record(le, 60, 20, 100, 0);
        record(le, -2, -2, -2, -2);
        record(le, 120, 0, 100, 50);
        record(le, -1, -1, -1, -1);
        // Bus 2 ab Zeit 40 an (10,10): steht dort 20
        record(le, 40, 0, 10, 10);
        record(le, 50, 20, 10, 10);
        record(le, -1, -1, -1, -1);
        le.to(new File(tmp.getRoot(), "t.dat"));
        MainApplet applet = TestSupport.applet(tmp.getRoot());
        // Step 10: the first nextBusLocations call reports time 10 and each later call adds 10.
        control = new ScheduleControl(applet, new ScheduleDataSource(applet, "t.dat"), 10);
    }

    private static void assertBus(BusLocation bus, float x, float y) {
        assertEquals(x, bus.koor.x, 0.01f);
        assertEquals(y, bus.koor.y, 0.01f);
        // Every direction vector must be of unit length.
        assertEquals(1, Math.hypot(bus.direction.x, bus.direction.y), 1e-5);
    }

    @Test
    public void replaysTheToursStepByStep() throws Exception {
        BusLocation[] b = control.nextBusLocations(null);           // 10
        assertEquals(0, b.length);
        // The first leg covers 100 units over times 20 to 60, so each step of 10 moves 100 / 40 *
        // 10 = 25.
        b = control.nextBusLocations(b);                             // 20: Start, 25 pro Schritt
        assertEquals(1, b.length);
        assertBus(b[0], 25, 0);
        assertEquals(1, b[0].direction.x, 0);
        b = control.nextBusLocations(b);                             // 30
        assertBus(b[0], 50, 0);
        b = control.nextBusLocations(b);                             // 40: Bus 2 kommt dazu
        assertEquals(2, b.length);
        assertBus(b[0], 75, 0);
        assertBus(b[1], 10, 10);
        // A leg of zero length still yields the unit direction (1,0).
        assertEquals(1, b[1].direction.x, 0);                        // Strecke der Laenge 0
        b = control.nextBusLocations(b);                             // 50: Bus 1 am Knoten, Bus 2 am Ende
        // Bus 2 is dropped, so the array shrinks to one entry.
        assertEquals(1, b.length);
        assertBus(b[0], 100, 0);
        for (int t = 60; t <= 80; t += 10) {                         // warten, dann Marker -2 ueberspringen
            b = control.nextBusLocations(b);
            assertEquals(1, b.length);
            assertBus(b[0], 100, 0);
        }
        b = control.nextBusLocations(b);                             // 90: weiter nach (100,50)
        // Three steps of 50 / 3 each take the bus from (100,0) to (100,50) by time 110.
        assertBus(b[0], 100, 50f / 3);
        b = control.nextBusLocations(b);                             // 100
        b = control.nextBusLocations(b);                             // 110
        assertBus(b[0], 100, 50);
        b = control.nextBusLocations(b);                             // 120: Marker -1
        // After the -1 marker no bus is left and the array is empty.
        assertEquals(0, b.length);
    }

    @Test
    public void getBusLocationsWindsTheTimetableForward() throws Exception {
        BusLocation[] b = control.getBusLocations(60, null);         // bis 40 vorgespult, dann 50
        assertEquals(1, b.length);
        // The result matches the replay's step at 50: bus 1 at (100,0), bus 2 gone.
        assertBus(b[0], 100, 0);
    }
}

/*
 * Reads timetable files with ScheduleDataSource: the shipped Monday file, two hand-written records
 * read field by field, and an empty or truncated file that leaves the source unloaded so that its
 * accessors throw.
 */
package ani3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScheduleDataSourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheShippedMondayTimetable() throws Exception {
        TourPartData[] tour = new ScheduleDataSource(TestSupport.shippedApplet(), "Montag.dat.jar").getTourData();

        // The shipped file holds 24 records; the last carries the -1 end markers.
        assertEquals(24, tour.length);
        assertEquals("12", tour[0].lineNr);
        assertEquals(20, tour[0].arrivalTime);
        assertEquals(-1, tour[tour.length - 1].knotX);
        // waitTime is compared with a delta, unlike the other fields.
        assertEquals(-1, tour[tour.length - 1].waitTime, 0);
    }

    @Test
    public void readsEachRecordFieldByField() throws Exception {
        // The second record tests 258, which needs both bytes of a short, the largest short 32767,
        // and an empty line string; the flag byte 5 is read as true.
        new TestSupport.Le()
                .s(1).s(300).s(45).s(4000).s(-2).b(1, 0).str("7a")
                .s(2).s(-1).s(0).s(258).s(32767).b(0, 5).str("")
                .to(new File(tmp.getRoot(), "t.dat"));

        TourPartData[] tour = new ScheduleDataSource(TestSupport.applet(tmp.getRoot()), "t.dat").getTourData();

        assertEquals(2, tour.length);
        TourPartData a = tour[0];
        assertEquals(1, a.day); assertEquals(300, a.arrivalTime); assertEquals(45, a.waitTime, 0);
        assertEquals(4000, a.knotX); assertEquals(-2, a.knotY);
        assertTrue(a.bus); assertTrue(!a.arrive); assertEquals("7a", a.lineNr);
        TourPartData b = tour[1];
        assertEquals(2, b.day); assertEquals(-1, b.arrivalTime); assertEquals(258, b.knotX); assertEquals(32767, b.knotY);
        assertTrue(!b.bus); assertTrue(b.arrive); assertEquals("", b.lineNr);
    }

    @Test
    public void aFileWithoutRecordsOrWithACutOffRecordLeavesTheSourceUnloaded() throws Exception {
        TestSupport.text(new File(tmp.getRoot(), "leer.dat"), "");
        // One complete record followed by only a day and a time.
        new TestSupport.Le().s(1).s(300).s(45).s(4000).s(-2).b(1, 0).str("7a").s(3).s(99)
                .to(new File(tmp.getRoot(), "kurz.dat"));

        for (String file : new String[] {"leer.dat", "kurz.dat"}) {
            ScheduleDataSource src = new ScheduleDataSource(TestSupport.applet(tmp.getRoot()), file);
            // Both accessors must throw after a failed load.
            try { src.getTourData(); fail("getTourData " + file); } catch (Exception expected) { }
            try { src.getFileName(); fail("getFileName " + file); } catch (Exception expected) { }
        }
    }
}

/*
 * Checks how SpatialDataSource turns a GIF into minimum and maximum height grids: each pixel takes
 * the nearest colour of the .tab.txt table, whose lines give red, green, blue, minimum and
 * maximum, and .loc.txt gives minX, minY, maxX, maxY. data[0] holds minimums and data[1] maximums,
 * indexed [x][y]. A missing table, a short table line, a missing or inverted location file, or a
 * missing image leaves every accessor throwing.
 */
package ani3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import javax.vecmath.Vector4f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpatialDataSourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheShippedHeightMap() throws Exception {
        SpatialDataSource src = new SpatialDataSource(TestSupport.shippedApplet(), "HOEHEN_1250pix_50x50km.gif");

        short[][][] data = src.getData();
        // The shipped map is 1250 x 1250 pixels.
        assertEquals(1250, data[0].length);
        assertEquals(1250, data[0][0].length);
        // oben links Gipfel (2000..2600), unten links Tal (0..100)
        assertEquals(2000, data[0][0][0]);
        assertEquals(2600, data[1][0][0]);
        assertEquals(0, data[0][0][1249]);
        assertEquals(100, data[1][0][1249]);
        // The reference follows the .loc.txt order minX, minY, maxX, maxY.
        assertEquals(new Vector4f(0, 0, 5000, 5000), src.getSpatialReference());
    }

    @Test
    public void eachPixelGetsTheNearestTableColourAlsoInRunsOverARowEnd() throws Exception {
        File dir = tmp.getRoot();
        // Zeile 0: fast rot, blau, blau; Zeile 1: blau, gruen, gruen
        TestSupport.gif(new File(dir, "h.gif"), 3, 2,
                0xBE0A00, 0x0000C8, 0x0000C8,
                0x0000C8, 0x00C800, 0x00C800);
        // Each line: red, green, blue, minimum, maximum; the near-red pixel takes the red line,
        // giving 10 and 20.
        TestSupport.text(new File(dir, "h.tab.txt"), "200 0 0 10 20\n0 0 200 30 40\n0 200 0 50 60\n");
        TestSupport.text(new File(dir, "h.loc.txt"), "1 2 3 4\n");

        short[][][] data = new SpatialDataSource(TestSupport.applet(dir), "h.gif").getData();

        // Indexed [x][y]: column 0 is red over blue, columns 1 and 2 are blue over green.
        short[][] expectedMin = {{10, 30}, {30, 50}, {30, 50}};
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 2; y++) {
                assertEquals("min " + x + "/" + y, expectedMin[x][y], data[0][x][y]);
                // Each table line's maximum is its minimum plus 10.
                assertEquals("max " + x + "/" + y, expectedMin[x][y] + 10, data[1][x][y]);
            }
    }

    @Test
    public void faultyFilesLeaveTheSourceUnloaded() throws Exception {
        File dir = tmp.getRoot();
        MainApplet applet = TestSupport.applet(dir);
        TestSupport.gif(new File(dir, "h.gif"), 2, 1, 0xFFFFFF, 0x000000);

        // No file named h.png exists.
        assertUnloaded(new SpatialDataSource(applet, "h.png"));
        // keine Tabelle
        assertUnloaded(new SpatialDataSource(applet, "h.gif"));
        // Tabellenzeile mit zu wenigen Feldern
        TestSupport.text(new File(dir, "h.tab.txt"), "255 255 255 0\n");
        assertUnloaded(new SpatialDataSource(applet, "h.gif"));
        // gute Tabelle, aber keine Lage-Datei
        TestSupport.text(new File(dir, "h.tab.txt"), "255 255 255 0 1\n");
        assertUnloaded(new SpatialDataSource(applet, "h.gif"));
        // Lage mit minX >= maxX, dann mit minY >= maxY
        TestSupport.text(new File(dir, "h.loc.txt"), "5 0 5 10\n");
        assertUnloaded(new SpatialDataSource(applet, "h.gif"));
        // minY 10 is above maxY 3.
        TestSupport.text(new File(dir, "h.loc.txt"), "0 10 5 3\n");
        assertUnloaded(new SpatialDataSource(applet, "h.gif"));
    }

    private static void assertUnloaded(SpatialDataSource src) {
        try { src.getData(); fail("getData"); } catch (Exception expected) { }
        try { src.getDataID(); fail("getDataID"); } catch (Exception expected) { }
        try { src.getFileName(); fail("getFileName"); } catch (Exception expected) { }
        try { src.getSpatialReference(); fail("getSpatialReference"); } catch (Exception expected) { }
    }
}

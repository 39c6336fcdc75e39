/*
 * Runs MinimumInterpolator on a 5 x 5 terrain whose minimum heights encode column and row, so a
 * sampled value shows which cell was picked. The tests check the window's sampling, that interpol
 * keeps its grid and logs when given an equal description again, and that getData and
 * calcLocations throw for a different description or data source. InterpolationDescription.check
 * is tested on its range, emptiness and size rules.
 */
package ani3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MinimumInterpolatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 5 x 5 Zellen mit Mindesthoehe 10 * x + y. */
    private SpatialDataSource source(MainApplet applet) throws Exception {
        int[] h = new int[25];
        // i % 5 is the column and i / 5 the row; for example i = 7 gives column 2, row 1 and
        // height 21.
        for (int i = 0; i < 25; i++) h[i] = 10 * (i % 5) + i / 5;
        return TestSupport.terrain(applet, tmp.getRoot(), "h", 5, 5, h);
    }

    private static InterpolationDescription window(float minX, float minY, float maxX, float maxY, int w, int h) {
        InterpolationDescription d = new InterpolationDescription();
        d.minX = minX; d.minY = minY; d.maxX = maxX; d.maxY = maxY;
        d.destWidth = w; d.destHeight = h;
        return d;
    }

    @Test
    public void samplesTheMinimumHeightsOfTheWindow() throws Exception {
        MainApplet applet = TestSupport.applet(tmp.getRoot());
        SpatialDataSource src = source(applet);
        Interpolator interpolator = new MinimumInterpolator(applet);

        // minX 0.4 with a grid 2 wide and 3 tall; the results below show columns 2 and 4 and rows
        // 0, 2 and 4 being picked.
        InterpolationDescription d = window(0.4f, 0, 1, 1, 2, 3);
        interpolator.interpol(src, d);

        // Spalten 2 und 4, Zeilen 0, 2 und 4
        short[][] grid = interpolator.getData(src, d);
        // The grid is indexed [x][y]: its length is destWidth and each column's length destHeight.
        assertEquals(2, grid.length);
        assertEquals(3, grid[0].length);
        // 20 is column 2, row 0; 22 is column 2, row 2; 44 is column 4, row 4.
        assertEquals(20, grid[0][0]);
        assertEquals(22, grid[0][1]);
        assertEquals(44, grid[1][2]);
    }

    @Test
    public void keepsTheGridForTheSameDescriptionAndDataAndRefusesOthers() throws Exception {
        ByteArrayOutputStream log = TestSupport.recordLog();
        MainApplet applet = TestSupport.applet(tmp.getRoot());
        SpatialDataSource src = source(applet);
        Interpolator interpolator = new MinimumInterpolator(applet);
        // getData throws before any interpol call.
        try { interpolator.getData(src, window(0, 0, 1, 1, 3, 3)); fail("noch nichts interpoliert"); } catch (Exception expected) { }

        interpolator.interpol(src, window(0, 0, 1, 1, 3, 3));
        short[][] grid = interpolator.getData(src, window(0, 0, 1, 1, 3, 3));
        // A new but equal description counts as the same one: the grid object is kept and the skip
        // is logged once.
        interpolator.interpol(src, window(0, 0, 1, 1, 3, 3));
        assertSame(grid, interpolator.getData(src, window(0, 0, 1, 1, 3, 3)));
        assertEquals(1, TestSupport.count(log, "Daten schon interpoliert"));

        // A second SpatialDataSource object, which the checks below treat as having a different
        // data ID.
        SpatialDataSource other = new SpatialDataSource(applet, "h.gif");
        // Only destWidth differs, 4 instead of 3, and that is enough to refuse.
        try { interpolator.getData(src, window(0, 0, 1, 1, 4, 3)); fail("andere Beschreibung"); } catch (Exception expected) { }
        try { interpolator.getData(other, window(0, 0, 1, 1, 3, 3)); fail("andere Daten-ID"); } catch (Exception expected) { }
        SpatialGeometryDescription geo = new SpatialGeometryDescription();
        // Only maxX differs, 0.5 instead of 1.
        try { interpolator.calcLocations(src, window(0, 0, 0.5f, 1, 3, 3), geo, null, null); fail("andere Beschreibung"); } catch (Exception expected) { }
        try { interpolator.calcLocations(other, window(0, 0, 1, 1, 3, 3), geo, null, null); fail("andere Daten-ID"); } catch (Exception expected) { }
    }

    @Test
    public void descriptionCheckRejectsWindowsOutsideZeroToOneEmptyWindowsAndGridsUnderTwo() throws Exception {
        // The full unit square with a 2 x 2 grid is accepted.
        window(0, 0, 1, 1, 2, 2).check();
        // In turn: minX below 0, maxY above 1, minX equal to maxX, minY above maxY, destWidth 1
        // and destHeight 1.
        InterpolationDescription[] bad = {
            window(-0.1f, 0, 1, 1, 2, 2), window(0, 0, 1, 1.1f, 2, 2),
            window(0.5f, 0, 0.5f, 1, 2, 2), window(0, 0.6f, 1, 0.5f, 2, 2),
            window(0, 0, 1, 1, 1, 2), window(0, 0, 1, 1, 2, 1)};
        for (int i = 0; i < bad.length; i++) {
            try { bad[i].check(); fail("Beschreibung " + i); } catch (Exception expected) { }
        }
    }
}

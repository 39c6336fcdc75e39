/*
 * Builds a temporary directory holding the shipped tree model with its textures, a 41 x 41 forest
 * map, a ground texture and a flat 2 x 2 terrain, runs SpatialBranchGenerator on it and reads the
 * generator's private detailLayerMap by reflection. In that map bit 2 marks a planted tree and the
 * value 1 marks a free forest cell. The checks cover trees only on green columns, the spacing
 * between trees, the planted count against the log, and the column limit set by the window's maxX.
 * A separate test covers the checks DetailStructureDescription.addLayer makes.
 */
package ani3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;

import javax.vecmath.Vector3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ForestTest {

    /**
     * Used both as the layer size in raster points and as the checked distance: with 3, any other
     * tree must be more than 3 cells away in x or in y.
     */
    private static final int SPACING = 3;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Width and height get the same size, and the scale is uniform on all three axes.
     */
    private static DetailLayerDescription layer(String mpo, String map, int size, double scale) {
        DetailLayerDescription d = new DetailLayerDescription();
        d.mpoFileName = mpo;
        d.structureFileName = map;
        d.scale = new Vector3d(scale, scale, scale);
        d.sizeXInRasterPoints = size;
        d.sizeYInRasterPoints = size;
        return d;
    }

    /**
     * Baut die Gelaende-Branch fuer den Ausschnitt maxX mit einer Waldkarte von 41 x 41 Zellen, deren
     * Spalten 0 bis 9 weiss sind, und gibt die Karte mit den gesetzten Flags zurueck.
     */
    private byte[][] plant(float maxX, ByteArrayOutputStream log) throws Exception {
        File dir = tmp.getRoot();
        // The ani3d.codebase system property must hold a URI of the directory with the shipped
        // files, or this line fails.
        File shipped = new File(new URI(System.getProperty("ani3d.codebase")));
        for (String f : new String[] {"Baum.mpo.jar", "rinde.gif", "krone.gif"})
            Files.copy(new File(shipped, f).toPath(), new File(dir, f).toPath());
        int[] map = new int[41 * 41];
        // i % 41 is the column index, so columns 0 to 9 get white and columns 10 to 40 green.
        for (int i = 0; i < map.length; i++) map[i] = i % 41 < 10 ? 0xFFFFFF : 0x206020;
        TestSupport.gif(new File(dir, "wald.gif"), 41, 41, map);
        TestSupport.gif(new File(dir, "boden.gif"), 2, 2, 0x808080, 0x808080, 0x808080, 0x808080);
        MainApplet applet = TestSupport.applet(dir);
        // All four terrain values are 0, so the terrain is flat.
        SpatialDataSource src = TestSupport.terrain(applet, dir, "h", 2, 2, 0, 0, 0, 0);

        InterpolationDescription window = new InterpolationDescription();
        // The window's other bounds keep their defaults; with maxX 0.5 planting stops at column
        // 20, half of the map's 40 column steps.
        window.maxX = maxX;
        window.destWidth = 2;
        window.destHeight = 2;
        SurfaceAppearanceDescription surface = new SurfaceAppearanceDescription();
        surface.layerFileName = new String[] {"boden.gif"};
        surface.layerBrightness = new float[] {1};
        DetailStructureDescription forest = new DetailStructureDescription();
        forest.addLayer(layer("Baum.mpo.jar", "wald.gif", SPACING, 0.02));
        new MpoControl(applet);
        SpatialBranchGenerator gen = new SpatialBranchGenerator(applet);
        gen.generateBranch(src, new MinimumInterpolator(applet), window, surface, forest, new SpatialGeometryDescription());

        // Any logged line containing "Fehler" fails the test.
        assertEquals(0, TestSupport.count(log, "Fehler"));
        // The field holds one map per detail layer, indexed [x][y]; [0] is the only layer added
        // above.
        Field f = SpatialBranchGenerator.class.getDeclaredField("detailLayerMap");
        f.setAccessible(true);
        return ((byte[][][]) f.get(gen))[0];
    }

    /** Prueft die Baumstellen (Flag 2) im Spaltenbereich minX..maxX und gibt ihre Zahl zurueck. */
    private static int assertTrees(byte[][] map, int minX, int maxX) {
        int trees = 0;
        for (int x = 0; x < map.length; x++)
            for (int y = 0; y < map[x].length; y++) {
                // Cells without bit 2 are not trees and get no checks.
                if ((map[x][y] & 2) == 0) continue;
                trees++;
                // Columns below 10 are white in the forest map.
                assertTrue("Baum auf weiss bei " + x + "/" + y, x >= 10);
                assertTrue("Baum ausserhalb des Ausschnitts bei " + x, x >= minX && x <= maxX);
                // Scans the 7 x 7 square around the tree, skipping the tree itself and cells
                // beyond the map edge.
                for (int x2 = x - SPACING; x2 <= x + SPACING; x2++)
                    for (int y2 = y - SPACING; y2 <= y + SPACING; y2++)
                        if ((x2 != x || y2 != y) && x2 >= 0 && y2 >= 0 && x2 < map.length && y2 < map[x2].length)
                            assertEquals("Baum zu nah bei " + x + "/" + y, 0, map[x2][y2] & 2);
            }
        // keine freie Waldzelle bleibt im Ausschnitt uebrig
        for (int x = minX; x <= maxX; x++)
            for (int y = 0; y < map[x].length; y++)
                assertTrue("freie Zelle " + x + "/" + y, map[x][y] != 1);
        return trees;
    }

    @Test
    public void plantsTreesOnlyOnForestCellsKeepingTheirSpacing() throws Exception {
        ByteArrayOutputStream log = TestSupport.recordLog();
        // maxX 1 lets trees appear in every column, 0 to 40.
        int trees = assertTrees(plant(1, log), 0, 40);
        assertTrue(trees > 0);
        // The logged count must equal the number of cells carrying bit 2.
        assertTrue(log.toString().contains("Es wurden " + trees + " Objekte eingefügt"));
    }

    @Test
    public void plantsOnlyInsideTheInterpolationWindow() throws Exception {
        ByteArrayOutputStream log = TestSupport.recordLog();
        // Trees must also appear in the half window, not just stay out of columns above 20.
        assertTrue(assertTrees(plant(0.5f, log), 0, 20) > 0);
    }

    @Test
    public void addLayerRefusesInvalidAndDuplicateLayersAndKeepsItsLayers() throws Exception {
        DetailStructureDescription d = new DetailStructureDescription();
        // The first layer, size 100, is valid and is kept.
        d.addLayer(layer("Baum.mpo.jar", "Wald.gif", 100, 0.02));
        // Refused in turn: a null model name, size 0, scale 0, and the first layer's two file
        // names differing only in case, so names compare ignoring case.
        DetailLayerDescription[] refused = {
            layer(null, "Wald.gif", 100, 0.02), layer("Baum.mpo.jar", "Wald.gif", 0, 0.02),
            layer("Baum.mpo.jar", "Wald.gif", 100, 0), layer("BAUM.MPO.JAR", "wald.GIF", 100, 0.02)};
        for (int i = 0; i < refused.length; i++) {
            try { d.addLayer(refused[i]); fail("Layer " + i); } catch (Exception expected) { }
            // After each refusal the description still holds only the first layer.
            assertEquals(1, d.getLayers().length);
        }
        // The same two files with a different size, 50, are accepted as a second layer.
        d.addLayer(layer("Baum.mpo.jar", "Wald.gif", 50, 0.02));
        assertEquals(2, d.getLayers().length);
    }
}

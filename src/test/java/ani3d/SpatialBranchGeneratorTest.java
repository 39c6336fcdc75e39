/*
 * Checks that SpatialBranchGenerator caches what it builds: generating again with descriptions
 * equal up to the case of file names reuses geometry, detail structure and texture, while
 * getBranch returns a new BranchGroup. Adding a second forest layer builds only that layer, and
 * asking for a branch under a description never generated throws. A second test checks that
 * SpatialGeometry turns an interpolated grid into quads.
 */
package ani3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.QuadArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpatialBranchGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static SurfaceAppearanceDescription surface(String file) {
        SurfaceAppearanceDescription d = new SurfaceAppearanceDescription();
        d.layerFileName = new String[] {file};
        d.layerBrightness = new float[] {1};
        return d;
    }

    /** Die Beschreibungen so, wie MainApplet sie setzt. */
    private static DetailStructureDescription forest(int... spacings) throws Exception {
        DetailStructureDescription d = new DetailStructureDescription();
        for (int spacing : spacings) {
            DetailLayerDescription layer = new DetailLayerDescription();
            layer.mpoFileName = "Baum.mpo.jar";
            layer.structureFileName = "Wald.gif";
            layer.scale = new Vector3d(0.02f, 0.02f, 0.02f);
            layer.sizeXInRasterPoints = spacing;
            layer.sizeYInRasterPoints = spacing;
            d.addLayer(layer);
        }
        return d;
    }

    @Test
    public void buildsTheShippedTerrainOnceAndReusesItsPartsForEqualDescriptions() throws Exception {
        ByteArrayOutputStream log = TestSupport.recordLog();
        MainApplet applet = TestSupport.shippedApplet();
        SpatialDataSource src = new SpatialDataSource(applet, "HOEHEN_1250pix_50x50km.gif");
        Interpolator interpolator = new MinimumInterpolator(applet);
        new MpoControl(applet);
        SpatialBranchGenerator gen = new SpatialBranchGenerator(applet);

        // Default interpolation and geometry descriptions cover the whole shipped map.
        gen.generateBranch(src, interpolator, new InterpolationDescription(), surface("Untergrund.gif"), forest(100), new SpatialGeometryDescription());
        BranchGroup first = gen.getBranch(src, interpolator, new InterpolationDescription(), surface("Untergrund.gif"), forest(100), new SpatialGeometryDescription());
        assertNotNull(first);
        // Only the texture name's case differs, and the next getBranch uses the original spelling,
        // so names compare ignoring case.
        gen.generateBranch(src, interpolator, new InterpolationDescription(), surface("UNTERGRUND.GIF"), forest(100), new SpatialGeometryDescription());
        BranchGroup second = gen.getBranch(src, interpolator, new InterpolationDescription(), surface("Untergrund.gif"), forest(100), new SpatialGeometryDescription());

        // Each generateBranch yields a new BranchGroup, though the counts below show the geometry,
        // detail structure and texture built only once.
        assertNotSame(first, second);
        assertEquals(0, TestSupport.count(log, "Fehler"));
        assertEquals(1, TestSupport.count(log, "SpatialGeometry-Konstruktor aufgerufen"));
        assertEquals(1, TestSupport.count(log, "Generate DetailStructure aufgerufen"));
        assertEquals(1, TestSupport.count(log, "Lade nun: Untergrund.gif"));

        // Ein zweiter Wald-Layer kommt dazu, der erste Layer-Branch zieht in die neue Detailstruktur um
        gen.generateBranch(src, interpolator, new InterpolationDescription(), surface("Untergrund.gif"), forest(100, 200), new SpatialGeometryDescription());
        assertNotSame(second, gen.getBranch(src, interpolator, new InterpolationDescription(), surface("Untergrund.gif"), forest(100, 200), new SpatialGeometryDescription()));
        // Layer 0 is built once across all three generate calls; only layer 1 is new.
        assertEquals(1, TestSupport.count(log, "GenerateDetailLayerBG aufgereufen mit Nr: 0"));
        assertEquals(1, TestSupport.count(log, "GenerateDetailLayerBG aufgereufen mit Nr: 1"));
        try {
            // No branch was generated for Anderer.gif, so getBranch throws.
            gen.getBranch(src, interpolator, new InterpolationDescription(), surface("Anderer.gif"), forest(100), new SpatialGeometryDescription());
            fail("andere Beschreibung");
        } catch (Exception expected) { }
    }

    @Test
    public void geometryIsAQuadGridOfTheInterpolatedHeights() throws Exception {
        MainApplet applet = TestSupport.applet(tmp.getRoot());
        // A terrain 3 wide and 2 tall: row 0 holds 1000, 2000, 3000 and row 1 holds 0, 500, 1500.
        SpatialDataSource src = TestSupport.terrain(applet, tmp.getRoot(), "h", 3, 2,
                1000, 2000, 3000,
                0, 500, 1500);
        InterpolationDescription d = new InterpolationDescription();
        d.destWidth = 3;
        d.destHeight = 2;

        QuadArray quads = new SpatialGeometry(applet, src, new MinimumInterpolator(applet), d, new SpatialGeometryDescription()).getGeometry();

        // (3 - 1) x (2 - 1) = 2 quads of 4 vertices each.
        assertEquals(4 * 2 * 1, quads.getVertexCount());
        // Columns map to x = -5, 0, 5 and rows to z = -5 and 5, and y is height * 0.001, so 1000
        // becomes 1. Each quad runs column row 0, column row 1, next column row 1, next column row
        // 0.
        Point3f[] expected = {
            new Point3f(-5, 1, -5), new Point3f(-5, 0, 5), new Point3f(0, 0.5f, 5), new Point3f(0, 2, -5),
            new Point3f(0, 2, -5), new Point3f(0, 0.5f, 5), new Point3f(5, 1.5f, 5), new Point3f(5, 3, -5)};
        for (int i = 0; i < expected.length; i++) {
            Point3f p = new Point3f();
            quads.getCoordinate(i, p);
            assertTrue("Ecke " + i + ": " + p, expected[i].epsilonEquals(p, 1e-4f));
        }

        SpatialDataSource missing = new SpatialDataSource(applet, "fehlt.gif");
        try {
            // No file fehlt.gif exists, so building the geometry throws.
            new SpatialGeometry(applet, missing, new MinimumInterpolator(applet), d, new SpatialGeometryDescription()).getGeometry();
            fail("ohne Gelaendedaten");
        } catch (Exception refused) { }
    }
}

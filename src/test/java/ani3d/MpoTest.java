/*
 * Checks MpoLoader on the shipped tree and on model files written byte by byte with
 * TestSupport.Le. The tests cover one shape per bitmap, world coordinates through a nested turn
 * point, the corner order swapped by reverseDraw, and a bad ID string or an unknown point leaving
 * the loader unusable. MpoControl is checked to load a file only once, to find it by name
 * regardless of case, and to hand out new placed groups on each call.
 */
package ani3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MpoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Child index equals the shape's position, one shape per bitmap.
     */
    private static GeometryArray geometry(BranchGroup bg, int shape) {
        return (GeometryArray) ((Shape3D) bg.getChild(shape)).getGeometry();
    }

    @Test
    public void loadsTheShippedTreeWithOneShapePerBitmap() throws Exception {
        MpoLoader tree = new MpoLoader(TestSupport.shippedApplet(), "Baum.mpo.jar");

        BranchGroup bg = tree.getNewMPOBranch();
        assertEquals(2, bg.numChildren());
        assertEquals(4 * 5, geometry(bg, 0).getVertexCount());   // Stamm ohne Deckel
        assertEquals(4 * 6, geometry(bg, 1).getVertexCount());   // Krone
    }

    /**
     * Wurzel bei (1,0,0) um 90 Grad um z gedreht (Achsen (0,1,0), (-1,0,0), (0,0,1)), mit Punkt 11
     * bei (1,0,0); darin ein Unter-Turnpoint bei (2,0,0) mit den Punkten 21, 22, 23. Zwei Flaechen
     * ueber 11, 21, 22, 23 mit Bitmap 5, die zweite mit reverseDraw -1. Es folgen {@code bitmaps}
     * Bitmaps ab ID 5; nur Bitmap 5 hat Flaechen.
     */
    private static TestSupport.Le model(String id, int lastCorner, int bitmaps) {
        // Writes in order the ID string, a short and four name bytes, the root turn point with
        // origin, three axis vectors, one point and one child, the child turn point with three
        // points and no children, two faces, the bitmap table and a 256-entry grey palette.
        TestSupport.Le le = new TestSupport.Le().str(id).s(4).b('T', 'e', 's', 't');
        le.i(1).f(1, 0, 0).f(-1, 0, 0).f(0, 1, 0).f(0, 0, 1).b(0)
          .s(1).i(11).b(0, 0, 0, 0).f(1, 0, 0)
          .s(1);
        le.i(2).f(2, 0, 0).f(0, 1, 0).f(1, 0, 0).f(0, 0, 1).b(0)
          .s(3).i(21).b(0, 0, 0, 0).f(0, 1, 0).i(22).b(0, 0, 0, 0).f(0, 0, 1).i(23).b(0, 0, 0, 0).f(1, 0, 0)
          .s(0);
        le.s(2);
        // Each face lists its own ID, four point IDs, bitmap 5 and eight flag bytes; lastCorner 23
        // names a defined point, while 99 names none.
        le.i(1).i(11).i(21).i(22).i(lastCorner).i(5).b(0, 0, 0, 0, 0, 0, 0, 0);
        // The fifth flag byte is 0xFF, read as the signed byte -1, which sets reverseDraw.
        le.i(2).i(11).i(21).i(22).i(lastCorner).i(5).b(0, 0, 0, 0, 0xFF, 0, 0, 0);
        le.s(bitmaps);
        // Each bitmap ID from 5 upward gets the same path string.
        for (int i = 0; i < bitmaps; i++) le.i(5 + i).str("C:\\MPO\\TEX.BMP");
        // Grey palette: entry i has red, green and blue all equal to i.
        for (int i = 0; i < 256; i++) le.b(i, i, i);
        return le;
    }

    private MainApplet appletWith(String file, TestSupport.Le content) throws Exception {
        content.to(new File(tmp.getRoot(), file));
        TestSupport.gif(new File(tmp.getRoot(), "tex.gif"), 2, 2, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000);
        return TestSupport.applet(tmp.getRoot());
    }

    @Test
    public void nestedTurnPointsGiveWorldCoordinatesAndReverseDrawSwapsCorners() throws Exception {
        MpoLoader mpo = new MpoLoader(appletWith("m.mpo", model("Markup Programmable Object", 23, 2)), "m.mpo");

        BranchGroup bg = mpo.getNewMPOBranch();
        // Bitmap 6 has no faces, yet still gets a shape, whose geometry is null.
        assertNull("Bitmap 6 ohne Flaeche", ((Shape3D) bg.getChild(1)).getGeometry());
        GeometryArray quads = geometry(bg, 0);
        // Point 11 at local (1,0,0), turned 90 degrees about z, becomes (0,1,0); adding the root
        // origin (1,0,0) gives (1,1,0). The second face keeps corner 11 first and lists the rest
        // as 23, 22, 21.
        Point3f[] expected = {
            new Point3f(1, 1, 0), new Point3f(0, 2, 0), new Point3f(1, 2, 1), new Point3f(1, 3, 0),
            new Point3f(1, 1, 0), new Point3f(1, 3, 0), new Point3f(1, 2, 1), new Point3f(0, 2, 0)};
        assertEquals(8, quads.getVertexCount());
        for (int i = 0; i < 8; i++) {
            Point3f p = new Point3f();
            quads.getCoordinate(i, p);
            // Compared as printed text, so the float values must match exactly, not within a
            // tolerance.
            assertEquals("Ecke " + i, expected[i].toString(), p.toString());
        }
    }

    @Test
    public void aWrongIdStringOrAnUnknownPointLeavesTheModelUnloaded() throws Exception {
        MpoLoader[] bad = {
            new MpoLoader(appletWith("a.mpo", model("Markup Programmable Objekt", 23, 1)), "a.mpo"),
            new MpoLoader(appletWith("b.mpo", model("Markup Programmable Object", 99, 1)), "b.mpo")};
        for (MpoLoader mpo : bad) {
            // Each accessor throws on a loader that did not load its file.
            try { mpo.getFileName(); fail("getFileName"); } catch (Exception expected) { }
            try { mpo.getNewMPOBranch(); fail("getNewMPOBranch"); } catch (Exception expected) { }
            try { mpo.getNewMPOTransformGroup(new Vector3f(), new Vector3d(1, 1, 1)); fail("getNewMPOTransformGroup"); } catch (Exception expected) { }
        }
    }

    @Test
    public void mpoControlLoadsAFileOnceAndHandsOutNewPlacedGroups() throws Exception {
        ByteArrayOutputStream log = TestSupport.recordLog();
        new MpoControl(appletWith("m.mpo", model("Markup Programmable Object", 23, 1)));

        // The three lookups below use the names m.mpo, M.MPO and m.Mpo; all reach the one loaded
        // file.
        BranchGroup first = MpoControl.getNewMpoBranch("m.mpo");
        TransformGroup tg = MpoControl.getNewMpoTransformGroup("M.MPO", new Vector3f(1, 2, 3), new Vector3d(2, 2, 2));
        TransformGroup moved = MpoControl.getNewMpoTransformGroup("m.Mpo", new Vector3f(4, 5, 6));

        assertEquals(1, TestSupport.count(log, "MpoLoader-Konstruktor aufgerufen"));
        // Each call hands out new nodes rather than sharing the first branch's.
        assertNotSame(first.getChild(0), tg.getChild(0));
        Transform3D t = new Transform3D();
        tg.getTransform(t);
        Vector3f translation = new Vector3f();
        t.get(translation);
        assertEquals(new Vector3f(1, 2, 3), translation);
        // The scale vector (2,2,2) yields uniform scale 2; the overload without a scale gives 1.
        assertEquals(2, t.getScale(), 1e-6);
        moved.getTransform(t);
        t.get(translation);
        assertEquals(new Vector3f(4, 5, 6), translation);
        assertEquals(1, t.getScale(), 1e-6);
    }
}

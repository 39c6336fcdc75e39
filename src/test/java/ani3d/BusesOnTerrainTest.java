/*
 * Checks that bus positions given in the shipped height map's coordinates become transforms on the
 * interpolated terrain, with no transform for a bus outside the map, and that
 * AnimationBranchControl.setGroups keeps exactly one child group per non-null transform. The
 * interpolator must run interpol for the same source and window before calcLocations and getData
 * are called.
 */
package ani3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class BusesOnTerrainTest {

    /**
     * Only koor and direction are set; the heading is the unit vector along +x.
     */
    private static BusLocation bus(float x, float y) {
        BusLocation b = new BusLocation();
        b.koor = new Vector2f(x, y);
        b.direction = new Vector2f(1, 0);
        return b;
    }

    @Test
    public void placesBusesOnTheGridAndKeepsOneGroupPerBusInsideTheWindow() throws Exception {
        MainApplet applet = TestSupport.shippedApplet();
        SpatialDataSource src = new SpatialDataSource(applet, "HOEHEN_1250pix_50x50km.gif");
        Interpolator interpolator = new MinimumInterpolator(applet);
        InterpolationDescription window = new InterpolationDescription();
        SpatialGeometryDescription geo = new SpatialGeometryDescription();
        interpolator.interpol(src, window);

        // Lage 0 0 5000 5000: x zaehlt nach links, y nach unten; (3750, 1250) ist Spalte 24, Zeile 24
        Transform3D[] t = interpolator.calcLocations(src, window, geo,
                new BusLocation[] {bus(3750, 1250), bus(6000, 100), bus(2500, 5000)}, null);

        Vector3f pos = new Vector3f();
        t[0].get(pos);
        // The cell lands 2.5 units off the centre on both ground axes, and its height is the
        // grid's minimum value scaled by 0.001.
        assertEquals(-2.5f, pos.x, 1e-4f);
        assertEquals(-2.5f, pos.z, 1e-4f);
        assertEquals(0.001f * interpolator.getData(src, window)[24][24], pos.y, 1e-6f);
        // x = 6000 lies beyond the map reference's maximum of 5000, so this bus gets a null
        // transform.
        assertNull(t[1]);
        t[2].get(pos);
        // y = 5000 is the far edge of the reference and maps to z = 5.
        assertEquals(5f, pos.z, 1e-4f);

        // Created before the animation control, as every test here that loads a model file does.
        new MpoControl(applet);
        AnimationBranchControl control = new AnimationBranchControl(applet, "Bus2.mpo.jar", new Vector3d(0.02, 0.02, 0.02));
        BranchGroup branch = control.getBranch();
        control.setGroups(t);
        // Two of the three transforms are non-null; the calls below grow the branch to 3, shrink
        // it to 1 and empty it on null.
        assertEquals(2, branch.numChildren());
        control.setGroups(new Transform3D[] {new Transform3D(), null, new Transform3D(), new Transform3D()});
        assertEquals(3, branch.numChildren());
        control.setGroups(new Transform3D[] {null, new Transform3D()});
        assertEquals(1, branch.numChildren());
        control.setGroups(null);
        assertEquals(0, branch.numChildren());
    }
}

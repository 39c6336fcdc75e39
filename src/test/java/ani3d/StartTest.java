/*
 * Starts the program through MainApplet.main, takes the first frame's first component as the
 * applet, and checks the success log, the absence of "Fehler" lines, a set spBG, and a canvas
 * panel lying wholly inside the frame. It then waits for buses to appear in the animation branch.
 */
package ani3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartTest {

    @Test
    public void mainOpensTheSceneAndMainThreadPutsBusesOnIt() throws Exception {
        ByteArrayOutputStream log = TestSupport.recordLog();

        MainApplet.main(new String[0]);

        // Assumes no other frame was opened earlier in this test run.
        Frame frame = Frame.getFrames()[0];
        MainApplet applet = (MainApplet) frame.getComponent(0);
        assertTrue(log.toString().contains("Ani3D erfolgreich initialisiert!!!"));
        assertEquals(0, TestSupport.count(log, "Fehler"));
        assertNotNull(applet.spBG);

        // Das Canvas-Panel liegt ganz im Fenster.
        Component canvasPanel = applet.getComponent(0);
        // Converts the panel's bounds into frame coordinates so they can be compared with the
        // frame's size.
        Rectangle inFrame = SwingUtilities.convertRectangle(applet, canvasPanel.getBounds(), frame);
        assertTrue(new Rectangle(frame.getSize()).contains(inFrame));

        // Buses arrive from a separate thread, so this polls every 100 ms for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (applet.animationBranchControl.getBranch().numChildren() == 0 && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertTrue(applet.animationBranchControl.getBranch().numChildren() > 0);
        // The log must report a step with one bus entry.
        assertTrue(log.toString().contains("NextBusLocs aufgerufen. Erhalte nun 1 Bus-Einträge"));
    }
}

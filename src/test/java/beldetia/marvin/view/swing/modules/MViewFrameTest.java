package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.MDocument;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class MViewFrameTest {

    /** Escape in a view window opened from the sketcher closes the window. */
    @Test(timeout = 60000)
    public void escapeClosesTheWindowOpenedFromTheSketcher() throws Exception {
        // The windows need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewFrame f = new MViewFrame();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                f.callback("setMolPanel", new MSketchPane().getMolPanel());
                try {
                    f.callback("setSketchDoc", new MDocument(MolImporter.importMol("CCO")));
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                f.callback("newPanel", new Object[] {new Integer(2), "t"});
            }
        });
        for (long end = System.currentTimeMillis() + 30000; !f.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertTrue(f.isShowing());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                f.keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            }
        });
        assertFalse(f.isShowing());
    }
}

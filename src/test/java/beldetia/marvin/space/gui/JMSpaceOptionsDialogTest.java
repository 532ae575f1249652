package beldetia.marvin.space.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import beldetia.marvin.space.MSpaceEasy;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class JMSpaceOptionsDialogTest {

    @Test
    public void spinnerStepsAfterResetAll() throws Exception {
        // The dialog needs a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        final Object[] next = new Object[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    MSpaceEasy ms = new MSpaceEasy(1, 1, false);
                    JMSpaceOptionsDialog d = new JMSpaceOptionsDialog(ms.getGraphicScene(), ms.getEventHandler());
                    d.resetButton.doClick();
                    next[0] = d.helixWidth.getModel().getNextValue();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(1.3, ((Number) next[0]).doubleValue(), 1e-6);
    }
}

package beldetia.marvin.space.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;

import beldetia.marvin.space.MSpaceEasy;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JButton;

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

    @Test
    public void cancelDropsTheEditsMadeSinceApply() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        final JMSpaceOptionsDialog[] d = new JMSpaceOptionsDialog[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    MSpaceEasy ms = new MSpaceEasy(1, 1, false);
                    d[0] = new JMSpaceOptionsDialog(ms.getGraphicScene(), ms.getEventHandler());
                    d[0].brtextField.setValue(new Double(0.9));
                    button(d[0].getContentPane(), "Cancel").doClick();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertFalse(d[0].getOptions().ligandOptions.ballRadiusChanged());
        assertEquals(0.4, d[0].getOptions().ligandOptions.getBallRadius(), 1e-9);
        assertEquals(0.4, ((Number) d[0].brtextField.getValue()).doubleValue(), 1e-9);
    }

    private static JButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton && text.equals(((JButton) k).getText())) {
                return (JButton) k;
            }
            if (k instanceof Container && button((Container) k, text) != null) {
                return button((Container) k, text);
            }
        }
        return null;
    }
}

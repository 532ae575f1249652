package beldetia.marvin.common.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.marvin.beans.MViewPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PreferencesTest {

    static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText())) {
            return (AbstractButton)c;
        }
        if (c instanceof Container) {
            for (Component d : ((Container)c).getComponents()) {
                AbstractButton b = button(d, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static JComboBox firstCombo(Component c) {
        if (c instanceof JComboBox) {
            return (JComboBox)c;
        }
        if (c instanceof Container) {
            for (Component d : ((Container)c).getComponents()) {
                JComboBox b = firstCombo(d);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void editPreferencesShowsAndSetsTheDisplaySettings() throws Exception {
        // The windows need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        final MolPanel[] panel = new MolPanel[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel[0] = new MViewPane().getMolPanel();
                panel[0].setColorScheme("mono");
                panel[0].setAtomNumbersVisible(false);
                // Edit > Preferences...
                panel[0].doPreferences();
            }
        });
        final MolPanel p = panel[0];
        JDialog dialog = null;
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && "Preferences".equals(((JDialog)w).getTitle())) {
                dialog = (JDialog)w;
            }
        }
        assertNotNull(dialog);
        final JComboBox colorScheme = firstCombo(dialog);
        assertEquals("Monochrome", colorScheme.getSelectedItem());
        final AbstractButton numbers = button(dialog, "Atom Numbers");
        assertFalse(numbers.isSelected());
        final AbstractButton ok = button(dialog, "OK");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                colorScheme.setSelectedIndex(1);
                numbers.doClick();
                ok.doClick();
            }
        });
        assertFalse(dialog.isShowing());
        assertEquals("cpk", p.getColorScheme());
        assertTrue(p.isAtomNumbersVisible());
    }
}

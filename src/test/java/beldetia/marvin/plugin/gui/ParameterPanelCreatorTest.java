package beldetia.marvin.plugin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.calculations.MolecularDynamicsPluginDisplay;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.plugin.ParameterPanelHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class ParameterPanelCreatorTest {

    private static ParameterPanelHandler create(InputStream is, Properties settings) throws Exception {
        return new ParameterPanelCreator().createPanel("test", null, new PositionedInputStream(is), settings);
    }

    @Test
    public void chargePanelGivesParametersTheChargePluginAccepts() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("type", "sigma,pi");
        ParameterPanelHandler panel = create(
                ChargePlugin.class.getResourceAsStream("/xjars/ChargePluginParameters.xml"), settings);
        Properties p = new Properties();
        panel.getParameters(p);
        assertEquals("sigma,pi", p.getProperty("type"));
        assertEquals("false", p.getProperty("implh"));
        assertEquals("2", p.getProperty("precision"));
        new ChargePlugin().setParameters(p);

        // Restoring defaults returns to the XML values, not to the stored settings.
        panel.restoreDefaultParameters();
        panel.getParameters(p);
        assertEquals("total", p.getProperty("type"));
        // The stored parameters stay as last saved until saveParameters.
        Properties stored = new Properties();
        panel.getStoredParameters(stored);
        assertEquals("sigma,pi", stored.getProperty("type"));
    }

    /** The molecular dynamics options have no display choice; its display still animates with a progress monitor. */
    @Test
    public void molecularDynamicsPanelParametersKeepTheAnimatedDisplay() throws Exception {
        ParameterPanelHandler panel = create(MolecularDynamicsPluginDisplay.class.getResourceAsStream(
                "/xjars/MolecularDynamicsPluginParameters.xml"), null);
        Properties p = new Properties();
        panel.getParameters(p);
        MolecularDynamicsPluginDisplay display = new MolecularDynamicsPluginDisplay();
        display.setParameters(p);
        assertNotNull(display.getProgressMonitor(null));
    }

    @Test
    public void dependentItemFollowsTheValueItDependsOn() throws Exception {
        String xml = "<Parameters>"
                + "<Boolean Key=\"calc\" Label=\"Calc\" Value=\"false\"/>"
                + "<Number Key=\"n\" Label=\"N\" Type=\"int\" Range=\"[1,10]\" Value=\"5\">"
                + "<Dependencies><Item Key=\"calc\" Range=\"true\"/></Dependencies></Number>"
                + "</Parameters>";
        ParameterPanel panel = (ParameterPanel) create(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        BooleanItem calc = (BooleanItem) find(panel, "calc");
        NumberItem n = (NumberItem) find(panel, "n");
        assertFalse(n.enabled);
        calc.checkbox.doClick();
        assertTrue(n.enabled);
        n.textfield.setText("11");
        assertTrue(n.verify() != null);
        n.textfield.setText("x");
        assertTrue(n.verify() != null);
        n.textfield.setText("10");
        assertEquals(null, n.verify());
    }

    private static ParameterItem find(ParameterPanel panel, String key) {
        for (ParameterItem item : panel.items) {
            if (key.equals(item.key)) {
                return item;
            }
        }
        return null;
    }
}

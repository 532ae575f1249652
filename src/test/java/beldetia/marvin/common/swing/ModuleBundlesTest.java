package beldetia.marvin.common.swing;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class ModuleBundlesTest {

    /** Each bundle, then the keys its class reads. */
    private static void assertKeys(String name, List<String> keys) {
        // MolPanel.getResourceBundle ends the program when the base bundle is missing.
        ResourceBundle rb = ResourceBundle.getBundle(name, Locale.ROOT);
        for (String key : keys) {
            assertNotNull(name + ": " + key, rb.getString(key));
        }
    }

    @Test
    public void windowBundlesHoldTheKeysTheirClassesRead() {
        assertKeys("beldetia.marvin.modules.datatransfer.CopyAsDialog",
                Arrays.asList("copyasdialog.title", "copyasdialog.listlabel"));
        assertKeys("beldetia.marvin.common.swing.modules.Help",
                Arrays.asList("back", "forward", "find", "findNoMoreMessage", "messageDialogTitle"));
        assertKeys("beldetia.marvin.common.swing.modules.ImportDialog",
                Arrays.asList("importdialog.title", "importdialog.import", "importdialog.importMode",
                        "importdialog.importDefault", "importdialog.importAs",
                        "importdialog.formatNotRecognized"));
        assertKeys("beldetia.marvin.sketch.swing.modules.TemplateFrame", Arrays.asList("helpFile"));
        String page = ResourceBundle.getBundle("beldetia.marvin.sketch.swing.modules.TemplateFrame",
                Locale.ROOT).getString("helpFile");
        assertNotNull(page, ModuleBundlesTest.class.getResource("/" + page));
        assertKeys("beldetia.marvin.view.swing.modules.ShowConformers",
                Arrays.asList("clean3dConf", "clean3dConfEnergy", "clean3dConfFrameTitle",
                        "clean3dConfFrameSelButtonLabel"));
        // The periodic table window shows the description of each advanced button by its name.
        List<String> names = new ArrayList<String>(Arrays.asList("A", "AH", "Q", "QH", "M", "MH",
                "X", "XH", ".u", ".a/A", "LP", "Pol", "*", "R-group", "Alias", "Pseudo", "SMARTS",
                "Value"));
        for (String q : new String[] {"H", "v", "X", "R", "r", "rb", "s", "h", "D"}) {
            names.add("." + q + "+");
            names.add("." + q + "-");
        }
        for (int i = 1; i <= 32; i++) {
            names.add("R" + i);
            if (i <= 18) {
                names.add("G" + i);
            }
        }
        assertKeys("beldetia.marvin.sketch.swing.modules.PeriodicFrame", names);
    }
}

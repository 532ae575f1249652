package beldetia.marvin.common.swing.modules;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadSaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void simpleWriteTellsThePanelWhetherTheRecordWasWritten() throws Exception {
        LoadSave ls = new LoadSave();
        File ok = new File(tmp.getRoot(), "out.sdf");
        File unwritable = new File(tmp.newFile("plain.txt"), "out.sdf");
        assertEquals(Boolean.TRUE, ls.callback("simpleWrite", new Object[] {ok, "C\n", Boolean.FALSE}));
        assertEquals(Boolean.FALSE, ls.callback("simpleWrite", new Object[] {unwritable, "C\n", Boolean.TRUE}));
    }
}

package beldetia.alchemist.standardizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolImporter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandardizerAlchemistTaskTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** What the wizard's Finish runs: the input files are standardized into the output file. */
    @Test(timeout = 60000)
    public void finishStandardizesTheInputFiles() throws Exception {
        File in = dir.newFile("in.smiles");
        Files.write(in.toPath(), "C1=CC=CC=C1O\nOC(=O)C1=CC=CC=C1\n".getBytes());
        File out = new File(dir.getRoot(), "out.smiles");
        AlchemistState state = new AlchemistState();
        state.setProperty("FileListHandlerPanel_InputFileList", new Object[] {in});
        state.setProperty(StandardizerAlchemistController.PROPERTY_KEY_CONFIGURATION,
                "<StandardizerConfiguration><Actions><Aromatize/></Actions></StandardizerConfiguration>");
        state.setProperty("StandardizerOutputConfigPanel_SingleFilePath", out.getPath());
        state.setProperty("StandardizerOutputConfigPanel_FileFormat", "smiles");
        state.setProperty("StandardizerOutputConfigPanel_IgnoreErrors", Boolean.FALSE);

        StandardizerAlchemistTask task = new StandardizerAlchemistTask(state);
        assertEquals(in.length(), task.initializeTask());
        task.calculate();

        assertFalse(task.isCanceled());
        assertEquals(2, task.getStandardizedMolecules());
        MolImporter mi = new MolImporter(out.getPath());
        assertEquals("c1ccccc1O", mi.read().toFormat("smiles"));
        assertEquals("OC(=O)c1ccccc1", mi.read().toFormat("smiles"));
        mi.close();
    }
}

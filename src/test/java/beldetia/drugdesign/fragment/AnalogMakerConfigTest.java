package beldetia.drugdesign.fragment;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalogMakerConfigTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File copy(String name) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.copy(Paths.get(AnalogMakerConfig.class.getResource(name).toURI()), f.toPath());
        return f;
    }

    /**
     * The shipped configuration, read from another folder, gives the search its modifiers,
     * selectors, parameter and termination criterion, so the search runs to its end.
     */
    @Test(timeout = 120000)
    public void shippedConfigurationRunsTheSearch() throws Exception {
        copy("fragments.smiles");
        copy("fragmenter.xml");
        File am = copy("am.xml");
        // no dump folder in the working directory
        String xml = new String(Files.readAllBytes(am.toPath()), StandardCharsets.UTF_8);
        Files.write(am.toPath(), xml.replace("<StartingMoleculeBuilders dump=\"true\">",
                "<StartingMoleculeBuilders>").getBytes(StandardCharsets.UTF_8));

        FragmentBasedSearch search = new AnalogMakerConfig(am).getSearch();
        search.mainLoop();

        assertEquals(Double.valueOf(0), search.getPropertyObject("generations"));
    }
}

package beldetia.alchemist.reactor.reactioneditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ReactorPropertyEditorPanelTest {

    @Test
    public void valuesAreShownAndWrittenBack() {
        ReactorPropertyEditorPanel panel = new ReactorPropertyEditorPanel();
        panel.setPropertyKeys(new Vector<String>(Arrays.asList("A", "B")));
        Molecule reaction = new Molecule();
        reaction.setProperty("A", "1");
        Molecule example = new Molecule();
        example.setProperty("B", "2");
        panel.refreshInformations(reaction, new Molecule[] {example});
        panel.addProperty("C", "GENERATED");

        Molecule out = new Molecule();
        panel.setReactionProperties(out);
        assertEquals("1", out.getProperty("A"));
        assertNull(out.getProperty("B"));
        assertEquals("GENERATED", out.getProperty("C"));

        Molecule exOut = new Molecule();
        panel.setExampleProperties(new Molecule[] {exOut});
        assertEquals("2", exOut.getProperty("B"));
    }
}

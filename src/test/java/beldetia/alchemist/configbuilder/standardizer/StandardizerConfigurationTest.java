package beldetia.alchemist.configbuilder.standardizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveExplicitHElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StandardizerConfigurationTest {

    private static final String CONFIG = "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml";

    private static ConfigElement[] read(String xml, String[] groups) {
        StandardizerConfigurationReader reader = new StandardizerConfigurationReader(
                new ConfigElementFactory(CONFIG), new ByteArrayInputStream(xml.getBytes()));
        return groups == null ? reader.readConfiguration() : reader.readConfiguration(groups);
    }

    @Test
    public void readsAndWritesActions() throws Exception {
        ConfigElement[] elements = read("<StandardizerConfiguration><Actions>"
                + "<Aromatize Type=\"loose\" Groups=\"g1\"/><ImplH/><Neutralize/>"
                + "</Actions></StandardizerConfiguration>", null);
        assertEquals(3, elements.length);
        assertEquals("loose", ((AromatizeElement) elements[0]).getType());
        assertEquals("RemoveExplicitH", elements[1].getId());
        assertEquals("Neutralize", elements[2].getId());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StandardizerConfigurationWriter(out).writeConfiguration(elements);
        String xml = out.toString();
        assertTrue(xml, xml.contains("<Aromatize Groups=\"g1\" Type=\"loose\"/>"));
        assertTrue(xml, xml.contains("<RemoveExplicitH"));
        assertTrue(xml, xml.contains("<Neutralize/>"));

        ConfigElement[] again = read(xml, null);
        assertEquals(3, again.length);
        assertEquals("loose", ((AromatizeElement) again[0]).getType());
    }

    @Test
    public void groupsSelectActions() {
        ConfigElement[] elements = read("<StandardizerConfiguration><Actions>"
                + "<Aromatize Groups=\"a\"/><Neutralize Groups=\"b\"/>"
                + "</Actions></StandardizerConfiguration>", new String[] {"b"});
        assertEquals(1, elements.length);
        assertEquals("Neutralize", elements[0].getId());
    }

    @Test
    public void emptyTransformationIsInvalid() {
        ConfigElementFactory factory = new ConfigElementFactory(CONFIG);
        TransformElement t = (TransformElement) factory.create(TransformElement.class);
        assertFalse(t.isValid());
        t.setStructure("CC>>CO");
        assertTrue(t.isValid());
        assertNull(factory.create("NoSuchAction"));
    }

    @Test
    public void removeExplicitHListenerSeesNewFlag() {
        final RemoveExplicitHElement e = (RemoveExplicitHElement) new ConfigElementFactory(CONFIG)
                .create(RemoveExplicitHElement.class);
        final List<Boolean> seen = new ArrayList<Boolean>();
        e.addPropertyChangeListener(RemoveExplicitHElement.PROPERTY_KEY_WEDGED, evt -> seen.add(e.isDefault()));
        e.setWedged(false);
        assertEquals("[false]", seen.toString());
    }
}

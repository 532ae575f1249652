package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MHeaderTest {

    private static MHeader header(String xml) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(xml.getBytes("UTF-8"));
        return new MHeader(0, xml.length(), 0, 3, bout);
    }

    @Test
    public void propertiesOfThePropertyListAreRead() throws Exception {
        MHeader h = header("<MHead><propertyList>"
                + "<property dictRef=\"scale\" title=\"scale\"><scalar dataType=\"xsd:double\">2.5</scalar></property>"
                + "<property dictRef=\"title\" title=\"title\"><scalar>benzene</scalar></property>"
                + "</propertyList></MHead>");
        assertEquals(2, h.getPropertyContainer().size());
        assertEquals("benzene", h.getPropertyContainer().getString("title"));
        assertEquals(3, h.getEndLineCount());
    }

    @Test
    public void openingTagOfAStructureGivesNoProperties() throws Exception {
        assertEquals(0, header("<molecule id=\"m1\">").getPropertyContainer().size());
    }

    @Test
    public void documentTypeWithAnExternalDtdIsNotLoaded() throws Exception {
        MHeader h = header("<!DOCTYPE MHead SYSTEM \"no-such-dir/mrv.dtd\"><MHead><propertyList>"
                + "<property dictRef=\"title\" title=\"title\"><scalar>benzene</scalar></property>"
                + "</propertyList></MHead>");
        assertEquals("benzene", h.getPropertyContainer().getString("title"));
    }
}

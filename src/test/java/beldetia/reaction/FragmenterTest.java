package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import beldetia.license.LicenseException;

public class FragmenterTest {

    private static final String CONFIG =
        "<Config><Fragmenter><Actions>" +
        "<Action ID=\"ester\" Structure=\"[C:1](=O)[O:2][C:3]&gt;&gt;[C:1](=O)[O:2].[C:3]\"/>" +
        "</Actions><Params><Fragmentation MaxFragmentCount=\"3\" Extensive=\"true\"/></Params></Fragmenter></Config>";

    /** The job: the configuration is read, and the cleaving search is refused without a license. */
    @Test(timeout = 60000)
    public void fragmenterWithoutLicenseIsRefused() throws Exception {
        FragmenterConfig fc = new FragmenterConfig(CONFIG);
        assertEquals(1, fc.getReactions().length);
        assertEquals(true, fc.isExtensive());
        try {
            new ExhaustiveFragmenter(fc.getReactions(), fc.getStandardizer(), fc.getReviser());
            fail("Fragmenter ran without a license");
        } catch (LicenseException e) {
            // expected
        }
    }

    /** A reviser class that cannot be loaded is a configuration error. */
    @Test(expected = IOException.class)
    public void unknownReviserClassIsRefused() throws Exception {
        new FragmenterConfig("<Config><Fragmenter><Actions/></Fragmenter><Reviser><R Class=\"no.such.Reviser\"/></Reviser></Config>");
    }
}

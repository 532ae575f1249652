package beldetia.sss.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StrucFPConfigTest {

    /** A table without structural keys stores no configuration: no keys, no error. */
    @Test
    public void noConfigurationGivesNoKeys() throws Exception {
        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(null);
        assertEquals(0, sc.getNumberOfKeys());
    }
}

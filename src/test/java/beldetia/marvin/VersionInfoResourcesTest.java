package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionInfoResourcesTest {

    @Test
    public void versionAndBuildDateComeFromTheShippedResources() {
        assertEquals("1.0-SNAPSHOT", VersionInfo.MARVIN_VERSION);
        assertEquals("1.0", VersionInfo.MARVIN_MAJOR_VERSION);
        assertTrue(VersionInfo.buildDate(), VersionInfo.buildDate().matches("\\d{4}-\\d{2}-\\d{2}"));
    }
}

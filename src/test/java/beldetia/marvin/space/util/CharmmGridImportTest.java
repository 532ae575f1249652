package beldetia.marvin.space.util;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.modules.mprop.VolumetricData;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class CharmmGridImportTest {

    @Test
    public void zRunsFastestAndGridIsCentred() throws Exception {
        String s = "* PBEQ potential\n*\n2 1 3 0.5 1.0 0.0 0.0\n1 2 3\n4 5 6.0D0\n";
        VolumetricData vd = new VolumetricData();
        new CharmmGridImport(new ByteArrayInputStream(s.getBytes())).readVolumetricData(vd);
        assertEquals(0.75f, vd.origo[0], 1e-6);
        assertEquals(-0.5f, vd.origo[2], 1e-6);
        assertEquals(3, vd.size[0]);
        assertEquals(2, vd.size[2]);
        assertEquals(3f, vd.grid[2][0][0], 0);
        assertEquals(4f, vd.grid[0][0][1], 0);
        assertEquals(6f, vd.grid[2][0][1], 0);
    }
}

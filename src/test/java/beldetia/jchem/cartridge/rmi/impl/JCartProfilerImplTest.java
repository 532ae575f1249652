package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.cartridge.profiling.SearchProfile;

import org.junit.Test;

public class JCartProfilerImplTest {

    @Test
    public void stopReportsTheSearchProfilesOfTheSession() throws Exception {
        JCartProfilerImpl profiler = new JCartProfilerImpl();
        Long id = new Long(profiler.startProfiling("JCUSER"));
        SearchProfile sp = JCartProfilerImpl.getSession(id).createNewSearchProfile();
        sp.hitCount = 42;
        assertEquals(sp, JCartProfilerImpl.getSession(id).getLastSearchProfile());

        String report = new String(profiler.stopProfiling(id, "t:s{STOPPROFILE_OPTIONS_END}".getBytes("ASCII")), "ASCII");

        assertTrue(report, report.startsWith("profiling=JCUSER\nt:s{STOPPROFILE_OPTIONS_END}\n"));
        assertTrue(report, report.contains("hitCount=42"));
        assertNull(JCartProfilerImpl.getSession(id));
        assertNull(profiler.stopProfiling(id, null));
    }
}

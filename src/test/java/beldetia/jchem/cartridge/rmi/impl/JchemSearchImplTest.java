package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import org.junit.Test;

import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

public class JchemSearchImplTest {

    /** A key that names no running search (never given, or disposed) is refused. */
    @Test
    public void unknownSearchKeyIsRefused() throws Exception {
        JchemSearchImpl service = new JchemSearchImpl();
        try {
            service.getNextHits(7);
            fail("hits of an unknown search");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No search with id 7"));
        }
        try {
            service.disposeSearch(7);
            fail("disposed an unknown search");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No search with id 7"));
        }
    }

    /** Searching, counting and coloring keep the cartridge license: without it they stop there. */
    @Test
    public void searchesStopAtTheCartridgeLicense() throws Exception {
        JchemSearchImpl service = new JchemSearchImpl();
        SearchInfo si = new SearchInfo("S", "T", "S", "I", null, "S.T", "S.JCP",
                new UserInfo("S", null), "cd_structure", "c1ccccc1", "sbstr", "", "1/1/13",
                true, null, null);
        for (int i = 0; i < 4; i++) {
            try {
                if (i == 0) {
                    service.search(si);
                } else if (i == 1) {
                    service.searchReturnSearchId(si);
                } else if (i == 2) {
                    service.getHitCount(si);
                } else {
                    service.hitColorAndAlign(si, "AAAR3sAAEAAAACXAAA", "coloring:y");
                }
                fail("ran without a license");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("No valid license for JChem Cartridge"));
            }
        }
    }
}

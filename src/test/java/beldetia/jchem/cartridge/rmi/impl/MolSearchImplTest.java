package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jchem.interop.core.InteropMolSearch;
import beldetia.license.LicenseException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;

import java.lang.reflect.Field;
import java.rmi.RemoteException;

import org.junit.Test;

public class MolSearchImplTest {

    private static void set(Class c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Behind the license check of MolSearch.setQuery: what the InteropMolSearch that
     * MolSearchImpl makes for a "sbstr" (or "mtcnt;x") query without standardizer configuration
     * keeps once the check has passed.
     */
    private static InteropMolSearch prepared(String query, boolean matchCount) throws Exception {
        MolSearch ms = new MolSearch();
        MolSearchOptions mso = new MolSearchOptions();
        mso.setSearchType(2);
        ms.setSearchOptions(mso);
        set(MolSearch.class, ms, "query", MolImporter.importMol(query).getSimplifiedMolecule());
        Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Object unsafe = u.get(null);
        InteropMolSearch s = (InteropMolSearch) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, InteropMolSearch.class);
        set(InteropMolSearch.class, s, "molSearch", ms);
        set(InteropMolSearch.class, s, "isMatchCount", Boolean.valueOf(matchCount));
        return s;
    }

    /**
     * Benzene is in toluene (a structure to standardize, or a stored cd_smiles) and not in
     * cyclohexane; a search gives 1 for a hit, "mtcnt;x" the number of hits.
     */
    @Test
    public void benzeneInTolueneNotInCyclohexane() throws Exception {
        InteropMolSearch s = prepared("c1ccccc1", false);
        assertEquals(1, s.isMatching("CC1=CC=CC=C1", true, false));
        assertEquals(1, s.isMatching("Cc1ccccc1", false, false));
        assertEquals(0, s.isMatching("C1CCCCC1", true, false));
        assertEquals(1, s.isMatching("c1ccc(cc1)-c1ccccc1", true, false));
        assertEquals(2, prepared("c1ccccc1", true).isMatching("c1ccc(cc1)-c1ccccc1", true, false));
    }

    /** A bad query stops with its format problem, a good one at the structure search license. */
    @Test
    public void stopsWithTheCodesMessages() throws Exception {
        MolSearchImpl impl = new MolSearchImpl();
        try {
            impl.matchCount("sbstr", "C1CC", null, true, null, true, "Cc1ccccc1", true, false);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.detail.getMessage().startsWith("Bad query structure: C1CC: "));
        }
        try {
            impl.matchCount("sbstr", "c1ccccc1", null, true, null, true, "Cc1ccccc1", true, false);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.detail instanceof LicenseException);
            assertTrue(e.getMessage(), e.getMessage().contains("Structure search"));
        }
    }
}

package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.rmi.ReactProducts;
import beldetia.jchem.cartridge.servlets.react.InteropReactor;
import beldetia.jchem.cartridge.servlets.react.JCartReactOption;
import beldetia.jchem.cartridge.servlets.react.cache.CachedReactData;
import beldetia.jchem.cartridge.servlets.react.cache.ReactDataCache;
import beldetia.license.LicenseException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class JcReactImplTest {

    private static final String ESTERIFICATION = "[C:1](=[O:2])[OH:3].[O:4][C:5]>>[C:1](=[O:2])[O:4][C:5]";

    private static final String[] REACTANTS = {"CC(=O)O", "CCO", null, null};

    /** Methylsuccinic acid: either acid group is esterified, one in each product set. */
    private static final String[] DIACID = {"CC(CC(=O)O)C(=O)O", "CCO", null, null};

    private static final String ESTER1 = "CCOC(=O)CC(C)C(O)=O";

    private static final String ESTER2 = "CCOC(=O)C(C)CC(O)=O";

    /** The options of the reaction data put behind the license check; they key it apart from the others. */
    private static final String OPTIONS = "reactionId:E";

    /**
     * A reactor that runs what Reactor.react runs right after its license check (single, rmduprefs
     * and resultType are at their defaults here).
     */
    public static class BehindLicense extends Reactor {
        public Molecule[] react() {
            try {
                Method reactMain = Reactor.class.getDeclaredMethod("reactMain");
                reactMain.setAccessible(true);
                return (Molecule[]) reactMain.invoke(this);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Object reactionDataKey() throws Exception {
        Method key = ReactDataCache.class.getDeclaredMethod("createReactDataKey", String.class, CxOptions.class);
        key.setAccessible(true);
        return key.invoke(ReactDataCache.getInstance(), ESTERIFICATION,
                new CxOptions(JCartReactOption.getNames(), OPTIONS));
    }

    /** Caches the reaction data as the service creates it, with its reactor run from behind the check. */
    private static CachedReactData behindLicense() throws Exception {
        Method create = ReactDataCache.class.getDeclaredMethod("createCachedReactData", String.class,
                CxOptions.class, String.class);
        create.setAccessible(true);
        CachedReactData rData = (CachedReactData) create.invoke(ReactDataCache.getInstance(), ESTERIFICATION,
                new CxOptions(JCartReactOption.getNames(), OPTIONS), null);
        Reactor reactor = new BehindLicense();
        for (Field f : Reactor.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(reactor, f.get(rData.getReactor()));
            }
        }
        rData.setReactor(reactor);
        rData.setKey(reactionDataKey().toString());
        ReactDataCache.getInstance().pushReactData(rData);
        return rData;
    }

    private static String smiles(String s) throws Exception {
        return MolImporter.importMol(s).toFormat("smiles:u");
    }

    /** The SMILES of each line in unique form, any {molprop} part kept. */
    private static String unique(String lines) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String line : lines.split("\n")) {
            int i = line.indexOf('{');
            sb.append(smiles(i < 0 ? line : line.substring(0, i))).append(i < 0 ? "" : line.substring(i));
            sb.append(lines.endsWith("\n") ? "\n" : "");
        }
        return sb.toString();
    }

    @After
    public void emptyCache() throws Exception {
        ReactDataCache.getInstance().getCreatePoolItem(reactionDataKey());
    }

    /** The job: a reaction stops with the license message of the reactor. */
    @Test(timeout = 60000)
    public void reactionWithoutLicenseIsRefused() throws Exception {
        try {
            new JcReactImpl().reactSimple(ESTERIFICATION, REACTANTS, "", false, "user");
            fail("reaction ran without a license");
        } catch (RemoteException e) {
            assertTrue(e.toString(), e.getCause() instanceof LicenseException);
        }
    }

    /**
     * The products come one a record, with their synthesis code after {molprop}, in chunks of at
     * most maxProducts until null; dispose gives the reaction data back to the cache.
     */
    @Test(timeout = 60000)
    public void reactHandsOutTheProducts() throws Exception {
        CachedReactData rData = behindLicense();
        ReactProducts products = new JcReactImpl().react(ESTERIFICATION, DIACID, OPTIONS + " reactantIds:A1,B2",
                false, true, "user", 1);
        String[] first = products.getNextProducts();
        String[] second = products.getNextProducts();
        assertNull(products.getNextProducts());
        products.dispose();
        assertSame(rData, ReactDataCache.getInstance().getCreatePoolItem(reactionDataKey()));
        assertEquals(1, first.length);
        assertEquals(1, second.length);
        assertEquals(smiles(ESTER1) + "{molprop}E(A1, B2):1", unique(first[0]));
        assertEquals(smiles(ESTER2) + "{molprop}E(A1, B2):2", unique(second[0]));
    }

    /**
     * reactSimple gives the products as a SMILES file, the old way as one dot separated SMILES; a
     * reaction id needs no reactant ids.
     */
    @Test(timeout = 60000)
    public void reactSimpleGivesOneString() throws Exception {
        behindLicense();
        JcReactImpl jcReact = new JcReactImpl();
        assertEquals(smiles(ESTER1) + "\n" + smiles(ESTER2) + "\n",
                unique(jcReact.reactSimple(ESTERIFICATION, DIACID, OPTIONS, false, "user")));
        assertEquals(smiles(ESTER1 + "." + ESTER2), unique(jcReact.reactSimple(ESTERIFICATION, DIACID, OPTIONS, true, "user")));
    }

    /** A reaction without products is refused with the reaction's message. */
    @Test(timeout = 60000)
    public void badReactionIsRefused() throws Exception {
        try {
            new JcReactImpl().reactSimple("CC>>", REACTANTS, "", false, "user");
            fail("a bad reaction ran");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Reaction should have reactants and products"));
        }
    }

    /** A permutative reaction of a molecule with itself: each equal reactant keeps its own slot. */
    @Test
    public void permutationsKeepEqualReactants() {
        ArrayList permutations = new ArrayList();
        InteropReactor.permute(Arrays.asList("A", "A", "B"), new Object[3], permutations);
        assertEquals(6, permutations.size());
        for (Object p : permutations) {
            assertFalse(Arrays.asList((Object[]) p).contains(null));
        }
    }
}

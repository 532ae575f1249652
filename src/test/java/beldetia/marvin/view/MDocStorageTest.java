package beldetia.marvin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.junit.Test;

public class MDocStorageTest {

    private static Molecule[] mols(int n) {
        Molecule[] m = new Molecule[n];
        for (int i = 0; i < n; i++) {
            m[i] = new Molecule();
            MolAtom a = new MolAtom(6, 0, 0, 0);
            MolAtom b = new MolAtom(8, 1.4, 0, 0);
            m[i].add(a);
            m[i].add(b);
            m[i].add(new MolBond(a, b));
            m[i].setName("m" + i);
        }
        return m;
    }

    @Test
    public void recordsAreReadFromTheSourceFromTheOffset() throws IOException {
        MDocStorage ds = new MDocStorage();
        ds.setDocSource(new ArrayMDocSource(mols(5)), 1, 3);
        assertFalse(ds.isSizeFinal());
        assertEquals("m2", ds.getMainDoc(1).getMainMoleculeGraph().getName());
        assertEquals(2, ds.getSize());
        assertEquals("3", ds.getDocLabel(1, null));
        assertNull(ds.getMainDoc(3));
        assertEquals(3, ds.getSize());
        assertTrue(ds.isSizeFinal());
    }

    @Test
    public void droppedRecordsAreReadAgainFromARewindableSource() throws IOException {
        MDocStorage ds = new MDocStorage();
        ds.setCacheCapacity(2);
        ds.setDocSource(new ArrayMDocSource(mols(6)), 0, 0);
        MDocument first = ds.getMainDoc(0);
        ds.getMainDoc(5);
        assertNull(ds.getCachedDoc(0, null));
        assertEquals(2, ds.getCachedDocIndices().length);
        assertSame(first, ds.getMainDoc(0));
    }

    @Test
    public void recordsOfAStreamAreKeptInMemory() throws IOException {
        final Molecule[] m = mols(3);
        MDocSource stream = new ArrayMDocSource(m) {
            public boolean isRewindable() {
                return false;
            }
        };
        MDocStorage ds = new MDocStorage();
        ds.setDocSource(stream, 0, 0);
        ds.getMainDoc(2);
        // a stream cannot be read again, so nothing is dropped from the cache
        ds.setCacheCapacity(1);
        assertEquals(3, ds.getCachedDocIndices().length);
        assertEquals("m0", ds.getMainDoc(0).getMainMoleculeGraph().getName());
    }

    @Test
    public void readingStopsWhenCanceled() throws IOException {
        MDocStorage ds = new MDocStorage();
        ds.setDocSource(new ArrayMDocSource(mols(3)), 0, 0);
        MProgressMonitor canceled = (MProgressMonitor)java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {MProgressMonitor.class},
                (proxy, method, args) -> method.getName().equals("isCanceled") ? Boolean.TRUE
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        try {
            ds.getMainDoc(2, canceled);
            fail("reading should stop");
        } catch (MDocStorage.CancellationException ex) {
            assertEquals(0, ds.getSize());
        }
    }

    @Test
    public void storedSetsAreAppliedToReloadedMolecules() {
        MDocStorage ds = new MDocStorage(1);
        ds.setAtomSetSeq(0, null, "2", 5);
        ds.setBondSetSeq(0, null, "1-2", 7);
        Molecule m = mols(1)[0];
        ds.doSetSetSeqs(new Molecule[] {m}, 0, null);
        assertEquals(0, m.getAtom(0).getSetSeq());
        assertEquals(5, m.getAtom(1).getSetSeq());
        assertEquals(7, m.getBond(0).getSetSeq());
    }
}

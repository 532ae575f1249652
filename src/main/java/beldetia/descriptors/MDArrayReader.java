package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all descriptor sets of another reader in memory, so they can be read again and again.
 */
public class MDArrayReader extends MDReader {

    private final List sets = new ArrayList();
    private final List molecules = new ArrayList();
    private int pos = 0;

    /**
     * Reads the other reader to its end.
     */
    public MDArrayReader(MDReader r) throws MDReaderException {
        for (MDSet s = r.next(); s != null; s = r.next()) {
            sets.add(s.clone());
            molecules.add(r.getMolecule());
        }
        mdSet = sets.isEmpty() ? r.getMDSet() : (MDSet)sets.get(0);
    }

    /**
     * @return the number of sets held
     */
    public int size() {
        return sets.size();
    }

    public MDSet next() {
        if (pos >= sets.size()) {
            return null;
        }
        MDSet s = (MDSet)sets.get(pos);
        lastReadMolecule = (Molecule)molecules.get(pos);
        pos++;
        return cloneResult ? (MDSet)s.clone() : s;
    }

    public int getLastID() {
        return pos == 0 ? -1 : ((MDSet)sets.get(pos - 1)).getId();
    }

    public void reset() {
        pos = 0;
        id = 1;
        lastReadMolecule = null;
    }

    public void close() {
    }
}

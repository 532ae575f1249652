package beldetia.marvin.view;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.util.HashMap;
import java.util.Map;

/**
 * A record of the document storage: its main document (if in memory), the
 * documents of its molecule fields, and the display state of each of its
 * molecule cells (painter, center, selected atoms, atom and bond sets), kept
 * even while the documents are dropped from the cache.
 */
class StoredRecord {

    /** The display state of one molecule cell (main document or a field). */
    static class Cell {
        MDocument doc;
        MolPainter painter;
        DPoint3 center;
        int[] selectedAtoms;
        /** Atom index to set sequence. */
        Map<Integer, Integer> atomSets = new HashMap<Integer, Integer>();
        /** "j1,j2" atom index pair to set sequence. */
        Map<String, Integer> bondSets = new HashMap<String, Integer>();
        /** Set sequence of all bonds, or -1. */
        int bondSetAll = -1;
        /** Labels, texts and whether the texts are editable, by index. */
        Map<Integer, String> labels = new HashMap<Integer, String>();
        Map<Integer, String> texts = new HashMap<Integer, String>();
        Map<Integer, Boolean> textEnabled = new HashMap<Integer, Boolean>();
    }

    /** The cells by field key; the main document is under {@code null}. */
    private final Map<String, Cell> cells = new HashMap<String, Cell>();

    /** Whether the main document was produced (it may be null, e.g. an empty record). */
    boolean produced;

    Cell getCell(String key, boolean create) {
        Cell c = cells.get(key);
        if (c == null && create) {
            c = new Cell();
            cells.put(key, c);
        }
        return c;
    }

    MDocument getDoc(String key) {
        Cell c = cells.get(key);
        return c != null ? c.doc : null;
    }

    void setDoc(String key, MDocument doc) {
        getCell(key, true).doc = doc;
    }

    /**
     * Drops the documents (to free memory); the display state is kept.
     */
    void dropDocs() {
        for (Cell c : cells.values()) {
            c.doc = null;
        }
        produced = false;
    }
}

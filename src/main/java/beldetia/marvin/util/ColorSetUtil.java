package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Copies and merges the atom and bond set colours of documents. Set 0 is the default set of a
 * document; the atoms and bonds of the other sets are drawn with the colours of their set.
 */
public class ColorSetUtil {

    /**
     * Copies the set colours, modes, fonts and thicknesses of the document from into the
     * document to.
     */
    public static void copySets(MDocument to, MDocument from) {
        if (to != null && from != null) {
            to.cloneSets(from);
        }
    }

    /**
     * Gives the document of the piece the default (set 0) atom and bond colours of the document.
     */
    public static void copyDefaultSetColor(MDocument doc, MoleculeGraph piece) {
        MDocument pdoc = (piece != null) ? piece.getDocument() : null;
        if (doc == null || pdoc == null || pdoc == doc) {
            return;
        }
        pdoc.setAtomSetRGB(0, doc.getAtomSetRGB(0));
        pdoc.setAtomSetColorMode(0, doc.getAtomSetColorMode(0));
        pdoc.setAtomSetFont(0, doc.getAtomSetFont(0));
        pdoc.setBondSetRGB(0, doc.getBondSetRGB(0));
        pdoc.setBondSetColorMode(0, doc.getBondSetColorMode(0));
        pdoc.setBondSetThickness(0, doc.getBondSetThickness(0));
    }

    /**
     * Merges the coloured atom and bond sets (1 and up) of the document from into the document
     * to, so that the molecule of from can join the molecule of to keeping its colours. Each set
     * goes to a set of to with the same colour, or else to a free one (a set with the default
     * mode that no atom or bond of to uses); the atoms and bonds of the main molecule of from are
     * moved to the new sets.
     */
    public static void mergeSets(MDocument from, MDocument to) {
        if (from == null || to == null || from == to) {
            return;
        }
        MoleculeGraph fm = from.getMainMoleculeGraph();
        MoleculeGraph tm = to.getMainMoleculeGraph();
        fm = (fm != null) ? fm.getGraphUnion() : null;
        tm = (tm != null) ? tm.getGraphUnion() : null;
        int n = MDocument.MAX_SETS;

        boolean[] used = new boolean[n];
        for (int i = 0; tm != null && i < tm.getAtomCount(); i++) {
            int s = tm.getAtom(i).getSetSeq();
            if (s >= 0 && s < n) {
                used[s] = true;
            }
        }
        int[] amap = new int[n];
        for (int k = 0; k < n; k++) {
            amap[k] = k;
            if (k == 0 || from.getAtomSetColorMode(k) == 0) {
                continue;
            }
            int free = -1;
            int j = -1;
            for (int l = 1; l < n && j < 0; l++) {
                if (to.getAtomSetColorMode(l) == from.getAtomSetColorMode(k)
                        && to.getAtomSetRGB(l) == from.getAtomSetRGB(k)) {
                    j = l;
                } else if (free < 0 && to.getAtomSetColorMode(l) == 0 && !used[l]) {
                    free = l;
                }
            }
            if (j < 0 && free > 0) {
                j = free;
                to.setAtomSetRGB(j, from.getAtomSetRGB(k));
                to.setAtomSetColorMode(j, from.getAtomSetColorMode(k));
                to.setAtomSetFont(j, from.getAtomSetFont(k));
            }
            if (j > 0) {
                amap[k] = j;
                used[j] = true;
            }
        }

        used = new boolean[n];
        for (int i = 0; tm != null && i < tm.getBondCount(); i++) {
            used[tm.getBond(i).getSetSeq()] = true;
        }
        int[] bmap = new int[n];
        for (int k = 0; k < n; k++) {
            bmap[k] = k;
            if (k == 0 || from.getBondSetColorMode(k) == 0) {
                continue;
            }
            int free = -1;
            int j = -1;
            for (int l = 1; l < n && j < 0; l++) {
                if (to.getBondSetColorMode(l) == from.getBondSetColorMode(k)
                        && to.getBondSetRGB(l) == from.getBondSetRGB(k)
                        && to.getBondSetThickness(l) == from.getBondSetThickness(k)) {
                    j = l;
                } else if (free < 0 && to.getBondSetColorMode(l) == 0 && !used[l]) {
                    free = l;
                }
            }
            if (j < 0 && free > 0) {
                j = free;
                to.setBondSetRGB(j, from.getBondSetRGB(k));
                to.setBondSetColorMode(j, from.getBondSetColorMode(k));
                to.setBondSetThickness(j, from.getBondSetThickness(k));
            }
            if (j > 0) {
                bmap[k] = j;
                used[j] = true;
            }
        }

        for (int i = 0; fm != null && i < fm.getAtomCount(); i++) {
            MolAtom a = fm.getAtom(i);
            int s = a.getSetSeq();
            if (s > 0 && s < n) {
                a.setSetSeq(amap[s]);
            }
        }
        for (int i = 0; fm != null && i < fm.getBondCount(); i++) {
            MolBond b = fm.getBond(i);
            b.setSetSeq(bmap[b.getSetSeq()]);
        }
    }
}

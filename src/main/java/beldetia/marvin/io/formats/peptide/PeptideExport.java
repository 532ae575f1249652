/*
 * Turns a molecule into a peptide sequence of one-letter or three-letter residue names, chosen by
 * the "1" or "3" option read in parseOption. convert works on a clone and takes one of two routes.
 * A molecule whose input format starts with "peptide" is read back from its superatom S-group
 * subscripts. Any other molecule is ungrouped, searched for N-C-C=O amide units, reduced to the
 * longest backbone path from a terminal nitrogen, matched against amino acid templates and walked
 * residue by residue. Both routes append to the inherited stringBuffer, and an empty buffer means
 * failure.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.util.SSS;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Writes peptide molecules to 1-letter or 3-letter peptide form.
 *
 */

public class PeptideExport extends MolExportModule {
    // output format
    private boolean toOneLetterName;

    // objects initialized once
    private static Vector aaShortNames;
    /**
     * Three-letter names; element i names the same residue as element i of aaShortNames and the
     * template molecule at index i of aaMols.
     */
    private static Vector aaLongNames;
    /**
     * Amino acid query molecules; these static lists stay null until either builder loads them
     * from AminoAcidSource, and are then shared by every instance.
     */
    private static Vector aaMols;
    /**
     * Match modes for checkMatch: the general mode drops hits contained in another hit, and the
     * two name modes go through peptideNameMatch with the corresponding name list.
     */
    private static final int GENERAL_MATCH_MODE = 0;
    private static final int ONE_LETTER_MODE = 1;
    private static final int THREE_LETTER_MODE = 2;

    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
        // Option texts come from the resource bundle named after this class and are passed to the
        // inherited overload.
        ResourceBundle rc =
                LocaleUtil.getResourceBundle(PeptideExport.class.getName(), null);
        getOptionDescriptors(rc, fmtname, null, l);
    }

    /**
     * Returns the sequence followed by a newline, or an empty string with no newline for a
     * molecule with no atoms, and throws when neither route writes anything.
     */
    public Object convert(Molecule mol) throws MolExportException {
        // The buffer is inherited and reused across calls, so output from an earlier call must be
        // dropped before either route appends.
        stringBuffer.setLength(0);
        if (mol.getAtomCount() == 0) {
            return "";
        }
        // Both routes change the molecule (contraction flag, ungrouping), so they work on a copy
        // and leave the caller's molecule as it was.
        Molecule molToConvert = (Molecule) mol.clone();
        String inputFormat = molToConvert.getInputFormat();

        // Molecules made by PeptideImport carry the format "peptide:1" or "peptide:3" and hold
        // their residues as S-groups, so this route needs one connected fragment with at least one
        // S-group.
        if ((inputFormat != null) && (inputFormat.startsWith("peptide"))) {
            // input molecule was read from peptide format
            int fc = molToConvert.getFragCount();
            int sc = molToConvert.getSgroupCount();
            if ((fc != 1) || (sc == 0)) {
                throw new MolExportException(
                        "Molecule not recognized as peptide...");
            }
            molToConvert.setGUIContracted(true);
            buildPeptideString(molToConvert, findStartingH(molToConvert),
                    toOneLetterName);
        } else {
            // With S-groups ungrouped, the substructure searches below run over the molecule's
            // atoms.
            molToConvert.ungroupSgroups();

            Vector amideAtoms = findAmides(molToConvert);
            IntVector backbone = findBackbone(amideAtoms, molToConvert);
            // A null backbone (no candidate start nitrogen) or an empty path leaves the buffer
            // empty, which ends in the exception below.
            if (backbone != null && backbone.size() > 0) {
                Hashtable aaIndices =
                        matchAminoacids(molToConvert, toOneLetterName);
                aaIndices = removeDanglingAAs(molToConvert, backbone, aaIndices);
                // Residues are written only if at most one heavy atom, a nitrogen or an oxygen,
                // lies outside every match; for example a leftover terminal oxygen passes, while a
                // leftover carbon fails.
                if (isMissingIgnorable(aaIndices, molToConvert)) {
                    molToConvert.setGUIContracted(true);
                    buildPeptideString(aaIndices, molToConvert, backbone);
                } else {
                    throw new MolExportException(
                            "Unmatched atoms in peptide chain. Likely amino acid template mismatch.");
                }
            }
        }

        if (stringBuffer.length() == 0) {
            throw new MolExportException("Molecule not recognized as peptide...");
        } else {
            stringBuffer.append('\n');
        }

        return stringBuffer.toString();
    }

    /**
     * Keeps only matches holding a nitrogen that lies on the backbone path, then checks the path
     * against them: the count of backbone nitrogens must equal the count of surviving matches, and
     * at most one oxygen may lie on the path. If either check fails the map is emptied, so
     * isMissingIgnorable then finds every heavy atom unmatched.
     */
    private Hashtable removeDanglingAAs(final Molecule mol,
                                        final IntVector backbone, final Hashtable aaIndices) {

        Vector aasToRemove = new Vector();
        Iterator iter = aaIndices.keySet().iterator();
        while (iter.hasNext()) {
            int[] aa = (int[]) iter.next();
            boolean isNinBB = false;
            // The scan stops at the first nitrogen found on the backbone, so a side-chain nitrogen
            // off the path does not disqualify a match that also holds a backbone nitrogen.
            for (int i = 0; i < aa.length && !isNinBB; i++) {
                MolAtom atom = mol.getAtom(aa[i]);
                if (atom.getAtno() == 7) {
                    isNinBB = backbone.contains(aa[i]);
                }
            }
            if (!isNinBB) {
                aasToRemove.add(aa);
            }
        }

        // Removal waits until the scan is over, because changing the table while its key-set
        // iterator is in use would make that iterator fail.
        Iterator iter1 = aasToRemove.iterator();
        while (iter1.hasNext()) {
            aaIndices.remove(iter1.next());
        }

        int nCount = 0;
        int oCount = 0;
        for (int i = 0; i < backbone.size(); i++) {
            MolAtom atom = mol.getAtom(backbone.elementAt(i));
            if (atom.getAtno() == 7) {
                nCount++;
            }
            if (atom.getAtno() == 8) {
                oCount++;
            }
        }

        // Example: the tripeptide path N-Ca-C-N-Ca-C-N-Ca-C has three nitrogens and needs exactly
        // three kept matches; two or four empty the table.
        if (oCount > 1 || nCount != aaIndices.size()) {
            aaIndices.clear();
        }

        return aaIndices;
    }

    /**
     * Finds the backbone of an amide group chain at the N-terminus of a peptide molecule.
     *
     * @return Atom indeces of the backbone.
     */
    private IntVector findBackbone(final Vector amideAtoms, final Molecule cmol) {
        // Ring atoms are collected so that a ring nitrogen with two heavy neighbours, as in a
        // proline-type residue, still counts as a possible chain start.
        int[][] sssr = cmol.getSSSR();
        IntVector ringAtoms = new IntVector();
        for (int i = 0; i < sssr.length; i++) {
            for (int j = 0; j < sssr[i].length; j++) {
                if (!ringAtoms.contains(sssr[i][j])) {
                    ringAtoms.addElement(sssr[i][j]);
                }
            }
        }
        IntVector termNs = new IntVector();
        IntVector bbIdx = new IntVector();
        for (int i = 0; i < amideAtoms.size(); i++) {
            int[] chunk = (int[]) amideAtoms.elementAt(i);
            for (int j = 0; j < chunk.length; j++) {
                MolAtom atom = cmol.getAtom(chunk[j]);
                // A candidate start is an amide nitrogen with one bond besides its explicit
                // hydrogens (a free amino end) or a nitrogen in a ring.
                if (atom.getAtno() == 7 &&
                        (atom.getBondCount() - atom.getExplicitHcount() == 1 ||
                                ringAtoms.contains(chunk[j]))) {
                    termNs.addElement(chunk[j]);
                }
                // bbIdx is the union of all amide atoms; the walks below move only through these
                // atoms.
                if (!bbIdx.contains(chunk[j])) {
                    bbIdx.addElement(chunk[j]);
                }
            }
        }
        // Each candidate start is walked, and the longest root-to-farthest path wins, so the chain
        // spanning the most residues is kept; ties keep the first, and no candidates give null.
        IntVector longestWalk = null;
        for (int i = 0; i < termNs.size(); i++) {
            IntVector bfsWalk = bfs(termNs.elementAt(i), cmol, bbIdx);
            // The last atom of the breadth-first walk lies at maximal bond distance from the
            // start, so the path to it runs the whole reachable chain.
            IntVector sp = shortestPath(bfsWalk, cmol);
            if (longestWalk == null || sp.size() > longestWalk.size()) {
                longestWalk = sp;
            }
        }
        return longestWalk;
    }

    /**
     * Finds all amide groups in the given molecule.
     *
     * @param cmol The molecule to find amide groups.
     * @return Vector of int[] arrays with the atom indices of each amide group.
     */
    private Vector findAmides(final Molecule cmol) {
        // The query atoms, in order, are a nitrogen with three connections, a carbon with four, a
        // carbon with three, and an oxygen with one that is double-bonded to that carbon; in a
        // peptide each residue's N, alpha carbon and carbonyl give one hit.
        Vector bbV = new Vector();
        SSS mcs = new SSS();
        mcs.setIgnoreBondType(false);
        mcs.setSSSMode(true);
        mcs.setIgnoreQueryProperties(false);
        mcs.setIgnoreCharge(false);
        mcs.setIgnoreAtomType(false);
        mcs.setIgnoreHybridization(false);
        SmilesImport smilesImport = new SmilesImport();
        Molecule query = new Molecule();

        try {
            Hashtable backboneAmides = new Hashtable();
            smilesImport.readMol("[N;X3][C;X4][C;X3]=[O;X1]", query);
            int[] res;
            mcs.setMolecules(query, cmol);
            if (mcs.findFirst()) {
                do {
                    res = mcs.getResult();
                    IntVector resV = new IntVector(res);
                    // Sorting lets the later containment checks treat hits as atom sets. The
                    // arrays are table keys compared by identity, so one atom set found twice
                    // gives two keys, which generalMatch reduces to one.
                    resV.sort();
                    resV.copyInto(res);
                    backboneAmides.put(res, "NCC=O");
                } while (mcs.findNext());

            }
            backboneAmides = checkMatch(backboneAmides, GENERAL_MATCH_MODE);
            Iterator iter = backboneAmides.keySet().iterator();
            while (iter.hasNext()) {
                bbV.add(iter.next());
            }

        } catch (IOException ioex) {
            // If the query cannot be read, the stack trace is printed and the vector collected so
            // far is returned.
            ioex.printStackTrace();
        }
        return bbV;
    }

    /**
     * Writes names by walking from the match that holds the backbone's first atom to a bonded
     * neighbouring match, visiting each match at most once. The walk stops when the current match
     * has no bond to an unvisited match, so a gap ends the sequence there.
     */
    private void buildPeptideString(final Hashtable idxHash,
                                    final Molecule molToConvert, final IntVector backbone) {

        Vector singleAtoms = new Vector();
        Iterator ii = idxHash.keySet().iterator();
        while (ii.hasNext()) {
            int[] frag = (int[]) ii.next();
            // A match of one atom or none cannot form a residue, so it is dropped before the walk.
            if (frag.length <= 1) {
                singleAtoms.add(frag);
            }
        }
        Iterator iter = singleAtoms.iterator();
        while (iter.hasNext()) {
            idxHash.remove(iter.next());
        }

        // idxVect holds the matches not yet written; removing from it compares arrays by identity,
        // as the table keys do.
        Vector idxVect = new Vector();
        ii = idxHash.keySet().iterator();
        while (ii.hasNext()) {
            idxVect.add(ii.next());
        }

        int[] terminal = findNTerminal(idxHash, backbone);
        // ct[a] lists the indices of atoms bonded to atom a.
        int[][] ct = molToConvert.getCtab();

        while (terminal != null && terminal.length > 0 && idxVect.size() > 0) {
            String aaStr = (String) idxHash.get(terminal);
            stringBuffer.append(aaStr);
            idxVect.remove(terminal);
            IntVector termV = new IntVector(terminal);
            boolean foundNeighbour = false;
            // Example Ala-Gly: after Ala is written, the carbonyl carbon's neighbour N belongs to
            // the Gly match, which becomes the next terminal.
            for (int i = 0; i < terminal.length && !foundNeighbour; i++) {
                int[] neighbours = ct[terminal[i]];
                for (int j = 0; j < neighbours.length && !foundNeighbour; j++) {
                    // Only bonds that leave the current match can lead to the next residue.
                    if (!termV.contains(neighbours[j])) {
                        for (int k = 0; k < idxVect.size() && !foundNeighbour; k++) {
                            int[] nextTerminal = (int[]) idxVect.elementAt(k);
                            IntVector nextTermV = new IntVector(nextTerminal);
                            if (nextTermV.contains(neighbours[j])) {
                                terminal = nextTerminal;
                                foundNeighbour = true;
                            }
                        }
                    }
                }
            }
            if (!foundNeighbour) {
                break;
            }
        }
    }

    /**
     * Returns the match containing the backbone's first atom, the start nitrogen, or null if none
     * does; if several contain it, the last one the iterator returns wins.
     */
    private int[] findNTerminal(final Hashtable idxHash, final IntVector backbone) {
        int N_idx = backbone.firstElement();
        int[] terminalAA = null;
        Iterator ii = idxHash.keySet().iterator();
        while (ii.hasNext()) {
            int[] aaIdx = (int[]) ii.next();
            IntVector idxV = new IntVector(aaIdx);
            if (idxV.contains(N_idx)) {
                terminalAA = aaIdx;
            }
        }
        return terminalAA;
    }

    /**
     * Collects every substructure hit of every template, keyed by its sorted atom indices and
     * valued with the one-letter or three-letter name, then filters overlapping hits through
     * peptideNameMatch.
     */
    private Hashtable matchAminoacids(final Molecule mol,
                                      final boolean toOneLetterName) throws MolExportException {
        Hashtable aaIndices = null;
        // The sgroup builder makes the same null check, so whichever route runs first loads the
        // shared lists.
        if (aaShortNames == null || aaLongNames == null || aaMols == null) {
            AminoAcidSource aas = AminoAcidSource.getInstance();
            aaShortNames = aas.getExportShortNames();
            aaLongNames = aas.getExportLongNames();
            aaMols = aas.getExportMols();
        }
        SSS mcs = new SSS();
        mcs.setIgnoreBondType(false);
        mcs.setSSSMode(true);
        mcs.setIgnoreQueryProperties(false);
        mcs.setIgnoreCharge(false);
        mcs.setIgnoreAtomType(false);
        mcs.setIgnoreHybridization(false);
        aaIndices = new Hashtable();
        // Index i selects the template and both of its names from the parallel lists.
        for (int i = 0; i < aaMols.size(); i++) {
            String aaAbbrev = (toOneLetterName)
                    ? (String) aaShortNames.elementAt(i)
                    : (String) aaLongNames.elementAt(i);
            Molecule queryAA = (Molecule) aaMols.elementAt(i);
            int[] res;
            mcs.setMolecules(queryAA, mol);
            if (mcs.findFirst()) {
                do {
                    res = mcs.getResult();
                    IntVector resV = new IntVector(res);
                    resV.sort();
                    resV.copyInto(res);
                    aaIndices.put(res, aaAbbrev);
                } while (mcs.findNext());
            }
        }
        aaIndices = checkMatch(aaIndices, (toOneLetterName)
                ? ONE_LETTER_MODE
                : THREE_LETTER_MODE);
        return aaIndices;
    }

    /**
     * Returns true if atoms not covered by the matches can be ignored
     * (hydrogens and at most one dangling oxygen or nitrogen).
     */
    private boolean isMissingIgnorable(final Hashtable matched, final Molecule mol) {
        IntVector matchedAtoms = new IntVector();
        Iterator iter = matched.keySet().iterator();
        while (iter.hasNext()) {
            int[] res = (int[]) iter.next();
            matchedAtoms.addAll(new IntVector(res));
        }
        int danglingHeavyCount = 0;
        boolean isDanglingAllowedAtom = true;
        // The loop stops at the first unmatched heavy atom that is not N or O; atoms with atomic
        // number 1 or less are not counted.
        for (int i = 0; i < mol.getAtomCount() && isDanglingAllowedAtom; i++) {
            if (!matchedAtoms.contains(i)) {
                MolAtom atom = mol.getAtom(i);
                int atno = atom.getAtno();
                if (atno > 1) {
                    isDanglingAllowedAtom =
                            atno == 8 || atno == 7; // dangling oxygen or aminogroup allowed
                    danglingHeavyCount++;
                }
            }
        }
        // One leftover oxygen gives a count of 1 and true; two leftover oxygens give 2 and false.
        return danglingHeavyCount < 2 && isDanglingAllowedAtom;
    }


    /**
     * Removes full or partial matches from the Hashtable trusting on the
     * biopolymer nature of the structure.
     *
     * @param res  collection of matches
     * @param mode one of the general, one-letter or three-letter match modes
     * @return the filtered collection of matches
     */
    private static Hashtable checkMatch(Hashtable res, final int mode) {
        // Each name mode filters with the same list its names were stored from, so the value
        // lookups in peptideNameMatch can find them.
        switch (mode) {
            case ONE_LETTER_MODE:
                res = peptideNameMatch(res, aaShortNames);
                break;
            case THREE_LETTER_MODE:
                res = peptideNameMatch(res, aaLongNames);
                break;
            default:
                res = generalMatch(res);
        }


        return res;
    }

    /**
     * Removes partial matches from the Hashtable using amino acid abbreviations, trusting on the
     * biopolymer nature of the structure.
     */
    private static Hashtable peptideNameMatch(Hashtable res, final Vector aas) {
        // Names are visited in list order. For each hit with the current name, every other hit
        // whose atoms include all of that hit's atoms is marked, so the smaller hit survives.
        // Between hits on identical atoms, the one whose name comes earlier in the list survives,
        // because a hit already marked removes nothing.
        Vector entriesToRemove = new Vector();

        for (int i = 0; i < aas.size(); i++) {
            String aaName = (String) aas.elementAt(i);
            // Names with no hit are skipped without scanning the table.
            if (res.containsValue(aaName)) {
                Iterator iter = res.keySet().iterator();
                while (iter.hasNext()) {
                    int[] aaIdx = (int[]) iter.next();
                    String hashAAName = (String) res.get(aaIdx);
                    if (hashAAName.equals(aaName) &&
                            !entriesToRemove.contains(aaIdx)) {
                        entriesToRemove.addAll(matchIndices(res, aaIdx));
                    }
                }
            }
        }


        // Removal waits until every name is done, so the key-set iterators above stay valid.
        for (int i = 0; i < entriesToRemove.size(); i++) {
            res.remove(entriesToRemove.elementAt(i));
        }
        return res;
    }

    /**
     * Returns Hashtable without partial matches.
     */
    private static Hashtable generalMatch(final Hashtable res) {
        // Works in the opposite direction to matchIndices: a hit is marked when another unmarked
        // hit contains all of its atoms, so the larger hits survive. Of two hits on identical
        // atoms, the first one iterated is marked, and it then cannot mark the second.
        Vector entriesToRemove = new Vector();
        Iterator iter = res.keySet().iterator();

        while (iter.hasNext()) {
            int[] aaIdx = (int[]) iter.next();
            Iterator subIter = res.keySet().iterator();
            while (subIter.hasNext()) {
                int[] otherAA = (int[]) subIter.next();
                IntVector otherV = new IntVector(otherAA);
                // The identity test skips only the hit itself, not a separate array holding the
                // same atoms.
                if (otherAA != aaIdx) {
                    // A shorter hit cannot hold all of this hit's distinct atoms, so it is not
                    // checked.
                    if (otherAA.length >= aaIdx.length) {
                        if (!entriesToRemove.contains(otherAA)) {
                            boolean allCoveredByOther = true;
                            int i = 0;
                            while (i < aaIdx.length && allCoveredByOther) {
                                allCoveredByOther = otherV.contains(aaIdx[i]);
                                i++;
                            }
                            if (allCoveredByOther &&
                                    !entriesToRemove.contains(aaIdx)) {
                                entriesToRemove.add(aaIdx);
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < entriesToRemove.size(); i++) {
            res.remove(entriesToRemove.elementAt(i));
        }
        return res;
    }

    /**
     * Returns the other hits that contain every atom of aaIdx, meaning its supersets and exact
     * duplicates, and never aaIdx itself; for example, hits {1,2,3} and {1,2,3,4,5} give the
     * larger one for {1,2,3}.
     */
    private static Vector matchIndices(Hashtable res, final int[] aaIdx) {
        Vector entriesToRemove = new Vector();
        Iterator subIter = res.keySet().iterator();
        while (subIter.hasNext()) {
            int[] otherAA = (int[]) subIter.next();
            IntVector otherV = new IntVector(otherAA);
            if (otherAA != aaIdx) {
                if (otherAA.length >= aaIdx.length) {
                    if (!entriesToRemove.contains(otherAA)) {
                        boolean allCoveredByOther = true;
                        int i = 0;
                        while (i < aaIdx.length && allCoveredByOther) {
                            allCoveredByOther = otherV.contains(aaIdx[i]);
                            i++;
                        }
                        if (allCoveredByOther &&
                                !entriesToRemove.contains(aaIdx)) {
                            entriesToRemove.add(otherAA);
                        }
                    }
                }
            }
        }
        return entriesToRemove;
    }

    /**
     * Writes one name per S-group in S-group order. The subscript is looked up in the wanted list,
     * or failing that in the other list, and the wanted form at that index is written; a subscript
     * in neither list is skipped. Every S-group is cast to SuperatomSgroup.
     */
    private void buildPeptideString(final Molecule mol, final int startingH,
                                    final boolean toOneLetterName) throws MolExportException {
        // A negative value means findStartingH found no hydrogen atom, so the molecule is
        // rejected.
        if (startingH < 0) {
            throw new MolExportException(
                    "Molecule not recognized as peptide...");
        }

        if (aaShortNames == null || aaLongNames == null || aaMols == null) {
            AminoAcidSource aas = AminoAcidSource.getInstance();
            aaShortNames = aas.getExportShortNames();
            aaLongNames = aas.getExportLongNames();
            aaMols = aas.getExportMols();
        }

        for (int i = 0; i < mol.getSgroupCount(); i++) {
            SuperatomSgroup aa = (SuperatomSgroup) mol.getSgroup(i);
            String aaName = aa.getSubscript();

            if (toOneLetterName) {
                int nameIdx = aaShortNames.indexOf(aaName);
                if (nameIdx < 0) {
                    nameIdx = aaLongNames.indexOf(aaName);
                }
                if (nameIdx >= 0) {
                    stringBuffer.append(aaShortNames.elementAt(nameIdx));
                }
            } else {
                int nameIdx = aaLongNames.indexOf(aaName);
                if (nameIdx < 0) {
                    nameIdx = aaShortNames.indexOf(aaName);
                }
                if (nameIdx >= 0) {
                    // The index may come from the one-letter list, so a one-letter subscript still
                    // yields its three-letter name.
                    String aaStr = (String) aaLongNames.elementAt(nameIdx);
                    if (aaStr.equals("Try")) {
                        aaStr = "Trp";
                    }
                    stringBuffer.append(aaStr);
                }
            }
        }
    }

    /**
     * Scans from the last atom downward and returns the highest index with atomic number 1, or -1
     * when no such atom exists.
     */
    private int findStartingH(final Molecule mol) {
        int i = mol.getAtomCount() - 1;
        while ((i >= 0) && (mol.getAtom(i).getAtno() != 1))
            i--;

        return i;
    }

    /**
     * {@inheritDoc}
     */
    protected int parseOption(String opts, int i)
            throws IllegalArgumentException {
        // Each option is one character at position i, and the return value 1 is the number of
        // characters consumed; an unknown character raises an exception that reports its position.
        String c = opts.substring(i, i + 1);
        if (c.equals("1")) {
            toOneLetterName = true;
        } else if (c.equals("3")) {
            toOneLetterName = false;
        } else
            throw new IllegalArgumentException("Unknown option : " +
                    i);

        return 1;
    }

    /**
     * Builds the shortest path between the root and the last node of the walk.
     */
    private IntVector shortestPath(final IntVector tree, final Molecule cmol) {
        // path and parents are parallel lists that pair each visited atom with the atom it was
        // reached from, with the root paired with itself. The search moves only through atoms of
        // tree and skips tree index 0, so the root is never re-entered. It stops once target is
        // seen, then backtracks from target and reverses. A null or empty tree gives an empty
        // path, and a one-atom tree gives just the root.
        IntVector path = new IntVector();
        IntVector parents = new IntVector();

        if (tree != null && tree.size() > 0) {
            int[][] ctab = cmol.getCtab();
            int root = tree.firstElement();
            int target = tree.lastElement();

            boolean[] state = new boolean[tree.size()];
            for (int i = 1; i < state.length; i++) {
                state[i] = false;
            }
            IntVector queue = new IntVector();
            IntVector parentQueue = new IntVector();
            queue.addElement(root);
            boolean targetFound = false;
            int cparent = root;
            parentQueue.addElement(cparent);
            while (!queue.isEmpty() && !targetFound) {
                int current = queue.firstElement();
                cparent = parentQueue.firstElement();
                queue.removeElement(current);
                parentQueue.removeElement(cparent);

                int[] neighbours = ctab[current];
                for (int i = 0; i < neighbours.length; i++) {
                    int idx = tree.indexOf(neighbours[i]);
                    if (idx > 0 && !state[idx]) {
                        state[idx] = true;
                        if (!queue.contains(neighbours[i])) {
                            queue.addElement(neighbours[i]);
                            parentQueue.addElement(current);
                        }
                        if (neighbours[i] == target) {
                            targetFound = true;     // early termination
                            path.addElement(target);
                            parents.addElement(current);
                            break;
                        }
                    }
                }
                path.addElement(current);
                parents.addElement(cparent);
            }

            // Example: for tree [5,6,7] on the chain 5-6-7, path is [5,7,6] and parents is
            // [5,6,5]; backtracking 7 to 6 to 5 gives [7,6,5], reversed to [5,6,7].
            IntVector sp = new IntVector();
            int node = target;
            int parentIdx;
            while (node != root) {
                sp.addElement(node);
                parentIdx = path.indexOf(node);
                node = parents.elementAt(parentIdx);
            }
            sp.addElement(root);
            path = new IntVector();
            for (int i = sp.size() - 1; i >= 0; i--) {
                path.addElement(sp.elementAt(i));
            }
        }
        return path;
    }


    /**
     * Returns the breadth-first visit order over atoms in subset, starting at rootnode, or an
     * empty vector if the root is outside the subset; the last element is one of the atoms
     * farthest in bonds from the root.
     */
    private IntVector bfs(final int rootnode, final Molecule cmol, final IntVector subset) {
        IntVector walk = new IntVector();
        if (subset.contains(rootnode)) {
            int[][] ctab = cmol.getCtab();
            IntVector queue = new IntVector();
            queue.addElement(rootnode);
            walk.addElement(rootnode);
            while (!queue.isEmpty()) {
                int node = queue.firstElement();
                queue.removeElement(node);
                int[] neighbours = ctab[node];
                for (int i = 0; i < neighbours.length; i++) {
                    int nextNode = neighbours[i];
                    // walk also serves as the visited set, so each atom is queued at most once.
                    if (!walk.contains(nextNode) &&
                            subset.contains(nextNode)) {
                        queue.addElement(nextNode);
                        walk.addElement(nextNode);
                    }
                }
            }
        }
        return walk;
    }


}

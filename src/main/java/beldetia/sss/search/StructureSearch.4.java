package beldetia.sss.search;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.Dumper;

/**
 * Structure search.
 */
public class StructureSearch extends Search {

    private int initMode = 1;

    /** Length of the stuff stored in the matom, abonds, bondidx, bto, btyp arrays. */
    protected int matomLength = -1;

    private boolean chiralityInitialized = false;

    /** Atom array of the current Molecule. */
    MolAtom[] atoms;

    /** Length of the stuff stored in the atoms array. */
    int atomsLength = -1;

    /** Index of the given atom in the matom arrays. -1 iff the given atom is hidden/root. */
    protected int[] idxAtomInMatomArray;

    /** Number of non-hidden atoms bonded to a given atom. */
    int[] abonds;

    /**
     * Start Index of the atom in the bto, atom and bond arrays.
     * The indexes of the neighbours of an atom are stored at bondidx .. bondidx + abonds,
     * the indexes of the atom-neighbour bonds are stored at the same indexes in btyp.
     */
    int[] bondidx;

    /** Bond types, the positions are defined by bondidx and abonds. */
    int[] btyp;

    /** Indexes of neighbour atoms, the positions are defined by bondidx and abonds. */
    int[] bto;

    /** aromaticity of atoms. */
    int[] aromatic;
    private int aromaticLength = -1;

    /** Stereo value of each atom, 0 if the atom is not a stereo atom. */
    int[] atomStereo;

    private boolean hasAtomStereo;

    /**
     * Stereo group type of each atom.
     * Atoms without a defined group type get type 3 (group number -2) or type 1,
     * depending on the absolute stereo settings.
     */
    private int[] stereoGroupType;

    /**
     * The enhanced stereo group number, -1 if not set.
     */
    private int[] stereoGroupNumber;

    /**
     * Index of the previous chiral atom with the same stereo group, -1 if there is none.
     * Only filled for the query.
     */
    private int[] prevIndexInStereoGroup;

    /**
     * Parity value of an atom.
     */
    int[] parity;

    private int parityLength = -1;

    protected StructureSearch sub;

    protected boolean _IAmTheQuery = false;

    /** Local link to the query or target molecule. */
    protected Molecule molecule;

    /** The initialization flags of the target. */
    InitializationIndicator targetInit = new InitializationIndicator();


    /**
     * Chirality Atoms and their neighbour atoms having a higher index. (Maximum) These chiral atom can
     * be found only after
     * all of it's neighbours are set.
     * Only query atoms with stereo flags are here.
     * Ordered by the second index.
     */
    private int[] chiralAtoms;
    private int[] chiralAtomWaitsFor;
    private int chiralAtomsLenght;
    /**
     * True if some stereo atom has a parity without the 0x40 flag.
     */
    private boolean hasSpecificAtomStereo = false;

    protected boolean hasAmbigArom = false;

    private void initChirality() {
        int ac = atomsLength;

        atomStereo = ArrayTools.initArray(atomStereo, matomLength);
        parity = ArrayTools.initArray(parity, matomLength);
        parityLength = matomLength;
        hasAtomStereo = false;
        hasSpecificAtomStereo = false;
        stereoGroupType = null;
        stereoGroupNumber = null;
        prevIndexInStereoGroup = null;
        int k = 0, i;
        // k counts only non-hidden atoms, so parity and atomStereo are indexed by matom position,
        // not by molecule atom index.
        for (i = 0; i < ac; i++) {
            if (idxAtomInMatomArray[i] == -1) {
                continue;
            }
            parity[k] = getParity(i);

            atomStereo[k] = getAtomStereo(atoms[i], parity[k]);
            if (atomStereo[k] != 0) {
                // The group arrays are allocated on the first stereo atom, so they stay null when
                // there is none.
                if (!hasAtomStereo) {
                    hasAtomStereo = true;
                    initEnhStereoArrays();
                }
                if ((parity[k] & 0x40) == 0) {
                    hasSpecificAtomStereo = true;
                }
                MolAtom ma = molecule.getAtom(i);
                int sgt = ma.getStereoGroupType();
                int sgtn = -1;
                // Only types 2 and 3 carry a group number. Other types keep -1.
                if (2 == sgt || 3 == sgt) {
                    sgtn = ma.getStereoGroupNumber();
                }
                // An undefined group type falls back to type 3 with group number -2 when neither
                // the molecule nor the target option is absolute. Otherwise it becomes type 1 with
                // group number -1.
                if (0 == sgt) {
                    // defaults
                    if (!molecule.isAbsStereo() && !searchOptions.isTargetAbsoluteStereo()) {
                        sgt = 3;
                        sgtn = - 2;
                    } else {
                        sgt = 1;
                    }
                }
                stereoGroupType[k] = sgt;
                stereoGroupNumber[k] = sgtn;
            }
            k++;
        }
        // initializing parity and atomsStereo for the hidden/root part of the query.
        for (i = ac; i < parityLength; i++) {
            atomStereo[i] = 0;
            parity[i] = 0;
        }

        // initialize the chiralAtomes array which contains
        // the indices of the chiral atoms
        // ordered by the second index

        // Not at the Target
        if (_IAmTheQuery) {

            // The query allocates them anyway when the target needs chirality.
            if (targetInit.isChiralityNeeded && !hasAtomStereo) {
                hasAtomStereo = true;
                initEnhStereoArrays();
            }


            if (hasAtomStereo) {
                chiralAtoms = new int[matomLength];
                chiralAtomWaitsFor = new int[matomLength];
                chiralAtomsLenght = 0;
                for (int j = 0; j < matomLength; j++) {
                    if (atomStereo[j] != 0) {
                        // Starts at the atom itself, so an atom whose neighbours all have lower
                        // indices waits only for itself. For example, atom 3 bonded to 1, 5 and 7
                        // waits for 7.
                        int max = j;
                        for (int l = 0; l < abonds[j]; l++) {
                            int neigh = bto[bondidx[j] + l];
                            if (neigh > max) {
                                max = neigh;
                            }
                        }
                        // inserting atom //
                        int insertionPoint = ArrayTools.binarySearch(chiralAtomWaitsFor, max, 0, chiralAtomsLenght - 1);
                        if (insertionPoint < 0) {
                            insertionPoint = -1 - insertionPoint;
                        }
                        // Shifts the tail right by one in both parallel arrays. There is at most
                        // one entry per atom, so matomLength slots always suffice.
                        System.arraycopy(
                                chiralAtoms,
                                insertionPoint,
                                chiralAtoms,
                                insertionPoint + 1,
                                chiralAtomsLenght - insertionPoint);
                        System.arraycopy(
                                chiralAtomWaitsFor,
                                insertionPoint,
                                chiralAtomWaitsFor,
                                insertionPoint + 1,
                                chiralAtomsLenght - insertionPoint);
                        chiralAtoms[insertionPoint] = j;
                        chiralAtomWaitsFor[insertionPoint] = max;
                        chiralAtomsLenght++;
                    }
                }
                if (searchOptions.verbose) {
                    System.err.println("chiralAtomsLength = " + chiralAtomsLenght);
                    System.err.println("chiralAtoms:" + Dumper.dumpIntArray(chiralAtoms));
                    System.err.println("chiralAtomWaitsFor:" + Dumper.dumpIntArray(chiralAtomWaitsFor));
                }
                if (hasAtomStereo) {
                    // Starts at 1 because the first list entry cannot have a predecessor in its
                    // group.
                    for (i = 1; i < chiralAtomsLenght; i++) {
                        int chAtom = chiralAtoms[i];
                        int stGT = stereoGroupType[chAtom];
                        // Types 0 and 1 are not grouped and keep -1.
                        if (stGT != 0 && stGT != 1) {
                            // first chiral atom in the list with the same stereo group
                            int otherChIdx = 0;
                            int otherChAtom = chiralAtoms[otherChIdx];
                            // Always ends, at the latest when the scan reaches chAtom itself at
                            // position i. Reaching chAtom means it is the first of its group, so
                            // no link is stored.
                            while (stereoGroupType[otherChAtom] != stereoGroupType[chAtom]
                                    || stereoGroupNumber[otherChAtom] != stereoGroupNumber[chAtom]) {
                                otherChIdx++;
                                otherChAtom = chiralAtoms[otherChIdx];
                            }
                            if (otherChAtom != chAtom) {
                                prevIndexInStereoGroup[chAtom] = otherChAtom;
                            }
                        }
                    }
                    for (int j = 0; j < matomLength; j++) {
                    }
                }
            }
        }

        if (searchOptions.verbose) {
            System.err.println("parity:" + Dumper.dumpIntArray(parity));
        }
        chiralityInitialized = true;
    }

    private void initEnhStereoArrays() {
        stereoGroupType = ArrayTools.initArrayAndFill(stereoGroupType, matomLength, 0);
        stereoGroupNumber = ArrayTools.initArrayAndFill(stereoGroupNumber, matomLength, -1);
        prevIndexInStereoGroup = ArrayTools.initArrayAndFill(prevIndexInStereoGroup, matomLength, -1);
    }

    private final int getParity(int i) {
        if (searchOptions.getStereoModel() == 2) {
            return molecule.getParity(i);
        } else {
            return molecule.getLocalParity(i);
        }
    }

    private void initAromatic() {
        // An aromaticLength of -1 means no aromaticity array. The other side reads this through
        // isAromaticityNeededInTarget.
        aromaticLength = -1;
        hasAmbigArom = false;
        // With exact query atom matching, the target is initialized through the query branch.
        if (!_IAmTheQuery && !searchOptions.isExactQueryAtomMatching()) {
            // Initializing the aromatic for the target
            if (!isAromaticityNeededInTarget()) {
                return;
            }
            aromatic = ArrayTools.initArray(aromatic, matomLength);
            aromaticLength = matomLength;
            int j = 0;
            int i;
            for (i = 0; i < atomsLength; i++) {
                if (idxAtomInMatomArray[i] == -1) {
                    continue;
                }
                aromatic[j] = getTargetAromaticity(j);
                j++;
            }
            // In initMode 2, the slots past atomsLength get 2, the value getTargetAromaticity
            // returns for an atom without aromatic bonds.
            if (initMode == 2) {
                for (i = atomsLength; i < matomLength; i++) {
                    aromatic[i] = 2;
                }
            }
        } else {
            int j = 0;
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = atoms[i];
                if (idxAtomInMatomArray[i] == -1) {
                    continue;
                }
                int value = getQueryAromaticity(atom, j);
                if (value != 0) {
                    // Allocates only when a non-zero value first appears, so a query without
                    // aromaticity constraints leaves aromaticLength at -1.
                    if (aromaticLength < matomLength) {
                        aromatic = ArrayTools.initArrayAndFill(aromatic, matomLength, 0);
                        aromaticLength = matomLength;
                    }
                    // the target needs aromaticity too
                    targetInit.isAromaticityNeeded = true;
                    aromatic[j] = value == 3 ? 0 : value;
                }
                j++;
            }
        }
    }

    /**
     * Whether aromaticity information is needed in the target.
     */
    protected boolean isAromaticityNeededInTarget() {
        return sub.aromaticLength >= 0 || targetInit.isAromaticityNeeded;
    }

    private int getQueryAromaticity(MolAtom atom, int atomIdx) {
        int v = atom.getQueryAromaticity();
        if (v == 3) {
            v = 0;
        }

        final int vq = v;
        if (searchOptions.isExactQueryAtomMatching()) {
            // In exact mode, the value is stored in both the low bits and shifted by 5. For
            // example, 1 becomes 33 and 2 becomes 66.
            v <<= 5;
            v |= vq;
        }
        /*
         * Unless the query atom is aromatic (1) or aliphatic (2),
         * the aromaticity of the atom's own bonds is added.
         */
        if (vq != 1 && vq != 2) {
            // For an unspecified query value, only a bond-derived 1 is added; 2 and 3 are dropped
            // to 0. For example, 0 with an aromatic bond gives 1.
            int ta = getTargetAromaticity(atomIdx);
            if (ta == 2 || ta == 3) {
                ta = 0;
            }
            v |= ta;
            return v;
        }
        return v;
    }

    /**
     * Returns 1 if the atom has an aromatic bond, 2 otherwise.
     */
    protected int getTargetAromaticity(int atomIdx) {
        // Bond type 4 counts as aromatic. An atom with no neighbours gets 2.
        int bi = bondidx[atomIdx];
        for (int i = 0; i < abonds[atomIdx]; i++) {
            if (btyp[bi + i] == 4) {
                return 1;
            }
        }
        return 2;
    }
}

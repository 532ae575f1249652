package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.Dumper;
import beldetia.util.IntIntQuickSort;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;

public class StructureSearch extends Search {

    private int initMode = 1;

    int[] matom;
    protected int matomLength = -1;
    int[] isotope;
    private int isotopeLength = -1;
    protected boolean[] usd;
    protected int usdLength = -1;
    protected int[] ind;
    private int indLength = -1;
    private boolean initialized = false;
    private boolean hasExplicitHydrogen = false;
    MolAtom[] atoms;
    int atomsLength = -1;
    int[] atomIdxInAtomsArray;
    int atomIdxInAtomsArrayLength = -1;
    protected int[] idxAtomInMatomArray;
    protected int idxAtomInMatomArrayLength = -1;
    int[] abonds;
    int[] bondidx;
    int[] btyp;
    int btypLength = -1;
    int[] bFrom;
    int[] bto;
    private int btoLength = -1;
    private int maxbonds = 0;
    private int[] lst;
    private int[] lstcnt;
    private int[] lstidx;
    int[] acharge;
    private int[] radical;
    int[] hcount;
    protected int hcountLength = -1;
    private int[] hidx;
    int[] hydrogens;
    private int hydrogensLength = -1;
    boolean hasDoubleBondStereo;
    private int excludedAtomsLength = -1;
    protected boolean _IAmTheQuery = false;
    protected int ctiRecordsLength = 0;
    protected int[] ctiRecords = null;
    protected int[] dBSWaitsFor = null;
    protected int[] dBSRecord = null;
    private boolean[] isSymmetrical = null;
    private boolean hasMultiValent = false;
    private boolean[] multiValentV = null;
    protected Molecule molecule;
    InitializationIndicator targetInit = new InitializationIndicator();
    int[] bondTopology = null;
    public SimpleNode[] smartsBondTrees = null;
    private boolean hasLP;
    private IntVector lpIndices;
    private int multiCenterCount = 0;

    /**
     * Builds the atom and bond tables of the molecule used by the search.
     */
    protected void initMolecule() throws SearchException {
        hasLP = false;
        int ac = this.atomsLength;
        // Implicit hydrogen count per original atom. It stays 0 for excluded atoms, hydrogens,
        // lone pairs and multicenter atoms.
        int[] ic = new int[ac];
        int eh = 0;
        int ih = 0;
        int nonieh = 0;
        int ex = 0;
        int lpc = 0;
        this.multiCenterCount = 0;

        this.idxAtomInMatomArray = ArrayTools.initArray(this.idxAtomInMatomArray, ac);
        this.idxAtomInMatomArrayLength = ac;

        for (int i = 0; i < ac; i++) {
            if (this.isExcluded(i)) {
                ex++; //count the excluded atoms
                continue;
            } else {
                int atno = this.atoms[i].getAtno();
                switch (atno) {
                case 1:
                    eh++; //count the explicit H atoms
                    break;
                case 111: // lone pair
                    this.hasLP = true;
                    if (this.lpIndices == null) {
                        this.lpIndices = new IntVector();
                    }
                    this.lpIndices.addElement(i);
                    lpc++;
                    break;
                case 118: // multicenter atom
                    this.multiCenterCount++;
                    break;
                default:
                    ic[i] = this.atoms[i].getImplicitHcount();
                    // Negative counts are kept out of the ih total.
                    if (ic[i] >= 0) {
                        ih += ic[i];
                    }
                } // switch
            }
        } // for all atoms

        this.hasExplicitHydrogen = (eh != 0);
        // Atoms in the search: for example ac=10 with 1 excluded, 1 lone pair, eh=2 and ih=5 gives
        // 6 in mode 0, 8 in mode 1 and 13 in mode 2.
        int atomsInSearch = ac - ex - lpc - this.multiCenterCount; // number of atoms in the search
        if (this.initMode == 0) {
            atomsInSearch -= eh; // explicit hydrogens are left out
        } else
         if (this.initMode == 2) {
            atomsInSearch += ih; // implicit hydrogens are added as atoms
        }
        this.matom = ArrayTools.initArray(this.matom, atomsInSearch);
        this.abonds = ArrayTools.initArray(this.abonds, atomsInSearch);
        this.isotope = ArrayTools.initArray(this.isotope, atomsInSearch, 0);
        this.atomIdxInAtomsArray = ArrayTools.initArray(this.atomIdxInAtomsArray, atomsInSearch);

        this.matomLength = atomsInSearch;
        this.isotopeLength = atomsInSearch;
        this.atomIdxInAtomsArrayLength = atomsInSearch;

        int k = 0, i = 0, bondsCount = 0, b = 0;
        for (; i < ac; i++) {
            // -1 marks an original atom that has no search atom.
            this.idxAtomInMatomArray[i] = -1;
            MolAtom ma = this.atoms[i];
            int an = ma.getAtno();
            if (isExcludedOrLP(i, an) || an == 118) {
                continue; // search doesn't depend on this atom: skip
            }
            // This first pass must count exactly the bonds that the second pass stores. bto, bFrom
            // and btyp are sized from this total, and the hydrogen slots in mode 2 are found from
            // abonds.
            int internalBondCount = ma.getEdgeCount(); // num of bonds of an atom
            int numLigands = internalBondCount;

            // Neighbour bonds only need recounting when some neighbours can be left out of the
            // search.
            if ((this.initMode == 0 && this.hasExplicitHydrogen) || lpc > 0 || excludedAtomsLength > 0 || multiCenterCount > 0) {
                for (int j = 0; j < numLigands; j++) {
                    MolAtom oatom = (MolAtom) ma.getLigand(j);
                    int oAtomIndex = this.molecule.indexOf(oatom);
                    int atno = oatom.getAtno();
                    if (isExcludedOrLP(oAtomIndex, atno)) {
                        internalBondCount--; //adjacent excluded atoms and adjacent LP atoms
                    } else
                        if (atno == 118) {
                            internalBondCount--;
                            // A bond to a multicenter pseudo atom stands for one bond to each
                            // internal member of its sgroup.
                            internalBondCount += getMultiCenterInternalAtomCount(oatom);
                        }
                }

                if (this.multiCenterCount >= 0) {
                    for (int l = this.molecule.getSgroupCount() - 1; l >= 0; l--) {
                        Sgroup sg = this.molecule.getSgroup(l);
                        if (sg instanceof MulticenterSgroup) {
                            // An atom inside a multicenter sgroup also gets a bond to every
                            // internal neighbour of the sgroup's central atom. This matches the
                            // bonds stored in the second pass.
                            if (sg.indexOf(ma) != -1) {
                                MulticenterSgroup msg = (MulticenterSgroup) sg;
                                MolAtom c = msg.getCentralAtom();
                                for (int m = c.getBondCount() - 1; m >= 0; m--) {
                                    MolAtom coatom = (MolAtom) c.getLigand(m);
                                    int coAtomIndex = this.molecule.indexOf(coatom);
                                    int coatno = coatom.getAtno();
                                    if (coatno == 118) {
                                        internalBondCount += getMultiCenterInternalAtomCount(coatom);
                                    } else
                                        if (isInternalAtom(coAtomIndex, coatno)) {
                                            internalBondCount++;
                                        }
                                }
                            }
                        }
                    }
                }

            }
            if (this.initMode == 0) {
                if (an == 1) {
                    continue; // H atom should be omitted - skip
                } else {
                    // Mode 0 drops explicit hydrogens as atoms, so their bonds are not counted
                    // either.
                    internalBondCount -= ma.getExplicitHcount();
                }
            } else
                if (this.initMode == 2) {
                // In mode 2 each implicit hydrogen becomes a real bond of this atom.
                internalBondCount += ic[i];
            }

            this.abonds[k] = internalBondCount; // number of bonds
            if (this.maxbonds < this.abonds[k]) { // determining maxbonds
                this.maxbonds = this.abonds[k];
            }
            bondsCount += this.abonds[k];
            // Atom numbers 110 and 238 carry a list. Its length sizes lst.
            if (an == 110 || an == 238) { // determining number of LST members
                b += this.atoms[i].getList().length;
            }
            this.matom[k] = an;
            this.isotope[k] = ma.getMassno();
            this.atomIdxInAtomsArray[k] = i;
            this.idxAtomInMatomArray[i] = k;
            k++;
        } // for
        if (this.initMode == 2) {
            bondsCount += ih;
        }

        this.bto = ArrayTools.initArray(this.bto, bondsCount);
        this.bFrom = ArrayTools.initArray(this.bFrom, bondsCount);
        this.btyp = ArrayTools.initArray(this.btyp, bondsCount);
        this.btoLength = bondsCount;
        this.btypLength = bondsCount;
        this.lst = ArrayTools.initArray(this.lst, b);
        this.bondidx = ArrayTools.initArray(this.bondidx, atomsInSearch);
        this.lstidx = ArrayTools.initArray(this.lstidx, atomsInSearch, 0);
        this.lstcnt = ArrayTools.initArray(this.lstcnt, atomsInSearch, 0);
        this.acharge = ArrayTools.initArray(this.acharge, atomsInSearch, 0);
        this.radical = ArrayTools.initArray(this.radical, atomsInSearch, 0);
        // usd and ind hold one entry per bond of the most connected atom, plus one.
        this.usd = ArrayTools.initArray(this.usd, this.maxbonds + 1);
        this.ind = ArrayTools.initArray(this.ind, this.maxbonds + 1);
        this.usdLength = this.maxbonds + 1;
        this.indLength = this.maxbonds + 1;

        hasDoubleBondStereo = false;
        ctiRecordsLength = 0;

        boolean isDaylightFormat = MolHandler.isDaylightFormat(this.molecule.getInputFormat());

        boolean hadDBSInSmarts = this.smartsBondTrees != null && this.hasDoubleBondStereo; // SMARTS double bond stereo in the query
        if (this.initMode == 0) {
            this.hcount = ArrayTools.initArray(this.hcount, atomsInSearch, 0);
            this.hidx = ArrayTools.initArray(this.hidx, atomsInSearch, 0);
            this.hcountLength = atomsInSearch;
            this.hydrogens = ArrayTools.initArray(this.hydrogens, (eh + ih) * 3, 0);
            this.hydrogensLength = (eh + ih) * 3;
        } else {
            // In modes 1 and 2 the lengths drop to 0 once the arrays exist, so the hcountLength >
            // k guard below never writes a stale hcount array.
            if (this.hcountLength != -1) {
                this.hcountLength = 0;
            }
            if (this.hydrogensLength != -1) {
                this.hydrogensLength = 0;
            }
        }
        k = 0;
        bondsCount = 0;
        b = 0;
        int h = 0;
        for (i = 0; i < ac; i++) {
            MolAtom ma = this.atoms[i];
            int an = ma.getAtno();
            if (isExcludedOrLP(i, an) || an == 118 || (this.initMode == 0 && an == 1)) {
                continue; // search doesn't depend on this atom: skip
            }
            if (an != 110 && an != 238) { // set LST fields
                this.lstcnt[k] = 0; // number of LST members
                // lstidx -1 marks an atom that is not a list atom.
                this.lstidx[k] = -1; // LST index - negative means the atom is not a list atom
            } else {
                int[] list = ma.getList(); // fill with atomic numbers
                this.lstcnt[k] = list.length; // number of LST members
                this.lstidx[k] = b; // LST index
                for (int j = 0; j < this.lstcnt[k]; j++) {
                    this.lst[(b + j)] = list[j]; // listing LST members
                }
                b += this.lstcnt[k]; //count LST members
            }
            this.acharge[k] = ma.getCharge();
            this.radical[k] = ma.getRadical();
            // The bonds of search atom k occupy bondidx[k] up to bondidx[k] + abonds[k] - 1.
            this.bondidx[k] = bondsCount; //index of the first bond of this atom
            if (this.initMode == 0) {
                // hidx[k] is where this atom's omitted hydrogens start in the hydrogens array.
                this.hidx[k] = h;
            }
            int edgeCount = ma.getEdgeCount();
            // From here on ih holds the implicit hydrogen count of this atom only.
            ih = ic[i];
            if (this.hcountLength > k) {
                this.hcount[k] = 0;
            }
            //process ligands
            for (int j = 0; j < edgeCount; j++) {
                MolBond bond = (MolBond) ma.getEdge(j);
                MolAtom oatom = (MolAtom) (MolAtom) bond.getOtherNode(ma);
                int o = this.molecule.indexOf(oatom);
                int oAtno = oatom.getAtno();
                if (isExcludedOrLP(o, oAtno)) {
                    continue;
                }
                if (this.initMode == 0 && oAtno == 1) { // Hydrogen has to be omitted
                    this.hydrogens[h] = o;
                    this.hcount[k]++;
                    h++;
                } else {
                    // The masked flag bits travel as the bond's topology constraint. A nonzero
                    // value makes storeBond require ring membership data.
                    bondsCount += storeBond(bondsCount, i, o, oatom, oAtno, bond.getType(), bond.getFlags() & 0xc00);
                }
            }
            if (multiCenterCount > 0) {
                for (int l = this.molecule.getSgroupCount() - 1; l >= 0; l--) {
                    Sgroup sg = this.molecule.getSgroup(l);
                    if (sg instanceof MulticenterSgroup) {
                        if (sg.indexOf(ma) != -1) {
                            MulticenterSgroup msg = (MulticenterSgroup) sg;
                            MolAtom centralAtom = msg.getCentralAtom();
                            for (int m = centralAtom.getBondCount() - 1; m >= 0; m--) {
                                MolBond bond = centralAtom.getBond(m);
                                MolAtom oatom = (MolAtom) bond.getOtherNode(centralAtom);
                                int oIdx = this.molecule.indexOf(oatom);
                                int oAtno = oatom.getAtno();
                                if (isInternalAtom(oIdx, oAtno)) {
                                    bondsCount += storeBond(bondsCount, i, oIdx, oatom, oAtno, bond.getType(), bond.getFlags() & 0xc00);
                                }
                            }
                        }
                    }
                }
            }
            if (this.initMode == 2) {
                // Mode 2 reserves slots for implicit hydrogen bonds at the end of this atom's
                // block. They are filled after this loop.
                bondsCount += ih;
            } else
                if (this.initMode == 0) {
                for (int j = 0; j < ih; j++) {
                    // Implicit hydrogens are stored as the negated original atom index.
                    // Integer.MIN_VALUE stands in for atom 0, because -0 is 0 and would look like
                    // an explicit hydrogen at index 0.
                    this.hydrogens[h] = i == 0 ? Integer.MIN_VALUE : -i; // implicit hydrogens
                    h++;
                }
                this.hcount[k] += ih;
            }
            k++;
        }
        if (this.initMode == 2) {
            // add implicit hydrogens
            h = ac - ex - lpc - this.multiCenterCount;
            for (i = 0; i < ac; i++) {
                // For atoms outside the search intI is -1. Their ic[i] stayed 0, so the inner loop
                // does not run for them.
                int intI = this.idxAtomInMatomArray[i];
                ih = ic[i];
                for (int j = 0; j < ih; j++) {
                    this.abonds[h] = 1;
                    this.matom[h] = 1;
                    this.isotope[h] = 0;
                    this.acharge[h] = 0;
                    this.radical[h] = 0;
                    // -1 marks a generated hydrogen with no original atom. isSymm relies on this
                    // marker.
                    this.atomIdxInAtomsArray[h] = -1;
                    this.bondidx[h] = bondsCount;
                    this.lstcnt[h] = 0;
                    this.lstidx[h] = -1;
                    this.bto[bondsCount] = intI;
                    this.bFrom[bondsCount] = h;
                    this.btyp[bondsCount] = 1;
                    // The last ih slots of the parent's bond block were reserved for these
                    // hydrogens: abonds already includes ic[i]. Example: bondidx 10, abonds 4, ih
                    // 2 gives slots 12 and 13.
                    this.bto[this.bondidx[intI] + this.abonds[intI] - ih + j] = h;
                    this.bFrom[this.bondidx[intI] + this.abonds[intI] - ih + j] = intI;
                    this.btyp[this.bondidx[intI] + this.abonds[intI] - ih + j] = 1;
                    h++;
                    bondsCount++;
                }
            }
        }
        // multivalency check initialization
        this.multiValentV = ArrayTools.initArray(this.multiValentV, this.matomLength);
        for (i = 0; i < this.matomLength; i++) {
            // hasMultiValent accumulates with OR and is not cleared here.
            this.multiValentV[i] = isMultivalent(i);
            // true if at least one atom is multivalent
            this.hasMultiValent = this.hasMultiValent || this.multiValentV[i];
        }

        // SMARTS bond trees are built for the query, or for any side when exact bond matching is
        // on.
        if (this._IAmTheQuery || this.searchOptions.isExactBondMatching()) {
            try {
                SmartsBondMatcher.prepareSMARTSTrees(this);
            } catch (ParseException e) {
                throw new SearchException(e);
            }
            SmartsBondMatcher.analyseTrees(this, this.targetInit);
        }

        // set up double bond stereo constraints

        if (hadDBSInSmarts) {
            this.hasDoubleBondStereo = true;
        }
        initDBStereo(isDaylightFormat);
        this.initialized = true;
    } // initMolecule


    private int getMultiCenterInternalAtomCount(MolAtom oatom) {
        int mcInnerAtoms = 0;
        MulticenterSgroup msg = this.molecule.findContainingMulticenterSgroup(oatom);
        if (msg != null) {
            for (int l = msg.getAtomCount() - 1; l >= 0; l--) {
                MolAtom sgAtom = msg.getAtom(l);
                int sgAtomIdx = this.molecule.indexOf(sgAtom);
                if (isInternalAtom(sgAtomIdx, sgAtom.getAtno())) {
                    mcInnerAtoms++;
                }
            }
        }
        return mcInnerAtoms;
    }

    private boolean isExcludedOrLP(int o, int oAtno) {
        return isExcluded(o) || oAtno == 111;
    }

    private boolean isInternalAtom(int oAtomIndex, int atno) {
        return !isExcluded(oAtomIndex) && !(this.initMode == 0 && atno == 1) && atno != 111;
    }

    /**
     * This returns the number of bond slots written, so the caller advances bondsCount by it. A
     * multicenter target expands recursively into one slot per internal member atom.
     */
    private int storeBond(int bondIdx, int fromAtom, int toAtomIdx, MolAtom toAtom, int toAtno, int type, int topology) {
        int deposited = 0;
        if (toAtno == 118) {
            MulticenterSgroup msg = this.molecule.findContainingMulticenterSgroup(toAtom);
            if (msg != null) {
                for (int l = msg.getAtomCount() - 1; l >= 0; l--) {
                    MolAtom sgAtom = msg.getAtom(l);
                    int sgAtomIdx = this.molecule.indexOf(sgAtom);
                    int sgAtomNo = sgAtom.getAtno();
                    if (isInternalAtom(sgAtomIdx, sgAtomNo)) {
                        deposited += storeBond(bondIdx + deposited, fromAtom, sgAtomIdx, sgAtom, sgAtomNo, type, topology);
                    }
                }
            }
        } else {
            // Bond ends are stored as search-atom indices, not original atom indices.
            this.bto[bondIdx] = this.idxAtomInMatomArray[toAtomIdx];
            this.bFrom[bondIdx] = this.idxAtomInMatomArray[fromAtom];
            this.btyp[bondIdx] = type;
            if (topology != 0) {
                // bondTopology is allocated lazily, once a bond carries topology bits.
                this.targetInit.isRingMembershipNeeded = true;
                this.bondTopology = ArrayTools.initArray(this.bondTopology, btypLength, 0);
                this.bondTopology[bondIdx] = topology;
            }
            deposited++;
        }
        return deposited;
    }

    /* initialize DB stereo constraint */
    protected void initDBStereo(boolean isDaylightFormat) {
        int[] grinv = null;

        for (int bondIdx = 0; bondIdx < this.btoLength; bondIdx++) {
            // Only bonds between original atoms can be double. Generated hydrogen bonds are always
            // type 1, so the getBtab lookup never sees -1.
            if (this.btyp[bondIdx] == 2) {
                int atom1 = this.bFrom[bondIdx], atom2 = this.bto[bondIdx];
                int origAtom1 = this.atomIdxInAtomsArray[atom1];
                int origAtom2 = this.atomIdxInAtomsArray[atom2];
                int origBondIdx = this.molecule.getBtab()[origAtom1][origAtom2];
                MolBond bond = this.molecule.getBond(origBondIdx);

                if (isCTCheckNeeded(bond, isDaylightFormat)) {

                    storeCTIForBond(bondIdx, bond, atom1, atom2);

                    if (this.searchOptions.getStereoModel() == 1) {
                        // grinv is computed at most once, and only when stereo model 1 meets a
                        // bond that needs a check.
                        if (grinv == null) { // calculate grinv only on demand
                            grinv = new int[this.molecule.getAtomCount()];
                            this.molecule.getGrinv(grinv, 3);
                        }

                        if (isSymm(atom1, atom2, grinv, origAtom1) || isSymm(atom2, atom1, grinv, origAtom1)) {
                            this.isSymmetrical = ArrayTools.initArray(isSymmetrical, this.btypLength);
                            this.isSymmetrical[bondIdx] = true;
                        }
                    }
                }
            }
        }
    }

    // checks if both neighbors of an endpoint atom have the same connectivity using an invariant;
    // generated hydrogens (no original atom) count as equivalent to each other
    private boolean isSymm(int atom1, int atom2, int[] grinv, int origAtom1) {
        // use grinv invariant
        int nBonds = this.abonds[atom1];
        // Only endpoints with 2 or 3 bonds can have two substituents besides the double bond
        // partner.
        if (nBonds >= 4 || nBonds <= 1) {
            return false;
        }
        // collect the neighbors other than atom2
        int[] n = new int[2];
        int nc = 0;
        for (int i = 0; i < nBonds; i++) {
            int n1 = this.bto[this.bondidx[atom1] + i];
            if (n1 != atom2) {
                n[nc++] = n1;
            }
        }
        for (int i = 0; i < nc; i++) {
            // convert back to the original atom index
            n[i] = this.atomIdxInAtomsArray[n[i]];
        }

        if (nc == 2) {
            // both neighbors exist
            int g0 = n[0] == -1 ? -1 : grinv[n[0]];
            int g1 = n[1] == -1 ? -1 : grinv[n[1]];

            return g0 == g1; // true iff both neighbors are equivalent
        } else {
            // one neighbor besides atom2
            int g0 = n[0] == -1 ? -1 : grinv[n[0]];

            if (g0 == -1) {
                // the neighbor is a generated hydrogen, check the hydrogen count of the atom
                MolAtom a = atoms[origAtom1];
                // With one neighbour besides atom2, the endpoint counts as symmetric only when it
                // carries exactly one hydrogen in total.
                return (a.getImplicitHcount() + a.getExplicitHcount()) == 1;
            } else {
                return false;
            }
        }
    }

    /**
     * ctiRecords uses 4 ints per record. Slot 0 is the bond index, slots 1 and 2 are atoms that
     * determine the stereo.
     */
    protected void initDBSWaitsFor() {
        this.dBSWaitsFor = ArrayTools.initArray(this.dBSWaitsFor, this.ctiRecordsLength);
        this.dBSRecord = ArrayTools.initArray(this.dBSRecord, this.ctiRecordsLength);
        for (int i = 0; i < this.ctiRecordsLength; i++) {
            this.dBSRecord[i] = i;
            // dBSWaitsFor is the maximum of the atoms that determine the stereo
            int max, bi;
            max = this.ctiRecords[i * 4 + 1];
            max = Math.max(max, (this.ctiRecords[i * 4 + 2]));
            bi = this.ctiRecords[i * 4 + 0]; // bond index
            max = Math.max(max, this.bFrom[bi]);
            max = Math.max(max, (this.bto[bi]));

            // Example: bond 5 between atoms 2 and 7 with atoms 1 and 9 in the record gives 9.
            this.dBSWaitsFor[i] = max;
        }
        // The sorter is given both arrays so each record number stays paired with its value.
        IntIntQuickSort sorter = new IntIntQuickSort(1, this.dBSWaitsFor, this.dBSRecord);
        sorter.qsort(0, this.ctiRecordsLength - 1);
        if (this.searchOptions.verbose) {
            System.err.println("DBSWaitsFor:" + Dumper.dumpIntArray(this.dBSWaitsFor));
            System.err.println("DBSRecord  :" + Dumper.dumpIntArray(this.dBSRecord));
        }
    }


}

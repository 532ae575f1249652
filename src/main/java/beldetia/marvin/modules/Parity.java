package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;

import java.util.BitSet;
import java.util.Vector;
import java.util.function.Function;

/**
 * Class to handle the atom parity and bond parity (if dim==2)
 * of a molecule preserving all the parity informations.
 * If the parity of the molecule changes, it rewrites the atom parity or/and bond parity
 * automatically, besides setting chirality too.
 * It makes fake Parity calculation if there are less than 4
 * atoms in the molecule
 *
 * @see beldetia.marvin.modules.DiGraphElement
 */
public class Parity extends MarvinModule implements StereoConstants {
    static final int ATOM_LIST = 110;
    static final int ATOM_NOTLIST = 238;
    static final int ATOM_ANY = 112;
    static final int ATOM_HETERO = 113;
    static final int ATOM_RGROUP = 115;
    static final int BOND_UP = 0x10;
    static final int BOND_DOWN = 0x20;
    static final int BOND_EITHER = 0x30;

    static final int BOND_ANY = 0;
    static final int STEREO1_MASK = 0x30;//UP+DOWN+EITHER
    static final int STEP_LIMIT = 1000000;
    static final int LP = 111; //atomic number for lone-pair (not a real atom)
    static final int H_ORDER = Integer.MAX_VALUE;
    static final int LP_ORDER = Integer.MAX_VALUE - 1;
    static final int UPPERMASK = 0x7fff << 16;

    static final double DET2_THRESHOLD = 1e-16;

    static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    static {	//to init DiGraphElement
        // Loading DiGraphElement here runs its static initialisation before any CIP ordering. If
        // loading fails, only a message is printed.
        try {
            Class.forName("beldetia.marvin.modules.DiGraphElement");
        } catch(Exception ex) {
            System.err.println("could not load module from Parity: " + ex.getMessage());
        }
    }


    private MoleculeGraph mol = null;        //data structure from the original molecule
    private MoleculeGraph origmol = null;        //the original molecule
    private int[] bondIndexToExpanded = null;        //transform orig. bond index to expanded index
    private int[] atomIndexToExpanded = null;        //transform orig. atom index to expanded index
    private long lastGrinvCC = 0;        //stores the original molecule's grinvCC
    private long lastGrinvCCEZ = 0;        //stores the original molecule's grinvCC for ez
    private int step = 0;        //step counter
    private int[][] ctab = null;        //the atomic connection table of the expanded molecule
    private int[][] btab = null;        //the atomic-bond connection table of the expanded molecule
    private boolean[] canbechiral = null;        //stores if the atom can be chiral in the actual tautomer
    private boolean[] canhaveparity = null;        //stores if the atom may have parity
    private boolean[] isRingBond = null;        //if bond is in SSSR
    private int[] parity0D = null;        //parities of the atoms if dim==0
    private boolean[] hasWedge = null;        //stores if the atom may have stereo bond and it has been set
    private double[] xyz = null;        //for faster coordinate extraction in stereoCalculation
    private boolean[] isHydrogen = null;        //an atom is H if it has H atomic no. (no deuter or torium) - only if dim!=0
    private boolean[] isLP = null;        //whether the atom is a lone-pair - only if dim!=0
    private int[] parity3D = null;        //parities of the atoms if dim!=0
    private MoleculeGraph arommol = null; //aromatised molecule for chirality
    private boolean chiralityCalculated = false;
    private int[] chirality = null;
    private boolean ezCalculated = false;
    private int[] ez = null;
    private int[] ringCount = null;
    private int[] atomInSmallestRing = null;
    private boolean hasContractedGroup = false;    //true if the original molecule has contracted SGROUPs, set by openSgroups()
    private boolean useOnlyFirstAtom = true;	// if true, only wedges starting at the center atom are taken into account

    /**
     * Properties for this module
     */
    @Override
    public Object modfunc(final Object obj) {
        if (obj instanceof int[] ) {
            final int[] q = (int[])obj;
            // q[0] selects the operation: 1 gets a parity, 2 sets one, 3 gets a chirality, 4 sets
            // one, 5 asks whether a parity is possible, 6 and 8 set all parities (8 keeps the
            // existing wedges), 7 resets the parities and 10 returns the cached grinvCC.
            if (q[0] != 0) {
                if (q[0] == 1) {
                    int idxAtom = q[1];
                    int reply = getParity(idxAtom);
                    return new Integer(reply);
                } else if (q[0] == 2) {
                    int idxAtom = q[1];
                    int parity = q[2];
                    boolean reply = setParity(idxAtom, parity);
                    return new Boolean(reply);
                } else if (q[0] == 3) {
                    int idxAtom = q[1];
                    int reply = getChirality(idxAtom);
                    return new Integer(reply);
                } else if (q[0] == 4) {
                    int idxAtom = q[1];
                    int ch = q[2];
                    boolean reply = setChirality(idxAtom, ch);
                    return new Boolean(reply);
                } else if (q[0] == 5) {
                    int idxAtom = q[1];
                    boolean reply = canHaveParity(idxAtom);
                    return new Boolean(reply);
                } else if (q[0] == 6) {
                    //expect an int[] of length this.getAtomCount()
                    //so the size of q is this.getAtomCount()+1
                    int[] p = new int[q.length - 1];
                    System.arraycopy(q, 1, p, 0, p.length);
                    boolean reply = setParity(p, false);
                    return new Boolean(reply);
                } else if (q[0] == 8) {
                    //expect an int[] of length this.getAtomCount()
                    //so the size of q is this.getAtomCount()+1
                    int[] p = new int[q.length - 1];
                    System.arraycopy(q, 1, p, 0, p.length);
                    boolean reply = setParity(p, true);
                    return new Boolean(reply);
                } else if (q[0] == 7) {
                    boolean reply = resetParity();
                    return new Boolean(reply);
                } else if (q[0] == 10) {
                    return new Long(lastGrinvCC);
                }
            }
        } else if (obj instanceof MoleculeGraph ) {
            initMolecule((MoleculeGraph)obj);
        } else if (obj instanceof Object[]) {
            final Object[] args = (Object[])obj;
            final MoleculeGraph m = (MoleculeGraph)args[0];
            if (args[1] instanceof MolAtom) {
                //1. parameter: atom
                //parity of a MolAtom
                final int[] rc = calculateRingCount(m);
                final MolAtom a = (MolAtom)args[1];
                // In 0D and 1D the parity is read from the stored atom flags (bits 0x70). In 2D
                // and 3D it is calculated from the wedges or coordinates.
                final int p = m.getDim() < 2 ? a.getFlags() & PARITY_MASK :
                        parity3D(m, a, rc, useOnlyFirstAtom);
                return new Integer(p);
            } else if (args.length == 2 &&
                    args[1] instanceof Integer) {
            	int bidx = ((Integer)args[1]).intValue();
            	long grinvCC = m.getGrinvCC();
            	// E/Z results are cached per molecule state. A grinvCC of 0 means nothing has been
            	// cached yet, so the check fails and the values are recalculated.
            	ezCalculated = lastGrinvCCEZ != 0 &&
            	lastGrinvCCEZ == grinvCC;
                if (ezCalculated) {
                    return new Integer(ez[bidx]);
                }
                openSgroups(m);
               	int ct = 0;
                try{
                	ez = new int[m.getBondCount()];
                	ct = ezCalculation(bidx, m, ez);
                	lastGrinvCCEZ = grinvCC;
                }
                finally{
                	// The Sgroups are closed again even if ezCalculation throws, so the GUI
                	// contraction state is restored.
                	closeSgroups(m);
                }
				return new Integer(ct);
            } else if (args[1] instanceof Integer ) {
                //chirality of atom
                final int[] rc = calculateRingCount(m);
                //calculates chirality of the atom
                //of a Molecule at first argument
                //using the stored chiralities as context
                //arguments:
                //  0. Molecule
                //  1. Integer - atom index
                //  2. int[] chiralities of all atoms
                final int idx = ((Integer)args[1]).intValue();
                if (args[2] instanceof int[]) {
                    final int[] chiralities = (int[])args[2];
                    final int localChirality = getLocalChirality(m, idx, chiralities, rc, useOnlyFirstAtom);
                    return new Integer(localChirality);
                }
                return null;
            } else if (args[1] instanceof Boolean ) {
                final boolean useActualWedges = ((Boolean)args[1]).booleanValue();
                final int[] parities = (int[])args[2];
                final boolean reply = setLocalParity(m, parities, useActualWedges);
                return new Boolean(reply);
            }
        } else if (obj instanceof Boolean) {
        	final boolean f = ((Boolean) obj).booleanValue();
        	useOnlyFirstAtom(f);
        }
        return null;
    }

    public void useOnlyFirstAtom(boolean f) {
    	if(f != useOnlyFirstAtom) {
    		useOnlyFirstAtom = f;
    		// The wedge interpretation has changed, so bumping lastGrinvCC makes the cached key
    		// stale. Callers that compare it against getGrinvCC will then recalculate.
    		++lastGrinvCC; // to force new tetrahedral parity calculation
    	}
    }
    
    /*
     * Returns true if the isotopic type and bonding structure
     * is such that a tetrahedral stereocenter could exist
     * at the atom.
     * Note however that further conditions must be checked as well:
     * 1) no two ligands equivalent
     * 2) no query ligands
     */
    public static final boolean isTHParityLocalConditionFulfilled(MolAtom a) {
        final int atno = a.getAtno();
        if (atno == 1) {
            return false;
        }

        final int ec = a.getBondCount();
        if (ec < 3 || ec > 4) {
            return false;
        }
        final int impH = a.getImplicitHcount();
        // Operator precedence makes this read impH>1 || (ec==3 && impH==0 && atno!=16 &&
        // !(amine-like N with bond sum 6)). So a three-ligand centre with no H is rejected unless
        // it is S or an N with bond order sum 3.
        if (impH > 1 || (ec == 3 && impH == 0) &&
                atno != 16 && !(atno == 7 &&
                a.twicesumbonds(true, false) == 6)) {
            return false;
        } else {
            int expH = 0;
            final boolean centerS = atno == 16 ||
                    atno == 15;
            int dbbc = 0;
            for (int j = ec - 1; j >= 0; j--) {
                final MolAtom l = (MolAtom)a.getLigand(j);
                if (l.getAtno() == 1 && l.getMassno() == 0) {
                    expH++;
                }
                final MolBond b = a.getBond(j);
                final int t = b.getType();
                if (t == 2) {
                    dbbc++;
                    if (centerS) {
                        //double bond on S/P center
                        //allowed even if there are more bonds, but
                        //there are at most one double bond
                        //and that must be to an sp ligand with a single atom
                        //or to a charged atom
                        final CNode n = a.getLigand(j);
                        // A double bond on S/P is only allowed once, and only to a terminal atom
                        // or to a charged ligand.
                        if (dbbc > 1 ||
                                n.getEdgeCount() !=
                                1 && ((MolAtom)n).getCharge() == 0) {
                            return false;
                        }
                    }
                } else if (t > 2) {
                    //not allowed to have non-simple bonds
                    return false;
                }
            }
            // Two hydrogens, explicit or implicit, make two ligands identical.
            if (impH + expH > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if a given atom can have parity (tetrahedral chirality).
     *
     * @param atomIndex index of atom to be checked
     * @return True if the atom can have parity.
     */
    boolean canHaveParity(final int atomIndex) {
        if (mol.getAtomCount() < 4) {
            return false;
        }
        return canhaveparity[atomIndex];
    }

    /**
     * Calculates/reads the parity of a given atom.
     *
     * @param atomIndex index of atom to be checked
     * @return 0 - no tetrahedral parity, otherwise returns the parity
     */
    int getParity(final int atomIndex) {
    	if (mol.getAtomCount() < 4) {
    		return 0;
    	}
        if (mol.getDim() == 0) {
            return parity0D[atomIndex];
        } else {
            return parity3D[atomIndex];
        }
    }

    /**
     * Tells whether the atom has a local parity fixed in the Molfile
     * by the atom block or the bond block
     */
    static boolean hasLocalParity(final MoleculeGraph m, final int idx) {
        final int d = m.getDim();
        if (d == 0) {
            final int p = m.getAtom(idx).getFlags() & PARITY_MASK;
            return p == PARITY_ODD ||
                    p == PARITY_EVEN;
        } else if (d == 2) {
            return m.getAtom(idx).hasWedgedBond();
        }
        // A 3D geometry always defines a handedness, so every atom is taken to have a local
        // parity.
        return true; //3D - assume all has parity, otherwise we cannot represent it
    }

    /**
     * Resets parity information.
     *
     * @return True if successful.
     */
    boolean resetParity() {
        final int[] parity = new int[mol.getAtomCount()];

        for (int i = 0; i < mol.getAtomCount(); i++) {
            parity[i] = getParity(i);
        }
        final int d = mol.getDim();
        // dim 1 falls through to the 0D setter, and 3D cannot be rewritten, so it returns false.
        return d == 2 ? setParity2D(parity) :
                d == 1 ? setParity0D(parity) : false;
    }

    /**
     * Sets the parities of all atoms.
     * If 'useActualWedges' is true, the existing wedges are kept where possible,
     * otherwise wedges are set up by priorities via {@link #setParity2D(int[]) setParity2D}.
     *
     * @param parity new parity values, parity[i] is the parity of atom i
     * @param useActualWedges keep the actual wedges where possible
     * @return True if successful.
     */
    boolean setParity(final int[] parity, final boolean useActualWedges) {
        // Parities being set are forced onto canhaveparity, so later wedge placement will accept
        // them even on atoms found not to be stereocentres.
        correctCanhaveparity(canhaveparity, parity);
        if (parity.length != mol.getAtomCount()) {
            return false;
        }
        chiralityCalculated = false;
        if (mol.getDim() == 0) {
            return setParity0D(parity);
        } else if (mol.getDim() == 2) {
            final boolean[] bondSwap = new boolean[mol.getBondCount()];
            final int[] bondFlags = getBondFlags(mol);
            final boolean[] isBridgeAtom = setBridgeAtoms(parity, mol);
            if (useActualWedges) {
                boolean allOK = true;
                for (int i = 0; i < parity.length && allOK; i++) {
                    final MolAtom a = mol.getAtom(i);
                    int p = parity[i];
                    // EITHER is compared as ANY throughout, because an undefined centre needs no
                    // wedge either way.
                    p = p == BOND_EITHER ? BOND_ANY : p;
                    int lp = mol.getLocalParity(i);
                    lp = lp == BOND_EITHER ? BOND_ANY : lp;
                    if (p != lp) {
                        final MolBond b = locateFirstBondForParitySettings(mol, i, ctab, canhaveparity,
                                ringCount, isBridgeAtom, atomInSmallestRing);
                        // When wedges from either bond end count, one local change is not enough,
                        // so this falls back to the cluster-wide setup below.
                        if (b != null && useOnlyFirstAtom) {
                            MolBond b2 = null;
                            //4 ligands: locating a second bond for the wedge
                            if (a.getBondCount() == 4 && p != BOND_ANY) {
                                b2 = locateNextBondForParitySettings(mol, b, i, ctab, canhaveparity,
                                        ringCount, isBridgeAtom, atomInSmallestRing);
                            }
                            allOK &= setWedge(i, b, p, mol, bondSwap);
                            if (b2 != null) {
                                allOK &= setWedge(i, b2, p, mol, bondSwap, true);
                            }
                        } else {
                            allOK = false;
                        }
                    } else if (p > 0) {
                        //already has the parity
                        //but may be need second bond setup
                        final MolBond b = getWedge(a);
                        if (b != null && useOnlyFirstAtom) {
                            MolBond b2 = null;
                            if (a.getBondCount() == 4) {
                                b2 = locateNextBondForParitySettings(mol, b, i, ctab, canhaveparity,
                                        ringCount, isBridgeAtom, atomInSmallestRing);
                            }
                            if (b2 != null) {
                                setWedgeLocal(b2, p, lp, a, ringCount, mol);
                            }
                        }
                    }
                }
                if (allOK) {
                    copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondSwap);
                    return true;
                }

                //simple setup failed: setting up the inconsistent chiral clusters
                final Vector chiralClusters = findChiralClusters(parity);
                for (int i = 0; i < chiralClusters.size(); i++) {
                    final int[] cluster = (int[])chiralClusters.elementAt(i);
                    if (!isParityEqual(cluster, parity, mol)) {
                        clearWedges(mol, cluster);
                        final boolean[] twoWedge = new boolean[cluster.length];
                        final MolBond[][] bondArray = setupStereoBonds(cluster, isBridgeAtom, canhaveparity,
                                ringCount, atomInSmallestRing, parity, bondSwap, twoWedge, mol, ctab, btab,
                                useOnlyFirstAtom);
                        if (!setStereoAtoms(bondArray, cluster, 0, parity, mol, hasWedge)) {
                            // On failure every wedge is restored, including those in clusters
                            // already changed, so the molecule is left as it was.
                            restoreWedges(mol, bondFlags, bondSwap);
                            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                            return false;
                        }
                        setupSecondWedge(twoWedge, bondArray, cluster, parity, bondSwap, mol);
                    }
                }
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondSwap);
                return true;
            }
            return setParity2D(parity);
        }
        return false;
    }

    /**
     * Sets the local parities of a molecule. The array p must be the size of the
     * atom count number.
     * Unspecified (0 value in the array) means no stereo information is set
     * for the centre.
     * <br/>
     * If 'useActualWedges' is false, up/down bonds are reset and set up again
     * based on priorities. If the simple setup fails, the recursive setup
     * is called.
     *
     * @param m Molecule
     * @param p parity of atoms
     * @param useActualWedges wedges as original drawing or not
     * @return True if successful.
     */
    static boolean setLocalParity(final MoleculeGraph m, final int[] p,
            final boolean useActualWedges) {
        final int ac = m.getAtomCount();
        if (ac != p.length) {
            return false;
        } else {
            final int dim = m.getDim();
            if (dim == 0) {
                for (int i = ac - 1; i >= 0; i--) {
                    final MolAtom a = m.getAtom(i);
                    a.setFlags(p[i], PARITY_MASK);
                }
                return true;
            } else if (dim == 2) {
                boolean success = true;
                final int[] localp = new int[ac];
                final boolean[] chp = new boolean[ac];
                for (int i = ac - 1; i >= 0; i--) {
                    localp[i] = m.getLocalParity(i);
                    // chp holds true only for definite UP or DOWN requests. It serves as
                    // canhaveparity, so wedges are never placed on bonds to other centres being
                    // set.
                    chp[i] = p[i] > 0 && p[i] != BOND_EITHER;
                }
                final int[] rc = calculateRingCount(m); //return num rings of atom
                final boolean[] isBridgeAtom = setBridgeAtoms(p, m);
                final int[][] ctab = m.getCtab();
                // All zeros means no ring-size preference, which disables the smallest-ring
                // ranking.
                final int[] sr = new int[ac]; //no smallest ring
                if (useActualWedges) {
                    for (int i = ac - 1; i >= 0; i--) {
                        final MolAtom a = m.getAtom(i);
                        final int lp = localp[i];
                        final int par = p[i];
                        if (par != lp) {
                            MolBond b = null;
                            if (lp == BOND_ANY) {
                                //no wedge-> setting up wedges according priorities
                                b = locateBondAccordingToPriority(m, null, a, i, ctab, chp, rc,
                                        isBridgeAtom, sr);
                                if (b == null) {
                                    success = false;
                                    break;
                                }
                                success = setWedgeLocal(b, par, lp, a, rc, m);
                            } else {
                                //already there was wedge
                                //but not the required one
                                b = changeOneWedge(a, par, m, rc);
                                success = b != null;
                            }
                            if (b != null) {
                                MolBond b2 = null;
                                //4 up or down bonds: locating the other bond with parity change
                                if (a.getBondCount() == 4 && par != BOND_ANY && par != BOND_EITHER) {
                                    b2 = locateNextBondForParitySettings(m, b, i, ctab, chp, rc,
                                            isBridgeAtom, sr);
                                }
                                if (b2 != null) {
                                    setWedgeLocal(b2, par, lp, a, rc, m);
                                }
                            }
                        } else if (par > 0 && par != BOND_EITHER) {
                            //parity wanted is up or down
                            //and already have the parity
                            //but may be need second bond setup
                            final MolBond b = getWedge(a);
                            if (b != null) {
                                MolBond b2 = null;
                                //4 up or down bonds: locating the other bond with parity change
                                if (a.getBondCount() == 4) {
                                    b2 = locateNextBondForParitySettings(m, b, i, ctab, chp, rc,
                                            isBridgeAtom, sr);
                                }
                                if (b2 != null) {
                                    setWedgeLocal(b2, par, lp, a, rc, m);
                                }
                            }
                        }
                        if (!success) {
                            break;
                        }
                    }
                } else {
                    //setting up by priorities
                    resetUpDownFlags(m);
                    for (int i = ac - 1; i >= 0; i--) {
                        final MolAtom a = m.getAtom(i);
                        final int lp = localp[i];
                        final int par = p[i];
                        if (par != lp) {
                            //setting up wedges according priorities
                            final MolBond b = locateBondAccordingToPriority(m, null, a, i, ctab,
                                    chp, rc, isBridgeAtom, sr);
                            if (b == null) {
                                success = false;
                                break;
                            }
                            success = setWedgeLocal(b, par, lp, a, rc, m);
                            if (b != null) {
                                MolBond b2 = null;
                                //4 up or down bonds: locating the other bond with parity change
                                if (a.getBondCount() == 4 && par != BOND_ANY && par != BOND_EITHER) {
                                    b2 = locateNextBondForParitySettings(m, b, i, ctab, chp, rc,
                                            isBridgeAtom, sr);
                                }
                                if (b2 != null) {
                                    setWedgeLocal(b2, par, lp, a, rc, m);
                                }
                            }
                        }
                        if (!success) {
                            break;
                        }
                    }
                }

                //Simple setup failed, calling the elaborated one
                if (!success) {
                    // This reached point may follow partial edits. The recursive setup clears all
                    // up/down flags first, so leftover wedges do not matter.
                    success = recursive2DLocalParitySet(m, p, chp, isBridgeAtom, rc);
                }
                return success;
            } else {
                return false; //dim undefined
            }
        }
    }

    /**
     * Sets up the wedges of all chiral clusters from scratch
     *
     * @param m molecule
     * @param p all center parities
     * @param chp can have parity (possible ligand arrangements)
     * @param ba bridge atoms of rings
     * @param rc number of rings of atoms
     * @return whether succesful
     */
    static boolean recursive2DLocalParitySet(final MoleculeGraph m, final int[] p,
            final boolean[] chp, final boolean[] ba, final int[] rc) {
        resetUpDownFlags(m); //clean up all stereo information

        //finding the atoms to setup parity simultaneously
        //then setup parity simultaneously
        final int[][] ctab = m.getCtab();
        final int[][] btab = m.getBtab();

        final int l = p.length;
        final boolean[] hasWedge = new boolean[l];
        final boolean[] usedAtom = new boolean[l];
        boolean r = true;
        for (int i = 0; i < l; i++) {
            final int par = p[i];
            if (!usedAtom[i] && par != BOND_ANY && par != BOND_EITHER) {
                final int[] cluster = findChiralClusters(p, i, m, ctab);
                for (int j = 0; j < cluster.length; j++) {
                    final int k = cluster[j];
                    usedAtom[k] = true;
                }

                final boolean[] twoWedge = new boolean[cluster.length];
                final MolBond[][] bondArray = setupStereoBonds(cluster, ba, chp, rc, rc, p, null,
                        twoWedge, m, ctab, btab, true);
                if (!setStereoAtoms(bondArray, cluster, 0, p, m, hasWedge)) {
                    r = false;
                    break;
                }
                setupSecondWedge(twoWedge, bondArray, cluster, p, null, m);
            }
        }
        return r;
    }

    /**
     * Change a wedge of a position to required parity
     *
     * @param a center
     * @param p parity
     * @param m molecule
     * @param rc rings of each atoms
     * @return The center-to-ligand bond with up or down direction
     *   if succesful, otherwise null
     */
    static MolBond changeOneWedge(final MolAtom a, final int p, final MoleculeGraph m,
            final int[] rc) {
        final MolBond b = getWedge(a);

        if (b == null) {
            return null;
        }

        final int f = b.getFlags() & STEREO1_MASK;

        //Rearrange possible bond-either mark to only wedge and check
        if (f == BOND_EITHER) {
            int localp;
            // A wavy bond is first tried as UP and then as DOWN, because which of the two gives
            // the requested parity depends on geometry.
            b.setFlags(BOND_UP, BOND_EITHER);
            localp = Parity.parity3D(m, a, rc, true);
            if (localp == p) {
                return b;
            }
            b.setFlags(BOND_DOWN, BOND_EITHER);
        } else if (p == BOND_ANY) {
            b.setFlags(BOND_ANY, BOND_EITHER);
        } else if (p == BOND_EITHER) {
            b.setFlags(BOND_EITHER, BOND_EITHER);
            return b;
        } else {
            //UP<->DOWN
            b.setFlags(f ^ BOND_EITHER, BOND_EITHER);
        }
        final int localp = Parity.parity3D(m, a, rc, true);
        if (localp == p) {
            return b;
        } else {
            return null;
        }
    }

    /**
     * Returns first wedge (up or down) bond of atom a
     * or null if none.
     *
     * @param a center
     * @return wedge bond
     */
    static MolBond getWedge(final MolAtom a) {
        final int l = a.getBondCount();
        for (int i = l - 1; i >= 0; i--) {
            final MolBond b = a.getBond(i);
            // Only wedges whose narrow end is on this atom count.
            if (b.getNode1() == a) {
                final int f = b.getFlags() & STEREO1_MASK;
                if (f != BOND_ANY) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Set wedge locally, simpler than
     * setWedge() where the winged atom is given
     * by swapping when it is the second atom of the bond.
     * Do stepping if it does not match.
     *
     * @param b bond
     * @param p parity
     * @param a atom
     * @return true if succesful
     */
    static boolean setWedgeLocal(final MolBond b, final int p, int lp, final MolAtom a,
            final int[] rc, final MoleculeGraph m) {
        //clear wedge
        b.setFlags(BOND_ANY, STEREO1_MASK);
        if (p == BOND_ANY) {
            //cleared
            return true;
        } else if (p != BOND_EITHER) {
            boolean notsuccess = true;
            boolean step = true;
            // The bond is reoriented so the centre is node1 and the wedge applies to it.
            if (b.getNode1() != a) {
                b.swap();
            }
            do {
                // The bond is stepped through its wedge states until the parity matches. stepWedge
                // returns false once no states remain.
                step = b.stepWedge();
                lp = Parity.parity3D(m, a, rc, true);
                lp = lp == BOND_EITHER ? BOND_ANY : lp;
            } while ((notsuccess = p != lp) && step);
            if (notsuccess) {
                return false;
            }
        } else {
            //set p ==BOND_EITHER (wiggly, uncertain)
            b.setFlags(BOND_EITHER, BOND_EITHER);
        }
        return true;
    }


    /**
     * Compare parities
     *
     * @param cluster an array of atom index containing a chiral cluster
     * @param parity all parities values
     * @param m molecule
     * @return Cluster is consistent
     */
    static boolean isParityEqual(final int[] cluster, final int[] parity, final MoleculeGraph m) {
        for (int i = 0; i < cluster.length; i++) {
            final int idx = cluster[i];
            int p = parity[idx];
            p = p == BOND_EITHER ? BOND_ANY : p;
            int lp = m.getLocalParity(idx);
            lp = lp == BOND_EITHER ? BOND_ANY : lp;
            if (p != lp) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clear all wedge flag bits of center bonds of cluster
     *
     * @param mol molecule
     * @param cluster an array of atom index containing a chiral cluster
     */
    static void clearWedges(final MoleculeGraph mol, final int[] cluster) {
        for (int j = 0; j < cluster.length; j++) {
            final int idx = cluster[j];
            final MolAtom a = mol.getAtom(idx);
            for (int i = 0; i < a.getBondCount(); i++) {
                final MolBond b = a.getBond(i);
                b.setFlags(BOND_ANY, STEREO1_MASK);
            }
        }
    }

    /**
     * Sets parities directly into the atoms' flags as they are stored in the molfile
     * @param parity the parity values to be stored, parity[i]==parity of atom i
     * @return false if the array length does not match the atom count
     */
    boolean setParity0D(final int[] parity) {
        if (parity.length != mol.getAtomCount()) {
            return false;
        } else {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                final MolAtom a = mol.getAtom(i);
                a.setFlags(parity[i], PARITY_MASK);
            }
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
            return true;
        }
    }

    /**
     * Sets up the stereo bonds from the given parities
     * keeps wedge priorities
     *
     * @param parity new values of parities
     * @return success
     */
    boolean setParity2D(final int[] parity) {
        if (parity.length != mol.getAtomCount() || mol.getAtomCount() < 4) {
            return false;
        } else {
            //finding chiral clusters and setting up structure to store stereo information
            //finding bridge atoms and set up structure for that
            correctCanhaveparity(canhaveparity, parity);

            resetUpDownFlags(mol);

            for (int i = 0; i < mol.getAtomCount(); i++) {
                hasWedge[i] = mol.getAtom(i).hasWedgedBond();
            }
            final Vector chiralClusters = findChiralClusters(parity);
            final boolean[] isBridgeAtom = setBridgeAtoms(parity, mol);

            //setup all chiral clusters
            final boolean[] bondSwap = new boolean[mol.getBondCount()];
            final int[] bondFlags = getBondFlags(mol);
            for (int i = 0; i < chiralClusters.size(); i++) {
                final int[] cluster = (int[])chiralClusters.elementAt(i);

                final boolean[] twoWedge = new boolean[cluster.length];
                final MolBond[][] bondArray = setupStereoBonds(cluster, isBridgeAtom, canhaveparity,
                        ringCount, atomInSmallestRing, parity, bondSwap, twoWedge, mol, ctab, btab,
                        useOnlyFirstAtom);
                if (!setStereoAtoms(bondArray, cluster, 0, parity, mol, hasWedge)) {
                    restoreWedges(mol, bondFlags, bondSwap);
                    copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                    return false;
                }
                setupSecondWedge(twoWedge, bondArray, cluster, parity, bondSwap, mol);
            }
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondSwap);
            return true; //successful;
        }
    }

    /**
     * Reset stereo flags for those bonds which are not EITHER
     *
     * @param m molecule
     */
    static void resetUpDownFlags(final MoleculeGraph m) {
        for (int i = m.getBondCount() - 1; i >= 0; --i) {
            final MolBond b = m.getBond(i);
            if ((b.getFlags() & STEREO1_MASK) != BOND_EITHER) {
                b.setFlags(BOND_ANY, STEREO1_MASK); //reset to "up=0"
            }
        }
    }

    /**
     * Sets parity for an atom.
     * In 2D the cluster with the parity set is found
     * and recursively matching parity
     * of all members are performed.
     * Originally up/down bonds might be rearranged.
     *
     * @param idxAtom the absolute atom index of the atom asked (not related to any acyclic-cyclic ordering)
     * @param val the new parity value of the atom
     * @return success
     */
    boolean setParity(final int idxAtom, final int val) {
        if (mol.getAtomCount() < 4) {
            return false;
        }
        chiralityCalculated = false;
        if (mol.getDim() == 0) {
            final MolAtom a = mol.getAtom(idxAtom);
            a.setFlags(val, PARITY_MASK);
            mol.incGrinvCCOnly();
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
        } else if (mol.getDim() == 2) {
            //asking the old atom parity
            final int c = getParity(idxAtom);
            if (c == val) {
                //nothing to change
                return true;
            }

            //step 1. collect parities + this new one
            final int[] parity = new int[mol.getAtomCount()];
            for (int i = 0; i < mol.getAtomCount(); i++) {
                parity[i] = getParity(i);
            }
            parity[idxAtom] = val;

            //step2. get the chiral cluster where the parity is set
            final int[] cluster = findChiralClusters(parity, idxAtom, mol, ctab);

            //step3. reset direction info
            for (int i = 0; i < cluster.length; i++) {
                final MolAtom a = mol.getAtom(cluster[i]);
                for (int j = 0; j < a.getEdgeCount(); j++) {
                    final MolBond b = (MolBond)a.getEdge(j);
                    // Wavy bonds are kept, because they express a deliberate "unknown" marking.
                    if ((b.getFlags() & STEREO1_MASK) != BOND_EITHER) {
                        b.setFlags(BOND_ANY, STEREO1_MASK); //reset to "up=0"
                    }
                }
                hasWedge[cluster[i]] = mol.getAtom(cluster[i]).hasWedgedBond();
            }
            //step 4. function to find bridge atoms
            final boolean[] isBridgeAtom = setBridgeAtoms(parity, mol);

            //step5. seting up the bonds and atoms
            final boolean[] bondSwap = new boolean[mol.getBondCount()];
            final int[] bondFlags = getBondFlags(mol);
            final boolean[] twoWedge = new boolean[cluster.length];
            final MolBond[][] bondArray = setupStereoBonds(cluster, isBridgeAtom, canhaveparity, ringCount,
                    atomInSmallestRing, parity, bondSwap, twoWedge, mol, ctab, btab, useOnlyFirstAtom);
            if (!setStereoAtoms(bondArray, cluster, 0, parity, mol, hasWedge)) {
                restoreWedges(mol, bondFlags, bondSwap);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            setupSecondWedge(twoWedge, bondArray, cluster, parity, bondSwap, mol);
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondSwap);
        }
        return true;
    }

    /**
     * Find chiral cluster containing an atom
     *
     * @param parity all parities values
     * @param idx the index of an atom being considered in finding cluster
     * @return the atom indices of the cluster
     */
    static int[] findChiralClusters(final int[] parity, final int idx, final MoleculeGraph m,
            final int[][] ctab) {
        //creating an array of chiral connectivity (0-no chiral neighbour; etc.)
        final int[] chirc = new int[m.getAtomCount()];
        for (int i = 0; i < chirc.length; i++) {
            // chirc holds the number of ligands with a parity, or -1 for atoms that are not part
            // of any cluster. Marking an atom -1 also records it as visited.
            if (parity[i] > 0 && parity[i] != BOND_EITHER) {
                int chiralConn = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    final int aNu = ctab[i][j];
                    if (parity[aNu] > 0) {
                        chiralConn++;
                    }
                }
                chirc[i] = chiralConn;
            } else {
                chirc[i] = -1;
            }
        }
        //setting up the search to the given atom
        chirc[idx] = -1;
        int[] cluster = new int[1];
        cluster[0] = idx;
        int i = 0;
        // cluster grows while it is being iterated over, so this loop is a breadth-first search
        // that ends when no new atoms are added.
        while (i < cluster.length) {
            cluster = findChiralAtoms(i, chirc, cluster, ctab);
            i++;
        }

        return cluster;
    }

    Vector findChiralClusters(final int[] parity) {
        final Vector r = new Vector();

        //creating an array of chiral connectivity (0-no chiral neighbour; etc.)
        final int[] chirc = new int[mol.getAtomCount()];
        for (int i = 0; i < chirc.length; i++) {
            if (parity[i] > 0 && parity[i] != BOND_EITHER) {
                int chiralConn = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    final int aNu = ctab[i][j];
                    if (parity[aNu] > 0) {
                        chiralConn++;
                    }
                }
                chirc[i] = chiralConn;
            } else {
                chirc[i] = -1;
            }
        }
        //creating the clusters
        int startatom;
        // Each cluster starts from the atom with the most chiral neighbours, and the loop repeats
        // until every chiral atom has been assigned to a cluster.
        while ((startatom = findMaxNu(chirc)) > -1) {
            //creating one cluster
            chirc[startatom] = -1;
            int[] cluster = new int[1];
            cluster[0] = startatom;
            int i = 0;
            while (i < cluster.length) {
                cluster = findChiralAtoms(i, chirc, cluster, ctab);
                i++;
            }
            r.addElement(cluster);
        }
        return r;
    }

    static int[] findChiralAtoms(final int i, final int[] chirc, final int[] cluster,
            final int[][] ctab) {
        final int aNu = cluster[i];
        int plusAtom = 0;

        for (int j = 0; j < ctab[aNu].length; j++) {
            final int nextANu = ctab[aNu][j];
            if (chirc[nextANu] > -1) {
                plusAtom++;
            }
        }
        // Counts the new atoms first so the array can be sized exactly. The second pass marks them
        // visited so they are not added twice.
        final int[] temp = new int[cluster.length + plusAtom];
        System.arraycopy(cluster, 0, temp, 0, cluster.length);

        int n = 0;
        for (int j = 0; j < ctab[aNu].length; j++) {
            final int nextANu = ctab[aNu][j];
            if (chirc[nextANu] > -1) {
                chirc[nextANu] = -1;
                temp[cluster.length + n] = nextANu;
                n++;
            }
        }
        return temp;
    }

    static boolean[] setBridgeAtoms(final int[] p, final MoleculeGraph m) {
        // Returns true for atoms with at least two neighbours that have a parity.
        final boolean[] ba = new boolean[m.getNodeCount()];
        final int[][] ctab = m.getCtab();
        for (int i = 0; i < m.getNodeCount(); i++) {
            int neighbourWithParity = 0;
            for (int j = 0; j < ctab[i].length; j++) {
                if (p[ctab[i][j]] > 0) {
                    neighbourWithParity++;
                }
            }
            // An atom is treated as a bridge when at least two of its neighbours have a parity, so
            // a wedge on it links two centres.
            if (neighbourWithParity > 1) {
                ba[i] = true;
            }
        }
        return ba;
    }

    static MolBond[][] setupStereoBonds(final int[] c, final boolean[] isBridgeAtom,
            final boolean[] chp, final int[] ringCount, final int[] atomInSmallestRing,
            final int[] parity, final boolean[] swap, final boolean[] twoWedge,
            final MoleculeGraph m, final int[][] ctab, final int[][] btab, final boolean useF) {
        final MolBond[][] bondArray = new MolBond[c.length][];
        final boolean[] usedbonds = new boolean[m.getEdgeCount()];
        for (int i = 0; i < c.length; i++) {
            final int aNu = c[i];
            final MolAtom a = m.getAtom(aNu);
            final int[] tmp;
            int k = 0;
            int a2;
            int bNu;
            final int ct[];
            ct = ctab[aNu];
            tmp = new int[a.getEdgeCount()];
            MolBond b;

            int chainLigandNo = 0;
            for (int j = 0; j < ct.length; j++) {
                a2 = ct[j];
                bNu = btab[aNu][a2]; //atom a2 bond number
                b = a.getBond(j);
                // Each bond may carry a wedge for only one centre, so a bond already taken by an
                // earlier cluster atom is skipped.
                if (b.getType() == 1 && !usedbonds[bNu] &&
                        (useF || parity[a2] != BOND_EITHER)) {
                    tmp[k++] = j;
                    usedbonds[bNu] = true;
                }
                // chainLigandNo counts every non-ring ligand, including those on non-single bonds.
                if (ringCount[a2] == 0) {
                    chainLigandNo++;
                }
            }
            final int[] temp = new int[k];
            System.arraycopy(tmp, 0, temp, 0, k);
            int n = 0;
            //putting to the top if it is a terminal
            n = rearrangeBondToTerminal(m, temp, n, a, ct, chp);
            //putting further to the top according atomic number
            n = rearrangeBondBasedOnAtno(m, temp, n, a, ct, chp, ringCount, true);
            //putting bonds to brigde atoms further front
            n = rearrangeBridgeBond(m, temp, n, a, ct, chp, isBridgeAtom);
            //putting atoms to front in order of smallest ring size
            n = rearrangeSmallestRingBond(m, temp, n, a, ct, chp, atomInSmallestRing);
            n = rearrangeBondBasedOnAtno(m, temp, n, a, ct, chp, ringCount, false);
            for (int j = 0; j < k; j++) {
                //the center should be the first atom of the bond
                int lidx = temp[j];
                b = a.getBond(lidx);
                a2 = ct[lidx];
                bNu = btab[aNu][a2];
                swapBond(a, b, bNu, swap);
            }

            final MolBond[] potBonds = new MolBond[k];
            for (int j = 0; j < k; j++) {
                potBonds[j] = a.getBond(temp[j]);
            }

            bondArray[i] = potBonds;
            //more than one chain ligand
            //temporary, used only in chirality set-up
            twoWedge[i] = parity[aNu] != BOND_EITHER && ct.length == 4 && chainLigandNo > 1;
        }
        return bondArray;
    }


    static boolean setStereoAtoms(final MolBond[][] bondarray, final int[] c, int i,
            final int[] parity, final MoleculeGraph m, final boolean[] hasWedge) {
        final MolBond[] bonds = bondarray[i];
        boolean OK = true;
        do {
            // This is a backtracking search over the wedge positions of each cluster atom. Atom i
            // is stepped until the first i+1 atoms match, and then the next atom is tried. If the
            // next atom fails, atom i steps on and the deeper atoms start again.
            while (!Parity.parityCheck(i, c, parity, m)) {
                if (!MolBond.stepWedge(bonds)) {
                    // hasWedge records whether a centre got a wedge, which getChirality in 2D
                    // depends on.
                    hasWedge[c[i]] = false;
                    return false;
                } else {
                    hasWedge[c[i]] = true;
                }
            }

            if (i + 1 < c.length) {
                OK = setStereoAtoms(bondarray, c, i + 1, parity, m, hasWedge);
                if (!OK) {
                    if (!MolBond.stepWedge(bonds)) {
                        hasWedge[c[i]] = false;
                        return false;
                    } else {
                        hasWedge[c[i]] = true;
                    }
                }
            }
        } while (!OK);
        return true;
    }

    static boolean setupSecondWedge(final boolean[] twoWedge, final MolBond[][] bondarray,
            final int[] c, final int[] parity, final boolean[] swap, final MoleculeGraph m) {
        boolean allSuccess = true;
        for (int i = c.length - 1; i >= 0; i--) {
            if (twoWedge[i]) {
                final MolBond[] bonds = bondarray[i];
                final MolBond b0 = bonds[0];
                final MolBond b1 = bonds[1];

                // The second wedge is only added when the first bond has a wedge and the second
                // has none. It is stepped until the cluster parity still holds, keeping the
                // drawing unambiguous for four-ligand centres with more than one chain ligand.
                if ((b0.getFlags() & STEREO1_MASK) != BOND_ANY &&
                        (b1.getFlags() & STEREO1_MASK) == BOND_ANY) {
                    boolean parityOK = false;
                    boolean moreStep = false;
                    swapBond(m.getAtom(c[i]), b1, m.indexOf(b1), swap);
                    //change other wedge direction
                    //    until succeeds
                    do {
                        moreStep = b1.stepWedge();
                        parityOK = Parity.parityCheck(i, c, parity, m);
                    } while (moreStep && !parityOK);
                    allSuccess &= parityOK;
                }
            }
        }
        return allSuccess;
    }

    /**
     * Calculates chirality of a given atom.
     *
     * @param idxAtom index of atom to be checked
     * @return chirality of atom, see beldetia.struc.StereoConstants
     */
    int getChirality(final int idxAtom) {
        if (mol.getAtomCount() < 4) { //mol has not more than 3 atoms
            return 0;
        } else {
            if (mol.getDim() != 2) {
                return canbechiral[idxAtom] ? chiralityCalculation(idxAtom) : 0;
            } else {
                // In 2D a centre that can be chiral but has no wedge reports 48 instead of
                // calculating a value.
                return canbechiral[idxAtom] ? hasWedge[idxAtom] ?
                        chiralityCalculation(idxAtom) : 48 : 0;
            }
        }
    }

    /**
     * Sets the chirality of a given atom.
     *
     * @param idxAtom index of atom to be checked
     * @param val the new chirality value
     * @return True if successful.
     */
    boolean setChirality(final int idxAtom, final int val) {
        int c = getChirality(idxAtom);
        if (mol.getDim() <= 2) {
            if (c == val) {
                return true;
            } else if ((val & CHIRALITY_MASK) != 0 && val != CHIRALITY_MASK) {
                //val is R or S
                //then set parity to R or S
                //if not then parity to opposite
                final int p = getParity(idxAtom);
                boolean success = false;
                if ((c & CHIRALITY_MASK) != 0) {
                    // XOR with 0x30 turns UP into DOWN and DOWN into UP, which inverts R and S.
                    success = setParity(idxAtom, p ^ STEREO1_MASK); //reverse
                } else {
                    success = setParity(idxAtom, BOND_UP);
                    //        Parity setup may be unsuccessful
                    c = getChirality(idxAtom);
                    if (c != val) {
                        success = setParity(idxAtom, BOND_DOWN);
                    }
                }
                //If it is still not the required chirality
                //then the parity is cleared
                if (getChirality(idxAtom) != val) {
                    setParity(idxAtom, BOND_ANY);
                    success = false;
                }
                return success;
            } else {
                //otherwise the value is set as parity
                return setParity(idxAtom, val);
            }
        } else {
            //3D: not allowed
            return false;
        }
    }

    /**
     * Gets local chirality of an atom.
     *
     * @param m the molecule
     * @param idx the index of the atom
     * @param calculatedChirality chiralities of all atoms
     * @param ringCount ring memberships of all atoms
     * @return the local chirality of the atom, see beldetia.struc.StereoConstants
     */
    static int getLocalChirality(final MoleculeGraph m, final int idx,
            final int[] calculatedChirality, final int[] ringCount, final boolean useOnlyFirstAtom) {
        final MolAtom atom = m.getAtom(idx);
        final int dim = m.getDim();

        //Check if the atom has wedge bond, only if dim==2, but it is true for dim==0 or 3.
        //getting atom connectivity info
        final int[] an = m.getCtab()[idx];
        int[] order = null;

        if (dim != 2 || atom.hasWedgedBond()) {
            order = orderCIPRules(an, idx, m, null, null);
            // If the constitution alone cannot tell the ligands apart, the order is computed again
            // using the neighbouring chiralities.
            if (!allDifferentIn(order)) {
                order = orderCIPRules(an, idx, m, calculatedChirality, null);
            }
        }

        return calculateChiralirtyFromOrder(order, dim, m, idx, an, ringCount, useOnlyFirstAtom);
    }


    private int chiralityCalculation(final int idxAtom) {
        if (!chiralityCalculated) {
            if (arommol == null) {
                //main task: dealing with contracted SGROUPs
                openSgroups(mol);
                arommol = (MoleculeGraph)mol.clone();
                arommol.aromatize();
            }

            //1. step: a.k.a. "R1/S1"
            //separating constitutionally equivalent centers from the others
            final int ac = mol.getAtomCount();
            final int[] grinv0 = new int[ac];
            arommol.getGrinv(grinv0, 9);

            final int[] tmp1 = new int[ac];
            final int[] tmp2 = new int[ac];
            int n1 = 0;
            int n2 = 0;
            for (int i = 0; i < ac; i++) {
                if (canbechiral[i] && Parity.bondParityCheck(arommol.getAtom(i))) {
                    // Centres whose ligands are all distinguishable by the constitutional
                    // invariant are resolved first. Centres with tied ligands need those
                    // chiralities for the CIP comparison.
                    if (Parity.hasEqualGriv(ctab[i], grinv0)) {
                        tmp2[n2++] = i;
                    } else {
                        tmp1[n1++] = i;
                    }
                }
            }
            final int[] constitutional = new int[n1];
            System.arraycopy(tmp1, 0, constitutional, 0, n1);
            final int[] topographical = new int[n2];
            System.arraycopy(tmp2, 0, topographical, 0, n2);

            //2. step: a.k.a. "R2/S2"
            //ordering according CIP rules
            int dim = mol.getDim();

            for (int i = 0; i < constitutional.length; i++) {
                int idx = constitutional[i];

                //getting atom connectivity info
                final int[] an = ctab[idx];
                int[] order = null;

                //Check if the atom has wedge bond, only if dim==2, but it is true for dim==0 or 3.
                if (dim != 2 || hasWedge[idx]) {
                    order = orderCIPRules(an, idx, arommol, null, null);
                }

                final int c = calculateChiralirtyFromOrder(order, dim, arommol, idx, an, ringCount,
                        useOnlyFirstAtom);

                // 48 (UP|DOWN) marks a centre that can be chiral but whose CIP order or geometry
                // gave no result.
                chirality[idx] = c == 0 ? 48 : c;
            }

            // If no centre was resolved constitutionally, the second group has no chirality to
            // break its ties and stays at its default of 0.
            if (constitutional.length > 0) {
                for (int i = 0; i < topographical.length; i++) {
                    int idx = topographical[i];

                    //getting atom connectivity info
                    final int[] an = ctab[idx];
                    int[] order = null;

                    //Check if the atom has wedge bond, only if dim==2, but it is true for dim==0 or 3.
                    if (dim != 2 || hasWedge[idx]) {
                        order = orderCIPRules(an, idx, arommol, chirality, null);
                    }
                    int c = calculateChiralirtyFromOrder(order, dim, arommol, idx, an, ringCount,
                            useOnlyFirstAtom);
                    chirality[idx] = c == 0 ? 48 : c;
                }
            }

            // closeSgroups is called on every run, but openSgroups only runs when arommol was
            // null. arommol is cleared here, so the next calculation opens the Sgroups again.
            closeSgroups(mol);
            arommol = null;
        }
        chiralityCalculated = true;
        return chirality[idxAtom];
    }

    private final static int ezCalculation(final int idxBond, final MoleculeGraph molecule,
    		final int[] ez) {
    	MoleculeGraph m = (MoleculeGraph)molecule.clone();
    	m.aromatize();
    	
    	final int bc = m.getBondCount();
    	final int ac = m.getAtomCount();
		final int[][] ctab = m.getCtab();
        final int[] grinv0 = new int[ac];
        m.getGrinv(grinv0, 9);
    
        final boolean[] grDiffer = new boolean[2];
        final int[] tmp1 = new int[bc];
        final int[] tmp2 = new int[bc];
        int n1 = 0;
        int n2 = 0;

        final int[] sssrSize = m.getSmallestRingSizeForIdx();
        for (int i = 0; i < bc; i++) {
        	final MolBond b = m.getBond(i);
        	final int t = b.getType();
	        if (t == 2 || t == 4
	        	|| t == 7) {
            	
	        	grDiffer[0] = false;
	        	grDiffer[1] = false;

	        	final MolAtom a1 = b.getAtom1();
        		final MolAtom a2 = b.getAtom2();
        		final int idx1 = m.indexOf(a1);
        		final int idx2 = m.indexOf(a2);
            	final int minRS1 = sssrSize[idx1];
            	final int minRS2 = sssrSize[idx2];
            	// Both ends must have 1 or 2 single-bonded ligands, at most one double bond and no
            	// query ligands. In a ring the double bond counts only if the ring is at least 8
            	// atoms; smaller rings force cis, so no E/Z is assigned.
            	if(Parity.checkLigandAndBonds(a1, ctab[idx1], 0, grDiffer, grinv0)
            		&& Parity.checkLigandAndBonds(a2, ctab[idx2], 1, grDiffer, grinv0)
            		&& (minRS1 == 0 || minRS1 >= MIN_RING_SIZE_FOR_TRANS_DB
            		|| minRS2 == 0 || minRS2 >= MIN_RING_SIZE_FOR_TRANS_DB)) {
                    // grDiffer[v] is true when the two ligands on end v differ constitutionally.
                    // Bonds where both ends differ are resolved first. The others need ez_atoms
                    // from those bonds to break ties in the CIP order.
                    if (grDiffer[0] && grDiffer[1]) {
                        tmp1[n1++] = i;
                    } else {
                        tmp2[n2++] = i;
                    }
	            }
	        }
        }

        final int[] constitutional = new int[n1];
        System.arraycopy(tmp1, 0, constitutional, 0, n1);
        final int[] topographical = new int[n2];
        System.arraycopy(tmp2, 0, topographical, 0, n2);

        final int[] ez_atoms = new int[ac];
        for(int i = 0; i < constitutional.length; i++) {
        	final int idx = constitutional[i];
	        final MolBond b = m.getBond(idx);
	        final MolAtom a2 = b.getAtom1();
	        final int i2 = m.indexOf(a2);
	        final MolAtom a3 = b.getAtom2();
	        final int i3 = m.indexOf(a3);

	        final CNode a1 = Parity.getCTLigand(i2, ctab[i2], i3, m, null);
	        if(a1 != null) {
		        final CNode a4 = Parity.getCTLigand(i3, ctab[i3], i2, m, null);
		        if(a4 != null) {
		        	final int ct = m.getStereo2(b, a1, a4);
		        	ez[idx] = ct;
		        	ez_atoms[i2] = ct;
		        	ez_atoms[i3] = ct;
	        	}
	        }
        }
        if (constitutional.length > 0) {
            for (int i = 0; i < topographical.length; i++) {
            	final int idx = topographical[i];
    	        final MolBond b = m.getBond(idx);
    	        final MolAtom a2 = b.getAtom1();
    	        final int i2 = m.indexOf(a2);
    	        final MolAtom a3 = b.getAtom2();
    	        final int i3 = m.indexOf(a3);

    	        final CNode a1 = Parity.getCTLigand(i2, ctab[i2], i3, m, ez_atoms);
    	        if(a1 != null) {
    		        final CNode a4 = Parity.getCTLigand(i3, ctab[i3], i2, m, ez_atoms);
    		        if(a4 != null) {
    		        	ez[idx] = m.getStereo2(b, a1, a4);
    	        	}
    	        }
            }
        }
       return ez[idxBond];
    }

    final static boolean checkLigandAndBonds(final MolAtom a,
    	final int[] an, final int v, final boolean[] grinvDiffer, final int[] grinv) {
    	final int l = an.length;
    	if(l < 2 || l > 3) {
    		return false;
    	}
        if (l == 2) {
            //only one single bonded ligand: nothing to compare
            grinvDiffer[v] = true;
        }
        final int[] g = new int[2];
    	int n = 0;
    	int numberOfDoubleBonds = 0;
        for (int i = 0; i < l; i++) {
    		final MolBond b = a.getBond(i);
			if(b.getType() < 2) {
		        if(l > 2) {
		        	final MolAtom al = (MolAtom)a.getLigand(i);
		        	final int atno = al.getAtno();
					if(al.isQuery() || 
		        		atno == ATOM_LIST || atno == ATOM_NOTLIST || atno == ATOM_ANY
		        		|| atno == ATOM_HETERO || atno == ATOM_RGROUP) {
						return false;
		        	}
		        }
		        g[n++] = grinv[an[i]];
			}
			else
				++numberOfDoubleBonds;
    	}
    	if(numberOfDoubleBonds > 1)
    		return false;

    	// With only one ligand, g[1] stays 0. That is harmless, because grinvDiffer[v] was already
    	// set true above.
    	grinvDiffer[v] |=  g[0] != g[1];
    	return true;
    }
    
    final static CNode getCTLigand(final int i1, final int[] an, final int i2, final MoleculeGraph m,
        final int[] ez) {
    	// A two-ligand end has a single other ligand, and that ligand is the reference atom.
    	if(an.length == 2) {
    		final int i = an[0] == i2 ? an[1] : an[0];
    		return m.getNode(i);
    	}
    	final int[] anr = new int[2];
    	int n = 0;
    	for(int j = 0; j < 3; ++j) {
    		final int lidx = an[j]; 
    		if(lidx != i2)
    			anr[n++] = lidx;
    	}
    	final int[] order = orderCIPRules(anr, i1, m, null, ez);
    	// minimumOf returns -3 when the top priority is tied. Indexing anr with -3 would then
    	// throw, so ties are expected to be excluded by checkLigandAndBonds.
    	if(order != null)
    		return m.getNode(anr[minimumOf(order)]);
    	else
    		return null;
    }
    
    static int calculateChiralirtyFromOrder(final int[] o, final int dim, final MoleculeGraph arommol,
            final int idx, final int[] an, final int[] ringCount, final boolean useOnlyFirstAtom) {

        //if the neighbours are distinguishable
        if (allDifferentIn(o)) {
            int p = 0;
            if (dim < 2) {
                //we sort the atom numbers to order numbers
                final int[] ans = new int[an.length];
                for (int i = 0; i < an.length; i++) {
                    final MolAtom a = arommol.getAtom(an[i]);
                    // Explicit H and lone pairs get the highest order values, so they sort after
                    // the real ligands and parity is read relative to the stored 0D atom order.
                    ans[i] = isHydrogen(a) ? H_ORDER : a.getAtno() ==
                            LP ? LP_ORDER : an[i];
                }
                sort(ans, o);

                final MolAtom a = arommol.getAtom(idx);

                p = a.getFlags() & PARITY_MASK;
                final int o4 = an.length != 4 ? -1 : o[3];
                final int sign = MolAtom.paritySign(o[0], o[1], o[2], o4);
                // The stored 0D parity refers to ligands in index order. If the CIP permutation is
                // odd, the parity is inverted.
                p = sign < 0 ? p ^ STEREO1_MASK : p;
                // A centre with no stored parity is reported as EITHER.
                p = p == BOND_ANY ? BOND_EITHER : p;
            } else {
                //if dim == 2 and we are here then the stereo1 flag exists(!=BOND_ANY)
                int i4;
                int o4;
                if (an.length == 4) {
                    i4 = an[3];
                    o4 = o[3];
                } else {
                    //implicit H or lone pair as 4th ligand
                    final MolAtom a = arommol.getAtom(idx);
                    i4 = -1;
                    // For a three-ligand centre, the missing 4th ligand is a lone pair on
                    // sulfoxide-type S or P and an implicit H otherwise. This decides how the
                    // priority sign is counted.
                    o4 = isSulfoxideType(a) ? LP_ORDER : H_ORDER;
                }
                p = Parity.stereoCalculation(arommol, idx, an[0], an[1], an[2], i4, o[0], o[1], o[2],
                        o4, ringCount, useOnlyFirstAtom);
            }

            //UP -> R (128), DOWN -> S (256)
            int c = p & STEREO1_MASK;
            // UP maps to 128 (R) and DOWN to 256 (S). Any other parity value passes through
            // unchanged, and the 0x40 bit is kept.
            c = c == BOND_UP ? CHIRALITY_R :
                    c == BOND_DOWN ? CHIRALITY_S : c;
            c |= (p & PARITY_UNSPEC);
            return c;
        }
        return 0;
    }

    static int parity3D(final MoleculeGraph m, final MolAtom c, final int[] ringCount,
            final boolean useOnlyFirstAtom) {
        final int idxatom = m.indexOf(c);
        //determinant calculation istead of angle-calculating
        //let a,b,c are the vectors for the atom ligands
        //if parity is BOND_UP then det((a-d),(b-d),(c-d))<0
        //otherwise det((a-d),(b-d),(c-d))>0
        //N.B.:if DIM = 2:
        //fake Z=1 for UP or Z=-1 for DOWN or Z=0 for NOT-STEREO

        final int[] an = m.getCtab()[idxatom];
        int o4;
        int i4;
        //if not full valence (with hydrogens)
        if (an.length == 4) {
            final MolAtom a = m.getAtom(an[3]);
            o4 = isHydrogen(a) ? H_ORDER : a.getAtno() ==
                    LP ? LP_ORDER : an[3];
            i4 = an[3];
        } else if (an.length != 3) {
            return 0;
        } else {
            o4 = isSulfoxideType(c) ? LP_ORDER : H_ORDER;
            i4 = -1;
        }

        MolAtom a;
        a = m.getAtom(an[0]);
        final int o1 = isHydrogen(a) ? H_ORDER : a.getAtno() == LP ? LP_ORDER : an[0];
        a = m.getAtom(an[1]);
        final int o2 = isHydrogen(a) ? H_ORDER : a.getAtno() == LP ? LP_ORDER : an[1];
        a = m.getAtom(an[2]);
        final int o3 = isHydrogen(a) ? H_ORDER : a.getAtno() == LP ? LP_ORDER : an[2];
        return stereoCalculation(m, idxatom, an[0], an[1], an[2], i4, o1, o2, o3, o4, ringCount,
                useOnlyFirstAtom);
    }


    /**
     * calls stereoCalculation(int, int, int, int, int, int, int, int, int, int)
     * with the stored coordinates of the expanded molecule
     *
     * @param idxAtom Atom index of center
     * @return parity
     */
    private int parity3D(final int idxAtom) {
        //determinant calculation istead of angle-calculating
        //let a,b,c are the vectors for the atoms
        //parity is BOND_UP if det((a-d),(b-d),(c-d))<0
        //otherwise parity is BOND_DOWN if det((a-d),(b-d),(c-d))>0
        //N.B.:if DIM = 2:
        //fake Z=1 for UP or Z=-1 for DOWN or Z=0 for NOT-STEREO

        final int[] an = ctab[idxAtom];
        int o4;
        int i4;
        int base;
        //if not full valence (with hydrogens)
        if (an.length == 4) {
            o4 = isHydrogen[an[3]] ? H_ORDER : isLP[an[3]] ?
                    LP_ORDER : an[3];
            i4 = an[3];
            // base points at the 4th ligand's coordinates, which serve as the reference point z.
            // The three ligand vectors are taken relative to it, so the determinant sign depends
            // on which atom is the reference.
            base = (an[3] << 1) + an[3];
        } else if (an.length != 3) {
            return 0;
        } else {
            //implicit H or lone pair of sulphoxide type centers
            final MolAtom a = mol.getAtom(idxAtom);
            o4 = isSulfoxideType(a) ? LP_ORDER : H_ORDER;
            i4 = -1;
            // With only three real ligands the centre itself is the reference point, standing in
            // for the implicit H or lone pair.
            base = (idxAtom << 1) + idxAtom;
        }

        final int o1 = isHydrogen[an[0]] ? H_ORDER : isLP[an[0]] ?
                LP_ORDER : an[0];
        final int o2 = isHydrogen[an[1]] ? H_ORDER : isLP[an[1]] ?
                LP_ORDER : an[1];
        final int o3 = isHydrogen[an[2]] ? H_ORDER : isLP[an[2]] ?
                LP_ORDER : an[2];

        return stereoCalculation(idxAtom, an[0], an[1], an[2], i4, o1, o2, o3, o4, base);
    }

    /**
     * Perform parity calculation value from coordinates for a center
     * and the 4(3) priority atoms around it
     * @param idxAtom center index
     * @param i4 4th atom or -1 if it has only three real atoms
     * @param o1 priorities (see CIP rules)
     * @param o4 priority of 4th atom - with {@link #H_ORDER} if it is H
     *   or {@link #LP_ORDER} for sulfoxide type S/P
     * @param base offset of the coordinates of the 4th atom (or the center) in the coordinate array
     */
    private int stereoCalculation(final int idxAtom, final int i1, final int i2, final int i3,
    	final int i4, final int o1, final int o2, final int o3, final int o4, int base) {
            final MolAtom c = mol.getAtom(idxAtom);
            final int dim = mol.getDim();
            final int[] an = ctab[idxAtom];
            final int[] bn = btab[idxAtom];

            double zx;
            double zy;
            double zz;
            double a1x;
            double a1y;
            double a1z;
            double a2x;
            double a2y;
            double a2z;
            double a3x;
            double a3y;
            double a3z;
            double a4x = 0;
            double a4y = 0;

            zx = xyz[base];
            zy = xyz[base + 1];
            zz = xyz[base + 2];

            //Arranging coordinates of ligands
            base = (an[0] << 1) + an[0];
            a1x = xyz[base];
            a1y = xyz[base + 1];
            a1z = xyz[base + 2];

            base = (an[1] << 1) + an[1];
            a2x = xyz[base];
            a2y = xyz[base + 1];
            a2z = xyz[base + 2];

            base = (an[2] << 1) + an[2];
            a3x = xyz[base];
            a3y = xyz[base + 1];
            a3z = xyz[base + 2];

            final int[] f = new int[4];
            MolBond b;
            for (int i = 0; i < 3; i++) {
                b = mol.getBond(bn[an[i]]);
                f[i] = b.getStereo1(c);
                if ((useOnlyFirstAtom || f[i] == BOND_EITHER) && b.getNode1() != c) {
                    f[i] = BOND_ANY;
                }
            }
            if (an.length == 4) {
                b = mol.getBond(bn[an[3]]);
                f[3] = b.getStereo1(c);
                if ((useOnlyFirstAtom || f[3] == BOND_EITHER) && b.getNode1() != c) {
                    f[3] = BOND_ANY;
                }
            } else {
                f[3] = -1;
            }

            if (i4 >= 0) {
                base = (an[3] << 1) + an[3];
                a4x = xyz[base];
                a4y = xyz[base + 1];
            }

            return determinantToParity(dim, idxAtom, i1, i2, i3, i4, o1, o2, o3, o4, f, a1x, a1y, a1z,
                    a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy,
                    zz, mol, ringCount);

        }


    /**
     * The same as the instance stereoCalculation()
     * but with a separate molecule parameter, getting
     * coordinates and flags directly from the MolAtoms
     */
    private static int stereoCalculation(final MoleculeGraph m, final int i0, final int i1,
            final int i2, final int i3, final int i4, final int o1, final int o2, final int o3,
            final int o4, final int[] ringCount, final boolean useOnlyFirstAtom) {
        final MolAtom c = m.getAtom(i0);
        final MolAtom a_z = i4 == -1 ? c : (MolAtom)c.getLigand(3);
        final MolAtom a1 = (MolAtom)c.getLigand(0);
        final MolAtom a2 = (MolAtom)c.getLigand(1);
        final MolAtom a3 = (MolAtom)c.getLigand(2);
        final MolAtom a4 = i4 >= 0 ? (MolAtom)c.getLigand(3) : null;
        final double z_x = a_z.getX();
        final double z_y = a_z.getY();
        final double z_z = a_z.getZ();
        final double a1_x = a1.getX();
        final double a1_y = a1.getY();
        final double a1_z = a1.getZ();
        final double a2_x = a2.getX();
        final double a2_y = a2.getY();
        final double a2_z = a2.getZ();
        final double a3_x = a3.getX();
        final double a3_y = a3.getY();
        final double a3_z = a3.getZ();
        final double a4_x = a4 == null ? 0 : a4.getX();
        final double a4_y = a4 == null ? 0 : a4.getY();
        final int dim = m.getDim();
        final int[] f = new int[4];
        MolBond b;
        for (int i = 0; i < 3; i++) {
            b = c.getBond(i);
            f[i] = b.getStereo1(c);
            if ((useOnlyFirstAtom || f[i] == BOND_EITHER) && b.getNode1() != c) {
                f[i] = BOND_ANY;
            }
        }
        if (i4 >= 0) {
            b = c.getBond(3);
            f[3] = b.getStereo1(c);
            if ((useOnlyFirstAtom || f[3] == BOND_EITHER) && b.getNode1() != c) {
                f[3] = BOND_ANY;
            }
        } else {
            f[3] = -1;
        }

        return determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, f, a1_x, a1_y, a1_z,
                a2_x, a2_y, a2_z, a3_x, a3_y, a3_z, a4_x, a4_y, z_x, z_y,
                z_z, m, ringCount);
    }

    private static int determinantToParity(final int dim, final int i0, final int i1, final int i2,
            final int i3, final int i4, final int o1, final int o2, final int o3, final int o4,
            final int[] bf, final double a1x, final double a1y, final double a1z, final double a2x,
            final double a2y, final double a2z, final double a3x, final double a3y, final double a3z,
            final double a4x, final double a4y, double zx, double zy, double zz,
            final MoleculeGraph m, final int[] ringCount) {
        final MolAtom c = m.getAtom(i0);

        final int unspec = c.getFlags() & PARITY_UNSPEC;

        double ax = a1x - zx; //vector matrix
        double ay = a1y - zy;
        double az = a1z - zz;
        double bx = a2x - zx;
        double by = a2y - zy;
        double bz = a2z - zz;
        double cx = a3x - zx;
        double cy = a3y - zy;
        double cz = a3z - zz;

        int ups = 0;
        int downs = 0;

        if (dim == 2) {
            //correcting z of ligands from the wedges
            zz = 0;
            int f = bf[3];
            if (i4 >= 0 && f != BOND_ANY) {
                if (f == BOND_UP) {
                    zz = 1;
                    ups++;
                } else if (f == BOND_DOWN) {
                    zz = -1;
                    downs++;
                } else if (f == BOND_EITHER) {
                    // A wavy (EITHER) bond on any ligand makes the centre undefined, so the method
                    // returns immediately.
                    return BOND_EITHER;
                }
            }
            az = -zz;
            f = bf[0];
            if (f != BOND_ANY) {
                if (f == BOND_UP) {
                    az += 1;
                    ups++;
                } else if (f == BOND_DOWN) {
                    az -= 1;
                    downs++;
                } else if (f == BOND_EITHER) {
                    return BOND_EITHER;
                }
            }
            bz = -zz;
            f = bf[1];
            if (f != BOND_ANY) {
                if (f == BOND_UP) {
                    bz += 1;
                    ups++;
                } else if (f == BOND_DOWN) {
                    bz -= 1;
                    downs++;
                } else if (f == BOND_EITHER) {
                    return BOND_EITHER;
                }
            }
            cz = -zz;
            f = bf[2];
            if (f != BOND_ANY) {
                if (f == BOND_UP) {
                    cz += 1;
                    ups++;
                } else if (f == BOND_DOWN) {
                    cz -= 1;
                    downs++;
                } else if (f == BOND_EITHER) {
                    return BOND_EITHER;
                }
            }

            //collinear ligand vectors with three ligands

            if (i4 < 0) {
                if ((ax * by == ay * bx && ax * bz == az * bx) && cz != 0) {
                    az = -cz;
                    bz = -cz;
                } else if ((ax * cy == ay * cx && ax * cz == az * cx) && bz != 0) {
                    az = -bz;
                    cz = -bz;
                } else if ((bx * cy == by * cx && bx * cz == bz * cx) && az != 0) {
                    bz = -az;
                    cz = -az;
                }
            }

            // No wedges at all means there is no 2D stereo information.
            if (ups == 0 && downs == 0) {
                return BOND_EITHER;
            } else if (i4 >= 0) {
                // Four wedges all up or all down carry no handedness.
                if (ups == 4 || downs == 4) {
                    return BOND_EITHER;
                } else if (ups + downs > 1) {
                    return keepOneWedgeOnly(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, bf, a1x, a1y,
                            a1z, a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,
                            m, ringCount);
                }
            } else if (ups != 0 && downs != 0) {
                return keepOneWedgeOnly(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, bf, a1x, a1y, a1z,
                        a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,
                        m, ringCount);
            }
        }

        final double ab_x = ay * bz - az * by;
        final double ab_y = az * bx - ax * bz;
        final double ab_z = ax * by - ay * bx;
        final double ac_x = ay * cz - az * cy;
        final double ac_y = az * cx - ax * cz;
        final double ac_z = ax * cy - ay * cx;
        final double a_sq = ax * ax + ay * ay + az * az;
        final double b_sq = bx * bx + by * by + bz * bz;
        final double c_sq = cx * cx + cy * cy + cz * cz;

        if (dim > 2) {
            //checking coplanarity of the ligands
            final double ab_sq = ab_x * ab_x + ab_y * ab_y + ab_z * ab_z;
            final double ac_sq = ac_x * ac_x + ac_y * ac_y + ac_z * ac_z;
            final double ab_l = Math.sqrt(ab_sq);
            final double ac_l = Math.sqrt(ac_sq);
            final double dx = ab_x / ab_l - ac_x / ac_l;
            final double dy = ab_y / ab_l - ac_y / ac_l;
            final double dz = ab_z / ab_l - ac_z / ac_l;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // distance falls in [0, 2]: 0 means the two normals point the same way and 2 means
            // they point in opposite directions. Both cases count as coplanar.
            distance = distance < Math.abs(distance - 2) ? distance : Math.abs(distance - 2);
            if (distance < 0.1) {
                return BOND_EITHER;
            }
        }

        final double rot = ab_x * cx + ab_y * cy + ab_z * cz;
        // The triple product is compared against a threshold scaled by the squared lengths of all
        // three vectors, so the test does not depend on bond length. Near-zero volume (planar or
        // collinear ligands) yields BOND_EITHER instead of a sign picked up from rounding noise.
        if (rot * rot < DET2_THRESHOLD * a_sq * b_sq * c_sq) {
            return BOND_EITHER;
        }

        //the sign of the determinant combined with the sign
        //of the priority permutation gives the parity
        int sign = MolAtom.paritySign(o1, o2, o3, o4);
        if (rot < 0) {
            sign = -sign;
        }

        // A positive combined sign maps to DOWN and a negative one to UP. The 0x40 bit of the
        // centre atom's flags is carried through unchanged.
        return sign > 0 ? (BOND_DOWN | unspec) : sign < 0 ?
                (BOND_UP | unspec) : BOND_EITHER;
    }

    /**
     * Calculates the parity with each wedge alone; if they disagree
     * the wedges to ring ligands are ignored.
     */
    private static int keepOneWedgeOnly(final int dim, final int i0, final int i1, final int i2,
            final int i3, final int i4, final int o1, final int o2, final int o3, final int o4,
            final int[] f, final double a1x, final double a1y, final double a1z, final double a2x,
            final double a2y, final double a2z, final double a3x, final double a3y, final double a3z,
            final double a4x, final double a4y, final double zx, final double zy,
            final double zz, final MoleculeGraph m, final int[] ringCount) {
        final int[] fn = new int[4];
        int parity;

        // p holds at most one parity per wedged ligand, and n counts how many were computed.
        final int[] p = new int[4];
        int n = 0;

        // Each call keeps just one wedge and zeroes the rest. The fn entries are cleared on every
        // call because the previous call left its own entry set.
        if (f[0] > 0) {
            fn[0] = f[0];
            fn[3] = 0;
            fn[2] = 0;
            fn[1] = 0;
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z,
                    a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,
                    m, ringCount);
        }
        if (f[1] > 0) {
            fn[1] = f[1];
            fn[3] = 0;
            fn[2] = 0;
            fn[0] = 0;
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z,
                    a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,
                    m, ringCount);
        }
        if (f[2] > 0) {
            fn[2] = f[2];
            fn[3] = 0;
            fn[1] = 0;
            fn[0] = 0;
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z,
                    a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,
                    m, ringCount);
        }
        if (f[3] > 0) {
            fn[3] = f[3];
            fn[2] = 0;
            fn[1] = 0;
            fn[0] = 0;
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z,
                    a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,
                    m, ringCount);
        }
        // The answer stands only if every single-wedge parity agrees. Otherwise it becomes
        // BOND_EITHER, but a centre in more than one ring gets a second try.
        parity = allEquals(p, n) ? p[0] : BOND_EITHER;
        // The retry drops wedges pointing to ring atoms. If none was dropped, a retry would just
        // repeat the same disagreement, so BOND_EITHER is returned.
        if (parity == BOND_EITHER && ringCount[i0] > 1) {
            //reconstructing the original but
            //up/down to ring atoms removed
            fn[0] = ringCount[i1] > 0 ? 0 : f[0];
            fn[1] = ringCount[i2] > 0 ? 0 : f[1];
            fn[2] = ringCount[i3] > 0 ? 0 : f[2];
            fn[3] = i4 >= 0 && ringCount[i4] > 0 ? 0 : f[3];
            if (fn[0] == f[0] && fn[1] == f[1] &&
                    fn[2] == f[2] && fn[3] == f[3]) {
                return parity;
            }
            parity = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z,
                    a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,
                    m, ringCount);
        }
        return parity;
    }

    /**
     * Find the atom occurring second time from the same level
     * @param an atom connection table for the atom
     * @param g invariant values calculated ignoring stereo
     * @return true if it is found
     */
    static boolean hasEqualGriv(final int[] an, final int[] g) {
        final int a = g[an[0]];
        final int b = g[an[1]];
        final int c = g[an[2]];
        // Assumes at least three ligands. Callers pass only atoms that can have a parity, which
        // all have three or four.
        if (an.length == 4) {
            final int d = g[an[3]];
            if (a == d || b == d || c == d) {
                return true;
            }
        }
        return a == b || a == c || b == c;
    }

    /**
     * Find the ring atom occurring second time from the same level
     * @param i index of atom
     * @param an atom connection table for the atom
     * @param g invariant values calculated ignoring stereo
     * @param inR ring bond flags indexed by bond index
     * @return true if it is found
     */
    private static boolean equalRingGrinv(final int i, final int[] an, final int[][] btab,
            final int[] g, final boolean[] inR) {
        int ringAtomNu = 0;

        final int l = an.length;
        for (int j = 0; j < l; j++) {
            final int idx = an[j];
            final int bidx = btab[i][idx];
            if (inR[bidx]) {
                ringAtomNu++;
            }
        }
        //only when there are at least 2 ring atoms
        if (ringAtomNu < 2) {
            return false;
        }

        for (int j = 0; j < l; j++) {
            final int idx1 = an[j];
            final int bidx = btab[i][idx1];
            if (inR[bidx]) {
                final int g1 = g[idx1];
                for (int k = j + 1; k < l; k++) {
                    final int idx2 = an[k];
                    final int bidx2 = btab[i][idx2];
                    if (inR[bidx2]) {
                        final int g2 = g[idx2];
                        if (g1 == g2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Find the chain atom occurring second time from the same level
     * If there is only one chain ligand, true is returned only if
     * it is a hydrogen and the atom has less than 4 ligands.
     * @param i index of atom
     * @param an atom connection table for the atom
     * @param g invariant values calculated ignoring stereo
     * @param inR ring bond flags indexed by bond index
     * @return true if it is found
     */
    private static boolean equalChainGrinv(final int i, final int[] an, final int[][] btab,
            final int[] g, final boolean[] inR, final MoleculeGraph m) {
        int nonRingAtomNu = 0;
        int lastNonRingIdx = -1;

        for (int j = 0; j < an.length; j++) {
            final int l = an[j];
            final int bidx = btab[i][l];
            if (!inR[bidx]) {
                nonRingAtomNu++;
                lastNonRingIdx = l;
            }
        }
        if (nonRingAtomNu == 0) {
            return false;
        } else if (nonRingAtomNu == 1) {
            final MolAtom lastNonRingAtom =
                    m.getAtom(lastNonRingIdx);
            // A single H as the only chain ligand on a centre with fewer than four ligands means
            // the other position is an implicit H too, so the two are identical.
            if (lastNonRingAtom.getAtno() == 1 && lastNonRingAtom.getMassno() == 0) {
                if (an.length < 4) {
                    //hydrogen substituents, reject
                    return true;
                }
                return false;
            }
            return false;
        }

        final int i1 = an[0];
        final int i2 = an[1];
        final int i3 = an[2];

        final int b1 = btab[i][i1];
        final int b2 = btab[i][i2];
        final int b3 = btab[i][i3];

        final int a = g[i1];
        final int b = g[i2];
        final int c = g[i3];

        if (an.length == 4) {
            final int i4 = an[3];
            final int b4 = btab[i][i4];
            final int d = g[i4];

            // Two chain ligands with equal invariants make the centre non-stereogenic. Ties
            // between ring ligands are handled separately by the path search.
            if (a == d && !inR[b1] && !inR[b4] ||
                    b == d && !inR[b2] && !inR[b4] ||
                    c == d && !inR[b3] && !inR[b4]) {
                return true;
            }
        }

        return a == b && !inR[b1] && !inR[b2] ||
                a == c && !inR[b1] && !inR[b3] ||
                b == c && !inR[b2] && !inR[b3];
    }

    /**
     * Follows the ring paths starting at the atom along each ring bond
     * @param idx
     * @param stereoGrinv
     * @param isFixedN
     * @return false if a path finds a distinguishing atom on the opposite side,
     *   true otherwise
     */
    private boolean catercornerHasEqualChainGrinv(final int idx, final int[] stereoGrinv,
            final boolean[] isFixedN, final boolean[] surelyHaveParity, final MoleculeGraph m) {
        final int[] an = ctab[idx];
        final int bc = m.getBondCount();
        final int l = an.length;

        final int[] path = new int[bc + 1];
        path[0] = idx;
        // step is shared by the whole recursion and bounded by STEP_LIMIT, so highly fused ring
        // systems cannot run the search without limit.
        step = 1;

        final boolean[] usedBonds = new boolean[bc];
        int idx1;
        int bIdx;

        for (int i = 0; i < l; i++) {
            idx1 = an[i];
            bIdx = btab[idx][idx1];
            // Ring atoms only: a chain bond cannot lead back to the start, so no path is started
            // along it.
            if (isRingBond[bIdx]) { //if not ring atom then both direction recursion along this chain will reach dead
                path[1] = idx1;
                // The last slot of path holds the current path length, so here the length is 2.
                path[path.length - 1] = 2;
                usedBonds[bIdx] = true;
                step++;
                if (noEqualGrinvInChainAtOppositeSide(path, usedBonds, stereoGrinv,
                        surelyHaveParity, m)) {
                    return false;
                }
                usedBonds[bIdx] = false;
            }
        }

        return true;
    }

    /**
     * Checks recursively along ring bonds whether the path returns
     * to the start atom with a distinguishing parity center on it.
     * The last element of path holds the path length.
     * Stops with true when the step counter exceeds the limit.
     */
    private boolean noEqualGrinvInChainAtOppositeSide(final int[] path,
            final boolean[] usedBonds, final int[] sGrinv, final boolean[] surelyHaveParity,
            final MoleculeGraph m) {
        boolean[] chp = canhaveparity;
        final int l = path[path.length - 1];
        final int idx = path[l - 1];
        final int prevIdx = path[l - 2];
        int idx1;
        int bIdx;

        final int[] an = ctab[idx];
        final int anl = an.length;
        for (int i = 0; i < anl; i++) {
            idx1 = an[i];
            bIdx = btab[idx][idx1];
            if (!usedBonds[bIdx] && isRingBond[bIdx]) {
                if (idx1 == path[0]) {
                    //arrived at the start atom: the atom in the opposite
                    //position exists only for even path length
                    final int oppIdx = l % 2 == 0 ? path[l / 2] : -1;
                    if (localParityInPath(path, chp, oppIdx, ctab, btab, sGrinv, isRingBond, m)) {
                        return true;
                    }

                    if (oppIdx >= 0 && chp[oppIdx] &&
                            !equalChainGrinv(oppIdx, ctab[oppIdx], btab, sGrinv, isRingBond, m)) {
                        surelyHaveParity[oppIdx] = true;
                        return true;
                    }
                } else {
                    path[l] = idx1;
                    path[path.length - 1]++;
                    usedBonds[bIdx] = true;
                    step++;
                    // Hitting the limit returns true, as though a distinguishing atom had been
                    // found. The start atom then keeps its parity instead of losing it through a
                    // search cut short.
                    if (step > STEP_LIMIT) {
                        return true;
                    }
                    if (noEqualGrinvInChainAtOppositeSide(path, usedBonds, sGrinv, surelyHaveParity,
                            m)) {
                        // Bond marks are reset on the way back up, so sibling paths can reuse
                        // these bonds.
                        usedBonds[bIdx] = false;
                        return true;
                    }

                    path[path.length - 1]--;
                    usedBonds[bIdx] = false;
                }
            }
        }
        return false;
    }

    /**
     * Find a ring center in the path (excluding the start atom and ex)
     * having local parity and equal ring ligand invariants
     * @param path the path, its last element is the path length
     * @param chp can have parity flags
     * @param ex atom index to be excluded
     * @param grinv invariant values calculated ignoring stereo
     * @param isRingBond ring bond flags indexed by bond index
     * @return true if it is found
     */
    static boolean localParityInPath(final int[] path, final boolean[] chp, final int ex,
            final int[][] ctab, final int[][] btab, final int[] grinv, final boolean[] isRingBond,
            final MoleculeGraph m) {
        final int l = path[path.length - 1];
        // A path of length 2 holds only the start atom and one neighbour, so there is no interior
        // centre.
        if (l == 2) {
            return false;
        }
        for (int i = l - 1; i > 0; i--) {
            final int idx = path[i];
            if (idx != ex && chp[idx] && hasLocalParity(m, idx) &&
                    equalRingGrinv(idx, ctab[idx], btab, grinv, isRingBond)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Perform full reset of member variables
     */
    private void reset() {
        mol = null;
        xyz = null;
        canbechiral = null;
        canhaveparity = null;
        hasWedge = null;
        parity0D = null;
        parity3D = null;
        chirality = null;
        ctab = null;
        btab = null;
        chiralityCalculated = false;
        arommol = null;
        ringCount = null;
    }

    /**
     * Assigns molecule.
     *
     * @param m The molecule.
     */
    private void initMolecule(final MoleculeGraph m) {
        reset();
        origmol = m;
        final int dim = m.getDim();
        
        bondIndexToExpanded = new int[m.getBondCount()];
        atomIndexToExpanded = new int[m.getAtomCount()];
        mol = expandSgroup(m, bondIndexToExpanded, atomIndexToExpanded);

        final int ac = mol.getAtomCount();        
        // Molecules with fewer than four atoms skip the analysis. The getters check the atom count
        // and return 0 or false, so the arrays left null are never read.
        if (ac < 4) {
            if (dim == 0) {
                parity0D = new int[ac];
            }
            lastGrinvCC = origmol.getGrinvCC();
            return;
        }
        
        //saving parity information
        final int[] storedParity = new int[ac];
        if (dim == 0) {
            for (int i = 0; i < ac; i++) {
                final int p = mol.getAtom(i).getFlags() & PARITY_MASK;
                storedParity[i] = p;
            }
            parity0D = new int[ac];
        }

        canbechiral = new boolean[ac];
        canhaveparity = new boolean[ac]; //stores if the atom may have parity
        ctab = mol.getCtab();
        btab = mol.getBtab();
        final int[][] SSSR = mol.getSSSR();
        ringCount = new int[ac];
        isRingBond = new boolean[mol.getEdgeCount()];
        atomInSmallestRing = new int[ac];

        for (int i = 0; i < SSSR.length; i++) {
            final int[] r = SSSR[i];
            final int l = r.length;
            for (int j = 0; j < l; j++) {
                final int idx = r[j];
                final int nidx = r[(j + 1) % l];
                // atomInSmallestRing records the first SSSR ring that includes the atom, which is
                // assumed to be the smallest.
                if (ringCount[idx] == 0) {
                    atomInSmallestRing[idx] = r.length;
                }
                ringCount[idx]++;
                isRingBond[btab[idx][nidx]] = true;
            }
        }

        boolean[] surelyHaveParity = null;

        int[] stereoGrinv = null;
        stereoGrinv = new int[ac];
        // The stereo of a centre counts by its ligands' invariants, not by the atom order, so
        // that enantiomorphic ligands (R and S) differ and homomorphic ones (R and R) do not.
        final MarvinModule gm = (MarvinModule)MarvinModule.load("GraphInvariants", null);
        gm.modfunc(new Object[] {mol, stereoGrinv, new Integer(1), (Function<int[], int[]>)rank -> {
            final int[] c = new int[ac];
            for (int i = 0; i < ac; i++) {
                final MolAtom a = mol.getAtom(i);
                if (isTHParityLocalConditionFulfilled(a) && (dim != 2 || a.hasWedgedBond())) {
                    final int[] o = new int[ctab[i].length];
                    for (int j = 0; j < o.length; j++) {
                        o[j] = rank[ctab[i][j]];
                    }
                    c[i] = calculateChiralirtyFromOrder(o, dim, mol, i, ctab[i], ringCount,
                            useOnlyFirstAtom);
                }
            }
            return c;
        }});


        if (dim != 0) {
            hasWedge = new boolean[ac];
            isHydrogen = new boolean[ac];
            isLP = new boolean[ac];

            // Coordinates are packed three per atom, so atom i starts at offset 3*i ((i << 1) +
            // i). For example, atom 5 occupies xyz[15], xyz[16] and xyz[17].
            xyz = new double[(ac << 1) + ac];
            parity3D = new int[ac];
        }
        chirality = new int[ac];
        final boolean[] isFixedN = new boolean[ac];
        for (int i = 0; i < ac; i++) {
            final MolAtom atom = mol.getAtom(i);
            final int atno = atom.getAtno();
            boolean canhpar = true;

            final int[] an = ctab[i];
            final int nLigands = an.length;
            int eH = 0;
            for (int j = 0; j < nLigands; j++) {
                final MolAtom a = mol.getAtom(an[j]);
                if (a.getAtno() == 1 && a.getMassno() == 0) {
                    eH++;
                }
            }
            final int iH = atom.getImplicitHcount();
            // A three-coordinate S gets a lone pair counted as its 4th ligand.
            final int lp = atno == 16 && an.length == 3 ? 1 : 0;
            canhpar = iH + eH < 2 && nLigands + iH + lp == 4 && Parity.bondParityCheck(atom);
            if (atno == 7) {
                isFixedN[i] = checkFixedN(atom, i, btab, ctab, ringCount, isRingBond,
                        atomInSmallestRing);
                // A ring N fixed by the geometry can be a stereocentre even without four
                // substituents.
                canhpar |= isFixedN[i];
            } else {
                isFixedN[i] = false;
            }

            // A ring atom with two identical chain ligands, or only one H chain ligand, cannot be
            // a stereocentre.
            if (ringCount[i] > 0 && equalChainGrinv(i, an, btab, stereoGrinv, isRingBond, mol)) {
                canhpar = false;
            }
            canhaveparity[i] = canhpar;
        }

        if (SSSR.length > 0) {
            // surelyHaveParity is read below only for ring atoms, and ring atoms exist only when
            // SSSR is non-empty, so it is never null when read.
            surelyHaveParity = new boolean[ac];
        }

        for (int i = 0; i < ac; i++) {
            final MolAtom atom = mol.getAtom(i);
            final boolean fixedN = isFixedN[i];
            final int[] an = ctab[i];

            //rechecking here for ring atom
            boolean canhpar = canhaveparity[i];
            if (canhpar) {
                if (ringCount[i] > 0) {
                    // Tied ligands on a ring atom do not settle the question. The ring paths are
                    // searched for an opposite-side centre that can tell them apart, as in
                    // 1,4-disubstituted cyclohexanes.
                    if (!surelyHaveParity[i] && hasEqualGriv(an, stereoGrinv)) {
                        if (catercornerHasEqualChainGrinv(i, stereoGrinv, isFixedN,
                                surelyHaveParity, mol)) {
                            canhpar = false;
                        }
                    } else {
                        canhpar = true;
                    }
                    surelyHaveParity[i] = canhpar;

                } else { //chain atoms
                    canhpar = !hasEqualGriv(an, stereoGrinv);
                }
            }

            final boolean canbech = canhpar ? hasNoQuery(an, mol) : false;

            canhaveparity[i] = canhpar;
            canbechiral[i] = canbech;
            if (dim == 0) {
                final int par = storedParity[i];
                // In 0D an atom that can have a parity but has none stored is reported as EITHER.
                // An atom that cannot have one is reported as 0.
                parity0D[i] = canhpar ? par == 0 ? BOND_EITHER : par : 0;
            } else {
                boolean haswedge = true;
                if (dim == 2) {
                    haswedge = canhpar ? atom.hasWedgedBond() : false;
                }

                isHydrogen[i] = isHydrogen(atom);
                isLP[i] = atom.getAtno() == LP;

                hasWedge[i] = haswedge;

                int offset = (i << 1) + i;
                xyz[offset] = atom.getX();
                xyz[offset + 1] = atom.getY();
                xyz[offset + 2] = atom.getZ();
            }
        }

        if (dim != 0) {
            final boolean d3 = dim == 3;

            //we have to calculate the parities now
            int p = 0;
            for (int i = 0; i < ac; i++) {
                // In 3D a parity of 0 from the geometry becomes EITHER. In 2D the parity is
                // calculated only when the atom has a wedge, and is EITHER otherwise.
                parity3D[i] = canhaveparity[i] ? d3 ? (p = parity3D(i)) == 0 ? BOND_EITHER : p :
                        hasWedge[i] ? parity3D(i) : BOND_EITHER : 0;
            }
        }

        lastGrinvCC = origmol.getGrinvCC();
    }

    /**
     * 
     * @param m
     * @return the expanded mol
     */
    private static MoleculeGraph expandSgroup(final MoleculeGraph m, 
    	final int[] bondIndexToExpanded, final int[] atomIndexToExpanded) {
    	final MoleculeGraph mol;
    	final int dim = m.getDim(); 
    	// Only a Molecule with expandable Sgroups and coordinates is expanded. Otherwise mol
    	// aliases m, and edits go straight to the caller's molecule.
    	if (dim != 0 && m instanceof Molecule &&
                ((Molecule)m).isExpandable(0)) {
			final Molecule molecule = (Molecule)m;
			final Molecule moleculeclone = (Molecule)molecule.clone();
			final Molecule expandedMol = new Molecule();
		    moleculeclone.clonelesscopy(expandedMol);
		    expandedMol.expandSgroups(8);
		
		    createConversionIndexes(moleculeclone, expandedMol, bondIndexToExpanded, 
		    	atomIndexToExpanded);
		    mol = expandedMol;
    	}
    	else
    		mol = m;
    	return mol;
    }
    
    static void createConversionIndexes(final Molecule m,
        final Molecule me, final int[] bondIndex, final int[] atomIndex) {
        final int ac = m.getAtomCount();
        MolAtom a;
        for (int i = 0; i < ac; i++) {
            a = m.getAtom(i);
            atomIndex[i] = me.indexOf(a);
        }
        final int ec = m.getBondCount();
        MolBond b;
        for (int i = 0; i < ec; i++) {
            b = m.getBond(i);
            bondIndex[i] = me.indexOf(b);
        }
    }

    static void copyInfoToOriginal(final MoleculeGraph from, final MoleculeGraph to,
            final int[] aidx, final int[] bidx, final boolean[] swap) {
        //the molecule is original - no change
        if (from == to) {
            return;
        }
        final int dim = from.getDim();
        if (dim == 0) {
            for (int i = to.getAtomCount() - 1; i >= 0; i--) {
                final MolAtom t = to.getAtom(i);
                final MolAtom f = from.getAtom(aidx[i]);
                t.setFlags(f.getFlags(), PARITY_MASK);
            }
            to.incGrinvCCOnly();
        } else if (dim == 2) {
            for (int i = to.getBondCount() - 1; i >= 0; i--) {
                // An index of -1 or below marks a bond that does not exist in the expanded copy,
                // so it is skipped.
                if (bidx[i] >= 0) {
                    final MolBond t = to.getBond(i);
                    final MolBond f = from.getBond(bidx[i]);
                    // Bonds swapped in the expanded copy must be swapped on the original too,
                    // otherwise the copied wedge flags would point from the wrong end.
                    if (swap != null && swap[bidx[i]]) {
                        t.swap();
                    }
                    t.setFlags(f.getFlags(), BOND_EITHER);
                }
            }
        }
    }

    /**
     * Find parity mismatch
     *
     * @param n
     * @param c an array of atom index containing a chiral cluster
     * @param parity all parities values
     * @param m molecule
     * @return true if the first n+1 atoms of the cluster have the required parity
     */
    private static boolean parityCheck(final int n, final int[] c, final int[] parity,
            final MoleculeGraph m) {
        for (int i = 0; i <= n; i++) {
            int p = parity[c[i]];
            p = p == BOND_EITHER ? BOND_ANY : p;
            int lp = m.getLocalParity(c[i]);
            lp = lp == BOND_EITHER ? BOND_ANY : lp;
            if (p != lp) {
                return false;
            }
        }
        return true;
    }


    /**
     * Order the atoms according to CIP rules
     *
     * @param an index numbers of atoms
     * @param c index of the STARTING ATOM IN CIP RULES !!!
     * @param m Molecule
     * @param ch chiralities of atoms
     * @param ez EZ stereoinformation stored in an int[]
     * @return weights of atoms array
     */
	static final int[] orderCIPRules(final int[] an, final int c, final MoleculeGraph m,
		final int[] ch, final int[] ez) {
        final int[][] ctab = m.getCtab();
        boolean ready = false; //can define order???
        boolean leavesGenerated = true; //checks that all leaves are generated
        final boolean[] used = new boolean[m.getNodeCount()];
        final DiGraphElement graph = new DiGraphElement();
        // The digraph grows one level per iteration until every branch has a distinct order or no
        // new leaves can be generated.
        for (int level = 1; !ready &&
            (leavesGenerated = generateDigraph(graph, level, c, -1, m, ctab, used, ch, ez)); 
             level++) {
            ready = compareLevel(graph, level);
            //reset
            if (!ready && level > 1) {
                resetAtomsAtNodes(graph, level);
            }
        }

        // A null result means the tie could not be broken before the graph stopped growing.
        // Callers treat null as "not all ligands different".
        if (!leavesGenerated) {
            return null;
        }
        final int[] order = new int[an.length];

        //get direct branches of the digraph of the "central atom" for ordering
        MolAtom a;
        for (int i = 0; i < an.length; i++) {
            a = m.getAtom(an[i]);
            order[i] = graph.getBranch(a).getOrder();
        }
        return order;
    }

    /**
     * The method called recursively.
     * Each molecule atom is used just once from the same node
     *
     * @param g the actual instance of the digraph to be expanded
     * @param c the index of the atom to define what are the branches
     * @param f the index of the parent atom or -1
     * @param m the molecule
     * @param ctab the atomic connection table of the molecule
     * @param used if an atom has been used to make branch
     * @param ch chiralities of atoms
     * @param ez EZ stereoinformation stored in an int[]
     * @return if there is any new branch initiated from atom c
     */
    private static final boolean generateDigraph(final DiGraphElement g, final int level,
            final int c, final int f, final MoleculeGraph m, final int[][] ctab,
            final boolean[] used, final int[] ch, final int[] ez) {
        MolBond b;
        MolAtom l;
        int idx;
        boolean digraphGenerated = false;

        //the starting atom (c) should be marked
        used[c] = true;

        //  Markers (x2):
        //  Doubly bonded duplicated atom.
        //  Triply bonded duplicated atom.

        final MolAtom a = m.getAtom(c);
        final int ll = a.getBondCount();

        //first level
        if (level == 1) {
            int bl = ll;
            //count the branches to setup the arrays
            if (f != -1) {
                bl--;
            }
            final int implicitH = a.getImplicitHcount();
            bl += implicitH;

            // The array is sized for real ligands minus the parent, plus implicit H and duplicate
            // atoms. This must match the number of branch[n++] writes below, or the array
            // overflows.
            bl += numberOfImplicitAtoms(a);

            // An atom with no branches, such as a bare terminal atom, gives no new leaves, which
            // ends the digraph expansion along this path.
            if (bl == 0) {
                return false;
            }

            final DiGraphElement[] branch = new DiGraphElement[bl];
            int n = 0;

            for (int i = 0; i < ll; i++) {
                idx = ctab[c][i];
                l = m.getAtom(idx);

                int chi = 0;
                if (ch != null) {
                    chi = ch[idx];
                }
                int ezi = 0;
                if (ez != null) {
                    ezi = ez[idx];
                }
                if (!used[idx]) {
                    branch[n++] = new DiGraphElement(l, idx, chi, ezi);
                } else if (idx != f) {
                    branch[n++] = new DiGraphElement(l, -1, chi, ezi, true);
                }
            }
            //adding implicit H as branch
            for (int i = 0; i < implicitH; i++) {
                // Implicit H branches carry a fixed weight of 10000 instead of an atom.
                branch[n++] = new DiGraphElement(10000);
            }
            //adding markers for double and triple bonds
            int aromMass = 0; //mass for arom. duplicated marker
            int aromBondCount = 0; //arom bond number
            for (int i = 0; i < ll; i++) {
                l = m.getAtom(ctab[c][i]);
                b = a.getBond(i);
                final int type = b.getType();
                if (type == 3) {
                    //if triply bonded he put two duplicated atoms of
                    //the same kind to the branch
                    branch[n++] = new DiGraphElement(l, -1, true);
                    branch[n++] = new DiGraphElement(l, -1, true);
                } else if (type == 2) {
                    branch[n++] = new DiGraphElement(l, -1, true);
                } else if (type == 4) {
                    aromMass += l.getAtno();
                    aromBondCount++;
                }
            }
            //Adding marker for arom bond
            if (aromMass != 0) {
                // All aromatic bonds together add one duplicate marker whose weight is the mean
                // atomic number scaled by 10000. For example, two aromatic C neighbours give
                // 12*10000/2 = 60000. numberOfImplicitAtoms counts this one extra slot.
                branch[n++] = new DiGraphElement(aromMass * 10000 / aromBondCount);
            }
            g.setBranches(branch);
            digraphGenerated = true; //mark if a digraph can be expanded from c at all

        } else {
            final DiGraphElement[] branches = g.getBranches();
            if (branches != null) {
                for (int i = 0; i < branches.length; i++) {
                    final DiGraphElement gl = branches[i];
                    //pass the call further for all real branches
                    idx = gl.getIdx();
                    if (idx >= 0) {
                        digraphGenerated |= generateDigraph(gl, level - 1, idx, c, m, ctab, used,
                                ch, ez);
                    }
                    //leaf nodes shows end of tree
                }
            }
        }
        //parent is not used anymore in this branch
        used[c] = false;
        return digraphGenerated;
    }

    /**
     * This is a long method... Let's take a deep breath first!
     * The given level of the digraph is compared to all other corresponding levels
     * of the tree and ordered. On tie the lower levels are inspected.
     *
     * @param g the graph to work on
     * @param l the level in question
     * @return whether the orders are all different (ties broken at one level)
     */
    static final boolean compareLevel(final DiGraphElement g, final int l) {
        final DiGraphElement[] an = g.getBranches();

        if (an == null) {
            return true;
        }

        //basic
        if (l == 1) {
            int[] w = new int[an.length];
            for (int i = 0; i < an.length; i++) {
                w[i] = an[i].getWeight();
            }
            sort(w, an);
            replaceNumbers(w);
            for (int i = 0; i < an.length; i++) {
                an[i].setOrder(w[i]);
            }
            return allDifferentIn(w);
        }

        //weight calculation starts

        for (int i = 0; i < an.length; i++) { //here order is one level lower !!!
            compareLevel(an[i], l - 1);
        }

        boolean alldiff = false;
        boolean more = true;

        final int[] w = new int[an.length];
        final int[][] x = new int[w.length][];
        for (int i = 0; i < x.length; i++) {
            x[i] = new int[l - 1];
        }

        do {
            for (int i = 0; i < an.length; i++) {
                w[i] = getWeight(an[i], x[i], l - 1);
            }

            // All branches returning -(l-1) means every path has run out at this depth, so the
            // loop stops, though a final sort is still done below.
            if (allEqual(-(l - 1), w)) {
                //  exit point 1, but not sorted yet!!
                more = false;
            } else if (allNegative(w)) {
                final int d = getNegMax(w);
                for (int i = 0; i < x.length; i++) {
                    if (w[i] == d) {
                        x[i][-d]++;
                        for (int j = 0; j < -d; j++) {
                            x[i][j] = 0;
                        }
                    }
                }
            } else {
                for (int i = 0; i < x.length; i++) {
                    if (w[i] >= 0) {
                        x[i][0]++;
                    }
                }
            }
            //sorting and checking
            alldiff = order(w, an, x);
        } while (more && !alldiff);
        return alldiff;
    }

    /**
     * Weight of the branch at the given position
     * @param g digraph
     * @param x current branch
     * @param d current depth
     * @return the weight or a negative integer (-d) if the branch does not exist
     */
    static final int getWeight(final DiGraphElement g, final int[] x, final int d) {
        final DiGraphElement[] an = g.getBranches();
        // x[d-1] past the last child means this sibling position does not exist. The depth is
        // returned as a negative number so the caller can tell how deep the search got.
        if (an == null || x[d - 1] > an.length - 1) {
            return -d;
        }
        if (d == 1) {
            return an[x[d - 1]].getWeight();
        }
        final int w = getWeight(an[x[d - 1]], x, d - 1);
        if (w < 0 && x[d - 1] > an.length - 1) {
            return -d;
        } else {
            return w;
        }
    }

    /**
     * Sort.
     *
     * @param w weights
     * @param an branches
     * @param x branch positions
     * @return all of the numbers are different (not the sortings)
     */
    static final boolean order(final int[] w, final DiGraphElement[] an, final int[][] x) {
        if (allNegative(w)) {
            return false;
        }
        final int o_max = 5;

        final int w_max = Parity.getMax(w) + o_max;
        for (int i = 0; i < w.length; i++) {
            // A missing branch (negative weight) is treated as weight 0, so it ranks below any
            // existing atom.
            if (w[i] < 0) {
                w[i] = 0;
            }
            // order() packs the previous order into the high part of the weight, so the new weight
            // only breaks ties within that order. w_max is larger than any weight by o_max, so the
            // packed values cannot overlap. This assumes earlier orders never exceed o_max=5,
            // which holds because a centre has at most about four branches plus duplicates.
            w[i] += w_max * (o_max - an[i].getOrder());
        }
        sort(w, an, x);

        replaceNumbers(w);
        for (int i = 0; i < w.length; i++) {
            an[i].setOrder(w[i]);
        }
        return allDifferentIn(w);

    }

    /**
     * Finds ties and resolves subgraphs
     *
     * @param g DiGraphElement
     */
    static final void resetAtomsAtNodes(final DiGraphElement g, final int level) {
        final DiGraphElement[] branches = g.getBranches();
        int l = branches == null ? -1 : branches.length;

        int n;

        for (int i = 0; i < l; i++) {
            final int o = branches[i].getOrder();
            boolean unique = true;
            n = 0;
            for (int j = i + 1; j < l; j++) {
                final int on = branches[j].getOrder();
                if (on != o) {
                    break;
                }
                ++n;
                unique = false;
            }
            if (unique) {
                //non duplicated order number
                //the nodes to bottom can be cleared
                removeIdxes(branches[i]);
            } else {
                final DiGraphElement[] common = new DiGraphElement[n + 1];
                for (int k = 0; k < n + 1; k++) {
                    common[k] = branches[i + k];
                }
                resetCommonSubGraph(common, level);
                i += n;
            }
        }
    }

    static final void removeIdxes(final DiGraphElement g) {
        final DiGraphElement[] branches = g.getBranches();
        final int l = branches == null ? -1 : branches.length;
        for (int i = 0; i < l; i++) {
            removeIdxes(branches[i]);
        }
        g.setIdx(-1);
    }

    static final void resetCommonSubGraph(final DiGraphElement[] g, final int level) {
        final int l = g.length;
        final int[] w = new int[level - 1];
        for (int i = 0; i < l; i++) {
            for (int j = i + 1; j < l; j++) {
                compareGraphs(g[i], g[j], level - 1, w);
            }
        }

    }

    /**
     * The algorithm proceeds with depth-first search
     * @param rg root of subgraph to be examined
     * @param sg comparing going to the same level as index
     * @param level indicator from bottom
     * @param w actual string for the examined roots
     */
    static final void compareGraphs(final DiGraphElement rg, final DiGraphElement sg,
            final int level, final int[] w) {
        w[level - 1] = rg.getOrder();

        if (level == 1) {
            DiGraphElement[] br = rg.getBranches();
            int l = br == null ? -1 : br.length;
            if (l < 1) {
                return;
            }

            final BitSet rs = new BitSet();
            for (int i = 0; i < l; i++) {
                final int idx = br[i].getIdx();
                if (idx >= 0) {
                    rs.set(idx);
                }
            }
            boolean found = compareWithOther(rg, sg, level, w, rs, false);
            if (found) {
                removeIdxes(rg);
            }
        } else {
            DiGraphElement[] br = rg.getBranches();
            int l = br == null ? -1 : br.length;
            for (int i = 0; i < l; i++) {
                compareGraphs(br[i], sg, level - 1, w);
            }
        }
    }

    static final boolean compareWithOther(final DiGraphElement rg, final DiGraphElement sg,
            final int level, final int[] w, final BitSet rs, final boolean match) {
        if (sg.getOrder() != w[level - 1]) {
            return match;
        }

        boolean found = match;

        if (level == 1) {
            DiGraphElement[] br = sg.getBranches();
            int l = br == null ? -1 : br.length;
            if (l < 1) {
                return match;
            }
            DiGraphElement[] rbr = rg.getBranches();
            int rl = rbr == null ? -1 : rbr.length;
            if (l == rl) {
                final BitSet qs = new BitSet(rs.size());
                for (int i = 0; i < l; i++) {
                    final int idx = br[i].getIdx();
                    if (idx >= 0) {
                        qs.set(idx);
                    }
                }
                // When the atom set of one subtree is contained in the other's, the two subtrees
                // are the same. The root copy is then pruned so the identical branches are not
                // expanded again.
                qs.and(rs);
                if (qs.equals(rs)) {
                    removeIdxes(rg);
                    found = true;
                }
            }
            return found;
        }
        DiGraphElement[] br = sg.getBranches();
        int l = br == null ? -1 : br.length;
        for (int i = 0; i < l; i++) {
            found |= compareWithOther(rg, br[i], level - 1, w, rs, match);
        }
        return found;
    }


    /**
     * Find the number of implicit atoms (duplicated atoms of multiple bonds)
     *
     * @param a MolAtom
     */
    static final int numberOfImplicitAtoms(final MolAtom a) {
        int n = 0;
        MolBond b;
        int t;
        boolean calcAromBond = true;

        for (int i = 0; i < a.getBondCount(); i++) {
            b = a.getBond(i);
            t = b.getType();
            n += t > 0 && t < 4 ? t - 1 : 0;
            if (t == 4 && calcAromBond) {
                n++;
                // Only the first aromatic bond adds a slot, matching the single averaged aromatic
                // marker built in generateDigraph.
                calcAromBond = false; //several arom. bonds interpreted as one!!!
            }
        }
        return n;
    }


    //change integers into consecutive rank numbers starting from 1
    static final void replaceNumbers(final int[] x) {
        int l = x.length;
        int p;

        int[] tmp = new int[l];
        for (int i = 0; i < l; i++) {
            // Adding the length first keeps the values clear of the rank numbers 1..l that get
            // written back in place. Without it, an original value equal to a rank already
            // assigned would be matched again.
            x[i] += l;
            tmp[i] = x[i];
        }
        // tmp is sorted in descending order, so the largest value gets rank 1 and equal values
        // share a rank. For example, {7,3,7} becomes {1,3,1}: the rank is the position of the
        // first occurrence in sorted order plus 1.
        sort(tmp);

        p = -1;
        for (int i = 0; i < tmp.length; i++) {
            final int a = tmp[i];
            if (p != a) {
                for (int j = 0; j < x.length; j++) {
                    if (x[j] == a) {
                        x[j] = i + 1;
                    }
                }
            }
            p = a;
        }
    }


    /**
     * Sort an array of integers with descending order
     * Insertion sort
     *
     * @param a the array to be sorted
     */
    static final void sort(final int[] a) {
        final int n = a.length;
        for (int j = 1; j < n; j++) {
            int i;
            final int x = a[j];
            for (i = j - 1; i >= 0 && a[i] < x; i--) {
                a[i + 1] = a[i];
            }
            a[i + 1] = x;
        }
    }

    /**
     * Sort an array of integers with descending order
     * the other array is ordered the same way
     * Insertion sort
     *
     * @param a int[]
     * @param b int[]
     */

    static final void sort(final int[] a, final int[] b) {
        int n = a.length;
        for (int j = 1; j < n; j++) {
            int i;
            int x = a[j];
            int y = b[j];
            for (i = j - 1; i >= 0 && a[i] < x; i--) {
                a[i + 1] = a[i];
                b[i + 1] = b[i];
            }
            a[i + 1] = x;
            b[i + 1] = y;
        }
    }

    /**
     * Sort an array of integers with descending order
     * the other array is ordered the same way
     * Insertion sort
     *
     * @param a int[]
     * @param b Object []
     */
    static final void sort(final int[] a, final Object[] b) {
        int n = a.length;
        for (int j = 1; j < n; j++) {
            int i;
            int x = a[j];
            Object y = b[j];
            for (i = j - 1; i >= 0 && a[i] < x; i--) {
                a[i + 1] = a[i];
                b[i + 1] = b[i];
            }
            a[i + 1] = x;
            b[i + 1] = y;
        }
    }

    /**
     * Sort an array of integers with descending order
     * the other arrays are ordered the same way
     * Insertion sort
     *
     * @param a int[]
     * @param b Object []
     * @param c int[][]
     */
    static final void sort(final int[] a, final Object[] b, final int[][] c) {
        int n = a.length;
        for (int j = 1; j < n; j++) {
            int i;
            int x = a[j];
            Object y = b[j];
            int z[] = c[j];
            for (i = j - 1; i >= 0 && a[i] < x; i--) {
                a[i + 1] = a[i];
                b[i + 1] = b[i];
                c[i + 1] = c[i];
            }
            a[i + 1] = x;
            b[i + 1] = y;
            c[i + 1] = z;
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //   Small helper methods start here
    //////////////////////////////////////////////////////////////////////////////


    /**
     * @return true if all of the items are different, false if null
     */
    static final boolean allDifferentIn(final int[] x) {
        if (x == null) {
            return false;
        }
        for (int i = 0; i < x.length; i++) {
            final int a = x[i];
            for (int j = i + 1; j < x.length; j++) {
                final int b = x[j];
                if (a == b) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get the negative number with the lowest absolute value
     *
     * @param x int[]
     * @return int
     */
    static final int getNegMax(final int[] x) {
        // Integer.MIN_VALUE is returned when no value is negative.
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < x.length; i++) {
            final int n = x[i];
            if (n < 0 && n > max) {
                max = x[i];
            }
        }
        return max;
    }

    /**
     * Get the highest number in the int[]
     * and it is presumed that it is nonempty
     *
     * @param x int[]
     * @return int
     */
    static final int getMax(final int[] x) {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < x.length; i++) {
            if (x[i] > max) {
                max = x[i];
            }
        }
        return max;
    }

    /**
     * Get the lowest number in the int[]
     * and it is presumed that it is non-empty
     *
     * @param x int[]
     * @return int
     */
    static final int getMin(final int[] x) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < x.length; i++) {
            if (x[i] < min) {
                min = x[i];
            }
        }
        return min;
    }

    /**
     * Check if all of the numbers are negative
     *
     * @param x int[]
     * @return boolean
     */
    static final boolean allNegative(final int[] x) {
        for (int i = 0; i < x.length; i++) {
            if (x[i] >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if all of the numbers are equal to n
     *
     * @param x int[]
     * @return boolean
     */
    static final boolean allEqual(final int n, final int[] x) {
        for (int i = 0; i < x.length; i++) {
            if (x[i] != n) {
                return false;
            }
        }
        return true;
    }

    /**
     * Search the pool
     * for pointers to q
     *
     * @param pool MolBond[]
     * @param q MolBond
     * @return boolean
     */
    static final boolean contains(final MolBond[] pool, final MolBond q) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == q) {
                return true;
            }
        }
        return false;
    }

    /**
     * Search the pool
     * for q
     *
     * @param pool int[]
     * @param q int
     * @return boolean
     */
    static final boolean contains(final int[] pool, final int q) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == q) {
                return true;
            }
        }
        return false;
    }

    /**
     * Occurs more than once
     *
     * @param pool int[]
     * @param q int
     * @return boolean
     */
    static final boolean containsMoreTimes(final int[] pool, final int q) {
        int n = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == q) {
                if (++n > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the array contains only non-query atoms
     *
     * @param ct int[]
     * @param m MoleculeGraph
     * @return boolean
     */
    static final boolean hasNoQuery(int[] ct, final MoleculeGraph m) {
        for (int i = 0; i < ct.length; i++) {
            final MolAtom conn = m.getAtom(ct[i]);
            final int atno = conn.getAtno();
            if (conn.isQuery() || atno == Parity.ATOM_LIST ||
                    atno == Parity.ATOM_NOTLIST || atno == Parity.ATOM_ANY ||
                    atno == Parity.ATOM_HETERO || atno == Parity.ATOM_RGROUP) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the index of the smallest number
     *
     * @param x numbers
     * @return index of the minimum or -3 if the minimum occurs more times
     */
    static final int minimumOf(final int[] x) {
        int min = Integer.MAX_VALUE;
        int at = -1;
        boolean more = false;
        for (int i = 0; i < x.length; i++) {
            if (x[i] == min) {
                more = true;
            } else if (x[i] < min) {
                at = i;
                min = x[i];
            }
        }
        // Returns -3 when the smallest value occurs more than once, so a tied top priority can be
        // detected. An empty array returns -1.
        return more ? -3 : at;
    }

    //indexes starts from zero!

    static final void set(final int i, final int[] n) {
        if (i >= 0) {
            // This is a 32-bit big-endian bitset with bit 0 stored as the most significant bit of
            // n[0]. For example, i=33 sets bit 30 of n[1], mask 0x40000000. Negative indices are
            // ignored.
            n[i / 32] |= (1 << 31 - i % 32); //32 bit integer here
        }
    }

    static final boolean get(final int n, final int[] r) {
        // Reads the same bit layout that set() writes.
        return (r[n / 32] & (1 << 31 - n % 32)) != 0;
    }

    /**
     * Check if a central atom
     * has exactly two double bonds
     *
     * @param n central atom index
     * @param ctab connection table
     * @param btab atom-bond connection table
     * @param m molecule
     * @return the result
     */
    static final boolean hasTwoDoubleBond(final int n, final int[][] ctab, final int[][] btab,
            final MoleculeGraph m) {
        int db = 0;
        for (int i = 0; i < ctab[n].length; i++) {
            final int lig = ctab[n][i];
            if (m.getBond(btab[n][lig]).getType() == 2) {
                db++;
            }
        }
        return db == 2;
    }

    /**
     * Returns with a new integer array where one element is the first
     * it is presumed that x<pool.length
     *
     * @param pool original array
     * @param x index to be changed to first
     * @return the transformed array
     */
    static final int[] putToTheTop(final int[] pool, final int x) {
        final int[] temp = new int[pool.length];
        temp[0] = pool[x];
        // The elements before x move right by one, the elements after x stay where they are, and
        // pool[x] becomes element 0. For example, {a,b,c,d} with x=2 gives {c,a,b,d}.
        System.arraycopy(pool, 0, temp, 1, x);
        System.arraycopy(pool, x + 1, temp, x + 1, pool.length - x - 1);
        return temp;
    }

    /**
     * Returns with a new MolBond array where one element is the first
     * it is presumed that x<pool.length
     *
     * @param pool MolBond[] original array
     * @param x index to be changed to first
     * @return MolBond[] the transformed array
     */
    static final MolBond[] putToTheTop(final MolBond[] pool, final int x) {
        final MolBond[] temp = new MolBond[pool.length];
        temp[0] = pool[x];
        System.arraycopy(pool, 0, temp, 1, x);
        System.arraycopy(pool, x + 1, temp, x + 1, pool.length - x - 1);
        return temp;
    }

    /**
     * Search the index of the highest non-negative number
     *
     * @param pool int[]
     * @return the index or -1 if all numbers are negative
     */
    static final int findMaxNu(final int[] pool) {
        int max = -1;
        int maxNu = -1;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] > max) {
                max = pool[i];
                maxNu = i;
            }
        }
        // Returns -1 when every value is negative. The first index holding the maximum wins.
        return maxNu;
    }


    static void swapBond(final MolAtom a, final MolBond b, final int bidx, final boolean[] swap) {
        if (a != b.getNode1()) {
            b.swap();
            if (swap != null) {
                // The toggle in swap is recorded so restoreWedges and copyInfoToOriginal can undo
                // or replay the same swap.
                swap[bidx] = !swap[bidx];
            }
            final int f = b.getFlags() & Parity.STEREO1_MASK;
            if (f == Parity.BOND_UP) {
                b.setFlags(Parity.BOND_DOWN, Parity.STEREO1_MASK);
            } else if (f == Parity.BOND_DOWN) {
                b.setFlags(Parity.BOND_UP, Parity.STEREO1_MASK);
            }
        }
    }

    /**
     * Expands the contracted SGROUPs of the molecule if there is any
     *
     * @param mol
     *           the molecule containing Sgroups
     */
    void openSgroups(final MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            hasContractedGroup = ((Molecule)mol).isGUIContracted();
            if (hasContractedGroup) {
                ((Molecule)mol).setGUIContracted(false);
            }
        }
    }

    /**
     * Contracts the SGROUPs again if they were contracted before openSgroups()
     *
     * @param mol - the molecule containing Sgroups
     */
    void closeSgroups(final MoleculeGraph mol) {
        if (hasContractedGroup) {
            ((Molecule)mol).setGUIContracted(true);
            hasContractedGroup = false;
        }
    }

    /**
     * Locate the first bond to apply parity
     *
     * @param m molecule
     * @param idx index of center
     * @param ctab connection table
     * @param canhaveparity has parity definable
     * @param ringCount ring counts of atoms
     * @param isBridgeAtom bridge atoms
     * @param atomInSmallestRing smallest ring sizes of atoms
     * @return the first bond to apply parity on or null if failed
     */
    static MolBond locateFirstBondForParitySettings(final MoleculeGraph m, final int idx,
            final int[][] ctab, final boolean[] canhaveparity, final int[] ringCount,
            final boolean[] isBridgeAtom, final int[] atomInSmallestRing) {
        final MolAtom a = m.getAtom(idx);

        final int[] ligands = ctab[idx];
        int nw = 0;
        for (int i = 0; i < ligands.length; i++) {
            final MolBond b = a.getBond(i);
            if ((b.getFlags() & Parity.STEREO1_MASK) != Parity.BOND_ANY) {
                nw++;
            }
        }
        if (ligands.length != 4 && nw > 1) {//more than one wedges failure
            return null;
        }
        if (nw >= 1) {
            for (int i = 0; i < ligands.length; i++) {
                final int l = ligands[i];
                final MolBond b = a.getBond(i);
                if (!canhaveparity[l] && (b.getFlags() & Parity.STEREO1_MASK) !=
                        Parity.BOND_ANY) {
                    b.setFlags(Parity.BOND_ANY, Parity.STEREO1_MASK);
                    return b;
                }
            }
        } else {
            return Parity.locateBondAccordingToPriority(m, null, a, idx, ctab, canhaveparity,
                    ringCount, isBridgeAtom, atomInSmallestRing);
        }
        return null;
    }

    /**
     * Locate the next bond to apply parity on
     *
     * @param m molecule
     * @param ex this bond should be excluded
     * @param idx index of center
     * @param ctab connection table
     * @param canhaveparity has parity definable
     * @param ringCount ring counts of atoms
     * @param isBridgeAtom bridge atoms
     * @param atomInSmallestRing smallest ring sizes of atoms
     * @return the next bond to apply parity on or null if failed
     */
    static MolBond locateNextBondForParitySettings(final MoleculeGraph m, final MolBond ex,
            final int idx, final int[][] ctab, final boolean[] canhaveparity, final int[] ringCount,
            final boolean[] isBridgeAtom, final int[] atomInSmallestRing) {
        final MolAtom a = m.getAtom(idx);

        final int[] ligands = ctab[idx];
        for (int i = 0; i < ligands.length; i++) {
            final int l = ligands[i];
            final MolBond b = a.getBond(i);
            if (b != ex && !canhaveparity[l] && (b.getFlags() & Parity.STEREO1_MASK) !=
                    Parity.BOND_ANY) {
                b.setFlags(Parity.BOND_ANY, Parity.STEREO1_MASK);
                return b;
            }
        }
        return Parity.locateBondAccordingToPriority(m, ex, a, idx, ctab, canhaveparity, ringCount,
                isBridgeAtom, atomInSmallestRing);
    }

    /**
     * Locate a yet free bond for up/down wedge
     * based on priorities:
     * 1st to terminal (H, lone pair, then smallest atomic number)
     * 2nd to chain atom based on atomic number
     * (if a bond is excluded, null is returned here)
     * 3rd to bridge atom
     * 4th to smallest ring
     * 5th any other based on atomic number
     *
     * @param m molecule
     * @param ex possible bond to be excluded
     * @param a center atom
     * @param idx index of center atom
     * @param ct connection table
     * @param chp whether the ligands can have parity
     * @param ringCount ring counts of atoms
     * @param isBridgeAtom bridge atoms
     * @param atomInSmallestRing smallest ring sizes of atoms
     * @return MolBond
     */
    static MolBond locateBondAccordingToPriority(final MoleculeGraph m, final MolBond ex,
            final MolAtom a, final int idx, final int[][] ct, final boolean[] chp,
            final int[] ringCount, final boolean[] isBridgeAtom, final int[] atomInSmallestRing) {
        MolBond b = null;
        b = Parity.locateBondToTerminal(m, ex, a, ct[idx], chp);
        if (b != null) {
        	return b;
        }
        b = Parity.locateBondBasedOnAtno(m, ex, a, idx, ct[idx], chp, ringCount, true);//chain
        if (b != null) {
        	return b;
        }
        // When one wedge already exists, the second one may only go to a terminal or chain ligand.
        // Bridge and ring ligands are not used for it.
        if (ex != null) {
            return null;
        }
        b = Parity.locateBridgeBond(m, a, ct[idx], chp, isBridgeAtom);
        if (b != null) {
        	return b;
        }
        b = Parity.locateSmallestRingBond(m, a, ct[idx], chp, atomInSmallestRing);
        if (b != null) {
        	return b;
        }
        b = locateBondBasedOnAtno(m, null, a, idx, ct[idx], chp, ringCount, false);
        return b;
    }

    /**
     * Moves the single bonds to H, lone pair and terminal atoms to the front
     */
    static int rearrangeBondToTerminal(final MoleculeGraph m, final int[] bidx, int n,
            final MolAtom a, final int[] ct, final boolean chp[]) {
        final int l = bidx.length;
        int changed = 0;

        final int[] order = new int[l - n];

        for (int i = n; i < l; i++) {
            final int bno = bidx[i];
            final MolAtom lig = (MolAtom)a.getLigand(bno);
            final MolBond b = a.getBond(bno);
            final int t = b.getType();
            final int atno = lig.getAtno();
            final int idx = ct[bno];

            if (t == 1) {
                if (atno != 1 && atno != LP) {
                    if (!chp[idx] && seemsTerminal(lig)) {
                        // Carbon is given key 109, above every real atomic number, so heteroatom
                        // ligands come before C.
                        final int o = atno == 6 ? 109 : atno;
                        order[i - n] = (o << 16) + bno;
                        changed++;
                    } else {
                        order[i - n] = bno + UPPERMASK;
                    }
                } else {
                    //H or lone pair first
                    order[i - n] = (1 << 16) + bno;
                    changed++;
                }
            } else {
                order[i - n] = bno + UPPERMASK;
            }
        }
        if (changed > 0) {
            changeOrder(bidx, order);
        }
        return n + changed;

    }

    static void changeOrder(final int[] bidx, final int[] order) {
        // Each entry packs a 16-bit sort key above the 16-bit position. Sorting in descending
        // order, masking off the key and then reversing leaves the positions in ascending key
        // order. Unchanged entries carry UPPERMASK, the largest key, so they end up last.
        ArrayTools.sortDescending(order);
        int l = order.length;
        for (int i = 0; i < l; i++) {
            order[i] &= 65535; //clear upper 16 bit
        }
        for (int i = 0; i < l / 2; i++) {
            int t = order[i];
            order[i] = order[l - 1 - i];
            order[l - 1 - i] = t;
        }
        // Only the tail from the current offset n is rewritten. The entries already placed at the
        // front are kept.
        int start = bidx.length - l;
        System.arraycopy(order, 0, bidx, start, l);

    }

    /**
     * Locates the single bond to terminal atom (H, lone pair first, then smallest atomic number)
     *
     * @param m molecule
     * @param ex excluded bond
     * @param a center atom
     * @param ct connection row of center atom
     * @param chp can have parity
     */
    static MolBond locateBondToTerminal(final MoleculeGraph m, final MolBond ex, final MolAtom a,
            final int[] ct, final boolean[] chp) {
        int minatno = 99999;
        int bid = -1;
        int bToC = -1;
        for (int i = 0; i < ct.length; i++) {
            final MolAtom l = (MolAtom)a.getLigand(i);
            final MolBond b = a.getBond(i);
            final int t = b.getType();
            final int atno = l.getAtno();
            final int idx = ct[i];
            if (b != ex && t == 1) {
                if (atno == 1 || atno == LP) {
                    return b;
                } else if (atno != 6) {
                    // Carbon terminals are kept only as a fallback in bToC, so any heteroatom
                    // terminal wins. Among heteroatoms, the lowest atomic number wins.
                    if (!chp[idx] && atno < minatno && seemsTerminal(l)) {
                        minatno = atno;
                        bid = i;
                    }
                } //postponing C to seem to be terminal
                else if (!chp[idx] && seemsTerminal(l)) {
                    bToC = i;
                }
            }
        }
        bid = bid != -1 ? bid : bToC;
        return bid != -1 ? a.getBond(bid) : null;
    }

    static boolean seemsTerminal(final MolAtom a) {
        int notHligand = 0;
        for (int i = 0; i < a.getEdgeCount(); i++) {
            MolAtom l = (MolAtom)a.getLigand(i);
            if (l.getAtno() != 1) {
                notHligand++;
            }
        }
        return notHligand < 2;
    }

    static boolean isTerminal(final MolAtom a) {
        return a.getEdgeCount() == 1;
    }


    static int rearrangeBondBasedOnAtno(final MoleculeGraph m, final int[] bidx, int n,
            final MolAtom a, final int[] ct, final boolean chp[], final int[] ringCount,
            final boolean inchain) {
        final int l = bidx.length;
        int changed = 0;
        final int[] order = new int[l - n];
        for (int i = n; i < l; i++) {
            final int bno = bidx[i];
            final MolAtom lig = (MolAtom)a.getLigand(bno);
            final MolBond b = a.getBond(bno);
            final int t = b.getType();
            final int atno = lig.getAtno();
            final int lidx = ct[bno];
            if (!chp[lidx] && t == 1 &&
                    (!inchain || inchain && ringCount[lidx] == 0)) {
                //C atoms are put after the others
                final int o = atno == 6 ? 109 : atno;
                order[i - n] = (o << 16) + bno;
                changed++;
            } else {
                order[i - n] = bno + UPPERMASK;
            }
        }
        if (changed > 0) {
            changeOrder(bidx, order);
        }
        return n + changed;
    }

    static MolBond locateBondBasedOnAtno(final MoleculeGraph m, final MolBond ex, final MolAtom a,
            final int idx, final int[] ct, final boolean[] chp, final int[] ringCount,
            final boolean inchain) {

        int minatno = 99999;
        int bid = -1;
        int bToC = -1;

        for (int i = 0; i < ct.length; i++) {
            final MolAtom l = (MolAtom)a.getLigand(i);
            final MolBond b = a.getBond(i);
            final int t = b.getType();
            final int atno = l.getAtno();
            final int lidx = ct[i];
            if (b != ex && !chp[lidx] && t == 1 &&
                    (!inchain || inchain && ringCount[lidx] == 0)) {
                if (atno != 6 && atno < minatno) {
                    minatno = atno;
                    bid = i;
                } else {
                    bToC = i;
                }
            }
        }
        bid = bid != -1 ? bid : bToC;
        return bid != -1 ? a.getBond(bid) : null;
    }

    static int rearrangeBridgeBond(final MoleculeGraph m, final int[] bidx, int n,
            final MolAtom a, final int[] ct, final boolean chp[], final boolean[] isBridgeAtom) {

        final int l = bidx.length;
        int changed = 0;
        final int[] order = new int[l - n];

        for (int i = n; i < l; i++) {
            final int bno = bidx[i];
            final int lidx = ct[bno];
            if (!chp[lidx] && isBridgeAtom[lidx]) {
                final MolBond b = a.getBond(bno);
                final int t = b.getType();
                if (t == 1) {
                    order[i - n] = (1 << 16) + bno;
                    changed++;
                } else {
                    order[i - n] = bno + UPPERMASK;
                }
            } else {
                order[i - n] = bno + UPPERMASK;
            }
        }
        if (changed > 0) {
            changeOrder(bidx, order);
        }
        return n + changed;
    }

    static MolBond locateBridgeBond(final MoleculeGraph m, final MolAtom a, final int[] ct,
            final boolean[] chp, final boolean[] isBridgeAtom) {
        for (int i = 0; i < ct.length; i++) {
            final int idx = ct[i];
            if (!chp[idx] && isBridgeAtom[idx]) {
                MolBond b = a.getBond(i);
                int t = b.getType();
                if (t == 1) {
                    return b;
                }
            }
        }
        return null;
    }

    static int rearrangeSmallestRingBond(final MoleculeGraph m, final int[] bidx, int n,
            final MolAtom a, final int[] ct, final boolean chp[], final int[] rs) {
        final int l = bidx.length;
        int changed = 0;
        final int[] order = new int[l - n];

        for (int i = n; i < l; i++) {
            final int bno = bidx[i];
            final int idx = ct[bno];
            if (!chp[idx]) {
                final MolAtom lig = (MolAtom)a.getLigand(bno);
                final MolBond b = a.getBond(bno);
                final int t = b.getType();
                final int atno = lig.getAtno();
                if (t == 1) {
                    if (rs[idx] > 0) {
                        final int o = atno == 6 ? 109 : atno;
                        // Ring size is the major key and atomic number the minor one. For example,
                        // a C in a 5-ring gets 5*109+109 = 654, and an N in a 6-ring gets 6*109+7
                        // = 661.
                        order[i - n] = ((rs[idx] * 109 + o) << 16) + bno;
                        changed++;
                    } else {
                        order[i - n] = bno + UPPERMASK;
                    }
                } else {
                    order[i - n] = bno + UPPERMASK;
                }
            } else {
                order[i - n] = bno + UPPERMASK;
            }
        }
        if (changed > 0) {
            changeOrder(bidx, order);
        }
        return n + changed;
    }

    static MolBond locateSmallestRingBond(final MoleculeGraph m, final MolAtom a, final int[] ct,
            final boolean[] chp, final int[] rs) {

        int minrings = 99999;
        int bid = -1;
        int bToC = -1;
        int minatno = 99999;
        for (int i = 0; i < ct.length; i++) {
            final int idx = ct[i];
            if (!chp[idx]) {
                final int atno = ((MolAtom)a.getLigand(i)).getAtno();
                final MolBond b = a.getBond(i);
                final int t = b.getType();
                if (t == 1) {
                    if (rs[idx] < minrings) {
                        minrings = rs[idx];
                        if (atno != 6) {
                            minatno = atno;
                            bid = i;
                        } else {
                            bToC = i;
                        }
                    } else if (rs[idx] == minrings) {
                        if (atno != 6 && atno < minatno) {
                            minatno = atno;
                            bid = i;
                        } else {
                            bToC = i;
                        }
                    }
                }
            }
        }
        bid = bid != -1 ? bid : bToC;
        return bid != -1 ? a.getBond(bid) : null;
    }

    /**
     * Set wedge on a centre
     *
     * @param idx centre index
     * @param b bond
     * @param p parity - required
     * @param m molecule
     * @return setting succesfull
     */
    static boolean setWedge(final int idx, final MolBond b, final int p, final MoleculeGraph m,
            final boolean[] swap) {
        return setWedge(idx, b, p, m, swap, false);
    }

    /**
     * Set wedge on a centre
     *
     * @param idx centre index
     * @param b bond
     * @param p parity - required
     * @param m molecule
     * @param wedgeStart step the wedge before the first check
     * @return setting succesfull
     */
    static boolean setWedge(final int idx, final MolBond b, int p, final MoleculeGraph m,
            final boolean[] swap, final boolean wedgeStart) {
        final MolAtom a = m.getAtom(idx);
        int lp;
        p = p == BOND_EITHER ? BOND_ANY : p;
        b.setFlags(BOND_ANY, STEREO1_MASK); //reset to ANY

        // The centre must be node1 for the wedge to apply to it. swapBond also flips UP and DOWN
        // so the drawn meaning is preserved.
        swapBond(a, b, m.indexOf(b), swap);
        boolean notsuccess = true;
        // wedgeStart steps the wedge before the first check, so the second bond of a four-ligand
        // centre does not keep the state already tested on the first bond.
        boolean step = wedgeStart ? b.stepWedge() : true;
        lp = m.getLocalParity(idx);
        lp = lp == BOND_EITHER ? BOND_ANY : lp;
        // Steps through the wedge states until the local parity matches the required one or no
        // states remain. EITHER is compared as ANY, so an undefined result matches a request for
        // no parity.
        while ((notsuccess = p != lp) && step) {
            step = b.stepWedge();
            lp = m.getLocalParity(idx);
            lp = lp == BOND_EITHER ? BOND_ANY : lp;
        }
        return !notsuccess;
    }

    static int indexOf(final int x, final int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == x) {
                return i;
            }
        }
        return -1;
    }

    static boolean isHydrogen(final MolAtom atom) {
        int atno = atom.getAtno();
        return atno == 1 && atom.getMassno() == 0;
    }


    static boolean checkFixedN(final MolAtom a, final int idx, final int[][] btab,
            final int[][] ctab, final int[] ringCount, final boolean[] isRingBond,
            final int[] atomInSmallestRing) {
        final int[] an = ctab[idx];
        final int[] bn = btab[idx];
        final int anl = an.length;
        if (a.getAtno() == 7 && anl >= 3 && ringCount[idx] != 0) {
            //fixed if in three-rings
            if (atomInSmallestRing[idx] == 3) {
                return true;
            } //not three-ring: fixed only if all bonds are single ring bonds not to bridgeheads
            for (int i = 0; i < anl; i++) {
                final MolBond b = a.getBond(i);
                final int t = b.getType();
                final int lidx = an[i];
                // Outside 3-rings the N is fixed only when all its bonds are single ring bonds and
                // no neighbour is a bridgehead.
                if (!isRingBond[bn[lidx]] || t != 1 ||
                        bridgeHead(lidx, ctab[lidx], btab[lidx], isRingBond)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    static boolean bridgeHead(final int idx, final int[] an, final int[] bn, final boolean[] isRingBond) {
        final int anl = an.length;
        if (anl != 3) {
            return false;
        }
        int n = 0;
        for (int i = 0; i < anl; i++) {
            int lidx = an[i];
            if (isRingBond[bn[lidx]]) {
                n++;
            }
        }
        // A bridgehead here is a three-ligand atom whose three bonds are all ring bonds.
        return n > 2;
    }

    static boolean bondParityCheck(final MolAtom a) {
        final int atno = a.getAtno();
        final boolean centerS = atno == 16 ||
                atno == 15;
        final int l = a.getBondCount();
        int dbbc = 0;
        for (int j = 0; j < l; j++) {
            final MolBond b = a.getBond(j);
            final int t = b.getType();
            if (t == 2) {
                dbbc++;
                // Any double bond on a centre other than S or P rules out tetrahedral parity.
                if (!centerS) {
                    return false;
                }
                final CNode n = a.getLigand(j);
                if (dbbc > 1 ||
                        n.getEdgeCount() != 1 && ((MolAtom)n).getCharge() == 0) {
                    return false;
                }
            } else if (t > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check for sulfoxide-like center
     *
     * @param a MolAtom
     * @return boolean
     */
    static boolean isSulfoxideType(final MolAtom a) {
        final int atno = a.getAtno();
        if (atno != 16 && atno != 15) {
            return false;
        }
        final int l = a.getBondCount();
        for (int i = 0; i < l; i++) {
            final MolBond b = a.getBond(i);
            final int t = b.getType();
            if (t == 2) {
                //double bond only to terminal atom
                final CNode n = a.getLigand(i);
                if (n.getEdgeCount() != 1) {
                    return false;
                }
            } else if (t > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first n entries are compared. With n=0 it still reads x[0], so x must not be empty.
     */
    static boolean allEquals(final int[] x, final int n) {
        final int v = x[0];
        for (int i = 1; i < n; i++) {
            if (v != x[i]) {
                return false;
            }
        }
        return true;
    }


    static void correctCanhaveparity(final boolean[] canhaveparity, final int[] parity) {
        // Does nothing before initialisation, or when the lengths differ.
        if (canhaveparity == null || canhaveparity.length != parity.length) {
            return;
        }
        for (int i = parity.length - 1; i >= 0; i--) {
            if (parity[i] != BOND_ANY) {
                canhaveparity[i] = true;
            }
        }
    }

    /**
     * Store the bond status flags up-down
     */
    static int[] getBondFlags(final MoleculeGraph m) {
        final int[] flags = new int[m.getBondCount()];
        MolBond b;
        int bc = m.getBondCount();
        for (int i = 0; i < bc; i++) {
            b = m.getBond(i);
            flags[i] = b.getFlags() & STEREO1_MASK;
        }
        return flags;
    }

    /**
     * Upon changing the wedges, this must be called (with the return value of getBondFlags())
     * to restore the original state
     *
     * @param m molecule
     * @param wedge int[]
     * @param swap swapped bonds
     */
    static void restoreWedges(final MoleculeGraph m, final int[] wedge, final boolean[] swap) {
        final int l = wedge.length;
        MolBond b;
        for (int i = 0; i < l; i++) {
            b = m.getBond(i);
            // Undoes the swaps recorded during setup before restoring the flags. The order
            // matters, because the flags were saved relative to the original bond direction.
            if (swap[i]) {
                b.swap();
            }
            b.setFlags(wedge[i], STEREO1_MASK);
        }
    }

    /**
     * Calculates the number of rings each atoms belongs to
     *
     * @param m MoleculeGraph
     * @return int[] number of SSSR rings of each atom
     */
    static int[] calculateRingCount(final MoleculeGraph m) {
        final int[] isRingA = new int[m.getAtomCount()];
        final int[][] SSSR = m.getSSSR();
        for (int i = 0; i < SSSR.length; i++) {
            final int[] r = SSSR[i];
            final int l = r.length;
            for (int j = 0; j < l; j++) {
                final int idx = r[j];
                isRingA[idx]++;
            }
        }
        return isRingA;
    }

    static final int getFirstNegIdx(final int[] x) {
        for (int i = 0; i < x.length; i++) {
            if (x[i] < 0) {
                return i;
            }
        }
        return x.length;
    }

    //prints an int array to stderr
    static void print(int[] x) {
        for (int j = 0; j < x.length; j++) {
            System.err.print(x[j] + " ");
        }
        System.err.println();
    }
}

/*
 * Builds and holds an array-based copy of one molecule for the 3D cleaning code: atoms, bonds,
 * adjacency lists, rings, hybridization and ligand-configuration bits, equilibrium bond lengths
 * and forced bond angles. The main constructor runs a fixed pipeline on a SelectionMolecule:
 * normalize bond types, aromatize, assign hybridization, fill the atom, bond and ring arrays,
 * derive ring associations, take bond lengths from a WishGroup, compute forced angles, group fused
 * rings, then classify atoms and choose ligand permutations for atoms with more than four ligands.
 * getBangl turns these arrays into ideal bond angles, and getSSpInfo encodes ligand positions as
 * bit sets for the same polyhedral layouts. Through the Opt3D.MolCT methods the force field reads
 * lazily built descriptor arrays and exchanges coordinates through small shared scratch arrays.
 * The remaining methods rebuild Molecule objects and write HTML pages, structure files and tables
 * for debugging.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.build.WishListItem;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintHTML;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.Vector;

/**
 * myMolecule represents one molecule inside the cleaning routine.
 * It holds the atoms, bonds, rings and the data derived from them
 * as plain arrays.
 */


public class myMolecule implements Opt3D.MolCT{



    /**
     * the amount of atoms in the molecule
     */

    public int a=0;

 /**
  * atomic numbers. Indexed by atom order number
  */

    public int[] anum=null;

 /**
  * atomFlags. Indexed by atom order number.<BR>
  * the significance of the bits of atomFlags are:<BR>
  * bits 0-4: hybridization<BR>
  *<BR>
  * bit 0 : unknown hybridization<BR>
  * bit 1 : s<BR>
  * bit 2 : sp<BR>
  * bit 3 : sp2<BR>
  * bit 4 : sp3<BR>
  *<BR>
  * bits 7-11 : ligand configuration<BR>
  * bits 12-13 : position in molecule. 12: chain based atom<BR>
  * 13:ring-based atom. If both bits are set (value 3) atom is inter-ring scaffold<BR>
  *<BR>
  * bit 7 : normal, maximum 4 ligands<BR>
  * bit 8 : 5 ligands<BR>
  * bit 9 : 6 ligands<BR>
  * bit 10 : up to 8 ligands<BR>
  * bit 11 : more than 8 ligands<BR>
  * bit 12 : chain based atom<BR>
  * bit 13 : ring-based atom<BR>
  */
    public int[] atomFlag=null;

 /**
  * coordinates for atoms. Indexed by atom order number
  */

    public double[][] coord=null;

    /**
     * Per-atom values filled by SelectionMolecule.getGrinv in fillAtomInfo, copied atom by atom in
     * the fragment constructor and shown in the "Grinv" column of printout.
     */
    public int[] grinv=null;

  /**
   * The last atom classified as chain atom, -1 if there is none.
   */


    public int chainCenterCandidate=-1;

 /**
  * the amount of bonds in the molecule
  */

    public int b=0;

 /**
  * bond descriptors. Indexed by bond order number<BR>
  * <BR>
  * bond order:<BR>
  * value 1 : 1x bond<BR>
  * value 2 : 2x bond<BR>
  * value 4 : 3x bond<BR>
  * value 8 : aromatic bond<BR>
  * value 16 : unknown<BR>
  *<BR>
  * ring flags: myMoleculeConstants.B_R_INRING (bond in ring),
  * B_R_INSMALLRING (ring size 6 or less), B_R_INMEDIUMRING (ring size 7 to 9)<BR>
  */
    public int[] bdesc=null;

 /**
  * bond atom association. bat[0][i] and bat[1][i] are the two atoms of bond i.
  */

    public int[][] bat=null;

 /**
  * bond lengths (equilibrium). Indexed by bond order number
  */

    public double[] blen=null;

 /**
  * connection table. ctab is an adjacency list, and represents
  * every connection twice (a1-a2 and a2-a1).<BR>
  * a0 = ctab[a1][i] gives as the number of the ith ligand of a1<BR>
  * Indexed by atom index
  */

    public int[][] ctab=null;

 /**
  * bond indices corresponding to ctab. Indexed by atom index
  */

    public int[][] blist=null;

 /**
  * bond matrix. Contains bond number corresponding to the two atoms if there is one,
  * - 1 in every other case.
  */

    public int[][] bonds=null;

    /**
     * Forced bond angle values in degrees, indexed by the apex atom.
     * Parallel to forcedAngleA0 and forcedAngleA2, which hold the two other atoms
     * of the angle (the smaller index in forcedAngleA0).
     * A null row means there is no forced angle at that atom.
     */

    public double[][] forcedAngleValue=null;

    /**
     * First atom (smaller index) of the forced angles, parallel to forcedAngleValue
     */

    public int[][] forcedAngleA0=null;

   /**
     * Second atom (greater index) of the forced angles, parallel to forcedAngleValue
     */

    public int[][] forcedAngleA2=null;

    /**
     * Per-atom slot-to-ligand map: for an atom with a non-null row, slot i stands for the ligand
     * ctab[at][ligandPermutation[at][i]]. A null array or null row means slot i is simply ctab
     * position i. Rows are only created by assignHOPLigandPermutations, for atoms with more than
     * four ligands that sit in a ring of fewer than seven atoms.
     */
    public int[][] ligandPermutation=null;

  /**
   * CSSR rings.
  */

    private int[][] cssr=null;

  /**
   * SSSR.
  */

    public int[][] SSSR=null;

  /**
   * ringflag for SSSR.
  */

    public int[] ringflags=null;

   /**
    * Fused ring sets. The first index is the ring set,
    * each row contains the indices of the SSSR rings belonging to this ring set.
    */

    public int[][] ringSet=null;

  /**
   * Number of SSSR rings containing the atom. Indexed by atom order number.
  */

    public int[] rings=null;



  /**
   * SSSR ring indices for atoms. Indexed by atom order number.
  */

    public int[][] atomToRing=null;
   /**
    * Next atom in the ring, parallel to atomToRing.
   */

    public int[][] atomToRingNextP=null;

   /**
    * Previous atom in the ring, parallel to atomToRing.
   */

    public int[][] atomToRingPrevP=null;


   /**
    * Ring indices for bonds. Indexed by bond order number.
   */

    public int[][] bondToRing=null;
    /**
     * Mapping from original atom indices to fragment atom indices (fragment constructor only).
     */

    int[] atomProjection=null;

    /**
      * array where local coordinates of the atoms listed in atomNumberScratch are placed.
      */


    double[][] atomLocalCoordinateScratch=null;
     /**
      * array where coordinates of a single atom are placed.
      */


    double[] atomCoordinateScratch=null;

    /**
     * Created lazily with four slots, matching the four rows of atomLocalCoordinateScratch;
     * callers write atom indices here and then call askLocalCoordinates, which reads this same
     * array.
     */
    public int[] getAtomNumberScratch() {
        if (atomNumberScratch==null) atomNumberScratch=new int[4];
        return atomNumberScratch;
    }

    /**
     * array where numbers of the atoms are placed.
     */


    int[] atomNumberScratch=null;
    /**
     * array where derivates of the energy are placed.
     */


    double[][] localDerivateScratch=null;

    /**
     * Returns the live row of coord, not a copy, so setCoordinates and any caller writing into the
     * result change the molecule's coordinates directly.
     */
    double[] getCoordinates(int a1) {
        return coord[a1];
    }

    // Dreiding data

    void invalidateDreiding() {
        // Dropping every cached descriptor makes the next MolCT getter call
        // fillDreidingDescriptors again; without this the cache keeps reflecting the arrays as
        // they were at the first call.
        D_anum=null;
        D_batom1=null;
        D_batom2=null;
        D_bondOrders=null;
        D_CTAB=null;
        D_Blist=null;
        D_BOlist=null;
    }

    /**
     * Cached descriptor views for the force field. D_anum, D_batom1, D_batom2, D_CTAB and D_Blist
     * are assigned the live arrays themselves, so they see later edits to those arrays;
     * D_bondOrders and D_BOlist are new arrays computed once.
     */
    int[]   D_anum=null;
    int[]   D_batom1=null;
    int[]   D_batom2=null;
    public int[]   D_bondOrders=null; // bond orders as decimal ints (eg. 3x=6)
    public int[][] D_CTAB=null;
    public int[][] D_Blist=null;
    public int[][] D_BOlist=null;

    /**
     * Fills all descriptors in one pass; each getter below calls this when its own field is null.
     * bat, ctab and blist must already be built. D_bondOrders is filled before D_BOlist because
     * D_BOlist reads the order codes through D_Blist.
     */
    public void fillDreidingDescriptors() {
        D_anum=anum;
        D_batom1=bat[ 0 ];
        D_batom2=bat[ 1 ];
        D_bondOrders=new int[ b ];
        for( int i=0;i<b;i++ ) {
            D_bondOrders[ i ]=getBondOrder(i);
        }
        D_CTAB=ctab;
        D_Blist=blist;
        // D_BOlist[i][j] is the order code of the bond to the j-th ligand of atom i. Example: ctab
        // row {3,5} with blist row {0,2}, bond 0 single and bond 2 double, gives the row {2,4}.
        D_BOlist=new int[ ctab.length ][ ];
        for( int i=0;i<ctab.length;i++ ) {
            D_BOlist[ i ]=new int[ ctab[ i ].length ];
            for( int j=0;j<ctab[ i ].length;j++ ) {
                D_BOlist[ i ][ j ]=D_bondOrders[ D_Blist[ i ][ j ] ];
            }
        }
    }

    /**
     * Copies the positions of the first atomCount atoms listed in atomNumberScratch into the rows
     * of atomLocalCoordinateScratch. The loop is also bounded by both scratch lengths (four each
     * when made by the getters), so asking for more than four copies only four. Returns without
     * copying unless both scratch arrays were created beforehand through their getters.
     */
    public void askLocalCoordinates(int atomCount) {
        if (atomNumberScratch==null) return;
        if (atomLocalCoordinateScratch==null) return;
        for(int i=0;i<atomCount && i<atomNumberScratch.length && i<atomLocalCoordinateScratch.length;i++) {
            double[] v=getCoordinates(atomNumberScratch[ i ]);
            for(int j=0;j<3;j++) {
                atomLocalCoordinateScratch[ i ][ j ]=v[ j ];
            }
        }
    }



    /**
     * Copies one atom's x, y and z into atomCoordinateScratch. The guard only lets the copy run
     * once atomNumberScratch and atomLocalCoordinateScratch exist, and atomCoordinateScratch
     * itself must have been created through getAtomCoordinateScratch, so callers obtain all three
     * scratch arrays before the first call.
     */
    public void askCoordinates(int atomNbr) {
        if (atomNumberScratch==null) return;
        if (atomLocalCoordinateScratch==null) return;

        double[] v=getCoordinates(atomNbr);
        for(int j=0;j<3;j++) {
            atomCoordinateScratch[ j ]=v[ j ];
        }
    }

    /**
     * Reverse of askCoordinates: writes atomCoordinateScratch into the atom's live coord row, with
     * the same preconditions on the scratch arrays.
     */
    public void setCoordinates(int atomNbr) {
        if (atomNumberScratch==null) return;
        if (atomLocalCoordinateScratch==null) return;

        double[] v=getCoordinates(atomNbr);
        for(int j=0;j<3;j++) {
            v[ j ]=atomCoordinateScratch[ j ];
        }
    }

    /**
     * Empty hook of the MolCT interface; this class keeps no state that depends on derivative
     * updates.
     */
    public void derivateUpdatedNotification() { }



    /**
     * For Dreiding methods
     */


    public double[][] getAtomLocalCoordinateScratch() {
        // Four rows of three coordinates, one row per atom index in atomNumberScratch.
        if (atomLocalCoordinateScratch==null) atomLocalCoordinateScratch=new double[4][3];
        return atomLocalCoordinateScratch;
    }

    /**
     * For Dreiding methods
     */

    public double[] getAtomCoordinateScratch() {
        // Single three-element buffer shared by askCoordinates and setCoordinates; helpers such as
        // fillMoleculeCoordinates keep the returned reference and read it after each
        // askCoordinates call.
        if (atomCoordinateScratch==null) atomCoordinateScratch=new double[3];
        return atomCoordinateScratch;
    }

    // MolCT part

    /**
     * For Dreiding methods
     */

    public int[]     getAtomNumbers() {
        // Like the other MolCT getters, the first call builds every descriptor at once via
        // fillDreidingDescriptors; later calls return the cached array.
        if( D_anum==null ) fillDreidingDescriptors();
        return D_anum;
    }


    /**
     * For Dreiding methods
     */

    public int[]     getBAtom1() {
        if( D_batom1==null ) fillDreidingDescriptors();
        return D_batom1;
    }

    /**
     * For Dreiding methods
     */

    public int[]     getBAtom2() {
        if( D_batom2==null ) fillDreidingDescriptors();
        return D_batom2;
    }


    /**
     * Order codes are twice the bond order, so an aromatic bond (order 1.5) becomes 3 and a triple
     * bond 6, matching the note on D_bondOrders.
     */
    public static final int BONDORDER_SINGLE=0x02;
    public static final int BONDORDER_DOUBLE=0x04;
    public static final int BONDORDER_TRIPLE=0x06;
    public static final int BONDORDER_AROMATIC=0x03;
    /**
     * For Dreiding methods
     */
    public int getBondOrder(int i) {
        // The aromatic bit (8) is tested first, then double (2), then triple (4); single, unknown
        // (16) and any index at or above b all give BONDORDER_SINGLE. The test uses isSet, so a
        // bit must be fully present in bdesc[i].
        if( i<b ) {
            if( isSet(bdesc[ i ],8) ) return BONDORDER_AROMATIC;
            if( isSet(bdesc[ i ],2) ) return BONDORDER_DOUBLE;
            if( isSet(bdesc[ i ],4) ) return BONDORDER_TRIPLE;
            return BONDORDER_SINGLE;
        }
        return BONDORDER_SINGLE;
    }

    /**
     * For Dreiding methods
     */


    public int[]    getBondOrders() {
        if( D_bondOrders==null ) fillDreidingDescriptors();
        return D_bondOrders;
    }

    /**
     * For Dreiding methods
     */

    public int getBond(int a1, int a2) {
        // Linear scan of a1's neighbour row; returns the bond index stored at the matching
        // position of D_Blist, or -1 when a2 is not a neighbour of a1.
        if( D_CTAB==null ) fillDreidingDescriptors();
        for( int i=0;i<D_CTAB[ a1 ].length;i++ ) {
            if( D_CTAB[ a1 ][ i ]==a2 ) {
                return D_Blist[ a1 ][ i ];
            }
        }
        return -1;
    }

    /**
     * For Dreiding methods
     */

    public int[][]  getCtab() {
        if( D_CTAB==null ) fillDreidingDescriptors();
        return D_CTAB;
    }

    /**
     * For Dreiding methods
     */


    public int[][]  getBList() {
        if( D_Blist==null ) fillDreidingDescriptors();
        return D_Blist;
    }

    /**
     * For Dreiding methods
     */


    public int[][]  getBOlist() {
        if( D_BOlist==null ) fillDreidingDescriptors();
        return D_BOlist;
    }

    /**
     * For Dreiding methods
     */

    public double[][] getLocalDerivateScratch() {
        if (localDerivateScratch==null) localDerivateScratch=new double[4][3];
        return localDerivateScratch;
    }

    /**
     * For Dreiding methods
     */

    public double getBlen(int a1, int a2) {
        // Uses the dense bonds matrix; the -1 result for unbonded atoms is a sentinel, not a
        // length, so callers must test it before using the value.
        if( bonds[ a1 ][ a2 ]==-1 ) return -1;
        return blen[ bonds[ a1 ][ a2 ] ];
    }


    /**
     * Returns the number of ligands for an atom
     */

    public int getLigands(int a) {
        // blist rows are created with the same length as ctab rows, so this equals the number of
        // neighbours.
        return blist[ a ].length;
    }

    /**
     * Returns the index of ligand a1r among the ligands of at, -1 if it is not a ligand.
     * If ligandPermutation is non-null, it is taken into account.
     */

    public int getLigandNumber(int at, int a1r) {
        // Without a permutation row the result is the ctab position of a1r. With one, the result
        // is the slot i for which ctab[at][ligandPermutation[at][i]] equals a1r. Example: row
        // {1,0,2,3,4} and a1r at ctab position 0 gives slot 1.
        int ret=-1;
        if ((ligandPermutation==null) || (ligandPermutation[ at ]==null)) {
            for(int i=0;i<ctab[ at ].length;i++) {
                if (ctab[ at ][ i ]==a1r) {
                    ret=i;
                    break;
                }
            }
            return ret;
        }
        for(int i=0;i<ctab[ at ].length;i++) {
            if (ctab[ at ][ ligandPermutation[ at ][ i ] ]==a1r) {
                ret=i;
                break;
            }
        }
        return ret;
    }

    /**
     * Bit layout used by getSSpInfo: bits 0-7 carry the "1D" part (which trans axis a ligand lies
     * on), bits 8-15 the "2D" part (which planes or cycles it belongs to), and 0x10000 is the
     * first bit above both.
     */
    public int getSSpUnusedBase() {
        return 0x10000;
    }

    public int getSSp2DMask() {
        return 0xff00;
    }
    public int getSSp2DBase() {
        return 0x100;
    }

    public int getSSp1DMask() {
        return 0xff;
    }


    /**
     * Counts the bits set in all of sspa, sspb and mask. Example: 0x0305 & 0x0106 & 0xff is 0x04,
     * giving 1. The unsigned shift lets the loop end even when bit 31 is set.
     */
    public int calculateOverlap(int sspa, int sspb, int mask) {
        sspa=sspa&sspb&mask;
        int ret=0;
        while (sspa!=0) {
            if ((sspa&1)!=0) ret++;
            sspa=sspa>>>1;
        }
        return ret;
    }

    /**
     * Keyed by ligand-configuration bits. For 0x100 (five ligands) the ten rows each put one
     * chosen pair of slots first and the other three after it in ascending order; slots 0 and 1
     * are the 180 degree pair in getBangl. For 0x200 (six ligands) the fifteen rows each split the
     * six slots into three consecutive pairs, matching the trans pairs (0,1), (2,3), (4,5) used by
     * getBangl. Every other key gives null.
     */
    public int[][] getHOPPermutations(int c) {
        switch (c) {
            case 256:
                return new int[][]{{0, 1, 2, 3, 4}, {0, 2, 1, 3, 4}, {0, 3, 1, 2, 4}, {0, 4, 1, 2, 3}, {1, 2, 0, 3, 4},
                        {1, 3, 0, 2, 4}, {1, 4, 0, 2, 3}, {2, 3, 0, 1, 4}, {2, 4, 0, 1, 3}, {3, 4, 0, 1, 2}};
            case 512:
                return new int[][]{{0, 1, 2, 3, 4, 5}, {0, 1, 2, 4, 3, 5}, {0, 1, 2, 5, 3, 4}, {0, 2, 1, 3, 4, 5},
                        {0, 2, 1, 4, 3, 5}, {0, 2, 1, 5, 3, 4}, {0, 3, 1, 2, 4, 5}, {0, 3, 1, 4, 2, 5},
                        {0, 3, 1, 5, 2, 4}, {0, 4, 1, 2, 3, 5}, {0, 4, 1, 3, 2, 5}, {0, 4, 1, 5, 2, 3},
                        {0, 5, 1, 2, 3, 4}, {0, 5, 1, 3, 2, 4}, {0, 5, 1, 4, 2, 3}};
            case 1024:
                return null;
            default:
                return null;
        }
    }

    /**
     * Returns position bits of ligand a1r around atom at, depending on the
     * ligand configuration of at.
     */


    public int getSSpInfo(int at, int a1r) {
        // lp is the ligand's slot, permutation included, and ligccfg isolates the
        // ligand-configuration bits 7-11 set by fillBondInfo.
        int lp=getLigandNumber(at,a1r);
        int ligccfg=atomFlag[ at ]&0xf80;
        int base2D=getSSp2DBase();
        switch(ligccfg) {
            // Up to four ligands: each slot gets its own 2D bit, e.g. slot 2 gives (1<<2)*0x100 =
            // 0x400.
            case 0x80:
                return (1<<lp)*base2D;
            // Five ligands: slots 0 and 1 (the axial pair in getBangl) share 1D bit 1, while slots
            // 2-4 share the single plane bit 0x100.
            case 0x100:
                return base2D*(lp<=1?0:1) + (lp<=1?1:0);
            // Six ligands: trans partners share one 1D bit because lp>>>1 is equal for them; slots
            // 4 and 5 both give 1<<2 = 4.
            case 0x200:
                return 1<<(lp>>>1);
            // Eight ligands: a slot and its bitwise complement share a bit. Example lp=5: (5&3)=1,
            // bit 4 is set so it is XORed with 3 to give 2, result 4; lp=2: 2 XOR 0 = 2, also 4.
            case 0x400:
                return 1<<((lp&0x3)^(((lp&0x4)==0)?0:3));
            case 0x800: {
                // Twelve ligands: slots lp and 11-lp share a 1D bit, and the 2D part marks the two
                // of four six-slot cycles holding the slot, as in getBangl's table. Example lp=7:
                // 1<<4 = 16, plus r1+r3 = 0x200+0x800, giving 0xa10.
                int info1D=1<<(lp<=5?lp:(11-lp));
                int r0=base2D*1;
                int r1=base2D*2;
                int r2=base2D*4;
                int r3=base2D*8;
                switch(lp) {
                    case 0: return r0+r2+info1D;
                    case 1: return r0+r1+info1D;
                    case 2: return r1+r2+info1D;
                    case 3: return r2+r3+info1D;
                    case 4: return r1+r3+info1D;
                    case 5: return r0+r3+info1D;
                    case 6: return r0+r3+info1D;
                    case 7: return r1+r3+info1D;
                    case 8: return r2+r3+info1D;
                    case 9: return r1+r2+info1D;
                    case 10: return r0+r1+info1D;
                    case 11: return r0+r2+info1D;
                    default: return 0;
                }
            }
            // Any other configuration, including no configuration bits at all, reports no position
            // information.
            default:
                break;
        }
        return 0;
    }

    /**
     * Same as the four-argument form without placed coordinates, so the "already placed third
     * ligand" rule is skipped.
     */
    public double getBangl(int a0, int at, int a2) {
        return getBangl(a0, at, a2, null);
    }


    /**
     * Ideal angle in degrees at apex at. The checks run in order: forced angle, aromatic ring
     * geometry, then ligand configuration with hybridization; -1 comes back when bonds, rings or
     * SSSR are missing. Both a0 and a2 must be bonded to at, because bonds[][] is read without a
     * -1 check.
     */
    public double getBangl(int a0, int at, int a2, StereoCriteriaList.coordinateQuery query) {
        // Extensive debug output is produced only when a global tracer exists and asks for it.
        debugPrintout debug=null;
        if (CleanArgs.cltracer != null) {
            if (CleanArgs.cltracer.getExtensiveDebug()) debug=CleanArgs.cltracer.getDebug();
        }

        if (debug != null) {
            debug.printB("Bond angle");
            debug.println("a0-a1-a2: "+a0+" "+at+" "+a2);
        }

        // Forced angles are stored with the smaller outer atom first, so the lookup swaps a0 and
        // a2 into that order; the first matching entry wins.
        if ((forcedAngleValue != null)&&(forcedAngleValue[ at ] != null)) {
            int t_a0=a0;
            int t_a2=a2;
            if (a0>a2) {
                t_a0=a2;
                t_a2=a0;
            }
            for(int i=0;i<forcedAngleValue[ at ].length;i++) {
                if ((forcedAngleA0[ at ][ i ]==t_a0) && (forcedAngleA2[ at ][ i ]==t_a2)) {
                    if (debug != null) debug.println("Forced angle="+forcedAngleValue[ at ][ i ]);
                    return forcedAngleValue[ at ][ i ];
                }
            }
        }


        // Check first if there is an aromatic ring

        if ((bonds!=null)&&(rings!=null)&&(SSSR!=null)) {


            boolean ar_0_1=isSet(bdesc[ bonds[ a0 ][ at ] ],8);
            boolean ar_1_2=isSet(bdesc[ bonds[ at ][ a2 ] ],8);
            // A bond counts as aromatic here only when the apex and the outer atom are both
            // classified as pure ring atoms (bits 12-13 equal to 8192); an inter-ring backbone
            // atom (12288) fails the test.
            boolean rrr1 =(atomFlag[ at ]&0x3000)==8192;
            ar_0_1=rrr1 &&ar_0_1&&((atomFlag[ a0 ]&0x3000)==8192);
            ar_1_2=rrr1 &&ar_1_2&&((atomFlag[ a2 ]&0x3000)==8192);

            if (ar_0_1&&ar_1_2) {
                if (debug != null) debug.println("Aromatic rings");
                // get smallest common ring

                int scr=-1;
                int scrsize=0;
                for(int ra0=0;ra0<rings[ a0 ];ra0++) {
                    int r0=atomToRing[ a0 ][ ra0 ];
                    if ((ringflags[ r0 ]&myMoleculeConstants.R_AROMATIC)!=0) {
                        for(int ra1=0;ra1<rings[ at ];ra1++) {
                            int r1=atomToRing[ at ][ ra1 ];
                            if (r1==r0) {
                                for(int ra2=0;ra2<rings[ a2 ];ra2++) {
                                    int r2=atomToRing[ a2 ][ ra2 ];
                                    if (r2==r0) {

                                        int r0size=SSSR[ r0 ].length;

                                        if ((scr==-1)||(r0size<scrsize)) {
                                            scr=r0;
                                            scrsize=r0size;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (debug != null) debug.println("Smallest common ring ID="+scr+" size="+scrsize);

                if (scr!=-1) {
                    // Interior angle of a regular polygon of the ring size: a six-ring gives
                    // 180-60 = 120, a five-ring 180-72 = 108.
                    return 180-360/scrsize;
                }

                // There is no common ring:
                // use the smallest ring of each bond

                int sr1=-1,sr1size=0;
                int sr2=-1,sr2size=0;

                for(int ra0=0;ra0<rings[ a0 ];ra0++) {
                    int r1=atomToRing[ a0 ][ ra0 ];
                    if ((ringflags[ r1 ]&myMoleculeConstants.R_AROMATIC)!=0) {
                        for(int ra1=0;ra1<rings[ at ];ra1++) {
                            if (r1==atomToRing[ at ][ ra1 ]) {
                                int r1size=SSSR[ r1 ].length;
                                if ((sr1==-1)||(sr1size>r1size)) {
                                    sr1=r1;
                                    sr1size=r1size;
                                }
                            }
                        }
                    }
                }
                // No aromatic ring holds the bond a0-at, so any SSSR ring containing both atoms is
                // accepted.
                if (sr1size==0) {
                    for(int ra0=0;ra0<rings[ a0 ];ra0++) {
                        int r1=atomToRing[ a0 ][ ra0 ];
                        for(int ra1=0;ra1<rings[ at ];ra1++) {
                            if (r1==atomToRing[ at ][ ra1 ]) {
                                int r1size=SSSR[ r1 ].length;
                                if ((sr1==-1)||(sr1size>r1size)) {
                                    sr1=r1;
                                    sr1size=r1size;
                                }
                            }
                        }
                    }
                }

                for(int ra1=0;ra1<rings[ at ];ra1++) {
                    int r1=atomToRing[ at ][ ra1 ];
                    if ((ringflags[ r1 ]&myMoleculeConstants.R_AROMATIC)!=0) {
                        for(int ra2=0;ra2<rings[ a2 ];ra2++) {
                            if (r1==atomToRing[ a2 ][ ra2 ]) {
                                int r2size=SSSR[ r1 ].length;
                                if ((sr2==-1)||(sr2size>r2size)) {
                                    sr2=r1;
                                    sr2size=r2size;
                                }
                            }
                        }
                    }
                }
                if (sr2size==0) {
                    for(int ra1=0;ra1<rings[ at ];ra1++) {
                        int r1=atomToRing[ at ][ ra1 ];
                        for(int ra2=0;ra2<rings[ a2 ];ra2++) {
                            if (r1==atomToRing[ a2 ][ ra2 ]) {
                                int r2size=SSSR[ r1 ].length;
                                if ((sr2==-1)||(sr2size>r2size)) {
                                    sr2=r1;
                                    sr2size=r2size;
                                }
                            }
                        }
                    }
                }

                // A bond found in no ring counts as a six-ring. The result sums 360/n for both
                // rings: two six-rings give 60+60 = 120, a five-ring and a six-ring 72+60 = 132.
                if (sr1size==0) sr1size=6;
                if (sr2size==0) sr2size=6;
                return 360/sr1size+360/sr2size;
            } else {



                // if only one of the bonds is aromatic or none,
                // the angle is based on the ligand configuration and hybridization
                int ligCfg=atomFlag[ at ]&0xf80;
                int ligands=getLigands(at);

                int l0=-1;
                int l2=-1;

                // Slots are only needed for more than four ligands; for up to four, l0 and l2 stay
                // -1 and the 0x80 branch never reads them. They are ordered so l0 < l2.
                if (ligands>4) {
                    l0=getLigandNumber(at,a0);
                    l2=getLigandNumber(at,a2);
                    if (l2<l0) {
                        int i=l0; l0=l2; l2=i;
                    }
                }


                if (debug != null) debug.println("Angle based on ligCfg="+ligCfg);
                switch (ligCfg) {
                    case 0x80: {
                        // Tests run in priority order: sp3 bit or four ligands gives the
                        // tetrahedral angle, then sp2 bit or three ligands, then sp bit or two
                        // ligands.
                        if (((atomFlag[ at ]&0x10)!=0)||(ligands==4)) return 109.47122;
                        if (((atomFlag[ at ]&8)!=0)||(ligands==3)) {
                            // the three atoms share a common neighbour
                            for(int i=0;i<ctab[ a0 ].length;i++) {
                                for(int j=0;j<ctab[ at ].length;j++) {
                                    for(int k=0;k<ctab[ a2 ].length;k++) {
                                        if ((ctab[ a0 ][ i ]==ctab[ at ][ j ])&&(ctab[ a0 ][ i ]==ctab[ a2 ][ k ])) return 120d;
                                    }
                                }
                            }
                            // use the angle to an already placed third ligand
                            if ((query != null)&&query.isPlaced(at)) {
                                int x1=-1;
                                if (query.isPlaced(a0)) x1=a0;
                                if (query.isPlaced(a2)) x1=a2;
                                if (x1 != -1) {
                                    int x2=-1;
                                    for(int i=0;i<ctab[ at ].length;i++) {
                                        int ai=ctab[ at ][ i ];
                                        if ((ai != a0)&&(ai != a2)&&query.isPlaced(ai)) x2=ai;
                                    }
                                    if (x2 != -1) {
                                        double fi=WishListItem.calcBondAngle(query.get(x1), query.get(at), query.get(x2));
                                        return (360d-fi)/2d;
                                    }
                                }
                            }
                            return 120d;
                        }
                        if (((atomFlag[ at ]&4)!=0)||(ligands==2)) return 180d;
                        // Reached only with one or no ligands and no hybridization bit among sp3,
                        // sp2, sp.
                        return 109.47122;
                    }
                    case 0x100: {
                        // Five-ligand layout: slots 0 and 1 are opposite (180), a pair with one of
                        // them is 90, and two of slots 2-4 are 120 apart.
                        if ((l0==0)&&(l2==1)) return 180d;
                        if ((l0==0)||(l2==0) || (l0==1)||(l2==1)) return 90d;
                        return 120d;
                    }
                    case 0x200: {
                        // Six-ligand layout: slots differing only in bit 0, i.e. (0,1), (2,3),
                        // (4,5), are trans; all other pairs are 90.
                        if ((l0&0x6)==(l2&0x6)) return 180d;
                        return 90d;
                    }
                    case 0x400: {
                        // Slot bits act as the three coordinates of a cube corner; the number of
                        // differing bits picks the angle seen from the centre: one (edge) 70.53,
                        // two (face diagonal) 109.47, three (body diagonal) 180. Example l0=1,
                        // l2=6: XOR 7, three bits, 180.
                        int neighindex=l0^l2; // neighbour
                        int neighweight=((neighindex&1)==0?0:1) + ((neighindex&2)==0?0:1) + ((neighindex&4)==0?0:1);
                        if (neighweight==1) return 70.52878;
                        if (neighweight==2) return 109.47122;
                        return 180d;
                    }
                    case 0x800: {
                        // Trans partners in the twelve-ligand layout are the slot pairs summing to
                        // 11, e.g. 0 and 11 or 5 and 6.
                        if ((l0+l2)==11) return 180d;
                        // r[i][j] is the position (0-5) of the slot in six-slot cycle j, or -1 if
                        // the slot is not in that cycle; the table puts every slot in exactly two
                        // of the four cycles.
                        int[][] r=new int[ 2 ][ 4 ];
                        for(int i=0;i<2;i++) {
                            for(int j=0;j<4;j++) r[ i ][ j ]=-1;
                            int j=(i==0?l0:l2);
                            switch (j) {
                                case 0: {
                                    r[ i ][ 0 ]=0;
                                    r[ i ][ 2 ]=1;
                                    break;
                                }
                                case 1: {
                                    r[ i ][ 0 ]=1;
                                    r[ i ][ 1 ]=0;
                                    break;
                                }
                                case 2: {
                                    r[ i ][ 1 ]=5;
                                    r[ i ][ 2 ]=0;
                                    break;
                                }
                                case 3: {
                                    r[ i ][ 2 ]=2;
                                    r[ i ][ 3 ]=0;
                                    break;
                                }
                                case 4: {
                                    r[ i ][ 1 ]=1;
                                    r[ i ][ 3 ]=1;
                                    break;
                                }
                                case 5: {
                                    r[ i ][ 0 ]=2;
                                    r[ i ][ 3 ]=2;
                                    break;
                                }
                                case 6: {
                                    r[ i ][ 0 ]=5;
                                    r[ i ][ 3 ]=5;
                                    break;
                                }
                                case 7: {
                                    r[ i ][ 1 ]=4;
                                    r[ i ][ 3 ]=4;
                                    break;
                                }
                                case 8: {
                                    r[ i ][ 2 ]=5;
                                    r[ i ][ 3 ]=3;
                                    break;
                                }
                                case 9: {
                                    r[ i ][ 1 ]=2;
                                    r[ i ][ 2 ]=3;
                                    break;
                                }
                                case 10: {
                                    r[ i ][ 0 ]=4;
                                    r[ i ][ 1 ]=3;
                                    break;
                                }
                                case 11: {
                                    r[ i ][ 0 ]=3;
                                    r[ i ][ 2 ]=4;
                                    break;
                                }
                            }
                        }

                        // The first cycle containing both slots decides the angle.
                        int vcn=-1;
                        for(int j=0;j<4;j++) {
                            if ((r[ 0 ][ j ]>=0)&&(r[ 1 ][ j ]>=0)) {
                                vcn=j;
                                break;
                            }
                        }

                        if (vcn>=0) {
                            // Distance along the six-cycle: 1 or 5 steps gives 60, 2 or 4 gives
                            // 120, 3 gives 180. Example l0=0, l2=1: both in cycle 0 at positions 0
                            // and 1, so 60.
                            switch (Math.abs(r[ 0 ][ vcn ]-r[ 1 ][ vcn ])) {
                                case 1: return 60d;
                                case 2: return 120d;
                                case 3: return 180d;
                                case 4: return 120d;
                                case 5: return 60d;
                            }
                        }
                        // No shared cycle gives 90. Example: slot 0 lies in cycles 0 and 2, slot 4
                        // in cycles 1 and 3, so 0-at-4 is 90.
                        return 90d;
                    }
                    default:
                        // No ligand-configuration bits set: tetrahedral default.
                        return 109.47122;
                }

            }
        }
        // Reached when bonds, rings or SSSR is null, as on a fragment, where ring data is never
        // built.
        return -1d;
    }

    /**
     * fragment constructor.<BR>
     * Make a molecule construct using a subset of an original molecule.
     * bonds connecting two atoms that belong to this subset appear,
     * bonds which have only one atom in the subset are not included.
     */

    public myMolecule(int[] atomlist, int[] atomToFragatom, myMolecule origmol, debugPrintout debug) {
        // A fragment has no source SelectionMolecule, so getOriginalMolCopy will rebuild a
        // Molecule from these arrays.
        this.originalM=null;
        // When no mapping is supplied, one is built from atomlist: fragment index for listed
        // atoms, -1 for all others, which is how excluded neighbours are recognised below.
        if (atomToFragatom==null) {
            atomToFragatom=new int[ origmol.a ];
            for(int i=0;i<origmol.a;i++) atomToFragatom[ i ]=-1;
            for(int i=0;i<atomlist.length;i++) atomToFragatom[ atomlist[ i ] ]=i;

        }
        // Kept only for the "Atom projection table" in printout.
        this.atomProjection=atomToFragatom;
        if (debug!=null) {
            debug.incLevel("Construct molecule fragment");
            debug.printBC("Construct molecule");
        }
        // Per-atom data is copied by value in fragment order: atomlist[i] becomes fragment atom i.
        a=atomlist.length;
        anum=new int[ a ];
        atomFlag=new int[ a ];
        coord=new double[ a ][ 3 ];
        grinv=new int[ a ];
        for(int i=0;i<a;i++) {
            grinv[ i ]=origmol.grinv[ atomlist[ i ] ];
            anum[ i ]=origmol.anum[ atomlist[ i ] ];
            atomFlag[ i ]=origmol.atomFlag[ atomlist[ i ] ];
            for(int j=0;j<3;j++) {
                coord[ i ][ j ]=origmol.coord[ atomlist[ i ] ][ j ];
            }
        }

        // Neighbours are counted first to size each ctab row, then stored through the mapping; b
        // sums the neighbour counts from both ends of every bond.
        b=0;
        ctab=new int[ a ][ ];
        for(int i=0;i<a;i++) {
            int neighs=0;
            for(int j=0;j<origmol.ctab[ atomlist[ i ] ].length;j++) {
                if (atomToFragatom[ origmol.ctab[ atomlist[ i ] ][ j ] ]>=0) {
                    neighs++;
                    b++;
                }
            }
            ctab[ i ]=new int[ neighs ];
            neighs=0;
            for(int j=0;j<origmol.ctab[ atomlist[ i ] ].length;j++) {
                if (atomToFragatom[ origmol.ctab[ atomlist[ i ] ][ j ] ]>=0) {
                    ctab[ i ][ neighs++ ]=atomToFragatom[ origmol.ctab[ atomlist[ i ] ][ j ] ];
                }
            }
        }
        // Each internal bond was counted once from each of its atoms, so halving gives the bond
        // count. Example: a fragment chain 0-1-2 counts 1+2+1 = 4, giving 2 bonds.
        b/=2;

        bdesc=new int[ b ];
        bat=new int[ 2 ][ b ];

        // Kept bonds stay in original bond order; a bond whose other atom maps to -1 is dropped.
        // bdesc is copied with its ring bits from the whole molecule.
        int bindex=0;
        for(int i=0;i< origmol.b;i++) {
            int fa0 = atomToFragatom[origmol.bat[0][i]];
            int fa1 = atomToFragatom[origmol.bat[1][i]];
            if ( (fa0>=0) && (fa1>=0) )  {
                bdesc[bindex] = origmol.bdesc[i];
                bat[0][bindex] = fa0;
                bat[1][bindex] = fa1;
                bindex++;
            }
        }

        // blist mirrors ctab by searching each bond's partner in the row of each end atom; a bond
        // whose partner is absent from ctab stops construction with an exception after printing
        // the arrays.
        blist=new int [ctab.length][];
        for(int i = 0; i < blist.length; i++) blist[i]=new int [ctab[i].length];
        for(int i=0;i<b;i++) {
            for(int perm=0;perm<2;perm++) {
                int at1 = bat[1-perm][i];
                int at2 = bat[perm][i];
                int j=0;
                while ( (j<blist[at1].length) && (ctab[at1][j]!=at2) ) {
                    j++;
                }
                if (j==blist[at1].length) {
                    System.err.println("CRITICAL ERROR IN MOLECULE CONSISTENCE");
                    System.err.println("bat[ 0 ]: "+U.sel(bat[0]));
                    System.err.println("bat[ 1 ]: "+U.sel(bat[1]));
                    System.err.println("ctab: "+U.toString(ctab));
                    throw new UnsupportedOperationException();
                }
                blist [at1][j]=i;
            }
        }


        // Dense atom-by-atom matrix with -1 for no bond. Ring arrays, blen and forced angles are
        // not built for a fragment, so getBangl returns -1 there.
        bonds=new int[a][a];
        for(int i=0;i<a;i++) {
            for(int j=0;j<a;j++) bonds[ i ][ j ]=-1;
        }
        for(int i=0;i<b;i++) {
            bonds[ bat[ 0 ][ i ] ][ bat[ 1 ][ i ] ]=i;
            bonds[ bat[ 1 ][ i ] ][ bat[ 0 ][ i ] ]=i;
        }

        if (debug!=null) debug.decLevel();
    }

    /**
     * Extends the SSSR of the molecule with rings formed by the bonds that occur an
     * odd number of times in the SSSR rings (like the outer ring of naphthalene).
     * Rings of 8 or more atoms and rings already present are skipped.
     * The new rings are appended after the original SSSR rings.
     */


    public int[][] getHackedSSSR(SelectionMolecule m, debugPrintout debug) {
        // SSSR rings are atom sequences read cyclically, so the closing bond runs from the last
        // atom to the first.
        int[][] lSSSR=m.getSSSR();
        BitSet edges=new BitSet(b);
        if (debug != null) {
            debug.printBC("Entering SSSR expansion");
            debug.printBC("SSSR edge sum calculation");
        }
        // Each bond's bit is toggled once per ring containing it, so bonds shared by an even
        // number of rings end up clear. Example: rings 0-1-2-3 and 0-3-4-5 share bond 0-3, which
        // is cleared; the six perimeter bonds stay set.
        for(int i=0;i<lSSSR.length;i++) {
            for(int j=0;j<lSSSR[ i ].length;j++) {
                int a1=(j==0)?(lSSSR[ i ][ lSSSR[ i ].length-1 ]):(lSSSR[ i ][ j-1 ]);
                int a2=lSSSR[ i ][ j ];
                int bi=bonds[ a1 ][ a2 ];
                if (edges.get(bi)) edges.clear(bi);
                else edges.set(bi);
            }
        }
        // Set up new ring's atoms.
        if (debug != null) debug.printBC("New rings atoms calculation");
        // atoms[k] counts the set edges at atom k; an atom on one new cycle gets 2, which is why
        // each walked atom later loses 2.
        int[] atoms=new int [a];
        for(int i=0;i<b;i++) {
            if (edges.get(i)) {
                int ba_i_0=bat[0][i];
                int ba_i_1=bat[1][i];
                atoms[ba_i_0]++;
                atoms[ba_i_1]++;
                if (debug != null) debug.println("New edge#"+i+" "+ba_i_0+"-"+ba_i_1);
            }
        }
        if (debug != null) {
            debug.print("Atom edge connections");
            debug.printVector(atoms);
        }

        // Look for new rings

        myList newringlist=new myList(lSSSR.length);
        if (debug != null) debug.printBC("Look for new rings");
        // Each atom may start several walks while it still has unused edge count; in the example
        // above the walk from atom 0 runs 0-1-2-3-4-5.
        for(int i=0;i<a;i++) {
            while (atoms[ i ]>0) {
                // There is a new ring from this atom
                // get it.
                if (debug != null) debug.printB("New ring candidate. Base atom: "+i);
                BitSet ringa=new BitSet(a);
                int[] nextringa=new int [a];
                int rsize=0;
                int ano=i;
                boolean completed=false;
                boolean invalid=false;
                while (!completed) {
                    ringa.set(ano);
                    rsize++;

                    // Look for the connections of the current atom along the new edges
                    int btr=0;
                    boolean btf=false;
                    int newano=-1;
                    for(int j=0;j<ctab[ ano ].length;j++) {
                        int ac=ctab[ ano ][ j ];
                        // A step may only follow a bond in the edge set towards an atom that still
                        // has edge count left.
                        if ((atoms[ ac ]>0)&&edges.get(blist[ ano ][ j ])) { // there is a candidate bond
                            if (ringa.get(ac)) {
                                btr++;
                                if (ac==i) btf=true; // closing to the base atom is found.
                            }
                            else {
                                // This is a new atom for the current (unfinished) ring.
                                newano=ac;
                            }

                        }
                    }
                    if (debug != null) debug.println("btr="+btr+" newano="+newano+" btf="+btf);

                    // The walk continues while at most one already visited atom is reachable and
                    // an unvisited one exists; newano holds the last unvisited candidate found, so
                    // at a branching atom the last candidate in ctab order is taken.
                    if ((btr<=1)&&(newano!=-1))  {
                        nextringa[ ano ]=newano;
                        ano=newano;
                    }
                    else {
                        completed=true;
                        // A proper closure is an atom whose two reachable visited atoms include
                        // the base atom; any other stop marks the walk invalid.
                        if ((btr==2)&&btf) {
                            // the ring is closed properly
                        }
                        else invalid=true;
                    }
                }
                // Rings of eight or more atoms are rejected even when closed properly; the
                // six-ring of the example passes.
                if ((!invalid)&&(rsize>=8)) {
                    // no rings larger than 7
                    if (debug != null) debug.println("Ring size >= 8, invalidate");
                    invalid=true;
                }
                if (debug != null) {
                    debug.println("Walk completed.");
                    debug.println("Ring size: "+rsize);
                    debug.println("Is invalid: "+invalid);
                }

                if (!invalid) {
                    // check for previous ring matches

                    if (debug != null) debug.println("Check for previous ring match");
                    // A candidate equal in size to an existing ring, original or new, whose atoms
                    // are all on the walk, is treated as a duplicate.
                    for(int j=0;j<(lSSSR.length+newringlist.size());j++) {
                        int[] ringj=(j<lSSSR.length)?lSSSR[ j ]:(int[]) newringlist.get(j-lSSSR.length);
                        if (ringj.length==rsize) {
                            int matchatoms=0;
                            for(int k=0;k<ringj.length;k++) if (ringa.get(ringj[ k ])) matchatoms++;
                            if (matchatoms==rsize) {
                                if (debug != null) debug.println("Match. Invalidate");
                                invalid=true;
                                break;
                            }
                        }
                    }
                    if ((!invalid)&&(debug != null)) debug.println("No match.");
                }

                if (!invalid) {
                    if (debug != null) debug.println("Add ring.");
                    // valid new ring
                    int[] newring=new int[ rsize ];
                    // The ring is read back by following nextringa from the base atom, which gives
                    // walk order and starts at atom i.
                    int aa=i;
                    for(int j=0;j<rsize;j++) {
                        newring[ j ]=aa;
                        aa=nextringa[ aa ];
                    }
                    if (debug != null) debug.printVector(newring);
                    newringlist.add(newring);
                }
                // Clean atoms. ringa contains list of the ring
                for(int j=0;j<a;j++) if (ringa.get(j)) atoms[ j ]-=2;
            }
        }

        // Original rings keep their indices and new rings follow them; with nothing new, the array
        // from getSSSR is returned unchanged.
        if (newringlist.size()!=0) {
            int[][] newSSSR=null;
            newSSSR=new int [lSSSR.length+newringlist.size()][ ];
            for (int j=0;j<(lSSSR.length+newringlist.size());j++) {
                newSSSR[ j ]=(j<lSSSR.length)?lSSSR[ j ]:(int[]) newringlist.get(j-lSSSR.length);
            }
            return newSSSR;

        }
        return lSSSR;

    }

    /**
     * True when two rows are exactly equal in every component; compares all pairs, so cost grows
     * with the square of the row count.
     */
    public static boolean hasOverlap(double[][] d) {
        for(int i=0;i<d.length;i++) {
            for(int j=i+1;j<d.length;j++) {
                boolean match=true;
                for(int k=0;k<d[ i ].length;k++) {
                    if (d[ i ][ k ]!=d[ j ][ k ]) {
                        match=false;
                        break;
                    }
                }
                if (match) return true;
            }
        }
        return false;
    }

    /**
    * Returns true if a1 and a2 have a common neighbour,
    * ie. they are in a three-membered ring if they are bonded.
    */

    public static boolean isStrainedCT(int a1, int a2, int[][] bat, int[][] ctab, int[][] btab) {
        // Looks for a neighbour of a1, other than a2, that is bonded to a2 in btab; with a1-a2
        // bonded, such a neighbour closes a three-membered ring.
        for(int i=0;i<ctab[ a1 ].length;i++) {
            int neighbor=ctab[ a1 ][ i ];
            if ((neighbor != a2) && (btab[ neighbor ][ a2 ]>=0)) return true;
        }
        return false;
    }



    /**
     * Checks whether the bond a1-a2 is part of a small ring
     * (up to seven atoms).
     */

    public static boolean isInSmallRing(int a1, int a2, int[][] bat, int[][] ctab, int[][] btab) {
        // Tries every path a0-a1-a2-a3 formed by extending the bond with one neighbour on each
        // side, excluding the bond's own atoms as the extension.
        for(int i=0;i<ctab[ a1 ].length;i++) {
            int a0=ctab[ a1 ][ i ];
            if (a0 != a2) {
                for(int j=0;j<ctab[ a2 ].length;j++) {
                    int a3=ctab[ a2 ][ j ];
                    if (a3 != a1) {
                        if (isInSmallRing(a0, a1, a2, a3, bat, ctab, btab)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The ring size follows from how the four-atom path a1-a2-a3-a4 closes: a1==a4 gives 3, a bond
     * a1-a4 gives 4, a common neighbour 5, a bridging bond 6, a bridging three-atom path 7. The
     * path bonds must exist, otherwise false.
     */
    public static boolean isInSmallRing(int a1, int a2, int a3, int a4, int[][] bat, int[][] ctab, int[][] btab) {
        if (btab[ a1 ][ a2 ]<0) return false;
        if (btab[ a2 ][ a3 ]<0) return false;
        if (btab[ a3 ][ a4 ]<0)return false;
        if (a1==a4) return true;
        if (btab[ a1 ][ a4 ]>=0) return true;

        // a1 and a4 have a common neighbour
        for(int i=0;i<ctab.length;i++) {
            // Any atom bonded to both a1 and a4 closes a five-atom ring.
            if ((btab[ i ][ a1 ]<0)||(btab[ i ][ a4 ]<0)) continue;
            else return true;
        }
        // a1 and a4 are connected through a bond
        for(int i=0;i<bat[0].length;i++) {
            int bia1=bat[ 0 ][ i ];
            int bia2=bat[ 1 ][ i ];
            // The bond a2-a3 of the path itself is skipped; any other bond with one end bonded to
            // a1 and the other to a4, in either orientation, closes a six-atom ring.
            if (((bia1==a2)&&(bia2==a3)||((bia2==a2)&&(bia1==a3)))) continue;
            if ((btab[ a1 ][ bia1 ]<0)||(btab[ a4 ][ bia2 ]<0)) {
                if  ((btab[ a4 ][ bia1 ]<0)||(btab[ a1 ][ bia2 ]<0)) continue;
                else return true;
            }
            else return true;
        }

        // a1 and a4 are connected through a path of three atoms

        for(int a6=0;a6<ctab.length;a6++) { // the middle atom
            // a6 is the middle of a three-atom bridge a7-a6-a5 with none of its atoms on the path;
            // i from 1 and j < i visit each unordered neighbour pair of a6 once, and both
            // orientations are tested.
            if ((a6==a1)||(a6==a2)||(a6==a3)||(a6==a4)) continue;
            for(int i=1;i<ctab[ a6 ].length;i++) {
                int a5= ctab[ a6 ][ i ];
                if ((a5==a1)||(a5==a2)||(a5==a3)||(a5==a4)) continue;
                for(int j=0;j<i;j++) {
                    int a7=ctab[ a6 ][ j ];
                    if ((a7==a1)||(a7==a2)||(a7==a3)||(a7==a4)) continue;
                    if ((btab[ a1 ][ a7 ]>=0)&&(btab[ a4 ][ a5 ]>=0)) return true;
                    if ((btab[ a1 ][ a5 ]>=0)&&(btab[ a4 ][ a7 ]>=0)) return true;
                }
            }
        }

        return false;
    }


    /**
     * Reads hybridization states already set by assignHybridizationStates and maps states 1-4 to
     * atomFlag bits 2, 4, 8 and 16 (s, sp, sp2, sp3); any other state sets bit 0, unknown.
     */
    private void fillAtomInfo(SelectionMolecule m) {
        a=m.getAtomCount();
        anum=new int[a];
        atomFlag=new int[a];
        coord=new double[a][3];
        grinv=new int [a];
        m.getGrinv(grinv,0);
        for(int i=0;i<a;i++) {
            anum[i]=m.getAtom(i).getAtno();
            atomFlag[i]=  (m.getAtom(i).getHybridizationState()==1)?2:
                                                                          ((m.getAtom(i).getHybridizationState()==2)?4:
                                                                          ((m.getAtom(i).getHybridizationState()==3)?8:
                                                                          ((m.getAtom(i).getHybridizationState()==4)?16:1)));
            coord[i][0]=m.getAtom(i).getX();
            coord[i][1]=m.getAtom(i).getY();
            coord[i][2]=m.getAtom(i).getZ();
        }
    }

    /**
     * Bond i's two atom indices are looked up in the selection; an atom not found there stops with
     * an exception.
     */
    public static int[][] constuctBat(SelectionMolecule m) {
        int[][] ret=new int[2][m.getBondCount()];
        for(int i=0;i<ret[0].length;i++) {
            ret[0][i]=m.indexOf(m.getBond(i).getAtom1());
            ret[1][i]=m.indexOf(m.getBond(i).getAtom2());
            if ((ret[0][i]<0)||(ret[1][i]<0)) throw new UnsupportedOperationException("Atom missing");
        }
        return ret;
    }

    /**
     * Builds the symmetric bond-index matrix; bond lists of different length are rejected.
     */
    public static int[][] constructBonds(int act, int[][] bat) {
        if (bat[0].length!=bat[1].length) throw new UnsupportedOperationException();
        int bct=bat[0].length;
        int[][] bonds=new int[act][act];
        for(int i=0;i<act;i++) {
            for(int j=0;j<act;j++) bonds[i][j]=-1;
        }
        for(int i=0;i<bct;i++) {
            bonds[bat[0][i]][bat[1][i]]=i;
            bonds[bat[1][i]][bat[0][i]]=i;
        }
        return bonds;
    }

    /**
     * Fills the bond data and converts the Beldetia bond types to the internal bit representation
     */

    private void fillBondInfo(SelectionMolecule m) {
        // atomFlag must already exist from fillAtomInfo, because the ligand-configuration bits are
        // ORed into it. Examples: 4 neighbours give 0x80, 5 give 0x100, 7 give 0x400, 9 give
        // 0x800.
        b=m.getBondCount();
        bdesc=new int[b];
        bat=constuctBat(m);
        ctab=m.getCtab();
        for(int i = 0; i < a; i++) {
            int l = ctab[i].length;
            if (l<= 4) atomFlag[i]|=0x80;
            else {
                if (l==5) atomFlag[i]|=0x100;
                else {
                    if (l==6) atomFlag[i]|=0x200;
                    else if (l<=8) atomFlag[i]|=0x400;
                    else {
                        atomFlag[i]|=0x800;
                    }
                }
            }
        }

        for(int i=0;i<b;i++) {
            // Bond types 1, 2, 3 and 4 become bits 1, 2, 4 and 8 (single, double, triple,
            // aromatic); every other type becomes 16, unknown.
            bdesc[i]=   (m.getBond(i).getType()==1)?1:
                                   ((m.getBond(i).getType()==2)?2:
                                   ((m.getBond(i).getType()==3)?4:
                                   ((m.getBond(i).getType()==4)?8:16)));
        }
        // Same search as in the fragment constructor: blist[at][j] receives the index of the bond
        // to ctab[at][j], and a mismatch between bat and ctab stops construction.
        blist=new int [ctab.length][];
        for(int i=0;i<blist.length;i++) blist[i]=new int[ctab[i].length];
        for(int i=0;i<b;i++) {
            for(int perm=0;perm<2;perm++) {
                int at1 = bat[1-perm][i];
                int at2 = bat[perm][i];
                int j=0;
                while ( (j<blist[at1].length) && (ctab[at1][j]!=at2) ) {
                    j++;
                }
                if (j==blist[at1].length) {
                    System.err.println("CRITICAL ERROR IN MOLECULE CONSISTENCE");
                    System.err.println("bat[ 0 ]: "+U.sel(bat[0]));
                    System.err.println("bat[ 1 ]: "+U.sel(bat[1]));
                    System.err.println("ctab: "+U.toString(ctab));
                    throw new UnsupportedOperationException();
                }
                blist [at1][j]=i;
            }
        }
        bonds=constructBonds(a,bat);
    }

    /**
     * Needs bdesc and bonds from fillBondInfo, since ring bits are ORed into bdesc through the
     * bonds matrix.
     */
    private void fillRingInfo(SelectionMolecule m, debugPrintout debug) {
        if (debug != null) debug.incLevel("Entering SSSR hack");
        SSSR=getHackedSSSR(m,debug);
        if (debug != null) debug.decLevel();

        cssr=m.getCSSR();

        ringflags=new int[SSSR.length];
        for(int i=0;i<SSSR.length;i++) {
            // Every ring bond gets the in-ring bit; rings up to six atoms also add the small-ring
            // bit and local ringflags bit 2 (printed as SMALL), seven to nine atoms the
            // medium-ring bit. A ten-atom ring only marks in-ring.
            int flag=myMoleculeConstants.B_R_INRING;
            if (SSSR[i].length<=6) {
                flag=flag|myMoleculeConstants.B_R_INSMALLRING;
                ringflags[i]|=2;
            } else if (SSSR[i].length<=9) flag=flag|myMoleculeConstants.B_R_INMEDIUMRING;
            for(int j=0;j<SSSR[i].length;j++) {
                int bi=bonds[SSSR[i][j]][SSSR[i][(j+1)%(SSSR[i].length)]];
                if (bi >= 0) bdesc[bi]=bdesc[bi]|flag;
            }
        }
        // rings having only aromatic bonds are aromatic
        for(int i=0;i<SSSR.length;i++) {
            boolean aromatic=true;
            for(int j=0;j<SSSR[i].length;j++) {
                if (!isSet(bdesc[bonds[SSSR[i][j==0?(SSSR[i].length-1):(j-1)]][SSSR[i][j]]],8)) {
                    aromatic=false;
                    break;
                }
            }
            if (aromatic) ringflags[i]=ringflags[i] | myMoleculeConstants.R_AROMATIC;
        }
    }

    /**
     * Only the first fragment returned by findFrags is used, with the global debug output.
     */
    public myMolecule(Molecule mol, CleanSettings settings) {
        this(mol.findFrags()[0],CleanArgs.getDebug(), settings);
    }

    /**
     * constructor for the internal physical representation.
     */

    public myMolecule(SelectionMolecule mol, debugPrintout debug, CleanSettings settings) {
        // Input coordinates are kept for debug images only when the option is on; any two atoms at
        // exactly the same position discard them.
        if (CleanArgs.OPT_DEBUG_USEORIGCOORDINATES) {
            coordinatesFromOrig=new double[ mol.getAtomCount() ][ 3 ];
            for(int i=0;i<coordinatesFromOrig.length;i++) {
                MolAtom ma=mol.getAtom(i);
                coordinatesFromOrig[ i ][ 0 ]=ma.getX();
                coordinatesFromOrig[ i ][ 1 ]=ma.getY();
                coordinatesFromOrig[ i ][ 2 ]=ma.getZ();
            }
            if (hasOverlap(coordinatesFromOrig)) coordinatesFromOrig=null;
        }
        if (debug != null) debug.incLevel("myMolecule constructor");
        originalM=mol;

        // bond types 0, 5 and 6 are replaced by single bonds

        for(int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            int bType = bond.getType();
            if (bType == 0 || bType == 6 || bType == 5) bType = 1;
            bond.setType(bType);
        }
        // Aromatization runs on the input molecule; the stopper only records how long it took.
        aromaTimer=new Stopper();
        mol.aromatize(true);
        aromaTimer.stop();

        // The order matters: hybridization must be set before fillAtomInfo reads it, atomFlag must
        // exist before fillBondInfo ORs into it, bonds before ring bits, SSSR before ring
        // associations, cssr before the WishGroup, and blen before forced angles.
        assignHybridizationStates(mol);
        fillAtomInfo(mol);
        fillBondInfo(mol);
        fillRingInfo(mol,debug);
        assignRingDerivedInfos();
        assignDreidingLengths(debug,settings);
        assignForcedAngles(debug,settings);
        // collect fused ring sets
        int proj[]=new int [a];
        for(int i=0;i<proj.length;i++) proj[ i ]=-1;
        boolean ringFlag[]=new boolean[SSSR.length];
        for(int i=0;i<ringFlag.length;i++) ringFlag[ i ]=false;
        int nextID=0;
        for(int i=0;i<SSSR.length;i++) {
            if (!ringFlag[ i ]) {
                ringFlag[ i ]=true;
                for(int j=0;j<SSSR[ i ].length;j++) {
                    proj[ SSSR[ i ][ j ] ]=nextID;
                }
                boolean go=true;
                while (go) {
                    go=false;
                    for(int j=0;j<SSSR.length;j++) {
                        if (!ringFlag[ j ]) {
                            boolean ok=false;
                            for(int k=0;k<SSSR[ j ].length;k++) {
                                if (proj[ SSSR[ j ][ k ] ]!=-1) {
                                    ok=true; go=true;
                                }
                            }
                            if (ok) {
                                ringFlag[ j ]=true;
                                for(int k=0;k<SSSR[ j ].length;k++) {
                                    proj[ SSSR[ j ][ k ] ]=nextID;
                                }
                            }
                        }
                    }
                }
                nextID++;
            }
        }
        // A ring's set is read from the projection of its first atom; each ring lies wholly in one
        // set, so any atom would do.
        ringSet=new int[nextID][];
        for(int i=0;i<nextID;i++) {
            int c=0;
            for(int j=0;j<SSSR.length;j++) {
                if (proj[ SSSR[ j ][ 0 ] ]==i) c++;
            }
            ringSet[ i ]=new int[c];
            c=0;
            for(int j=0;j<SSSR.length;j++) {
                if (proj[ SSSR[ j ][ 0 ] ]==i) {
                    ringSet[ i ][ c ]=j;
                    c++;
                }
            }
        }
        // These steps need the finished ring data: orphan aromatic rings use bondToRing,
        // classification sets bits 12-13, and ligand permutations call getBangl, which depends on
        // both the classification bits and the forced angles.
        assignOrphanAromaRings();
        assignAtomClassification();
        assignHOPLigandPermutations(debug);
        if (debug != null) debug.decLevel();
    }

  /**
   * Equilibrium bond lengths taken from an Opt3D.Dreiding force field built on this object's
   * descriptors, one value per bond in bond order.
   */
  private void assignOldDreidingLengths(debugPrintout debug) {
        if( debug!=null ) debug.incLevel("Invoke Dreiding constructor");
        fillDreidingDescriptors();
        Opt3D.Dreiding ffield=new Opt3D.Dreiding(this,debug);
        if( debug!=null ) debug.decLevel();
        blen=new double[ b ];
        for(int i=0;i<b;i++) {
            int a1 = bat[0][i];
            int a2 = bat[1][i];
            double dlen = ffield.getEquilibriumBondLength(a1,a2);
            blen[ i ]=dlen;
        }
    }


    /**
     * Built once by getWishGroup and reused; settings passed on later calls are ignored.
     */
    private WishGroup wg=null;

    /**
     * The WishGroup is constructed from the bond arrays, cssr and the force field, so fillRingInfo
     * must have run before the first call.
     */
    public WishGroup getWishGroup(CleanSettings settings) {
        if (wg==null) {
            VerbosePrinter vp=null;
            if (settings!=null) vp=settings.getVerbosePrinter("Construct wg");
            wg=new WishGroup(bat,ctab,bonds,cssr,getForceField(settings),vp);
            if (vp != null) vp.close();
        }
        return wg;
    }

    private ForceField ff=null;

    /**
     * Built once, from a copy of the original molecule, and reused. Null settings are replaced by
     * a default CleanSettings; angle settings given in degrees are converted to radians.
     */
    public ForceField getForceField(CleanSettings settings) {
        if (ff==null) {
            if (settings==null) settings=new CleanSettings(null, null);
            Dreiding dd=new Dreiding(getOriginalMolCopy(), false, settings.getMMDiagnosticObserver());
            ff=dd;
            int angleterm=0;
            // One non-linear angle term bit is chosen by the settings, and the linear cosine bit
            // can be added on top.
            if  (settings.getForcefieldNonLinAngleMethod() == CleanSettings.FORCEFIELD_ANGLE_QUADTERM) angleterm|=Dreiding.ANGLE_QUAD;
            else if  (settings.getForcefieldNonLinAngleMethod() == CleanSettings.FORCEFIELD_ANGLE_MQUADTERM) angleterm|=Dreiding.ANGLE_MQUAD;
            else if  (settings.getForcefieldNonLinAngleMethod() == CleanSettings.FORCEFIELD_ANGLE_COSTERM) angleterm|=Dreiding.ANGLE_COS;
            if  (settings.getForcefieldLinAngleMethod() == CleanSettings.FORCEFIELD_ANGLE_COSTERM) angleterm|=Dreiding.ANGLE_LINEAR_COS;
            dd.setAngleTreatment(angleterm);
            dd.setAngleLimitForZeroDerivate(settings.getForceFieldAngleDf()*Math.PI/180);
            dd.setAngleLowerInterval(settings.getForceFieldAngleLowerInterval()*Math.PI/180);
            // -1 switches downscaling off; the quadratic method sets the limit angle from the
            // settings.
            switch (settings.getForceFieldDihedralDSMethod()) {
                case CleanSettings.FORCEFIELD_DIHEDRAL_DOWNSCALE_NONE: {
                    ff.setAngleScaleAtDihedralsLimit(-1);
                    break;
                }
                case CleanSettings.FORCEFIELD_DIHEDRAL_DOWNSCALE_QUAD: {
                    ff.setAngleScaleAtDihedralsLimit(settings.getForceFieldDihedralDSAngle()*Math.PI/180);
                    break;
                }
            }
            boolean invmqt=settings.getForceFieldInversionMethod() == CleanSettings.FORCEFIELD_INVERSION_MQUADTERM;
            dd.setUseCorrectedInversionForm(invmqt);

            switch (settings.getForceFieldInversionDSMethod()) {
                case CleanSettings.FORCEFIELD_INVERSION_DOWNSCALE_NONE: {
                    ff.setAngleScaleAtInversionLimit(-1);
                    break;
                }
                case CleanSettings.FORCEFIELD_INVERSION_DOWNSCALE_QUAD: {
                    ff.setAngleScaleAtInversionLimit(settings.getForceFieldInversionDSAngle()*Math.PI/180);
                    break;
                }
            }
            if (settings.getForceFieldDisableComponent()!=null) {
                ff.disableEnergyComponent(settings.getForceFieldDisableComponent());
            }
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Constructing FF angleterm="+angleterm+" invmqt="+invmqt, ff.toString());
        }
        return ff;
    }

    /**
     * blen comes from the WishGroup, which also caches it for assignForcedAngles.
     */
    private void assignDreidingLengths(debugPrintout debug, CleanSettings settings) {
        WishGroup wgr=getWishGroup(settings);
        blen=wgr.getBlen();
    }


  /**
   * Marks the rings of aromatic bonds not covered by any aromatic ring as aromatic
   * if all of their atoms are sp2.
   */
  void assignOrphanAromaRings() {
      // Aromatic bonds start as orphans and lose that mark when they lie on a ring already flagged
      // aromatic.
      boolean[] orphan=new boolean[ b ];
      for(int i=0;i<b;i++) {
          if (isSet(bdesc[ i ],8)) {
              orphan[ i ]=true;
          }
      }
      for(int i=0;i<SSSR.length;i++) {
          if ((ringflags[ i ]&myMoleculeConstants.R_AROMATIC)!=0) {
              for(int j=0;j<SSSR[ i ].length;j++) {
                  int at1=SSSR[ i ][ j ];
                  int at2=SSSR[ i ][ (j+1)%SSSR[ i ].length ];
                  orphan[ bonds[ at1 ][ at2 ] ]=false;
              }
          }
      }
      for(int i=0;i<b;i++) {
      }
      // For each remaining orphan bond, every SSSR ring containing it becomes aromatic when all
      // its atoms carry the sp2 bit.
      for(int i=0;i<b;i++) {
          if (orphan[ i ]) {
              for(int j=0;j<bondToRing[ i ].length;j++) {
                  boolean allSP2=true;
                  int ri=bondToRing[ i ][ j ];
                  for(int k=0;k<SSSR[ ri ].length;k++) {
                      if (!isHybSP2(SSSR[ ri ][ k ])) allSP2=false;
                  }
                  if (allSP2) ringflags[ ri ]|=myMoleculeConstants.R_AROMATIC;
              }
          }
      }
  }

    /**
     * Assigns hybridization states to the atoms that have none.<BR>
     * Atoms of aromatic bonds get sp2, atoms of triple bonds sp, atoms of double bonds
     * sp2 (sp if the atom has two double bonds), all other atoms sp3.<BR>
     * sp3 N and O atoms bonded to an sp2 carbon that has a double bond to an sp2 oxygen
     * become sp2. S atoms with three ligands, one double and two single bonds become sp3.
     */


    public static void assignHybridizationStates(SelectionMolecule m) {
        // Only atoms still at state 0 are set. States follow fillAtomInfo's mapping: 2 sp, 3 sp2,
        // 4 sp3. Bonds are visited in index order, so an atom takes the state of its first
        // aromatic, triple or double bond met.
        int me=m.getEdgeCount();
        int mn=m.getNodeCount();
        for(int i = 0; i<me; i++) {
            MolBond b=m.getBond(i);
            if (b.getType()==4) {
                MolAtom a1=(MolAtom) b.getNode1();
                MolAtom a2=(MolAtom) b.getNode2();
                if (a1.getHybridizationState()==0) a1.setHybridizationState(3);
                if (a2.getHybridizationState()==0) a2.setHybridizationState(3);
            }
            if (b.getType()==3) {
                MolAtom a1=(MolAtom) b.getNode1();
                MolAtom a2=(MolAtom) b.getNode2();
                if (a1.getHybridizationState()==0) a1.setHybridizationState(2);
                if (a2.getHybridizationState()==0) a2.setHybridizationState(2);
            }
            if (b.getType()==2) {
                MolAtom a1=(MolAtom) b.getNode1();
                MolAtom a2=(MolAtom) b.getNode2();
                // An atom with exactly two double bonds (as the centre of C=C=C) becomes sp; one
                // double bond gives sp2.
                if (a1.getHybridizationState()==0) {
                    if (has2doubleBond(a1)) a1.setHybridizationState(2);
                    else a1.setHybridizationState(3);
                }
                if (a2.getHybridizationState()==0) {
                    if (has2doubleBond(a2)) a2.setHybridizationState(2);
                    else a2.setHybridizationState(3);
                }
            }
        }
        // Atoms not reached through any aromatic, triple or double bond become sp3.
        for(int i = 0; i<mn; i++) {
            MolAtom atom = m.getAtom(i);
            if (atom.getHybridizationState() == 0) {
                atom.setHybridizationState(4); // SP3
            }
        }
        // An sp3 N or O bonded to an sp2 carbon that has a double bond to an sp2 oxygen becomes
        // sp2; for C(=O)-N this turns the nitrogen sp2.
        int[][] ctab=m.getCtab();
        for(int i=0;i<mn;i++) {
            MolAtom a1=(MolAtom) m.getNode(i);
            int an1=a1.getAtno();
            if ((a1.getHybridizationState()==4) // SP3
                                        &&
                ((an1==7)||(an1==8))) // N,O
            {
                for(int j=0;j<ctab[i].length;j++) {
                    int a2i=ctab[i][j];
                    MolAtom a2=(MolAtom) m.getNode(a2i);
                    int an2=a2.getAtno();
                    if ((a2.getHybridizationState()==3 /*SP2*/) &&
                           (an2==6)                    // C
                           )
                    {
                        // check the other ends of the double bonds of a2
                        int a2bondcount=a2.getBondCount();
                        for(int k=0;k<a2bondcount;k++) {
                            MolBond a2a3b=a2.getBond(k);
                            if (a2a3b.getType()==2) {
                                MolAtom a3=null;
                                if (a2a3b.getAtom1()==a2) a3=a2a3b.getAtom2();
                                else {
                                    if (a2a3b.getAtom2()==a2) a3=a2a3b.getAtom1();
                                    else {
                                        System.err.println("Consystency error in SelectionMolecule");
                                    }
                                }
                                if (a3!=null) {
                                    int an3=a3.getAtno();
                                    if ((a3.getHybridizationState()==3 /*SP2*/)
                                                      &&
                                        (an3==8) // O
                                       )
                                    {
                                        a1.setHybridizationState(3);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A non-sp3 sulfur with three ligands, one double and two single bonds, is set to sp3; its
        // first three bonds are read, matching the three-neighbour test.
        for(int i=0;i<mn;i++) {
            MolAtom a1=(MolAtom) m.getNode(i);
            int an1=a1.getAtno();

            // sulfur with one double and two single bonds
            if ((a1.getHybridizationState()!=4)
                                  &&
                (an1==16)
                                  &&
                (ctab[i].length==3)
                     ) {
                int dbnc=0;
                int sbnc=0;
                int obnc=0;
                for(int j=0;j<3;j++) {
                    MolBond bj=a1.getBond(j);
                    int bjt=bj.getType();
                    if (bjt==1) sbnc++;
                    else {
                        if (bjt==2) dbnc++;
                        else obnc++;
                    }
                }
                if ((dbnc==1)&&(sbnc==2)&&(obnc==0)) a1.setHybridizationState(4); // sp3
            }
        }
    }

    /**
     * Counts the ring ligand pairs whose ideal angle exceeds 130 degrees, i.e. pairs placed trans
     * under the current ligand permutation, since getBangl reads the permutation through
     * getLigandNumber.
     */
    int countOpposites(int at, int[][] shrlp) {
        if (shrlp==null) return 0;
        int ret=0;
        for(int i=0;i<shrlp.length;i++) {
            double angl=getBangl(shrlp[ i ][ 0 ],at,shrlp[ i ][ 1 ]);
            if (angl>130d) ret++;
        }
        return ret;
    }

    /**
     * For each atom with more than four ligands in a ring smaller than seven atoms, searches
     * ligand permutations that place fewer ring neighbour pairs trans.
     */
    void assignHOPLigandPermutations(debugPrintout debug) {
        if (debug != null) debug.printBC("Assign ligand permutations for HOP ligands");
        for(int at=0;at<a;at++) {
            int[][] shrlp=null; // ligand pairs of the small rings of the atom: [pair][0=next, 1=previous ring atom]
            int lct=getLigands(at);
            if (lct>4) {
                if (debug != null) debug.printB("Atom "+at+" has "+lct+" ligands");
                if ((atomToRing != null)&&(atomToRing[ at ]!= null)&&(atomToRing[ at ].length>0)) {
                    // there are ring atoms present
                    int srct=0;
                    for(int i=0;i<atomToRing[ at ].length;i++) {
                        if (SSSR[ atomToRing[ at ][ i ] ].length<7) srct++;
                    }
                    if (srct>0) {
                        if (debug != null) debug.print("Small held ring count: "+srct);
                        shrlp=new int[srct][];
                        srct=0;
                        for(int i=0;i<atomToRing[ at ].length;i++) {
                            if (SSSR[ atomToRing[ at ][ i ] ].length<7) {
                                shrlp[ srct ]=new int[ 2 ];
                                shrlp[ srct ][ 0 ]=atomToRingNextP[ at ][ i ];
                                shrlp[ srct ][ 1 ]=atomToRingPrevP[ at ][ i ];
                                srct++;
                            }
                        }
                        if (debug != null) {
                            debug.println("Small held ring ligand pairs:");
                            for(int i=0;i<shrlp.length;i++) {
                                debug.println(shrlp[ i ][ 0 ]+"-"+shrlp[ i ][ 1 ]);
                            }
                        }
                        // The permutation row starts as the identity when none exists yet;
                        // countOpposites on it gives the starting score.
                        if (ligandPermutation==null) ligandPermutation=new int[ a ][ ];
                        if ((ligandPermutation[ at ]==null)||((ligandPermutation[ at ]).length==0)) {
                            ligandPermutation[ at ]=new int [lct];
                            for(int i=0;i<ligandPermutation[ at ].length;i++) ligandPermutation[ at ][ i ]=i;
                        }
                        int bestops=countOpposites(at,shrlp);
                        int[] bestprm=new int[ ligandPermutation[ at ].length ];
                        System.arraycopy(ligandPermutation[ at ],0,bestprm,0,bestprm.length);
                        if (debug != null) {
                            debug.println("Default permutation, ops="+bestops);
                            debug.printVector(bestprm);
                        }
                        // now make permutations
                        boolean go=true;
                        while (go) {
                            go=false;
                            if (bestops==0) break; // can't improve it
                            if (debug != null) debug.println("ops="+bestops+", look for better");
                            for(int i=0;i<(bestprm.length-1);i++) {
                                for(int j=i+1;j<(bestprm.length);j++) {
                                    System.arraycopy(bestprm,0,ligandPermutation[ at ],0,bestprm.length);
                                    int k=ligandPermutation[ at ][ i ];
                                    ligandPermutation[ at ][ i ]=ligandPermutation[ at ][ j ];
                                    ligandPermutation[ at ][ j ]=k;
                                    int ops=countOpposites(at,shrlp);
                                    if (debug != null) {
                                        debug.println("ops="+ops);
                                        debug.printVector(ligandPermutation[ at ]);
                                    }
                                    if (ops<bestops) {
                                        bestops=ops;
                                        System.arraycopy(ligandPermutation[ at ],0,bestprm,0,bestprm.length);
                                        go=true;
                                        break;
                                    }
                                }
                                if (go) break; // restart from the better permutation
                            }
                            if ((debug != null) && go) {
                                debug.println("New, better permutation, ops="+bestops);
                                debug.printVector(ligandPermutation[ at ]);
                            }
                        }
                    }
                }
            }
        }
    }

  /**
   * Assigns forced angle values to three-membered rings, to small rings whose atoms
   * share a common ligand (ferrocene-like substructures), and to the angles
   * between two such rings at their common ligand.
   */


    void assignForcedAngles(debugPrintout debug, CleanSettings settings) {
        // Called for its side effect: the WishGroup is built if needed, and blen, read below, must
        // already be filled.
        getWishGroup(settings);
        if (debug != null) debug.printBC("Assign forced angles");
        Vector triples=new Vector();
        Vector angles=new Vector();
        boolean hasForced=false;
        if (SSSR!=null) {
            if (debug != null) debug.printB("Look for ring triangles");
            // Each three-membered ring gets a forced angle at each of its atoms, from the law of
            // cosines with the bond lengths. Equal lengths give (l*l)/(2*l*l) = 0.5, i.e. 60
            // degrees.
            for(int i=0;i<SSSR.length;i++) {
                if (SSSR[ i ].length==3) {
                    for(int j=0;j<3;j++) {
                        int a0=SSSR[ i ][ j ];
                        int a1=SSSR[ i ][ (j+1)%3 ];
                        int a2=SSSR[ i ][ (j+2)%3 ];
                        // angle from the bond lengths (law of cosines)
                        double l01=blen[ bonds[ a0 ][ a1 ] ];
                        double l12=blen[ bonds[ a1 ][ a2 ] ];
                        double l20=blen[ bonds[ a2 ][ a0 ] ];
                        double cos_num=-M.sqr(l20)+M.sqr(l01)+M.sqr(l12);
                        double cos_den=2*l01*l12;
                        // 60 degrees stays when the denominator is zero or the cosine falls
                        // outside [-1, 1], so acos never gets an invalid argument.
                        double val=60d;
                        if (cos_den!=0.0) {
                            double cosval=cos_num/cos_den;
                            // protect arcus-cos
                            if ((cosval>=-1d) && (cosval<=1d)) {
                                val=Math.acos(cosval)*180.0/Math.PI;
                            }
                        }
                        // Triples are stored with the smaller outer atom first, the same order
                        // getBangl uses for lookup.
                        if (a0<a2) {
                            triples.add(new int[]{a0,a1,a2});
                        }
                        else {
                            triples.add(new int[]{a2,a1,a0});
                        }
                        angles.add(new Double(val));
                        hasForced=true;
                    }
                }
            }

            // small rings whose atoms all share a common ligand
            if (debug != null) debug.printB("Look for ferrocene like substructures");
            Vector ferrorings=new Vector();
            Vector ferroringAtoms=new Vector();
            // Rings under seven atoms: start from the neighbours of the first ring atom and strike
            // out every candidate that is not a neighbour of each other ring atom; what remains is
            // a ligand common to the whole ring.
            for(int i=0;i<SSSR.length;i++) {
                if (SSSR[ i ].length<7) {
                    int ra0=SSSR[ i ][ 0 ];
                    int[] ns=new int[ ctab[ ra0 ].length ];
                    for(int j=0;j<ctab[ ra0 ].length;j++) {
                        ns[ j ]=ctab[ ra0 ][ j ];
                    }
                    for(int j=1;j<SSSR[ i ].length;j++) {
                        int ra=SSSR[ i ][ j ];
                        for(int k=0;k<ns.length;k++) {
                            if (ns[ k ]!=-1) {
                                // Is this ns[ k ] still neighbour of this ring atom?
                                boolean found=false;
                                for(int l=0;l<ctab[ ra ].length;l++) {
                                    if (ns[ k ]==ctab[ ra ][ l ]) {
                                        found=true;
                                        break;
                                    }
                                }
                                if (!found) ns[ k ]=-1;
                            }
                        }
                    }
                    int commons=0;
                    for(int j=0;j<ns.length;j++) {
                        if (ns[ j ]!=-1) commons++;
                    }
                    // Found at least one...
                    if (commons!=0) {
                        ferrorings.add(new Integer(i));
                        int[] fra=new int[commons];
                        int frai=0;
                        for(int k=0;k<ns.length;k++) {
                            if (ns[ k ]!=-1)  fra[ frai++ ]=ns[ k ];
                        }
                        ferroringAtoms.add(fra);
                        if (debug != null) debug.println("Found "+commons+" common ligand");
                        // Such rings get the regular polygon angle at every ring atom: a five-ring
                        // gives 180-72 = 108, a six-ring 120.
                        double rba=180-360/SSSR[ i ].length;
                        if (debug != null) debug.println("New bond angle in ring="+rba);
                        for(int j=0;j<SSSR[ i ].length;j++) {
                            int a0=SSSR[ i ][ j ];
                            int a1=SSSR[ i ][ (j+1)%SSSR[ i ].length ];
                            int a2=SSSR[ i ][ (j+2)%SSSR[ i ].length ];
                            int[] ni=null;
                            if (a0<a2) {
                                ni=new int[]{a0,a1,a2};
                            }
                            else {
                                ni=new int[]{a2,a1,a0};
                            }
                            boolean doNotAdd=false;
                            // A triple already present, e.g. from a three-membered ring, keeps its
                            // earlier value.
                            for(int k=0;k<triples.size();k++) {
                                int[] ia=(int[]) triples.get(k);
                                if ((ia[ 0 ]==ni[ 0 ])&&((ia[ 1 ]==ni[ 1 ]))&&((ia[ 2 ]==ni[ 2 ]))) {
                                    doNotAdd=true;
                                }
                            }
                            if (!doNotAdd) {
                                triples.add(ni);
                                angles.add(new Double(rba));
                                hasForced=true;
                            }
                        }
                    }
                }
            }

            // For two such rings sharing a common ligand, every ring-atom pair across the rings
            // gets 109 degrees at that ligand; when several ligands are shared, the last one found
            // is used.
            for(int i=0;i<ferrorings.size()-1;i++) {
                // Are there two rings with common atoms?
                int r1=((Integer)ferrorings.get(i)).intValue();
                int[] r1f=(int[]) ferroringAtoms.get(i);
                for(int j=i+1;j<ferrorings.size();j++) {
                    int r2=((Integer)ferrorings.get(j)).intValue();
                    int[] r2f=(int[]) ferroringAtoms.get(j);

                    boolean hascommon=false;
                    int commona=-1;
                    for(int k=0;k<r1f.length;k++) {
                        for(int l=0;l<r2f.length;l++) {
                            if (r1f[ k ]==r2f[ l ]) {
                                hascommon=true;
                                commona=r1f[ k ];
                            }
                        }
                    }
                    if (hascommon) {
                        // angles between all atoms of the two rings at the common atom
                        for(int k=0;k<SSSR[ r1 ].length;k++) {
                            for(int l=0;l<SSSR[ r2 ].length;l++) {
                                int a0=SSSR[ r1 ][ k ];
                                int a1=commona;
                                int a2=SSSR[ r2 ][ l ];
                                int[] ni=null;
                                if (a0<a2) {
                                    ni=new int[]{a0,a1,a2};
                                }
                                else {
                                    ni=new int[]{a2,a1,a0};
                                }
                                boolean doNotAdd=false;
                                for(int m=0;m<triples.size();m++) {
                                    int[] ia=(int[]) triples.get(m);
                                    if ((ia[ 0 ]==ni[ 0 ])&&((ia[ 1 ]==ni[ 1 ]))&&((ia[ 2 ]==ni[ 2 ]))) {
                                        doNotAdd=true;
                                    }
                                }
                                if (!doNotAdd) {
                                    triples.add(ni);
                                    angles.add(new Double(109d));
                                    hasForced=true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Packs the triples per apex atom: count per apex, allocate rows, reset the counters, then
        // fill in triple order so values and outer atoms stay parallel.
        if (hasForced) {
            forcedAngleValue=new double[ a ][];
            forcedAngleA0=new int[ a ][];
            forcedAngleA2=new int[ a ][];
            int[] ct=new int[ a ];
            for(int i=0;i<triples.size();i++) {
                int[] atoms=(int[]) triples.get(i);
                ct[ atoms[ 1 ] ]++;
            }
            for(int i=0;i<a;i++) {
                if (ct[ i ]!=0) {
                    forcedAngleValue[ i ]=new double[ ct[ i ] ];
                    forcedAngleA0[ i ]=new int[ ct[ i ] ];
                    forcedAngleA2[ i ]=new int[ ct[ i ] ];
                    ct[ i ]=0;
                }
            }
            for(int i=0;i<triples.size();i++) {
                int[] atoms=(int[]) triples.get(i);
                double val=((Double)angles.get(i)).doubleValue();
                forcedAngleValue[ atoms[ 1 ] ][ ct[ atoms[ 1 ] ] ]=val;
                forcedAngleA0[ atoms[ 1 ] ][ ct[ atoms[ 1 ] ] ]=atoms[ 0 ];
                forcedAngleA2[ atoms[ 1 ] ][ ct[ atoms[ 1 ] ] ]=atoms[ 2 ];
                ct[ atoms[ 1 ] ]++;
            }
        }
    }

    /**
     * Fills the atom to ring and bond to ring associations.
     */

    void assignRingDerivedInfos() {
        // Counts ring memberships per atom to size the rows, then fills each row with the ring
        // index and the ring's next and previous atom; tmppoi is the per-atom fill position.
        rings=new int [a];
        atomToRing=new int[a][];
        atomToRingNextP=new int[a][];
        atomToRingPrevP=new int[a][];
        for(int i=0;i<SSSR.length;i++) {
            for(int j=0;j<SSSR[i].length;j++) {
               rings[SSSR[i][j]]++;
            }
        }
        for(int i=0;i<a;i++) {
           atomToRing[i]=new int[rings[i]];
           atomToRingNextP[i]=new int[rings[i]];
           atomToRingPrevP[i]=new int[rings[i]];
        }
        int[] tmppoi=new int[a];
        for(int i=0;i<SSSR.length;i++) {
            for(int j=0;j<SSSR[i].length;j++) {
                int ai=SSSR[i][j];
                // Neighbours wrap around the cyclic ring sequence, so the first atom's previous
                // atom is the last one.
                int aP=SSSR[i][(j-1<0)?(SSSR[i].length-1):(j-1)];
                int aN=SSSR[i][(j+1==SSSR[i].length)?0:(j+1)];
                atomToRing[ai][tmppoi[ai]]=i;
                atomToRingNextP[ai][tmppoi[ai]]=aN;
                atomToRingPrevP[ai][tmppoi[ai]]=aP;
                tmppoi[ai]++;
            }
        }

        // Same count-then-fill scheme for bonds, using the bonds matrix for each consecutive pair
        // including the closing bond.
        tmppoi=new int[b];

        // Bond based stuff:
        // how many rings contain a bond?
        for(int i=0;i<SSSR.length;i++) {
            for(int j=0;j<SSSR[i].length;j++) {
                int a1=SSSR[i][j];
                int a2=SSSR[i][(j+1)%SSSR[i].length];
                tmppoi[bonds[a1][a2]]++;
            }
        }
        // arrays for ring association
        bondToRing=new int[b][];
        for(int k=0;k<b;k++) {
            bondToRing[k]=new int[tmppoi[k]];
            tmppoi[k]=0;
        }
        // fill array for ring association
        for(int i=0;i<SSSR.length;i++) {
            for(int j=0;j<SSSR[i].length;j++) {
                int a1=SSSR[i][j];
                int a2=SSSR[i][(j+1)%SSSR[i].length];
                int bi=bonds[a1][a2];
                bondToRing[bi][tmppoi[bi]]=i;
                tmppoi[bi]++;
            }
        }
    }

    /**
     * Peels chains inward from their free ends. An unclassified atom becomes a chain atom when at
     * most one neighbour is not a chain atom and the largest step number among its chain
     * neighbours equals the current round; it gets that number plus one. Ring atoms are fixed
     * first, and whatever is left at the end is inter-ring backbone.
     */
    void assignAtomClassification(debugPrintout debug) {
        // Debug output is dropped when it would not print anyway.
        if ((debug != null)&&!debug.getWillPrint()) debug=null;
        if (debug != null) debug.println("Entering assignAtomClassification()");
        int[] atomflag=new int[a];
        int[] atomparam=new int[a];

        // Atom classification:
        // value 0 = not classified
        // value 1 = classified as chain
        // value 2 = classified as ring (ie. member of SSSR)
        // value 3 = classified as inter-ring backbone


            for(int i=0;i<SSSR.length;i++) {
                for(int j=0;j<SSSR[i].length;j++) {
                    atomflag[SSSR[i][j]]=2; //the rings
                }
            }



        boolean go=true;
        int catomparam=0; //current atom param
        while (go) {
            go=false;
            for(int i = 0; i < a; i++) {
                if (atomflag[i]==0) {
                    // count the non-chain neighbours and the max parameter among the chain neighbours
                    int nonchainneighbor=0;
                    int maxatomparam=0;
                    for(int j=0;j<ctab[i].length;j++) {
                        int a0=ctab[i][j];
                        if (atomflag[a0]!=1) nonchainneighbor++;
                        else maxatomparam=Math.max(maxatomparam,atomparam[a0]);
                    }
                    // Example chain A-B-C hanging on a ring: round 0 makes A chain with 1; B waits
                    // until round 1 and gets 2; C becomes chain in round 2 with 3. An atom without
                    // neighbours becomes chain in round 0. The loop ends after a round with no new
                    // chain atom.
                    if ((nonchainneighbor<=1)&&(maxatomparam==catomparam)) {
                        atomflag[i]=1;
                        atomparam[i]=maxatomparam+1;
                        chainCenterCandidate=i;
                        go=true;
                    }
                }
            }
            catomparam++;
        }
        // Atoms never reached by the peeling, e.g. those linking two rings, become inter-ring
        // backbone.
        for(int i=0;i<a;i++) {
            if (atomflag[i]==0)  {
                atomflag[i]=3;// neither chain nor ring atom: inter-ring backbone
            }
        }
        for(int i=0;i<a;i++) {
            int j=0; //bits
            switch (atomflag[i]) {
                case 1: {
                    j=4096;
                    break;
                }
                case 2: {
                    j=8192;
                    break;
                }
                case 3: {
                    j=12288;
                    break;
                }
            }
            // Only bits 12-13 are replaced (4096 chain, 8192 ring, 12288 backbone); hybridization
            // and ligand-configuration bits are kept.
            atomFlag[i]=(atomFlag[i] & ~0x3000)|j;
        }
        if (debug != null) {
            debug.println("Atom classification done");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC("No");
            debug.TprintBC("Flag");
            debug.TprintBC("Type");
            for(int i=0;i<a;i++) {
                debug.Trow();
                debug.TprintBC(""+i);
                int flag=atomFlag[i]&0x3000;

                debug.TprintC(""+flag);
                switch (flag) {
                    case 4096:
                        debug.TprintC("Chain atom");
                        break;
                    case 8192:
                        debug.TprintC("Ring atom");
                        break;
                    case 12288:
                        debug.TprintC("Inter-ring backbone atom");
                        break;
                }
            }
        }
    }

    void assignAtomClassification() { assignAtomClassification(null); }

    /**
     * Returns true if all bits of flag are set in value.
     */

    public static boolean isSet(int value, int flag) {
        // Example: isSet(0x0A, 8) is true, isSet(0x0A, 12) false because bit 4 is missing; a flag
        // of 0 is always true.
        return (value&flag)==flag;
    }


    /**
     * True only for exactly two double bonds; one or three gives false.
     */
    static boolean has2doubleBond(MolAtom atom) {
        int doublebonds=0;
        for(int i=0;i<atom.getEdgeCount();i++) {
            MolBond b=(MolBond) atom.getEdge(i);
            if (b.getType()==2) doublebonds++;
        }
        return doublebonds==2;
    }



    /**
     * Hybridization tests read the bits set in fillAtomInfo; the two-atom bond tests go through
     * getBond, so the atoms must be bonded, since -1 is not a valid bdesc index.
     */
    public boolean isHybS(int n) { return isSet(atomFlag[n],2);}
    public boolean isHybSP(int n) { return isSet(atomFlag[n],4);}
    public boolean isHybSP2(int n) { return isSet(atomFlag[n],8);}
    public boolean isHybSP3(int n) { return isSet(atomFlag[n],16);}
    public boolean isSingle(int n) { return (bdesc[n] & 1) != 0; }
    public boolean isSingle(int a0, int a1) { return isSingle(getBond(a0,a1)); }
    public boolean isDouble(int n) { return (bdesc[n] & 2) != 0; }
    public boolean isDouble(int a0, int a1) { return isDouble(getBond(a0,a1)); }
    public boolean isTriple(int n) { return (bdesc[n] & 4) != 0; }
    public boolean isTriple(int a0, int a1) { return isTriple(getBond(a0,a1)); }
    public boolean isAromatic(int n) { return (bdesc[n] & 8) != 0; }
    public boolean isAromatic(int a0, int a1) { return isAromatic(getBond(a0,a1)); }

    // Helper methods
    public static void fillMoleculeCoordinates(Opt3D.MolCT mol, Molecule m) {
        // Copies coordinates atom by atom through the shared scratch buffer, matching MolCT atom i
        // to m's atom i; askCoordinates only fills the buffer once the scratch arrays exist.
        double[] mc=mol.getAtomCoordinateScratch();

        int[] anums=mol.getAtomNumbers();
        for(int i=0;i<anums.length;i++) {
            MolAtom atom=m.getAtom(i);
            mol.askCoordinates(i);
            atom.setXYZ(mc[ 0 ],mc[ 1 ],mc[ 2 ]);
        }
    }

    /**
     * Rebuilds a 3D Molecule from MolCT data: atoms in index order with scratch-buffer
     * coordinates, then bonds whose order codes map to flags 1-4; any other code leaves the bond
     * flags unset.
     */
    public static Molecule constructMolecule(Opt3D.MolCT mol) {
        Molecule m=new Molecule();
        int[] anums=mol.getAtomNumbers();
        double[] mc=mol.getAtomCoordinateScratch();

        for(int i=0;i<anums.length;i++) {
            MolAtom atom=new MolAtom(anums[ i ]);
            mol.askCoordinates(i);
            atom.setXYZ(mc[ 0 ],mc[ 1 ],mc[ 2 ]);
            m.add(atom);
        }
        m.setDim(3);
        int[] bat1=mol.getBAtom1();
        int[] bat2=mol.getBAtom2();
        int[] bor=mol.getBondOrders();
        for(int i=0;i<bat1.length;i++) {
            MolBond b=new MolBond(m.getAtom(bat1[ i ]),m.getAtom(bat2[ i ]));
            switch (bor[ i ]) {
                case BONDORDER_SINGLE: b.setFlags(0x01);
                break;
                case BONDORDER_DOUBLE: b.setFlags(0x02);
                break;
                case BONDORDER_TRIPLE: b.setFlags(0x03);
                break;
                case BONDORDER_AROMATIC: b.setFlags(0x04);
                break;
            }
            m.add(b);
        }
        return m;
    }

    /**
     * True only for a two-dimensional molecule in which no two atoms share both x and y.
     */
    public static boolean isMolecule2D(Molecule m) {
        if (m.getDim()!= 2) return false;
        for(int i=0;i<m.getAtomCount();i++) {
            MolAtom a1=m.getAtom(i);
            for(int j=i+1;j<m.getAtomCount();j++) {
                MolAtom a2=m.getAtom(j);
                if ((a1.getX()==a2.getX())&&(a1.getY()==a2.getY())) return false;
            }
        }
        return true;
    }




    /**
     * originalM_copy caches getOriginalMolCopy; originalM is the selection the main constructor
     * was built from, or null for a fragment.
     */
    Molecule originalM_copy=null;
    public SelectionMolecule originalM=null;

    /**
     * Made once: a clone of originalM when present, otherwise a Molecule rebuilt from this
     * object's arrays.
     */
    public Molecule getOriginalMolCopy() {
        if (originalM_copy==null) {
            Molecule m=new Molecule();
            if (originalM != null) originalM.clonecopy(m);
            else m=constructMolecule(this);
            originalM_copy=m;
        }
        return originalM_copy;
    }

    /**
     * The original input coordinates, kept if CleanArgs.OPT_DEBUG_USEORIGCOORDINATES is set
     * and no two atoms overlap.
     */

    double[][] coordinatesFromOrig=null;

    /**
     * Two dimensional copy of the molecule used for debug images.
     */


    Molecule originalM_2Dcleaned_copy=null;
    /**
     * Measures the aromatize call in the main constructor.
     */
    Stopper aromaTimer=null;

    /**
     * Made once. Saved input coordinates replace the positions when available; otherwise the copy
     * is cleaned in 2D unless it is already 2D with distinct atom positions.
     */
    public Molecule get2DCleanedCopy() {
        if (originalM_2Dcleaned_copy==null) {
            originalM_2Dcleaned_copy=new Molecule();
            originalM=null;
            if (originalM != null) originalM.clonecopy(originalM_2Dcleaned_copy);
            else originalM_2Dcleaned_copy=constructMolecule(this);
            if (coordinatesFromOrig!=null) {
                for(int i=0;i<coordinatesFromOrig.length;i++) {
                    MolAtom ma=originalM_2Dcleaned_copy.getAtom(i);
                    ma.setX(coordinatesFromOrig[ i ][ 0 ]);
                    ma.setY(coordinatesFromOrig[ i ][ 1 ]);
                    ma.setZ(coordinatesFromOrig[ i ][ 2 ]);
                }

            }
            else {
                if (!isMolecule2D(originalM_2Dcleaned_copy)) originalM_2Dcleaned_copy.clean(2,null);
            }
        }
        return originalM_2Dcleaned_copy;
    }

    /**
     * The file is written only on the first call; later calls return the same name.
     */
    String saved2Dmolfilename=null;
    public String get2DCleanedMolfileName() {
        if (saved2Dmolfilename==null) {
            Molecule m=get2DCleanedCopy();
            saved2Dmolfilename=Tracer.getNewID()+".sdf";
            writeMolecule(m,saved2Dmolfilename);
        }
        return saved2Dmolfilename;
    }

    /**
     * Callbacks are created once and reused; transient keeps them out of serialized state.
     */
    transient CallbackIface get2Dcb=null;
    transient CallbackIface get2DcbFname=null;

    /**
     * The callback ignores its method and argument and returns get2DCleanedCopy, so the 2D copy is
     * only produced when Printouts invokes it.
     */
    public CallbackIface get2DgetterCb() {
        if (get2Dcb==null) get2Dcb = new CallbackIface() {
          public Object callback(String method, Object arg){
              return get2DCleanedCopy();
        }
      };
      return get2Dcb;
    }

    /**
     * Same pattern, but the callback returns the file name, writing the file on first use.
     */
    CallbackIface get2DfngetterCB() {
        if (get2DcbFname==null) get2DcbFname = new CallbackIface() {
            public Object callback(String method, Object arg){
                return get2DCleanedMolfileName();
            }
        };
        return get2DcbFname;
    }

    /**
     * Show applets and images
     */

    public void placeJpeg() {
        // Image placements hand Printouts the 2D getter callback with optional selection and
        // description strings.
        Printouts.placeJpegs(get2DgetterCb(),null, null);
    }

    public void placeJpeg(String sel) {
        Printouts.placeJpegs(get2DgetterCb(),new String[]{sel}, null);
    }

    public void placeJpegs(String[] sel) {
        Printouts.placeJpegs(get2DgetterCb(),sel, null);
    }


    public void placeJpegs(String[] sel,String[] desc) {
        Printouts.placeJpegs(get2DgetterCb(),sel,desc);
    }

    /**
     * Applet placements pass the file-name callback; the cell count is one or the number of
     * selections.
     */
    public void placeApplet(String btnlabel) {
        Printouts.placeApplet(get2DfngetterCB(),btnlabel,null,null,1,btnlabel);
    }


    public void placeApplet(String btnlabel,String sel) {
        Printouts.placeApplet(get2DfngetterCB(),btnlabel,null,new String[]{sel},1,btnlabel);
    }

    public void placeApplets(String btnlabel,String[] sel) {
        Printouts.placeApplet(get2DfngetterCB(),btnlabel,null,sel,sel.length,btnlabel);
    }

    public void placeApplets(String btnlabel,String[] sel, String descriptors[]) {
        Printouts.placeApplet(get2DfngetterCB(),btnlabel,descriptors,sel,sel.length,btnlabel);
    }

    /**
     * Shows a single 3D applet
     */

    public void place3DApplet(String btnlabel,double[][] coords) {
        place3DApplet(btnlabel,coords,null);
    }

    /**
     * Shows a single 3D applet
     */


    public void place3DApplet(String btnlabel,double[][] coords, String sel) {
        place3DApplets(btnlabel,new double[][][]{coords},new String[]{sel});
    }

    /**
     * The getter runs when Printouts calls it and writes a new sdf file each time: this molecule
     * takes coord, the other takes othercoord, and the other's atoms and bonds are added to the
     * first so both appear in one cell. A count mismatch only prints a warning, and the loops
     * follow the coordinate arrays.
     */
    public void place3DApplets(String btnlabel,final double[][] coord,String[] sel, final myMolecule othermol, final double[][] othercoord) {
        CallbackIface getter = new CallbackIface() {
            public Object callback(String method, Object arg) {
                Molecule mthis=new Molecule();
                getOriginalMolCopy().clonecopy(mthis);
                Molecule moth=new Molecule();
                othermol.getOriginalMolCopy().clonecopy(moth);
                String[] s = new String[1];
                if (coord.length != mthis.getAtomCount()) {
                    System.err.println("Warning! Atom count != coordinate count");
                }
                if (othercoord.length != moth.getAtomCount()) {
                    System.err.println("Warning! Atom count != coordinate count");
                }
                for(int i = 0; i < coord.length; i++) {
                    MolAtom atom=mthis.getAtom(i);
                    atom.setXYZ(coord[i][0],coord[i][1],coord[i][2]);
                }
                for(int i = 0; i < othercoord.length; i++) {
                    MolAtom atom=moth.getAtom(i);
                    atom.setXYZ(othercoord[i][0],othercoord[i][1],othercoord[i][2]);
                    mthis.add(atom);
                }
                for(int i = 0; i < moth.getBondCount(); i++) {
                    mthis.add(moth.getBond(i));
                }
                s[0] = Tracer.getNewID() + ".sdf";
                mthis.setDim(3);
                writeMolecule(mthis,s[0]);
                return s;
        }};
        Printouts.placeApplets(getter,null,null,sel,1,btnlabel);
    }


    /**
     * Shows a 3D applet with one cell for each conformer
     */


    public void place3DApplets(String btnlabel,final double[][][] coords,final String[] sel) {
        place3DApplets(btnlabel,coords,sel,null);
    }


    /**
     * One mrv file per conformer: the same cloned Molecule gets each conformer's coordinates in
     * turn and is written before the next overwrites them.
     */
    public void place3DApplets(String btnlabel,final double[][][] coords,final String[] sel, String descriptors[]) {
        CallbackIface getter = new CallbackIface() {
            public Object callback(String method, Object arg) {
                Molecule m=new Molecule();
                myMolecule.this.getOriginalMolCopy().clonecopy(m);
                String[] s=new String[coords.length];
                for(int conf=0;conf<coords.length;conf++) {
                    double[][] coord=coords[ conf ];
                    if (coord.length != m.getAtomCount()) {
                        System.err.println("Warning! Atom count != coordinate count");
                    }
                    for(int i = 0; i < coord.length; i++) {
                        MolAtom atom=m.getAtom(i);
                        atom.setXYZ(coord[i][0],coord[i][1],coord[i][2]);
                    }
                    s[ conf ]=Tracer.getNewID() + ".mrv";
                    m.setDim(3);
                    writeMolecule(m, "mrv", s[ conf ]);
                }
                return s;
        }};
        Printouts.placeApplets(getter,null,descriptors,sel,coords.length,btnlabel);
    }


    /**
     * Appends the formatted molecule to DEBUG/struc/fname; any exception, such as a missing
     * directory, is ignored, leaving no file and no message.
     */
    public void writeMolecule(Molecule m, String fmt, String fname) {
        try {
            PrintStream ps=new PrintStream(new FileOutputStream("DEBUG/struc/"+fname,true));
            ps.print(m.toFormat(fmt));
            ps.close();
        }
        catch (Exception e) {

        }
    }

    /**
     * Same as the three-argument form with the sdf format.
     */
    public void writeMolecule(Molecule m, String fname) {
        try {
            PrintStream ps=new PrintStream(new FileOutputStream("DEBUG/struc/"+fname,true));
            ps.print(m.toFormat("sdf"));
            ps.close();
        }
        catch (Exception e) {

        }
    }

    /**
     * Prints a button opening a popup page with an applet showing the molecule.
     * Returns the name of the written molecule file.
     */

    public String writeMoleculeApplet(Molecule m, debugPrintout debug, String sel, String btnl, String msg, CleanDebug.MolAppletRecorder rec) {
        // Prints a button and a JavaScript opener into the debug page and writes a popup page with
        // one applet cell; with one row and column the window is 350 by 420 and the applet 322 by
        // 342. debug must not be null.
        int confCount=1;
        int rows=1;
        int vrows=1;
        int cols=1;
        String prefix=CleanDebug.getNewStringID();
        debug.print("<script type=\"text/javascript\">\n");
        debug.print("<!--\n");
        debug.print("function NewWindow_"+prefix+"( ){\n");
        debug.print("    MyExample=window.open(\"../popup/"+prefix+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(300*cols+50)+",height="+(300*vrows+120)+"\");\n");
        debug.print("}\n");
        debug.print("// -->\n");
        debug.print("</script>\n");
        debug.print("<FORM>");
        debug.print("<input type=\"button\" value=\""+btnl+"\" OnClick=\"NewWindow_"+prefix+"()\")\">");
        debug.print("</FORM>");

        debugPrintHTML ap=new debugPrintHTML("DEBUG/popup/"+prefix+".html");
        String fname=prefix+"_conf.mol";
        msg+=" "+fname;
        ap.print("<CENTER>"+msg+"</CENTER><BR>");

        ap.print("<CENTER><applet CODEBASE=\"marvin\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+((cols*300)+22)+" HEIGHT="+((vrows*300)+42)+">\n");
        ap.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
        ap.print("<param NAME=\"border\" VALUE=\"1\">\n");
        ap.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
        ap.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
        ap.print("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
        ap.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
        ap.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
        ap.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
        ap.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
        ap.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");

        // The structure file is written before the cell parameter refers to it, and the recorder
        // gets the same name and selection.
        writeMolecule(m, fname);
        String desc="descriptor string";
        if (rec!=null) {
            rec.add(fname,sel,desc);
        }

        ap.print("<param NAME=\"cell0\" VALUE=\"|../struc/"+fname+"|"+desc+"\">\n");
        if (sel!=null) ap.print("<param NAME=\"selection0\" VALUE=\""+sel+"\">\n");
        ap.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
        ap.print("</applet></CENTER>\n");
        ap.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
        ap.close();
        return fname;
    }

    /**
     * Prints the atoms and bonds of a force field molecule for debugging
     */

    public static void printout(debugPrintout debug, Opt3D.MolCT mol) {
        // Tables each atom's number and coordinates, fetched one at a time through askCoordinates,
        // then each bond's atoms and order code.
        debug.printBC("Molecule for force field");
        debug.printBC("Atoms");
        int[] anums=mol.getAtomNumbers();
        double mc[]=mol.getAtomCoordinateScratch();

        debug.printB("Atoms: "+anums.length);
        debug.Tstart();
        debug.Trow();
        debug.TprintBC(3,"Atoms");
        debug.Trow();
        debug.TprintBC("#");
        debug.TprintBC("Atomic number");
        debug.TprintBC(3,"Minkowski coordinates");
        for(int i=0;i<anums.length;i++) {
            debug.Trow();
            debug.TprintBC(""+i);
            debug.Tprint(""+anums[i]);
            mol.askCoordinates(i);
            for(int j = 0; j < mc.length; j++) {
                debug.Tprint(debugPrintout.formatNumber(mc[j]));
            }
        }
        debug.Tstop();

        debug.printBC("Bonds");
        int[] bat1=mol.getBAtom1();
        int[] bat2=mol.getBAtom2();
        int[] bor=mol.getBondOrders();
        debug.printB("Bonds: "+bat1.length);
        debug.Tstart();
        debug.Trow();
        debug.TprintBC(4,"Bonds");
        debug.Trow();
        debug.TprintBC("#");
        debug.TprintBC("A1");
        debug.TprintBC("A2");
        debug.TprintBC("order");
        for(int i=0;i<bat1.length;i++) {
            debug.Trow();
            debug.TprintBC(""+i);
            debug.Tprint(""+bat1[i]);
            debug.Tprint(""+bat2[i]);
            debug.Tprint(""+bor[i]);
        }
        debug.Tstop();
    }

    /**
     * Prints the given coordinates, then measured against equilibrium bond length per bond, then
     * every angle at each atom with the atom's hybridization; nothing is printed unless debug will
     * print.
     */
    public void printInnerCoordinates(debugPrintout debug, double[][] coord) {
        if ((debug != null)&&debug.getWillPrint()) {
            debug.printBC("Coordinates");
            debug.Tstart();
            debug.TprintBC("a");
            debug.TprintBC(3,"coordinates");
            for(int i=0;i<coord.length;i++) {
                debug.Trow();
                debug.TprintBC(""+i);
                debug.TprintBC(""+TextUtils.formatNumber(coord[i][0]));
                debug.TprintBC(""+TextUtils.formatNumber(coord[i][1]));
                debug.TprintBC(""+TextUtils.formatNumber(coord[i][2]));
            }
            debug.Tstop();

            debug.printBC("Bond lengths");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC("#");
            debug.TprintBC("a1");
            debug.TprintBC("a2");
            debug.TprintBC("length");
            debug.TprintBC("eqlength");
            for(int i=0;i<bat[0].length;i++) {
                debug.Trow();
                debug.TprintBC(""+i);
                debug.TprintBC(""+bat[0][i]);
                debug.TprintBC(""+bat[1][i]);
                double l = V.vectLen(coord[bat[0][i]], coord[bat[1][i]]);
                debug.TprintC(""+TextUtils.formatNumber(l));
                debug.TprintC(""+TextUtils.formatNumber(blen[i]));
            }
            debug.Tstop();


            debug.printBC("Bond angles");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC("#");
            debug.TprintBC("a1");
            debug.TprintBC("a2");
            debug.TprintBC("a3");
            debug.TprintBC("angle");
            debug.TprintBC("a2hyb");

            for(int a2=0;a2<a;a2++) {
                for(int i=0;i<ctab[a2].length;i++) {
                    int a1=ctab[a2][i];
                    for(int j=i+1;j<ctab[a2].length;j++) {
                        int a3=ctab[a2][j];
                            debug.Trow();
                            debug.TprintBC(""+i);
                            debug.TprintBC(""+a1);
                            debug.TprintBC(""+a2);
                            debug.TprintBC(""+a3);
                            // V.angle gives radians here, converted to degrees for the table.
                            double an = V.angle(coord[a1],coord[a2],coord[a3],coord[a2]);

                            an=an*180d/Math.PI;
                            debug.TprintC(""+TextUtils.formatNumber(an));
                            debug.TprintC(getHybridizationString(a2));
                    }
                }
            }
            debug.Tstop();
        }
    }


    /**
     * Bond lengths are measured by writing both bond atoms into the atom number scratch and
     * fetching their positions through askLocalCoordinates, so the MolCT's scratch arrays must be
     * set up.
     */
    public static void printInnerCoordinates(debugPrintout debug, Opt3D.MolCT mol) {
        debug.printBC("Molecule for force field inner coordinates");
        debug.printBC("Bond lengths");
        int[] bat1=mol.getBAtom1();
        int[] bat2=mol.getBAtom2();
        double[][] cs=mol.getAtomLocalCoordinateScratch();
        int[] ans=mol.getAtomNumberScratch();
        debug.Tstart();
        debug.Trow();
        debug.TprintBC("#");
        debug.TprintBC("a0");
        debug.TprintBC("a1");
        debug.TprintBC("length");
        for(int i=0;i<bat1.length;i++) {
            debug.Trow();
            debug.TprintBC(""+i);
            debug.TprintBC(""+bat1[i]);
            debug.TprintBC(""+bat2[i]);
            ans[0]=bat1[i];
            ans[1]=bat2[i];
            mol.askLocalCoordinates(2);
            double l=Math.sqrt(V.dot(V.minus(cs[0],cs[1])));
            debug.Tprint(debugPrintout.formatNumber(l));
        }
        debug.Tstop();
    }

    /**
     * Each set hybridization bit adds its label; the last part adds UNKNOWN when bit 0 is set and
     * "???" otherwise.
     */
    public String getHybridizationString(int i) {
        String hybr=
           (isSet(atomFlag[i],2)?"S":"")+
           (isSet(atomFlag[i],4)?"SP":"")+
           (isSet(atomFlag[i],8)?"SP2":"")+
           (isSet(atomFlag[i],16)?"SP3":"")+
           (isSet(atomFlag[i],1)?"UNKNOWN":"???");
        return hybr;
    }

    /**
     * Writes HTML tables of atom data, forced and ideal angles, bonds, adjacency, rings, the
     * projection table, fused ring sets and the bond matrix; the ideal-angle table calls getBangl
     * for every ligand pair at every atom.
     */
    public void printout(debugPrintout debug) {
        debug.print("<CENTER><B>Atoms</B></CENTER>");
        debug.print("Atoms: "+a+"");
        debug.Tstart();
        debug.Trow();
        debug.TprintBC("No");
        debug.TprintBC("Grinv");
        debug.TprintBC("Coord");
        debug.TprintBC("At.Num");
        debug.TprintBC("ligcfg");
        debug.TprintBC("Hybr");
        debug.TprintBC("Lig.permutation");
        debug.TprintBC("Req.par.");
        debug.TprintBC("Classification");
        debug.TprintBC("Rings");
        debug.TprintBC("Ring projection");
        debug.TprintBC("Next/Prev ring a.");
        for(int i=0;i<a;i++) {
            debug.Trow();
            debug.TprintBC(""+i);
            debug.TprintC(""+grinv[i]);
            String coords=""+debugPrintout.formatNumber(coord[i][0])+" "+ debugPrintout.formatNumber(coord[i][1])+" "+ debugPrintout.formatNumber(coord[i][2]);
            debug.Tprint(coords);
            debug.Tprint(""+anum[i]);
            String ligcfg="";
            switch(atomFlag[i]&0xf80) {
                case 0x80: ligcfg="L0"; break;
                case 0x100: ligcfg="L5"; break;
                case 0x200: ligcfg="L6"; break;
                case 0x400: ligcfg="L8"; break;
                case 0x800: ligcfg="L12"; break;
            }
            debug.TprintC(ligcfg);
            debug.TprintC(getHybridizationString(i));
            String lp="-";
            if ((ligandPermutation==null)||(ligandPermutation[ i ]==null)) lp="-";
            else {
                lp="";
                for(int j=0;j<ligandPermutation[ i ].length;j++) lp+=ligandPermutation[ i ][ j ]+" ";
            }
            debug.TprintC(lp);

            debug.TprintC("-");
            String classif="";
            switch (atomFlag[i]&0x3000) {
                case 4096: classif="chain atom";break;
                case 8192: classif="ring atom"; break;
                case 12288: classif="inter-ring backbone";break;
            }
            debug.TprintC(classif);
            debug.TprintC((rings == null)?"": ""+rings[i]);
            String ringproj="";
            String npra="";
            if (atomToRing!=null) {
                for(int j=0;j<atomToRing[i].length;j++) {
                    ringproj+=atomToRing[i][j]+" ";
                    npra+="("+atomToRingNextP[i][j]+"/"+atomToRingPrevP[i][j]+") ";
                }
            }
            debug.TprintC(ringproj);
            debug.TprintC(npra);
        }
        debug.Tstop();

        // Forced bond angles
        debug.printBC("Forced bond angles");
        if (forcedAngleValue==null)
            debug.printB("No forced value");
        else {
            debug.Tstart();
            debug.Trow();
            debug.TprintBC(4,"All forced bond angles");
            debug.Trow();
            debug.TprintBC("a0");
            debug.TprintBC("a1");
            debug.TprintBC("a2");
            debug.TprintBC("a0-a1-a2");
            for(int a1=0;a1<forcedAngleValue.length;a1++) {
                if (forcedAngleValue[a1]!=null) {
                    for(int i=0;i<forcedAngleValue[ a1 ].length;i++) {
                        debug.Trow();
                        debug.TprintBC(""+forcedAngleA0[ a1 ][ i ]);
                        debug.TprintBC(""+a1);
                        debug.TprintBC(""+forcedAngleA2[ a1 ][ i ]);
                        debug.TprintBC(""+forcedAngleValue[ a1 ][ i ]);
                    }
                }
            }
            debug.Tstop();
        }

        // All desired angles
        debug.Tstart();
        debug.Trow();
        debug.TprintBC(4,"All desired bond angles");
        debug.Trow();
        debug.TprintBC("a0");
        debug.TprintBC("a1");
        debug.TprintBC("a2");
        debug.TprintBC("a0-a1-a2");
        for(int a1=0;a1<a;a1++) {
            for(int a0n=0;a0n<ctab[a1].length;a0n++) {
                int a0=ctab[ a1 ][ a0n ];
                for(int a2n=a0n+1;a2n<ctab[a1].length;a2n++) {
                    int a2=ctab[ a1 ][ a2n ];
                    debug.Trow();
                    debug.TprintBC(""+a0);
                    debug.TprintBC(""+a1);
                    debug.TprintBC(""+a2);
                    debug.TprintBC(""+getBangl(a0,a1,a2));
                }
            }
        }
        debug.Tstop();



        debug.print("<CENTER><B>BONDS</B></CENTER>");
        debug.print("Bonds: "+b+"");
        debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD><TD><B>BondToRing</B></TD></TR>");
        for(int i=0;i<b;i++) {
            String btr="";
            if (bondToRing != null) {
                for(int j=0;j<bondToRing[i].length;j++) {
                    btr+=" "+bondToRing[i][j];
                }
            }
            debug.print("<TR><TD><B>"+i+"</B></TD><TD>"+bat[0][i]+"</TD><TD>"+bat[1][i]+"</TD><TD>"+((blen==null)?"N/A":"" + blen[i])+
             "</TD><TD>"+(isSet(bdesc[i],1)?"1x":"")+(isSet(bdesc[i],2)?"2x":"")+ (isSet(bdesc[i],4)?"3x":"")+
             (isSet(bdesc[i],8)?"Ar":"")+(isSet(bdesc[i],16)?"?":"")+
             "</TD><TD>"+(isSet(bdesc[i],myMoleculeConstants.B_R_INRING)?"InRing ":"")+(isSet(bdesc[i],myMoleculeConstants.B_R_INSMALLRING)?"InSmallRing ":"")+(isSet(bdesc[i],myMoleculeConstants.B_R_INMEDIUMRING)?"InMediumRing ":"")+
             "</TD><TD>"+btr+"</TD></TR>");

        }
        debug.print("</TABLE>");
        debug.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
        debug.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD></TR>");
        for(int i=0;i<ctab.length;i++) {
            debug.print("<TR><TD><B>"+i+"</B></TD><TD>");
            for(int j=0;j<ctab[i].length;j++) {
                debug.print(ctab[ i ][ j ]+((j<ctab[ i ].length-1)?", ":""));
            }
           debug.print("</TD><TD>");
           for(int j=0;j<blist[i].length;j++) {
            debug.print(blist[ i ][ j ]+((j<blist[ i ].length-1)?", ":""));
           }
           debug.print("</TD></TR>");
        }
        debug.print("</TABLE>");
        debug.print("<CENTER><B>RINGS</B></CENTER>");
        if (SSSR==null)
            debug.println("N/A");
        else {
            debug.print("Rings: "+SSSR.length+"");
            debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Atoms</B></TD><TD><B>Flags</B></TD></TR>");
            for(int i=0;i<SSSR.length;i++) {
                String rflags="";
                if (ringflags!=null) {
                    if ((ringflags[i]&myMoleculeConstants.R_AROMATIC)!=0) rflags="AROMATIC";
                    if ((ringflags[i]&2)!=0)  rflags+="SMALL";
                }
                debug.print("<TR><TD><B>"+i+"</B></TD><TD>");
                for(int j=0;j<SSSR[i].length;j++) {
                    debug.print(SSSR[i][j]+((j<SSSR[i].length-1)?", ":""));
                }
                debug.print("</TD><TD>"+rflags+"</TD></TR>");
            }
            debug.print("</TABLE>");
        }

        debug.printB("Atom projection table:");
        debug.printVector(atomProjection);


        debug.print("<CENTER><B>Fused ring sets:</B></CENTER>");
        if (ringSet==null)
            debug.println("N/A");
        else {
            debug.print("Ring sets: "+ringSet.length+"");
            debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Rings</B></TD></TR>");
            for(int i=0;i<ringSet.length;i++) {
                debug.print("<TR><TD><B>"+i+"</B></TD><TD>");
                for(int j=0;j<ringSet[i].length;j++) {
                    debug.print(ringSet[i][j]+((j<ringSet[i].length-1)?", ":""));
                }
                debug.print("</TD></TR>");
            }
            debug.print("</TABLE>");
        }



        debug.print("<CENTER><B>Atom-Atom to bond association</B></CENTER>");
        debug.print("<TABLE BORDER=1>");
        debug.print("<TR><TD></TD><TD>");
        for(int i=0;i<a;i++) {
            debug.print("<TD><B>"+i+"</B></TD>");
        }
        debug.print("</TR>");

        for(int i=0;i<a;i++) {
            debug.print("<TR><TD><B>"+i+"</B></TD><TD>");
            for(int j=0;j<a;j++) {
                // Empty cells stay blank except on rows and columns whose index is a multiple of
                // 10, which get a non-breaking space.
                debug.print("<TD>"+(bonds[i][j]==-1?(((i%10!=0)&&(j%10!=0))?"":"&nbsp;"):(bonds[i][j]+""))+"</TD>");
            }
            debug.print("</TD></TR>");
        }
        debug.print("</TABLE>");

    }

}

package beldetia.marvin.modules;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;
import java.util.BitSet;
import beldetia.struc.CTransform3D;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.Environment;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.marvin.paint.internal.MolPainter;
import java.io.FileOutputStream;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEFlow;
import beldetia.util.ArrayTools;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import java.io.OutputStream;

/**
 * 2D Clean module for molecules.
 *
 * Lays out ring systems in 2D one at a time, then derives internal angles from the placed
 * coordinates.
 *
 * Ring layout helpers for 2D cleaning. Throughout, cssr[i] lists ring atom indices in ring order,
 * and c[i] holds their x,y pairs interleaved, so atom cssr[i][j] sits at c[i][2j], c[i][2j+1].
 *
 * For cleaning molecules.
 *
 * This module generates 2D coordinates for a molecular graph.
 *
 * This class can create a model of a structure<BR> Supported
 * mechanisms:<BR> Adjustable bond length<BR> Geometry specific internal angle
 * <BR> Optimized internal angle for rings<BR> Fixed coordinates<BR> Transform
 * coordinates<BR>
 *
 * This module can displace the molecule's atoms if they are coinciding.
 *
 * Cleans the geometry of a single chemical structure on a 2D plane.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

  /*--- ATOM MARKS IN ATOMFLAG ---*/
  static final double ATOM_FIXED = 2.0, ATOM_TMP_FIXED = 3.0, REMOVED_H = 5.0, ROOT_ATOM = 10.0;
  private static final double twoPI = 2 * Math.PI;
  /*--- CONSTANTS OF FRAGMENT-CLEAN ---*/
  private static final double CCLENGTH = 1.54;
  /**
   * 2.3716 = 1.54², the squared C-C length.
   */
  private static final double CCLENGTH2 = 2.3716;
  /**
   * 0.26351... = 2.3716 / 9, the square of CCLENGTH / 3.
   */
  private static final double DIST2 = 0.2635111111111111;
  /**
   * 0.0154 = CCLENGTH / 100.
   */
  private static final double COLL_DIST = 0.0154;
  /**
   * 0.06587... = 2.3716 / 36, the square of CCLENGTH / 6.
   */
  private static final double MIN_DIST2 = 0.06587777777777777;
  private static final double FRAG_DIST_MIN = 0.5 * CCLENGTH;
  /*--- CONSTANTS OF CLEAN2D ---*/
  private static final String[] TEMPLATEFILES = new String[]{
          "/beldetia/marvin/templates/bicycles.t",
          "/beldetia/marvin/templates/bridged_polycycles.t",
          "/beldetia/marvin/templates/crown_ethers.t",
          "/beldetia/marvin/templates/heterocycles.t",
          "/beldetia/marvin/templates/cleantemplate.cxsmi"};
  private static final String[] CAGETEMPLATEFILES = {"/beldetia/marvin/templates/fullerenes.t",
                                                    "/beldetia/marvin/templates/cleancage.cxsmi"};
  private IntVector[] MoleculeInvariants = null;
  /**
   * One slot per cage template file.
   */
  private IntVector[] CageMolInv = new IntVector[CAGETEMPLATEFILES.length];
  private int Debug = 0;
  /**
   * Debug and Error level used when their option letter has no digit after it.
   */
  private static final int STD_ERR = 1;
  //0-none 1-only time out
  /**
   * Static, so an 'E' option on one instance changes the level for every instance.
   *
   * When this is 1, placement errors are printed to standard error.
   *
   * Diagnostics are printed only when this equals 1.
   */
  private static int Error = 0;

  private int molCount = 0;

  private boolean removeCTEither = false;

  static final int FIXED_ATOMS_ONLY = 1, ADDH = 2, FORCE_IDEAL_SMALLRINGS = 4,
           ABSOLUTE_FIXED_ATOMS = 8, RELATIVE_FIXED_ATOMS = 16;
  private boolean partialCleanForMolecules = false;
  private boolean use_2D_Alignment = false;
  private boolean addHydrogensToChiralAtoms = false;
  private boolean addExplicitHToCageSystem = false;
  private boolean setParities = true;
  private boolean useStereoFromFlags = false;
  private boolean wedgeClean = false;
  private boolean onlyWedgeClean = false;
  private boolean forceTemplates = false;
  MoleculeGraph ORIG;

  /**
   * Bit flags. CHAINEND = 6 is CHAINATOM|TERMINALATOM, and ATOMTYPE_MASK = 63 covers bits 1 to 32.
   */
  static final int RINGATOM = 1, CHAINATOM = 2, TERMINALATOM = 4, CHAINEND = 6,
           STEREOATOM = 8, LONEATOM = 16, SMALLFRAG = 32, ATOMTYPE_MASK = 63,
           DEGENERATE = 64, BRANCHSTART = 128, AROMATOM = 256;
  private static final int FIXED_AT_PARTIALCLEAN = 512;
  static final int STEREO_FIXED = 1024;
  private static final int PARTIALLY_FIXED = 2048;
  private static final int LONEDBSTEREO = 4096;
  private static final int TEMPLATECAGEATOM = 8192;
  private static final int ORGANOMETALLIC = 16384;
  private static final int INTANG_FIXED = 32768;
  private static final int SETPARITY_ERROR = 1;
  /**
   * 140 = BRANCHSTART|STEREOATOM|TERMINALATOM (128 + 8 + 4).
   */
  private static final int NONRECURSETYPE = 140;

  /*--- RETURN CODES ---*/
  private static final int SUCCESS = 0;
  private static final int COLLISION = 1;
  private static final int PARTIALCLEAN_FAILURE = 2;
  private static final int FAILURE = 3;
  private static final int STEP_LIMIT = 4;
  private static final int BT_LIMIT = 5;

  /*--- CONSTANTS OF FRAHELP ---*/
  private static final double PENT_2_X = 1.4646324000000002,
          PENT_2_Y = 0.47586;

  /**
   * Regular hexagon with side CCLENGTH. 1.33368 = 1.54 * cos 30°, and 2.31 = 1.5 * 1.54.
   */
  private static DPoint3[] HEXAGON = {
          new DPoint3(0.0, 0.0, 0.0),
          new DPoint3(0.0, CCLENGTH, 0.0),
          new DPoint3(1.3336791159999999, 2.31, 0.0),
          new DPoint3(2.6673582319999998, CCLENGTH, 0.0),
          new DPoint3(2.6673582319999998, 0.0, 0.0),
          new DPoint3(1.3336791159999999, -0.5 * CCLENGTH, 0.0)};
  private static final double HEX_2_X = 1.3336791159999999,
          HEX_3_X = 2.6673582319999998;
  /**
   * Pentagon whose sides all measure CCLENGTH. PENT_2_X = 1.54 * cos 18° and PENT_2_Y = 1.54 * sin
   * 18°, so 2.01586 = 1.54 + PENT_2_Y.
   *
   * Shared static points that ringDoubleRowForm transforms in place, so it calls initPENTAGON
   * before each use.
   */
  private static DPoint3[] PENTAGON = {
          new DPoint3(0.0, 0.0, 0.0),
          new DPoint3(0.0, CCLENGTH, 0.0),
          new DPoint3(PENT_2_X, 2.01586, 0.0),
          new DPoint3(2.3698136, CCLENGTH * 0.5, 0.0),
          new DPoint3(PENT_2_X, -PENT_2_Y, 0.0)};
  private static String sep = System.getProperty("file.separator");
  private static String dir = null;
  private static String userhome = null;
  private String[] template_local = null;

  private long timeStart = 0;

  private long timeStart_structure = 0;

  //default:10000
  // milliseconds
  private long timeLimit = 10000;

  //default:5000
  private long timeLimit_structure = 5000;
  private PartialOptimization opt = new PartialOptimization();


  {
    try {
      userhome = System.getProperty("user.home");
      // Uses a hidden ".beldetia" folder when the separator is "/", otherwise "beldetia".
      dir = userhome + sep + (sep.equals("/") ? ".beldetia" : "beldetia");
    } catch (Exception e) {
    }
    // With no home directory there are no local template files.
    template_local = dir == null ? new String[]{} : new String[]{ dir + "/cleantemplates.t"};
    // One invariant slot per template file, built-in ones first and then local ones. Adding a file
    // must resize this array.
    MoleculeInvariants = new IntVector[TEMPLATEFILES.length + template_local.length];
  }

  public Clean2D() {
  }

  public Clean2D(MoleculeGraph mol) {
    this();
    ORIG = mol;
  }

  public boolean clean(MoleculeGraph m) {
    ORIG = m;
    try {
      Object s = cleanMoleculeStructure();
      int success = ((Integer) s).intValue();
      if (success != SUCCESS) {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return true;
    }
    return true;
  }

  /**
   * @param arg Object[] containing(1st arg is a MoleculeGraph,
   *                                2nd arg is a String (options) or null,
   *                                3rd optional: int array)
   */
  @Override
  public Object modfunc(Object arg) {
    Object[] arguments = (Object[]) arg;
    ORIG = (MoleculeGraph) (arguments[0]);
    // default is full clean
    fixedAtoms = null;
    // The fixed-atom array is optional; only a non-empty one switches to partial clean.
    if ((arguments.length > 2) && (arguments[2] instanceof int[])) {
      fixedAtoms = (int[]) arguments[2];
      if ((fixedAtoms != null) && (fixedAtoms.length > 0)) {
        partialCleanForMolecules = true;
      }
    }
    readOptions((String) arguments[1]);
    try {
      Integer success = cleanMoleculeStructure();
      if (success.intValue() == SUCCESS) {
        return success;
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      getInfo(ORIG);
      return null;
    }
  }

  /** Parses the option characters of the clean. */
  void readOptions(String opts) {
    if (opts == null) {
      return;
    }
    for (int i = 0; i < opts.length(); i++) {
      char c = opts.charAt(i);
      char c2;
      switch (c) {
        case 'd': /*--- Debug ---*/
          // A trailing 'd' with nothing after it leaves Debug unchanged.
          if (i < opts.length() - 1) {
            c2 = opts.charAt(i + 1);
            if ((c2 >= '0') && (c2 <= '9')) {
              Debug = c2 - '0';
              i++;
            } else {
              Debug = STD_ERR;
            }
          }
          break;
        case 'p':
          setParities = false;
          break;

        case 'f':
          useStereoFromFlags = true;
          break;

        case 'W':
          onlyWedgeClean = true;
          break;
        case 'w':
          wedgeClean = true;
          break;


        // Any run of 'f' and '{name}' may follow 'T', for example "Tf{a.t}". Each named file is
        // put in front of earlier local files.
        case 'T':
          c2 = ' ';
          do {
            c2 = ' ';
            if (i + 1 < opts.length()) {
              c2 = opts.charAt(i + 1);
            }
            if ((c2 == 'f') || (c2 == '{')) {
              if (c2 == 'f') {
                forceTemplates = true;
              } else if (c2 == '{') {
                String filenames = "";
                i++;
                // Collects characters up to '}'. Without a closing brace the rest of the option
                // string becomes the file name.
                while (i < opts.length() - 1) {
                  char c_ = opts.charAt(i + 1);
                  if (c_ == '}') {
                    break;
                  }
                  filenames = filenames + c_;
                  i++;
                }
                int l = template_local.length;
                String[] tmp = new String[l + 1];

                tmp[0] = filenames;

                System.arraycopy(template_local, 0, tmp, 1, l);
                template_local = tmp;
                // Rebuilt at the new size, so invariants computed before this point are dropped.
                MoleculeInvariants = new IntVector[TEMPLATEFILES.length + template_local.length];
              }
              // Skips the 'f' or the closing '}' just consumed.
              i++;
            }
          } while ((c2 == 'f') || (c2 == '{'));
          break;

        case 'E':
          if (i < opts.length() - 1) {
            c2 = opts.charAt(i + 1);
            if ((c2 >= '0') && (c2 <= '9')) {
              Error = c2 - '0';
              i++;
            } else {
              Error = STD_ERR;
            }
          }
          break;
        case '2':
          use_2D_Alignment = true;
          break;
        case 'H':
          addHydrogensToChiralAtoms = true;
          break;

        case 'l':
          // Reads the digits after 'l', for example "l25" gives 25. No digits, or 0, gives 1.
          levelAheadLimit = 0;
          while (i < opts.length() - 1) {
            char c_ = opts.charAt(i + 1);
            if ((c_ < '0') || (c_ > '9')) {
              break;
            }
            int n = c_ - '0';
            levelAheadLimit = (levelAheadLimit * 10) + n;
            i++;
          }
          if (levelAheadLimit == 0) {
            levelAheadLimit = 1;
          }
          break;

        case 'e':
          removeCTEither = true;
          break;
        case 'b':
          // No digits after 'b' gives a step limit of 0.
          int st = 0;
          while (i < opts.length() - 1) {
            char c_ = opts.charAt(i + 1);
            if ((c_ < '0') || (c_ > '9')) {
              break;
            }
            int n = c_ - '0';
            st = (st * 10) + n;
            i++;
          }
          stepLimit = st;
          break;

        case 't':
          // "ts<digits>" sets the per-structure limit. Plain "t<digits>" sets the overall limit.
          if (opts.charAt(i + 1) == 's') {
            timeLimit_structure = 0;
            i++;
            while (i < opts.length() - 1) {
              char c_ = opts.charAt(i + 1);
              if ((c_ < '0') || (c_ > '9')) {
                break;
              }
              int n = c_ - '0';
              timeLimit_structure = timeLimit_structure * 10 + n;
              i++;
            }
          } else {
            timeLimit = 0;
            while (i < opts.length() - 1) {
              char c_ = opts.charAt(i + 1);
              if ((c_ < '0') || (c_ > '9')) {
                break;
              }
              int n = c_ - '0';
              timeLimit = timeLimit * 10 + n;
              i++;
            }
          }
          break;
        default:
          // Unknown option characters are reported and skipped; parsing continues.
          System.err.println(c + ": bad Clean2D option");
      }
    }
  }

  Integer cleanMoleculeStructure() throws Exception {
    // The wedge-only mode maps the stereoClean result to SUCCESS (0) or FAILURE (3) and skips all
    // geometry work.
    if (onlyWedgeClean) {
      return new Integer(ORIG.stereoClean() ? 0 : 3);
    }

    timeStart = System.currentTimeMillis();
    molCount++;
    int structureSuccess = SUCCESS;
    MoleculeGraph molecule = cloneAndInitialize(ORIG);
    // An empty molecule returns SUCCESS without writing coordinates or changing the dimension.
    if (molecule.getAtomCount() == 0) {
      return new Integer(structureSuccess);
    }
    CGraph[] mols = null;
    MolAtom[] origAtoms = molecule.getAtomArray();
    MolBond[] origBonds = molecule.getBondArray();
    mols = molecule.findFrags(Molecule.class);
    int fragCount = mols.length;
    // A partial clean keeps the fragments where they are unless they turn out to overlap.
    boolean arrangeMolecules = partialCleanForMolecules ? false : true;

    for (int s = 0; s < fragCount; s++) {
      int success = SUCCESS;
      MoleculeGraph frag = (MoleculeGraph) (mols[s]);
      if (Debug > 0) {
        System.err.println(s + ". FRAGMENT atoms " + frag.getNodeCount());
      }
      int ac = frag.getAtomCount();
      success = cleanFragment(frag);
      // cleanFragment may add atoms, so the atom array written back must be extended to include
      // them.
      if (ac != frag.getAtomCount()) {
        origAtoms = addAtoms(origAtoms, frag, ac);
      }
      if (Debug > 1) {
        System.err.println("cleanFragment " + (success == SUCCESS ? "success" : (success == PARTIALCLEAN_FAILURE ? "PARTIALCLEAN_FAILURE" : (success == FAILURE ? "FAILURE" : "???"))));
      }
      structureSuccess = (success == FAILURE) ? FAILURE : ((success == PARTIALCLEAN_FAILURE) ? FAILURE : SUCCESS);
    }
    writeCoordsandBonds(origAtoms, origBonds, ORIG);
    // Fragments sharing one place are always spread apart, even in a partial clean.
    arrangeMolecules = fragsAtTheSamePlace(mols) ? true : arrangeMolecules;
    boolean hasMulticenterSG = false;
    if (ORIG instanceof Molecule) {
      Molecule m = (Molecule) ORIG;
      hasMulticenterSG = hasMulticentSGroup(null, m);
      if (hasMulticenterSG && !arrangeMultiCenter(m, Debug)) {
        structureSuccess = FAILURE;
      }
    }
    fragCount = mols.length;
    // With multicenter S-groups the fragment count is taken from a copy of the graph union instead
    // of the earlier fragment list.
    if (hasMulticenterSG) {
      Molecule mol = new Molecule();
      MoleculeGraph umol = ORIG.getGraphUnion();
      umol.clonecopy(mol);
      fragCount = mol.findFrags(Molecule.class).length;
    }
    if (fragCount > 1) {
      // A reaction is either an RxnMolecule or an RgMolecule whose root is one. Only reactions get
      // the salt arrangement.
      boolean reaction = ORIG instanceof RxnMolecule;
      if (!reaction) {
        if (ORIG instanceof RgMolecule) {
          RgMolecule m = (RgMolecule) ORIG;
          Object r = m.getRoot();
          if (r instanceof RxnMolecule) {
            reaction = true;
          }
        }
      }
      if (reaction) {
        arrangeSaltMolecules(ORIG);
      }
      // If arrangeComponents fails, the fragments of the graph union are laid out with
      // arrangeMolecules instead.
      if (arrangeMolecules && !CleanUtil.arrangeComponents(ORIG)) {
        /* arrangement failure -> overlap -> try to arrange with existing method */
        MoleculeGraph ORIGUnion = ORIG.getGraphUnion();
        CGraph[] frags = ORIGUnion.findFrags(SelectionMolecule.class);
        CleanUtil.arrangeMolecules(frags, 2, -1);
      }
    }
    ORIG.setDim(2);
    return new Integer(structureSuccess);
  }


  int levelAheadLimit = Integer.MAX_VALUE;
  static final int DEFAULT_STEP_LIMIT = 4999;
  int stepLimit = DEFAULT_STEP_LIMIT;

  /**
   * cssr[r] holds ring r; its length is used as the ring size.
   */
  int[][] cssr;
  /**
   * Ligand list.
   *
   * ctab[i] lists the neighbour atom indexes of atom i, and btab[i][j] is the bond index between
   * atoms i and j.
   *
   * Connection table of the molecule.
   */
  int[][] ctab;
  /**
   * btab[i][j] is the index of the bond between atoms i and j.
   *
   * Connected bond table of the molecule.
   */
  int[][] btab;

  /**
   * One entry per atom plus a final element holding the next free fragment id.
   */
  int[] fragID;
  /**
   * Indexed by two bond indices. Every write sets both entries with opposite signs, so
   * intang[a][b] == -intang[b][a].
   *
   * intang[b1][b2] is the angle in radians between bonds b1 and b2, used as a rotation angle
   * when ligands are placed.
   */
  double[][] intang;


  /**
   * These continue the bit sequence after INTANG_FIXED (32768), so they must not overlap the flags
   * above.
   */
  private static final int SPIRO = 65536;
  private static final int READY = 131072;
  private static final int LONGESTCHAIN = 262144;
  BitSet[] ringBitset;
  boolean[] isRingBond;
  /**
   * atomInRing[i] lists the rings containing atom i. Entry 0 is compared to tell whether two
   * atoms lie in different rings.
   */
  int[][] atomInRing;
  int[][] commRingAtomNu;
  /**
   * Atom flags.
   */
  int[] atomFlags;
  /**
   * 0.39526... = 2.3716 / 6, one sixth of the squared C-C length.
   */
  double coll_dist_sq = 0.39526666666666666;

  /*--- MAIN DATA OF PARTIAL CLEANING ---*/
  private boolean partialClean = false;
  private int[] fixedAtoms = null;

  private static final int SMALL_RING_SIZE = 10;

  /*--- CONSTANTS OF CLEAN2D-STEREOCHEMISTRY ---*/
  private static final double INT_ANGLE_SET = 1.0;
  /**
   * 192 = 64 + 128, and 48 = 16 + 32.
   */
  private static final int CISTRANS = 192;
  private static final int STEREO1_MASK = 48;

  private class PartialOptimization extends FRPRMinimalization {

    private double[] centersX, centersY/*quickly updated ring centers*/;
    private boolean[] fixed;

    /*--- OPTIMAZION DATA ---*/
    private static final int WEIGHT_OF_BONDLENGTH = 20;
    private static final int WEIGHT_OF_DISTANCE = 5;
    private static final int WEIGHT_OF_RINGSYMM = 20;
    private static final int WEIGHT_OF_REALTIVEFIX = 1000;


    /**
     * 21.3444 = (3 * 1.54)², the square of DIST_LIMIT times CCLENGTH.
     */
    private double distLimit = 21.3444;

    private int[] eP1, eP2;
    private int[][] btab;

    private static final double CCLENGTH = Clean2D.CCLENGTH;

    private static final double DIST_LIMIT = 3;


    /*--- RELATIVE FIX DATA ---*/
    private int[] feP1, feP2;
    private double[] idealDistance;

    /*--- RING SYMMETRY ---*/
    private int[][] rings;
    private double[] idealR;


    /**
     * Coordinates are packed two per atom: x[2*i] and x[2*i+1] hold atom i. This call also
     * refreshes centersX and centersY, which df reads, so f must be evaluated at the same x before
     * df.
     */
    @Override
    double f(double[] x) throws Exception {
      double sumA = 0.0, sumB = 0.0, sumC = 0.0, sumD = 0.0;
      /*---BOND LENGTHS ---*/
      for (int i = 0, l = eP1.length; i < l; i++) {
        int ep1 = eP1[i], ep2 = eP2[i];
        double tx = x[ep1 * 2] - x[ep2 * 2], ty = x[ep1 * 2 + 1] - x[ep2 * 2 + 1];
        double d = ((Math.sqrt((tx * tx) + (ty * ty))) - CCLENGTH);
        double d2 = d * d;
        sumA += d2;
      }
      sumA *= WEIGHT_OF_BONDLENGTH;

      /*---  ATOMIC DISTANCES ---*/
      for (int i = 0, l = x.length / 2; i < l; i++)
        for (int j = i + 1; j < l; j++)
          if (btab[i][j] < 0) {
            double tx = x[i * 2] - x[j * 2], ty = x[i * 2 + 1] - x[j * 2 + 1];
            double sum = (tx * tx) + (ty * ty);
            if (sum == 0) {
              throw new Exception("division by zero: In optimization f function elements " + i + " " + j);
            }
            // Only pairs closer than 3*CCLENGTH (squared: 21.3444) add repulsion. Coincident pairs
            // abort the evaluation rather than add an infinite term.
            if (sum < distLimit) {
              sumB += 1 / sum;
            }
          }

      /*---  DISTANCE RAISON ---*/
      sumB *= WEIGHT_OF_DISTANCE;

      /*--- RING SYMMETRY ---*/
      if (rings != null) {
        int rsl = rings.length;
        for (int i = 0; i < rsl; i++) {
          int[] ring = rings[i];
          int rl = ring.length;
          double sx = 0, sy = 0;
          /* ---  CENTER RECALCULATION ---*/
          for (int j = 0; j < rl; j++) {
            int aN = ring[j];
            sx += x[aN * 2];
            sy += x[aN * 2 + 1];
          }
          centersX[i] = sx / rl;
          centersY[i] = sy / rl;
        }
        /*--- FROM CENTERS TO ATOMS ---*/
        for (int i = 0; i < rsl; i++) {
          int[] ring = rings[i];
          double d2 = 0;
          int rl = ring.length;
          for (int j = 0; j < rl; j++) {
            int aN = ring[j];
            double dx = x[aN * 2] - centersX[i], dy = x[aN * 2 + 1] - centersY[i];
            double d = ((Math.sqrt((dx * dx) + (dy * dy))) - idealR[i]);
            d2 += d * d;
          }
          sumC += (d2 * WEIGHT_OF_RINGSYMM);
        }
      }
      /*--- PARTIAL MOLECULE DISTANCES ---*/
      for (int i = 0, l = (feP1 == null ? 0 : feP1.length); i < l; i++) {
        int ep1 = feP1[i], ep2 = feP2[i];
        double tx = x[ep1 * 2] - x[ep2 * 2], ty = x[ep1 * 2 + 1] - x[ep2 * 2 + 1];
        double d = ((Math.sqrt((tx * tx) + (ty * ty))) - idealDistance[i]);
        double d2 = d * d;
        sumD += d2;
      }
      /*--- RELATIVE FIX ---*/
      sumD *= WEIGHT_OF_REALTIVEFIX;
      return sumA + sumB + sumC;
    }

    /**
     * Its size must be equal with double[x.length],but component 2*i and 2*i+ 1
     * are for partial derivatives for the i-th atom(first component is delta_x,
     * second is delta_y)
     */
    @Override
    double[] df(double[] x, double[] d) {
      double prefix1 = WEIGHT_OF_BONDLENGTH * 2;
      /*---BOND LENGTHS ---*/

      for (int j = 0, l = eP1.length; j < l; j++) {
        int ep1 = eP1[j], ep2 = eP2[j];
        double tx = x[ep1 * 2] - x[ep2 * 2], ty = x[ep1 * 2 + 1] - x[ep2 * 2 + 1];
        double sqrt = (Math.sqrt((tx * tx) + (ty * ty)));
        double recsqrt = 1 / sqrt;
        double diffFromIdeal = sqrt - CCLENGTH;
        double prod = (prefix1 * diffFromIdeal) * recsqrt;
        double dfdx = prod * tx, dfdy = prod * ty;
        // now modify the arrays
        if (!fixed[ep1]) {
          d[ep1 * 2] += dfdx;
          d[(ep1 * 2) + 1] += dfdy;
        }
        if (!fixed[ep2]) {
          d[ep2 * 2] -= dfdx;
          d[(ep2 * 2) + 1] -= dfdy;
        }
      }

      /*--- ATOMIC DISTANCES ---*/
      prefix1 = -(WEIGHT_OF_DISTANCE * 2);
      for (int i = 0, l = x.length / 2; i < l; i++) {
        for (int j = i + 1; j < l; j++)
          if (btab[i][j] < 0) {
            if (!fixed[i] || !fixed[j]) {
              double tx = x[i * 2] - x[j * 2], ty = x[i * 2 + 1] - x[j * 2 + 1];
              double sum = (tx * tx) + (ty * ty);
              if (sum < distLimit) {
                // The derivative of w/s with respect to atom i's x is -2*w*tx/s², where s is the
                // squared distance. That gives prefix1 = -2*WEIGHT_OF_DISTANCE divided by sum².
                double prefix2 = prefix1 / (sum * sum);
                double dfdx = prefix2 * tx, dfdy = prefix2 * ty;
                if (!fixed[i]) {
                  d[i * 2] += dfdx;
                  d[(i * 2) + 1] += dfdy;
                }
                if (!fixed[j]) {
                  d[j * 2] -= dfdx;
                  d[(j * 2) + 1] -= dfdy;
                }
              }
            }
          }
      }
      /*--- RING SYMMETRY ---*/
      prefix1 = WEIGHT_OF_RINGSYMM * 2;
      if (rings != null) {
        int rsl = rings.length;
        for (int i = 0; i < rsl; i++) {
          int[] ring = rings[i];
          int rl = ring.length;
          // The (rl-1)/rl factor accounts for the atom's own share of the ring center it is
          // measured from. For a six-ring this scales the term by 5/6.
          double prefix2 = (prefix1 * (rl - 1)) / rl;
          /*--- FROM CENTERS TO ATOMS, OD ---*/
          for (int j = 0; j < rl; j++) {
            int aN = ring[j];
            if (!fixed[aN]) {
              double dx = x[aN * 2] - centersX[i], dy = x[aN * 2 + 1] - centersY[i];
              double dk = Math.sqrt((dx * dx) + (dy * dy));
              // A ring atom sitting exactly on the center would divide by zero, so EPS stands in
              // for the distance.
              dk = dk == 0 ? FRPRMinimalization.EPS : dk;
              double prefix3 = (prefix2 * (dk - idealR[i])) / dk;
              d[aN * 2] += (prefix3 * dx);
              d[(aN * 2) + 1] += (prefix3 * dy);
            }
          }
        }
      }
      /*--- RELATIVE FIX ---*/
      prefix1 = WEIGHT_OF_REALTIVEFIX * 2;
      /*--- PARTIAL MOLECULE DISTANCES ---*/
      for (int j = 0, l = (feP1 == null ? 0 : feP1.length); j < l; j++) {
        int ep1 = feP1[j], ep2 = feP2[j];
        double tx = x[ep1 * 2] - x[ep2 * 2], ty = x[ep1 * 2 + 1] - x[ep2 * 2 + 1];
        double sqrt = (Math.sqrt((tx * tx) + (ty * ty)));
        double recsqrt = 1 / sqrt;
        double diffFromIdeal = sqrt - idealDistance[j];
        double prod = (prefix1 * diffFromIdeal) * recsqrt;

        double dfdx = prod * tx, dfdy = prod * ty;
        // now modify the arrays
        if (!fixed[ep1]) {
          d[ep1 * 2] += dfdx;
          d[(ep1 * 2) + 1] += dfdy;
        }
        if (!fixed[ep2]) {
          d[ep2 * 2] -= dfdx;
          d[(ep2 * 2) + 1] -= dfdy;
        }
      }

      return d;
    }
  }



	/**
	 * Cleans one connected fragment in 2D.
	 * @return 0 on success, 2 if the fixed atoms are in more than one fragment,
	 * 3 if the geometry calculation failed
	 */
	int cleanFragment(MoleculeGraph molfrag) {
		timeStart_structure = System.currentTimeMillis();
		// One-element array, so calcRingCoordinates can change the alignment decision that is read
		// after the geometry is built.
		boolean[] alignFragment = {!use_2D_Alignment};
		int ac = molfrag.getAtomCount();
		// Fewer than two atoms gives nothing to lay out. The fragment is returned untouched as a
		// success.
		if (ac<2) return 0;
		cssr = molfrag.getCSSR();
		ctab = molfrag.getCtab();
		btab = molfrag.getBtab();
		DPoint3 fragmentCenter = null;
		boolean dimGreater2 = isMoleculeNot0Dimension(molfrag);
		// fragmentCenter stays null when the input has no coordinates.
		if (dimGreater2) fragmentCenter = molfrag.calcCenter();
		int[] bondFlags = null;
		if (!useStereoFromFlags) {
			bondFlags = storeStereoInFlags(molfrag, cssr, btab, dimGreater2, partialClean);
		}
		setZ(molfrag, 0.0);
		int[] fixedIdxes = getAndSetFixedIdxes(molfrag);
		// Every atom fixed: nothing is moved.
		if (fixedIdxes!=null && fixedIdxes.length==ac) {
			setZ(molfrag, 0.0);
			return 0;
		}
		// A single fixed atom does not make the clean partial. Its location is kept for the final
		// in-plane translation below.
		boolean oneAtomFixed = fixedIdxes!=null && fixedIdxes.length==1;
		DPoint3 fCoords = null;
		if (oneAtomFixed) {
			MolAtom a = molfrag.getAtom(fixedIdxes[0]);
			fCoords = a.getLocation();
			a.setZ(0.0);
		}
		partialClean = fixedIdxes!=null && fixedIdxes.length>1;
		if (Debug>0) System.err.println("The fragment needs partialClean "+partialClean);
		if (getFragCount(molfrag, fixedIdxes)>1) {
			if (Debug>0) System.err.println("The fixed indexes are located in more than one fragment");
			setZ(molfrag, 0.0);
			return 2;
		}
		if (partialClean) alignFragment[0] = false;
		MoleculeGraph frag_noH = molfrag;
		// In a partial clean the hydrogens stay, so indices of frag_noH and molfrag coincide.
		if (!partialClean) {
			frag_noH = removeTerminalHydrogens(molfrag);
			// The shared tables must now describe frag_noH, whose atom indices differ from
			// molfrag's.
			ctab = frag_noH.getCtab();
			btab = frag_noH.getBtab();
			cssr = frag_noH.getCSSR();
		}
		if (!CleanUtil.removeCTflagFromSmallRings(frag_noH)) {
			System.err.println("Warning: TRANS ring bond in ring smaller than size 8. Stereo property is removed. ");
		}
		int bc = frag_noH.getEdgeCount();
		ac = frag_noH.getNodeCount();
		// Two doubles, x and y, per atom. They are restored when the fixed atoms collide.
		double[] saved_coords = new double[ac*2];
		saveCoordinates(frag_noH, saved_coords);
		atomFlags = new int[ac];
		int rl = cssr.length;
		int[] minRS = new int[bc];
		ringBitset = new BitSet[rl];
		atomInRing = new int[ac][];
		commRingAtomNu = new int[rl][rl];
		isRingBond = new boolean[bc];
		setupRingInfo(cssr, frag_noH, minRS, ringBitset, atomFlags, atomInRing, commRingAtomNu, btab, isRingBond);
		frag_noH.setDim(2);
		intang = new double[bc][bc];
		// One slot beyond the atom count. The extra last slot starts at 1.
		fragID = new int[frag_noH.getAtomCount()+1];
		fragID[fragID.length-1]++;
		boolean molCleaned = calcInitialGeometry(frag_noH, alignFragment, stepLimit, saved_coords);
		// Differs only when removeTerminalHydrogens actually removed atoms, since otherwise it
		// returns molfrag itself.
		if (!frag_noH.equals(molfrag)) {
			// terminal hydrogens were removed: copy coordinates back and place the hydrogens
			if (Debug>2) System.err.println("EXPLICIT H in the molecule (atomcount "+molfrag.getNodeCount()+")");
			setBondFlags(bondFlags, molfrag);
			setNonHCoordinates(frag_noH, molfrag);
			ctab = molfrag.getCtab();
			btab = molfrag.getBtab();
			cssr = molfrag.getCSSR();
			rl = cssr.length;
			bc = molfrag.getEdgeCount();
			ac = molfrag.getNodeCount();
			atomInRing = new int[ac][];
			int[] newAtomFlags = new int[ac];
			int[] newfragID = new int[ac];
			transformAtomFlagsAndIDs(newAtomFlags, atomFlags, newfragID, fragID, molfrag);
			atomFlags = newAtomFlags;
			fragID = newfragID;
			isRingBond = new boolean[bc];
			// Terminal hydrogens are never ring members, so the ring count is unchanged and
			// ringBitset keeps its length. The null arguments skip minRS, atom flags and common
			// ring counts, because atomFlags was already carried over above.
			setupRingInfo(cssr, molfrag, null, ringBitset, null, atomInRing, (int[][])null, btab, isRingBond);
			intang = new double[bc][bc];
			generateInternalAngleForFixedLigands(molfrag, ctab, btab, intang);
			arrangeHydrogens(molfrag, ctab, btab, intang, atomInRing, isRingBond, cssr, ringBitset, opt);
		}
		if (addExplicitHToCageSystem) {
			addExpHtoCage(molfrag, atomFlags, ctab);
			ctab = molfrag.getCtab();
			btab = molfrag.getBtab();
			bc = molfrag.getEdgeCount();
			intang = new double[bc][bc];
			ac = molfrag.getNodeCount();
			int[][] newatomInRing = new int[ac][];
			// The added hydrogens sit after the existing atoms, so old indices keep their ring
			// lists and each new atom gets an empty list.
			System.arraycopy(atomInRing, 0, newatomInRing, 0, atomInRing.length);
			for (int i=atomInRing.length;i<ac;i++) {
				newatomInRing[i] = new int[0];
			}
			atomInRing = newatomInRing;
			generateInternalAngleForFixedLigands(molfrag, ctab, btab, intang);
			arrangeHydrogens(molfrag, ctab, btab, intang, atomInRing, isRingBond, cssr, null, opt);
		}
		// Runs on failure too, clearing the 5.0 and 2.0 z markers.
		setZ(molfrag, 0.0);
		if (!molCleaned) {
			if (Error==1 || Debug>0) {
				System.err.println("Geometry calculation failure");
				if (Debug>0) saveMoleculeToFile(frag_noH, false, "clean_fail_"+molCount+".mrv");
			}
			return 3;
		}
		if (!partialClean) translateToCenter(fragmentCenter, molfrag);
		if (alignFragment[0]) {
			orientMolecule(molfrag, ctab, btab, atomFlags, fragID, cssr, atomInRing);
		}
		if (setParities) {
			molfrag.setDim(2);
			if (!setParityFromFlags(molfrag, !wedgeClean) && Error==1) System.err.println("setParity error");
		}
		if (!removeCTEither) CleanUtil.setCTWigglyBond(molfrag);
		if (oneAtomFixed) {
			CTransform3D T = new CTransform3D();
			DPoint3 c = molfrag.getAtom(fixedIdxes[0]).getLocation();
			T.setTranslation(c.x-fCoords.x, c.y-fCoords.y, 0.0);
			molfrag.transform(T);
		}
		return 0;
	}

	/**
	 * Returns a copy of the molecule without terminal hydrogens, or the
	 * molecule itself if there is none. Removed hydrogens are marked in the
	 * original molecule with z coordinate 5.0.
	 */
	static MoleculeGraph removeTerminalHydrogens(MoleculeGraph m) {
		Molecule m_noH = new Molecule();
		m.clonecopy(m_noH);
		int removeFlags = -35;
		boolean hremoved = false;
		// Walking downward means removing atom i never shifts a lower index. So i still names the
		// same atom in both m_noH and m.
		for (int i=m_noH.getAtomCount()-1;i>=0;i--) {
			MolAtom a = m_noH.getAtom(i);
			if (a.getAtno()==1 && a.getBondCount()==1) {
				int dbs = 0;
				MolBond dbsb = null;
				MolAtom a1 = (MolAtom)a.getLigand(0);
				int l = a1.getBondCount();
				for (int j=0;j<l;j++) {
					MolBond b = a1.getBond(j);
					int t = b.getType();
					if (t==MolBond.DOUBLE) {
						dbs = b.getFlags() & CTUMASK;
						// the reference atom of the cis/trans flag is the removed hydrogen: invert the flag
						if ((dbs==CIS || dbs==TRANS) && (b.getCTAtom1()==a || b.getCTAtom4()==a)) {
							// Java's & binds tighter than ^, so this toggles both bits of the 0xc0
							// pair. For example, 128 becomes 64 and 64 becomes 128.
							dbs = dbs & CISTRANS ^ CISTRANS;
						}
						dbsb = b;
					}
				}
				m_noH.removeNode(i, removeFlags);
				// The 5.0 z value marks a removed hydrogen in the original molecule.
				// setNonHCoordinates skips atoms carrying it, and cleanFragment resets every z to
				// 0 before returning.
				m.getAtom(i).setZ(5.0);
				hremoved = true;
				// The write uses mask 448 (0x1c0), the same bits read above, so other bond flags
				// are left as they are.
				if (dbsb!=null && dbs!=0) dbsb.setFlags(dbs, CTUMASK);
			}
		}
		return hremoved ? m_noH : m;
	}

	/**
	 * Adds explicit hydrogens to cage atoms that have only ring ligands.
	 */
	static void addExpHtoCage(MoleculeGraph m, int[] f, int[][] ctab) {
		int ac = m.getAtomCount();
		for (int i=0;i<ac;i++) {
			// Only flagged atoms whose ligands all carry ring bit 1 get a hydrogen. Bit 1 is set
			// by setupRingInfo.
			if ((f[i] & 0x2000)!=0) {
				MolAtom a = m.getAtom(i);
				int[] an = ctab[i];
				int p = a.getFlags() & PARITY_MASK;
				boolean hasNonRingLigand = false;
				int l = an.length;
				for (int j=0;j<l;j++) {
					if ((f[an[j]] & 1)==0) {
						hasNonRingLigand = true;
						break;
					}
				}
				if (p!=0 && p!=112 && !hasNonRingLigand && a.getImplicitHcount()>0) {
					// The hydrogen starts at the origin. cleanFragment then places it with
					// arrangeHydrogens.
					MolAtom H1 = new MolAtom(1, 0.0, 0.0, 0.0);
					m.add(H1);
					m.add(new MolBond(a, H1, MolBond.SINGLE));
				}
			}
		}
	}

	static MolAtom[] addAtoms(MolAtom[] atoms, MoleculeGraph m, int startIndex) {
		int ac = m.getAtomCount();
		MolAtom[] newAtoms = new MolAtom[ac];
		// atoms must not be longer than the atom count of m. Slots between atoms.length and
		// startIndex stay null.
		System.arraycopy(atoms, 0, newAtoms, 0, atoms.length);
		for (int i=startIndex;i<ac;i++) {
			MolAtom a = m.getAtom(i);
			newAtoms[i] = a;
		}
		return newAtoms;
	}

	/**
	 * Copies the coordinates of the hydrogen-free molecule to the atoms of
	 * the original one that are not marked as removed hydrogens.
	 */
	static void setNonHCoordinates(MoleculeGraph from, MoleculeGraph to) {
		int ac = to.getAtomCount();
		int n = 0;
		for (int i=0;i<ac;i++) {
			MolAtom a = to.getAtom(i);
			if (a.getZ()!=5.0) {
				// n advances only on unmarked atoms. This requires the atoms of from to be in the
				// same order as the unmarked atoms of to.
				MolAtom a_from = from.getAtom(n++);
				a.setLocation(a_from.getLocation());
			}
		}
	}

	static void setupRingInfo(int[][] cssr, MoleculeGraph m, int[] minRS, BitSet[] ringBitset, int[] atomFlags,
			int[][] atomInRing, int[][] commRingAtomNu, int[][] btab, boolean[] isRingBond) {
		// Aromatized on a clone, so the bond types of m are left as they are.
		MoleculeGraph aromm = (MoleculeGraph)m.clone();
		aromm.aromatize();
		int ac = m.getAtomCount();
		int[] atomInRl = new int[atomInRing.length];
		for (int i=atomInRing.length-1;i>=0;i--) {
			// Sized for the worst case of an atom being in every ring, then trimmed below.
			int[] tmp = new int[cssr.length];
			atomInRing[i] = tmp;
		}
		for (int i=cssr.length-1;i>=0;i--) {
			int[] r = cssr[i];
			BitSet s = null;
			if (ringBitset!=null) s = new BitSet(ac);
			for (int j=r.length-1;j>=0;j--) {
				int idx = r[j];
				if (ringBitset!=null) s.set(idx);
				if (atomFlags!=null) {
					atomFlags[idx] |= 1;
					atomFlags[idx] |= isAromatic(aromm.getAtom(idx)) ? 256 : 0;
				}
				atomInRing[idx][atomInRl[idx]++] = i;
			}
			if (ringBitset!=null) ringBitset[i] = s;
		}
		// shrink the ring lists to their real length
		for (int i=atomInRing.length-1;i>=0;i--) {
			int rl = atomInRl[i];
			int[] tmp = new int[rl];
			System.arraycopy(atomInRing[i], 0, tmp, 0, rl);
			atomInRing[i] = tmp;
		}
		if (ringBitset!=null && commRingAtomNu!=null) {
			for (int i=cssr.length-1;i>=0;i--) {
				BitSet s1 = ringBitset[i];
				for (int j=i-1;j>=0;j--) {
					BitSet s2 = (BitSet)ringBitset[j].clone();
					s2.and(s1);
					int c = s2.cardinality();
					int[] is = commRingAtomNu[i];
					// Stores the number of shared atoms for each ring pair in both orders. The
					// diagonal stays 0.
					commRingAtomNu[j][i] = c;
					is[j] = c;
				}
			}
		}
		for (int i=cssr.length-1;i>=0;i--) {
			int[] r = cssr[i];
			int l = r.length;
			for (int j=l-1;j>=0;j--) {
				int h = r[j];
				// Consecutive ring entries are bonded, with wraparound. For example, ring [3,5,8]
				// gives bonds 3-5, 5-8 and 8-3.
				int n = r[(j+1)%l];
				int b = btab[h][n];
				isRingBond[b] = true;
				// Records the smallest ring containing the bond. 0 means no ring has been seen
				// yet.
				if (minRS!=null && (minRS[b]==0 || minRS[b]>l)) minRS[b] = l;
			}
		}
	}

	boolean calcInitialGeometry(MoleculeGraph m, boolean[] align, int step_limit, double[] saved_coords) {
		boolean success = true;
		int ac = m.getAtomCount();
		m.getBondCount();
		if (ac<2) {
			// A lone atom is marked with z 2.0, the fixed-ligand marker.
			m.getAtom(0).setZ(2.0);
			return true;
		}
		// the default step limit is reduced for bigger molecules
		if (step_limit==4999) {
			if (ac<50) step_limit = 4999;
			else if (ac<100) step_limit = 2499;
			else if (ac<200) step_limit = 1249;
			else if (ac<400) step_limit = 624;
			else step_limit = 100;
		}
		if (fixedAtoms!=null && fixedAtoms.length>0 && !setFixFlag(m, atomFlags, Debug)) {
			if (Debug>1) System.err.println("Collision of fixed atoms!");
			restoreCoordinates(m, saved_coords);
			return false;
		}
		setTerminalAtoms(m, atomFlags, fragID);
		// Two ac by ac tables. At 400 atoms that is 160000 ints each.
		int[][] d = new int[ac][ac];
		int[][] pred = new int[ac][ac];
		int[] longestChainIdx = setLongestChain(atomFlags, btab, d, pred);
		setAtomTypes(m, atomFlags, ctab, fragID, Debug);
		setDegenerateFlags(m, ctab, atomFlags);
		if (cssr.length>0) {
			if (partialClean) {
				// Clears z so that only atoms placed by the ring code carry the 2.0 marker.
				setZ(m, 0.0);
				success = fixPartialRingCoordinates(m, ctab, btab, atomFlags, intang, atomInRing, commRingAtomNu, cssr,
						ringBitset, isRingBond, fragID, MoleculeInvariants, CageMolInv, forceTemplates, template_local,
						opt, Debug);
				fixFixedAtoms(m, atomFlags);
			} else {
				success = calcRingCoordinates(m, ctab, btab, atomFlags, intang, atomInRing, commRingAtomNu, cssr,
						ringBitset, isRingBond, fragID, MoleculeInvariants, CageMolInv, forceTemplates, template_local,
						Debug, opt, align);
			}
		}
		if (Debug>5) printAtomFlags(atomFlags, fragID);
		if (!success) return false;
		setStereoAtomIntAng(m, atomFlags, ctab, btab, intang, fragID, atomInRing, Debug);
		fixLongestChainInternalAngleToTrans(longestChainIdx, m, atomFlags, ctab, btab, intang, Debug);
		fixChainInternalAngles(m, atomFlags, ctab, btab, intang, fragID, Debug);
		fixIntAngForRestAtoms(m, atomFlags, ctab, btab, intang, fragID, Debug);
		if (partialClean) {
			generateInternalAngleForFixedLigands(m, ctab, btab, intang);
			generateIntangAtPartialClean(m, ctab, btab, intang, atomInRing, cssr, ringBitset, atomFlags, isRingBond);
		}
		// When time runs out, coordinates are still written without backtracking, but false is
		// returned.
		if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure)) {
			if (Debug>0) System.err.println("Time limit reached. Set coordinates without backtrack.");
			generateCoordinates(m, atomFlags, ctab, btab, intang, fragID, partialClean, 0, 0, opt, 0L, 0L, 0L, 0L, 0.0,
					(int[][])null, (int[][])null, Debug);
			return false;
		}
		generateCoordinates(m, atomFlags, ctab, btab, intang, fragID, partialClean, levelAheadLimit, step_limit, opt,
				timeStart, timeLimit, timeStart_structure, timeLimit_structure, coll_dist_sq, d, pred, Debug);
		if (step_limit>0) {
			correctCoordsForOptimization(m, atomFlags, 0.2635111111111111);
		}
		if (step_limit>0) {
			// A collapsed layout is replaced by a pass without backtracking and also reported as
			// false.
			if (checkMolCollapsion(m, atomFlags)) {
				if (Debug>0) System.err.println("Collapsion after coordinate generation. Set coordinates without backtrack.");
				generateCoordinates(m, atomFlags, ctab, btab, intang, fragID, partialClean, 0, 0, opt, 0L, 0L, 0L, 0L,
						0.0, (int[][])null, (int[][])null, Debug);
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Sets internal angles from the coordinates of the atoms marked with z coordinate 2.0.
	 */
	static void generateInternalAngleForFixedLigands(MoleculeGraph m, int[][] ctab, int[][] btab, double[][] intang) {
		int ac = m.getAtomCount();
		for (int i=0;i<ac;i++) {
			if (m.getAtom(i).getZ()==2.0) coordinate2IntAng(i, ctab[i], btab, m, intang);
		}
	}

	static void generateIntangAtPartialClean(MoleculeGraph m, int[][] ctab, int[][] btab, double[][] intang,
			int[][] atomInRing, int[][] cssr, BitSet[] rs, int[] atomFlags, boolean[] isRingBond) {
		for (int i=m.getAtomCount()-1;i>=0;i--) {
			int[] an = ctab[i];
			if ((atomFlags[i] & FIXED_AT_PARTIALCLEAN)!=0 && (atomFlags[i] & INTANG_FIXED)==0 && hasNonfixedLigand(m, an)) {
				generateIntAngForLigands(i, ctab, btab, m, intang, atomInRing, cssr, rs, atomFlags, false, isRingBond);
			}
		}
	}

	static boolean fixPartialRingCoordinates(MoleculeGraph m, int[][] ctab, int[][] btab, int[] atomFlags,
			double[][] intang, int[][] atomInRing, int[][] commRingAtomNu, int[][] cssr, BitSet[] ringBitset,
			boolean[] isRingBond, int[] fragID, IntVector[] MoleculeInvariants, IntVector[] CageMolInv,
			boolean forceTemplates, String[] template_local, PartialOptimization opt, int Debug) {
		int sl = cssr.length;
		int ac = m.getAtomCount();
		BitSet ringSet = new BitSet(sl);
		for (int i=ringBitset.length-1;i>=0;i--) {
			ringSet.set(i);
		}
		BitSet ringSystemSet = new BitSet(sl);
		while (locateRingSystem(ringSystemSet, ringSet, commRingAtomNu)) {
			if (Debug>0) System.err.println("Partial clean Ring System "+ringSystemSet.toString()+"  "+ringSet.toString());
			assignFragIdToRingSystem(ringSystemSet, cssr, fragID);
			BitSet commonBonds = new BitSet(m.getBondCount());
			int[] ringRemovalOrder = partialCleanRingDegradation(ringBitset, ringSystemSet, commonBonds, cssr,
					atomFlags, m);
			BitSet ringSystemAtoms = new BitSet(m.getAtomCount());
			boolean hasfixedAtoms = hasAtomFixedPartialClean(ringSystemSet, cssr, atomFlags);
			boolean success = true;
			if (hasfixedAtoms) {
				success = setRootSystemFromPartialInfo(m, ringBitset, ringSystemSet, intang, cssr, btab,
						ringSystemAtoms, atomInRing, commonBonds, MoleculeInvariants, CageMolInv, forceTemplates,
						template_local, Debug, opt, atomFlags, isRingBond);
			} else {
				double[] c = setRingSystem(m, ringBitset, ringSystemSet, ringSystemAtoms, cssr, btab, commonBonds,
						MoleculeInvariants, CageMolInv, forceTemplates, template_local, atomFlags, Debug, opt, null);
				if (c==null) return false;
				int n = 0;
				for (int k=ringSystemAtoms.nextSetBit(0);k>=0;k=ringSystemAtoms.nextSetBit(k+1)) {
					MolAtom a = m.getAtom(k);
					// The 2.0 z value marks an atom as placed. c holds x,y pairs in ascending atom
					// index order.
					a.setXYZ(c[n], c[n+1], 2.0);
					n += 2;
				}
			}
			if (!success) return false;
			// attach the removed rings one by one to the already placed system
			BitSet complexRingSet = new BitSet(sl);
			// Rings are attached in reverse of the removal order, each one to the atoms already
			// placed.
			for (int i=ringRemovalOrder.length-1;i>=0;i--) {
				int ridx = ringRemovalOrder[i];
				complexRingSet.clear();
				complexRingSet.set(ridx);
				BitSet ringAtomSetToAttach = new BitSet(ac);
				double[] c = setRingSystem(m, ringBitset, complexRingSet, ringAtomSetToAttach, cssr, btab, commonBonds,
						MoleculeInvariants, CageMolInv, forceTemplates, template_local, atomFlags, Debug, opt, null);
				// A failure returns at once, leaving earlier ring systems placed.
				if (c==null) return false;
				connectToFixedSystem(c, m, ringAtomSetToAttach, ringSystemAtoms, Debug);
				ringSystemSet.or(complexRingSet);
			}
			ringCoordsToIntang(m, ringSystemSet, cssr, ctab, btab, intang);
			generateIntAngForRingLigands(m, ringSystemSet, cssr, atomFlags, ctab, btab, intang, atomInRing, ringBitset,
					isRingBond);
			setZToIntAngle(m, ringSystemSet, cssr);
			// Emptied here so the next locateRingSystem call starts from an empty system.
			ringSystemSet.clear();
		}
		return true;
	}
	
    static boolean calcRingCoordinates(MoleculeGraph m, int[][] ctab, int[][] btab, 
            int[] atomFlags, double[][] intang, int[][] atomInRing, int[][] commRingAtomNu,
            int[][] cssr, BitSet[] ringBitset, boolean[] isRingBond,
            int[] fragID, IntVector[] MoleculeInvariants, IntVector[] CageMolInv,
            boolean forceTemplates, String[] template_local, int Debug, PartialOptimization opt, boolean[] align) {

        int ac = m.getAtomCount();
        int sl = cssr.length;
        BitSet ringSet = new BitSet(sl);
        for (int i = ringBitset.length - 1; i >= 0; i--) ringSet.set(i);

        // set ring systems one by one; atom coordinates are generated and set
        BitSet ringSystemSet = new BitSet(sl);
        // ringSeparation below empties ringSystemSet as it peels rings off, so placement starts
        // with it empty; it then refills with each ring group as that group gets fixed
        // coordinates, and must be cleared at the end of the loop or the next system would merge
        // into this one.
        while (locateRingSystem(ringSystemSet, ringSet, commRingAtomNu)) {

            if (Debug > 0)
                System.err.println("Ring System " + ringSystemSet.toString() +
                    "  rest rings in the molecule " + ringSet.toString());

            int fragmentID = assignFragIdToRingSystem(ringSystemSet, cssr, fragID);

            BitSet commonBonds = new BitSet(m.getBondCount());
            int[][] ringRemovalOrder = ringSeparation(ringBitset, ringSystemSet,
                    commonBonds, m);

            BitSet complexRingSet = new BitSet(sl);
            BitSet ringSystemAtoms = new BitSet(ac);

            // Groups are placed in reverse removal order: the last group peeled off is the core,
            // and each earlier group is attached back onto the rings already fixed.
            for (int i = ringRemovalOrder.length - 1; i >= 0; i--) {

                int[] ring = ringRemovalOrder[i];

                if (Debug > 1) {
                	System.err.print("Set coordinates and attach rings: ");
                    for (int k = 0; k < ring.length; k++) {
                    	System.err.print(ring[k] + " ");
                    }
                    System.err.println("\n     fixed rings " + ringSystemSet);
                } 

                complexRingSet.clear();
                for (int j = 0; j < ring.length; j++) {
                    complexRingSet.set(ring[j]);
                }

                BitSet ringAtomSetToAttach = new BitSet(ac);

                double[] c = setRingSystem(m, ringBitset, complexRingSet, ringAtomSetToAttach, 
                		cssr, btab, commonBonds, 
                        MoleculeInvariants, CageMolInv, forceTemplates, template_local, 
                        atomFlags, Debug, opt, align);
                // A failed layout aborts the whole call, but ring systems placed in earlier passes
                // keep their coordinates.
                if (c == null) return false;

                if (ringSystemSet.cardinality() != 0) {
                    connectToFixedSystem(c, m, ringAtomSetToAttach, ringSystemAtoms, Debug);
                }
                else { // the very first ring system
                    // c holds x,y pairs in ascending atom index order of ringAtomSetToAttach; for
                    // atoms 3, 5 and 8, atom 3 gets c[0],c[1], atom 5 gets c[2],c[3] and atom 8
                    // gets c[4],c[5].
                    int n = 0;
                    for (int k = ringAtomSetToAttach.nextSetBit(0); k >= 0;
                        k = ringAtomSetToAttach.nextSetBit(k + 1)) {
                        MolAtom a = m.getAtom(k);
                        a.setXYZ(c[n], c[n + 1], 2.0);
                        n += 2;
                        ringSystemAtoms.set(k);
                    }
                }

                if (ring.length == 1) {
                    ringSystemSet.set(ring[0]);
                }
                else {
                    ringSystemSet.or(complexRingSet);
                }
            }

            postProcessRingSystem(ringSystemSet, ringBitset, m, fragmentID, fragID, atomFlags, Debug);
            ringCoordsToIntang(m, ringSystemSet, cssr, ctab, btab, intang);
            generateIntAngForRingLigands(m, ringSystemSet, cssr, atomFlags, ctab, btab, intang,
                    atomInRing, ringBitset, isRingBond);
            setZToIntAngle(m, ringSystemSet, cssr);
            ringSystemSet.clear();
        }

        return true;
    }

    /**
     * Seeds the system with the highest-index ring still in ringSet, then keeps adding rings that
     * share atoms with any member until a pass adds nothing. Rings taken are cleared from ringSet;
     * false means no rings are left.
     */
    static boolean locateRingSystem(BitSet ringSystemSet, BitSet ringSet, int[][] commAtNu) {

        if (ringSet.cardinality() == 0) return false;

        int f_idx = -1;
        for (int i = commAtNu.length - 1; i >= 0 && f_idx < 0; i--) {
            if (ringSet.get(i)) {
                ringSystemSet.set(i);
                ringSet.clear(i);
                f_idx = i;
            }
        }
        boolean added = false;
        do {
            added = false;
            // Only indices below the seed need checking, because the seed is the highest ring
            // still in ringSet.
            for (int i = f_idx; i >= 0; i--) {
                if (ringSystemSet.get(i)) {
                    for (int j = f_idx - 1; j >= 0; j--) {
                        if (ringSet.get(j) && commAtNu[i][j] > 0) {
                            ringSystemSet.set(j);
                            ringSet.clear(j);
                            added = true;
                        }
                    }
                }
            }
        }
        while (added);
        return true;
    }

    /** Assigns a new and unique fragment ID to all atoms belonging to
     * the specified ring system. The last element of <code>fragID</code>
     * is used to store the next ID to be given out. 
     *
     * @param ringSystemSet a ring system (a set of connected rings) where
     * the atoms are to be identified
     * @param cssr the complex SSSR
     * @param fragID fragment assignments
     * @return The assigned fragment ID.
     */
    static int assignFragIdToRingSystem(BitSet ringSystemSet, int[][] cssr, int[] fragID) {

        // Post-increment: if the last element holds 4, the ring atoms get 4 and the counter
        // becomes 5. Atoms shared by rings of the same system simply get the same ID again.
        int id = fragID[fragID.length - 1]++;
        for (int i = cssr.length - 1; i >= 0; i--) {
            if (ringSystemSet.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    fragID[r[j]] = id;
                }
            }
        }
        return id;
    }

    /**
     * Returns rings that are removable one by one, considering only rings with fewer than 10 atoms
     * that are not fully flagged with 0x200. The threshold on shared atoms starts at 1, returns to
     * 1 after any removal, and the loop ends once a pass at 2 removes nothing.
     */
    static int[] partialCleanRingDegradation(BitSet[] rs, BitSet ringSet,
        BitSet cb, int[][] cssr, int[] atomFlags, MoleculeGraph m) {

        int[] ringRemovalOrder = new int[rs.length];
        boolean[] smallRings = new boolean[rs.length];
        boolean[] fullyFixedR = new boolean[rs.length];

        for (int i = rs.length - 1; i >= 0; i--) {
            int[] r = cssr[i];
            fullyFixedR[i] = true;
            for (int j = r.length - 1; j > 0; j--) {
                if ((atomFlags[r[j]] & 0x200) == 0) {
                    fullyFixedR[i] = false;
                    break;
                }
            }
            if (r.length < 10) {
                smallRings[i] = true;
            }
        }

        int n = 0;
        int common = 1;
        boolean removed = false;
        do {
            removed = false;
            for (int i = rs.length - 1; i >= 0; i--) {
                if (ringSet.get(i) && smallRings[i] && !fullyFixedR[i]) {
                    if (checkRingCommonIdx(i, common, rs, ringSet, cb, m)) {
                        ringRemovalOrder[n++] = i;
                        ringSet.clear(i);
                        removed = true;
                    }
                }
            }
            if (removed) { 
                common = 1;
            }
            else {
                common++;
            }
        } while (common < 3 || removed);

        // extract the result 
        int[] tmp = new int[n];
        System.arraycopy(ringRemovalOrder, 0, tmp, 0, n);

        return tmp;
    }

    /**
     * Rejects ring idx if some other remaining ring shares more than common atoms with it, or if
     * the sets it shares with different rings do not nest. With exactly two shared atoms, it is
     * accepted only when those atoms are bonded, and that bond is added to cb.
     */
    static boolean checkRingCommonIdx(int idx, int common, BitSet[] rs,
                                      BitSet ringSet, BitSet cb, MoleculeGraph m) {

        int[][] btab = (int[][])null;
        BitSet tmp = new BitSet(rs[0].length());
        BitSet checkRingSet = new BitSet(rs[0].length());
        BitSet commonBits = new BitSet(rs[0].length());
        BitSet commonBond = new BitSet(cb.size());
        checkRingSet.or(rs[idx]);
        int n = 0;
        boolean found = false;
        for (int i = rs.length - 1; i >= 0; i--) {
            if (idx == i) continue;
            if (ringSet.get(i)) {
                checkRingSet.and(rs[i]);
                int c = checkRingSet.cardinality();
                if (c > 0) { 
                    if (c == common) {
                        if (!found) {
                            commonBits.or(checkRingSet);
                            if (c == 2) {
                                // btab is fetched lazily, only once a two-atom overlap is found.
                                btab = (btab == null) ? m.getBtab() : btab;
                                int a1 = checkRingSet.nextSetBit(0);
                                int a2 = checkRingSet.nextSetBit(a1 + 1);
                                int b_idx = btab[a1][a2];
                                if (b_idx >= 0) {
                                    commonBond.set(b_idx);
                                    found = true;
                                }
                            }
                        }
                        else {
                            if (commonBits.cardinality() < common) {
                                tmp.or(checkRingSet);
                                tmp.or(commonBits);
                                if (tmp.equals(checkRingSet)) { // C1 is subset of C2
                                    commonBits.or(checkRingSet);
                                }
                                else { 
                                    return false;
                                }
                            } 
                            else {
                                tmp.or(commonBits);
                                tmp.or(checkRingSet);
                                if (tmp.equals(commonBits)) { // C2 is subset of C1
                                }
                                else { 
                                    return false;
                                }
                            }
                        }
                    }
                    else if (c > common) {
                        return false;
                    }
                    else { // c < common
                        if (!found) {
                            commonBits.or(checkRingSet);
                            found = true;
                        }
                        else {
                            tmp.or(commonBits);
                            tmp.or(checkRingSet);
                            if (tmp.equals(commonBits)) { // C2 is subset of C1
                                tmp.clear();
                            }
                            else {
                                return false;
                            }
                        }
                    }
                }
                // checkRingSet is a subset of rs[idx] after the and, so or-ing rs[idx] restores it
                // for the next ring.
                checkRingSet.or(rs[idx]);
            }
        }
 
        if (found) {
            cb.or(commonBond);
        }
        return found;
    }
    /* return ringRemovalOrder array
     * cb will contain fusion bond bitset
     */
    static int[][] ringSeparation(BitSet[] rs, BitSet ringSet, BitSet cb, MoleculeGraph m) {

        int rsl = rs.length;
        int[][] ringRemovalOrder = new int[rsl][];
        MoleculeGraph ringGraph = new MoleculeGraph();
        int n = 0;
        for (int i = 0; i < rsl; i++) {
            if (ringSet.get(i)) {
                MolAtom a = new MolAtom(6);
                a.setAtomMap(i);
                ringGraph.add(a);
            }
        }
        int rac = ringGraph.getAtomCount();
        BitSet commonAtomSet = new BitSet();
        for (int i = 0; i < rac; i++) {
            MolAtom r1 = ringGraph.getAtom(i);
            BitSet set1 = rs[r1.getAtomMap()];
            for (int j = i + 1; j < rac; j++) {
                commonAtomSet.clear();
                commonAtomSet.or(set1);
                MolAtom r2 = ringGraph.getAtom(j);
                BitSet set2 = rs[r2.getAtomMap()];
                commonAtomSet.and(set2);
                // The bond type here is the count of atoms two rings share, capped at 3: 1 for a
                // single shared atom, 2 for a fused pair and 3 for three or more.
                switch (commonAtomSet.cardinality()) {
                case 0: break;
                case 1: ringGraph.add(new MolBond(r1, r2, 1)); break;
                case 2: ringGraph.add(new MolBond(r1, r2, 2)); break;
                default: ringGraph.add(new MolBond(r1, r2, 3));
                }
            }
        }
        // Loops until every ring has been removed from ringSet, so ringSet is empty on return and
        // every ring appears in exactly one group.
        int removed = 0;
        BitSet removedAtomSet = new BitSet();

        do {
            removedAtomSet.clear();
            commonAtomSet.clear();
            int[] removedIdxes = findRemovableNodes(ringGraph, rs);

            for (int i = removedIdxes.length - 1; i >= 0; i--) {
                ringSet.clear(removedIdxes[i]);
                removedAtomSet.or(rs[removedIdxes[i]]);
            }

            setCurrentAtomset(commonAtomSet, rs, ringSet);
            // Keeps only atoms shared between the group just removed and the rings still left;
            // when there are two or more, the bonds among them are recorded in cb.
            commonAtomSet.and(removedAtomSet);

            if (commonAtomSet.cardinality() > 1) {
                setCommonBonds(commonAtomSet, cb, m);
            }

            ringRemovalOrder[removed++] = removedIdxes;
        } while (ringSet.cardinality() > 0);

        int[][] tmp = new int[removed][];
        System.arraycopy(ringRemovalOrder, 0, tmp, 0, removed);
        return tmp;
    }


    /**
     * In each smallest cycle of the ring graph, if two edges join rings over the same atom set,
     * one of them is dropped. For example, three rings all sharing atom 7 form a triangle whose
     * edges all carry {7}, so one edge goes and the cycle opens. At most one edge is removed per
     * cycle.
     */
    static void removeDuplicatBondsFromRing(MoleculeGraph g, BitSet[] rs) {

        int[][] sssr = g.getSSSR(); 
        for (int i = 0; i < sssr.length; i++) {
			int[] r = sssr[i];
			int l = r.length;
			BitSet[] cas = new BitSet[l];
            for (int j = 0; j < l; j++) {
                int h = r[j];
                int n = r[(j + 1) % l];
                int ringIdx1 = g.getAtom(h).getAtomMap();
                int ringIdx2 = g.getAtom(n).getAtomMap();
                BitSet t = new BitSet();
                t.or(rs[ringIdx1]);
                t.and(rs[ringIdx2]); 
                cas[j] = t;
            }


            int remove = -1;
            for (int j = 0; j < l && remove < 0; j++) {
				BitSet set1 = cas[j];
                for (int k = j+1; k < l && remove < 0; k++) {
                    if (set1.equals(cas[k])) {
                        remove = k;
                    }
                }
            }
           
            if (remove >= 0) {
                MolAtom a1 = g.getAtom(r[remove]);
                MolAtom a2 = g.getAtom(r[(remove + 1) % l]);
                CEdge e = a1.getEdgeTo(a2);
                g.removeEdge(e);
            }
        }
    }

    static void setCurrentAtomset(BitSet s, BitSet[] rs, BitSet ringSet) {

        for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1)) {
            s.or(rs[i]);
        }
    }
    
    static void setCommonBonds(BitSet c, BitSet cb, MoleculeGraph m) {

        int[][] btab = m.getBtab();
        for (int i = c.nextSetBit(0); i >= 0; i = c.nextSetBit(i + 1)) {
            for (int j = c.nextSetBit(i + 1); j >= 0; j = c.nextSetBit(j + 1)) {
                int bidx = btab[i][j];
                if (bidx >= 0) cb.set(bidx);
            }
        }
    }
    
    /**
     * Picks the next group of rings to peel off, in this order: a leaf ring sharing one atom, a
     * leaf ring sharing two atoms, a whole fragment with no leaf, the smaller side of the best
     * single edge cut, and finally every remaining ring. The chosen nodes are removed from g.
     */
    static int[] findRemovableNodes(MoleculeGraph g, BitSet[] rs) {

        int[] ringIdxes = null;
        MolAtom t1Atom = null;
        MolAtom t2Atom = null;
        for (int i = g.getNodeCount() - 1; i >= 0; i--) {
            MolAtom n = g.getAtom(i);
            if (n.getEdgeCount() == 1) {
                MolBond b = n.getBond(0);
                int cc = b.getType();
                if (cc == 1) {
                    t1Atom = n;
                    break;
                }
                else if (cc == 2) {
                    t2Atom = n;
                }
            }
        }
        // The one-atom leaf stops the scan at once, but the two-atom leaf keeps the last one seen,
        // which is the lowest index.
        if (t1Atom != null) { 
            g.removeNode(t1Atom);
            return new int[] {t1Atom.getAtomMap()};
        }
        else if (t2Atom != null) {
            g.removeNode(t2Atom);
            return new int[] {t2Atom.getAtomMap()};
        }

        removeDuplicatBondsFromRing(g, rs);

        CGraph[] gf = g.findFrags(SelectionMolecule.class);
        if (gf.length != 1) {
            if (gf.length > 2) {
				if (Error == 1)
					System.err.println("Some unexpected situation in findRemovableNodes");
			}
            for (int i = gf.length - 1; i >= 0; i--) { 
                CGraph sg = gf[i]; 
                boolean hasTerminal = false;
                for (int j = sg.getNodeCount() - 1; j >= 0; j--) {
                    CNode n = sg.getNode(j);
                    if (n.getEdgeCount() == 1) {
                        hasTerminal = true;
                        break;
                    }
                }
                if (!hasTerminal) {
                    int nc = sg.getNodeCount();
                    ringIdxes = new int[nc];
                    for (int j = nc - 1; j >= 0; j--) {
                        MolAtom n = (MolAtom)sg.getNode(j);
                        ringIdxes[j] = n.getAtomMap();
                        g.removeNode(n); 
                    }
                    return ringIdxes;
                }
            }
        }

        int grSize = Integer.MAX_VALUE;
        MolBond breakb = null;
        // Each edge for fewer than three shared atoms is cut on trial and then put back; the cut
        // leaving the smallest fragment wins, and a one-atom edge also wins a tie.
        for (int i = g.getBondCount() - 1; i >= 0; i--) {
            MolBond b = g.getBond(i);
            int cc = b.getType();
            if (cc < 3) {
                g.removeEdge(b);
                CGraph[] f = g.findFrags(SelectionMolecule.class);

                boolean smallerFrag = false, equalFrag = false;
                for (int j = 0; j < f.length; j++) { 
                    int fnc = f[j].getNodeCount();
                    if (fnc < grSize) {
                        grSize = fnc;
                        smallerFrag = true;
                    }
                    else if (fnc == grSize && !smallerFrag) {
                        equalFrag = true;
                    }
                }
                if (cc == 1 && (smallerFrag || equalFrag))
                    breakb = b;
                else if (cc == 2 && smallerFrag) 
                    breakb = b;

                g.add(b);
            }
        }
        if (breakb != null) {
            g.removeEdge(breakb);
            CGraph[] f = g.findFrags(SelectionMolecule.class);
            int fragToRemove = -1;
            MoleculeGraph frag = null;
            for (int j = 0; j < f.length; j++) { 
                int fnc = f[j].getNodeCount();
                if (fnc == grSize) {
                    frag = (MoleculeGraph)f[j];
                    break;
                }
            }
 
            ringIdxes = new int[grSize];    
            for (int i = grSize - 1; i >= 0; i--) {
                MolAtom n = frag.getAtom(i);
                ringIdxes[i] = n.getAtomMap();
                g.removeNode(n);            
            }
            return ringIdxes;
        }

        int nc = g.getNodeCount();
        ringIdxes = new int[nc];
        // Removing from the highest index down keeps the indices of the nodes not yet removed
        // valid.
        for (int i = nc - 1; i >= 0; i--) {
            MolAtom n = g.getAtom(i);
            ringIdxes[i] = n.getAtomMap();
            g.removeNode(i);
        }
        return ringIdxes;
    }


    /**
     * Acts only when the system has spiro atoms and coincidingAtoms reports overlap for this
     * fragment at 0.0154. It stops as soon as the overlap is gone or every spiro atom has been
     * tried; only atoms joining more than two rings are rearranged.
     */
    static void postProcessRingSystem(BitSet ringSystemSet, BitSet[] ringBitset, 
        MoleculeGraph m, int fID, int[] fragID, int[] atomFlags, int Debug) {

        IntVector[] spiroRingConnIdxes = null;
        IntVector spiroAtomIdxes = new IntVector();

        if ((spiroRingConnIdxes = locateSpiroAtomIdxes(ringSystemSet, 
                ringBitset, spiroAtomIdxes, atomFlags)) != null) {
            if (coincidingAtoms(fID, m, fragID, 0.0154)) {
                if (Debug > 2) System.err.println("arrangeSpiroRingConnections");
                int i = 0;
                // A non-null result has at least one entry, so index 0 is valid.
                do {
                    int idx = spiroAtomIdxes.get(i);
                    if (spiroRingConnIdxes[i].size() > 2) {
                        rearrangeAndElongateSpiro(idx, m, ringSystemSet, ringBitset, 
                            spiroRingConnIdxes[i]);
                    }
                    i++;
                } while (coincidingAtoms(fID, m, fragID, 0.0154) &&
                        i < spiroAtomIdxes.size());
            }
        }
    }

    /**
     * Finds atoms shared by exactly one atom between two rings of the system and sets flag bit
     * 0x10000 on them. idxes and the returned array are parallel: entry k lists the rings meeting
     * at idxes.get(k). Returns null when there are none.
     */
    static IntVector[] locateSpiroAtomIdxes(BitSet ringSystemSet, BitSet[] ringBitset,
        IntVector idxes, int[] atomFlags) {
 
        int l = ringSystemSet.length();
        IntVector[] spCR = new IntVector[0];
        BitSet commonSet = new BitSet(ringBitset[0].size());
        for (int i = 0; i < l; i++) {
            if (ringSystemSet.get(i)) {
                BitSet s1 = ringBitset[i];
                commonSet.or(s1);
                for (int j = i + 1; j < l; j++) {
                    if (ringSystemSet.get(j)) {
                        BitSet s2 = ringBitset[j];
                        commonSet.and(s2);
                        if (commonSet.cardinality() == 1) { // atomic spiro
                            int spiroIdx = commonSet.nextSetBit(0);
                            atomFlags[spiroIdx] |= SPIRO;
                            // prepare RingConnection information
                            int index = idxes.indexOf(spiroIdx);
                            if (index < 0) { // new spiro atom entry
                                idxes.add(spiroIdx);
                                int size = idxes.size();
                                IntVector spr = new IntVector();
                                spr.add(i);
                                spr.add(j);
                                // The array grows by one slot for each new atom.
                                if (size > spCR.length) {
                                    IntVector[] tmp = new IntVector[size];
                                    System.arraycopy(spCR, 0, tmp, 0, size - 1);
                                    spCR = tmp;
                                }
                                spCR[size - 1] = spr;
                            }
                            else { // spiro atom entry already exists
                                IntVector spr = spCR[index];
                                if (!spr.contains(i)) {
                                    spr.add(i);
                                }
                                if (!spr.contains(j)) {
                                    spr.add(j);
                                }
                            }
                        }
                        // After the and, commonSet is a subset of s1, so or-ing s1 restores it for
                        // the next j.
                        commonSet.or(s1);
                    }
                }
                commonSet.clear();
            }
        }
        return (spCR.length == 0) ? null : spCR;
    }

    /**
     * Spreads the n groups hanging on spiro atom idx evenly around it, then moves each group
     * outward by the vector from the spiro atom to the group's center. For n = 3 the centers end
     * up 120 degrees apart. Group 0 is only translated, not rotated.
     */
    static void rearrangeAndElongateSpiro(int idx, MoleculeGraph m, BitSet ringSystemSet, 
        BitSet[] ringBitset, IntVector ringIdxes) {

        MolAtom a = m.getAtom(idx);
        int[] spiroRingIdx = ringIdxes.toArray();
        int n = spiroRingIdx.length;
        BitSet[] system = new BitSet[n];
        double[][] cm = new double[n][];
        for (int i = 0; i < n; i++) {
            system[i] = getSystemFromRing(spiroRingIdx[i], idx, ringSystemSet, ringBitset);
            // The spiro atom is left out so that it stays in place while its groups move.
            system[i].clear(idx);
            cm[i] = calcCM(ringBitset[spiroRingIdx[i]], m);
        }
        double fi_rot = 2 * Math.PI / n;  // the angle rate 

        DPoint3 c = a.getLocation();
        double fi_0 = c.angle2D(cm[0][0], cm[0][1]);
        CTransform3D T = new CTransform3D();
        for (int i = 1; i < n; i++) {
            double fi = fi_0 + i * fi_rot;
            double fi_orig = c.angle2D(cm[i][0], cm[i][1]);
            T.setIdentity();
            T.setRotation(0, 0, 1, fi - fi_orig);
            T.setRotationCenter(c);
            transform(system[i], m, T);
        }
        for (int i = 0; i < n; i++) {
            // Centers are recomputed because the rotation moved them.
            cm[i] = calcCM(ringBitset[spiroRingIdx[i]], m);
            T.setIdentity();
            T.setTranslation(cm[i][0] - c.x, cm[i][1] - c.y, 0.0);
            transform(system[i], m, T);
        }
    }

    /**
     * Gathers the atoms of one ring plus every ring reachable from it without passing through
     * rings that contain atom idx. This keeps the other branches of the spiro atom out. Works on a
     * clone, so ringSystemSet is left unchanged.
     */
    static BitSet getSystemFromRing(int spiroRingIdx, int idx, BitSet ringSystemSet, 
        BitSet[] ringBitset) {

        BitSet set = (BitSet)ringSystemSet.clone(); 
        BitSet toFlip = new BitSet();
        toFlip.or(ringBitset[spiroRingIdx]);
        set.clear(spiroRingIdx);

        int l = ringSystemSet.length();
        boolean added = false;

        do {
            added = false;
            for (int i = 0; i < l; i++) {
                if (set.get(i) && !ringBitset[i].get(idx)) {
                    if (toFlip.intersects(ringBitset[i])) { // add ring to the toFlip ring system
                        toFlip.or(ringBitset[i]);
                        set.clear(i);
                        added = true;
                    }
                }
            }
        }
        while (added);
        return toFlip;
    }

    /**
     * True if any atom of a ring in ringSet carries flag bit 0x200.
     */
    static boolean hasAtomFixedPartialClean(BitSet ringSet, int[][] cssr, int[] atomFlags) {
        for (int i = ringSet.length() - 1; i >= 0; i--) {
           if (ringSet.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    int idx = r[j];
                    if ((atomFlags[idx] & FIXED_AT_PARTIALCLEAN) != 0) {
                        return true;
                    }
                } //end for j
            } //end if ringSet
        } //end for i
        return false;
    }

	static boolean setRootSystemFromPartialInfo(MoleculeGraph m, BitSet[] rs,
			BitSet ringSet, double[][] intang, int[][] cssr, int[][] btab,
			BitSet ringA, int[][] atomInRing, BitSet cb,
			IntVector[] MoleculeInvariants, IntVector[] CageMolInv,
			boolean forceTemplates, String[] template_local, int Debug,
			PartialOptimization opt, int[] atomFlags,
			boolean[] isRingBond) {
		if (Debug > 1)
			System.err.println("setRootSystemFromPartialInfo ");
		// Atom count of m; the one-fixed and optimization branches size their index maps and loops
		// with it.
		int ac = m.getAtomCount();
		boolean success = true;
		int oneFixedIdx = -1;
		int fixedAtomCount = 0;

		// An atom shared by several rings is counted as fixed only the first time it enters ringA,
		// so fixedAtomCount never exceeds the distinct fixed atoms.
		for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet
				.nextSetBit(i + 1)) {
			if (ringSet.get(i)) {
				int[] r = cssr[i];
				for (int j = r.length - 1; j >= 0; j--) {
					int idx = r[j];
					// 0x200: the atom already has usable 2D coordinates
					if (!ringA.get(idx)
							&& (atomFlags[idx] & FIXED_AT_PARTIALCLEAN) != 0) {
						oneFixedIdx = idx;
						fixedAtomCount++;
					}
					ringA.set(idx);
				}
			}
		}
		int nOfAtomInTheSystem = ringA.cardinality();
		// Every atom of the system is already placed, so the coordinates are kept and only marked
		// with z=2. Because the cardinality is at most fixedAtomCount here, fixedIdxes has room
		// for every set bit.
		if (nOfAtomInTheSystem <= fixedAtomCount) {
			// set z=2 on the atoms
			int[] fixedIdxes = new int[fixedAtomCount];
			int n = 0;
			for (int i = ringA.length() - 1; i >= 0; i--) {
				if (ringA.get(i))
					fixedIdxes[n++] = i;
			}
			setZ(fixedIdxes, m, 2);
			return true;
		}
		// only one atom is fixed, arrange the free ringatoms and put back the
		// system to its
		// original position
		if (fixedAtomCount == 1) {
			int[][] ctab = m.getCtab();
			MolAtom fixedAtom = m.getAtom(oneFixedIdx);
			DPoint3 c_orig = fixedAtom.getLocation();
			double[] c = setRingSystem(m, rs, ringSet, ringA, cssr, btab, cb,
					MoleculeInvariants, CageMolInv, forceTemplates,
					template_local, atomFlags, Debug, opt,
					null);
			if (c == null)
				return false;
			// c holds x,y pairs in ascending ringA order, which is the order this loop walks.
			int n = 0;
			for (int k = ringA.nextSetBit(0); k >= 0; k = ringA
					.nextSetBit(k + 1)) {
				MolAtom a = m.getAtom(k);
				a.setXYZ(c[n], c[n + 1], 2);
				n += 2;
			}
			DPoint3 c_t = fixedAtom.getLocation();
			CTransform3D T = new CTransform3D();
			// The shift that returns the fixed atom to its old spot, e.g. old (1,1), new (3,0)
			// gives (-2,1,0).
			T.setTranslation(c_orig.x - c_t.x, c_orig.y - c_t.y, 0);
			for (int i = 0; i < ac; i++) {
				if (ringA.get(i)) {
					MolAtom a = m.getAtom(i);
					a.transform(T, false);
				}
			}
			// rotate the system if the angeles are different
			ringCoordsToIntang(m, ringSet, cssr, ctab, btab, intang);
			generateIntAngForLigands(oneFixedIdx, ctab, btab, m, intang,
					atomInRing, cssr, rs, atomFlags, false, isRingBond);
			int fixedLigandIdx = -1;
			double fixedLigandAngle = 0;
			int nonFixedLigandIdx = -1;
			int[] an = ctab[oneFixedIdx];
			// The last ligand with z=2 and the last ligand without it, in ctab order, are kept.
			for (int i = 0, l = an.length; i < l; i++) {
				int idx = an[i];
				MolAtom a = m.getAtom(idx);
				if (a.getZ() == 2) {
					fixedLigandIdx = idx;
					fixedLigandAngle = c_orig.angle2D(a.getX(), a.getY());
				} else
					nonFixedLigandIdx = idx;
			}
			// Without both kinds of ligand there is no reference angle, so the system stays only
			// translated.
			if (fixedLigandIdx < 0 || nonFixedLigandIdx < 0)
				return true;
			// Internal angle between the two bonds at the fixed atom, looked up by bond index
			// through btab.
			double fi = intang[btab[fixedLigandIdx][oneFixedIdx]][btab[nonFixedLigandIdx][oneFixedIdx]];
			MolAtom a = m.getAtom(nonFixedLigandIdx);
			double fi_0 = c_orig.angle2D(a.getX(), a.getY());
			T.setIdentity();
			// Rotation about the z axis through the fixed atom, e.g. fi_0=1.0,
			// fixedLigandAngle=0.5, fi=2.0 gives -1.5.
			T.setRotation(0, 0, 1, fi_0 - (fixedLigandAngle + fi));
			T.setRotationCenter(c_orig);
			for (int i = 0; i < ac; i++) {
				if (ringA.get(i)) {
					a = m.getAtom(i);
					a.transform(T, false);
				}
			}

			return true;
		}
		// Two or more fixed atoms: free atoms are seeded, then optimized with the fixed ones held
		// in place.
		generateNonFixedCordinates(ringSet, m, atomFlags, cssr, ringA);
		// Maps a molecule atom index to its position in coords, or -1 outside the system.
		int[] idxToIdx = new int[ac];
		boolean[] fixed = new boolean[nOfAtomInTheSystem];
		double[] coords = new double[nOfAtomInTheSystem * 2];
		int n = 0;
		for (int i = 0; i < ac; i++) {
			if (ringA.get(i)) {
				idxToIdx[i] = n;
				MolAtom a = m.getAtom(i);
				if ((atomFlags[i] & FIXED_AT_PARTIALCLEAN) != 0) {
					fixed[n] = true;
				}
				coords[n * 2] = a.getX();
				coords[n++ * 2 + 1] = a.getY();
			} else
				idxToIdx[i] = -1;
		}
		int bc = m.getBondCount();
		int[] eP1 = new int[bc];
		int[] eP2 = new int[bc];
		n = 0;
		// Only bonds with both ends in the system are passed to the optimizer; the arrays are then
		// trimmed to n.
		for (int i = 0; i < bc; i++) {
			MolBond b = m.getBond(i);
			int n1 = m.indexOf(b.getNode1());
			int n2 = m.indexOf(b.getNode2());
			if (ringA.get(n1) && ringA.get(n2)) {
				eP1[n] = idxToIdx[n1];
				eP2[n++] = idxToIdx[n2];
			}
		}
		int[] tmp = new int[n];
		System.arraycopy(eP1, 0, tmp, 0, n);
		eP1 = tmp;
		tmp = new int[n];
		System.arraycopy(eP2, 0, tmp, 0, n);
		eP2 = tmp;
		int[] iter = new int[1];
		iter[0] = 0;
		double[] d = new double[coords.length];
		opt.eP1 = eP1;
		opt.eP2 = eP2;
		opt.fixed = fixed;
		opt.btab = m.getBtab();
		try {
			opt.frprmin(coords, (double[][]) null, 1.0e-5, iter, d,System.currentTimeMillis());
		} catch (Exception e) {
			return false;
		}
		// map correct values
		n = 0;
		// Optimized coordinates are written back only if ringCoordsAreConvex accepts them;
		// otherwise the seeded ones stay and true is still returned.
		if (ringCoordsAreConvex(coords, idxToIdx, ringSet, cssr, atomFlags)) {
			for (int i = 0; i < ac; i++) {
				if (ringA.get(i)) {
					MolAtom a = m.getAtom(i);
					a.setXYZ(coords[n * 2], coords[n * 2 + 1], 2);
					if ((atomFlags[i] & FIXED_AT_PARTIALCLEAN) == 0)
						atomFlags[i] |= FIXED_AT_PARTIALCLEAN;
					n++;
				}
			}
		}

		return (true);
	}

	/**
	 * Copies each ring's coordinates in ring order, so isConvex sees the ring neighbours of
	 * position j; false at the first position rejected.
	 */
	static boolean ringCoordsAreConvex(double[] coords, int[] idxToIdx,
			BitSet ringSet, int[][] cssr, int[] atomFlags) {
		for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet
				.nextSetBit(i + 1)) {
			int[] r = cssr[i];
			double[] c = new double[r.length * 2];
			for (int j = r.length - 1; j >= 0; j--) {
				int idx = idxToIdx[r[j]];
				c[j * 2] = coords[idx * 2];
				c[j * 2 + 1] = coords[idx * 2 + 1];
			}
			for (int j = r.length - 1; j >= 0; j--) {
				int idx = idxToIdx[r[j]];
				if ((atomFlags[idx] & FIXED_AT_PARTIALCLEAN) == 0
						&& !isConvex(j, c))
					return (false);
			}
		}
		return (true);
	}

	static void generateNonFixedCordinates(BitSet ringSet, MoleculeGraph m,
			int[] atomFlags, int[][] sssr, BitSet ringA) {
		int setL = ringSet.cardinality();
		// we do this only for a single ring
		if (setL > 1) {
			return;
		}

		// makes an idealpolygon from the ring
		int r[] = sssr[ringSet.nextSetBit(0)];
		int l = r.length;
		double[] c = new double[l * 2];
		idealPolygon(c);
		double[] cc = new double[l * 2];
		int a, n = 0;
		// Reorders the polygon from ring order to ascending ringA order; every ringA atom is
		// expected in r.
		for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1)) {
			a = indexOf(r, i);
			cc[n++] = c[a * 2];
			cc[n++] = c[a * 2 + 1];
		}
		c = cc;
		fitCoordinatesToAtoms(c, r, m, atomFlags, ringA);

		// set atom coordinates

		n = 0;
		for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1)) {
			MolAtom ma = m.getAtom(i);
			// Atoms already placed, by z=2 or flag 0x200, keep their coordinates.
			if ( ma.getZ() != 2 && (atomFlags[i] & FIXED_AT_PARTIALCLEAN) == 0) 
				ma.setXYZ(c[n * 2], c[n * 2 + 1], 2);

			n++;
		}
	}

	static void fitCoordinatesToAtoms(double[] c, int[] r, MoleculeGraph m,
			int[] atomFlags, BitSet ringA) {
		int l = r.length;
		// collect the ring atoms that already have coordinates
		BitSet fixedRingAtoms = new BitSet(atomFlags.length);
		for (int i = 0; i < l; i++) {
			int idx = r[i];
			if ((atomFlags[idx] & FIXED_AT_PARTIALCLEAN) != 0
					|| m.getAtom(idx).getZ() == 2) {
				fixedRingAtoms.set(idx);
			}
		}

		// place the molecule according to two fixedRingAtoms
		int idx1 = fixedRingAtoms.nextSetBit(0);
		int idx2 = fixedRingAtoms.nextSetBit(idx1 + 1);
		attachWOB(idx1, idx2, c, ringA, fixedRingAtoms, true, m, 0);
	}

	static double[] setRingSystem(MoleculeGraph m, BitSet[] rs, BitSet ringSet,
			BitSet ringA, int[][] cssr, int[][] btab, BitSet cb,
			IntVector[] MoleculeInvariants, IntVector[] CageMolInv,
			boolean forceTemplates, String[] template_local, int[] atomFlags,
			int Debug, PartialOptimization opt, boolean[] align) {
		if (Debug > 2)
			System.err.println("\tRings in system " + ringSet.toString());
		boolean oneRing = false;
		if (ringSet.cardinality() == 1)
			oneRing = true;
		// if only one ring exists it can be easly placed
		if (oneRing && !forceTemplates) {
			if (Debug > 2)
				System.err.println("\tTry one ring with cis trans ");
			int idx = ringSet.nextSetBit(0);
			int[] r = cssr[idx];
			double[] c = singleRingCoordinate(m, r, cb, btab, Debug);
			// The returned pairs follow ascending ringA order, not ring order.
			ringA.or(rs[idx]);
			double coords[] = new double[c.length];
			// make the coords suitable for optimization
			int n = 0;
			for (int i = ringA.nextSetBit(0); i >= 0; i = ringA
					.nextSetBit(i + 1)) {
				int k = indexOf(r, i);
				coords[2 * n] = c[2 * k];
				coords[2 * n + 1] = c[2 * k + 1];
				n++;
			}
			return coords;
		}

		boolean isMetalloOrganic = false;
		int rootAc = 0;
		int mac = m.getAtomCount();
		// z=10 marks the atoms of the root system
		for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet
				.nextSetBit(i + 1)) {
			int[] r = cssr[i];
			ringA.or(rs[i]);
			for (int j = r.length - 1; j >= 0; j--) {
				int idx = r[j];
				MolAtom a = m.getAtom(idx);
				if (a.getZ() != 10.0) {
					m.getAtom(idx).setZ(10.0);
					rootAc++;
				}
			}
		}
		// create the atomsubset for the light molecule
		SelectionMolecule s = new SelectionMolecule();
		int[] convIdx = new int[rootAc];
		// find the connecting atoms
		BitSet clc = new BitSet(rootAc);
		// create molecule
		rootAc = 0;
		for (int i = 0; i < mac; i++) {
			MolAtom a = m.getAtom(i);

			if (a.getZ() == 10.0) {
				s.add(a);
				if (isHeavy(a))
					isMetalloOrganic = true;
				convIdx[rootAc] = i;
				// turn on clc if necessary
				for (int j = 0; j < a.getBondCount(); j++) {
					MolAtom l = (MolAtom) a.getLigand(j);
					if (l.getZ() != 10.0) {
						clc.set(rootAc);
						break;
					}
				}
				rootAc++;
			}
		}
		// add dependent bonds
		int bc = m.getBondCount();
		for (int i = 0; i < bc; i++) {
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			if (a1.getZ() == 10.0
					&& a2.getZ() == 10.0)
				s.add(b);
		}
		// clonecopy
		Molecule root = new Molecule();
		s.clonecopy(root);
		root.setDim(0);

		bc = root.getBondCount();
		BitSet cb_t = new BitSet(bc);
		for (int i = 0; i < bc; i++) {
			MolBond b = root.getBond(i);
			MolAtom a2 = b.getAtom1();
			int i2 = root.indexOf(a2);
			MolAtom a3 = b.getAtom2();
			int i3 = root.indexOf(a3);
			// a1 and a4 are reference ligands other than the bond partner; null when an end has no
			// other ligand.
			CNode a1 = a2.getBondCount() <= 1 ? null : a2.getLigand(0) == a3 ? a2
					.getLigand(1)
					: a2.getLigand(0), a4 = a3.getBondCount() <= 1 ? null : a3
					.getLigand(0) == a2 ? a3.getLigand(1) : a3.getLigand(0);
			// Cis/trans bits 0xc0 are cleared on non-double bonds and where a reference ligand is
			// missing.
			if (a1 == null || a4 == null || b.getType() != MolBond.DOUBLE) {
				b.setFlags(b.getFlags() & ~CISTRANS);
				continue;
			}

			int bidx = btab[convIdx[i2]][convIdx[i3]];
			// the bond has cis/trans flags: transform them to the root molecule
			if ((b.getFlags() & CISTRANS) != 0) {
				// The stored cis/trans flag is re-expressed for the reference ligands the root
				// molecule uses.
				int i1 = root.indexOf(a1), i4 = root.indexOf(a4);
				MolBond b_m = m.getBond(bidx);
				a1 = m.getAtom(convIdx[i1]);
				a4 = m.getAtom(convIdx[i4]);
				int f = b_m.transformCT(a1, a4, b_m.getFlags());
				b.setFlags(f);
			}
			// double bond in a common bond
			else if (cb.get(bidx))
				cb_t.set(i);
		}
		cb = cb_t;

		// CONVERT TO MULTICENTER...........................................................
		if (isMetalloOrganic && !hasMulticentSGroup(ringA, (Molecule)m)) {
			if (Debug > 2)
				System.err.println("\tCONVERT to MULTICENTER");
			if (changeToAndCleanMulticenter(root, m, rs, convIdx, opt, Debug)) {
				if (Debug > 2)
					System.err.println("\tMULTICENTER clean successful");
				for (int i = ringA.nextSetBit(0); i >= 0; i = ringA
						.nextSetBit(i + 1))
					atomFlags[i] |= ORGANOMETALLIC;
						return getMolCoordinates(root);
			} else {
				if (Debug > 2)
					System.err.println("\tMULTICENTER clean fail or not necessary");
			}

		}
		// determine root system type
		int sssrl = root.getBondCount() - root.getAtomCount() + 1;
		boolean isCageMolecule = ringSet.cardinality() != sssrl;
		if (Debug > 2)
			System.err.println("\tCAGE root system " + isCageMolecule
					+ " common bonds " + cb.toString());

		if (isCageMolecule) {
			boolean success = setCoordinatesFromCageTemplates(cb, clc, root,
					CageMolInv, Debug);

			if (!success) {
				if (Debug > 1)
					System.err.println("\tcage root template not found\n");
				setCoordinatesForCageRingSystem(cb, root, opt, Debug);
			}
			else if (align!=null) align[0]=false;
			for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i+1))
				atomFlags[i] |= TEMPLATECAGEATOM;
			return getMolCoordinates(root);

		} else if (setCoordinatesFromTemplates(cb, null, root,
				MoleculeInvariants, template_local, Debug)) {
			if (Debug > 0)
				System.err.println("\tCoordinate set from template");
			if (align!=null) align[0]=false; 
			return getMolCoordinates(root);
		} else {
			buildFromSimpleRings(root, cb, opt, Debug);
			if (Debug > 0)
				System.err.println("\tCoordinate set from simple rings");
			
			return getMolCoordinates(root);
		}

	}

	static double[] getMolCoordinates(MoleculeGraph m) {
		int ac = m.getAtomCount();
		// x,y pairs by atom index; an empty molecule gives an empty array.
		double[] c = new double[ac * 2];
		for (int i = 0; i < ac; i++) {
			MolAtom a = m.getAtom(i);
			c[2 * i] = a.getX();
			c[2 * i + 1] = a.getY();
		}
		return (c);
	}

	/*
	 * places the largest ring as an ideal polygon, then arranges the
	 * remaining bridges in lines
	 */
	static void setCoordinatesForCageRingSystem(BitSet cb, MoleculeGraph m,
			PartialOptimization opt, int Debug) {
		if (Debug > 1)
			System.err.println("setCoordinatesForCageRingSystem ");
		int[] r = getLargestSet(cb, m);
		if (r == null) {
			if (Debug > 1)
				System.err.println("getLargestSet fail");
			r = m.getSSSR()[0];
		}
		double[] c = new double[r.length * 2];
		idealPolygon(c);
		for (int i = 0; i < r.length; i++) {
			MolAtom a = m.getAtom(r[i]);
			a.setXYZ(c[i * 2], c[i * 2 + 1], 2);
		}
		int[][] sssr = m.getSSSR();
		int l = sssr.length;
		int ac = m.getAtomCount();
		// Repeats until every atom counts as fixed, laying each bridge between fixed atoms in a
		// line.
		while (getFixedAtomCount(m) != ac) {
			BitSet fixedAtoms = getFixedIdxSet(m);
			for (int i = 0; i < l; i++) {
				int[] bridge = convertContinuousAtomIndex(sssr[i], fixedAtoms);
				if (bridge != null) arrangeAtomsInLine(bridge, m);
			}
		}
		if (checkMolCollapsion(m)) {
			correctStructure(m);
		}

		// Optimization runs only when bondLengthAcceptable rejects the coordinates at this
		// threshold.
		if (!bondLengthAcceptable(1.8479999999999999, m)) {
			if (Debug > 4)
				System.err.println("setCoordinatesForCageRingSystem optimalization");
			optimizeMolecule(m, null, opt, 0, 0,Debug);
		}
	}

	static int[] getLargestSet(BitSet bidx, MoleculeGraph m) {
		int[][] ctab = m.getCtab();
		int start = 0;
		// The search starts at the first atom of the first common bond, or at atom 0.
		if (bidx != null && bidx.cardinality() > 0) {
			start = bidx.nextSetBit(0);
			MolBond b = m.getBond(start);
			start = m.indexOf(b.getNode1());
		}
		IntVector largestR = new IntVector();
		BitSet s = new BitSet();
		IntVector r = new IntVector();
		// Slot 0 of the path holds the step counter; the path itself starts at slot 1.
		r.add(0);
		if (getLargestRing(start, ctab, r, s, largestR, 10000))
		return largestR.toArray();
		return null;
	}

	static boolean getLargestRing(int idx, int[][] ctab, IntVector t, BitSet s,
			IntVector r, int stepLimit) {
		// Atoms stay in s after backtracking, so each atom is expanded at most once.
		if (s.get(idx)) {
			// back at the start atom: keep the path if it is the longest ring so far
			if (t.size() > 1 && t.get(1) == idx && t.size() - 1 > r.size()) {
				r.clear();
				r.addAll(t);
				r.remove(0);
			}
			return true;
		}

		t.add(idx);
		int step = t.get(0);
		// Exceeding stepLimit aborts the whole search, and getLargestSet then returns null.
		if (step > stepLimit)
			return false;
		t.set(0, step++);
		s.set(idx);
		int[] an = ctab[idx];
		for (int i = 0; i < an.length; i++) {
			if (!getLargestRing(an[i], ctab, t, s, r, stepLimit))
				return false;
		}
		t.remove(t.size() - 1);
		return true;
	}

	
	/**
	 * Removes heavy atoms whose neighbours all lie in two or more SSSR rings, lays out the ring
	 * fragments that remain, and copies the coordinates back into g. Returns false when no atom
	 * qualifies or no fragment keeps a ring.
	 */
	static boolean changeToAndCleanMulticenter(MoleculeGraph g, MoleculeGraph orig, BitSet[] rs, int[] convIdx, PartialOptimization opt, int Debug) {
		Molecule f = (Molecule) g.clone();
		int ac = f.getAtomCount();
		// the z coordinate temporarily stores the original atom index
		for (int i=ac-1;i>=0;i--) {
			MolAtom a = f.getAtom(i);
			a.setZ(i);
		}
		BitSet[] removedAtomConnIdxes = null;
		int[][] ctab = g.getCtab();
		BitSet[] tmp = new BitSet[ac];
		int removedHeavyAC = 0;
		boolean[] removedAtom = new boolean[ac];
		// Walk downwards so that removeNode(i) never shifts the lower indexes still to be visited.
		for (int i=ac-1;i>=0;i--) {
			MolAtom a = f.getAtom(i);
			int[] an = ctab[i];
			int[] origIdxes = convert(an, convIdx);
			// The test uses original indexes through convIdx. An atom with no neighbours passes,
			// because idxesInMoreSSSR returns true for an empty array.
			if (isHeavy(a) && idxesInMoreSSSR(origIdxes,rs)) {
				BitSet s = new BitSet(ac);
				for (int j=an.length-1;j>=0;j--) {
					s.set(an[j]);
				}
				removedAtom[i] = true;
				f.removeNode(i);
				// tmp is filled in descending atom order. The counter n in both loops over
				// removedAtom below relies on that same order.
				tmp[removedHeavyAC++] = s;
			}
		}
		if (removedHeavyAC<1) {
			return false;
		}
		removedAtomConnIdxes = new BitSet[removedHeavyAC];
		System.arraycopy(tmp,0,removedAtomConnIdxes,0,removedHeavyAC);
		CGraph[] frags = f.findBasicFrags(SelectionMolecule.class);
		int sgroupCount = frags.length;
		boolean hasRings = false;
		for (int i=0;i<sgroupCount && !hasRings; i++) {
			int[][] fragRings = frags[i].getSSSR();
			if (fragRings.length!=0) {
				hasRings = true;
			}
		}
		if (!hasRings) {
			return false;
		}
		boolean success = false;
		Molecule m= null;
		if (sgroupCount==1) {
			m = (Molecule) g.clone();
			BitSet connPoints = new BitSet();
			Vector edges = new Vector();
			MolAtom heavyAtom1 = null;
			int n=0;
			for (int i=ac-1;i>=0;i--) {
				MolAtom a = m.getAtom(i);
				if (isHeavy(a)) {
					n++;
					heavyAtom1 = a;
					int[] an = ctab[i];
					for (int j=a.getEdgeCount()-1;j>=0;j--) {
						CEdge e = a.getEdge(j);
						edges.add(e);
						m.removeEdge(e);
						// This assumes edge j of the atom matches ctab[i][j].
						connPoints.set(an[j]);
					}
				}
			}
			success = m.clean(2,null);
			double[] cm = calcCM(connPoints,m);
			// A single heavy atom is placed at calcCM of its neighbours without any optimisation.
			if (n==1) {
				heavyAtom1.setXYZ(cm[0],cm[1],0.);
			} else {
				for (int i=edges.size()-1;i>=0;i--) {
					m.add((beldetia.struc.CEdge)edges.get(i));
				}
				int[] flags = new int[ac];
				for (int i=0;i<ac;i++) {
					MolAtom a = m.getAtom(i);
					flags[i] = isHeavy(a) ? 0:1;
				}
				optimizeMolecule(m,flags,opt,8,1, Debug);
			}
		} else {
			m = (Molecule) g.clone();
			// the z coordinate now stores the fragment index of each atom
			for (int i=0;i<sgroupCount;i++) {
				MoleculeGraph frag = (MoleculeGraph) frags[i];
				for (int k=frag.getNodeCount()-1;k>=0;k--) {
					// Fragment atoms come from f, so their z still holds the original atom index.
					int idx = (int)frag.getAtom(k).getZ();
					MolAtom n = m.getAtom(idx);
					n.setZ(i);
				}
			}
			removeCTStereo(m);
			MulticenterSgroup[] sg = new MulticenterSgroup[sgroupCount];
			BitSet[] fragmentSet = new BitSet[sgroupCount];
			for (int i = 0 ;i<sgroupCount;i++) {
				sg[i] = new MulticenterSgroup(m);
				BitSet s = new BitSet();
				MoleculeGraph frag = (MoleculeGraph)frags[i];
				for (int k=frag.getNodeCount()-1;k>=0;k--) {
					int idx = (int) frag.getAtom(k).getZ();
					s.set(idx);
					MolAtom n = m.getAtom(idx);
					m.setSgroupParent(n,sg[i],true);
				}
				sg[i].addCentralAtom();
				fragmentSet[i] = s;
			}
			int n = 0;
			BitSet[] multipleConnectionFragAt = new BitSet[removedHeavyAC];
			BitSet tmpSet = new BitSet(ac);
			for (int i=ac-1;i>=0; i--) {
				if (removedAtom[i]) {
					BitSet s = new BitSet(ac);
					for (int k = sgroupCount - 1; k >= 0; k--) {
						tmpSet.clear();
						tmpSet.or(fragmentSet[k]);
						tmpSet.and(removedAtomConnIdxes[n]);
						// Only fragments reached by two or more neighbours of the removed atom are
						// detached and joined through their central atom.
						if (tmpSet.cardinality() > 1) {
							s.or(tmpSet);
						}
					}
					multipleConnectionFragAt[n++] = s;
				}
			}
			n = 0;
			IntVector idxes = new IntVector();
			for (int i=ac-1;i>=0; i--) {
				MolAtom a = m.getAtom(i);
				if (removedAtom[i]) {
					idxes.clear();
					int[] an = ctab[i];
					for (int j = a.getBondCount()-1;j>=0;j--) {
						MolAtom l = (MolAtom) a.getLigand(j);
						int fidx = (int) l.getZ();
						int idx = an[j];
						if (multipleConnectionFragAt[n].get(idx)) {
							m.removeEdge(a.getBond(j));
							if (!removedAtom[idx] && !idxes.contains(fidx)) {
								idxes.addElement(fidx);
							}
						}
					}					
					for (int j=idxes.size()-1;j>=0;j--) {
						int idx = idxes.get(j);
						MolAtom c = sg[idx].getCentralAtom();
						m.add(new MolBond(a,c,9));
					}
					n++;
				}
			}
			int removedSgroup = 0;
			// An sgroup whose central atom got no bond is dissolved. If every sgroup is dissolved,
			// nothing was changed to multicenter form.
			for (int i=sgroupCount-1;i>=0;i--) {
				MolAtom c = sg[i].getCentralAtom();
				if (c.getBondCount()==0) {
					sg[i].removeAtom(c);
					m.ungroupSgroup(sg[i]);
					removedSgroup++;
				}
			}
			if (sgroupCount == removedSgroup) {
				return false;
			}
			success = m.clean(2,null);
		}
		// Coordinates are copied by atom index, so the first atoms of m must keep g's order.
		copyMolCoordinates(m, g);
		return success;
	}

	static boolean idxesInMoreSSSR(int[] an, BitSet[] rs) {
		int l = an.length;
		for (int i=0;i<l;i++) {
			int idx = an[i];
			int n=0;
			// Counting stops at two, since two rings are enough.
			for (int j=0;j<rs.length && n<2;j++) {
				if(rs[j].get(idx)) {
					n++;
				}
			}
			if (n<2) {
				return false;
			}
		}
		return true;
	}

	static boolean inTheSameRing(int i1, int i2,  BitSet[] rs) {
		int l = rs.length;
		for (int i=0;i<l;i++) {
			BitSet bitSet = rs[i];
			if (bitSet.get(i1) && bitSet.get(i2)) {
				return true;
			}
		}
		return false;
	}

	static void copyMolCoordinates(MoleculeGraph from, MoleculeGraph to) {
		int ac = to.getAtomCount();
		DPoint3 p = new DPoint3();
		for (int i=0;i<ac;i++) {
			MolAtom a_orig = to.getAtom(i);
			MolAtom a_cleaned = from.getAtom(i);
			a_cleaned.getLocation(p);
			a_orig.setLocation(p);
			// Every copied atom gets z = 2, the same value connectToFixedSystem writes for placed
			// ring atoms.
			a_orig.setZ(2);
		}
	}

	static void buildFromSimpleRings(MoleculeGraph m, BitSet cb, PartialOptimization opt, int Debug) {
		if (Debug>2) System.err.println("\tTry build system from single rings, common bonds "+cb);
		int[][] cssr = m.getCSSR();
		sortCSSR(cssr);
		if (!joinFromSingleRings(m, cssr, cb,opt,Debug)) {
			if (Debug>4) System.err.println("	join from single rings failed");
			setZ(m,0);
			singleRingCoordinates(m, cssr,cb,Debug);
		} else {
			if (Debug>2) System.err.println("	joinFromSingleRings success");
		}
		if (checkMolCollapsion(m)) {
			correctStructure(m);
		}
		// The threshold is 3.08*0.6 = 1.848.
		if (!bondLengthAcceptable(3.08*0.6,m)) {
			if (Debug>4) System.err.println("	buildFromSimpleRings optimalization");
			int[] f = new int[m.getNodeCount()];
			for (int i=m.getBondCount()-1;i>=0;i--) {
				// cb is indexed by bond. Both end atoms of each common bond get flag bit 1.
				if (cb.get(i)) {
					CEdge e= m.getEdge(i);
					int n = m.indexOf(e.getNode1());
					f[n] |= 1;
					n = m.indexOf(e.getNode2());
					f[n] |= 1;
				}
			}
			optimizeMolecule(m,f,opt,12,1, Debug);
		}
	}

	static boolean setCoordinatesFromTemplates(BitSet cb, BitSet clc, Molecule m,IntVector[] MoleculeInvariants, String[] template_local, int Debug) {
		if (Debug>2) System.err.println("	Try from templates ");
		int inv = calcInvariant(m);
		Molecule target = new Molecule();

		if (checkTemplateFiles(template_local,false,0,inv,target,m,cb,clc,MoleculeInvariants, Debug))return true;
		// template_local must not be null. Its length puts the system files' invariant caches
		// after the local ones.
		if (checkTemplateFiles(TEMPLATEFILES,true,template_local.length,inv,target,m,cb,clc,MoleculeInvariants, Debug))return true;
		return false;
	}

	static boolean setCoordinatesFromCageTemplates(BitSet cb, BitSet clc, Molecule m,IntVector[] cageInvariants, int Debug) {
		if (Debug>2) System.err.println("	Try from cage templates ");
		int inv = calcInvariant(m);
		Molecule target = new Molecule();
		int[] n = new int[1];
		if (checkTemplateFiles(CAGETEMPLATEFILES,true,0,inv,target,m,cb,clc,cageInvariants,  Debug))return true;
		return false;
	}

	/**
	 * Returns true at the first template that matches. A file that cannot be opened is skipped,
	 * and a read or parse error ends the search with false.
	 */
	static boolean checkTemplateFiles(String[] filenames, boolean system,int inv_start, int inv, Molecule target, Molecule m, BitSet cb, BitSet clc, IntVector[] MoleculeInvariants, int Debug) {
		int[] n = new int[1];
		try {
			int l = filenames.length;
			for (int i=0;i<l;i++) {
				n[0] = 0;
				InputStream is = null;
				if (system) {
					is = Environment.getResourceAsStream(Molecule.class, filenames[i]);
				} else {
					try {
						is = new FileInputStream(filenames[i]);
					} catch (FileNotFoundException e) {
					}
				}
				if (is!=null) {
					MolInputStream mis = new MolInputStream(is);
					MRecordImporter molimp = new MRecordImporter(mis,null);
					// The slots for this file are created lazily and kept across calls, so each
					// file is scanned for invariants only once.
					if (MoleculeInvariants[i+inv_start]==null) {
						MoleculeInvariants[i+inv_start] = new IntVector();
					}
					IntVector molInvariants = MoleculeInvariants[i+inv_start];
					if (Debug>5) System.err.println("Use template file "+filenames[i]);
					while (locateTarget(molimp,target,molInvariants,n,inv)) {
						if (Debug > 3) System.err.println("Found a possible template");
						if (matchTarget(m, target, cb, clc, Debug)) {
							if (Debug > 3) System.err.println("	Coordinate set from template");
							mis.close();
							return true;
						}
					}
					mis.close();
				} else {
					// A missing last file is never reported.
					if (i!=l-1 && Error==1)System.err.println("Cannot find template file "+filenames[i]);
				}
			}
		} catch (IOException e) {
			if (Error==1) {
				System.err.println("Error in template file");
				e.printStackTrace();
			}
			return false;
		} catch (MRecordParseException e) {
			if (Error==1) {
				System.err.println("Error in template file");
				e.printStackTrace();
			}
			return false;
		}
		return false;
	}

	// quick hash of atom count, bond count and ligand counts used to prefilter templates
	static int calcInvariant(MoleculeGraph m) {
		int ac = m.getAtomCount();
		int bc = m.getBondCount();
		int ligandSum = 0;
		int ligandSqr = 1;
		for (int i=0;i<ac;i++) {
			int lc = m.getAtom(i).getBondCount();
			ligandSum += lc;
			ligandSqr *= lc;
		}
		// Multiplication and addition bind tighter than |, so this is ligandSum | ligandSqr |
		// (ac*1013904223) | (1664525*bc+1013904223), with int overflow wrapping. A six-atom ring
		// gives ligandSum 12 and ligandSqr 2^6 = 64. A single atom with no bonds makes ligandSqr
		// 0. Different molecules can share a value, so this only prefilters and matchTarget
		// decides.
		return  ligandSum|ligandSqr|ac*1013904223|1664525*bc+1013904223;
	}

	// Reads the next template whose invariant equals inv, caching invariants per record;
	// a trailing ALLC entry marks that every record's invariant is already cached.
	static boolean locateTarget(MRecordImporter molimp,Molecule t, IntVector molInvariants, int[] p, int inv) 
			throws MRecordParseException,MolFormatException,IOException{
		int n = p[0];
		int ALLC=Integer.MAX_VALUE;
		boolean allInvCalculated =  molInvariants.size()!=0 && molInvariants.lastElement()==ALLC;
		if (allInvCalculated) {
			int l = molInvariants.size()-1;
			// The importer must already stand at record n, because records are read or skipped
			// strictly in order from there.
			for (int i=n;i<l;i++) {
				if (molInvariants.get(i)==inv) {
					molimp.readMol(t);
					p[0] = i+1;
					return true;
				} else {
					molimp.skipRecord();
				}
			}
			p[0] = l;
			return false;
		}
		boolean hasMore = true;
		boolean molLoaded = false;
		do {
			molLoaded = false;
			int l = molInvariants.size();
			// A zero entry counts as not yet computed, so a template whose invariant is really 0
			// is re-read on every call.
			if (n>=l || molInvariants.get(n)==0) {
				if (!(hasMore = molimp.readMol(t)!=null)) {
					// At the end of the records, ALLC is stored at index n, so the list ends up
					// holding one entry per record plus the marker.
					molInvariants.setSize(n+1);
					molInvariants.setElementAt(ALLC, n);
					return false;
				}
				molLoaded = true;
				if (n>=l) {
					molInvariants.setSize(n+1);
				}
				molInvariants.setElementAt(calcInvariant(t),n);
			}
			if (molInvariants.get(n)==inv) {
				if (molLoaded || (hasMore = molimp.readMol(t)!=null)) {
					n++;
					p[0] = n;
					return true;
				}
			} else if(!molLoaded) {
				// Skip the record so the importer stays on the record numbered n.
				hasMore = molimp.skipRecord()!=null;
			}
			n++;
		} while (hasMore);
		return false;
	}

	static boolean matchTarget(Molecule m, Molecule target, BitSet cb, BitSet clc, int Debug) {
		if (Debug>8) System.err.println("Match target start ");
		int clcl = clc==null ? 0:clc.cardinality();
		int ac = m.getAtomCount();
		SubstructureSearch sss = new SubstructureSearch();
		sss.setQuery(m);
		sss.setTarget(target);
		sss.setIgnoreAtomType(true);
		sss.setIgnoreBondType(true);
		sss.setIgnoreHybridization(true);
		sss.setIgnoreCharge(true);
		int[] mapWithCT = null;
		boolean found = true;
		for (found = sss.findFirst();found;found = sss.findNext()) {
			if (Debug >8)System.err.println("Try  match ");
			int[] map = sss.getResult();
			if (cisTransMatch(m,target,map,cb)) {
				// mapWithCT holds the latest mapping that passed the cis/trans check. It is used
				// when no mapping also satisfies the perimeter count.
				mapWithCT = mapWithCT==null ? new int[ac]:mapWithCT;
				System.arraycopy(map,0,mapWithCT,0,ac);
				// All clc atoms must map onto the target's outer envelope.
				if (clcl==0 || ligandConnectionsAtPerimeter(target,map,clc)==clcl) {
					if (Debug>7) System.err.println("Match target found");
					setCoordinates(m,target,map);
					return true;
				}
			}
		}
		if (mapWithCT!=null) {
			setCoordinates(m,target,mapWithCT);
			return true;
		}
		if (Debug>8) System.err.println("Match target not found");
		return false;
	}

	static void setCoordinates(Molecule query, Molecule target, int[] map) {
		int ac = query.getAtomCount();
		for (int i=0;i<ac;i++) {
			MolAtom qa = query.getAtom(i);
			MolAtom ta = target.getAtom(map[i]);
			qa.setLocation(ta.getLocation());
		}
	}

	static boolean cisTransMatch(MoleculeGraph query, MoleculeGraph target, int[] map, BitSet cb) {
		int[][] btab_t = target.getBtab();
		int bc = query.getBondCount();
		int[] id = new int[4];
		for (int i=0;i<bc;i++) {
			MolBond b = query.getBond(i);
			id[1] = query.indexOf(b.getNode1());
			id[2] = query.indexOf(b.getNode2());
			if (b.getType()==MolBond.DOUBLE) {
				// Only bonds with a bit of 0xc0 set are checked, and the target geometry must give
				// exactly those bits.
				int f = b.getFlags()&CISTRANS;
				if (f!=0) {
					id[0] = query.indexOf(b.getCTAtom1());
					id[3] = query.indexOf(b.getCTAtom4());
					double[][] c = new double[4][2];
					for (int j=0;j<4;j++) {
						MolAtom a = target.getAtom(map[id[j]]);
						c[j][0] = a.getX();
						c[j][1] = a.getY();
					}
					int stereo = getStereo2(c[0],c[1],c[2],c[3]);
					if (f != stereo) {
						return false;
					}
				}
			}
			// A common bond must not cross another bond in the target, and its four CT atoms must
			// give 128.
			if (cb.get(i)) {
				int t_bidx = btab_t[map[id[1]]][map[id[2]]];
				if (bondCross(target.getBond(t_bidx),target)) {
					return false;
				}
				id[0] = query.indexOf(b.getCTAtom1());
				id[3] = query.indexOf(b.getCTAtom4());
				double[][] c = new double[4][2];
				for (int j=0;j<4;j++) {
					MolAtom a = target.getAtom(map[id[j]]);
					c[j][0] = a.getX();
					c[j][1] = a.getY();
				}
				int stereo = getStereo2(c[0],c[1],c[2],c[3]);
				if (stereo !=  128) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Counts the clc atoms whose mapped target atom lies on the outer envelope.
	 */
	static int ligandConnectionsAtPerimeter(Molecule m, int[] map, BitSet clc) {
		BitSet envelope = buildEnvelopePolygonIndexes(m);
		int n = 0;
		for (int i=clc.nextSetBit(0);i>=0;i=clc.nextSetBit(i+1)) {
			if (envelope.get(map[i])) {
				n++;
			}
		}
		return n;
	}

	static BitSet buildEnvelopePolygonIndexes(Molecule m) {
		int ac = m.getAtomCount();
		BitSet p = new BitSet(ac);
		// The leftmost atom always lies on the outer boundary, so the walk starts from it. It
		// needs at least one bond, otherwise center stays null.
		double minX = Double.MAX_VALUE;
		int minIdx = 0;
		for (int i=0;i<ac;i++) {
			MolAtom a = m.getAtom(i);
			if (a.getX()<minX) {
				minX = a.getX();
				minIdx = i;
			}
		}
		p.set(minIdx);
		MolAtom ref = m.getAtom(minIdx);
		int l = ref.getBondCount();
		double minY = Double.MAX_VALUE;
		MolAtom center = null;
		for (int i=0;i<l;i++) {
			MolAtom a = (MolAtom) ref.getLigand(i);
			if (a.getY()<minY) {
				minY = a.getY();
				center = a;
			}
		}
		int nextIdx = -1;
		// walk along the perimeter until an already visited atom is reached
		do {
			MolAtom next = ligandWithSmallestAngle(center, ref);
			nextIdx = m.indexOf(next);
			int centerIdx = m.indexOf(center);
			p.set(centerIdx);
			ref = center;
			center = next;
		} while (!p.get(nextIdx));
		return p;
	}

	static MolAtom ligandWithSmallestAngle(MolAtom c, MolAtom ref) {
		int l = c.getBondCount();
		DPoint3 center = c.getLocation();
		double refAngle = center.angle2D(ref.getX(),ref.getY());
		double minAngle = Double.MAX_VALUE;
		MolAtom ret = null;
		for (int i=0;i<l;i++) {
			MolAtom a = (MolAtom) c.getLigand(i);
			if (a!=ref) {
				// The angle difference is not normalised, so it may be negative. The result is
				// null when ref is the only ligand.
				double phy = center.angle2D(a.getX(),a.getY())-refAngle;
				if (phy<minAngle) {
					minAngle = phy;
					ret = a;
				}
			}
		}
		return ret;
	}

	static void connectToFixedSystem(double[] c, MoleculeGraph m, BitSet ringA, BitSet fixedRingAtoms, int Debug) {
		if (Debug>4) {
			System.err.println("connect to system ");
			System.err.println("ring atoms "+ringA+ " fixed atoms "+fixedRingAtoms+" coordintates "+c.length);
		}
		BitSet cs= (BitSet) ringA.clone();
		cs.and(fixedRingAtoms);
		int cn = cs.cardinality();
		// With one shared atom the ring is attached as a spiro. Otherwise only the two lowest
		// shared indexes are used.
		if (cn==1) {
			int idx = cs.nextSetBit(0);
			attachAsSpiro(idx,c,ringA,m);
		} else {
			int idx1 = cs.nextSetBit(0);
			int idx2 = cs.nextSetBit(idx1+1);
			if (Debug>4) System.err.println(idx1+"-"+idx2+" common atoms");
			attachWOB(idx1,idx2,c,ringA,fixedRingAtoms,false,m, Debug);
		}
		int n=0;
		for (int i=ringA.nextSetBit(0);i>=0;i=ringA.nextSetBit(i+1)) {
			MolAtom a = m.getAtom(i);
			// c holds x,y pairs in ascending ring atom order and needs at least 2 entries per ring
			// atom.
			a.setXYZ(c[n*2],c[n*2+1],2.);
			n++;
			fixedRingAtoms.set(i);			
		}
	}

	static boolean attachAsSpiro(int idx, double[] c, BitSet s, MoleculeGraph m) {

		CTransform3D T = new CTransform3D();
		DPoint3 o = new DPoint3();

		MolAtom a = m.getAtom(idx);
		int ref = numberOfSetBitUntil(s, idx);
		// Shifts the ring so that its copy of atom idx, stored at slot ref of c (x,y pairs), lands
		// on the atom's current position.
		T.setTranslation(a.getX() - c[ref * 2], a.getY() - c[ref * 2 + 1], 0.0);
		transform(c, T);

		double[] cm = calcCM(c);
		double[] cml = new double[2];
		int n = 0;
		for (int i = a.getBondCount() - 1; i >= 0; i--) {
			MolAtom ligand = (MolAtom) a.getLigand(i);
			if (ligand.getZ() == 2.0) {
				cml[0] += ligand.getX();
				cml[1] += ligand.getY();
				n++;
			}
		}
		// At least one ligand must have z == 2.0. With none, n is 0 and the mean becomes NaN.
		cml[0] /= n;
		cml[1] /= n;

		o = a.getLocation();
		// Rotates the ring about the shared atom so its centre of mass points opposite the mean of
		// the already placed ligands. Atoms with z == 2.0 count as placed.
		double phi = (o.angle2D(cml[0], cml[1]) + Math.PI) - o.angle2D(cm[0], cm[1]);
		T.setIdentity();
		T.setRotation(0.0, 0.0, 1.0, phi);
		T.setRotationCenter(o);
		transform(c, T);
		return true;
	}

	static boolean attachWOB(int idx1, int idx2, double[] c, BitSet ringA, BitSet fixedA, boolean sameside, MoleculeGraph m, int Debug) {

		CTransform3D T = new CTransform3D();

		MolAtom a = m.getAtom(idx1);
		int ref1 = numberOfSetBitUntil(ringA, idx1);
		// Translate so idx1 matches, then rotate about it so the ring's idx2 points toward the
		// real idx2.
		T.setTranslation(a.getX() - c[ref1 * 2], a.getY() - c[ref1 * 2 + 1], 0.0);
		transform(c, T);

		DPoint3 o = a.getLocation();
		a = m.getAtom(idx2);
		int ref2 = numberOfSetBitUntil(ringA, idx2);
		double phi = o.angle2D(a.getX(), a.getY()) - o.angle2D(c[ref2 * 2], c[ref2 * 2 + 1]);
		T.setIdentity();
		T.setRotation(0.0, 0.0, 1.0, phi);
		T.setRotationCenter(o);
		transform(c, T);

		double[] p, rco = new double[fixedA.cardinality() * 2];
		int n = 0;
		for (int i = fixedA.nextSetBit(0); i >= 0; i = fixedA.nextSetBit(i + 1)) {
			a = m.getAtom(i);
			rco[n * 2] = a.getX();
			rco[n * 2 + 1] = a.getY();
			n++;
		}
		p = new double[] {c[ref1 * 2], c[ref1 * 2 + 1], c[ref2 * 2], c[ref2 * 2 + 1]};

		boolean cmAway = isCentOfMassAway(p[0], p[1], p[2], p[3], c, rco);
		// After the ring is aligned on the idx1-idx2 line, it is mirrored across that line
		// whenever sameside equals cmAway.
		if (!(sameside ^ cmAway)) {
			if (Debug > 4) {
				System.err.println("Setup ring at the other side ");
			}
			mirrorCoords(p[0], p[1], p[2], p[3], c);
		}
		return true;
	}

	static double[] singleRingCoordinate(MoleculeGraph m, int[] sr, BitSet cb, int[][] btab, int Debug) {

		int l = sr.length;
		int i, b_idx, i1, i2, i3, i4, s;
		MolBond b;
		MolAtom a1, a4;
		boolean aromaticRing = true;
		BitSet cb_f = new BitSet(), tb_f = new BitSet();
		for (i = 0; i < l; i++) {
			i1 = sr[i];
			i2 = sr[(i + 1) % l];
			i3 = sr[(i + 2) % l];
			i4 = sr[(i + 3) % l];
			b_idx = btab[i2][i3];
			b = m.getBond(b_idx);
			if (b.getType() == MolBond.DOUBLE) {
				// Flags 64 go to tb_f and 128 to cb_f, after transformCT re-expresses them
				// relative to ring neighbours i1 and i4.
				s = b.getFlags() & CTUMASK;
				if ((s == CIS) || (s == TRANS)) {
					a1 = m.getAtom(i1);
					a4 = m.getAtom(i4);
					s = b.transformCT(a1, a4, s);
					if (s == TRANS) {
						tb_f.set(b_idx);
					} else if (s == CIS) {
						cb_f.set(b_idx);
					}
				}
			} else if (b.getType() != 4) {
				// Any bond that is not type 2 or 4 stops the ring being drawn as a plain ideal
				// polygon.
				aromaticRing = false;
			}
		}
		if (Debug > 1) {
			System.err.println("\tsingleRingCoordinate ring count " + l + " aromatic " + aromaticRing);
		}
		if (aromaticRing) {
			double[] c = new double[sr.length * 2];
			idealPolygon(c);
			if (Debug > 2) {
				System.err.println("\tIdealpolygon format " + (c != null));
			}
			return c;
		} else if (l == 10) {
			double[] c = new double[2 * l];
			if (Debug > 2) {
				System.err.println("\t RingSize 10 ");
			}
			CTransform3D T = new CTransform3D();
			// HEXAGON is static and shifted in place below, so it is reset first.
			initHEXAGON(HEXAGON);
			for (i = 0; i < 4; i++) {
				c[2 * i] = HEXAGON[i].x;
				c[2 * i + 1] = HEXAGON[i].y;
			}
			// Slots 0-3 come from the first hexagon, 4-7 from the shifted one's vertices 2-5, and
			// 8-9 from the first one's vertices 4-5.
			c[16] = HEXAGON[4].x;
			c[17] = HEXAGON[4].y;
			c[18] = HEXAGON[5].x;
			c[19] = HEXAGON[5].y;
			T.setTranslation(HEXAGON[4].x, 0.0, 0.0);
			transform(HEXAGON, T);
			for (i = 2; i < 6; i++) {
				c[2 * (i + 2)] = HEXAGON[i].x;
				c[2 * (i + 2) + 1] = HEXAGON[i].y;
			}
			BitSet cidx = convertBondToAtomIndex(cb, m);
			boolean success = transformCoordinateAccordingToCisTrans(m, sr, c, null, null, cb_f, tb_f, cidx, btab, Debug);
			if (Debug > 2) {
				System.err.println("\t ringSize 10  " + success);
			}
			if (success) {
				return c;
			}
		} else if ((l > 10) && ((l - 10) % 2 == 0)) {
			// Example: l = 12 gives x = 3, l = 11 gives x = 3, l = 13 gives x = 4.
			int x = (l - 10) / 2;
			x += 2;
			double[] c = ringDoubleRowForm(m, sr, x, cb, cb_f, tb_f, btab, Debug);
			if (Debug > 2) {
				System.err.println("\tEVEN double row format " + (c != null ? "set" : "not successfull"));
			}
			if (c != null) {
				return c;
			}
		} else if ((l > 10) && ((l - 10) % 2 == 1)) {
			int x = (l - 9) / 2;
			x += 2;
			double[] c = ringDoubleRowForm(m, sr, x, cb, cb_f, tb_f, btab, Debug);
			if (Debug > 2) {
				System.err.println("\tODD double row format " + (c != null ? "set" : "not successfull"));
			}
			if (c != null) {
				return c;
			}
		}

		return polygon(m, sr, cb, null, cb_f, tb_f, btab, Debug);
	}

	static BitSet convertBondToAtomIndex(BitSet b, MoleculeGraph m) {
		// A null bond set gives null, not an empty set.
		if (b == null) {
			return null;
		}
		BitSet ab = new BitSet(m.getAtomCount());
		int i;
		CEdge e;
		CNode node;
		for (i = b.nextSetBit(0); i >= 0; i = b.nextSetBit(i + 1)) {
			e = m.getEdge(i);
			node = e.getNode1();
			ab.set(m.indexOf(node));
			node = e.getNode2();
			ab.set(m.indexOf(node));
		}
		return ab;
	}

	private static double[] polygon(MoleculeGraph m, int[] r, BitSet cb, BitSet tb, BitSet cb_f, BitSet tb_f, int[][] btab, int Debug) {

		int l = r.length;
		double[] c = new double[2 * l];
		BitSet cisb = new BitSet(), transb = new BitSet();
		if (cb != null) {
			cisb.or(cb);
		}
		if (cb_f != null) {
			cisb.or(cb_f);
		}
		if (tb != null) {
			transb.or(tb);
		}
		if (tb_f != null) {
			transb.or(tb_f);
		}

		if (Debug > 3) {
			System.err.println("makeFromIdealPolygon l " + l);
			System.err.println("trans " + transb.toString());
		}

		idealPolygon(c);
		// With no trans bonds the convex polygon already satisfies every cis bond.
		if (transb.cardinality() == 0) {
			return c;
		}

		// Rings over 64 atoms are returned unadjusted.
		if (l > 64) {
			System.err.println("64 limit reached in 2d clean");
			return c;
		}

		double[] c1 = new double[2];
		double[] c2 = new double[2];
		double[] c3 = new double[2];
		double[] c4 = new double[2];
		int p, h, n, nn, k, i;
		int b_idx, s, p_idx, bn_idx, bp_idx;
		for (i = 0; i < l; i++) {
			p = r[(i - 1 + l) % l];
			h = r[i];
			n = r[(i + 1) % l];
			nn = r[(i + 2) % l];
			k = (i - 1 + l) % l;
			c1[0] = c[k * 2];
			c1[1] = c[k * 2 + 1];
			k = i;
			c2[0] = c[k * 2];
			c2[1] = c[k * 2 + 1];
			k = (i + 1) % l;
			c3[0] = c[k * 2];
			c3[1] = c[k * 2 + 1];
			k = (i + 2) % l;
			c4[0] = c[k * 2];
			c4[1] = c[k * 2 + 1];
			b_idx = btab[h][n];
			s = getStereo2(c1, c2, c3, c4);
			// For a trans-flagged bond, a getStereo2 result of 64 counts as already satisfied,
			// matching the 64 stored in tb_f.
			if ((transb.get(b_idx)) && (s != 64)) {
				p_idx = -1;
				bn_idx = btab[n][nn];
				bp_idx = btab[p][h];
				if (transb.get(bn_idx)) {
					p_idx = i + 1;
				} else if (transb.get(bp_idx)) {
					p_idx = i;
				} else if (cisb.get(bn_idx)) { //cis
					p_idx = i;
				} else if (cisb.get(bp_idx)) { //cis
					p_idx = i + 1;
				} else { //any
					p_idx = i;
				}
				// Which end of a misdrawn trans bond gets flipped depends on its ring neighbours.
				// If a neighbouring bond is also trans, the atom it shares with this bond is
				// flipped. If a neighbouring bond is cis, the atom it does not touch is flipped.
				// Otherwise atom h is flipped.
				p = r[(p_idx - 1 + l) % l];
				h = r[p_idx % l];
				n = r[(p_idx + 1) % l];
				double[] cmirror = new double[2];
				k = p_idx % l;
				cmirror[0] = c[k * 2];
				cmirror[1] = c[k * 2 + 1];
				double[] c_c = new double[4];
				k = (p_idx - 1 + l) % l;
				c_c[0] = c[k * 2];
				c_c[1] = c[k * 2 + 1];
				k = (p_idx + 1) % l;
				c_c[2] = c[k * 2];
				c_c[3] = c[k * 2 + 1];
				// The chosen atom is mirrored across the line through its two ring neighbours. c
				// is updated in place, so later bonds in the loop see earlier flips.
				mirrorCoords(c_c[0], c_c[1], c_c[2], c_c[3], cmirror);
				k = p_idx % l;
				c[k * 2] = cmirror[0];
				c[k * 2 + 1] = cmirror[1];
			}
		}
		return c;
	}

	private static void idealPolygon(double[] c) { //only x,y
		//starts with vector pointing up 0,0 0,1.54
		int i, h, p, n;
		int l = c.length / 2;
		CTransform3D T = new CTransform3D();
		DPoint3 c1, c2;
		// fi is the interior angle. Each vertex is the one two back, rotated by fi about the
		// previous vertex. For l = 6, fi is 120 degrees with sides 1.54. c needs at least 4
		// entries.
		double fi = Math.PI - (2.0 * Math.PI / (double) l);
		c[0] = 0.0;
		c[1] = 0.0;
		c[2] = 0.0;
		c[3] = 1.54;
		c1 = new DPoint3();
		c2 = new DPoint3();
		for (i = 2; i < l; i++) {
			p = i - 2;
			h = i - 1;
			n = i;
			c1.x = c[2 * p];
			c1.y = c[2 * p + 1];
			c2.x = c[2 * h];
			c2.y = c[2 * h + 1];
			T.setIdentity();
			T.setRotation(0.0, 0.0, 1.0, fi);
			T.setRotationCenter(c2);
			T.transform(c1);
			c[2 * n] = c1.x;
			c[2 * n + 1] = c1.y;
		}
	}

	static double[] ringDoubleRowForm(MoleculeGraph m, int[] r, int n, BitSet cb, BitSet cb_f, BitSet tb_f, int[][] btab, int Debug) {
		int l = r.length;
		double[] c = new double[2 * l];
		initHEXAGON(HEXAGON);
		int k, x = 4; //atom offset in the coordinate array
		if (l % 2 == 1) {
			initPENTAGON(PENTAGON);
			CTransform3D T = new CTransform3D();
			T.setRotationCenter(new DPoint3(0.0, 0.0, 0.0));
			T.setRotation(0.0, 0.0, 1.0, -Math.PI / 6.0);
			transform(PENTAGON, T);
			T.setIdentity();
			T.setTranslation(HEXAGON[4].x - PENTAGON[3].x, HEXAGON[4].y - PENTAGON[3].y, 0.0);
			transform(PENTAGON, T);
			x = 3;
			for (k = 0; k < x; k++) {
				c[2 * k] = PENTAGON[k].x;
				c[2 * k + 1] = PENTAGON[k].y;
			}
		} else { //first 4 atoms of the hexagon
			for (k = 0; k < x; k++) {
				c[2 * k] = HEXAGON[k].x;
				c[2 * k + 1] = HEXAGON[k].y;
			}
		}
		CTransform3D T = new CTransform3D();
		T.setTranslation(2.6673582319999998, 0.0, 0.0);
		// Worked count: l = 12 gives n = 3. That is 4 start atoms, 2 from one shift, 1 end atom, 3
		// from the second row, 0 from the return loop and 2 closing atoms: 12 slots.
		for (k = 0; k < (n - 1) / 2; k++) {
			transform(HEXAGON, T);
			c[2 * x] = HEXAGON[2].x;
			c[2 * x + 1] = HEXAGON[2].y;
			x++;
			c[2 * x] = HEXAGON[3].x;
			c[2 * x + 1] = HEXAGON[3].y;
			x++;
		}
		c[2 * x] = HEXAGON[4].x;
		c[2 * x + 1] = HEXAGON[4].y;
		x++;
		if (n % 2 == 0) {
			// The second row is offset by half the first-row x step, to the right for even n and
			// to the left for odd n.
			T.setTranslation(1.3336791159999999, -2.31, 0.0);
		} else {
			T.setTranslation(-1.3336791159999999, -2.31, 0.0);
		}
		transform(HEXAGON, T);
		c[2 * x] = HEXAGON[3].x;
		c[2 * x + 1] = HEXAGON[3].y;
		x++;
		c[2 * x] = HEXAGON[4].x;
		c[2 * x + 1] = HEXAGON[4].y;
		x++;
		c[2 * x] = HEXAGON[5].x;
		c[2 * x + 1] = HEXAGON[5].y;
		x++;
		T.setTranslation(-2.6673582319999998, 0.0, 0.0);
		for (k = 0; k < n / 2 - 1; k++) {
			transform(HEXAGON, T);
			c[2 * x] = HEXAGON[4].x;
			c[2 * x + 1] = HEXAGON[4].y;
			x++;
			c[2 * x] = HEXAGON[5].x;
			c[2 * x + 1] = HEXAGON[5].y;
			x++;
		}
		//last two atoms of the row
		c[2 * x] = HEXAGON[0].x;
		c[2 * x + 1] = HEXAGON[0].y;
		x++;
		if (l % 2 == 1) {
			c[2 * x] = PENTAGON[4].x;
			c[2 * x + 1] = PENTAGON[4].y;
		} else {
			c[2 * x] = HEXAGON[1].x;
			c[2 * x + 1] = HEXAGON[1].y;
		}
		x++;
		BitSet cidx = convertBondToAtomIndex(cb, m);
		if (!transformCoordinateAccordingToCisTrans(m, r, c, null, null, cb_f, tb_f, cidx, btab, Debug)) {
			//reverse the atom order and try again
			int i;
			// This reverses the walking direction around the ring. Slot 0 (and slot l/2 for even
			// l) stays put. A null return makes the caller fall back to polygon().
			for (i = 1; i < l / 2; i++) {
				double t = c[2 * i];
				c[2 * i] = c[2 * (l - i)];
				c[2 * (l - i)] = t;
				t = c[2 * i + 1];
				c[2 * i + 1] = c[2 * (l - i) + 1];
				c[2 * (l - i) + 1] = t;
			}
			if (!transformCoordinateAccordingToCisTrans(m, r, c, null, null, cb_f, tb_f, cidx, btab, Debug)) {
				return null;
			}
		}
		return c;
	}

	//lays out the ring system: small rings are attached to each other, large rings are fitted around them
	private static boolean joinFromSingleRings(MoleculeGraph m, int[][] cssr, BitSet cb, PartialOptimization opt, int Debug) {
		int cssrl = cssr.length;
		int i, ridx;
		int[] ringl = new int[cssrl];
		for (i = 0; i < cssrl; i++) {
			ringl[i] = (cssr[i]).length;
		}
		int[][] btab = m.getBtab();
		int nLarge = 0, endOfSmallR = -1;
		// Only a leading run of rings with 10 or more atoms counts as large. The small-ring loops
		// start after endOfSmallR, so cssr must list large rings first.
		for (i = 0; (i < cssrl) && ((ringl[i] >= 10)); i++) {
			nLarge++;
			endOfSmallR = i;
		}
		BitSet[] ringBonds = new BitSet[cssrl];
		BitSet[] ringAtoms = new BitSet[cssrl];
		for (i = cssrl - 1; i >= 0; i--) {
			ringBonds[i] = generateRingBondSet(cssr[i], btab);
			ringAtoms[i] = generateRingAtomSet(cssr[i]);
		}
		if (Debug > 3) {
			System.err.println("\tjoinFromSingleRings sssr size " + cssrl + " large rings " + nLarge);
		}

		//special case for two small rings: try to draw them as one merged ring
		if ((nLarge == 0) && (cssrl < 3) && (mergeTwoRings(ringBonds, cb, m))) {
			if (Debug > 3) {
				System.err.println("mergeTwoRings success");
			}
			return true;
		}

		double[][] c = new double[cssrl][];
		for (i = cssrl - 1; i >= 0; i--) {
			int[] r = cssr[i];
			c[i] = new double[r.length * 2];
			idealPolygon(c[i]);
		}

		boolean[] fixedR = new boolean[cssrl];
		int[] rC = getRingConnections(cssr, endOfSmallR, ringBonds);
		Vector smallRingSystems = new Vector();
		BitSet ss, s;
		int conn;
		while ((ridx = getRingSystemStart(fixedR, rC, endOfSmallR)) >= 0) { //select new initial ring
			ss = new BitSet();
			//loop for this one initial ring and it's connections that are not fixed yet
			fixedR[ridx] = true;
			ss.set(ridx);
			while (ridx != Integer.MAX_VALUE) { //proceed with all connected rings
				s = new BitSet();
				s.or(ringBonds[ridx]);
				for (i = cssrl - 1; i > endOfSmallR; i--) {
					if (!fixedR[i]) {
						s.and(ringBonds[i]); //common bonds
						conn = s.cardinality();
						if (conn > 0) { //fix small ring to fixed
							attachCoordinates(c[ridx], c[i], cssr[ridx], cssr[i], s.nextSetBit(0), m);
							optimizeAttachedRingIfNeeded(i, s, c, cssr, ss, m, opt, Debug);
							fixedR[i] = true;
							ss.set(i);
						}
						// s was narrowed by and(), so it is reset to ridx's bonds before testing
						// the next ring.
						s.clear();
						s.or(ringBonds[ridx]);
					}
				}
				ridx = getRingIdxToFixTo(fixedR, cssr, endOfSmallR, ringBonds);
			}
			smallRingSystems.add(ss);
			if (Debug > 4) {
				System.err.println(ss);
			}
		}

		if (nLarge == 0) { //easy as set coordinates
			setCoordinates(m, cssr, c);
			return true;
		}

		for (i = cssrl - 1; i >= 0; i--) {
			if (ringl[i] >= 10) {
				if (!largeRingFromPolygons(i, cssr, c, ringAtoms, smallRingSystems, m, Debug)) {
					// Rings over 20 atoms are reset to an ideal polygon before being fitted to
					// their neighbouring rings.
					if (ringl[i] > 20) {
						idealPolygon(c[i]);
					}
					boolean[] join = locateCommonRings(i, ringBonds);
					setCoordinatesFromRings(i, join, c, cssr, smallRingSystems, ringAtoms);
				}
				joinSystems(smallRingSystems, i);
			}
		}
		setCoordinates(m, cssr, c);
		return true;
	}

	static boolean mergeTwoRings(BitSet[] ringBonds, BitSet cb, MoleculeGraph m) {
		//bonds belonging to only one of the two rings
		BitSet lls = new BitSet();
		lls.or(ringBonds[0]);
		lls.xor(ringBonds[1]);
		int i, bidx;
		for (i = cb.nextSetBit(0); i >= 0; i = cb.nextSetBit(i + 1)) {
			// Every bond in cb must lie on the outer perimeter (bonds in exactly one ring),
			// otherwise no merge.
			if (!lls.get(i)) {
				return false;
			}
		}
		//ideal polygon for the outer ring
		double[] c = new double[lls.cardinality() * 2];
		idealPolygon(c);
		//walk along the outer bonds and place the atoms on the polygon
		bidx = lls.nextSetBit(0);
		MolBond b = m.getBond(bidx);
		MolAtom a = b.getAtom1();
		i = 0;
		// Java evaluates c[i] before c[++i], so this sets x, y and advances i by one. Line 550
		// completes the step of two.
		a.setXYZ(c[i], c[++i], 2.0);
		lls.clear(bidx);
		++i;
		while ((a = getConnectingAtom(a, m, lls)) != null) {
			a.setXYZ(c[i], c[++i], 2.0);
			++i;
		}
		//collect the atoms of the common bonds and arrange them into a line
		lls.clear();
		lls.or(ringBonds[0]);
		lls.and(ringBonds[1]);
		int[] bridge = convertBondToContinuousAtomIndex(lls, m);
		arrangeAtomsInLine(bridge, m);
		return true;
	}

	static MolAtom getConnectingAtom(MolAtom a, MoleculeGraph m, BitSet s) {
		//finds the ligand connected by a bond in s and removes this bond from s
		int i, bidx;
		MolBond b;
		for (i = 0; i < a.getBondCount(); i++) {
			b = a.getBond(i);
			bidx = m.indexOf(b);
			if (s.get(bidx)) {
				// The bond is consumed, so the walk never steps back and ends with null once s is
				// empty.
				s.clear(bidx);
				return (MolAtom) a.getLigand(i);
			}
		}
		return null;
	}

	//places the inner atoms evenly between the two end atoms, slightly shifted sideways
	static void arrangeAtomsInLine(int[] idx, MoleculeGraph m) {
		int l = idx.length - 1, i;
		MolAtom a;
		double c[] = new double[4];
		a = m.getAtom(idx[0]);
		c[0] = a.getX();
		c[1] = a.getY();
		a = m.getAtom(idx[l]);
		c[2] = a.getX();
		c[3] = a.getY();
		double dx = (c[2] - c[0]) / (double) l;
		double dy = (c[3] - c[1]) / (double) l;
		for (i = 1; i < l; i++) {
			a = m.getAtom(idx[i]);
			// Atoms already placed (z == 2.0) keep their position.
			if (a.getZ() != 2.0) {
				// The inner atoms are offset by a quarter step perpendicular to the line. Ends
				// (0,0) and (3,0) with 4 atoms give (1,0.25) and (2,0.25).
				a.setXYZ(c[0] + i * dx - dy / 4.0, c[1] + i * dy + dx / 4.0, 2.0);
			}
		}
	}

    static int[] convertBondToContinuousAtomIndex(BitSet s, MoleculeGraph m) {
        IntVector aidx = new IntVector();
        // Works on a copy, so the caller's bond set is not consumed.
        BitSet bset = (BitSet)s.clone();
        BitSet aset = new BitSet();
        int bidx = bset.nextSetBit(0);
        MolBond b = m.getBond(bidx);
        bset.clear(bidx);
        CNode node = b.getNode1();
        int n = m.indexOf(node);
        aidx.add(n);
        aset.set(n);
        node = b.getNode2();
        n = m.indexOf(node);
        aset.set(n);
        aidx.add(n);
        // Walks from the second atom of the first bond, appending each atom not yet seen.
        while ((bidx = getConnectingBond(node, bset, m)) > 0) {
            b = m.getBond(bidx);
            bset.clear(bidx);
            node = b.getNode1();
            n = m.indexOf(node);
            if (!aset.get(n)) {
                aidx.add(n);
                aset.set(n);
            } else {
                node = b.getNode2();
                n = m.indexOf(node);
                if (!aset.get(n)) {
                    aidx.add(n);
                    aset.set(n);
                }
            }
        }
        // Walks again from node 1 of the last bond taken, inserting atoms at the front.
        node = b.getNode1();
        while ((bidx = getConnectingBond(node, bset, m)) > 0) {
            b = m.getBond(bidx);
            bset.clear(bidx);
            node = b.getNode1();
            n = m.indexOf(node);
            if (!aset.get(n)) {
                aidx.insertElementAt(n, 0);
                aset.set(n);
            } else {
                node = b.getNode2();
                n = m.indexOf(node);
                if (!aset.get(n)) {
                    aidx.insertElementAt(n, 0);
                    aset.set(n);
                }
            }
        }
        return aidx.toArray();
    }

    static int[] convertContinuousAtomIndex(int[] r, BitSet s) {
        int l = r.length;
        IntVector bridge = new IntVector();
        int start = -1;
        for (int i = 0; i < l; i++) {
            int idx = r[i];
            int nidx = r[(i + 1) % l];
            // Finds where the cyclic sequence r leaves s, that is, r[i] is in s and r[i+1] is not.
            // The result is null when r lies wholly inside or wholly outside s.
            if (!s.get(nidx) && s.get(idx)) {
                start = i;
                break;
            }
        }
        if (start == -1) {
            return null;
        }
        // Collects from the exit atom round to the first atom back in s, both ends included.
        // Example: r = {0,1,2,3,4,5} and s = {0,1,2} give start = 2 and the result {2,3,4,5,0}.
        for (int i = 0; i < l; i++) {
            int idx = r[(i + start) % l];
            int nidx = r[(i + start + 1) % l];
            if (s.get(nidx) && !s.get(idx)) {
                bridge.add(idx);
                bridge.add(nidx);
                break;
            }
            bridge.add(idx);
        }
        return bridge.toArray();
    }

    static int getConnectingBond(CNode n, BitSet set, MoleculeGraph m) {
        int l = n.getEdgeCount();
        for (int i = 0; i < l; i++) {
            int eidx = m.indexOf(n.getEdge(i));
            if (set.get(eidx)) {
                return eidx;
            }
        }
        return -1;
    }

    static int[] getRingConnections(int[][] cssr, int l, BitSet[] rb) {
        BitSet s = new BitSet();
        int cssrl = cssr.length;
        int[] rC = new int[cssrl];
        // For each ring above index l, counts the other rings above l that share at least one rb
        // element with it. Entries up to l stay 0, and cssr supplies only the ring count.
        for (int i = cssrl - 1; i > l; i--) {
            for (int j = cssrl - 1; j > l; j--) {
                if (i != j) {
                    s.clear();
                    s.or(rb[i]);
                    s.and(rb[j]);
                    int c = s.cardinality();
                    if (c > 0) {
                        rC[i]++;
                    }
                }
            }
        }
        return rC;
    }

    static int getRingIdxToFixTo(boolean[] fixed, int[][] cssr, int l, BitSet[] rb) {
        BitSet s = new BitSet();
        int cssrl = cssr.length;
        int o = Integer.MAX_VALUE;
        // Returns the highest-index fixed ring that shares an rb element with a lower-index
        // unfixed ring above l. Integer.MAX_VALUE means there is none.
        for (int i = cssrl - 1; i > l; i--) {
            if (fixed[i]) {
                for (int j = i - 1; j > l; j--) {
                    if (!fixed[j]) {
                        s.clear();
                        s.or(rb[i]);
                        s.and(rb[j]);
                        int c = s.cardinality();
                        if (c >= 1) {
                            return i;
                        }
                    }
                }
            }
        }
        return o;
    }

    static int getRingSystemStart(boolean[] fixed, int[] rc, int l) {
        int cssrl = fixed.length;
        int max = -1;
        int maxid = -1;
        // The strict > combined with the descending scan sends ties to the highest index. The
        // result is -1 when every ring above l is fixed.
        for (int i = cssrl - 1; i > l; i--) {
            if (!fixed[i]) {
                if (rc[i] > max) {
                    max = rc[i];
                    maxid = i;
                }
            }
        }
        return maxid;
    }

    static void setCoordinates(MoleculeGraph m, int[][] cssr, double[][] c) {
        int cssrl = cssr.length;
        // Rings are written from the last down, so an atom shared by several rings ends with the
        // coordinates from its lowest-index ring. z is reset to 0.
        for (int i = cssrl - 1; i >= 0; i--) {
            int[] r = cssr[i];
            int l = r.length;
            double[] coord = c[i];
            for (int j = 0; j < l; j++) {
                MolAtom a = m.getAtom(r[j]);
                a.setXYZ(coord[j * 2], coord[j * 2 + 1], 0.0);
            }
        }
    }

    /*
     * Method returns the X and Y coordinates of the given atom
     * idx from c array, ring ex has to be excluded
     */
    static double[] getCoordinates(int idx, int ex, int[][] r, double[][] c) {
        // Takes the position from the highest-index ring other than ex that contains the atom. The
        // result is null when no other ring contains it.
        for (int i = r.length - 1; i >= 0; i--) {
            if (i != ex) {
                int[] ring = r[i];
                for (int j = ring.length - 1; j >= 0; j--) {
                    if (ring[j] == idx) {
                        return new double[]{c[i][2 * j], c[i][2 * j + 1]};
                    }
                }
            }
        }
        return null;
    }

    /*
     * attachCoordinates
     * c1 holds the coordinates of the atoms of ring r1, c2 the coordinates of the atoms of ring r2.
     * Both rings contain the two atoms connected by the bond b_idx.
     * c2 is translated and rotated so that these two atoms get the positions they have in c1,
     * then c2 is mirrored to the bond if its center of mass is not on the far side from c1.
     */

    private static boolean attachCoordinates(double[] c1, double[] c2,
            int[] r1, int[] r2, int b_idx, MoleculeGraph m) {
        // get the indexes of atoms connected by the bond
        MolBond b = m.getBond(b_idx);
        int i1 = m.indexOf(b.getNode1());
        int i2 = m.indexOf(b.getNode2());
        // get the positons of the atoms and store them in c_c[] array
        double[] c_c = new double[8];
        // c_c layout: [0,1] is atom i1 and [2,3] is atom i2 in c1; [4,5] is i1 and [6,7] is i2 in
        // c2. Both atoms must occur in both rings, otherwise that slot stays at 0,0.
        for (int i = r1.length - 1; i >= 0; i--) {
            if (r1[i] == i1) {
                c_c[0] = c1[i * 2];
                c_c[1] = c1[i * 2 + 1];
            } else if (r1[i] == i2) {
                c_c[2] = c1[i * 2];
                c_c[3] = c1[i * 2 + 1];
            }
        }
        for (int i = r2.length - 1; i >= 0; i--) {
            if (r2[i] == i1) {
                c_c[4] = c2[i * 2];
                c_c[5] = c2[i * 2 + 1];
            } else if (r2[i] == i2) {
                c_c[6] = c2[i * 2];
                c_c[7] = c2[i * 2 + 1];
            }
        }
        // translate c2 so that the first bond atom gets its position in c1
        CTransform3D T = new CTransform3D();
        T.setTranslation(c_c[0] - c_c[4], c_c[1] - c_c[5], 0);
        transform(c2, T);
        // transform changes only c2, so the copy of the second bond atom in c_c is translated by
        // hand. The rotation angle below is measured from it.
        c_c[6] += c_c[0] - c_c[4];
        c_c[7] += c_c[1] - c_c[5];
        // rotate the c2 around the c_c[0], c_c[1] point that the bond connectiong them will be aligned
        // with the bond described in c1
        // c_c[0], c_c[1] is the rotation center
        // we can calculate the angle of c_c[0],c_c[1]<->c_c[6],c_c[7] and the angle of
        // c_c[0],c_c[1]<->c_c[2],c_c[3]. if we calculate the phi as the difference of these angles
        // the c2 has to be transformed by phi angle around c_c[0], c_c[1]
        T.setIdentity();
        DPoint3 c = new DPoint3();
        c.x = c_c[0];
        c.y = c_c[1];
        // phi turns the direction i1 to i2 in c2 into the same direction in c1. For example, 90
        // degrees minus 30 degrees gives a 60 degree turn around the first bond atom.
        double phi = c.angle2D(c_c[2], c_c[3]) - c.angle2D(c_c[6], c_c[7]);
        T.setRotation(0, 0, 1, phi);
        T.setRotationCenter(c);
        transform(c2, T);
        // check the center of masses and mirror c2 to the bond if needed
        if (!isCentOfMassAway(c_c[0], c_c[1], c_c[2], c_c[3], c1, c2)) {
            mirrorCoords(c_c[0], c_c[1], c_c[2], c_c[3], c2);
        }
        return true;
    }

    /*
     * This method is to optimize the given ring attached to the molecule.
     * Coordinates of the ring atoms what were not fixed are shifted and optimized
     * if they overlap with fixed atoms.
     * Atoms of the molecule and the optimized ring are set to right
     * coordinates.
     * r_idx the ring index in cssr to optimize
     * ss holds the indexes of the rings was fixed already
     */
    private static void optimizeAttachedRingIfNeeded(int r_idx, BitSet bs,
            double[][] c, int[][] cssr, BitSet ss, MoleculeGraph m,
            PartialOptimization opt, int Debug) {
        // put the coordinates of the fixed atoms in mc array
        // and set the atom coordinates in m
        int ac = m.getAtomCount();
        double[] tmp = new double[ac * 2];
        // fs holds the atomindexes of the atoms from the ring systems was fixed
        BitSet fs = new BitSet(ac);
        int n = 0;
        // An atom shared by several fixed rings is written to m once per ring, so m keeps the last
        // ring's position. mc keeps only the first one seen, from the lowest ring index in ss.
        for (int i = ss.nextSetBit(0); i >= 0; i = ss.nextSetBit(i + 1)) {
            int[] r = cssr[i];
            for (int j = r.length - 1; j >= 0; j--) {
                int idx = r[j];
                MolAtom a = m.getAtom(idx);
                a.setXYZ(c[i][j * 2], c[i][j * 2 + 1], 0.0);
                // add only new atoms
                if (!fs.get(idx)) {
                    fs.set(idx);
                    tmp[n++] = c[i][j * 2];
                    tmp[n++] = c[i][j * 2 + 1];
                }
            }
        }
        double[] mc = new double[n];
        System.arraycopy(tmp, 0, mc, 0, mc.length);
        int[] r = cssr[r_idx];
        double[] cr = c[r_idx];
        boolean overlap = false;
        double[] c_1 = new double[2];
        double[] c_2 = new double[2];
        // check the actual ring positions after attached
        for (int i = r.length - 1; i >= 0; i--) {
            int idx = r[i];
            if (!fs.get(idx)) {
                c_2[0] = cr[i * 2];
                c_2[1] = cr[i * 2 + 1];
                // mc holds x,y pairs, so stepping down by two from the end reads y at j and x at
                // j-1. Its length is even, so j-1 never drops below zero.
                for (int j = mc.length - 1; j >= 0; j -= 2) {
                    c_1[1] = mc[j];
                    c_1[0] = mc[j - 1];
                    if (dist2(c_1, c_2) < 0.0154) {
                        overlap = true;
                        // The shift is computed from the unshifted c_2, so an atom close to
                        // several fixed atoms still moves only once, by 0.077 in both x and y.
                        cr[i * 2] = c_2[0] + 0.077;
                        cr[i * 2 + 1] = c_2[1] + 0.077;
                    }
                }
            }
        }
        if (overlap) {
            BitSet ms = new BitSet(ac);
            for (int i = r.length - 1; i >= 0; i--) {
                int idx = r[i];
                if (!fs.get(idx)) {
                    MolAtom a = m.getAtom(idx);
                    a.setXYZ(c[r_idx][i * 2], c[r_idx][i * 2 + 1], 0.0);
                    ms.set(idx);
                }
            }
            int[] f = new int[ac];
            for (int i = 0; i < ac; i++) {
                MolAtom a = m.getAtom(i);
                if (fs.get(i)) {
                    f[i] = 1;
                    // to avoid z bond angle optimization for bonds you have to set the z coordinate of the atoms
                    a.setZ(2.);
                } else if (ms.get(i)) {
                    a.setZ(2.);
                }
            }
            optimizeMolecule(m, f, opt, 9, 1, Debug);
            // Only atoms in ms are copied back. Positions shared with fixed rings keep their
            // values in c.
            for (int i = r.length - 1; i >= 0; i--) {
                int idx = r[i];
                if (ms.get(idx)) {
                    MolAtom a = m.getAtom(idx);
                    c[r_idx][i * 2] = a.getX();
                    c[r_idx][i * 2 + 1] = a.getY();
                }
            }
        }
    }

    private static void singleRingCoordinates(MoleculeGraph m, int[][] cssr,
            BitSet cb, int Debug) {
        if (Debug > 2) {
            System.err.println("Try build from single rings ");
        }
        int cssrl = cssr.length;
        int ac = m.getAtomCount();
        BitSet[] rs = new BitSet[cssrl];
        for (int i = 0; i < cssrl; i++) {
            BitSet s = new BitSet(ac);
            int[] r = cssr[i];
            for (int j = r.length - 1; j >= 0; j--) {
                s.set(r[j]);
            }
            rs[i] = s;
        }
        int[][] btab = m.getBtab();
        boolean[] fixedR = new boolean[cssrl];
        // get the coordinates for the first
        // fix the coordinates of this ring and it's atoms
        int[] r = cssr[cssrl - 1];
        double[] c = singleRingCoordinate(m, r, cb, btab, Debug);
        for (int i = 0; i < r.length; i++) {
            MolAtom a = m.getAtom(r[i]);
            a.setXYZ(c[i * 2], c[i * 2 + 1], 2.);
        }
        fixedR[cssrl - 1] = true;
        BitSet fixedAtoms = new BitSet(ac);
        fixedAtoms.or(rs[cssrl - 1]);
        int fixedRingCount = 1;
        do {
            for (int i = 0; i < cssrl; i++) {
                BitSet fixed = new BitSet(ac);
                fixed.or(fixedAtoms);
                fixed.and(rs[i]);
                // A ring is placed only once at least two of its atoms are fixed. The outer loop
                // repeats until all cssrl rings are fixed, so every ring must be linked to the
                // last ring through rings that share at least two atoms.
                if (!fixedR[i] && fixed.cardinality() > 1) {
                    r = cssr[i];
                    int[] fixedr = null;
                    // Picks the first fixed ring sharing at least two atoms with ring i. Once one
                    // is found, fixed is left holding exactly that shared atom set.
                    for (int j = 0; j < cssrl && fixedr == null; j++) {
                        fixed.clear();
                        fixed.or(rs[i]);
                        fixed.and(rs[j]);
                        if (fixedR[j] && fixed.cardinality() > 1) {
                            fixedr = cssr[j];
                        }
                    }
                    rearrangeRingAccording(r, fixedr, fixed, m);
                    int rl = r.length;
                    // Interior angle of a regular polygon with rl corners, pi - 2pi/rl. For a
                    // six-ring that is 180 - 60 = 120 degrees.
                    double fi = Math.PI - 6.283185307179586 / rl;
                    // p for previous		h= home		n= next
                    for (int j = 1; j < rl; j++) {
                        int p = r[j - 1];
                        int h = r[j];
                        int n = r[(j + 1) % rl];
                        MolAtom ap = m.getAtom(p);
                        MolAtom ah = m.getAtom(h);
                        MolAtom an = m.getAtom(n);
                        MolBond b = m.getBond(btab[n][h]);
                        setXY(m, ap, ah, an, b, fi, false, 0);
                    }
                    fixedR[i] = true;
                    fixedRingCount++;
                    fixedAtoms.or(rs[i]);
                }
            }
        } while (fixedRingCount < cssrl);
    }

    private static BitSet generateRingBondSet(int[] r, int[][] btab) {
        BitSet s = new BitSet();
        int l = r.length;
        for (int i = 0; i < l; i++) {
            int h = r[i];
            int n = r[(i + 1) % l];
            // Includes the closing bond from the last atom back to the first.
            s.set(btab[h][n]);
        }
        return s;
    }

    private static BitSet generateRingAtomSet(int[] r) {
        BitSet s = new BitSet();
        int l = r.length;
        for (int i = 0; i < l; i++) {
            s.set(r[i]);
        }
        return s;
    }

    static boolean isCentOfMassAway(double x_0, double y_0, double x_1, double y_1, double[] c1, double[] c2) {
        double dist1;
        double dist2;
        double[] cm1 = new double[2];
        double[] cm2 = new double[2];
        for (int i = c1.length - 1; i >= 0; i--, i--) {
            cm1[1] += c1[i];
            cm1[0] += c1[i - 1];
        }
        // Integer division gives the number of x,y pairs. Empty arrays give NaN distances, and the
        // method then returns false.
        cm1[0] /= (double) (c1.length / 2);
        cm1[1] /= (double) (c1.length / 2);
        for (int i = c2.length - 1; i >= 0; i--, i--) {
            cm2[1] += c2[i];
            cm2[0] += c2[i - 1];
        }
        cm2[1] /= (double) (c2.length / 2);
        cm2[0] /= (double) (c2.length / 2);
        double dist1_x = cm1[0] - cm2[0];
        double dist1_y = cm1[1] - cm2[1];
        dist1 = dist1_x * dist1_x + dist1_y * dist1_y;
        // cm1 is reflected across the line through (x_0,y_0) and (x_1,y_1). True means c2's
        // centroid is nearer the mirrored c1 centroid, so c2 already lies on the far side of the
        // bond.
        mirrorCoords(x_0, y_0, x_1, y_1, cm1);
        double dist2_x = cm1[0] - cm2[0];
        double dist2_y = cm1[1] - cm2[1];
        dist2 = dist2_x * dist2_x + dist2_y * dist2_y;
        return dist1 > dist2;
    }

    static boolean largeRingFromPolygons(int idx, int[][] r, double[][] c,
            BitSet[] ringAtoms, Vector rss, MoleculeGraph m, int Debug) {
        if (Debug > 3) {
            System.err.println("\t\tlarge Ring From Polygons");
        }
        int[] lr = r[idx];
        int l = lr.length;
        BitSet llset = ringAtoms[idx];
        BitSet common = new BitSet();
        BitSet cx = new BitSet();
        BitSet cc = new BitSet();
        for (int i = r.length - 1; i >= 0; i--) {
            // Only rings shorter than ten atoms that share at least two atoms with the large ring
            // count here. Shared atoms with both ring neighbours shared go to cc, and the ends of
            // a shared stretch go to cx. Both sets accumulate over all such rings.
            if (r[i].length < 10) {
                common.clear();
                common.or(llset);
                common.and(ringAtoms[i]);
                if (common.cardinality() > 1) {
                    for (int j = 0; j < l; j++) {
                        int p = lr[(j - 1 + l) % l];
                        int h = lr[j];
                        int n = lr[(j + 1) % l];
                        if (common.get(h)) {
                            if (common.get(p) && common.get(n)) {
                                cc.set(h);
                            } else {
                                cx.set(h);
                            }
                        }
                    }
                }
            }
        }
        int[][] btab = m.getBtab();
        double[] coord = singleRingCoordinate(m, lr, null, btab, 0);
        boolean success = transformCoordinateAccordingToCisTrans(m, lr, coord,
                cx, cc, null, null, null, btab, Debug);
        if (!success) {
            // reverse the order of the ring coordinates and try again
            for (int i = 1; i < l / 2; i++) {
                double t = coord[2 * i];
                coord[2 * i] = coord[2 * (l - i)];
                coord[2 * (l - i)] = t;
                t = coord[2 * i + 1];
                coord[2 * i + 1] = coord[2 * (l - i) + 1];
                coord[2 * (l - i) + 1] = t;
            }
            //	(cis/trans bond) based transformations
            success = transformCoordinateAccordingToCisTrans(m, lr, coord, cx, cc,
                    null, null, null, btab, Debug);
        }
        if (Debug > 3) {
            System.err.println("large ring from polygons " + success);
        }
        if (success) {
            c[idx] = coord;
            for (int j = rss.size() - 1; j >= 0; j--) {
                BitSet s = (BitSet) rss.get(j);
                common.clear();
                for (int k = s.nextSetBit(0); k >= 0; k = s.nextSetBit(k + 1)) {
                    common.or(ringAtoms[k]);
                }
                common.and(llset);
                int idx1 = -1;
                int idx2 = -1;
                // idx1 is the first and idx2 the last large-ring position shared with this system.
                // With fewer than two shared atoms the system is left alone.
                for (int k = 0; k < l; k++) {
                    int h = lr[k];
                    if (common.get(h)) {
                        if (idx1 == -1) {
                            idx1 = k;
                        } else {
                            idx2 = k;
                        }
                    }
                }
                if (idx1 >= 0 && idx2 >= 0) {
                    transformCoordinatesToIndexes(idx1, idx2, r, c, idx, s);
                    // If the shared atoms do not line up within a squared distance of 0.2635, the
                    // whole system is reflected across the line through the two anchor positions.
                    if (!commonAtomCoordinateMatch(common, r, c, idx, s)) {
                        double[] p = new double[]{c[idx][idx1 * 2], c[idx][idx1 * 2 + 1],
                                    c[idx][idx2 * 2], c[idx][idx2 * 2 + 1]};
                        for (int k = s.nextSetBit(0); k >= 0; k = s.nextSetBit(k + 1)) {
                            mirrorCoords(p[0], p[1], p[2], p[3], c[k]);
                        }

                    }
                    // Ring idx joins the system in rss, so later checks treat the large ring as
                    // part of it.
                    s.set(idx);
                }

            }
        }
        return success;
    }

    static boolean commonAtomCoordinateMatch(BitSet cs, int[][] r,
            double[][] c, int idx, BitSet s) {
        int[] lr = r[idx];
        int l = lr.length;
        for (int i = 0; i < l; i++) {
            int h = lr[i];
            if (cs.get(h)) {
                double[] llcoord = new double[]{c[idx][i * 2], c[idx][i * 2 + 1]};
                // Every atom in cs must also lie in a ring other than idx, because getCoordinates
                // returns null otherwise.
                double[] coord = getCoordinates(h, idx, r, c);
                double dx = llcoord[0] - coord[0];
                double dy = llcoord[1] - coord[1];
                if (dx * dx + dy * dy > 0.2635111111111111) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean[] locateCommonRings(int idx, BitSet[] ringBonds) {
        int l = ringBonds.length;
        boolean[] commonrings = new boolean[l];
        BitSet largeRB = ringBonds[idx];
        BitSet cs = new BitSet();
        cs.or(largeRB);
        int try_idx = -1;
        // Only rings with a higher index than idx are checked. Sharing one ringBonds element is
        // enough.
        for (int i = l - 1; i > idx; i--) {
            cs.and(ringBonds[i]);
            if (cs.cardinality() > 0) {
                commonrings[i] = true;
            }
            cs.clear();
            cs.or(largeRB);
        }

        return commonrings;
    }

    static void setCoordinatesFromRings(int idx, boolean[] join, double[][] c,
            int[][] r, Vector rss, BitSet[] ringAtoms) {
        int[] lr = r[idx];
        int l = lr.length;
        boolean[] moved = new boolean[join.length];
        BitSet actuatSystemSet;
        BitSet rs;
        BitSet commonAtoms = new BitSet();
        BitSet commonAtomsWithActuatSystem = new BitSet();
        int idx1;
        int idx2;
        for (int i = join.length - 1; i >= 0; i--) {
            if (join[i] && !moved[i]) {
                commonAtomsWithActuatSystem.clear();
                commonAtomsWithActuatSystem.or(ringAtoms[idx]);
                rs = null;
                // Uses the last system in rss that contains ring i. A ring in no system is skipped
                // without being marked moved.
                for (int j = rss.size() - 1; j >= 0; j--) {
                    BitSet s = (BitSet) rss.get(j);
                    if (s.get(i)) {
                        rs = s;
                        break;
                    }
                }
                if (rs == null) {
                    continue;
                }
                actuatSystemSet = new BitSet();
                for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                    actuatSystemSet.or(ringAtoms[j]);
                    moved[j] = true;
                }
                commonAtomsWithActuatSystem.and(actuatSystemSet);
                idx1 = -1;
                idx2 = -1;
                for (int j = l - 1; j >= 0; j--) {
                    int p = lr[(j + l - 1) % l];
                    int h = lr[j];
                    int n = lr[(j + 1) % l];
                    // idx1 is the large-ring position where the walk enters the system and idx2
                    // where it leaves. Because of else-if, a single shared atom sets only idx1,
                    // and the system is then not moved.
                    if (actuatSystemSet.get(h) && !actuatSystemSet.get(p)) {
                        idx1 = j;
                    } else if (actuatSystemSet.get(h) && !actuatSystemSet.get(n)) {
                        idx2 = j;
                    }
                }
                if (idx1 >= 0 && idx2 >= 0) {
                    double[] cm = calcCM(c[idx]);
                    transformCoordinatesToIndexes(idx1, idx2, r, c, idx, rs);
                    double[] cms = new double[2];
                    int n = 0;
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                        double[] tmp = calcCM(c[j]);
                        cms[0] += tmp[0];
                        cms[1] += tmp[1];
                        n++;
                    }
                    cms[0] /= (double) n;
                    cms[1] /= (double) n;
                    double dx = cm[0] - cms[0];
                    double dy = cm[1] - cms[1];
                    double d1 = Math.sqrt(dx * dx + dy * dy);
                    double[] p = new double[]{c[idx][idx1 * 2], c[idx][idx1 * 2 + 1],
                                c[idx][idx2 * 2], c[idx][idx2 * 2 + 1]};
                    // The mirrored placement is kept only if it puts the mean of the system's ring
                    // centroids farther from the large ring's centroid. Otherwise the second
                    // mirror below restores the first placement.
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                        mirrorCoords(p[0], p[1], p[2], p[3], c[j]);
                    }
                    cms[0] = 0;
                    cms[1] = 0;
                    n = 0;
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                        double[] tmp = calcCM(c[j]);
                        cms[0] += tmp[0];
                        cms[1] += tmp[1];
                        n++;
                    }
                    cms[0] /= (double) n;
                    cms[1] /= (double) n;
                    dx = cm[0] - cms[0];
                    dy = cm[1] - cms[1];
                    double d2 = Math.sqrt(dx * dx + dy * dy);
                    if (d1 > d2) {
                        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j + 1)) {
                            mirrorCoords(p[0], p[1], p[2], p[3], c[j]);
                        }
                    }
                    double[] llc = c[idx];
                    // Shared atoms of the large ring take their positions from another ring
                    // containing them, as chosen by getCoordinates, so both sides agree.
                    for (int j = l - 1; j >= 0; j--) {
                        int h = lr[j];
                        if (actuatSystemSet.get(h)) {
                            double[] coord = getCoordinates(h, idx, r, c);
                            llc[j * 2] = coord[0];
                            llc[j * 2 + 1] = coord[1];
                        }
                    }
                }
                rs.set(idx);
            }
            commonAtoms.or(commonAtomsWithActuatSystem);
            moved[i] = true;
        }
    }

    static void joinSystems(Vector s, int idx) {
        int l = s.size();
        for (int i = 0; i < l; i++) {
            BitSet ss = (BitSet)s.get(i);
            if (ss.get(idx)) {
                // Later sets containing idx are merged into the first one. Removing from the end
                // keeps the indices still to be visited valid.
                for (int j = l-1; j >= i+1; j--) {
                    BitSet js = (BitSet)s.get(j);
                    if (js.get(idx)) {
                        ss.or(js);
                        s.removeElementAt(j);
                    }
                }
                return;
            }
        }
    }

    static void transformCoordinatesToIndexes(int idx1, int idx2, int[][] r, double[][] c, int idx, BitSet rs) {
        double[] llc = c[idx];
        int atomIdx1 = r[idx][idx1];
        int atomIdx2 = r[idx][idx2];
        double[] coord = getCoordinates(atomIdx1,idx,r,c);
        CTransform3D T = new CTransform3D();
        // Move the systems in rs so that ring idx's atom idx1 lands on its stored position. Then
        // rotate about that point so atom idx2 points toward its stored position.
        T.setTranslation(llc[idx1*2]-coord[0], llc[idx1*2+1]-coord[1], 0);
        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
            transform(c[j],T);
        }
        coord = getCoordinates(atomIdx2, idx, r, c);
        DPoint3 p = new DPoint3();
        p.x = llc[idx1*2]; p.y = llc[idx1*2+1];
        double phi = p.angle2D(llc[idx2*2],llc[idx2*2+1])- p.angle2D(coord[0],coord[1]);
        T.setRotation(0,0,1,phi); T.setRotationCenter(p);
        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
            transform(c[j],T);
        }
    }

    /**
     * Reflects every (x, y) pair in c across the line through (x_0, y_0) and (x_1, y_1). The
     * points must differ, and c must have even length.
     */
    static void mirrorCoords(double x_0, double y_0, double x_1, double y_1, double[] c) {
        double n_x = x_0 - x_1;
        double n_y = y_0 - y_1;
        double n_l = Math.sqrt(n_x*n_x + n_y*n_y);
        n_x /= n_l;
        n_y /= n_l;
        for (int i = c.length - 1; i >= 0; i--, i--) {
            double y = c[i];
            double x = c[i-1];
            double d = (x-x_0)*n_x + (y-y_0)*n_y;
            c[i] = -y + 2*(y_0 + n_y*d);
            c[i-1] = -x + 2*(x_0 + n_x*d);
        }
    }

    static boolean rearrangeRingTohaveCommonAtFirst(int[] r, MoleculeGraph m, BitSet cs) {
        int rl = r.length;
        for (int i = 0; i < rl; i++) {
            int h = r[i];
            int n = r[(i+1)%rl];
            if (cs.get(h) && cs.get(n)) {
                int[] tmp = new int[rl];
                // Rotate r so that its first pair of consecutive atoms both in cs, including the
                // wrap from last to first, starts at index 0. If there is no such pair, r is left
                // unchanged.
                System.arraycopy(r, i, tmp, 0, rl-i);
                System.arraycopy(r, 0, tmp, rl-i, i);
                System.arraycopy(tmp, 0, r, 0, rl);
                return true;
            }
        }
        return false;
    }

    private static void rearrangeRingAccording(int[] r1, int[] r2, BitSet cs, MoleculeGraph m) {
        int l = r1.length;
        int k = -1;
        for(int i = 0; i < l-1; i++) {
            int idx = r1[i];
            int idx_n = r1[i+1];
            if (cs.get(idx) && cs.get(idx_n)) {
                int j;
                for (j = r2.length-1; j >= 0 && r2[j] != idx; j--);
                if (j < 0 && Error==1) System.err.println(" Error rearranging rings at idx loc");
                int j1 = j;
                for (j = r2.length-1; j >= 0 && r2[j] != idx_n; j--);
                if (j < 0 && Error==1) System.err.println(" Error rearrangingr rings at idx_n loc");
                int l2 = r2.length;
                // If r2 runs through the shared edge in the same direction as r1, r1 is reversed,
                // so that fused rings cross their common edge in opposite directions.
                if ((j1+1)%l2 == j) {
                    flipRing(r1);
                } else if ((j1-1+l2)%l2 != j && Error==1) {
                    System.err.println(" Error rearranging rings " + j1 + " " + j);
                }
                break;
            }
        }
        if (!rearrangeRingTohaveCommonAtFirst(r1, m, cs) && Error == 1) System.err.println(" Error rearrangingr rings");
    }

    /**
     * A z coordinate of 2 marks an atom as placed. With checkfixed, placed atoms are left alone.
     * The new position is ao rotated counterclockwise by fi about ac, at the bond's desired
     * length.
     */
    static void setXY(MoleculeGraph m, MolAtom ao, MolAtom ac, MolAtom an, MolBond bnew, double fi, boolean checkfixed, int Debug) {
        if (!checkfixed || an.getZ()!=2) {
            double l = m.getDesiredLength(bnew);
            double dx = ao.getX()-ac.getX();
            double dy = ao.getY()-ac.getY();
            double c = Math.cos(fi);
            double s = Math.sin(fi);
            double dxn = c*dx-s*dy;
            double dyn = c*dy+s*dx;
            double dn = Math.sqrt(dxn*dxn+dyn*dyn);
            an.setXYZ(ac.getX()+dxn/dn*l, ac.getY()+dyn/dn*l, 2);
            if (Debug > 7) System.err.println("atom "+(m.indexOf(an)+1)+"  "+(m.indexOf(ao)+1)+"-"+(m.indexOf(ac)+1)+"-"+(m.indexOf(an)+1)+"   bonds "+"  "+ fi+" x ");
        }
    }

    static void setXY(double[] c0, double[] c1, double[] c2, double fi) {
        double l = 1.54;
        double dx = c0[0] - c1[0];
        double dy = c0[1] - c1[1];
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        double dxn = c*dx-s*dy;
        double dyn = c*dy+s*dx;
        double dn = Math.sqrt(dxn*dxn+dyn*dyn);
        c2[0] = c1[0]+dxn/dn*l; c2[1] = c1[1]+dyn/dn*l;
    }

    static boolean transformCoordinateAccordingToCisTrans(MoleculeGraph m, int[] r, double[] c, BitSet cx, BitSet cc, BitSet cb_f, BitSet tb_f, BitSet cidx, int[][] btab, int Debug) {
        int l = r.length;
        // One long holds a bit per ring position, so rings longer than 64 cannot be matched
        // against cis or trans constraints.
        if (l > 64 && ((cc != null && cc.cardinality() > 0) || (tb_f != null && tb_f.cardinality() > 0))) {
            return false;
        }
        long[] bitsets = new long[9];
        for (int i = 0; i < l; i++) {
            int i1 = r[(i-1+l)%l];
            int i2 = r[i];
            int i3 = r[(i+1)%l];
            int i4 = r[(i+2)%l];
            int n = (i-1+l)%l;
            double[] c1 = new double[] { c[2*n], c[2*n+1]};
            double[] c2 = new double[] { c[2*i], c[2*i+1]};
            n = (i+1)%l; double[] c3 = new double[] { c[2*n], c[2*n+1]};
            n = (i+2)%l; double[] c4 = new double[] { c[2*n], c[2*n+1]};
            long bn = (long)(1)<<i;
            int b_idx = btab[i2][i3];
            int s = getStereo2(c1,c2,c3,c4);
            if (s == 64) bitsets[0] |= bn;
            else if (s == 128) bitsets[1] |= bn;
            if (isConvex(i,c)) bitsets[6] |= bn;
            else bitsets[7] |= bn;
            if (cx!= null && cx.get(i2)) bitsets[2] |= bn;
            if (cc!=null && cc.get(i2)) bitsets[3] |= bn;
            if (cb_f!=null && cb_f.get(b_idx)) bitsets[5] |= bn;
            if (tb_f!=null && tb_f.get(b_idx)) bitsets[4] |= bn;
            if (cidx!= null && cidx.get(i2)) bitsets[8] |= bn;
        }
        int shift = 0;
        long mask = (long)(Math.pow(2, l)-1);
        long lastbit = (long)(1)<<(l-1);
        // Find the left rotation of the coordinate-derived sets (0, 1, 6, 7) under which each
        // constraint set is a subset of its partner: cx and cidx need convex positions, cc concave
        // ones, tb_f stereo value 64 and cb_f value 128. The constraint sets are never rotated.
        while (shift < l
                && (!isTheSetsMatch(bitsets[2],bitsets[6])
                    || !isTheSetsMatch(bitsets[3],bitsets[7])
                    || !isTheSetsMatch(bitsets[4],bitsets[0])
                    || !isTheSetsMatch(bitsets[5],bitsets[1])
                    || !isTheSetsMatch(bitsets[8],bitsets[6])
                    )) {
            shift++;
            long set = bitsets[0];
            boolean addone = (set & lastbit) == lastbit;
            long tmp1 = set << 1;
            if (addone) tmp1 |= 1;
            bitsets[0] = tmp1&mask;
            set = bitsets[1];
            addone = (set & lastbit) == lastbit;
            tmp1 = set << 1;
            if (addone) tmp1 |= 1;
            bitsets[1] = tmp1&mask;
            set = bitsets[6];
            addone = (set & lastbit) == lastbit;
            tmp1 = set << 1;
            if (addone) tmp1 |= 1;
            bitsets[6] = tmp1&mask;
            set = bitsets[7];
            addone = (set & lastbit) == lastbit;
            tmp1 = set << 1;
            if (addone) tmp1 |= 1;
            bitsets[7] = tmp1&mask;
        }
        if (shift >= l) {
            if (Debug > 3) System.err.println("transformCoordinateAccordingToCisTrans failure shift " + shift);
            return false;
        } else if (shift == 0) {
            return true;
        } else {
            // Rotating the bit sets left by shift moves position i to i+shift, so the coordinate
            // pairs are rotated the same way. For example, with l=6 and shift=2 the pairs end up
            // in the order 4,5,0,1,2,3.
            double[] tmp = new double[2*l];
            System.arraycopy(c, 2*(l-shift), tmp, 0, 2*shift);
            System.arraycopy(c, 0, tmp, 2*shift, 2*(l-shift));
            System.arraycopy(tmp, 0, c, 0, 2*l);
            return true;
        }
    }

    /**
     * True when every bit of a is also set in b; an empty a always matches.
     */
    static boolean isTheSetsMatch(long a, long b) {
        long andset = a&b;
        if (andset != a) return false;
        else return true;
    }

    static void flipRing(int[] r) {
        int l = r.length;
        for (int i = l/2-1; i >= 0; i--) {
            int t = r[i];
            r[i] = r[l-1-i];
            r[l-1-i] = t;
        }
    }

    static void ringCoordsToIntang(MoleculeGraph m, BitSet system, int[][] cssr, int[][] ctab, int[][] btab, double[][] intang) {
        for (int i = cssr.length-1; i >= 0; i--) {
            if (!system.get(i)) continue;
            int[] r = cssr[i];
            for (int j = r.length-1; j >= 0; j--) {
                int idx = r[j];
                coordinate2IntAng(idx, ctab[idx], btab, m, intang);
            }
        }
    }

    static void coordinate2IntAng(int idx, int[] ct, int[][] btab, MoleculeGraph m, double[][] intang) {
        MolAtom center = m.getAtom(idx);
        for (int i = ct.length-1; i >= 0; i--) {
            int l1 = ct[i];
            MolAtom a1 = m.getAtom(l1);
            if (a1.getZ() != 2) continue;
            int b1 = btab[idx][l1];
            for (int j = i-1; j >= 0; j--) {
                int l2 = ct[j];
                MolAtom a2 = m.getAtom(l2);
                if (a2.getZ() != 2) continue;
                double fi = getAngleFromCoords(a1, center, a2);
                int b2 = btab[idx][l2];
                // The table is antisymmetric, and only neighbours already placed (z == 2) are
                // recorded.
                intang[b1][b2] = fi;
                intang[b2][b1] = -fi;
            }
        }
    }

    static double getAngleFromCoords(MolAtom a1, MolAtom c, MolAtom a2) {
        double x1 = a1.getX()-c.getX();
        double y1 = a1.getY()-c.getY();
        double x2 = a2.getX()-c.getX();
        double y2 = a2.getY()-c.getY();
        // The cosine is clamped because rounding can push it past ±1, where acos returns NaN. The
        // sign of the cross product makes the result positive when a2 lies counterclockwise of a1,
        // in [-π, π]. Both neighbours must differ from c.
        double x = (x1*x2+y1*y2)/(Math.sqrt(x1*x1+y1*y1)*Math.sqrt(x2*x2+y2*y2));
        x = x>1?1:x<-1?-1:x;
        double fi = Math.acos(x);
        double s = x1*y2-x2*y1;
        return s < 0 ? -fi : fi;
    }


    static void generateIntAngForRingLigands(MoleculeGraph m, BitSet system, int[][] cssr, int[] atomFlags, int[][] ctab, int[][] btab, double[][] intang, int[][] atomInRing, BitSet[] rs, boolean[] isRingBond) {
        for (int i = cssr.length-1; i >= 0; i--) {
            if (!system.get(i)) continue;
            int[] r = cssr[i];
            for (int j = r.length-1; j >= 0; j--) {
                int idx = r[j];
                // Skip atoms that already had their ligand angles generated.
                if ((atomFlags[idx]&INTANG_FIXED)!=0) continue;
                generateIntAngForLigands(idx, ctab, btab, m, intang, atomInRing, cssr, rs, atomFlags, false, isRingBond);
                if (ctab[idx].length == 3 && atomInRing[idx].length == 1 && hasTerminal(ctab[idx], atomFlags)) atomFlags[idx] |= DEGENERATE;
            }
        }
    }

    static void generateIntAngForLigands(int idx, int[][] ctab, int[][] btab, MoleculeGraph m, double[][] intang, int[][] atomInRing, int[][] cssr, BitSet[] rs, int[] atomFlags, boolean h, boolean[] isRingBond) {
        MolAtom center = m.getAtom(idx);
        int[] an = ctab[idx];
        int ac = an.length;
        int fixedC = 0;
        int nonfixedC = 0;
        int fixedNonRingC = 0;
        int[] b = new int[ac];
        int[] l = new int[ac];
        int ref = -1;
        boolean triplebond = false;
        int oneNonfixedIdx = -1;
        boolean allNonFixedIsH = true;
        for(int i = 0; i < ac; i++) {
            int ligand = an[i];
            MolAtom a1 = m.getAtom(ligand);
            if (a1.getZ() == 2) {
                int bidx = btab[idx][ligand];
                b[fixedC] = bidx;
                l[fixedC] = ligand;
                if (ref == -1) ref = i;
                fixedC++;
                if (atomInRing[ligand].length == 0) fixedNonRingC++;
            } else {
                if (a1.getAtno() != 1) allNonFixedIsH = false;
                nonfixedC++;
                oneNonfixedIdx = ligand;
            }
            // Not the same as allNonFixedIsH: this toggles across iterations, so its final value
            // depends on the ligand count.
            h = !h?true:allNonFixedIsH;
            int t = center.getBond(i).getType();
            if (t == 3) triplebond = true;
        }
        if (nonfixedC == 0) return;
        int f = 0;
        if (atomFlags != null) {
            // 0x80 marks an atom that had at least one free ligand.
            atomFlags[idx] |= BRANCHSTART;
            f = atomFlags[idx];
        }
        // n free ligands split the remaining gap into n+1 equal angles. With one fixed bond and
        // two free ones, each gets 2π/3.
        nonfixedC = nonfixedC + 1;
        double fi_0 = 0;
        if (fixedC == 0) {
            fi_0 = nonfixedC-1<3?2*Math.PI/3:2*Math.PI/(nonfixedC-1);
            ref = 0;
            b[0] = btab[idx][an[0]];
            setUnsetIntang(idx,ref, an, m, btab, fi_0, b[0], intang);
        } else if (fixedC == 1) {
            fi_0 = 2*Math.PI/nonfixedC;
            // A single free ligand opposite one fixed bond would be placed straight across (π). It
            // gets 120° instead unless a triple bond or an SgroupAtom centre calls for the
            // straight line.
            if (nonfixedC-1 == 1 && triplebond == false && !(center instanceof SgroupAtom)) fi_0 = 2*Math.PI/3; // possibly double bond
            setUnsetIntang(idx,ref, an, m, btab, fi_0, b[0], intang);
            int s = m.getBond(b[0]).getFlags()&CISTRANS;
            // Bond flags in 0xc0 carry stereo. If the chosen side contradicts them, the free
            // ligands are placed on the mirror side.
            if (s != 0 && !intAngCorrespondToStereo(b[0], ctab, btab, intang, m)) {
                setUnsetIntang(idx, ref, an, m, btab, -fi_0, b[0], intang);
            }
        } else if (fixedC == 2) {
            double fi_fix = intang[b[0]][b[1]];
            boolean convex = true;
            if ((f & 1) != 0 && (f & 0x400) == 0) convex = isConvexInSmallestRing(idx, cssr, atomInRing[idx], m);
            // Convex: the free ligands go on the reflex side. For example, fi_fix = -2π/3 becomes
            // 4π/3, and with one free ligand it is split into two angles of 2π/3.
            if (convex) fi_0 = fi_fix<0?2*Math.PI+fi_fix:-2*Math.PI+fi_fix;
            else {
                if (nonfixedC-1 == 1 && (atomFlags[oneNonfixedIdx] & 4)!=0) fi_0 = fi_fix<0?2*Math.PI+fi_fix:-2*Math.PI+fi_fix;
                else fi_0 = fi_fix;
            }
            fi_0 = fi_0/nonfixedC;
            if (h && nonfixedC-1 == 2) {
                int n = 1;
                for(int i = 1; i < ac; i++) {
                    int ligand = an[(ref+i)%ac];
                    MolAtom a1 = m.getAtom(ligand);
                    if (a1.getZ()!=2) {
                        int b1 = btab[idx][ligand];
                        // Two free ligands split the gap unevenly at 1.15 and 1.85 of fi_0. With
                        // fi_0 = 80°, they sit at 92° and 148° from b[0].
                        double fi = n == 1?n++*fi_0*1.15:fi_0*1.85;
                        intang[b[0]][b1] = fi;
                        intang[b1][b[0]] = -fi;
                    }
                }
                resolveIntAngFromReference(an[ref], idx, btab, an, intang);
            } else setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
        } else if (fixedC > 2) {
            double fi = 0;
            double fi_fix = 0;
            int idxInRings = atomInRing[idx].length;
            if (idxInRings == 0) { // not in a ring: spread the free ligands over the fixed angle
                // put wedge bond to top
                if (h) {
                    int new_ref = putWedgeBondToTheTop(center, b , an, m);
                    ref = new_ref>=0?new_ref:ref;
                }
                fi_fix = intang[b[0]][b[1]];
                fi_0 = fi_fix/nonfixedC;
                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
            } else if (atomFlags!=null && (atomFlags[idx] & SPIRO)==SPIRO) {
                calcIntAngAroundSpiroAtom(idx, an, rs, btab, intang, m);
            } else {
                if (idxInRings == 1) {
                    // put the non-ring bonds and the first ring bond at the front
                    int n = 0;
                    boolean ringBondLocated = false;
                    // Only b is compacted: non-ring bonds plus the first ring bond, at most 3. l
                    // keeps its original order.
                    for(int i = 0; i < fixedC && n < 3; i++) {
                        if (!isRingBond[b[i]]) {
                            if (n == 0) ref = indexOf(an, l[i]);
                            b[n++]= b[i];
                        } else if (!ringBondLocated) {
                            if (n == 0) ref = indexOf(an, l[i]);
                            b[n++] = b[i];
                            ringBondLocated = true;
                        }
                    }
                    fi_fix = intang[b[0]][b[1]];
                    fi_0 = fi_fix;
                } else if (idxInRings == 2) {
                    // bonds to ligands outside the shared rings go first;
                    // if the atom is convex in its rings take the reflex of the fixed angle,
                    // else the fixed angle itself
                    int[] rIdxes = atomInRing[idx];
                    int n = 0;
                    int bCommonIdx = -1;
                    for(int i = 0; i < fixedC; i++) {
                        if (!allContains(rIdxes, atomInRing[l[i]])) {
                            if (n == 0) ref = indexOf(an, l[i]);
                            b[n++]= b[i];
                        } else {
                            bCommonIdx = b[i];
                        }
                    }
                    fi_fix = intang[b[0]][b[1]];
                    boolean convex = true;
                    // A straight angle does not say which side is outside the rings. The side is
                    // taken from where the bond shared by both rings lies, and the atom then
                    // counts as convex.
                    if (fi_fix == Math.PI || fi_fix == -Math.PI) {
                        if (bCommonIdx >= 0) {
                            double fi_to_common = intang[b[0]][bCommonIdx];
                            fi_to_common = convertToPos(fi_to_common);
                            if (fi_to_common > Math.PI) fi_fix = -Math.PI;
                            else fi_fix = Math.PI;
                        }
                    } else {
                        convex = isConvexInRings(idx, btab, cssr, atomInRing[idx], m);
                    }
                    if (convex) {
                        fi_0 = fi_fix<0?2*Math.PI+fi_fix:-2*Math.PI+fi_fix;
                    } else fi_0 = fi_fix;
                } else {
                    // get the largest angle between neighbouring fixed bonds
                    fi_fix = 0;
                    int b0 = 0;
                    for(int i = 0; i < fixedC; i++) {
                        int bn = (i+1)%fixedC;
                        double fi2 = intang[b[i]][b[bn]];
                        fi = fi2%(2*Math.PI);
                        // Take the widest gap between consecutive fixed bonds in ctab order; ref
                        // and b[0] follow its first bond.
                        if (Math.abs(fi) > Math.abs(fi_fix)) {
                            fi_fix = fi;
                            ref = indexOf(an, l[i]);
                            b0 = b[i];
                        }
                    }
                    b[0] = b0;
                    double[] polyeder = new double[fixedC*2];
                    for (int i = 0; i < fixedC; i++) {
                        MolAtom a = m.getAtom(l[i]);
                        polyeder[i*2] = a.getX();
                        polyeder[i*2+1] = a.getY();
                    }
                    double[] centerc = new double[] {center.getX(), center.getY()};
                    boolean inside = inpoly(polyeder, centerc);
                    // If the centre lies inside the polygon of its fixed neighbours, the free
                    // ligands fill the gap as measured; otherwise they fill its complement.
                    if (inside) fi_0 = fi_fix;
                    else fi_0 = -2*Math.PI+fi_fix;
                }
                if (h) {
                    // With exactly one fixed non-ring bond, the raw fixed angle is used,
                    // overriding the convex or polygon choice.
                    if (fixedNonRingC == 1) fi_0 = fi_fix;
                }
                fi_0 = fi_0/nonfixedC;
                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
            }
        } else if (Error==1) {
            System.err.println("not yet supported ");
        }
        // 0x8000 marks the atom as done. It is not set when the atom had no free ligand.
        if (atomFlags != null) atomFlags[idx] |= INTANG_FIXED;
    }

    static int putWedgeBondToTheTop(MolAtom c, int[] bidxes, int[] an, MoleculeGraph m) {
         int l = bidxes.length;
         int t = 0;
         MolBond b = null;
         for(int i = 0; i < l; i++) {
             b = m.getBond(bidxes[i]);
             // A bond with flags in 0x30 that starts at c is swapped to the front. The result is
             // the ligand's index in an.
             if (b.getNode1() == c && (b.getFlags()&STEREO1_MASK) != 0) {
                 t = bidxes[0];
                 bidxes[0] = bidxes[i];
                 bidxes[i] = t;
                 break;
             }
         }
         if (b == null) return -1;
         int idx = m.indexOf(b.getNode2());
         return indexOf(an,idx);
    }

    /**
     * If atom is spiro atom, set internal angle around it.
     * 
     * @param idx
     *            atom index
     * @param an
     *            ligand atom indices list
     * @param rs
     *            ring sets
     * @param btab
     *            bond table
     * @param intang
     *            internal angle array
     * @param m
     *            molecule
     * @return <code>true</code> if internal angle array is changed
     */
    static boolean calcIntAngAroundSpiroAtom(int idx, int[] an,
            BitSet[] rs, int[][] btab, double[][] intang, MoleculeGraph m) {
        MolAtom centerAtom = m.getAtom(idx);
        int l = centerAtom.getBondCount();
        // Positions of the fixed ligands (z == 2). an must list ligands in the same order as
        // getLigand, so that an[bi[i]] is the matching atom index.
        int[] tmp = new int[l];
        int n = 0;
        for (int i = 0; i < l; i++) {
            MolAtom lig = (MolAtom) centerAtom.getLigand(i);
            if (lig.getZ() == 2) {
                tmp[n++] = i;
            }
        }
        int nonFixedC = l - n;
        int[] bi = new int[n];
        System.arraycopy(tmp, 0, bi, 0, n);
        // diffs[i] is used below as the width of the gap between fixed ligand i and the next one,
        // cyclically.
        double[] angles = MolPainter.bondAngles(centerAtom, bi);
        double[] diffs = MolPainter.calcAngleDiffs(angles, bi, null);
        n = 0;
        l = bi.length;
        for (int i = 0; i < l; i++) {
            int id1 = an[bi[i]];
            int id2 = an[bi[(i + 1) % l]];
            if (!inTheSameRing(id1, id2, rs)) {
                n++;
            }
        }
        // With no gap outside a common ring there is nowhere to put the free ligands, and intang
        // is left untouched.
        if (n <= 0) {
            return false;
        }
        int possiblePos = n;
        // Non-fixed ligands are shared out among the gaps between consecutive fixed ligands that
        // do not lie in one common ring; gaps inside a ring get none.
        int arrangeC = nonFixedC / n;
        int ac = an.length;
        int ref = -1;
        double dfi_ref = 0;
        int b0 = -1;
        int j = 1;
        for (int i = 0; i < l; i++) {
            int id1 = an[bi[i]];
            int id2 = an[bi[(i + 1) % l]];
            if (!inTheSameRing(id1, id2, rs)) {
                n--;
                if (ref == -1) {
                    ref = indexOf(an, id1);
                    b0 = btab[id1][idx];
                }
                if (n == 0) {
                    // The last open gap takes what the integer division left over. With 5
                    // non-fixed ligands and 2 gaps, the first gets 2 and this one 5 - 1 * 2 = 3.
                    arrangeC = nonFixedC - (possiblePos - 1) * arrangeC;
                }
                // The ligands of a gap split its width into arrangeC + 1 equal parts. A gap of
                // width w holding 2 ligands places them at w/3 and 2w/3.
                double fi_0 = diffs[i] / (arrangeC + 1);
                int count = 0;
                // j is not reset between gaps, so each non-fixed ligand is placed once, walking an
                // cyclically from ref, with at most ac - 1 ligands visited in all.
                for (; j < ac && count < arrangeC; j++) {
                    int ligand = an[(ref + j) % ac];
                    MolAtom ligandAtom = m.getAtom(ligand);
                    if (ligandAtom.getZ() != 2) {
                        int b = btab[idx][ligand];
                        double fi;
                        // Angles are measured from b0, the bond to the first fixed ligand of the
                        // first open gap. dfi_ref adds the widths of the gaps already passed, and
                        // the reverse entry is stored negated.
                        intang[b0][b] = fi = ++count * fi_0 + dfi_ref;
                        intang[b][b0] = -fi;
                    }
                }
            }
            // Gap widths are summed only from the first open gap on, because every angle here is
            // relative to b0.
            if (ref >= 0) {
                dfi_ref += diffs[i];
            }
        }

        resolveIntAngFromReference(an[ref], idx, btab, an, intang);
        return true;
    }

    /**
     * Checks whether the atom lies outside the polygon formed by the
     * non-shared bonds of the rings containing it.
     * 
     * @param idx
     *            atom index
     * @param btab
     *            bond table
     * @param cssr
     *            ring table
     * @param inRing
     *            list of rings containing the atom
     * @param m
     *            molecule
     * @return <code>true</code> if the atom is not inside that polygon
     */
    static boolean isConvexInRings(int idx, int[][] btab, int[][] cssr,
            int[] inRing, MoleculeGraph m) {
        BitSet[] bs = new BitSet[inRing.length];
        for (int i = inRing.length - 1; i >= 0; i--) {
            int ridx = inRing[i];
            BitSet rbs = generateRingBondSet(cssr[ridx], btab);
            bs[i] = rbs;
        }
        BitSet joinedRingBonds = new BitSet();
        for (int i = bs.length - 1; i >= 0; i--) {
            joinedRingBonds.or(bs[i]);
        }
        BitSet common = new BitSet();
        BitSet tmp = new BitSet();
        // Each tmp is bs[i] intersected with every set, so common becomes the bonds shared by all
        // rings holding the atom. Removing them from the union leaves the outline of the fused
        // rings.
        for (int i = bs.length - 1; i >= 0; i--) {
            tmp.clear();
            tmp.or(bs[i]);
            for (int j = bs.length - 1; j >= 0; j--) {
                tmp.and(bs[j]);
            }
            common.or(tmp);
        }
        joinedRingBonds.andNot(common);
        int[] atomIdxes = convertBondToContinuousAtomIndex(joinedRingBonds, m);
        int l = atomIdxes.length;
        int n = 0;
        for (int i = 0; i < l; i++) {
            if (atomIdxes[i] == idx) {
                n = i;
                break;
            }
        }
        // The atom itself is dropped from the outline, so the test asks whether it lies inside the
        // polygon spanned by the other outline atoms.
        l--;
        int[] modIdxes = new int[l];
        System.arraycopy(atomIdxes, 0, modIdxes, 0, n);
        System.arraycopy(atomIdxes, n + 1, modIdxes, n, l - n);
        // Coordinates are packed as x, y pairs in outline order.
        double[] c = new double[2 * l];
        n = 0;
        for (int i = 0; i < l; i++) {
            MolAtom a = m.getAtom(modIdxes[i]);
            c[n++] = a.getX();
            c[n++] = a.getY();
        }
        MolAtom a = m.getAtom(idx);
        double[] atomc = new double[] { a.getX(), a.getY() };
        return !inpoly(c, atomc);
    }

    /**
     * Sets the internal angles of the non-fixed ligands around the atom as
     * multiples of <code>fi_0</code>, measured from bond <code>b0</code>.
     */
    static void setUnsetIntang(int idx, int ref, int[] an, MoleculeGraph m,
            int[][] btab, double fi_0, int b0, double[][] intang) {
        int ac = an.length;
        int n = 1;
        // Non-fixed ligands are placed at fi_0, 2 fi_0, ... from b0, in the order they follow
        // an[ref] cyclically. Fixed ligands (z == 2) are skipped and keep their angles.
        for (int i = 1; i < ac; i++) {
            int ligand = an[(ref + i) % ac];
            MolAtom ligandAtom = m.getAtom(ligand);
            if (ligandAtom.getZ() != 2) {
                int b = btab[idx][ligand];
                double fi;
                {
                    fi = n++ * fi_0;
                    intang[b0][b] = fi;
                    intang[b][b0] = -fi;
                }
            }
        }
        resolveIntAngFromReference(an[ref], idx, btab, an, intang);
    }

    /**
     * Identify the largest ring.
     * 
     * @param pool
     *            ring index list
     * @param cssr
     *            ring table
     * 
     * @return the index of the largest ring, or the negated largest size if
     *         no ring is larger than the last one of the pool
     */
    static int getLargestRingIdx(int[] pool, int[][] cssr) {
        int largestIdx = -1;
        int largestSize = -1;
        // Stays true unless some ring earlier in the pool is strictly larger than the last one.
        // Sizes {6, 5} give the index of the 6-ring, while {5, 6} or {6, 6} give -6.
        boolean equalRings = true;
        for (int i = pool.length - 1; i >= 0; i--) {
            int l = cssr[pool[i]].length;
            if (l > largestSize) {
                largestIdx = pool[i];
                largestSize = l;
                if (equalRings && i < pool.length - 1) {
                    equalRings = false;
                }
            }
        }
        return equalRings ? -largestSize : largestIdx;
    }

    /**
     * Sets the z coordinate of the atoms flagged as fixed to 2.
     * 
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     */
    static void fixFixedAtoms(MoleculeGraph m, int[] atomFlags) {
        int ac = m.getAtomCount();
        for (int i = ac - 1; i >= 0; i--) {
            if ((atomFlags[i] & FIXED_AT_PARTIALCLEAN) != 0) {
                MolAtom a = m.getAtom(i);
                a.setZ(2);
            }
        }
    }

    /**
     * Flags the atoms with z coordinate 2 as fixed.
     * 
     * @param m
     * @param atomFlags
     * @param Debug
     * @return false if a fixed atom has a NaN coordinate or two fixed atoms
     *         are too close
     */
    static boolean setFixFlag(MoleculeGraph m, int[] atomFlags, int Debug) {
        int ac = m.getAtomCount();
        for (int i = ac - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            // z serves as a marker: 2 means the position is fixed, and fixFixedAtoms writes it
            // back from flag 0x200.
            if (a.getZ() == 2) {
                if (Double.isNaN(a.getX()) || Double.isNaN(a.getY())) {
                    // Returning early leaves 0x200 set on the atoms with higher index already
                    // visited.
                    return false;
                }
                atomFlags[i] |= FIXED_AT_PARTIALCLEAN;
                if (Debug > 1) {
                    System.err.println(i + " fixed at PC");
                }
                for (int j = i - 1; j >= 0; j--) {
                    MolAtom a2 = m.getAtom(j);
                    if (a2.getZ() == 2) {
                        double d2 = dist2(a, a2);
                        // Squared distance, so fixed atoms closer than about 0.124 make this fail.
                        if (d2 < 0.0154) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Flags unassigned atoms with a single edge as chain ends and gives each
     * of them a new fragment id.
     * 
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     * @param fragID
     *            fragment ids
     */
    static void setTerminalAtoms(MoleculeGraph m, int[] atomFlags, int[] fragID) {
        int ac = m.getAtomCount();
        // The last element of fragID is not an atom but the next free fragment id; it is read here
        // and stored back after numbering.
        int id = fragID[fragID.length - 1];
        for (int i = ac - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            int f = atomFlags[i];
            if ((f & 0x3f) == 0) {
                if (a.getEdgeCount() == 1) {
                    atomFlags[i] |= 4;
                    fragID[i] = id++;
                }
            }
        }
        fragID[fragID.length - 1] = id;
    }

    static final int[] setLongestChain(int[] atomFlags, int[][] btab, int[][] d,
            int[][] pred) {
        distanceMatrix(btab, d, pred);
        int l = d.length;
        int max = -1;
        int max_i = 0;
        int max_j = 0;
        for (int i = 0; i < l; i++) {
            for (int j = i + 1; j < l; j++) {
                // Strict comparison keeps the first pair in (i, j) order among equally distant
                // pairs.
                if (d[i][j] > max) {
                    max = d[i][j];
                    max_i = i;
                    max_j = j;
                }
            }
        }
        int[] chain;
        chain = new int[max + 1]; // chain of length N has N-1 bonds
        int n = 0;
        // Walks predecessors back from max_j to max_i, so chain runs end to end and every atom on
        // it is flagged 0x40000.
        while (pred[max_i][max_j] != -1 && max_i != max_j) {
            atomFlags[max_j] |= LONGESTCHAIN;
            chain[n++] = max_j;
            max_j = pred[max_i][max_j];
        }
        atomFlags[max_i] |= LONGESTCHAIN;
        chain[n++] = max_i;
        return chain;
    }

    /**
     * Sets the atom types: chain, chain end, ring end, double bond ends...
     * 
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     * @param ctab
     *            ligand table
     * @param fragID
     *            fragment ids
     */
    static void setAtomTypes(MoleculeGraph m, int[] atomFlags, int[][] ctab,
            int[] fragID, int Debug) {
        if (Debug > 2) {
            System.err.println("Set Atom Types");
        }
        // The low six bits (0x3f) hold the atom type: 2 chain atoms, 4 chain ends, 8 ends of
        // double or triple bonds, 0x10 and 0x20 the remaining atoms. Higher bits such as 0x400 and
        // 0x1000 are markers beside the type.
        int ac = m.getAtomCount();
        int terminalArom;
        terminalArom = 4;
        for (int i = m.getBondCount() - 1; i >= 0; i--) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            if (t == 2 || t == 3) {
                CNode a1 = b.getNode1();
                CNode a2 = b.getNode2();
                int idx1 = m.indexOf(a1);
                int idx2 = m.indexOf(a2);
                // Multiple bonds with a terminal end (flag 4) are skipped. Both ends of an
                // accepted bond get a fresh fragment id, except ends flagged 1, which keep theirs.
                if ((atomFlags[idx1] & terminalArom) == 0
                        && (atomFlags[idx2] & terminalArom) == 0) {
                    atomFlags[idx1] |= 8;
                    atomFlags[idx2] |= 8;
                    int id = fragID[fragID.length - 1]++;
                    if ((atomFlags[idx1] & 1) == 0) {
                        fragID[idx1] = id;
                    }
                    if ((atomFlags[idx2] & 1) == 0) {
                        fragID[idx2] = id;
                    }
                    // cis/trans information of the bond
                    int ctinfo = (b.getFlags() & CISTRANS);
                    if (ctinfo == CIS
                            || ctinfo == TRANS) {
                        atomFlags[idx1] |= STEREO_FIXED;
                        atomFlags[idx2] |= STEREO_FIXED;
                        // 0x1000 goes to the end not flagged 1 when only the other end is.
                        if (((atomFlags[idx1] & 1) == 0)
                                && ((atomFlags[idx2] & 1) != 0)) {
                            atomFlags[idx1] |= LONEDBSTEREO;
                        } else if (((atomFlags[idx2] & 1) == 0)
                                && ((atomFlags[idx1] & 1) != 0)) {
                            atomFlags[idx2] |= LONEDBSTEREO;
                        }
                    }
                }
            }
        }
        boolean[] lSet = new boolean[ac];
        int longestChainLength;
        // Chains are taken one at a time, longest first, while they have more than 3 atoms.
        // Flagging them 2 removes them from the next search, so the loop ends.
        while ((longestChainLength = getLongestChainSet(m, ctab, atomFlags,
                lSet)) > 3) {
            int chainID = fragID[fragID.length - 1]++;
            for (int k = ac - 1; k >= 0; k--) {
                if (lSet[k]) {
                    atomFlags[k] |= 2;
                    fragID[k] |= chainID;
                }
            }
        }
        for (int i = ac - 1; i >= 0; i--) {
            int f = atomFlags[i];
            int ft = (f & 0x3f);
            if (ft == 2) {
                int[] ct = ctab[i];
                int chainAtomCount = 0;
                for (int j = ct.length - 1; j >= 0 && chainAtomCount < 2; j--) {
                    int l = ct[j];
                    int fl = atomFlags[l];
                    if ((fl & 2) != 0) {
                        chainAtomCount++;
                    }
                }
                // Chain atoms with exactly one chain neighbour become chain ends, type 6 (2 | 4),
                // which fixChainInternalAngles looks for.
                if (chainAtomCount == 1) {
                    atomFlags[i] |= 4;
                }
            }
        }
        int id = fragID[fragID.length - 1];
        for (int i = ac - 1; i >= 0; i--) {
            int f = atomFlags[i];
            if ((f & 0x3f) == 0) {
                int[] ct = ctab[i];
                int notAssignedLigandCount = 0;
                for (int j = ct.length - 1; j >= 0; j--) {
                    int l = ct[j];
                    int fl = atomFlags[l];
                    // Here the whole flag word must be zero, not just the type bits, so neighbours
                    // grouped earlier in this loop are not pulled in again.
                    if (fl == 0) {
                        notAssignedLigandCount++;
                    }
                }
                // An atom without such a neighbour gets its own fragment (0x10); otherwise it and
                // its unassigned neighbours share one (0x20). The grouping depends on visiting
                // from the highest index.
                if (notAssignedLigandCount == 0) {
                    atomFlags[i] |= LONEATOM;
                    fragID[i] = id++;
                } else {
                    atomFlags[i] |= SMALLFRAG;
                    fragID[i] = id;
                    for (int j = ct.length - 1; j >= 0; j--) {
                        int lidx = ct[j];
                        if (atomFlags[lidx] == 0) {
                            atomFlags[lidx] |= SMALLFRAG;
                            fragID[lidx] = id;
                        }
                    }
                    id++;
                }
            }
        }
        fragID[fragID.length - 1] = id;
    }

    /**
     * Gives back the longest chain set of a molecule.
     * 
     * @param m
     *            molecule
     * @param ctab
     *            ligand table
     * @param atomFlags
     *            atom flags
     * @param longestSet
     *            atom set for identifying the longest chain set atoms
     * @return length of the longest chain
     */
    static int getLongestChainSet(MoleculeGraph m, int[][] ctab,
            int[] atomFlags, boolean[] longestSet) {
        int ac = m.getAtomCount();
        int longestLength = 0;
        boolean[] lSet = new boolean[ac];
        for (int i = ac - 1; i >= 0; i--) {
            int f = atomFlags[i];
            if ((f & 0x3f) == 0) {
                int[] ct = ctab[i];
                int notAssignedlLigandCount = 0;
                // is looking for start edges
                // counts the possible ligands, which are not chain atoms
                for (int j = ct.length - 1; j >= 0; j--) {
                    int l = ct[j];
                    int fl = atomFlags[l];
                    if ((fl & 0x3f) == 0) {
                        notAssignedlLigandCount++;
                    }
                }
                // Only atoms with exactly one unassigned neighbour start a search. Isolated atoms
                // and branch points never start one.
                if (notAssignedlLigandCount == 1) {
                    boolean[] set = new boolean[ac];
                    // d holds {current, best} path length counted in atoms, so a single atom
                    // counts as 1.
                    int[] d = new int[] { 1, 1 };
                    int longestChainLength = getLongestChainSet(i, d, m, ctab,
                            lSet, set, atomFlags);
                    if (longestChainLength > longestLength) {
                        longestLength = longestChainLength;
                        System.arraycopy(lSet, 0, longestSet, 0, ac);
                    }
                }
            }
        }
        return longestLength;
    }

    /**
     * Recursive routine for getting the longest chain set. The longest set is
     * collected in lset.
     * 
     * @param idx
     *            atom index
     * @param d
     *            actual and maximum chain length
     * @param m
     *            molecule
     * @param ctab
     *            ligand table
     * @param lset
     *            atoms of the longest chain
     * @param set
     *            a helper array, atoms of the actual chain
     * @param atomFlags
     *            atom flags
     * @return <code>d[1]</code>: maximum chain length
     */
    static int getLongestChainSet(int idx, int[] d, MoleculeGraph m,
            int[][] ctab, boolean[] lset, boolean[] set, int[] atomFlags) {
        // Depth-first search over all simple paths. set marks the current path and is undone on
        // return, so the cost can grow exponentially with branching or rings among unassigned
        // atoms.
        set[idx] = true;
        // lset receives a copy of the current path only when it beats the best, so it always holds
        // the longest path found so far.
        if (d[0] > d[1]) {
            System.arraycopy(set, 0, lset, 0, set.length);
            d[1] = d[0];
        }
        for (int i = ctab[idx].length - 1; i >= 0; i--) {
            int lig = ctab[idx][i];
            if (!set[lig] && (atomFlags[lig] & ATOMTYPE_MASK) == 0) {
                d[0]++;
                getLongestChainSet(lig, d, m, ctab, lset, set, atomFlags);
                d[0]--;
            }
        }
        set[idx] = false;
        return d[1];
    }

    /**
     * Flags the atoms whose non-fixed ligands are degenerate by their graph
     * invariants.
     * 
     * @param m
     *            molecule
     * @param ctab
     *            ligand table
     * @param atomFlags
     *            atom flags
     */
    static void setDegenerateFlags(MoleculeGraph m, int[][] ctab, int[] atomFlags) {
        int ac = m.getAtomCount();
        int[] grinv = new int[ac];
        m.getGrinv(grinv, 0);
        for (int i = ac - 1; i >= 0; i--) {
            int[] an = ctab[i];
            int l = an.length;
            int nonfixed = 0;
            // Atoms with one ligand are never flagged; atoms with none are, since they have no
            // non-fixed ligand.
            if (l == 1) {
                continue;
            }
            boolean degenerate = false;
            int grinv11 = -1;
            int grinv2 = -1;
            int diffGrinv = 0;
            for (int j = 0; j < l; j++) {
                int idx = an[j];
                if (m.getAtom(idx).getZ() != 2 && (atomFlags[idx] & FIXED_AT_PARTIALCLEAN) == 0) {
                    int g = grinv[idx];
                    nonfixed++;
                    if (grinv11 == -1) {
                        diffGrinv++;
                        grinv11 = g;
                    } else if (grinv11 != g) {
                        if (grinv2 == -1) {
                            diffGrinv++;
                            grinv2 = g;
                        } else if (grinv2 != g) {
                            diffGrinv++;
                            // After a third distinct invariant the atom cannot be degenerate, so
                            // counting stops.
                            break;
                        }
                    }
                }
            }
            // Degenerate means no non-fixed ligand, or fewer than 3 distinct invariants with some
            // value repeated. Invariants {5, 5, 7} give 3 ligands but 2 values.
            if (nonfixed == 0
                    || diffGrinv < 3 && nonfixed - diffGrinv > 0) {
                degenerate = true;
            }
            if (degenerate) {
                atomFlags[i] |= DEGENERATE;
            }
        }
    }

    /**
     * Fixes the longest chain internal angle to trans config.
     * 
     * @param chain
     *            array of atom indices
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     * @param ctab
     *            ligand table
     * @param btab
     *            bond table
     * @param intang
     *            internal angle array
     */
    static final void fixLongestChainInternalAngleToTrans(int[] chain,
            MoleculeGraph m, int[] atomFlags, int[][] ctab, int[][] btab,
            double[][] intang, int Debug) {
        int l = chain.length;
        // Chain ends are skipped because they lack a chain neighbour on one side. Only free atoms
        // (z == 0) are changed.
        for (int i = 1; i < l - 1; i++) {
            int idx = chain[i];
            int from = chain[i - 1];
            int next = chain[i + 1];
            MolAtom c = m.getAtom(idx);
            if (c.getZ() == 0) {
                setIntAng(idx, from, next, m, intang, ctab, btab, null, atomFlags, -1, true, Debug);
            }
        }
        refineLongestChainInternalAngles(chain, ctab, btab, m, intang, atomFlags);
    }

    /**
     * Flips internal angles along the chain when that makes the chain longer,
     * unless the chain already passes the rectangle check.
     * 
     * @param chain
     *            array of atom indices
     * @param ctab
     *            ligand table
     * @param btab
     *            bond table
     * @param m
     *            molecule
     * @param intang
     *            internal angle array
     * @param atomFlags
     *            atom flags
     */
    static final void refineLongestChainInternalAngles(int[] chain,
            int[][] ctab, int[][] btab, MoleculeGraph m, double[][] intang,
            int[] atomFlags) {
        final double RATIO = 0.25;
        int l = chain.length;
        double[] c = new double[l * 2];
        fillCoordinates(chain, c, btab, intang, m);
        // A chain that already passes the rectangle check with ratio 0.25 keeps its angles.
        if (rectangleCheck(c, l, RATIO)) {
            return;
        }
        final double[] c0 = new double[] { c[0], c[1] };
        double[] ce = new double[] { 0, 0 };
        final int STEP = 5;
        int[] possChangeIdxes = new int[STEP];
        int n = 0;
        for (int i = 1; i < l; i++) {
            int idx = chain[i];
            // Candidates have neither flag 1 nor 8 (mask 9) and three hypothetical edges; they are
            // tried in batches of up to STEP.
            if ((atomFlags[idx] & 9) == 0
                    && getHypotheticalEdges(m.getAtom(idx)) == 3) {
                possChangeIdxes[n] = idx;
                if (++n == STEP || i == l - 1) {
                    ce[0] = c[(i + 1) * 2 + 1];
                    ce[1] = c[(i + 1) * 2];
                    double distmax = dist2(c0, ce);
                    for (int j = 0; j < n; j++) {
                        idx = possChangeIdxes[j];
                        flipInternalAngle(idx, ctab[idx], btab, intang);
                        fillCoordinates(chain, c, btab, intang, m);
                        ce[0] = c[(i + 1) * 2 + 1];
                        ce[1] = c[(i + 1) * 2];
                        double d = dist2(c0, ce);
                        // Within a batch only the first flip that moves the chain end further from
                        // the start is kept. Every other flip is undone and coordinates are
                        // recomputed, so c always matches intang.
                        if (distmax < d) {
                            distmax = d;
                            break;
                        } else {
                            flipInternalAngle(idx, ctab[idx], btab, intang);
                            fillCoordinates(chain, c, btab, intang, m);
                        }
                    }
                    n = 0;
                }
            }
        }
    }

    /**
     * Sets internal angles of chain end atoms: no grinv use: symmetry class
     * ignored.
     */
    static void fixChainInternalAngles(MoleculeGraph m, int atomFlags[], int[][] ctab,
            int[][] btab, double[][] intang, int[] fragID, int Debug) {
        if (Debug > 2) {
            System.err.println("Fix Chains");
        }
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            int f = atomFlags[i];
            if ((f & 0x3f) == 6) {
                if (m.getAtom(i).getZ() == 0) {
                    int fID = fragID[i];
                    // The reference is a ligand whose type is not plain chain (2); -1 if every
                    // ligand is a chain atom.
                    int fromIdx = getOneAtomNotType(CHAINATOM, ctab[i], atomFlags);
                    if (Debug > 5) {
                        System.err.println("atom idx " + (i + 1)
                                + " fix Chain frag " + fID);
                    }
                    setIntAng(i, fromIdx, -1, m, intang, ctab, btab, fragID, atomFlags, fID, true, Debug);
                }
            }
        }
    }

    private static int getOneAtomNotType(int type, int[] an, int[] atomFlags) {
        int retIdx = -1;
        for (int i = an.length - 1; i >= 0; i--) {
            int idx = an[i];
            // Types are compared exactly, so a chain end (6) does not count as type 2.
            if ((atomFlags[idx] & ATOMTYPE_MASK) != type) {
                return idx;
            }
        }
        return retIdx;
    }

    private static int getLongestChainAtomIdx(int eidx, int[] an, int[] atomFlags) {
        for (int i = an.length - 1; i >= 0; i--) {
            int idx = an[i];
            if (idx != eidx && (atomFlags[idx] & LONGESTCHAIN) != 0) {
                return idx;
            }
        }
        return -1;
    }

    static int getOneFixedAtom(int c, int[] an, MoleculeGraph m) {
        if (an.length < 1) {
            return -1;
        }
        for (int i = an.length - 1; i >= 0; i--) {
            int idx = an[i];
            if (m.getAtom(idx).getZ() == 2) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Sets the internal angles around stereo relevant atoms: double bond
     * ends, double bonds with one fixed end and double bonds between rings.
     * 
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     * @param ctab
     *            ligand table
     * @param btab
     *            bond table btab[i][j]: i: at1 idx j: at2 idx
     * @param intang
     *            internal angle array
     * @param fragID
     *            fragment ids
     * @param atomInRing
     *            rings of the atoms
     */
    static void setStereoAtomIntAng(MoleculeGraph m, int[] atomFlags,
            int[][] ctab, int[][] btab, double[][] intang, int[] fragID,
            int[][] atomInRing, int Debug) {
        if (Debug > 2) {
            System.err.println("Fix Stereo Atoms");
        }
        // 1161 = 0x400 | 0x80 | 8 | 1; all four bits must be set.
        final int ringStereoBranch = 1161;
        int ac = m.getAtomCount();
        for (int i = ac - 1; i >= 0; i--) {
            int f = atomFlags[i];
            int fID = fragID[i];
            int fromIdx = -1;
            boolean flip = false;
            if (((f & 0x3f) == 8) && ((f & 0x200) == 0)
                    && ((f & 0x1000) == 0)
                    && (m.getAtom(i).getZ() != 1)) {
                if (Debug > 6)
                    System.err.println((i + 1) + " EndChain STEREO");
                MolAtom a = m.getAtom(i);
                // Picks the ligand not across the multiple bond. ctab[i][j] must be the ligand on
                // the atom's bond j.
                int t = a.getBond(0).getType();
                if (t == 2 || t == 3) {
                    fromIdx = ctab[i][1];
                } else {
                    fromIdx = ctab[i][0];
                }
                flip = true;
                setIntAng(i, fromIdx, -1, m, intang, ctab, btab, fragID, atomFlags, fID,
                        flip, Debug);
            } else if (((f & 0x1000) != 0)
                    && ((f & 0x20000) == 0)) {
                if (Debug > 6)
                    System.err.println((i + 1) + " LONEDBSTEREO ");
                MolAtom a = m.getAtom(i);
                for (int j = 0; j < a.getBondCount(); j++) {
                    int t = a.getBond(j).getType();
                    if (t == 2 || t == 3) {
                        fromIdx = ctab[i][j];
                    }
                }
                if (fromIdx >= 0) {
                    setIntAng(i, fromIdx, -1, m, intang, ctab, btab, fragID, atomFlags, fID,
                            flip, Debug);
                    f |= 0x20000;
                    // 0x20000 marks the partner so the same double bond is not set again from its
                    // other end.
                    atomFlags[fromIdx] |= READY;
                }
            } else if (((f & ringStereoBranch) == ringStereoBranch)
                    && ((f & 0x20000) == 0)) {
                fromIdx = getIdxWithFlag(ringStereoBranch, atomFlags, ctab[i]);
                if (fromIdx != -1
                        && atomInRing[i][0] != atomInRing[fromIdx][0]) {
                    int b_idx = btab[i][fromIdx];
                    if (m.getBond(b_idx).getType() == MolBond.DOUBLE) {
                        if (Debug > 6) {
                            System.err.println((i + 1) + "-" + (fromIdx + 1)
                                    + " Ring Ring STEREO");
                        }
                        if (!intAngCorrespondToStereo(b_idx, ctab, btab, intang, m)) {
                            MolAtom a1 = m.getAtom(i);
                            DPoint3 p1 = a1.getLocation();
                            int i0 = ctab[i][0];
                            i0 = i0 == fromIdx ? ctab[i][1] : i0;
                            DPoint3 p2 = calculateCoordFromIntang(fromIdx, i,
                                    i0, intang, btab, m);
                            flipCoordinatesWithId(p1, p2, fID, fragID, m);
                            boolean[] done = new boolean[ac];
                            // The partner atom is counted as visited before the fragment's angles
                            // are flipped and propagated.
                            done[fromIdx] = true;
                            for (int j = 0; j < ac; j++) {
                                if (fragID[j] == fID) {
                                    flipInternalAngle(j, ctab[j], btab,
                                            intang);
                                    recursiveIntangChange(j, intang, ctab,
                                            btab, atomFlags, done);
                                }
                            }
                        }
                        f |= 0x20000;
                        atomFlags[fromIdx] |= READY;
                    }
                }
            }
        }
        // 0x20000 only marks pairs within one call; clearing it lets a later call handle them
        // again.
        for (int i = ac - 1; i >= 0; i--) {
            atomFlags[i] &= ~READY;
        }
    }

    /**
     * Checks whether the sign of the internal angles are consistent with the cis or trans
     * stereo-flag.
     */
    static boolean intAngCorrespondToStereo(int b_idx, int[][] ctab, int[][] btab, double[][] intang, MoleculeGraph m) {
        MolBond b = m.getBond(b_idx);
        int atomIdx1 = m.indexOf(b.getCTAtom1());
        int node1Idx = m.indexOf(b.getNode1());
        int node2Idx = m.indexOf(b.getNode2());
        int atomIdx4 = m.indexOf(b.getCTAtom4());
        int bond1 = btab[atomIdx1][node1Idx];
        int bond2 = btab[node1Idx][node2Idx];
        int bond3 = btab[node2Idx][atomIdx4];
        // Only the two bits of 0xc0 are read. 128 alone means cis; 0, 64 and 192 are all treated
        // as not cis.
        int stereo = b.getFlags() & CISTRANS;
        boolean flagCis = (stereo == CIS);

        double angle1 = intang[bond1][bond2];
        angle1 = convertToPos(angle1);
        double angle2 = intang[bond2][bond3];
        angle2 = convertToPos(angle2);
        boolean angle1Pos = angle1 < Math.PI;
        boolean angle2Pos = angle2 < Math.PI;
        // After convertToPos, an angle below PI counts as one turning direction. Opposite turns at
        // the two ends are taken as trans.
        boolean intAngTrans = angle1Pos ^ angle2Pos;
        // Returns true when flag and geometry agree: cis with both turns the same way, or not cis
        // with opposite turns.
        return flagCis ^ intAngTrans;
    }


    /**
     * Calculates a coordinate by rotating the atomIdx atom around the centerIdx
     * atom by the internal angle between the atomIdx-centerIdx and the
     * centerIdx-nextIdx bonds.
     */
    static DPoint3 calculateCoordFromIntang(int nextIdx, int centerIdx, int atomIdx,
                                            double[][] intang,
                                            int[][] btab, MoleculeGraph m) {
        int bondA = btab[atomIdx][centerIdx];
        int bondB = btab[centerIdx][nextIdx];
        double phi = intang[bondA][bondB];
        DPoint3 atomPos = m.getAtom(atomIdx).getLocation();
        DPoint3 centerPos = m.getAtom(centerIdx).getLocation();
        DPoint3 rotated = (DPoint3) atomPos.clone();
        CTransform3D T = new CTransform3D();
        T.setRotationCenter(centerPos);
        // Rotation is about the z axis through the center, so only x and y change and the z marker
        // is carried into the result. A clone is rotated so that the atom itself does not move.
        T.setRotation(0, 0, 1, phi);
        T.transform(rotated);
        return rotated;
    }


    /**
     * Returns true if at most one of the given neighbors has the stereo ligand flag.
     */
    static boolean hasOneStereoLigand(int[] atomFlags, int[] ct) {
        // Counts neighbors whose low six flag bits equal 8 and stops at two. An empty list gives
        // true.
        int n = 0;
        for (int i = ct.length - 1; i >= 0 && n < 2; i--) {
            int idx = ct[i];
            int f = atomFlags[idx];
            if ((f & 0x3f) == 8) {
                n++;
            }
        }
        return n < 2;
    }


    /**
     * Sets the internal angles around the cIdx center, measured from the bond
     * to prevIdx, and continues along the fragment fID.
     */
    static void setIntAng(int cIdx, int prevIdx, int start_ref, MoleculeGraph m,
                          double[][] intang, int[][] ctab, int[][] btab,
                          int[] fragID, int[] atomFlags, int fID,
                          boolean flip, int Debug) {
        int[] an = ctab[cIdx];
        int bondCount = an.length;
        MolAtom c = m.getAtom(cIdx);
        int hedges = getHypotheticalEdges(c);
        int refNextInFrag = -1;
        int i, nextIdx = -1;
        int oppIdx = start_ref;
        int startRef = -1;

        // start_ref is an atom index, while startRef is a position in an. A start_ref that is not
        // a neighbor of cIdx is reported and replaced by the computed choice below.
        if (start_ref >= 0) {
            for (i = 0; i < bondCount; i++) {
                nextIdx = an[i];
                if (nextIdx == oppIdx) {
                    startRef = i;
                    break;
                }
            }
            if (startRef < 0) { // an internal error
                System.err.println("Next index is badly specified in " +
                                   "internal angle calculation, recalculating ...");
                start_ref = -1;
            }
        }

        if (start_ref < 0) { // it has to be calculated
            int refOther = -1;
            // In each category the last matching neighbor wins. refNextInFrag is set only on this
            // path, so a caller that passes a valid start_ref never triggers the skip above or the
            // walk along the fragment at the end.
            for (i = 0; i < bondCount; i++) {
                nextIdx = an[i];
                int frag = fragID != null ? fragID[nextIdx] : -1;
                boolean notfixed = nextIdx != prevIdx &&
                                   m.getAtom(nextIdx).getZ() == 0;
                if (frag == fID && nextIdx != prevIdx) {
                    refNextInFrag = i; // frag atom
                } else if ((atomFlags[nextIdx] & 4) == 0 &&
                           notfixed) {
                    refOther = i; // non-fixed atom outside the fragment
                }
            }
            // The preference order is: a neighbor in fragment fID, else a neighbor without flag 4
            // and with z == 0, else the first neighbor that is not prevIdx. The modulo keeps the
            // index valid when the only neighbor is prevIdx (startRef 1, length 1).
            startRef = refNextInFrag >= 0 ?
                           refNextInFrag : -1;
            startRef = startRef < 0 ?
                           refOther : refNextInFrag;
            startRef = startRef < 0 ?
                           an[0] == prevIdx ? 1 : 0 : startRef;
            oppIdx = an[startRef % bondCount];
        }

        // A center already marked (z > 0) is not recomputed. The walk passes through it to the
        // in-fragment neighbor, which oppIdx holds in this case. For 3-edge centers the flip
        // alternates at each step, so consecutive turns go opposite ways.
        if (c.getZ() > 0 && refNextInFrag >= 0) {
            boolean newFlip = hedges == 3 ? !flip : flip;
            // the center is already set: continue from the opposite atom
            setIntAng(oppIdx, cIdx,
                      -1, m, intang, ctab, btab, fragID, atomFlags, fID, newFlip, Debug);
            return;
        }

        int bPrevIdx, bNextIdx;
        if (prevIdx < 0) { // no previous atom: the first neighbor is used instead
            prevIdx = an[0];
            bPrevIdx = btab[cIdx][prevIdx];
        } else {
            bPrevIdx = btab[cIdx][prevIdx]; // bond of prevIdx-cIdx
        }
        MolBond prevBond = m.getBond(bPrevIdx);
        // There is one step of the circle per hypothetical edge: 3 edges give 2*PI/3 (120 degrees)
        // and 4 give PI/2 (90 degrees). The sign chosen for fi below sets the turning direction of
        // every ligand at this center.
        double fi = (2 * Math.PI) / hedges;
        int stereo = prevBond.getFlags() & CISTRANS;

        // There is no cis/trans constraint to honour here: the bond has neither or both of the
        // 0xc0 bits set, or prevIdx has no other neighbor to define a side.
        if (stereo == 0 || stereo == CISTRANS ||
            ctab[prevIdx].length <= 1) {
            // Outside 4-edge centers, when the center, previous and opposite atoms all carry flag
            // 0x40000, the direction follows an earlier angle and the flip argument is ignored. A
            // result of 0 means none was found, and fi stays positive.
            if (hedges != 4 && (atomFlags[cIdx] & LONGESTCHAIN) != 0 &&
                (atomFlags[prevIdx] & LONGESTCHAIN) != 0 &&
                (atomFlags[oppIdx] & LONGESTCHAIN) != 0) {
                double _prev_prev = getPreviousRelevantIntang(prevIdx, cIdx,
                                        ctab, btab, atomFlags, intang, m);
                if (_prev_prev != 0) {
                    fi = convertToPos(_prev_prev) < Math.PI ? -fi : fi;
                }
            } else {
                fi = flip ? -fi : fi;
            }
        } else {
            // prevIdx has at least two neighbors on this branch, so otherIdx is its first neighbor
            // that is not cIdx. The flag is passed through transformCT for the otherIdx and oppIdx
            // pair before the sign is chosen.
            int otherIdx = ctab[prevIdx][0] == cIdx ?
                              ctab[prevIdx][1] : ctab[prevIdx][0];
            stereo = prevBond.transformCT(m.getNode(otherIdx),
                                          m.getNode(oppIdx),
                                          stereo);
            double prevIntang = intang[btab[prevIdx][otherIdx]][bPrevIdx];
            // fi is kept when exactly one of these holds: the angle at prevIdx exceeds PI, or the
            // bond is cis. So cis below PI keeps fi and cis above PI negates it, while a bond that
            // is not cis does the reverse.
            fi = (convertToPos(prevIntang) > Math.PI ^
                  (stereo == CIS)) ? fi : -fi;
        }

        if (Debug > 6) {
            System.err.println("   SetIntAng    prev " + (prevIdx + 1) + " center " +
                               (cIdx + 1) + "  fragId " + fID +
                               " h_edges " + hedges +
                               "\n                CIS " + (stereo == 128) +
                               " flip " + flip +
                               " refNextInFrag " + (refNextInFrag >= 0 ? an[refNextInFrag] + 1 : -1) +
                               " oppIdx " + (oppIdx + 1) +
                               " fi " + fi);
        }

        if (oppIdx >= 0) {
            bNextIdx = btab[cIdx][oppIdx];
            // The opposite ligand takes slot hedges/2 of the circle. Integer division makes this
            // 1*fi for 3 edges (120 degrees) and 2*fi for 4 edges (180 degrees). The mirrored
            // entry is always the negated angle, so intang[a][b] == -intang[b][a].
            intang[bPrevIdx][bNextIdx] = (hedges / 2) * fi;
            intang[bNextIdx][bPrevIdx] = (-hedges / 2) * fi;
            if (Debug > 6) {
                System.err.println("   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) +
                                   "-" + (oppIdx + 1) + " " +
                                   (hedges / 2) * fi);
            }

            // n counts slots from the previous bond, which is slot 0. The walk starts one position
            // after startRef, the opposite ligand, and wraps around the neighbor list.
            int n = 1;
            for (i = 1; i < bondCount; i++) {
                nextIdx = an[(i + startRef) % bondCount];
                if (nextIdx == prevIdx) {
                    continue;
                }
                if (nextIdx == oppIdx) {
                    System.err.println("   ERROR opposit should not be here ");
                }
                // Skips the slot already taken by the opposite ligand. With 3 edges the remaining
                // ligand lands at 2*fi (240 degrees); with 4 edges the other two land at 1*fi and
                // 3*fi.
                if (n == hedges / 2) {
                    n++;
                }

                bNextIdx = btab[cIdx][nextIdx];
                intang[bPrevIdx][bNextIdx] = n * fi;
                intang[bNextIdx][bPrevIdx] = -n * fi;
                if (Debug > 6) {
                    System.err.println("   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) +
                                       "-" + (nextIdx + 1) + " " + n * fi);
                }
                n++;
            }
        } else {
            int n = 1;
            for (i = 0; i < bondCount; i++) {
                nextIdx = an[i];
                if (nextIdx == prevIdx) {
                    continue;
                }
                bNextIdx = btab[cIdx][nextIdx];
                intang[bPrevIdx][bNextIdx] = n * fi;
                intang[bNextIdx][bPrevIdx] = -n * fi;
                if (Debug > 6) {
                    System.err.println("   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) +
                                       "-" + (nextIdx + 1) + " (" + bPrevIdx +
                                       ":" + bNextIdx + ") " + n * fi);
                }
                n++;
            }
        }

        // Derives the angle between each pair of other neighbors from their angles to the
        // reference bond. With 120 and 240 degrees to the reference, the pair gets 120 one way and
        // -120 the other. btab must be symmetric, because these lookups use btab[neighbor][center]
        // while the values above were stored under btab[center][neighbor].
        resolveIntAngFromReference(prevIdx, cIdx, btab, an, intang);
        // z serves as a state marker here: 1 means the internal angles around this atom are set,
        // and the z == 0 tests elsewhere pick atoms still to do. Atoms flagged 0x200 are left
        // unmarked.
        if ((atomFlags[cIdx] & FIXED_AT_PARTIALCLEAN) == 0) {
            c.setZ(1);
        }
        if (refNextInFrag >= 0) {
            boolean newFlip = hedges == 3 ? !flip : flip;
            setIntAng(an[refNextInFrag], cIdx,
                      -1, m, intang, ctab, btab, fragID, atomFlags, fID, newFlip, Debug);
        }
    }


    static final double getPreviousRelevantIntang(int idx, int from, int[][] ctab, int[][] btab,
                                                  int[] atomFlags,
                                                  double[][] intang, MoleculeGraph m) {
        // c[0] is the first atom with 3 hypothetical edges reached from idx moving away from from;
        // c[1] is the atom it was reached from.
        int[] c = getCenterWith3Edges(idx, from, ctab, m, atomFlags);
        if (c == null) {
            return 0;
        }

        // now the searched central-prev_atom is c[0]
        // and the from atom is c[1]
        int a1 = c[0];
        int a0 = c[1];
        // now try to find a ring atom aside of a0
        int l, a2 = -1;
        int[] an = ctab[a1];
        // Because later matches overwrite earlier ones in this descending loop, the
        // lowest-position flagged neighbor other than a0 is chosen.
        for (int i = an.length - 1; i >= 0; i--) {
            l = an[i];
            if (l != a0) {
                if ((atomFlags[l] & LONGESTCHAIN) != 0) {
                    a2 = l;
                }
            }
        }
        if (a2 < 0) {
            return 0;
        }
        // A return of 0 also means "not found", so a stored angle of exactly 0 looks the same to
        // callers.
        return intang[btab[a2][a1]][btab[a1][a0]];
    }


    static final int[] getCenterWith3Edges(int idx, int from, int[][] ctab, MoleculeGraph m,
                                           int[] atomFlags) {
        int hedges = getHypotheticalEdges(m.getAtom(idx));
        if (hedges == 3) {
            return new int[] {idx, from};
        }

        // Each step follows only the highest-position flagged neighbor other than from; the others
        // are not tried.
        int[] an = ctab[idx];
        for (int i = an.length - 1; i >= 0; i--) {
            int l = an[i];
            if (l != from) {
                if ((atomFlags[l] & LONGESTCHAIN) != 0) {
                    return getCenterWith3Edges(l, idx, ctab, m, atomFlags);
                }
            }
        }
        return null;
    }

    static void resolveIntAngFromReference(int refIdx, int cIdx, int[][] btab, int[] an,
                                           double[][] intang) {
        int i, j;
        int anl = an.length;
        int refEIdx = btab[refIdx][cIdx];
        int nb1, nb2;
        double ia1, ia2, fi;
        for (i = 0; i < anl; i++) {
            if (an[i] != refIdx) {
                nb1 = btab[an[i]][cIdx];
                ia1 = intang[refEIdx][nb1];
                for (j = i + 1; j < anl; j++) {
                    if (an[j] != refIdx) {
                        nb2 = btab[an[j]][cIdx];
                        ia2 = intang[refEIdx][nb2];
                        fi = ia1 - ia2;
                        intang[nb2][nb1] = fi;
                        intang[nb1][nb2] = -fi;
                    }
                }
            }
        }
    }


    static void fixIntAngForRestAtoms(MoleculeGraph m, int[] atomFlags, int[][] ctab,
                                      int[][] btab, double[][] intang, int[] fragID,
                                      int Debug) {

        int ac = m.getAtomCount();
        int i;
        if (Debug > 2) {
            System.err.println("Fix Rest Atoms");
        }

        int l, j, an[];
        // atoms of small fragments
        for (i = ac - 1; i >= 0; i--) {
            if ((atomFlags[i] & SMALLFRAG) != 0 && m.getAtom(i).getZ() == 0) {
                int fID = fragID[i];
                int fromIdx = getOneAtomNotType(SMALLFRAG, ctab[i], atomFlags);
                if (fromIdx >= 0) {
                    setIntAng(i, fromIdx,
                              -1, m, intang, ctab, btab, fragID, atomFlags, fID, true, Debug);
                    if (Debug > 4) {
                        System.err.println("Fix SMALLFRAG " + (i + 1) + " from atom " + (fromIdx + 1));
                    }
                }
            }
        }

        // lone atoms
        for (i = ac - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            if ((atomFlags[i] & LONEATOM) != 0 && a.getZ() == 0) {
                int fromIdx = -1;
                an = ctab[i];
                // The lowest-position neighbor without flag 4 becomes the reference.
                for (j = an.length - 1; j >= 0; j--) {
                    l = an[j];
                    if ((atomFlags[l] & 4) == 0) {
                        fromIdx = l;
                    }
                }
                boolean flip = true;
                if (fromIdx >= 0) {
                    // Direction follows the angle at fromIdx between the bond to i and the bond to
                    // fromIdx's first other neighbor; above PI means flip.
                    int l0 = ctab[fromIdx][0] == i ? ctab[fromIdx][1] : ctab[fromIdx][0];
                    double fi = intang[btab[fromIdx][i]][btab[fromIdx][l0]];
                    flip = convertToPos(fi) > Math.PI;
                }
                if (Debug > 4) {
                    System.err.println("Fix LONEATOM " + (i + 1) + " from atom " + (fromIdx + 1));
                }
                setIntAng(i, fromIdx,
                          -1, m, intang, ctab, btab, fragID, atomFlags, -1, flip, Debug);
            }
        }
    }

    /**
     * This method generates the internal angles and coordinates for the non-fixed ligands
     * by backtracking over the possible arrangements of the ligands on the edges of the
     * fixed atoms. If no collision-free arrangement is found, the best arrangement is
     * restored and post-processed, and the generation is repeated.
     * @param m the molecule
     * @param atomFlags predefined atom flags
     * @param ctab neighbor index table, ctab[i][j] index of the j-th neighboring atom
     * @param btab bond connecting table
     * @param intang table to the internal angles of the connected bonds
     * @param fragID fragment index table
     * @param levelAheadLimit the number of the tree levels which should be analyzed
     * @param stepLimit the depth of the tree in the backtracking
     * @return false if the generation failed or the time limit has been exceeded,
     * true otherwise
     */
    static boolean generateCoordinates(MoleculeGraph m, int[] atomFlags, int[][] ctab, int[][] btab,
                                       double[][] intang, int[] fragID,
                                       boolean partialClean,
                                       int levelAheadLimit, int stepLimit, PartialOptimization opt,
                                       long timeStart, long timeLimit,
                                       long timeStart_structure, long timeLimit_structure,
                                       double coll_dist_sq,
                                       int[][] d, int[][] pred,
                                       int Debug) {

        // With no step budget there is no backtracking. Ligands are placed straight from the
        // current internal angles, and the call always returns true.
        if (stepLimit == 0) {
            fixInternalAngles(m, intang, atomFlags, fragID, ctab, btab, partialClean);
            return true;
        }

        FileOutputStream out = null;
        if (Debug > 3) {
            try {
                // This is debug output only. If the file cannot be opened, out stays null.
                out = new FileOutputStream("save.sdf");
            } catch (IOException e) {
            }
        }

        int ac = m.getAtomCount();
        // Holds two values (x, y) per atom, unlike the three per atom in bestArrangement.
        double[] savedRingCoord = new double[ac * 2];
        saveCoordinates(m, savedRingCoord);

        if (!partialClean) {
            fixStartSystem(m, atomFlags, fragID, intang, ctab, btab, Debug);
        } else {
            fixFixedSystems(m, atomFlags, fragID, ctab);
        }

        //---------------------------------------------------
        // initialize the intang array copy, needed for back tracking
        int bc = m.getBondCount();
        // The search works on intangc, so intang can restore it before each best-arrangement
        // search.
        double[][] intangc = new double[bc][bc];
        copy(intang, intangc);
        if (Debug > 3) {
            System.err.println("    Saving the molecule to save.sdf ");
            saveMoleculeToFile(m, fragID, out, "Initial system");
        }

        //-----------------------------------------------
        // MAIN LOOP
        int i, success = 1;

        IntVector startIndexes = new IntVector();
        locateNonfixedLigand(startIndexes, stepLimit, m, ctab, atomFlags, fragID, partialClean);
        if (Debug > 4) {
            System.err.println(" startIndexes: ");
            for (i = 0; i < startIndexes.size(); i++) {
                System.err.println("     fixed: " + (startIndexes.get(i) + 1));
            }
        }

        //start generating coordinates using backtracking
        int[] bt = new int[7];
        double[][] bestArrangement = {new double[1], null};
        double[][] bestIA = new double[bc][bc];
        // Result codes are 0 success, 1 collision, 3 failure, 4 step limit and 5 level-ahead
        // limit. Any code other than 0 or 3 runs another pass, and only 1 and 4 post-process
        // first.
        while (success != 0) {
            if (Debug > 1) {
                System.err.println("GenerateCoordinatesBT ");
            }
            // The bt slots are: 0 the depth used by getBestCoordinates, 1 the level reached, 2 the
            // level-ahead limit, 3 the step limit, 4 the best level, and 5 the number of
            // arrangements tried.
            bt[0] = 0;
            bt[1] = 0; // level
            bt[2] = levelAheadLimit; // btlimit
            bt[3] = stepLimit; // stepLimit
            bt[4] = 0; // bestlevel
            bt[5] = 1; // count
            bt[6] = 0;

            BitSet usedAtoms = new BitSet(ac);
            success = generateCoordinatesBackTrack(startIndexes, 0, m, atomFlags,
                                                   ctab, btab, intangc, fragID, partialClean,
                                                   Debug, out, bt, usedAtoms, coll_dist_sq);

            if (Debug > 2) {
                System.err.println(success == 0 ? "success" : success == 4 ? "step limit" :
                                                               success == 5 ? "bt limit" :
                                                               success == 1 ? "collision" :
                                                               success == 3 ? "failure" : " valami mas");
            }
            if (success == 3) {
                return false;
            }

            // Time limits are checked only on this path, before the costly best-arrangement
            // search.
            if (success == 4/* step limit */
                || success == 1/* collision */) {
                // we have to synchronize with the BestArrangement structure
                if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure)) {
                    return false;
                }
                if (Debug > 1) {
                    System.err.println("POSTPROCESS until level " + bt[4]
                                       + " collision found at level " + bt[1]);
                    if (Debug > 3) {
                        saveMoleculeToFile(m, fragID, out, "PostProcess start");
                    }
                }
                restoreUnfixedRingCoordinates(m, atomFlags, savedRingCoord);
                bestArrangement[0][0] = Double.MAX_VALUE;
                bt[0] = 0;
                // Limits the best search to the deepest level the failed pass reached.
                bt[2] = bt[4];
                bt[5] = 1;
                bt[1] = 0;
                bt[4] = 0;
                copy(intang, intangc);
                getBestCoordinates(startIndexes, 0, m, atomFlags, ctab, btab, intangc,
                                   fragID, bt, bestArrangement, bestIA, partialClean, Debug, out);
                double[] c = bestArrangement[1];
                int fixedC = 0;
                int n;
                double z_coord;
                MolAtom a;
                // c holds x, y, z per atom (stride 3) and is null when nothing was stored. z 2
                // marks an atom taken over as fixed and counted for postProcess; z 3 takes the
                // position but leaves the atom unfixed (z 0).
                for (i = 0; i < ac && c != null; i++) {
                    n = i * 3;
                    a = m.getAtom(i);
                    z_coord = c[n + 2];
                    if (z_coord == 2. || z_coord == 3.) {
                        a.setX(c[n]);
                        a.setY(c[n + 1]);
                        a.setZ(z_coord == 3 ? 0 : 2);
                    }
                    if (z_coord == 2) {
                        fixedC++;
                    }
                }

                if (Debug > 3) {
                    saveMoleculeToFile(m, fragID, out, "BestCoord");
                }

                // From here on the local intang is bestIA, so later copies into intangc come from
                // it and not from the caller's array.
                intang = bestIA;
                if (!postProcess(m, atomFlags, fragID,
                                 d, pred, ctab, btab, intang,
                                 fixedC, opt, Debug, out)) {
                    return false;
                }

                //------------------------------------------------------
                generateInternalAngleForFixedLigands(m, ctab, btab, intang);
                // After post-processing, the full level-ahead limit and a fresh coordinate
                // snapshot are restored.
                bt[2] = levelAheadLimit; // BT limit
                copy(intang, intangc);
                saveCoordinates(m, savedRingCoord);
                if (Debug > 3) {
                    saveMoleculeToFile(m, fragID, out, "after PostProcess");
                }
            }

            // Placement changes which ligands are non-fixed, so the start set is rebuilt before
            // every pass.
            startIndexes.removeAllElements();
            locateNonfixedLigand(startIndexes, stepLimit, m, ctab, atomFlags, fragID, partialClean);
        }
        if (Debug > 3 && out != null) {
            try {
                out.close();
            } catch (IOException e) {}
        }
        return true;
    }


    static void fixInternalAngles(MoleculeGraph m, double[][] intang,
                                  int[] atomFlags, int[] fragID, int[][] ctab,
                                  int[][] btab, boolean partialClean) {
        if (!partialClean) {
            fixStartSystem(m, atomFlags, fragID, intang, ctab, btab, 0);
        } else {
            fixFixedSystems(m, atomFlags, fragID, ctab);
        }

        IntVector startIndexes = new IntVector();
        int l = 0;
        // Repeats until no non-fixed ligand is left. Each pass places ligands from a fixed
        // neighbor using the current internal angles.
        do {
            locateNonfixedLigand(startIndexes, 10000, m, ctab,
                                 atomFlags, fragID, partialClean);
            l = startIndexes.size();
            for (int i = 0; i < l; i++) {
                int fixed = startIndexes.get(i);
                int fromIdx = getOneFixedAtom(fixed, ctab[fixed], m);
                setCoordsFromIntangRecursively(fixed, fromIdx,
                                               -1, ctab, btab, intang, fragID,
                                               atomFlags, m, null, false, 0);
            }
            startIndexes.removeAllElements();
        } while (l > 0);
    }


    static void restoreUnfixedRingCoordinates(MoleculeGraph m, int[] atomFlags,
                                              double[] savedRingCoord) {
        int ac = m.getAtomCount();
        MolAtom a;
        for (int i = 0; i < ac; i++) {
            int n = i * 2;
            a = m.getAtom(i);
            int f = atomFlags[i];
            // Only atoms with flag 1, without 0x800 and with z other than 2 get their x and y
            // back; z is left as it is.
            if ((f & 1) != 0 && (f & 0x800) == 0) {
                if (a.getZ() != 2) { // the ring was not generated
                    a.setX(savedRingCoord[n]);
                    a.setY(savedRingCoord[n + 1]);
                }
            }
        }
    }



    /**
     * This method generates and stores the first best arrangement into bestArr
     * The algorithm:
     * stores the best object in the bestArr vector
     * handles the non-fixed ligands
     * calls the method recursively to get the next level tree
     */
    static void getBestCoordinates(IntVector startIndexes, int p, MoleculeGraph m,
                                   int[] atomFlags,
                                   int[][] ctab, int[][] btab, double[][] intang,
                                   int[] fragID, int[] bt,
                                   double[][] bestArr,
                                   double[][] bestIA,
                                   boolean partialClean,
                                   int Debug, FileOutputStream out) {
        int ac = m.getAtomCount();
        int level = bt[0];
        int btLimit = bt[2];
        int stepLimit = bt[3];
        int idx = startIndexes.get(p);
        int[] an = ctab[idx];

        int fromIdx = getOneFixedAtom(idx, an, m);
        if (fromIdx < 0) {
            System.err.println(" no fixed atom found for " + (idx + 1));
        }
        int poss = getNumberOfPossibilities(idx, atomFlags,
                                            fragID, an, m, partialClean);
        int possibilities = poss + 1; // + 1 final flip
        int i, l = startIndexes.size();
        BitSet fixedLigands = null, fixedBonds = null;
        // Each pass tries one orientation at idx. The placed ligands and bonds are collected on
        // the first pass only, and that set is reused to reset them after every pass.
        for (i = 0; i < possibilities; i++) {
            // generate non-fixed ligand coord.
            if (i > 0) {
                bt[5]++;
            }
            if (fixedLigands == null) {
                fixedLigands = new BitSet(ac);
                fixedBonds = new BitSet(m.getBondCount());
                setCoordinatesForLigands(idx, fromIdx, fixedLigands, fixedBonds,
                                         fragID, ctab, btab, intang, atomFlags, m, Debug);
            } else {
                setCoordinatesForLigands(idx, fromIdx, null, null,
                                         fragID, ctab, btab, intang, atomFlags, m, Debug);
            }

            // Only the last start index of a level ends it: at the level-ahead limit the
            // arrangement is stored, otherwise the next level is searched. Earlier indexes recurse
            // to p + 1, so every combination of orientations is visited.
            if (p == l - 1) {
                if (level == btLimit) {
                    // the level limit is reached
                    storeCoordinates(m, intang, bestArr, bestIA,
                                     ctab, atomFlags, fragID, Debug, out);
                } else {
                    IntVector newStartIndexes = new IntVector();
                    // the start indexes of the next level
                    locateNonfixedLigand(newStartIndexes, stepLimit, m,
                                         ctab, atomFlags, fragID, partialClean);
                    if (newStartIndexes.size() > 0) {
                        // bt[0] is the shared depth counter and is restored after the recursive
                        // call.
                        bt[0]++;
                        getBestCoordinates(newStartIndexes, 0, m, atomFlags, ctab, btab, intang,
                                           fragID, bt, bestArr, bestIA, partialClean, Debug, out);
                        bt[0]--;
                    } else {
                        //-------------------------
                        // full arrangement found
                        storeCoordinates(m, intang, bestArr, bestIA,
                                         ctab, atomFlags, fragID, Debug, out);
                    }
                }
            } else {
                // not the last start index: continue with the next one
                getBestCoordinates(startIndexes, p + 1, m, atomFlags, ctab, btab, intang,
                                   fragID, bt, bestArr, bestIA, partialClean, Debug, out);
            }

            // reset the ligands set in this step
            setFragmentTo(1.0, fixedLigands, m);
            // There is no change after the last possibility, so intang is left at the last
            // orientation tried.
            if (i < possibilities - 1) {
                // next orientation
                changeInternalAngleAtFixed(idx, atomFlags, fragID, intang, ctab, btab, m);
            }
        }
    }
    /**
     * Keeps the arrangement with the smallest getDistanceSqSumms value. bestArr[0][0] holds that
     * value and bestArr[1] the coordinates as x, y, z triples per atom. intang is copied to bestIA
     * at the same time, so both describe the same arrangement.
     */
    static void storeCoordinates(MoleculeGraph m, double[][] intang, double[][] bestArr,
                                 double[][] bestIA, int[][] ctab, int[] atomFlags, int[] fragID, int Debug,
                                 FileOutputStream out) {
        //store best coordinates
        double sum = getDistanceSqSumms(m, atomFlags);
        int ac = m.getAtomCount();
        BitSet idSet = new BitSet(ac);
        for (int i = 0; i < ac; i++) {
            MolAtom a;
            if ((a = m.getAtom(i)).getZ() != 2.0) {
                continue;
            }
            int id = fragID[i];
            // Each fragment is marked once, from a fixed ring atom that still has an unfixed ring
            // atom next to it.
            if (!idSet.get(i) && (atomFlags[i] & 1) != 0 &&
                hasNonfixedRingAtom(i, id, ctab[i], atomFlags, fragID, m)) {
                for (int j = 0; j < ac; j++) {
                    if (fragID[j] == id) {
                        idSet.set(j);
                    }
                }
            }
        }
        if (sum < bestArr[0][0]) {
            if (Debug > 4) {
                saveMoleculeToFile(m, fragID, out, "possible_bestc");
            }
            bestArr[0][0] = sum;
            double[] coords = bestArr[1];
            // The previous buffer is reused only when it holds exactly 3 values per atom.
            if (coords == null || coords.length != 3 * ac) {
                coords = new double[3 * ac];
            }
            for (int k = 0; k < ac; k++) {
                MolAtom a = m.getAtom(k);
                int n = k * 3;
                coords[n] = a.getX();
                coords[n + 1] = a.getY();
                // Z works as a marker. 2.0 marks fixed atoms, and 3.0 is stored for the other
                // atoms of a ring fragment whose fixed ring atom still has an unfixed ring
                // neighbour.
                coords[n + 2] = (a.getZ() == 2.0 ||
                                 !idSet.get(k)) ? a.getZ() : 3.0;
            }

            bestArr[1] = coords;
            copy(intang, bestIA);
        }
    }

    /**
     * bt:<BR> 0 level<BR> 1 start level<BR> 2 end level<BR> 3 step limit<BR> 4
     * changelevel<BR> 5 sum possibility<BR> 6 actual step<BR> returns 0 if
     * no further arrangement is needed<BR> returns 1 on fail bt startLevel
     * changed<BR> 3 on error<BR> 4 failed by limit of
     * possibility<BR> 5 failed by level limit
     */
    static int generateCoordinatesBackTrack(IntVector startIndexes, int p,
                                            MoleculeGraph m, int[] atomFlags, int[][] ctab, int[][] btab,
                                            double[][] intang, int[] fragID, boolean partialClean,
                                            int Debug, FileOutputStream out, int[] bt, BitSet usedAtoms,
                                            double coll_dist_sq) {
        // With no start atoms there is nothing to arrange, which counts as success.
        if (startIndexes.size() == 0) {
            return 0;
        }
        int level = bt[0];
        int levelAheadLimit = bt[2];
        int stepLimit = bt[3];
        int sumPoss = bt[5];
        int fixedAtom = startIndexes.get(p);
        int[] an = ctab[fixedAtom];
        // A branch can only start from an atom with an already fixed neighbour to measure angles
        // from. Without one the search stops with code 3.
        int fromIdx = getOneFixedAtom(fixedAtom, an, m);
        if (fromIdx < 0) {
            if (Error == 1) {
                System.err.println(" No from Idx found at level " + level +
                                   " fixed " + (fixedAtom + 1));
            }
            return 3;
        }
        int poss;
        int possibilities = (poss = getNumberOfPossibilities(fixedAtom,
            atomFlags, fragID, an, m, partialClean)) + 1;
        // Each atom is counted once, because usedAtoms keeps revisits on later levels from
        // multiplying the product again.
        sumPoss = addToSumm(poss, fixedAtom, usedAtoms, sumPoss);
        if (usedAtoms != null) {
            usedAtoms.set(fixedAtom);
        }
        if (Debug > 1) {
            System.err.println("   At level " + level + " the number of possible state: " +
                               sumPoss + "  actual Step " + bt[6]);
        }
        // While the product of alternatives is still under the step limit, the level above this
        // one becomes the change level in bt[4]. It only ever moves upward.
        if (sumPoss < bt[3] && (level - 1) > bt[4]) {
            bt[4] = level > 0 ? level - 1 : 0;
        }
        bt[5] = sumPoss;
        int end_p = startIndexes.size();

        if (Debug > 2) {
            System.err.println(" startindexes at level " + level + " : " +
                               toString(startIndexes));
            System.err.println("   Start branch for " + (fixedAtom + 1) +
                               " fixed " + (fromIdx + 1));
        }
        BitSet fixedLigands = new BitSet(ctab.length);
        BitSet fixedBonds = new BitSet(m.getBondCount());
        setCoordinatesForLigands(fixedAtom, fromIdx, fixedLigands,
                                 fixedBonds,
                                 fragID, ctab, btab, intang, atomFlags, m, Debug);
        if (Debug > 4) {
            System.err.println("    Saving the molecule to save.sdf ");
            saveMoleculeToFile(m, fragID, out, (fixedAtom + 1) + " level " +
                               level + " poss " + (possibilities));
        }
        int success = 0;
        boolean coincidence = false;

        // Backtracking loop. Each pass either tries the next internal-angle alternative at
        // fixedAtom or goes one step deeper. possibilities counts down from poss + 1, so an atom
        // with 2 alternatives gets 3 arrangements in all.
        while (true) {
            if (Debug > 2) {
                System.err.println("    Coordinate set, around atom  " +
                                   (fixedAtom + 1) + " level " + level + " poss " +
                                   (possibilities));
            }
            while (true) {
                // A nonzero success from a deeper call is handled exactly like a detected overlap:
                // both force the next alternative at this atom.
                if ((coincidence = (success != 0 ||
                                    checkCoincidence(fixedLigands, fixedBonds,
                                                     fragID, m, coll_dist_sq))) && possibilities > 1) {
                    if (Debug > 3) {
                        System.err.println(
                            "       Coincidence  fixedIdx " + (fixedAtom + 1) +
                            " possibilities " + (possibilities));
                    }
                    changeInternalAngleAtFixed(fixedAtom, atomFlags, fragID, intang,
                                               ctab, btab, fixedLigands, m);
                    possibilities--;
                    setCoordinatesForLigands(fixedAtom, fromIdx, null, null,
                                             fragID, ctab, btab, intang, atomFlags, m, Debug);

                    if (Debug > 4) {
                        System.err.println("    Saving the molecule to save.sdf ");
                        saveMoleculeToFile(m, fragID, out, (fixedAtom + 1) + " level " +
                                           level + " poss " + (possibilities));
                    }
                    success = 0;
                } else {

                    if ((coincidence || success != 0) && possibilities <= 1) {
                        if (Debug > 3) {
                            System.err.println(
                                "  not successfull arrangement starting from atom " +
                                (fixedAtom + 1) + "  fromidx " + (fromIdx + 1));
                        }
                        // All alternatives are used up. The ligands placed here are reset, and
                        // bt[1] records the deepest level that failed before failure is reported.
                        setFragmentTo(1.0, fixedLigands, m);
                        bt[1] = bt[1] < level ? level : bt[1];
                        return 1;
                    }

                    // The next start atom on this level is tried first. When the level is used up,
                    // the newly reachable unfixed ligands become the next level, within the level
                    // limit bt[2].
                    if (p + 1 < startIndexes.size()) {
                        success = generateCoordinatesBackTrack(startIndexes, p + 1,
                            m, atomFlags, ctab, btab, intang, fragID,
                            partialClean, Debug, out, bt, usedAtoms, coll_dist_sq);

                    } else if (bt[0] + 1 < levelAheadLimit) {
                        if (Debug > 4) {
                            System.err.println("  new Startindexes ");
                            saveMoleculeToFile(m, fragID, out, "new startidxes " + (bt[0] + 1));
                        }
                        IntVector newStartIndexes = new IntVector();
                        locateNonfixedLigand(newStartIndexes,stepLimit, m, ctab,
                            atomFlags, fragID, partialClean);

                        if (newStartIndexes.size() > 0) {
                            // bt[0] is shared by the whole recursion, so the level is raised only
                            // for the nested call and restored after it.
                            bt[0]++;
                            success = generateCoordinatesBackTrack(newStartIndexes,
                                0, m, atomFlags, ctab, btab, intang, fragID,
                                partialClean, Debug, out, bt, usedAtoms, coll_dist_sq);
                            bt[0]--;
                        }
                    } else {
                        /* level limit or no upper level left*/
                        return 5;
                    }

                    // The whole search is abandoned when a deeper level ran out of budget, or
                    // failed after the running product of alternatives passed the step limit in
                    // bt[3]. The ligands placed here are reset first.
                    if ((success == 4 || (success == 1 && bt[5] > bt[3]))) {
                        setFragmentTo(1.0, fixedLigands, m);
                        return 4;
                    }
                    if(success==5){
                       return 5;
                    }
                    if(success==3){
                       return 3;
                    }
                    if (success == 0) {
                        return 0;
                    }
                    // The deeper branch returned 1. The inner loop is left with success still
                    // nonzero, so the next pass treats it like a coincidence and tries another
                    // angle at this atom.
                    break;
                }
            }
        }
    }

    /**
     * startIndexes holds pairs of a fixed atom followed by one of its unfixed ligands, so p and
     * end_p must bound whole pairs. For each pair, the ligand's fragment is reset to its internal
     * angles, and the fixed atom loses its Z marker unless flagged 0x200.
     */
    static void setBranchesToIntAngSet(int p, int end_p,
                                       IntVector startIndexes, int[] fragID, int[] atomFlags,
                                       MoleculeGraph m, int Debug, FileOutputStream out) {
        for (int i = p; i < end_p; i += 2) {
            int fixed = startIndexes.get(i);

            int nonfixed = startIndexes.get(i + 1);
            int id = fragID[nonfixed];
            recursiveIntangSet(id, m, fragID, atomFlags);
            if ((atomFlags[fixed] & FIXED_AT_PARTIALCLEAN) == 0) {
                m.getAtom(fixed).setZ(2.0);
            }
            if (Debug > 4 && out != null) {
                System.err.println(" removed fix around atom " + (fixed + 1) +
                                   " id " + id);
                System.err.println("    Saving the molecule to save.sdf ");
                saveMoleculeToFile(m, fragID, out, null);
            }
        }
    }


    private static int getNumberOfPossibilities(int idx, int[] atomFlags,
                                                int[] fragID, int[] an,
                                                MoleculeGraph m,
                                                boolean partialClean) {


        int poss, f = atomFlags[idx];
        MolAtom a = m.getAtom(idx);
        // The alternatives are the hypothetical edges left after the fixed ligands and the edge
        // placed from. Atoms flagged 0x40 get none. Example: 4 hypothetical edges with 1 fixed
        // ligand give 2.
        poss = ((f & 0x40) != 0) ? 0 :
               (getHypotheticalEdges(a) -
                fixedLigandCount(a) - 1);
        if (poss > 0 &&
            (f & 8) != 0 &&
            fixedLigandID(idx, fragID, an, m)) {
            poss = 0;
        }
        // Never negative, so the backtrack always has at least one arrangement per atom.
        return poss < 0 ? 0 : poss;
    }

    /**
     * Multiplies the running count of arrangements by p + 1 the first time atom idx is seen, and
     * saturates at Integer.MAX_VALUE instead of overflowing. For example, sumPoss 6 with p 2 gives
     * 18, and a second call for the same idx leaves 18. A negative idx is always counted.
     */
    static int addToSumm(int p, int idx, BitSet usedAtoms,
                         int sumPoss) {
        if (idx < 0 || !usedAtoms.get(idx)) {
            // From this bound on, sumPoss * (p + 1) would leave the int range.
            if (sumPoss < (Integer.MAX_VALUE / (p + 1))) {
                sumPoss = sumPoss * (p < 0 ? 1 : p + 1);
            } else {
                sumPoss = Integer.MAX_VALUE;
            }
        }
        return sumPoss;
    }

    /**
     * Scans the pairs from s for the first one whose fixed atom differs from fixed and returns its
     * index, or the size when all remaining pairs share it.
     */
    static int getLastLigand(int s, int fixed, IntVector startIndexes) {
        int l = startIndexes.size();
        for (int i = s; i < l; i++, i++) {
            if (fixed != startIndexes.get(i)) {
                return i;
            }
        }
        return l;
    }

    /**
     * locates a ring CC and/or first atoms positioned
     */
    static void fixStartSystem(MoleculeGraph m, int[] atomFlags, int[] fragID,
                               double[][] intang, int[][] ctab, int[][] btab, int Debug) {
        int organoMetRingID = 0;
        int largestOrganoMetRingAtC = 0;
        int largestRingId = 0;
        int largestRingAtCount = 0;
        int largestId = 0;
        int largestAtCount = 0;

        // Atoms are counted per fragment id. Id 0 is not counted, and its c of -1 keeps it from
        // being chosen.
        int[] IDCount = new int[fragID[fragID.length - 1]];
        for (int i = atomFlags.length - 1; i >= 0; i--) {
            int id = fragID[i];
            int c = id > 0 ? ++IDCount[id] : -1;
            if ((atomFlags[i] & ORGANOMETALLIC) != 0) {
                if (largestOrganoMetRingAtC < c) {
                    largestOrganoMetRingAtC = c;
                    organoMetRingID = id;
                }
            } else if ((atomFlags[i] & 1) != 0) {
                if (largestRingAtCount < c) {
                    largestRingAtCount = c;
                    largestRingId = id;
                }
            } else {
                if (largestAtCount < c) {
                    largestAtCount = c;
                    largestId = id;
                }
            }
        }
        // Priority goes to the largest 0x4000 fragment, then the largest ring fragment, then the
        // largest other fragment. Each needs more than one atom; with fewer than 2 atoms, id
        // becomes -1.
        int id = largestOrganoMetRingAtC > 1 ? organoMetRingID :
                 largestRingAtCount > 1 ? largestRingId : largestId;
        int count = largestOrganoMetRingAtC > 1 ? largestOrganoMetRingAtC :
                    largestRingAtCount > 1 ? largestRingAtCount : largestAtCount;
        id = count < 2 ? -1 : id;

        if (Debug > 3) {
            System.err.println("fixStartSystem id " + id + " atomcount " +
                               count);
        }
        //if id==-1 -> no ring form... only chains
        if (largestOrganoMetRingAtC > 1 || largestRingAtCount > 1) {
            // A ring system keeps its current X and Y and is only marked fixed by setting Z to 2.
            for (int i = ctab.length - 1; i >= 0; i--) {
                if (fragID[i] == id) {
                    MolAtom a = m.getAtom(i);
                    a.setZ(2.0);

                    if (Debug > 7) {
                        System.err.println(" start fixed  " + (i + 1) + " x " +
                                           a.getX() + " " + a.getY());
                    }
                }
            }
        } else {
            // Without a ring, two atoms are placed: the last atom of the chosen fragment (any atom
            // when id is -1) at the origin, and its last qualifying neighbour at the desired bond
            // length along the X axis.
            int c1 = 0, c2 = 0, i = ctab.length - 1;
            boolean fixed = false;
            for (; i >= 0 && !fixed; i--) {
                if (id != -1 && fragID[i] != id) {
                    continue;
                }
                c1 = i;
                MolAtom a = m.getAtom(i);
                a.setXYZ(0, 0, 2);

                if (Debug > 7) {
                    System.err.println(" start fixed  " + (i + 1));
                }
                int[] an = ctab[i];

                for (int j = an.length - 1; j >= 0; j--) {
                    int idx = an[j];
                    if ( (id == -1 || fragID[idx] == id)) {
                        c2 = idx;
                        a = m.getAtom(idx);
                        MolBond b = (MolBond) m.getEdge(btab[i][idx]);
                        double l = m.getDesiredLength(b);
                        a.setXYZ(l, 0, 2);
                        fixed = true;
                        if (Debug > 7) {
                            System.err.println(" start fixed  " + (idx + 1));
                        }
                        break;
                    }
                }
                // Only the first qualifying atom is used, even if it has no qualifying neighbour.
                break;
            }
            // Coordinates are then grown outward from the fixed pair in both directions.
            if (id >= 0) {
                setCoordsFromIntangRecursively(c1, c2, id, ctab, btab, intang,
                                               fragID, atomFlags, m, null, true, Debug);
                setCoordsFromIntangRecursively(c2, c1, id, ctab, btab, intang,
                                               fragID, atomFlags, m, null, true, Debug);
            }
        }
    }

    /**
     * Locates the coordinates of the fixed atoms, in a full cleaned molecule
     */
    static void fixFixedSystems(MoleculeGraph m, int[] atomFlags, int[] fragID,
                                int[][] ctab) {
        for (int i = ctab.length - 1; i >= 0; i--) {
            if ((atomFlags[i] & FIXED_AT_PARTIALCLEAN) != 0) {
                if ((atomFlags[i] & 1) != 0) {
                    fixFragment(fragID[i], fragID, atomFlags, m);
                }
                m.getAtom(i).setZ(2.0);
            }
        }
        // At least two fixed atoms are needed as a reference. With none, atom 0 goes to the
        // origin. Its first ctab neighbour is then placed along X at the desired length of its
        // first bond, so that atom must have a bond.
        if (getFixedAtomCount(m) < 2) {
            int fixedIdx = getFixedIdx(m);
            if (fixedIdx < 0) {
                MolAtom a = m.getAtom(0);
                a.setXYZ(0, 0, 2);
                fixedIdx = 0;
            }
            MolAtom ac = m.getAtom(fixedIdx);
            MolBond b = ac.getBond(0);
            int[] an = ctab[fixedIdx];
            int idx = an[0];
            MolAtom a = m.getAtom(idx);
            double l = m.getDesiredLength(b);
            a.setXYZ(ac.getX() + l, ac.getY(), 2);
        }
    }

    static boolean postProcess(MoleculeGraph m, int[] atomFlags, int[] fragID,
                               int[][] d, int[][] pred, int[][] ctab, int[][] btab, double[][] intang,
                               int fixedC, PartialOptimization opt, int Debug, FileOutputStream out) {
        if (Debug > 3) {
            System.err.println("POSTPROCESSSING ");
        }
        int ac = m.getAtomCount();

        MolAtom a;

        int n = 0;
        double[] fixedc = null;
        // fixedC must equal the number of atoms with Z 2.0, since their X and Y are saved in pairs
        // into an array of that size.
        if (fixedC > 0) {
            fixedc = new double[fixedC * 2];
            for (int i = 0; i < ac; i++) {
                if ((a = m.getAtom(i)).getZ() == 2.0) {
                    fixedc[n++] = a.getX();
                    fixedc[n++] = a.getY();
                }
            }
        }

        int step_limit = 20;
        n = 0;
        int[] path = null;
        // At most 19 collisions are corrected, one internal angle at a time. If a collision still
        // remains after that, n reaches step_limit.
        while ((path = hasCoincidence(m, atomFlags, d, pred, fragID, 0.2635111111111111)) != null &&
               ++n < step_limit) {
            if (Debug > 2) {
                System.err.println("     Collision at :" + (path[0] + 1) + " " +
                                   (path[path.length - 1] + 1));
            }
            if (Debug > 4) {
                System.err.print("     Shortest path atom indexes :");
                for (int i = path.length - 1; i >= 0; i--) {
                    int idx = path[i];
                    System.err.print(" " + (idx + 1));
                }
                System.err.println();
                saveMoleculeToFile(m, fragID, out, "postProcess");
            }

            postprocessToAvoidCollision(m, atomFlags, d, pred, ctab, btab,
                                        intang,
                                        path, fragID, Debug);
        }

        if (n >= step_limit) {
            if (Debug > 2) {
                System.err.println("     Optimize in postprocess");
            }

            // Angle corrections may have moved fixed atoms, so their saved X and Y are restored
            // before the whole molecule is optimized.
            n = 0;
            /*
             * restore the saved coordinates of the fixed atoms before optimization
             */

            for (int i = 0; i < ac && fixedC > 0; i++) {
                if ((a = m.getAtom(i)).getZ() == 2.0) {
                    a.setX(fixedc[n++]);
                    a.setY(fixedc[n++]);
                }
            }

            optimizeMolecule(m, atomFlags, opt, 9, 1, Debug);


            // A failed optimization makes the whole postprocess return false.
            if (!coordinatesNot0D(m, true)) {
                if (Debug > 2) {
                    System.err.println(
                        "     Optimization was not successfull");
                }
                return false;
            }
        }

        for (int i = 0; i < ac; i++) {

            if (((a = m.getAtom(i)).getZ() == 2.0)) {
                int f = atomFlags[i];
                int fid = fragID[i];
                // Rings attached to fixed atoms are turned back to match their internal angles
                // after the collision handling.
                if ((f & 1) != 0 &&
                    hasNonfixedRingAtom(i, fid, ctab[i], atomFlags, fragID, m)) {
                    tranformRingAccordingToIntang(i, fid, ctab, btab, intang,
                                                  fragID, m);
                }
            }
        }

        return true;
    }

    static boolean postprocessToAvoidCollision(MoleculeGraph m,
                                               int[] atomFlags, int[][] d, int[][] pred, int[][] ctab,
                                               int[][] btab, double[][] intang, int[] shortestPath,
                                               int[] fragID, int Debug) {
        int idx_inPath = 0;
        int l = shortestPath.length;
        // A path of fewer than 3 atoms has no angle to change.
        if (l < 3) {
            return false;
        }

        int first = -1, middle = -1, last = -1;

        // An end atom with flag 4 and without 0x200 is preferred, and the angle at its path
        // neighbour is changed. idx_inPath stays 0 here, which still lets the change go ahead.
        if (((atomFlags[shortestPath[0]] & 0x200) == 0) &&
            (atomFlags[shortestPath[0]] & 4) != 0
            ) {
            first = shortestPath[2];
            middle = shortestPath[1];
            last = shortestPath[0];
        } else if (
                ((atomFlags[shortestPath[l - 1]] & 0x200) == 0)
                && (atomFlags[shortestPath[l - 1]] & 4) != 0
        ) {
            first = shortestPath[l - 3];
            middle = shortestPath[l - 2];
            last = shortestPath[l - 1];
        } else {
            idx_inPath = locateUsableMiddle(shortestPath, atomFlags);
            if (idx_inPath != -1) {
                middle = shortestPath[idx_inPath];
                // The angle is changed toward a side of the path that holds no 0x200 atom. If both
                // sides hold one, nothing is changed.
                if (!hasPreviouslyFixedAtom(shortestPath, idx_inPath, 1, atomFlags)) {
                    first = shortestPath[idx_inPath - 1];
                    last = shortestPath[idx_inPath + 1];
                } else if (!hasPreviouslyFixedAtom(shortestPath, idx_inPath, -1, atomFlags)) {
                    last = shortestPath[idx_inPath - 1];
                    first = shortestPath[idx_inPath + 1];
                } else {
                    idx_inPath = -1;
                }
            }
        }
        if (idx_inPath != -1) {
            if (Debug > 4) {
                System.err.println("\tInternal angle change: " + (first + 1) +
                                   "-" + (middle + 1) + "-" + (last + 1));
            }

            // Each correction changes the angle by a tenth of pi, 18 degrees.
            intangChange(first, middle, last,
                         m.getAtom(middle), Math.PI * 0.1, ctab, btab, intang, m);
            return true;
        }
        return false;
    }

    /**
     * selects an atom of the path for an internal angle change,
     * searching from the middle of the path outwards
     */
    static int locateUsableMiddle(int[] path, int[] atomFlags) {
        // Positions are checked in the order mid, mid-1, mid+1, mid-2, mid+2 and so on, never the
        // two path ends. For a path of 7 atoms that is 3, 2, 4, 1, 5.
        int mid = path.length / 2;
        int idx, f, n = 0;
        boolean p = true, chain;
        for (int i = mid; i > 0 && i < path.length - 1;) {
            idx = path[i];
            f = atomFlags[idx];
            // True when the atom and both path neighbours share flag 2. An atom outside such a run
            // is usable straight away.
            chain = ((atomFlags[path[i + 1]] & f &
                      atomFlags[path[i - 1]] & 2) !=
                     0);
            if ((f & 0x20) != 0 ||
                (f & 0x10) != 0 ||
                (f & 6) == 6 ||
                (f & 0x80) != 0 ||
                ((f & 8) != 0 &&
                 (f & 0x400) == 0) || !chain) {
                return i;
            }
            if (p) {
                i = mid - ++n;
            } else {
                i = mid + n;
            }
            p = !p;
        }
        return -1;
    }

    static boolean hasPreviouslyFixedAtom(int[] p, int s, int d,
                                          int[] atomFlags) {
        int l = p.length;
        // Walks from s in direction d (1 or -1) to the end of the path.
        for (int i = s + d; i >= 0 && i < l; i += d) {
            int idx = p[i];
            if ( (atomFlags[idx] & FIXED_AT_PARTIALCLEAN) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * transform ring (or fused ring system) so it points to the fixed atom's
     * direction
     */
    static void tranformRingAccordingToIntang(int idx,
                                              int id, int[][] ctab, int[][] btab, double[][] intang,
                                              int[] fragID, MoleculeGraph m) {
        int[] an = ctab[idx];
        int fromIdx = -1, trf1 = -1, trf2 = -1;
        // Collects one fixed ligand (Z 2.0) to measure from and two unfixed ligands of ring
        // fragment id. The scan stops once the fixed ligand and the second ring ligand are found.
        for (int i = an.length - 1; i >= 0 && (fromIdx < 0 || trf2 < 0); i--) {
            int lig = an[i];
            if (m.getAtom(lig).getZ() == 2.0) {
                fromIdx = lig;
            } else {
                if (fragID[lig] == id) {
                    if (trf1 == -1) {
                        trf1 = lig;
                    } else {
                        trf2 = lig;
                    }
                }
            }
        }
        if (fromIdx == -1 || trf1 == -1 || trf2 == -1) {
            if (Error == 1) {
                System.err.println("Error in ringtransformation");
            }
            return;
        }
        // Without all three, the ring is left as it is.
        int b1 = btab[idx][fromIdx];
        int b2 = btab[idx][trf1];
        int b3 = btab[idx][trf2];
        double fi = intang[b1][b2];
        CTransform3D T = new CTransform3D();
        MolAtom ao = m.getAtom(fromIdx);
        MolAtom ac = m.getAtom(idx);
        MolAtom a_trf1 = m.getAtom(trf1);
        double l = m.getDesiredLength(m.getBond(b2));

        double dx = ao.getX() - ac.getX();
        double dy = ao.getY() - ac.getY();
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        // The vector from idx to the fixed ligand is rotated by fi. Normalized and scaled to the
        // bond length, it gives the spot for trf1.
        double dxn = c * dx - s * dy;
        double dyn = c * dy + s * dx;
        double dn = Math.sqrt(dxn * dxn + dyn * dyn);
        // The whole fragment is shifted so trf1 lands on that spot.
        T.setTranslation(ac.getX() + (dxn / dn) * l - a_trf1.getX(),
                         ac.getY() + (dyn / dn) * l - a_trf1.getY(), 0);

        transformNonfixedFrag(T, id, fragID, m);

        l = m.getDesiredLength(m.getBond(b3));
        fi = intang[b1][b3];
        c = Math.cos(fi);
        s = Math.sin(fi);
        dxn = c * dx - s * dy;
        dyn = c * dy + s * dx;
        dn = Math.sqrt(dxn * dxn + dyn * dyn);

        DPoint3 loc_2 = new DPoint3(ac.getX() + (dxn / dn) * l,
                                    ac.getY() + (dyn / dn) * l, 0);

        // The fragment is then rotated about the moved trf1, so that the direction from trf1 to
        // trf2 matches the direction to the computed target.
        T.setIdentity();
        DPoint3 o = a_trf1.getLocation();
        DPoint3 p_trf2 = m.getAtom(trf2).getLocation();

        double phi = o.angle2D(loc_2.x, loc_2.y);
        double phi_orig = o.angle2D(p_trf2.x, p_trf2.y);

        T.setRotation(0, 0, 1, phi - phi_orig);
        T.setRotationCenter(o);

        transformNonfixedFrag(T, id, fragID, m);
    }

    /**
     * Shifts the angle between bonds center-from and center-to by fi0 and rotates the branch
     * hanging on 'to' to match. 'to' gets the full fi0 and every other ligand except 'from' gets
     * fi0/(l-1), moved the same way as 'to' relative to pi. For l = 4 and fi0 = 0.3, 'to' moves
     * 0.3 and the other two move 0.1 each.
     */
    static void intangChange(int from, int center, int to,
        MolAtom centerAtom, double fi0,
        int[][] ctab, int[][] btab, double[][] intang, MoleculeGraph m)
        {
            int[] an = ctab[center];
            int b0 = btab[from][center];
            int b1 = btab[center][to];
            // Saved before the angles are changed; the branch is rotated by the difference between
            // this and the resolved new angle.
            double phi_orig = intang[b0][b1];

            int l = an.length;
            int ref = indexOf(an, from);

            // Starts at 1 because 'from' is the reference (index ref) and keeps its angle.
            for (int i = 1; i < l; i++)
            {
                int lig = an[(ref + i) % l];
                int b = btab[center][lig];
                double fi;

                if (lig == to)
                {
                    fi = intang[b0][b];
                    fi = convertToPos(fi);

                    if (fi < Math.PI)
                    {
                        fi += fi0;
                    } else
                    {
                        fi -= fi0;
                    }

                } else
                {
                    fi = intang[b0][b];
                    fi = convertToPos(fi);

                    if (fi < Math.PI)
                    {
                        fi += fi0 / (l - 1);
                    } else
                    {
                        fi -= fi0 / (l - 1);
                    }
                }

                intang[b0][b] = fi;
                // The table is kept antisymmetric: the reverse pair always holds the negated
                // angle.
                intang[b][b0] = -fi;
            }

            resolveIntAngFromReference(from, center, btab, an, intang);

            // rotate ligand 'to' atoms..

            double phi = intang[b0][b1];
            CTransform3D R = new CTransform3D();
            R.setRotation(0.0, 0.0, 1.0, phi - phi_orig);
            DPoint3 o = centerAtom.getLocation();
            R.setRotationCenter(o);

            int ac = m.getAtomCount();
            boolean[] needToTransform = new boolean[ac];
            // The center is marked before the walk so that it cannot pass back through the center
            // into the rest of the molecule. It is unmarked afterwards so that the center stays
            // where it is.
            needToTransform[center] = true;
            needToTransform[to] = true;

            recursiveSelectAtomToTransformation(to, ctab, needToTransform);
            needToTransform[center] = false;

            for (int i = 0; i < ac; i++)
            {
                MolAtom a = m.getAtom(i);

                // Only atoms already placed (z == 2.0) are rotated.
                if (needToTransform[i] && (a.getZ() == 2.0))
                {
                    a.transform(R, false);
                }
            }
        }

    /**
     * Depth-first marking of everything reachable from idx through atoms not yet marked.
     * Already-marked atoms act as barriers.
     */
    private static void recursiveSelectAtomToTransformation
    (int idx, int[][] ctab, boolean[] needToTransform) {
        needToTransform[idx] = true;

        for (int i = ctab[idx].length-1; i>=0; i--) {
            int lig = ctab[idx][i];

            if ( !needToTransform[lig] ) {
                recursiveSelectAtomToTransformation(lig, ctab, needToTransform);
            }

        }
    }

    /**
     * Sets z to 1.0 on the atoms of fragment id, except those with flag 0x200.
     */
    private static void recursiveIntangSet(int id, MoleculeGraph m, int[] fragID, int[] atomFlags) {
        int ac = m.getAtomCount();

        for (int j = 0; j < ac; j++) {
            if ((fragID[j] == id) && ((atomFlags[j] & FIXED_AT_PARTIALCLEAN) == 0)) {
                m.getAtom(j).setZ(1.0);
            }
        }
    }

    /**
     * Places the ligands of c, other than prev, from the internal angles measured against bond
     * c-prev. With id >= 0 it stays inside fragment id. Atoms with z == 2.0 are treated as placed
     * and skipped.
     */
    static void setCoordsFromIntangRecursively(int c, int prev, int id,
        int[][] ctab, int[][] btab, double[][] intang, int[] fragID, int[] atomFlags,
        MoleculeGraph m, BitSet fixed, boolean recursive, int Debug) {
        int b0 = btab[c][prev];
        MolAtom cAtom = m.getAtom(c);
        int[] an = ctab[c];

        for (int i = an.length-1; i >= 0; i--) {
            int idx = an[i];
            MolAtom a = m.getAtom(idx);

            if ((idx == prev) || (a.getZ() == 2.0) ||
                    ((id >= 0) && (fragID[idx] != id))) {
                continue;
            }

            int b1 = btab[c][idx]; // bond between the center and the next atom
            MolBond b = m.getBond(b1);
            double fi = intang[b0][b1];
            int f = atomFlags[idx];

            // A ring atom in a fragment with id > 0 moves its whole ring fragment as one block,
            // not atom by atom.
            if ((id > 0) && ((f & 0x01) != 0)) {
                // All fragment atoms become fixed when already in a recursive step or when none of
                // the 0x8C bits are set. Otherwise only the junction atom is fixed.
                boolean fixall = recursive || ((f & 0x8C) == 0);
                if (Debug > 6) {
                    System.err.println(" ringatom " + (idx + 1) + " all " + fixall + "  " +
                        (prev + 1) + '-' + (c + 1) + '-' + (idx + 1)
                    );
                }

                attachRingsWithId(c, prev, idx, b0, b1, fi, id,
                    fragID, fixall,
                    ctab, btab, intang,
                    atomFlags, m, fixed
                );

                if (Debug > 6) {
                    System.err.println(" atom " + (idx + 1) + " fixed");
                }
            } else {
                if (fixed != null) {
                    fixed.set(idx);
                }
                setXY(m, m.getAtom(prev), cAtom, m.getAtom(idx), b, fi, true, Debug);
                if (Debug > 6) {
                    System.err.println(" atom " + (idx + 1) + " fixed recursive " + (recursive || ((f & 0x8C) == 0)));
                }

                // Walks further from idx only under the same condition that would fix a whole ring
                // fragment.
                if (recursive || ((f & 0x8C) == 0)) {
                    setCoordsFromIntangRecursively(
                        idx, c, id,
                        ctab, btab, intang, fragID, atomFlags, m, fixed, true, Debug
                    );
                }
            }
        }
    }

    /**
     * Places every not-yet-fixed (z != 2.0) ligand of c, with no fragment filter. Ring ligands
     * bring their own fragment, with only the junction atom fixed (fixall false).
     */
    static void setCoordsForLigands(int c, int prev, int[][] ctab,
        int[][] btab, double[][] intang, int[] fragID, int[] atomFlags,
        MoleculeGraph m, BitSet fixed, int Debug) {
        MolAtom cAtom = m.getAtom(c);
        int b0 = btab[c][prev];
        int[] an = ctab[c];

        for (int i = an.length-1; i >= 0; i--) {
            int idx = an[i];
            MolAtom a = m.getAtom(idx);

            if (a.getZ() == 2.0) {
                continue;
            }

            int b1 = btab[c][idx]; // bond between the center and the next atom
            MolBond b = m.getBond(b1);
            double fi = intang[b0][b1];
            int f = atomFlags[idx];

            if (fixed != null) {
                fixed.set(idx);
            }

            if ((f & 0x01) != 0) {
                attachRingsWithId(c, prev, idx, b0, b1, fi, fragID[idx],
                    fragID, false,
                    ctab, btab, intang,
                    atomFlags, m, fixed
                );
            } else {
                setXY(m, m.getAtom(prev), cAtom, m.getAtom(idx), b, fi, true, Debug);
                if (Debug > 6) {
                    System.err.println(" atom " + (idx + 1) + " fixed ");
                }
            }
        }
    }

    static void setCoordinatesForLigands(int idx, int from,
        BitSet fixedA, BitSet fixedB, int[] fragID, int[][] ctab, int[][] btab,
        double[][] intang, int[] atomFlags, MoleculeGraph m, int Debug) {
    	
        int fid = fragID[idx];
        int f = atomFlags[idx];       
        int[] an = ctab[idx];
        int l = an.length;
              
        // A ring atom whose ring still has unfixed atoms freezes its whole fragment at the current
        // coordinates (z = 2.0) and does not rebuild it from angles.
        if (((f & 0x01) != 0) && 
        		hasNonfixedRingAtom(idx, fid, an, atomFlags, fragID, m)) {    	    
            setFragmentTo(2.0, fid, fragID, atomFlags, m, fixedA);
            if (Debug>6) System.err.println("atom "+(idx+1)+" Fragment set "+fid);
          } else {
            setCoordsFromIntangRecursively(
                idx, from, fid, ctab, btab, intang, fragID, atomFlags, m, fixedA, false, Debug
            );
          }
      setCoordsForLigands(
        idx, from, ctab, btab, intang, fragID, atomFlags, m, fixedA, Debug
      );

      // idx is added only while the bonds are collected, so bonds from idx to its placed ligands
      // are included. It is cleared again afterwards.
      if (fixedB!=null){
        fixedA.set(idx);
        generateBondSetFromAtomSet(fixedA, fixedB, m, ctab, btab);
        fixedA.clear(idx);
      }
    }

    private static void generateBondSetFromAtomSet(BitSet sA, BitSet sB, MoleculeGraph m,
        int [][]ctab, int [][]btab)
        {
            // collects the bonds whose both ends are in the atom set
            for (int i = sA.nextSetBit(0); i >= 0; i = sA.nextSetBit(i + 1))
            {
                // Every bond is reached from both ends; setting the same bit twice is harmless.
                int []an = ctab[i];

                for (int j = 0; j < an.length; j++)
                {
                    int k = an[j];

                    if (sA.get(k))
                    {
                        int bidx = btab[i][k];
                        sB.set(bidx);
                    }
                }
            }
        }

    /*
     * Moves the fragment with the given id so that 'next' gets its place at angle fi
     * from the prev-center bond, then rotates it around 'next' by the internal angle.
     */
    private static void attachRingsWithId(int center, int prev, int next, int b0, int b1, double fi, int id, // b0 - prev-center; b1-center-next
        int[] fragID, boolean fixall, int[][] ctab, int[][] btab,
        double[][] intang, int[] atomFlags, MoleculeGraph m, BitSet fixed) {
        CTransform3D T = new CTransform3D();
        MolBond b = m.getBond(b1); //next
        double bl = m.getDesiredLength(b);
        MolAtom ao = m.getAtom(prev);
         MolAtom ac = m.getAtom(center);
        MolAtom an = m.getAtom(next);

        // first we move to the exact place.
        double dx = ao.getX() - ac.getX();
        double dy = ao.getY() - ac.getY();
        
        // and need to rotate by fi..
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        // Rotates the center->prev vector by fi. Dividing by its length and scaling by bl puts
        // 'next' at the desired bond length. With prev at (1,0) from center, fi = 2*pi/3 and bl =
        // 1.54, next lands at center + (-0.77, 1.334). If prev and center coincide, dn is 0.
        double dxn = c * dx - s * dy;
        double dyn = c * dy + s * dx;
        double dn = Math.sqrt((dxn * dxn + dyn * dyn));
        T.setTranslation((ac.getX() + dxn / dn * bl) - an.getX(),
            (ac.getY() + dyn / dn * bl) - an.getY(), 0.0);
        
        // now we rotate
        CTransform3D R = new CTransform3D();
        MolAtom nexta = m.getAtom(next);
        int[] ct = ctab[next];
        int lig = 0;

        // Finds a ligand of 'next' inside the fragment to orient it by. If none is found, lig
        // keeps the last value examined, ct[0].
        for (int i = ct.length-1; i >= 0; i--) {
            lig = ct[i];

            if (fragID[lig] == id) {
                break;
            }
        }

        int b2 = btab[next][lig];

        DPoint3 nextp = nexta.getLocation();
        DPoint3 ligp = m.getAtom(lig).getLocation();
        DPoint3 acp = ac.getLocation();

        // Measured before the translation: a translation keeps the next-lig direction, so both
        // ends may be taken untranslated.
        double nextLigPhi = nextp.angle2D(ligp.x, ligp.y); // next - lig
        T.transform(nextp);
        
        double nextCenterPhi = nextp.angle2D(acp.x, acp.y); // next - c
        double delta = nextLigPhi - nextCenterPhi; // next - lig vs. next - c
        // Turns the fragment so that bond next-lig makes the stored internal angle with bond
        // center-next.
        double psi = intang[b1][b2] - delta;

        R.setRotation(0.0, 0.0, 1.0, psi);
        R.setRotationCenter(nexta.getLocation());

        T.mul(R);

        int l = fragID.length-1;
        for (int i = 0; i <= l; i++) {
            if (fragID[i] == id) {
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
                // 0x800 marks every moved atom. Only 'next', or all atoms when fixall, are also
                // marked fixed via z = 2.0.
                atomFlags[i] |= PARTIALLY_FIXED;
                if (fixall || (next==i)) {
                    if (fixed!=null) fixed.set(i);
                    a.setZ(2.0);
                }
            }
        }
    }

    /**
     * Copies atom parities into atom flags (mask 112) and cis/trans information into bond flags
     * (mask 448). Returns the bond flags captured before small-ring bonds are cleared, so
     * setBondFlags can restore them later.
     */
    static int [] storeStereoInFlags(MoleculeGraph m, int [][]cssr, int [][]btab, boolean d2, boolean partialClean) {
        boolean hasStereoAtom = false;
        int i;
        MolBond b;
        int ac = m.getAtomCount();
        int[] p = new int[ac];
        int pl = p.length;
        int dim = m.getDim();

        for (i = 0; i < pl; i++) {
            if (dim==3) p[i] = m.getParity(i);
            else p[i] = m.getLocalParity(i);
        }

        for (i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);

            if (p[i] > 0) {
                a.setFlags(p[i], PARITY_MASK);

                // A parity of 48 does not count as a stereo atom.
                if (p[i] != 48) {
                    hasStereoAtom = true;
                }
            } else {
                a.setFlags(0, PARITY_MASK);
            }
        }

        // extract bond stereo info, from flags, translate/create Stereo2 flags in MolBonds
        int bondCount = m.getBondCount();
        int[] bondFlags = (new int[bondCount]);

        if (d2) {
            for (i = 0; i < bondCount; i++) {
                int s = 0;
                b = m.getBond(i);

                if (((b.getFlags() & CISTRANS) != CISTRANS) && (b.getType()== MolBond.DOUBLE)) {
                    CNode n2 = b.getNode1();
                    CNode n3 = b.getNode2();
                    if ((n2.getEdgeCount()>1) && (n3.getEdgeCount()>1)) {
                        MolAtom a4 = null;
                        MolAtom a1 = null;

                        // A partial clean takes cis/trans from the current coordinates. It uses,
                        // on each side, a neighbour that is already fixed (z == 2.0), and computes
                        // only when both sides have one.
                        if (partialClean) {
                            for (int j = n2.getEdgeCount()-1; (j>=0) && (a1 == null); j--) {
                                MolAtom a = (MolAtom)n2.getLigand(j);
                                if ((a != n3) && (a.getZ() == 2.0)) {
                                    a1 = a;
                                }
                            }
                            if (a1 != null) {
                                for (int j = n3.getEdgeCount()-1; (j>=0) && (a4 == null); j--) {
                                    MolAtom a = (MolAtom)n3.getLigand(j);
                                    if ((a != n2) && (a.getZ() == 2.0)) {
                                        a4 = a;
                                    }
                                }
                            }

                            if ((a1 != null) && (a4 != null)) {
                                MolAtom a2 = (MolAtom)n2;
                                MolAtom a3 = (MolAtom)n3;
                                double [][] c = {{a1.getX(), a1.getY()}, { a2.getX(), a2.getY()}, { a3.getX(), a3.getY()}, { a4.getX(), a4.getY() }};
                                s = getStereo2(c[0], c[1], c[2], c[3]);
                            }
                        } else {
                            // full clean
                            a1 = b.getCTAtom1();
                            a4 = b.getCTAtom4();
                            s = m.getStereo2(b, a1, a4);
                        }

                        // 512 is never written back to the bond.
                        if (s != 512) {
                            b.setStereo2Flags(a1, a4, s);
                        }
                    }
                }

                bondFlags[i] = b.getFlags();
            }

        } else {
            for (i = 0; i < bondCount; i++) {
                int s = 0;
                b = m.getBond(i);

                if (b.getType() == MolBond.DOUBLE) {
                    MolAtom a1;
                    MolAtom a4;
                    if (((a1=b.getCTAtom1()) != null) &&
                            ((a4=b.getCTAtom4()) != null)) {
                        s = m.getStereo2(b, a1, a4);

                        // Bonds with both 0xc0 bits set keep their flags only if the two ends can
                        // be cis/trans.
                        if ((s & CISTRANS) == CISTRANS) {
                            if (!m.canBeCT(m.indexOf(b.getNode1()), m.indexOf(b.getNode2()))) {
                                b.setFlags(0, CTUMASK);
                            } else {
                                b.setFlags(s, CTUMASK);
                            }
                        }
                    } else {
                        // A double bond with no reference atom on one side loses its cis/trans
                        // bits.
                        b.setFlags(0, CTUMASK);
                    }
                }

                bondFlags[i] = b.getFlags();
            }
        }

        for (i = 0; i < cssr.length; i++) {
            int[] r = cssr[i];
            int l = r.length;

            // Rings under 8 atoms have cis/trans cleared on every ring bond. (j+1) % l includes
            // the closing bond. bondFlags already holds the earlier values.
            if (l < 8) {
                for (int j = l-1; j>=0; j--) {
                    int h = r[j];
                    int n = r[(j+1) % l];
                    int bn = btab[h][n];
                    b = m.getBond(bn);
                    b.setFlags(0, CTUMASK);
                }
            }
        }

        return bondFlags;
    }

    /**
     * bf is indexed by bond index and must not be longer than the bond count. null does nothing.
     */
    static void setBondFlags(int [] bf, MoleculeGraph m) {
        if (bf == null) {
        	return;
        }

        int l = bf.length;

        for (int i=0; i<l; i++){
        	MolBond b = m.getBond(i);
        	b.setFlags(bf[i]);
        }
        return;
    }

    static void writeCoordsandBonds(MolAtom [] atoms, MolBond [] bonds, MoleculeGraph m) {
        // post clean coordinate write back. atoms and bonds are coming from the old copy, so they need conversion before write to the current ones
        // that is why atoms.size () and the content might be different.
        MoleculeGraph to = m.getGraphUnion();
        int ac = to.getAtomCount();
        MolAtom a = null;
        int al = atoms.length;

        for (int i = 0; i<al; i++) {
            a = atoms[i];
            MolAtom atomToCoord = null;

            // Extra atoms past the union's atom count become new hydrogens bonded to the
            // counterpart of their first ligand. The bond keeps only its up/down wedge bits
            // (0x30).
            if (i>=ac) { // if atom count different: atom converted from nH form to H form
                MolAtom toA = m.getAtom(indexOf(atoms, a.getLigand(0)));
                MolBond refBond = a.getBond(0);
                atomToCoord = new MolAtom(1, 0.0, 0.0, 0.0);
                m.add(atomToCoord);
                MolBond bondToH = new MolBond(toA, atomToCoord, MolBond.SINGLE);
                int f = refBond.getFlags() & STEREO1_MASK; // up + down
                m.add(bondToH);                            
                // The new bond is swapped where needed so that its first atom matches the first
                // atom of the old bond, which keeps the wedge pointing the right way.
                if (indexOf(atoms, refBond.getNode1()) != to.indexOf(bondToH.getNode1())) {
                    bondToH.swap();
                }
                bondToH.setFlags(f, STEREO1_MASK);
            } else {
                atomToCoord = to.getAtom(i);
            }

            atomToCoord.setLocation(a.getLocation());
        }

        MolBond b = null;
        MolBond tob = null;
        int bl = m.getBondCount();

        // bonds must hold an entry for every bond of m, including hydrogen bonds added above.
        for (int i = 0; i < bl; i++) {
            b = bonds[i];
            int f = b.getFlags() & STEREO1_MASK;
            tob = to.getBond(i);
            if (indexOf(atoms, b.getNode1()) != to.indexOf(tob.getNode1())) {
                tob.swap();
            }

            tob.setFlags(f, STEREO1_MASK);

            // Double bonds also take the cis/trans bits (448) from the old copy.
            if (b.getType() == MolBond.DOUBLE) {
                tob = to.getBond(i);
                tob.setFlags(b.getFlags(), CTUMASK);
            }
        }
        to.setDim(2);
    }

    private static void writeLongestChainToMap(int [] f, MoleculeGraph m) {
        for (int i=0; i<f.length; i++) {
            // Atoms with flag 0x40000 get atom map 1. f must not be longer than the atom count.
            if ((f[i] & 0x40000) != 0) {
                m.getAtom(i).setAtomMap(1);
            }
        }
    }

	static boolean isMoleculeNot0Dimension(MoleculeGraph m) {
      if (m.getDim()<2) return false;
      return coordinatesNot0D(m, false);
    }
    
    /**
     * Returns false on any NaN coordinate, or when a considered atom coincides with atom 0. Pairs
     * of other atoms are not compared. With fixed, only atoms with z == 2.0 are considered. An
     * empty graph gives true.
     */
    static boolean coordinatesNot0D(MoleculeGraph m, boolean fixed) {
        double x1 = 0.0, y1 = 0.0, z1 = 0.0;
        int l = m.getNodeCount();

        for (int i=0; i<l; i++){
        	MolAtom a = m.getAtom(i);
        	double x = a.getX();
        	double y = a.getY();
        	double z = a.getZ();

        	if (!fixed || (fixed && z == 2.0)){
              if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) return false;
              if (i==0){
                x1 = x;
                y1 = y;
                z1 = z;
              } else if ((x==x1) && (y==y1) && (z==z1)) return false;
            }
        }
        return true;
    }

	static boolean contractedSgroup(MolAtom a) {
      if (a instanceof SgroupAtom){
        SuperatomSgroup s = ((SgroupAtom)a).getSgroup();
        return s.isContracted();
      }
      return false;
    }

	static void arrangeSaltMolecules(MoleculeGraph mol) {    
        RxnMolecule rxn = null;

    	if (mol instanceof RgMolecule)
    	{
    		RgMolecule rgm = (RgMolecule) mol;
    		Object r = rgm.getRoot();
    		if (r instanceof RxnMolecule){
    			rxn = (RxnMolecule)r;
    		}
    	} else if (mol instanceof RxnMolecule) {
    		rxn = (RxnMolecule)mol;
    	}

      	if (rxn != null) {      		  		
      		for (int i=0; i<rxn.getReactantCount(); i++) {
      			Molecule m = rxn.getReactant(i);
      			final int f = m.getFragCount();
      			// Components with a single fragment are left in place.
      			if (f>1){
      				CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class), 3, f);
      			}
      		}       	  	  
      		for (int i=0; i<rxn.getAgentCount(); i++) {
      			Molecule m = rxn.getAgent(i);
      			final int f = m.getFragCount();
      			if (f>1){
      				CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class), 2, f);
      			}
     		}
      		for (int i=0; i<rxn.getProductCount(); i++) {
      			Molecule m = rxn.getProduct(i);
      			final int f = m.getFragCount();
      			if (f>1){
      				CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class), 2, f);
      			}
    		}
    	}
    }
    
    static boolean arrangeMultiCenter(Molecule m, int Debug) {
        if (Debug>0) {
        	System.err.println("arrangeMultiCenter molecule ");
        }
        
        // Find Fragments        
        CGraph []frags = m.findBasicFrags(SelectionMolecule.class);
        int fixAround = -1;
        final int l = frags.length;
        int []fragsID = new int[m.getAtomCount()];
        int n;
        
        // Write FragIDs to an array       
        for (int i=0; i<l; i++) {
        	CGraph f = frags[i];
        	for (int j=f.getNodeCount()-1;j>=0;j--) {
        		CNode n2 = f.getNode(j);
        		int idx = m.indexOf(n2);
        		fragsID[idx] = i;
        	}
        }
        
        // Build a graph with one atom per fragment, bonded where a multicenter Sgroup links them.
        Molecule sm = new Molecule();
        
        for (int i=0;i<l;i++){
        	MolAtom a = new MolAtom(117);            
        	sm.add(a);
        }
        
        for (int i=0; i<m.getSgroupCount(); i++){
        	Sgroup sg = m.getSgroup(i);
        	if (sg instanceof MulticenterSgroup) {
        		MulticenterSgroup mcsg = (MulticenterSgroup)sg;
        		MolAtom ca = mcsg.getCentralAtom();
        		final int i1 = fragsID[m.indexOf(ca)];
        		MolAtom a1  = sm.getAtom(i1);
        		boolean hasMultiInOneFrag = false;
        		double []cm = new double[2];
        		n = 0;
        		for (int j=mcsg.getAtomCount()-1;j>=0;j--){
        			MolAtom ga = mcsg.getAtom(j);
        			final int i2 = fragsID[m.indexOf(ga)];
        			MolAtom a2 = sm.getAtom(i2);
        			if (i1 == i2) {
        				hasMultiInOneFrag = true;
        				cm[0] += ga.getX();
        				cm[1] += ga.getY();
        				n++;
        			}
        			if (!hasBondBetween(a1, a2)) {                	
        				MolBond cb = new MolBond(a1, a2, MolBond.SINGLE);
        				sm.add(cb);
        			}
        		}
        		// n > 0 here, so the central atom goes to the centroid of its group atoms that
        		// share its fragment.
        		if (hasMultiInOneFrag) {
        			ca.setXYZ(cm[0]/n, cm[1]/n, ca.getZ());
        		}
        	}
        }

        // Arrange all free fragments
        sm.clean(2, null);
        fixAround = -1;   
        while ((fixAround=locateFirstFragment(sm, frags)) >= 0) {
        	sm.getAtom(fixAround).setZ(2.0);
        	
        	while (fixAround >= 0) {        		
        		if (hasMulticenterAtom(frags[fixAround])) {
        			arrangeMcSgFragmentAround(frags, sm, fixAround, m, fragsID);
        		} else {
        			arrangeCentralAtomFragsAround(frags, sm, fixAround, m, fragsID);
        		}
        		fixAround = locateNextFragToFixAround(
        			fixAround, sm, frags
        		);        		
        	}
        }
               
        // Fragments have moved, so the central atoms are centred on their group atoms again.
        for (int i=0; i<m.getSgroupCount(); i++){
        	Sgroup sg = m.getSgroup(i);
        	if (sg instanceof MulticenterSgroup) {
        		MulticenterSgroup mcsg = (MulticenterSgroup) sg;
        		MolAtom ca = mcsg.getCentralAtom();
        		final int i1 = fragsID[m.indexOf(ca)];
        		boolean hasMultiInOneFrag = false;
        		MolAtom a1  = sm.getAtom(i1);
        		double []cm = new double[2];
        		n = 0;
        		for (int j=mcsg.getAtomCount()-1;j>=0;j--){
        			MolAtom ga = mcsg.getAtom(j);
        			final int i2 = fragsID[m.indexOf(ga)];
        			MolAtom a2 = sm.getAtom(i2);
        			if (i1 == i2) {
        				hasMultiInOneFrag = true;
        				cm[0] += ga.getX();
        				cm[1] += ga.getY();
        				n++;
        			}
        		}
        		if (hasMultiInOneFrag) {
        			ca.setXYZ(cm[0]/n, cm[1]/n, ca.getZ());
        		}
        	}
        }
        
        // Clears the z markers left by the arrangement.
        for (int i=0;i<l;i++){
        	setZ((MoleculeGraph)frags[i], 0.0);        	
        }

        return !checkMolCollapsion(m);
    }

    /**
     * Finds the unfixed node (z != 2) with the most bonds.
     * @param sm     graph whose nodes are the fragments
     * @param f      the fragments
     * @return index of the first fragment to fix, or -1 if all are fixed
     */
    static int locateFirstFragment(MoleculeGraph sm, CGraph[] f ) {

        int maxConn = -1;
        int fixAround =-1;
        MolAtom a;
        
        int l = sm.getNodeCount();

        for( int i = 0; i<l; i++ )
        {
            a = sm.getAtom(i);
            // A z of 2.0 on a fragment node marks that fragment as already placed, and the other
            // methods set it the same way.
            if( a.getZ() == 2.0 ) continue; //fixed
            // The strict comparison keeps the earliest index on ties, and -1 comes back when every
            // node is fixed or there are none.
            if( a.getBondCount() > maxConn ) {
                maxConn = a.getBondCount();
                fixAround = i;
            }
        }
        return fixAround;
    }

    /**
     * Whether the molecule has a multicenter attachment point
     */
    static boolean hasMulticenterAtom(CGraph m) {
        int n = m.getNodeCount();
        for (int i = n - 1; i >= 0; i--) {
            MolAtom a = (MolAtom)m.getNode(i);
            if (a.getAtno() == 118) return true;
        }
            
        return false;
    }


    static int locateNextFragToFixAround(int idx, MoleculeGraph m, CGraph[] f){

        MolAtom a = m.getAtom(idx);

        MolAtom n;
        int fixAround = -1;
        int maxConn = 0;
        int l = a.getBondCount();
        int fragID;

        for( int i = 0; i<l; i++ ) {
            n =(MolAtom)a.getLigand(i);
            fragID = m.indexOf(n);
            if( n.getZ() == 2.0 ) continue ;//already fixed
            if( n.getEdgeCount() > maxConn ) {
                maxConn = a.getEdgeCount();
                // A candidate replaces the current choice only if its fragment has fewer nodes.
                if( fixAround < 0  || f[fixAround].getNodeCount() > f[fragID].getNodeCount() ) {
                    fixAround = fragID;
                }
            }
        }
        // The result is -1 when every neighbour of idx is already fixed.
        return fixAround;
    }

    /**
     * Arrange the fragments connected by multicenter sgroups around the fixed fragment.
     *  f:          Array of fragments
     *  s:          graph whose nodes are the fragments
     *  fixedID:    the index of starting fragment
     */
    static void arrangeMcSgFragmentAround(CGraph[] f, MoleculeGraph s,  int fixedID, Molecule m, int[] fragsID) {

        MolAtom l, startAtom;
        int bc, fId;
        // Bonds to atno 118 atoms of the fixed fragment are lengthened by half before the
        // neighbours are placed against them.
        increaseCoordBondLength((MoleculeGraph)f[fixedID], 0.5);
        CTransform3D T = new CTransform3D();
        startAtom = s.getAtom(fixedID);
        bc = startAtom.getBondCount();
        for (int i = 0; i < bc; i ++) {
            l = (MolAtom)startAtom.getLigand(i);
            fId = s.indexOf(l);
            if (l.getZ() == 2.0) continue;
                
            fixMcSgFrag(fId, fixedID, f, m, fragsID);
            // Marking the neighbour fixed keeps it from being placed again from another fragment.
            l.setZ(2.0); //fixed         
        }

    }

    /**
     * @param id_fixed: the fragment that stays in place 
     *
     */
    static void fixMcSgFrag(int id_toFix, int id_fixed, CGraph[] f, Molecule m, int[] fragsID)  {
    	CTransform3D T = new CTransform3D();
        MoleculeGraph fragTofix = (MoleculeGraph)f[id_toFix];
        MoleculeGraph fixedFrag = (MoleculeGraph)f[id_fixed];
        int fc = fixedFrag.getAtomCount();
        IntVector cIdx = new IntVector();
        IntVector mcsgIdx = new IntVector();
        MolAtom a;
        for (int i = 0; i < fc; i++) {
            a = fixedFrag.getAtom(i);
            int mcsg = -1;
            if (a.getAtno() == 118 &&
                (mcsg = connectToFrag(a, id_toFix, m, fragsID)) >= 0) {
                // cIdx and mcsgIdx are parallel, holding the attachment atom index in fixedFrag
                // and the index of its sgroup in m.
                cIdx.add(i);
                mcsgIdx.add(mcsg);
            }
        }

        int centerIdx;
        MulticenterSgroup mcsg;
        double s_tofix, s_fixed, fi;
        int l = mcsgIdx.size();
        if (l == 1) {
            centerIdx= cIdx.get(0);
            a = fixedFrag.getAtom(centerIdx);
            int mcsgIndex = ((Integer)mcsgIdx.get(0)).intValue();
            mcsg = (MulticenterSgroup)m.getSgroup(mcsgIndex);
            double[] cm = calcCM(mcsg);
            // This moves the sgroup's centre of mass onto the attachment atom.
            T.setTranslation(a.getX() - cm[0], a.getY() - cm[1], 0.0);
            fragTofix.transform(T);
            // The translation above is kept even when no rotation follows.
            if (a.getBondCount() <=1 || mcsg.getAtomCount() <=1) return;
            DPoint3 o = new DPoint3(a.getX(), a.getY(), 0.0);
            int[][] ctab = fixedFrag.getCtab();
            IntVector lIdx = new IntVector(ctab[centerIdx]);
            IntVector mcIdx = new IntVector();
            // mcIdx repeats the single sgroup index once per neighbour of the attachment atom, so
            // getDist pairs every neighbour with that sgroup. The two vectors must stay the same
            // length.
            for (int i = 0; i < lIdx.size(); i++)
                mcIdx.add(mcsgIndex);
                            
            // A two-atom fragment is turned by the slope angle, while larger fragments are
            // searched in 10 steps of 36 degrees.
            if (fragTofix.getAtomCount() == 2) { // line shaped fragment
                s_tofix = slope(fragTofix.getAtomArray());
                s_fixed = slope(fixedFrag.getAtomArray());
                // This is the angle between the direction vectors (1, s) of the two lines. For
                // s_tofix = 0 and s_fixed = 1 it is acos(1/sqrt 2) = 45 degrees, which the 90
                // degree offset below turns into -45 degrees.
                fi = Math.acos((1.0 + s_tofix*s_fixed)/(Math.sqrt(1.0 + s_tofix*s_tofix) * Math.sqrt(1.0 +
                                                                                                    s_fixed*s_fixed)));
                fi -= Math.PI/2.0;
            } else { 
                int n = 10;
                int min_angle = rotateToMinDist(fragTofix, o, n, mcIdx, lIdx, T, fixedFrag, m);  
                // rotateToMinDist has already turned the fragment a full circle back to its start,
                // and its step i was measured after i+1 rotations. The best angle is therefore
                // (i+1) steps; with n = 10, step 0 means 36 degrees.
                fi = 2.0*Math.PI/n*(min_angle+1);
            }
            T.setRotation(0.0, 0.0, 1.0, fi);
            T.setRotationCenter(o);
            fragTofix.transform(T);
            
        } else if( l > 1) { //connected via many multicenter sgroups
            // The fragment is shifted so the mean of its sgroup centres lands on the mean of the
            // attachment atoms, and is then turned about that point.
            double[]    cm_c = new double[2];
            for( int i = 0; i < l; i++ ) {
                a = fixedFrag.getAtom(((Integer)cIdx.get(i)).intValue());
                cm_c[0] += a.getX();
                cm_c[1] += a.getY();
            }
            cm_c[0] /= l;
            cm_c[1] /= l;
            double[]    cm_g = new double[2];
            double[][]   cm_s = new double[l][2];
            for (int i = 0; i < l; i++) {
                mcsg = (MulticenterSgroup)m.getSgroup(((Integer)mcsgIdx.get(i)).intValue());
                cm_s[i] = calcCM(mcsg);
                cm_g[0] += cm_s[i][0];
                cm_g[1] += cm_s[i][1];
            }
            cm_g[0] /= l;
            cm_g[1] /= l;
            T.setTranslation(cm_c[0] - cm_g[0], cm_c[1] -cm_g[1], 0);
            fragTofix.transform(T);

            //do rotation to have min distance
            DPoint3 o = new DPoint3(cm_c[0], cm_c[1], 0.0);
            int n = 36;
            int min_angle = rotateToMinDist(fragTofix, o, n, mcsgIdx, cIdx, T, fixedFrag, m);  
            
            // This uses the same step-to-angle rule as the single-sgroup case, with 36 steps of 10
            // degrees, so step 4 gives 50 degrees.
            T.setRotation(0.0, 0.0, 1.0, 2.0*Math.PI/n*(min_angle+1));
            T.setRotationCenter(o);
            fragTofix.transform(T);

            // The fixed fragment is changed too: after the final rotation, each of its attachment
            // atoms is moved onto the centre of its sgroup.
            for (int i = 0; i < l; i++) {
                mcsg = (MulticenterSgroup)m.getSgroup(((Integer)mcsgIdx.get(i)).intValue());
                cm_s[i] = calcCM(mcsg);
                a = fixedFrag.getAtom(((Integer)cIdx.get(i)).intValue());
                a.setXYZ(cm_s[i][0], cm_s[i][1], a.getZ());
            }
        } else {
            if (Error ==1) System.err.println("Some unexpected situation during multicenter arrangement");
        }
    }
    
    /**
     * Rotates f around o in n equal steps (a full turn) and returns the step with the smallest distance.
     */
    static int rotateToMinDist(MoleculeGraph f, DPoint3 o, int n, IntVector mcsgIdx, IntVector cIdx, CTransform3D T,
                               MoleculeGraph fixed, Molecule m) {
        int min_angle = 0;
        double dist_min = Double.MAX_VALUE;
        // T arrives still holding the caller's translation, so clearing it first makes each step a
        // pure rotation about o. After n steps the fragment is back at its starting orientation,
        // and ties keep the earliest step.
        T.setIdentity();
        T.setRotation(0.0, 0.0, 1.0, 2.0*Math.PI/n); // rotation around center
        T.setRotationCenter(o);
        for (int i =0; i < n; i++) {
            f.transform(T); // multiple rotation
            double d = getDist(mcsgIdx, m, cIdx, fixed);
            if (d < dist_min) {
                dist_min = d;
                min_angle = i;
            }
        }
        return min_angle;
    }

    /**
     * Arrange fragments containing central atoms connected by multicenter Sgroup around the fixed fragment
     */
    static void arrangeCentralAtomFragsAround(CGraph[] f, MoleculeGraph s,  int fixedID, Molecule m, int[] fragsID) {
        CTransform3D T = new CTransform3D();
        // search for multicenter sgroups
        IntVector sgroupIdx = new IntVector();
        // Each multicenter sgroup index is recorded once, in sgroup order.
        for (int i = 0; i < m.getSgroupCount(); i++ ) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                int sgac = sg.getAtomCount();
                for (int j = 0; j < sgac; j++) {
                    MolAtom a = sg.getAtom(j);
                    int ix = m.indexOf(a);
                    // check if not already added
                    if (!sgroupIdx.contains(i)) {
                        sgroupIdx.add(i);
                    }
                }
            }
        }
        // add fragments containing central atom
        int sgl = sgroupIdx.size();
        int[] groups = new int[sgl];
        int[] groupc = new int[sgl+1]; // group count 1..
        int[] centralAtom = new int[sgl];
        int[] fragIdx = new int[sgl];
        int n = 0;
        for (int i = 0; i < sgl; i++) {
            MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(((Integer)sgroupIdx.get(i)).intValue());
            double[] cm = calcCM(mcsg);
            MolAtom ca = mcsg.getCentralAtom();
            int idx = m.indexOf(ca);
            centralAtom[i] = idx;
            int id_toFix = fragsID[idx];
            fragIdx[i] = id_toFix;
            MoleculeGraph fragTofix = (MoleculeGraph)f[id_toFix];
            
            increaseCoordBondLength(fragTofix, 0.5);
            // shift fragment on top of Sgroup
            T.setIdentity();
            T.setTranslation(cm[0] - ca.getX(), cm[1] - ca.getY(), 0.0);
            fragTofix.transform(T);
            // check if already connected to same central atom
            for (int j = 0; j < i; j++) {
                MolAtom a = m.getAtom(centralAtom[j]);
                double d2 = dist2(ca, a);
                // Central atoms whose dist2 is below 0.154 after the shift are treated as one
                // site, and the count goes to the earliest such entry.
                if (d2 < 0.154) {
                    groups[i] = groups[j];
                    groupc[j] ++;
                    break;
                }
            }
            // not connected to already placed central atom -> new group
            if (groups[i] == 0) {
                // groups uses 0 for unassigned, so group ids start at 1.
                groups[i] = ++n;
                groupc[i] ++;
            }
            
            // rotate if needed
            if (ca.getBondCount() > 0) { // only one ligand as we are next to mcsg
                double fi = calcNeededAngle(mcsg, cm);
                DPoint3 o = ca.getLocation();
                MolAtom l = (MolAtom)ca.getLigand(0); // only bond is connection to mcsg
                
                double fi_0 = o.angle2D(l.getX(), l.getY());
                T.setIdentity();
                T.setRotation(0.0, 0.0, 1.0, fi-fi_0);
                T.setRotationCenter(o);
                fragTofix.transform(T);
            }
                        
            // This marks the fragment node as fixed (z = 2) in s.
            s.getAtom(id_toFix).setZ(2.0); // set fixed
        }
        // arrange fragments connected by same central atom around it in steps of 45 degrees
        
        for (int i = 0; i < sgl; i++) {
            int count = groupc[i];
            if (count > 1) {
                int g = groups[i];
                double dfi = 0.0;
                if (count % 2 == 1) {
                    n = 1;
                } else {
                    n = 0;
                    dfi = Math.PI/8.0;
                }
                    
                //find fragments connected by same central atom
                for (int j = i; j < sgl; j++) {
                    if (g == groups[j]) {
                        MolAtom a = m.getAtom(centralAtom[j]);
                        DPoint3 o = a.getLocation();
                        MolAtom l = (MolAtom)a.getLigand(0);
                        MoleculeGraph fragTofix = (MoleculeGraph)f[fragIdx[j]];
                        // shift a quarter of the way towards the ligand
                        T.setIdentity();
                        T.setTranslation((l.getX() - a.getX())/4.0 , (l.getY() - a.getY())/4.0, 0.0);
                        fragTofix.transform(T);
                        // Members alternate between the two sides of the ligand direction. With an
                        // odd count n starts at 1, giving 0, +45, -45, +90 degrees and so on. With
                        // an even count n starts at 0 and the extra 22.5 degrees gives +22.5,
                        // -22.5, +67.5, -67.5, so the fan stays symmetric.
                        int pm = (n%2 == 0) ? 1: -1;
                        T.setRotation(0.0, 0.0, 1.0,  pm*(n/2)* Math.PI/4.0 + pm*dfi);
                        T.setRotationCenter(o);
                        fragTofix.transform(T);
                        // Clearing the count stops later passes of the outer loop from laying out
                        // this group again.
                        groupc[j] = 0; // done
                        n++;
                    }
                }
            }
            groupc[i] = 0;
        }
        
        // realign fragments attached by more than one multicenter group
        for (int i = 0; i <sgl; i++) {
            int fid = fragIdx[i];
            boolean fragHasMoreConnection = false;
            // Only later entries are searched, so a fragment with k connections is realigned k-1
            // times.
            for (int j = i + 1; j < sgl; j++)
                if(fragIdx[j] == fid) {
                    fragHasMoreConnection = true;
                    break;
                }
            // if fragment has more than one connection, fit the fixed fragment to it, then restore the fixed fragment's position
            if (fragHasMoreConnection) {
                MoleculeGraph attached = (MoleculeGraph)f[fid];
                MoleculeGraph fixed = (MoleculeGraph)f[fixedID];
                MolAtom a0 = fixed.getAtom(0);
                MolAtom a1 = (fixed.getNodeCount() > 1) ? fixed.getAtom(1): null;
                            
                DPoint3 p0 = a0.getLocation();
                DPoint3 p1 = (a1 !=null) ? a1.getLocation() : null;
                //fix mc sg fragment
                fixMcSgFrag(fixedID, fid, f, m, fragsID);
                // shift to have same position
                T.setIdentity();
                T.setTranslation(a0.getX() - p0.x, a0.getY() - p0.y, 0.0);
                fixed.transform(T);
                attached.transform(T);
                // rotate back to the original orientation
                
                if (a1 != null) {
                    double fi = p0.angle2D(p1.x, p1.y)-p0.angle2D(a1.getX(), a1.getY());
                    T.setRotation(0.0, 0.0, 1.0, fi);
                    T.setRotationCenter(p0);
                    fixed.transform(T);
                    attached.transform(T);
                }
                
            }
        }
                    
            
    }

    /**
     * calculate needed angle to rotate around central atom of mcsg next to cm
     */
    static double calcNeededAngle(MulticenterSgroup m, double[] cm) {
        int ac = m.getAtomCount();
        double[] cm2;
        int n = 0;
        // With fewer than three sgroup atoms, the reference point is the mean of their neighbours
        // outside the group, and the angle runs from that point toward cm. Otherwise it is the
        // mean of the group atoms that have two in-group neighbours, and the angle runs from cm
        // toward it.
        if (ac < 3) {// calculate cm using the neighbours outside the group
            cm2 = new double[2];
            for (int j = 0; j < m.getAtomCount(); j++) {
                MolAtom a = m.getAtom(j);
                for (int i = 0; i< a.getEdgeCount(); i++) {
                    MolAtom l = (MolAtom)a.getLigand(i);
                    if (m.hasAtom(l)) // skip atoms of the group
                        continue;
                    cm2[0] += l.getX();
                    cm2[1] += l.getY();
                    n++;
                }
            }                
            cm2[0] /= n;
            cm2[1] /= n;
            if (dist2(cm, cm2) < 0.077) { // cm is already positioned 
                return 0.0;
            }
            DPoint3 o =  new DPoint3(cm2[0], cm2[1], 0.0);
            double fi = o.angle2D(cm[0], cm[1]);
            return fi;
        }
        cm2 = new double[2];
        n = 0;
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            // count neighbours inside the group (at most 2)
            int nn = 0;
            // Counting stops at two, which is enough to tell whether the atom has at least two
            // neighbours in the group.
            for (int j = 0; j<  a.getEdgeCount() && nn < 2; j++)
                if (m.hasAtom((MolAtom)a.getLigand(j)))
                    nn++;
            
            if (nn > 1) {
                n++;
                cm2[0] += a.getX();
                cm2[1] += a.getY(); 
            }
        }
        
        cm2[0] /= n;
        cm2[1] /= n;
        if (dist2(cm, cm2) < 0.077) { // cm is already positioned 
            return 0.0;
        }

        DPoint3 o =  new DPoint3(cm[0], cm[1], 0.0);
        return o.angle2D(cm2[0], cm2[1]); 
    }
    
    /**
     * This is the mean slope of the lines from atom 0 to each other atom, so (0,0) and (2,1) give
     * 0.5. It needs at least two atoms.
     */
    static double slope(MolAtom[] a) {
        double s = 0.0;
        int l = a.length;
        double x0 = a[0].getX();
        double y0 = a[0].getY();
        for (int i = 1; i < l; i++)
            s += (a[i].getY() - y0)/(a[i].getX() - x0);
        s/=(l-1);
        return s;
    }

   
    /**
     * This sums the squared distances from each attachment atom to every atom of its sgroup,
     * reading mcsgIdx and cIdx pairwise.
     */
    static double getDist(IntVector mcsgIdx, Molecule m, IntVector cIdx, MoleculeGraph fixedFrag) {
        double d = 0.0, dx, dy;
        MolAtom a;
        MulticenterSgroup mcsg;
        for( int i=0; i < mcsgIdx.size(); i++) {
            a = fixedFrag.getAtom(((Integer)cIdx.get(i)).intValue());
            double x = a.getX();
            double y = a.getY();
            int idx = ((Integer)mcsgIdx.get(i)).intValue();
            mcsg = (MulticenterSgroup)m.getSgroup(idx);
            for( int j = 0; j < mcsg.getAtomCount(); j++ ) {
                a = mcsg.getAtom(j);
                dx = (x - a.getX());
                dy = (y - a.getY());
                d += dx * dx + dy * dy;
            }
        }
        return d;
    }

    /**
     * Index of the multicenter Sgroup of an atom if that Sgroup lies in the given fragment, -1 otherwise
     */
    static int connectToFrag(MolAtom a, int id,  Molecule m, int[] fragsID) {
        // The fragment is judged by the sgroup's first atom only.
        MulticenterSgroup mcsg = m.findContainingMulticenterSgroup(a);
        MolAtom sa = mcsg.getAtom(0);
        int idx = m.indexOf(sa);
        if (fragsID[idx]  == id)  //connected via mcsg
            return m.indexOf(mcsg);
        else
            return -1;
    }

    /**
     * Lengthen the bonds of multicenter attachment atoms by factor f, keeping the center in place
     */
    static void increaseCoordBondLength(MoleculeGraph m, double f) {
        DPoint3 c = m.calcCenter();
        CTransform3D T = new CTransform3D();
        MolBond b;
        MolAtom a1, a2;
        int bc = m.getBondCount();
        for (int i = bc - 1; i >=0; i--) {
            b = m.getBond(i);
            a1 = (MolAtom)b.getNode1();
            a2 = (MolAtom)b.getNode2();
            // Only the atno 118 end moves, by f times the bond vector, so f = 0.5 turns a bond of
            // length 1.0 into 1.5. If both ends are atno 118, only node 1 moves.
            if (a1.getAtno() == 118) {
                T.setTranslation((a1.getX() - a2.getX())*f, (a1.getY() - a2.getY())*f, 0.0);
                a1.transform(T, false);
            } else if (a2.getAtno() == 118) {
                T.setTranslation((a2.getX() - a1.getX())*f, (a2.getY() - a1.getY())*f, 0.0);
                a2.transform(T, false);
            }
        }
        // Shifting back by the change in calcCenter keeps the graph's centre where it was.
        DPoint3 c_new = m.calcCenter();
        T.setTranslation(c.x - c_new.x, c.y - c_new.y, 0.0);
        m.transform(  T );
    }

    static double[] calcCM(BitSet s, MoleculeGraph m) {
        double[] cm = new double[2];
        // BitSet.length() is one past the highest set bit, so every set bit is visited.
        int l = s.length();
        MolAtom a;
        int n = 0;
        for (int i = 0; i< l; i++)
            if (s.get(i)) {
                a = m.getAtom(i);
                cm[0] += a.getX();
                cm[1] += a.getY();
                n++;
            }
        cm[0] /= n;
        cm[1] /= n;
        return cm;
    }

    static double[] calcCM(Sgroup s) {
        double[] cm = new double[2];
        MolAtom a;
        int l = s.getAtomCount();
        for (int i = 0; i< l; i++) {
            a = s.getAtom(i);
            cm[0] += a.getX();
            cm[1] += a.getY();
        }
        cm[0] /= l;
        cm[1] /= l;
        return cm;
    }

    static double[] calcCM(double[] c) {
        double[] cm = new double[2];
        // c holds interleaved x, y pairs; the loop walks backwards and the inner --i consumes the
        // x. For example, {1, 2, 3, 4} gives (2, 3).
        for (int i = c.length - 1; i >=0; i--)
            {
                cm[1] += c[i];
                cm[0] += c[--i];

            }
        cm[0] /= (c.length/2);
        cm[1] /=(c.length/2);
        return cm;
    }

    static boolean setParityFromFlags(MoleculeGraph m, boolean useActualWedges) {
        int ac = m.getAtomCount();
        int[] p = null;
        // For an expandable Molecule the array is sized to the expanded clone's atom count. Only
        // the first ac entries are filled from the flags and the rest stay 0.
        if (m instanceof Molecule && ((Molecule)m).isExpandable(0)) {
            Molecule molecule = (Molecule)m;
            Molecule molc = (Molecule)molecule.clone();
            molc.expandSgroups(8);
            p = new int[molc.getAtomCount()];
        } else {
            p = new int[ac];
        }

        
        for (int i = 0; i < ac; i++) {
            // Only the 0x70 bits of each atom's flags are passed on as parity.
            p[i] = m.getAtom(i).getFlags() & PARITY_MASK;
        }
        return m.setParity(p, useActualWedges);
    }
    
    static boolean hasBondBetween(MolAtom a1, MolAtom a2) {
        int l = a1.getBondCount();
        for (int i = 0; i < l; i++)
            if((MolAtom)a1.getLigand(i) == a2)
                return true;
        return false;
    }
  
    
    static int[] hasCoincidence(MoleculeGraph m, int[] atomFlags, int[][] d, int[][] pred, int[] fragID,
                         double distLimit2) {
        int[] coll = new int[2];
        if (coincidingAtoms(-1, m, fragID, distLimit2, coll)) {
            int i = coll[0];
            int j = coll[1];
            int pathL = d[i][j];
            int[] path = new int[pathL + 1];
            // The path holds d[i][j] + 1 atom indices from i to j, built from the predecessor
            // table.
            getPath(i, j, path, pred);
            return path;
        } else if (coincidingBonds(-1, m, fragID, distLimit2, coll)) {
            MolBond b1 = m.getBond(coll[0]);
            int[] n = new int[4];
            n[0] = m.indexOf(b1.getNode1());
            n[1] = m.indexOf(b1.getNode2());
            
            MolBond b2 = m.getBond(coll[1]);
            n[2] = m.indexOf(b2.getNode1());
            n[3] = m.indexOf(b2.getNode2());

            int idx1 = -1;
            int idx2 = -1;
            int pathL = -1;
            // Of the four endpoint pairs of the two bonds, the pair farthest apart in d is used
            // for the returned path.
            for (int i = 0; i <2; i++)
                for (int j = 2; j<4; j++) {
                    if (d[n[i]][n[j]] > pathL) {
                        pathL = d[n[i]][n[j]];
                        idx1 = n[i];
                        idx2 = n[j];
                    }
                }
            int[] path = new int[pathL + 1];
            getPath(idx1, idx2, path,pred);
            return path;
        }
        // null means nothing coincides.
        return null;
    }

    static boolean checkCoincidence(int s, int e, int fixed, IntVector startIndexes, int[] fragID, int[] atomFlags,  
                             MoleculeGraph m, double coll_dist_sq) {
        boolean c = false;
        int id = -1;
        for (int i = s; i < e; i++) {
            // startIndexes is read in pairs: the first entry must equal fixed, and the second is
            // an atom whose fragment is checked. The ++i below makes each iteration consume one
            // pair, and the scan ends at the first pair that does not start with fixed.
            if (c || fixed !=  ((Integer)startIndexes.get(i)).intValue()) // stop if collision
                return c;
            id = fragID[((Integer)startIndexes.get(++i)).intValue()];
            c |= coincidingAtoms(id, m, fragID, coll_dist_sq, null);
            if (c) return true;
            c |= coincidingBonds(id, m, fragID, coll_dist_sq, null);
            if (c) return true;
        }
        return c;
    }

    static boolean checkCoincidence(BitSet s, BitSet b, int[] fragID,  
                             MoleculeGraph m, double coll_dist_sq) {
        int id = -1;
        // s holds atom indices and b holds bond indices, and the first hit returns true.
        for (int i = s.nextSetBit(0); i >=0; i = s.nextSetBit(i+1)) {
            if (atomCoincidence(i, m, fragID, coll_dist_sq, null))
                return true;
        }
        for (int i = b.nextSetBit(0); i >=0; i = b.nextSetBit(i+1)) {
            if (bondCoincidence(i, m, fragID, coll_dist_sq, null))
                return true;
        }
        return false;
    }





    /**
     * The first bond's atoms must be fixed (Z==2), and the second bond's atoms are checked the
     * same way. Pairs sharing an atom are ignored. A fid of -1 scans every bond. cb receives the
     * indices of the first offending pair.
     */
    static boolean coincidingBonds(int fid, MoleculeGraph m, int[] fragID, double distLimit2, int[] cb) {
        int bc = m.getBondCount();
        int id1 = -1;
        for(int i=0;i<bc;i++) {
            MolBond b1 = m.getBond(i);
            MolAtom a1_1 = b1.getAtom1();
            int idx1 = m.indexOf(a1_1);
            MolAtom a1_2 = b1.getAtom2();
            int idx2 = m.indexOf(a1_2);
            // fid1 is -1 for a bond spanning two fragments, so such bonds are never skipped by the
            // same-fragment test.
            int fid1 = (fragID[idx1] == fragID[idx2]) ? fragID[idx1] : -1;
            if (fid == -1 || fragID[idx1] == fid || fragID[idx2] == fid) {
                if (a1_1.getZ() == 2 && a1_2.getZ() == 2) {
                    for(int j=0;j<bc;j++) {
                        MolBond b2 = m.getBond(j);
                        MolAtom a2_1 = b2.getAtom1();
                        int idx3 = m.indexOf(a2_1);
                        MolAtom a2_2 = b2.getAtom2();
                        int idx4 = m.indexOf(a2_2);
                        int fid2 = (fragID[idx3] == fragID[idx4]) ? fragID[idx3] : -1;
                        if (idx1 != idx3 && idx1 != idx4 && idx2 != idx3 && idx2 != idx4 && a2_1.getZ() == 2 && a2_2.getZ() == 2) {
				            boolean common3FragId = common3(fragID[idx1],fragID[idx2],fragID[idx3],fragID[idx4]);
				            // Pairs lying wholly inside one fragment are skipped; only crossings
				            // or closeness across fragments count.
				            if ((fid1 != -1 && fid1 == fid2)) continue;
                            if (crossing(b1,b2) || (!common3FragId && calcDist(b1,b2)<distLimit2)) {
                                if (cb != null) {
                                    cb[0] = i;
                                    cb[1] = j;
                                }
                                return true;
                            }

                        }
                    }
                }
            }
        }
        return false;

    }

    /**
     * This is the same test as coincidingBonds, run for the single bond idx against all others.
     * The atoms of idx are not checked for Z==2.
     */
    static boolean bondCoincidence(int idx, MoleculeGraph m, int[] fragID, double distLimit2, int[] cb) {
        int bc = m.getBondCount();
        MolBond b1 = m.getBond(idx);
        MolAtom a1_1 = b1.getAtom1();
        int idx1 = m.indexOf(a1_1);
        MolAtom a1_2 = b1.getAtom2();
        int idx2 = m.indexOf(a1_2);
        int fid1 = (fragID[idx1] == fragID[idx2]) ? fragID[idx1] : -1;
        for(int i=0;i<bc;i++) {

            MolBond b2 = m.getBond(i);
            MolAtom a2_1 = b2.getAtom1();
            int idx3 = m.indexOf(a2_1);
            MolAtom a2_2 = b2.getAtom2();
            int idx4 = m.indexOf(a2_2);
            int fid2 = (fragID[idx3] == fragID[idx4]) ? fragID[idx3] : -1;
            if (idx1 != idx3 && idx1 != idx4 && idx2 != idx3 && idx2 != idx4 && a2_1.getZ() == 2 && a2_2.getZ() == 2) {
                boolean common3FragId = common3(fragID[idx1],fragID[idx2],fragID[idx3],fragID[idx4]);
                if ((fid1 != -1 && fid1 == fid2)) continue;
                if (crossing(b1,b2) || (!common3FragId && calcDist(b1,b2)<distLimit2)) {
                    if (cb != null) {
                        cb[0] = idx;
                        cb[1] = i;
                    }
                    return true;
                }
            }

        }

        return false;

    }

    /**
     * Bonds sharing an atom with bond are excluded, and that includes bond itself.
     */
    static boolean bondCross(MolBond bond, MoleculeGraph m) {
        int bc = m.getBondCount();
        for(int i=0;i<bc;i++) {
            MolBond b = m.getBond(i);
            if (!hasCommonAtom(b,bond) && Clean2D.crossing(b,bond))
                return true;
        }

        return false;
    }

    /**
     * Atoms are compared by identity, not by position.
     */
    public static boolean hasCommonAtom(CEdge e1, CEdge e2) {
        CNode n1 = e1.getNode1();
        CNode n2 = e1.getNode2();
        CNode n3 = e2.getNode1();
        CNode n4 = e2.getNode2();
        if (n1 != n3 && n1 != n4 && n2 != n3 && n2 != n4) return false;
        return true;
    }

    public static boolean coincidingAtoms(int fid, MoleculeGraph m, int[] fragID, double distLimit2, int[] ca) {
        int ac = m.getAtomCount();
        int id1 = -1;
        for(int i=0;i<ac;i++) {
            MolAtom a1 = m.getAtom(i);
            // This groups as (fragID present and fragment equal to fid) or fid == -1. id1 is
            // assigned whenever fragID is non-null.
            if ((fragID != null) && ((id1 = fragID[i]) == fid) || (fid == -1)) {
                if (a1.getZ() == 2) {
                    for(int j=0;j<ac;j++) {
                        MolAtom a2 = m.getAtom(j);
                        if (a2.getZ() == 2 && (fragID == null || fragID[j] != id1)) {
                            double d2 = dist2(a1,a2);
                            if (d2<distLimit2) {
                                if (ca != null) {
                                    ca[0] = i;
                                    ca[1] = j;
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * This checks atoms of fragment fid against each other, regardless of Z. fragID must be
     * non-null.
     */
    static boolean coincidingAtoms(int fid, MoleculeGraph m, int[] fragID, double distLimit2) {
        int ac = m.getAtomCount();
        int id1 = -1;
        for(int i=0;i<ac;i++) {
            MolAtom a1 = m.getAtom(i);
            if (((id1 = fragID[i]) == fid)) {
                for(int j=0;j<ac;j++) {
                    MolAtom a2 = m.getAtom(j);
                    if (i != j && fragID[j] == id1) {

                        double d2 = dist2(a1,a2);
                        if (d2 < distLimit2) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    /**
     * fragID is read before the loop, so it must be non-null. idx is compared only with fixed
     * atoms of other fragments.
     */
    static boolean atomCoincidence(int idx, MoleculeGraph m, int[] fragID, double distLimit2, int[] ca) {

        int ac = m.getAtomCount();
        MolAtom a1 = m.getAtom(idx);
        int id1 = fragID[idx];

        for(int i=0;i<ac;i++) {

            MolAtom a2 = m.getAtom(i);
            if (i != idx && a2.getZ() == 2 && (fragID == null || fragID[i] != id1)) {
                double d2 = dist2(a1,a2);

                if (d2<distLimit2) {
                    if (ca != null) {
                        ca[0] = idx;
                        ca[1] = i;
                    }
                    return true;
                }
            }
        }


        return false;
    }


    /**
     * This returns the sum of 1/d² over unordered pairs of fixed atoms. Two atoms at distance 1
     * add 1, and coinciding atoms add about 15.18 after the clamp.
     */
    static double getDistanceSqSumms(MoleculeGraph m, int[] atomFlags) {

        int ac = m.getAtomCount();
        double sum=0;
        for(int i=0;i<ac;i++) {
            MolAtom a1 = m.getAtom(i);

            if (a1.getZ() == 2) {
                double x1 = a1.getX();
                double y1 = a1.getY();
                for(int j=i+1;j<ac;j++) {
                    MolAtom a2 = m.getAtom(j);
                    if (a2.getZ() == 2) {
                        double xd = x1-a2.getX();
                        double yd = y1-a2.getY();

                        double d = xd*xd + yd*yd ;
                        // clamp very small distances so the sum stays bounded
                        if (d<0.06587777777777777) {
                            d = 0.06587777777777777;

                        }
                        sum = sum + 1.0/d;

                    }
                }
            }
        }

        return sum;
    }

    /**
     * Every bond's squared length must lie within t² of 2.3716. For example, t=0.5 accepts squared
     * lengths from 2.1216 to 2.6216.
     */
    static boolean bondLengthAcceptable(double t, MoleculeGraph m) {
        double t2 = t*t;
        for(int i=m.getBondCount()-1;i>=0;i--) {
            MolBond b = m.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            if (Math.abs(Clean2D.dist2(a1,a2) - 2.3716)> t2) return false;
        }
        return true;
    }

    static void changeInternalAngleAtFixed(int idx,
                                           int[] flags, int[] fragID, double[][] intang,
                                           int[][] ctab, int[][] btab, BitSet s, MoleculeGraph m) {
        setFragmentTo(1, s, m);

        changeInternalAngleAtFixed(idx, flags, fragID, intang, ctab, btab, m);
    }

    /**
     * There are three cases. If idx has flag bit 1 and the ring test passes, the whole fragment is
     * mirrored and its internal angles are negated. Otherwise, with bit 8, bit-8 non-fixed
     * neighbours in the same fragment are flipped. Finally, idx's own angles are flipped when it
     * has fewer than 4 neighbours; from 4 on, the non-fixed ligands are cyclically shifted
     * relative to a fixed one.
     */
    static void changeInternalAngleAtFixed(
            int idx,
            int[] atomFlags, int[] fragID, double[][] intang,
            int[][] ctab, int[][] btab, MoleculeGraph m)
    {
        int[] an = ctab[idx];
        int anl = an.length;
        int f = atomFlags[idx];
        int id = fragID[idx];
        int from,ac;
        MolAtom a;
        int l;
        int fixedb,fixeda,nonf,nf;
        int[] nonfixedb,nonfixeda;
        double intangf[];

        if ((f & 1) != 0 && hasNonfixedRingAtom(idx,id,an,atomFlags,fragID,m)) {
            from=-1;
            // The scan runs from the last neighbour and stops at the first fixed one. The mirror
            // line therefore passes through idx and the highest-positioned fixed neighbour.
            for(int i=an.length-1;i>=0 && (from<0);i--) {
                l = an[i];
                a = m.getAtom(l);
                if (a.getZ() == 2) from=l;
            }

            if (from == -1) {
                if (Error == 1)
                    System.err.println("No from atom found for ring flip");

                return;
            }

            ac = ctab.length;
            boolean[] done = new boolean[ac];
            for(int i=0;i<ac;i++) {
                if (fragID[i] == id) {

                    flipInternalAngle(i,ctab[i],btab,intang);
                    if (m.getAtom(i).getZ()!= 2)
                        recursiveIntangChange(i,intang,ctab,btab,atomFlags,done);
                }
            }

            // Coordinates are mirrored after the angles are flipped, so both describe the same
            // geometry.
            flipCoordinatesWithId(idx, from, id,fragID,m);
            return;
        }
        if ((f&8)!=0) {
            for(int i=0;i<anl;i++) {
                l = an[i];
                a = m.getAtom(l);
                if (a.getZ() != 2) {
                    if (id == fragID[l] && (atomFlags[l] & 8) !=0) flipInternalAngle(l, ctab[l], btab, intang);
                }
            }
        }

        if (anl < 4)
            flipInternalAngle(idx,an,btab,intang);
        else {
            // Only the last fixed neighbour found becomes the reference, since fixedb and fixeda
            // are overwritten on each hit. The arrays are sized from fixedLigandCount, so the
            // number of neighbours with Z != 2 must not exceed nonf.
            nonf = anl - fixedLigandCount(m.getAtom(idx));
            fixeda = fixedb = 0;
            nonfixedb = new int[nonf];
            nonfixeda = new int[nonf];

            intangf=new double[nonf];
            nf = 0;
            for(int i=0;i<anl;i++) {
                l = an[i];
                if (m.getAtom(l).getZ() == 2){
                    fixedb = btab[idx][l];
                    fixeda = l;
                } else {

                    nonfixedb[nf]=btab[idx][l];
                    nonfixeda[nf]=l;
                    nf++;
                }
            }

            // The angles are copied first because the shift below writes into the same intang row
            // it reads from.
            for(int i=0;i<nf;i++) intangf[i] = intang[fixedb][nonfixedb[i]];

            // rotate the angles of the non-fixed ligands by one position
            for(int i=0;i<nf;i++) {
                intang[fixedb][nonfixedb[(i+1)%nf]]=intangf[i];
            }
            resolveIntAngFromReference(fixeda,idx,btab,an,intang);

        }
    }


    /**
     * This is a depth-first walk over ligands without flag bit 1. done stops ring cycles from
     * being revisited, and the recursion depth can grow to the length of such a chain.
     */
    static void recursiveIntangChange(int idx, double[][] intang, int[][] ctab, int[][] btab, int[] atomFlags, boolean[] done) {
        done[idx] = true;
        int[] an = ctab[idx];
        int ac = an.length;

        for(int i=0;i<ac;i++) {
            int lig = an[i];
            if (!done[lig] && (atomFlags[lig] & 1)==0) {
                flipInternalAngle(lig,ctab[lig],btab,intang);

                recursiveIntangChange(lig,intang,ctab,btab,atomFlags,done);
            }
        }

    }


    /**
     * This negates the angle between every pair of neighbours of idx. It stores -fi at [b0][b1]
     * and fi at [b1][b0], so a matrix that was antisymmetric stays antisymmetric. For example,
     * fi=0.5 gives -0.5 and 0.5.
     */
    static void flipInternalAngle(int idx, int[] an, int[][] btab, double[][] intang) {
        int b0,b1,ac;
        double fi;

        ac=an.length;

        for(int i=0;i<ac;i++) {

            b0 = btab[an[i]][idx];
            for(int j=i+1;j<ac;j++) {
                b1 = btab[an[j]][idx];
                fi = intang[b0][b1];
                intang[b0][b1] = -fi;
                intang[b1][b0] = fi;
            }
        }
    }

    static void flipCoordinatesWithId(int i1, int i2, int id, int[] fragID, MoleculeGraph m) {
        MolAtom a1 = m.getAtom(i1);
        MolAtom a2 = m.getAtom(i2);


        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        flipCoordinatesWithId(p1,p2,id,fragID,m);
    }


    /**
     * Rotating by π about an in-plane axis along p1−p2, centred at p1, mirrors the fragment's 2D
     * coordinates across that line. The Z value is reset afterwards because it carries the fixed
     * marker: fixed atoms keep 2, and every other moved atom becomes 1.
     */
    static void flipCoordinatesWithId(DPoint3 p1, DPoint3 p2, int id, int[] fragID, MoleculeGraph m) {


        CTransform3D T = new CTransform3D();
        T.setRotation(p1.x-p2.x,p1.y-p2.y,0,Math.PI);

        T.setRotationCenter(p1);
        int lid;
        MolAtom a;

        for(int i = m.getAtomCount()-1; i >= 0; i--) {
            lid = fragID[i];

            if (lid == id) {
                a = m.getAtom(i);
                boolean fixed = a.getZ() == 2;
                a.transform(T,false);
                if (fixed) a.setZ(2);else a.setZ(1);
            }
        }
    }



    /**
     * The work is done on the graph union, and the result is a new clone. Optional explicit
     * hydrogens, mock bonds and fixed-atom marks are added to it here.
     */
    MoleculeGraph cloneAndInitialize(MoleculeGraph m) {
        MoleculeGraph umol = m.getGraphUnion();

        if (addHydrogensToChiralAtoms) {
            int[][] ctab = umol.getCtab();
            int l = ctab.length;
            int[] c = new int[l];

            // Chirality is read for all atoms before any hydrogen is added. l stays the original
            // atom count, so added hydrogens are never visited.
            for(int i=0;i<l;i++)
                c[i] = umol.getChirality(i);
            for(int i=0;i<l;i++)
                if (c[i] == 128 || c[i] == 256) {
                    MolAtom center = umol.getAtom(i);
                    if (center.getImplicitHcount() > 0) {
                        boolean terminalLigand = false;
                        int[] an = ctab[i];
                        for(int j=0; j<an.length; j++) {
                            int ligandIdx = an[j];
                            // A centre with a terminal ligand gets no extra hydrogen.
                            if (ctab[ligandIdx].length == 1) {
                                terminalLigand = true;
                                break;
                            }
                        }
                        if (!terminalLigand) {
                            MolAtom H = new MolAtom(1);
                            umol.add(H);
                            umol.add(new MolBond(center, H, MolBond.SINGLE));
                        }
                    }
                }
        }

        MoleculeGraph mol = new MoleculeGraph();

        umol.clonecopy(mol);




        // Atom maps are cleared before the fixed atoms get their 1<<9 (512) mark below; doing it
        // the other way round would wipe the marks.
        for(int i=mol.getAtomCount()-1;i>=0;i--) {
            MolAtom a = mol.getAtom(i);
            a.setAtomMap(0);

        }

        // electron flow arrows are represented by mock bonds so that their ends stay close
        MDocument mrvDoc = m.getDocument();
        if (mrvDoc != null) {
            final int objCount = mrvDoc.getObjectCount();
            for (int i = 0; i < objCount; i++) {
                MObject obj = mrvDoc.getObject(i);
                if (obj instanceof MEFlow) {
                    MEFlow eflow = (MEFlow)obj;
                    Object sink = eflow.getMolObject(1);
                    if (sink instanceof MolAtom[]) {
                        MolAtom[] sinkAtoms = (MolAtom[])sink;
                        // Document atoms are mapped into the clone through their index in umol.
                        // This relies on the clone keeping umol's atom order.
                        MolAtom sink1 = mol.getAtom(umol.indexOf(sinkAtoms[0]));

                        MolAtom sink2 = mol.getAtom(umol.indexOf(sinkAtoms[1]));
                        // Mock bonds are created with order 0.
                        MolBond mockBond = new MolBond(sink1, sink2, 0);
                        mol.add(mockBond);
                    } else if (sink instanceof MolAtom) {
                        MolAtom sinkAtom = (MolAtom)sink;
                        MolAtom sink1 = mol.getAtom(umol.indexOf(sinkAtom));
                        Object source = eflow.getMolObject(0);
                        if (source instanceof MolAtom) {
                            MolAtom sourceAtom = (MolAtom)source;
                            MolAtom source1 = mol.getAtom(umol.indexOf(sourceAtom));
                            MolBond mockBond = new MolBond(source1, sink1, 0);
                            mol.add(mockBond);
                        }
                    }
                }
            }
        }

        mol.getAtomCount();


        if (partialCleanForMolecules) {
            // fixedAtoms must be non-null when partial cleaning is on. Its entries are atom
            // indices into the clone.
            int fixedl = fixedAtoms.length;
            for(int i=0;i<fixedl;i++) {
                MolAtom a = mol.getAtom(fixedAtoms[i]);
                a.setAtomMap(1<<9);
            }
        }





        return mol;
    }




    /**
     * There are two passes. The first re-places the non-fixed terminal hydrogens around their
     * neighbour; a neighbour carrying several such hydrogens is re-placed once per hydrogen. The
     * second pushes apart any terminal hydrogen whose squared distance to another atom is below
     * 0.2635111111111111.
     */
    static void arrangeHydrogens(MoleculeGraph m, int[][] ctab, int[][] btab, double[][] intang,
                                 int[][] atomInRing, boolean[] isRingBond, int[][] cssr, BitSet[] ringBitset,
                                 PartialOptimization opt) {

        int ac = m.getAtomCount();

        for(int i=ac -1;i>=0;i--) {
            MolAtom a = m.getAtom(i);
            if (a.getBondCount()==1 && a.getAtno() == 1 && a.getZ() != 2) {
                int c = ctab[i][0];
                arrangeNonFixedHLigands(c,ctab,btab,m, intang, atomInRing, cssr, ringBitset, isRingBond);
            }
        }

        int[][] d = null;
        int[][] pred = null;

        for(int i=ac-1;i>=0;i--) {
            MolAtom a1 = m.getAtom(i);
            if (a1.getBondCount()==1 && a1.getAtno() == 1) {
                for(int j=ac-1;j>=0;j--) {
                    if (i != j) {
                        MolAtom a2 = m.getAtom(j);
                        double d2 = dist2(a1,a2);
                        if (d2 < 0.2635111111111111) {
                            // The ac×ac distance and predecessor matrices are built only once, and
                            // only when a clash is found.
                            if (d == null) {
                                pred = new int[ac][ac];
                                d = new int[ac][ac];
                                distanceMatrix(btab,d,pred);
                            }
                            // The path holds the d[i][j]+1 atoms on the shortest bond path between
                            // the two atoms.
                            int[] path = new int[d[i][j] + 1];
                            getPath(j, i, path, pred);
                            moveAwayAtom(i, j, ctab, btab, intang, m, path);

                        }


                    }
                }
            }
        }








    }



    /**
     * If no neighbour is fixed, the first neighbour is placed one desired bond length along +x
     * from idx and marked fixed (Z=2), so it can serve as the angle reference.
     */
    static void arrangeNonFixedHLigands(int idx, int[][] ctab, int[][] btab, MoleculeGraph m, double[][] intang,
            int[][] atomInRing, int[][] cssr, BitSet[] ringBitSet, boolean[] isRingBond) {
        int b0,b1,fromIdx;
        double fi;
        MolAtom a,a2;
        MolBond b;

        generateIntAngForLigands(idx,ctab,btab,m,intang,atomInRing,cssr,ringBitSet,null,true,isRingBond);

        int[] an = ctab[idx];



        fromIdx = getOneFixedAtom(idx,an,m);

        if ( fromIdx == -1 ) {
            a = m.getAtom(idx);
            fromIdx = an[0];
            a2= m.getAtom(fromIdx);
            b = m.getBond(btab[idx][fromIdx]);
            double l2 = m.getDesiredLength(b);

            a2.setXYZ(a.getX()+l2,a.getY(), 2);

        }



        b0 = btab[idx][fromIdx];

        for(int i=an.length-1;i>=0;i--) {
            int lidx=an[i];
            a = m.getAtom(lidx);
            if (lidx != fromIdx && a.getZ() != 2) {

                b1 = btab[idx][lidx];
                b = m.getBond(b1);
                fi = intang[b0][b1];

                setXY(m, m.getAtom(fromIdx), m.getAtom(idx), m.getAtom(lidx), b, fi, true,  0);


            }
        }
    }

    /**
     * path[0] is idx1 and path[l-1] is idx2. path must hold at least 3 atoms, and at least 4 when
     * idx2 is a hydrogen, because path[2] and path[l-3] are read. Each step turns an angle by π/9
     * (20°).
     */
    static void moveAwayAtom(int idx1, int idx2, int[][] ctab, int[][] btab, double[][] intang, MoleculeGraph m, int[] path) {
        double dfi = Math.PI/9;
        MolAtom a1 = m.getAtom(idx1);
        int[] an;
        int c1,ref1,c2,ref2;
        int l = path.length;
        double newfi1;
        a1.setZ(0);
        c1 = path[1];
        ref1 = path[2];
        an = ctab[c1];
        int b0,b1;
        b0 = btab[ref1][c1];
        b1 = btab[c1][idx1];
        double fi1 = intang[b0][b1];
        newfi1 = fi1;
        // This moves the angle away from zero; for example, fi1=-1.0 becomes about -1.349.
        if (fi1<0)
            newfi1-=dfi;
        else
            newfi1+=dfi;



        setXY(m, m.getAtom(ref1), m.getAtom(c1), m.getAtom(idx1), m.getBond(b1), newfi1, true,  0);
        intang[b0][b1]=newfi1;
        resolveIntAngFromReference(ref1,c1,btab,an,intang);


        MolAtom a2 = m.getAtom(idx2);
        boolean idx2_isH = a2.getAtno() == 1;
        double dp,dm;
        if (idx2_isH) {
            a2.setZ(0);

            c2 = path[l-2];
            ref2 = path[l-3];
            an = ctab[c2];

            b0 = btab[ref2][c2];
            b1 = btab[c2][idx2];
            fi1 = intang[b0][b1];
            // try both rotation directions and keep the one giving the larger distance
            setXY(m, m.getAtom(ref2), m.getAtom(c2), m.getAtom(idx2), m.getBond(b1), fi1+dfi, true,  0);

            dp = dist2(a1,a2);
            // The minus direction is applied last, so when it wins no extra repositioning is
            // needed.
            setXY(m, m.getAtom(ref2), m.getAtom(c2), m.getAtom(idx2), m.getBond(b1), fi1-dfi, true,  0);
            intang[b0][b1]=fi1-dfi;

            dm = Clean2D.dist2(a1,a2);

            if (dp>dm) {
                setXY(m, m.getAtom(ref2), m.getAtom(c2), m.getAtom(idx2), m.getBond(b1), fi1+dfi, true,  0);
                intang[b0][b1]=fi1+dfi;
            }
            resolveIntAngFromReference(ref2,c2,btab,an,intang);






        }


        // If the atoms are still too close, idx1 is turned a further 20° in the positive
        // direction.
        double d2 = dist2(a1,a2);
        if (d2 < 0.2635111111111111) {
            a1.setZ(0);
            b0 = btab[ref1][c1];
            b1 = btab[c1][idx1];
            fi1 = intang[b0][b1];
            setXY(m, m.getAtom(ref1), m.getAtom(c1), m.getAtom(idx1), m.getBond(b1), fi1+dfi, true,  0);
            intang[b0][b1]=fi1+dfi;
            an = ctab[c1];
            resolveIntAngFromReference(ref1,c1,btab,an,intang);
        }
    }


    /**
     * Only x and y are used, because Z holds the fixed marker.
     */
    static double dist2(MolAtom a1, MolAtom a2) {
        double dx = a1.getX() - a2.getX();
        double dy = a1.getY() - a2.getY();
        return dx*dx+dy*dy;
    }

    static double dist2(double[] c1, double[] c2) {
        double dx = c1[0] - c2[0];
        double dy = c1[1] - c2[1];
        return dx*dx+dy*dy;
    }

    /**
     * This returns the first fixed atom, or -1 if there is none.
     */
    static int getFixedIdx(MoleculeGraph m) {
        int l = m.getAtomCount();

        for(int i=0;i<l;i++) {
            if (m.getAtom(i).getZ() == 2) return i;
        }

        return -1;

    }

    static BitSet getFixedIdxSet(MoleculeGraph m) {
        int l = m.getAtomCount();
        BitSet s = new BitSet(l);

        for(int i=0;i<l;i++) {
            if (m.getAtom(i).getZ() == 2) s.set(i);
        }

        return s;

    }


    // Atoms with atom map 512 become fixed (z = 2) and lose their map.
    static int[] getAndSetFixedIdxes(MoleculeGraph m) {
        int l = m.getAtomCount();
        int[] tmp = new int[l];
        int n = 0;
        for (int i = 0; i < l; ++i) {
            MolAtom a = m.getAtom(i);
            if (a.getAtomMap() == 512) {
                a.setZ(2);
                a.setAtomMap(0);
                tmp[n] = i;
                ++n;
            }
        }
        if (n < 1) {
            return null;
        }
        int[] f = new int[n];
        System.arraycopy(tmp, 0, f, 0, n);
        return f;
    }

    static int fixedLigandCount(MolAtom a) {
        int l = a.getBondCount();
        int n = 0;
        for (int i = 0; i < l; ++i) {
            if (((MolAtom)a.getLigand(i)).getZ() == 2) {
                ++n;
            }
        }
        return n;
    }

    static int getFragCount(MoleculeGraph m, int[] f) {
        // -1 means no fixed atoms or no components, never a count of zero.
        if (f == null) {
            return -1;
        }
        int[] compIds = m.findComponentIds(f);
        if (compIds.length == 0) {
            return -1;
        }
        BitSet s = new BitSet();
        for (int i = 0; i < compIds.length; ++i) {
            s.set(compIds[i]);
        }
        // Counts distinct component ids, so several fixed atoms in one component count once.
        return s.cardinality();
    }

    static boolean hasMulticentSGroup(BitSet s, Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); ++i) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                // With a null set, any multicenter S-group in the molecule is a match.
                if (s == null) {
                    return true;
                }
                int sgac = sg.getAtomCount();
                for (int j = 0; j < sgac; ++j) {
                    MolAtom a = sg.getAtom(j);
                    int idx = m.indexOf(a);
                    if (s.get(idx)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void setZToIntAngle(MoleculeGraph m, BitSet system, int[][] cssr) {
        for (int i = cssr.length-1; i >= 0; --i) {
            if (system.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length-1; j >= 0; --j) {
                    int idx = r[j];
                    // This overwrites z on every atom of the selected rings, fixed atoms included.
                    m.getAtom(idx).setZ(1);
                }
            }
        }
    }

    static boolean isAromatic(MolAtom a) {
        for (int i = a.getBondCount()-1; i >= 0; --i) {
            MolBond b = a.getBond(i);
            if (b.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    static boolean isHeavy(MolAtom a) {
        int n = a.getAtno();
        // False only for atomic numbers 5 to 8 and 14 to 16.
        return n < 5 || n > 8 && n < 14 || n > 16;
    }

    static boolean hasTerminal(int[] an, int[] flags) {
        for (int i = an.length-1; i >= 0; --i) {
            int idx = an[i];
            // Only the low six flag bits are compared.
            if ((flags[idx] & 0x3f) == 4) {
                return true;
            }
        }
        return false;
    }

    static void locateNonfixedLigand(IntVector startIndexes, int stepLimit, MoleculeGraph m, int[][] ctab, int[] atomFlags, int[] fragID, boolean partialClean) {
        int poss = 0;
        int sumPoss = 1;
        for (int i = ctab.length-1; i >= 0; --i) {
            MolAtom c = m.getAtom(i);
            if (c.getZ() == 2) {
                boolean fixedAdded = false;
                int[] an = ctab[i];
                for (int j = an.length-1; j >= 0; --j) {
                    int idx = an[j];
                    int f = atomFlags[idx];
                    MolAtom a = m.getAtom(idx);
                    if (a.getZ() != 2) {
                        if (!fixedAdded) {
                            // The fixed atom is added only once, before its first nonfixed
                            // neighbour.
                            poss = getNumberOfPossibilities(i, atomFlags, fragID, an, m, partialClean);
                            sumPoss = addToSumm(poss, -1, null, sumPoss);
                            // The running total is checked before each addition, so startIndexes
                            // keeps whatever was added before stepLimit was reached.
                            if (sumPoss >= stepLimit) {
                                return;
                            }
                            startIndexes.addElement(i);
                            fixedAdded = true;
                        }
                        // The whole flag value is compared here, unlike the 0x3f mask in
                        // hasTerminal.
                        if (f != 4) {
                            int[] anl = ctab[idx];
                            poss = getNumberOfPossibilities(idx, atomFlags, fragID, anl, m, partialClean);
                            sumPoss = addToSumm(poss, -1, null, sumPoss);
                            if (sumPoss >= stepLimit) {
                                return;
                            }
                            startIndexes.addElement(idx);
                        }
                    }
                }
            }
        }
    }

    static boolean hasNonfixedLigand(MoleculeGraph m, int[] an) {
        for (int i = an.length-1; i >= 0; --i) {
            MolAtom a = m.getAtom(an[i]);
            if (a.getZ() != 2) return true;
        }
        return false;
    }

    static boolean hasNonfixedRingAtom(int idx, int id, int[] an, int[] atomFlags, int[] fragID, MoleculeGraph m) {
        for (int i = an.length-1; i >= 0; --i) {
            int lig = an[i];
            int lid = fragID[lig];
            MolAtom a = m.getAtom(lig);
            // The ligand must have flag bit 0x1, share the given fragment id and not be fixed. idx
            // is not read.
            if ((atomFlags[lig]&0x1) != 0 && id == lid && a.getZ() != 2) {
                return true;
            }
        }
        return false;
    }

    static boolean fixedLigandID(int idx, int[] fragID, int[] an, MoleculeGraph m) {
        int id = fragID[idx];
        // An empty neighbour list returns true.
        for (int i = an.length-1; i >= 0; --i) {
            int l = an[i];
            if (fragID[l] == id && m.getAtom(l).getZ() != 2) {
                return false;
            }
        }
        return true;
    }

    static void fixFragment(int id, int[] fragID, int[] atomFlags, MoleculeGraph m) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            if (fragID[i] == id) {
                MolAtom a = m.getAtom(i);
                a.setZ(2);
                // Clears 0x800 on every fixed atom of the fragment.
                atomFlags[i] &= ~PARTIALLY_FIXED;
            }
        }
    }

    static void setFragmentTo(double value, int id, int[] fragID, int[] atomFlags, MoleculeGraph m, BitSet s) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            if (fragID[i] == id) {
                MolAtom a = m.getAtom(i);
                atomFlags[i] &= ~PARTIALLY_FIXED;
                // Only atoms whose z actually changes are recorded in s. Flag 0x800 is cleared for
                // all of them.
                if (a.getZ() != value) {
                    a.setZ(value);
                    if (s != null) s.set(i);
                }
            }
        }
    }

    static void setFragmentTo(double value, BitSet s, MoleculeGraph m) {
        for (int i = s.nextSetBit(0); i >= 0; i = s.nextSetBit(i+1)) {
            MolAtom a = m.getAtom(i);
            a.setZ(value);
        }
    }

    static int fragCount(int id, int[] fragID) {
        int l = fragID.length;
        int n = 0;
        for (int i = 0; i < l; ++i) {
            if (fragID[i] == id) {
                ++n;
            }
        }
        return n;
    }

    static void setZ(MoleculeGraph m, double n) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            m.getAtom(i).setZ(n);
        }
    }
    static void setZ(int[][] x, MoleculeGraph m, double n) {
        for (int i = x.length-1; i >= 0; --i)
            setZ(x[i], m, n);
    }

    static void setZ(int[] x, MoleculeGraph m, double n) {
        for (int i = x.length-1; i >= 0; --i) {
            MolAtom a = m.getAtom(x[i]);
            a.setZ(n);
        }
    }

    static void saveCoordinates(MoleculeGraph m, double[] c) {
        int ac = m.getAtomCount();
        int n;
        // The stride comes from the buffer size: an array of length 2*ac stores x, y per atom, and
        // 3*ac also stores z.
        int p = c.length/ac;
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            n = i * p;
            c[n] = a.getX();
            if (p > 1) {
                c[n+1] = a.getY();
            }
            if (p > 2) {
                c[n+2] = a.getZ();
            }
        }
    }

    static boolean restoreCoordinates(MoleculeGraph m, double[] d) {
        int ac = m.getAtomCount();
        if (d == null) {
            return false;
        }
        int n;
        int p = d.length/ac;
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            n = i * p;
            // Components the buffer lacks are restored as 0. A null buffer changes nothing and
            // returns false.
            a.setXYZ(d[n], p > 1 ? d[n+1] : 0, p > 2 ? d[n+2] : 0);
        }
        return true;
    }

    static int getFixedAtomCount(MoleculeGraph m) {
        int ac = m.getAtomCount();
        int n = 0;
        for (int i = 0; i < ac; ++i) {
            if (m.getAtom(i).getZ() == 2) {
                ++n;
            }
        }
        return n;
    }

    static boolean hasTrans(int[] x, MoleculeGraph m, int[][] btab) {
        int l = x.length;
        for (int i = 0; i < l; ++i) {
            int first = x[i];
            // The indexes wrap around, so x is walked as a cycle and every run of four consecutive
            // atoms is tested, including runs that cross the end of the array.
            int second = x[(i+1)%l];
            int third = x[(i+2)%l];
            int fourth = x[(i+3)%l];
            MolBond b = m.getBond(btab[second][third]);
            if (b.getType() == MolBond.DOUBLE) {
                // Only bonds whose 0x1C0 bits are exactly 0x40 or 0x80 are checked. A match needs
                // 0x40 after transformCT relative to the outer atoms.
                int s = b.getFlags()&CTUMASK;
                if (s == CIS || s == TRANS) {
                    MolAtom a1 = m.getAtom(first);
                    MolAtom a4 = m.getAtom(fourth);
                    s = b.transformCT(a1, a4, s);
                    if (s == TRANS) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static int getHypotheticalEdges(MolAtom a) {
        int bc = a.getBondCount();
        // An atom with exactly two bonds gives 2 when one bond has type 3 or 9 or both bonds have
        // type 2. Otherwise it gives 3 unless contractedSgroup holds. Any other atom gives its
        // bond count.
        if (bc == 2) {
            int dbc = 0;
            for (int i = 0; i < bc; ++i) {
                int t = a.getBond(i).getType();
                if (t == 3 || t== 9) {
                    return 2;
                }
                if (t == 2) {
                    ++dbc;
                }
            }
            if (dbc == bc) {
                return 2;
            }
        }
        if (bc == 2 && !contractedSgroup(a)) {
            return 3;
        }
        return bc;
    }

    static int getIdxWithFlag(int f, int[] atomFlags, int[] idxes) {
        int l = idxes.length;
        for (int i = 0; i < l; ++i) {
            // Every bit of f must be set. The first match in idxes order wins, and -1 means none.
            if ((atomFlags[idxes[i]] & f) == f) {
                return idxes[i];
            }
        }
        return -1;
    }

    static int[] convert(int[] an, int[] convTable) {
        int l = an.length;
        int[] idxes = new int[l];
        for (int i = 0; i < l; ++i) {
            idxes[i] = convTable[an[i]];
        }
        return idxes;
    }

    static int indexOf(Object[] r, Object a) {
        int rl = r.length;
        for (int i = 0; i < rl; ++i) {
            // Matches by identity, not equals.
            if (r[i] == a) {
                return i;
            }
        }
        return -1;
    }

    static int indexOf(int[] r, int a) {
        int rl = r.length;
        for (int i = 0; i < rl; ++i) {
            if (r[i] == a) {
                return i;
            }
        }
        return -1;
    }

    static boolean allContains(int[] a, int[] b) {
        int l = a.length;
        for (int i = 0; i < l; ++i) {
            // An empty array a is always contained, and duplicates in it are not counted.
            if (indexOf(b, a[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    static int numberOfSetBitUntil(BitSet s, int idx) {
        int n = 0;
        // Counts set bits strictly below idx, i.e. idx's rank in the set.
        for (int i = s.nextSetBit(0); 0 <= i && i < idx; i = s.nextSetBit(i+1)) {
            ++n;
        }
        return n;
    }

    static int getLargestIndex(double[] x) {
        // Double.MIN_VALUE is the smallest positive double, so zero or negative entries never win,
        // and an all non-positive array gives 0. Ties go to the highest index, e.g. {3, 5, 5}
        // gives 2.
        double max_value = Double.MIN_VALUE;
        int max_idx = 0;
        for (int i = x.length-1; i >= 0; --i) {
            if (x[i] > max_value) {
                max_idx = i;
                max_value = x[i];
            }
        }
        return max_idx;
    }

    static void transform(double[] c, CTransform3D t) {
        DPoint3 p = new DPoint3();
        // The array holds x, y pairs and is read two entries at a time from the end, so its length
        // must be even.
        for (int i = c.length-1; i >= 0; --i, --i) {
            p.y = c[i];
            p.x = c[i-1];
            t.transform(p);
            c[i] = p.y;
            c[i-1] = p.x;
        }
    }

    static void transform(DPoint3[] p, CTransform3D t) {
        for (int i = p.length-1; i >= 0; --i)
            t.transform(p[i]);
    }

    static void transform(BitSet set, MoleculeGraph m, CTransform3D T) {
        for (int i = 0; i < set.length(); ++i) {
            if (set.get(i)) {
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
            }
        }
    }

    static void transform(MoleculeGraph m, int id, int[] fragID, CTransform3D T) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            if (fragID[i] == id) {
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
            }
        }
    }

    static void transformNonfixedFrag(CTransform3D T, int id, int[] fragID, MoleculeGraph m) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            // fragID must have an entry for every atom of m.
            if (fragID[i] == id && a.getZ() != 2) {
                a.transform(T, false);
            }
        }
    }

    static void removeCTStereo(MoleculeGraph m) {
        for (int i = m.getBondCount()-1; i >= 0; --i) {
            MolBond b = m.getBond(i);
            // Only the 0xC0 bits of double bonds are cleared. Other bonds keep their flags.
            if (b.getType() == MolBond.DOUBLE)
                b.setFlags(0, CISTRANS);
        }
    }

    static void sortCSSR(int[][] cssr) {
        int cssrl = cssr.length;
        int[] ringl = new int[cssrl];
        for (int i = 0; i < cssrl; ++i) {
            ringl[i] = cssr[i].length;
        }
        // Rings are reordered together with their lengths, longest first.
        ArrayTools.sortDescending(ringl, cssr);
    }

    /************************************************
    /************************************************
        determining stereo geometry of a ct.
    /************************************************
    /************************************************/

    /* Empirical formula for the side of the ligands c1 and c4 on the bond c2-c3.
       It returns 192 if the geometry is nearly linear (undecidable),
       otherwise 64 or 128 depending on the sign of the scalar. */
    static int getStereo2(double[] c1, double[] c2, double[] c3, double[] c4) {
        double ax = c1[0]-c2[0];
        double ay = c1[1]-c2[1];
        double bx = c3[0]-c2[0];
        double by = c3[1]-c2[1];
        double cx = c4[0]-c3[0];
        double cy = c4[1]-c3[1];
        double ab = (ax * bx + ay * by);
        double ac = (ax * cx + ay * cy);
        double bb = (bx * bx + by * by);
        double bc = (bx * cx + by * cy);
        double scalar = (ab * bc - ac * bb);
        double normsq = (bb * bb) * (ax * ax + ay * ay) * (cx * cx + cy * cy);
        double epsilon = 5.77e-05;  // = sin(0.435deg)^2
        // Scalar is (a×b)(b×c) and normsq is |a|²|b|⁴|c|², so their ratio is sin²θ1·sin²θ2 for the
        // two angles at c2 and c3. Example: c2=(0,0), c3=(1,0), c1=(0,1) gives 128 with c4=(1,1)
        // and 64 with c4=(1,-1); the scalar is -1 and 1, and normsq is 1.
        return (scalar * scalar < normsq * epsilon) ? CISTRANS : (scalar > 0) ?
                                                              64 : 128;
    }

    /************************************************
    Returns true if the idx-th point of the polygon c (stored as x, y pairs)
    lies outside the polygon formed by the other points.
    ************************************************/
    static boolean isConvex(int idx, double[] c) {
        int l = c.length;    // l == 2*N
        double[] p = new double[l - 2];
        int n = 0;
        for (int i = 0; i < l/2; ++i) {
            if (i == idx) {
                continue;
            }
            p[n++] = c[2*i];
            p[n++] = c[2*i + 1];
        }
        double[] coord = new double[2];
        coord[0] = c[2*idx];
        coord[1] = c[2*idx + 1];
        return !inpoly(p, coord);
    }

    static boolean isConvexInSmallestRing(int idx, int[][] cssr, int[] ridx, MoleculeGraph m) {
        int l = ridx.length;
        int[] smallestRing = null;
        int smallestlength = Integer.MAX_VALUE;
        for (int i = 0; i < l; ++i) {
            int[] r = cssr[ridx[i]];
            // A strict comparison keeps the first ring listed among rings of equal size. The
            // buffer holds all other ring atoms, so idx must occur only once in the ring.
            if (r.length < smallestlength && indexOf(r, idx) >= 0) {
                smallestRing = r;
                smallestlength = r.length;
            }
        }
        if (smallestRing != null) {
            double[] c = new double[smallestlength*2 - 2];
            double[] atomc = new double[2];
            int n = 0;
            for (int i = smallestlength-1; i >= 0; --i) {
                int aidx = smallestRing[i];
                MolAtom a = m.getAtom(aidx);
                if (aidx != idx) {
                    c[n++] = a.getX();
                    c[n++] = a.getY();
                } else {
                    atomc[0] = a.getX();
                    atomc[1] = a.getY();
                }
            }
            return !inpoly(c, atomc);
        }
        // An atom in none of the listed rings counts as convex.
        return true;
    }

    static void correctCoordsForOptimization(MoleculeGraph m, int[] atomFlags, double distLimit2) {
        int n;
        int ac = m.getAtomCount();
        // fixed atoms without the 0x200 flag first
        for (int i = 0; i < ac; ++i) {
            MolAtom a1 = m.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & FIXED_AT_PARTIALCLEAN) == 0) && a1.getZ() == 2) {
                int j = -1;
                n = 0;
                do {
                    ++j;
                    MolAtom a2 = m.getAtom(j);
                    if (i != j && a2.getZ() == 2) {
                        double d = dist2(a1, a2);
                        if (d < distLimit2) {
                            // The counter is per atom, so the first five pushes of each atom
                            // follow the sign rule and any further ones use random directions.
                            if (n < 5) {  // a few directed moves, then random ones
                                moveFurther(a1, a2, false);
                            } else {
                                moveFurther(a1, a2, true);
                            }
                            ++n;
                            // Resetting j restarts the scan after every move, so earlier atoms are
                            // checked again. The loop ends only after a full pass finds no fixed
                            // atom within the limit.
                            j = -1;
                        }
                    }
                } while (j < ac-1);
            }
        }
        // then fixed atoms with the 0x200 flag
        for (int i = 0; i < ac; ++i) {
            MolAtom a1 = m.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & FIXED_AT_PARTIALCLEAN) != 0) && a1.getZ() == 2) {
                int j = -1;
                n = 0;
                do {
                    ++j;
                    MolAtom a2 = m.getAtom(j);
                    if (i != j && a2.getZ() == 2) {
                        double d = dist2(a1, a2);
                        if (d < distLimit2) {
                            if (n < 5) {  // a few directed moves, then random ones
                                moveFurther(a1, a2, false);
                            } else {
                                moveFurther(a1, a2, true);
                            }
                            ++n;
                            j = -1;
                        }
                    }
                } while (j < ac-1);
            }
        }
    }

    static void moveFurther(MolAtom a1, MolAtom a2, boolean randomly) {
        double x1 = a1.getX();
        double y1 = a1.getY();
        if (!randomly) {
            double x2 = a2.getX();
            double y2 = a2.getY();
            double dx = x1 - x2;
            double dy = y1 - y2;
            // Only the signs of dx and dy are used, so a directed step is 0.154 on each axis,
            // about 0.218 diagonally. Coincident atoms get the sign 1 and move by +0.154 on both
            // axes.
            dx = (dx == 0) ? 1 : dx / Math.abs(dx);
            dy = (dy == 0) ? 1 : dy / Math.abs(dy);
            a1.setXYZ(x1 + dx * 0.1*1.54, y1 + dy * 0.1*1.54, a1.getZ());
        } else {
            double fi = 2*Math.PI*Math.random();
            // A random step always has length 0.154. The z value is kept, so the atom stays fixed.
            a1.setXYZ(x1 + 0.1*1.54*Math.cos(fi), y1 + 0.1*1.54*Math.sin(fi), a1.getZ());
        }
    }

    /**
     *	Optimizes the 2D coordinates of the molecule with the specified optimizer object.
     */
    private static boolean optimizeMolecule(MoleculeGraph m, int[] atomFlags, PartialOptimization opt, int optFlags, int fixFlag, int Debug) {
        correctCoordsForOptimization(m, atomFlags, 0.2635111111111111);
        // Bits of optFlags: 1 selects only z == 2.0 atoms, 2 adds hydrogens, 4 adds ring
        // constraints, 8 and 16 choose absolute or relative fixing.
        boolean fixedOnly = (optFlags & FIXED_ATOMS_ONLY) != 0;
        boolean addH = (optFlags & ADDH) != 0;
        boolean useRings = (optFlags & FORCE_IDEAL_SMALLRINGS) != 0;
        boolean absoluteFix = (optFlags & ABSOLUTE_FIXED_ATOMS) != 0;
        boolean relativeFix = (optFlags & RELATIVE_FIXED_ATOMS) != 0;
        int ac_before = m.getAtomCount();
        if (addH)
            addExplicitHydrogens(m, fixedOnly);
        int ac = m.getAtomCount();
        boolean[] fixed = new boolean[ac];
        // atomConv: old selected atom index -> new selected atom index
        int[] atomConv = new int[ac];
        double[] coords = new double[ac * 2];
        int n = 0;	// n is the index of the new selected atoms
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            // In fixedOnly mode an atom is selected only when its z coordinate is exactly 2.0.
            // Each selected atom takes two slots, x then y, so the third selected atom lands in
            // coords[4] and coords[5] with atomConv = 2.
            if (!fixedOnly || a.getZ() == 2.0) {
                coords[n++] = a.getX();
                coords[n++] = a.getY();
                // Unselected atoms keep atomConv 0. The bond loop reads atomConv only when both
                // ends are selected, so that 0 is never used.
                atomConv[i] = n / 2 - 1;
                if (atomFlags != null &&
                        ((atomFlags[i] & FIXED_AT_PARTIALCLEAN) != 0 ||
                         (absoluteFix && (atomFlags[i] & fixFlag) != 0))) {
                    // An atom is pinned when it carries 0x200, or when absolute fixing is on and
                    // it has any fixFlag bit.
                    fixed[n / 2 - 1] = true;
                }
            }
        }
        // if fixedOnly truncate unused entries
        if (fixedOnly) {
            double[] tmp = new double[n];
            System.arraycopy(coords, 0, tmp, 0, n);
            coords = tmp;
            boolean[] t = new boolean[n / 2];
            System.arraycopy(fixed, 0, t, 0, n / 2);
            fixed = t;
        }
        n = 0;	// n is the index of the new selected bonds
        int bc = m.getBondCount();
        int[] eP1 = new int[bc];
        int[] eP2 = new int[bc];
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);
            MolAtom n1 = b.getAtom1();
            MolAtom n2 = b.getAtom2();
            if (!fixedOnly ||
                    (n1.getZ() == 2.0 &&
                     n2.getZ() == 2.0)) {
                int n1_idx = m.indexOf(n1);
                int n2_idx = m.indexOf(n2);
                eP1[n] = atomConv[n1_idx];
                eP2[n] = atomConv[n2_idx];
                n++;
            }
        }
        // if fixedOnly truncate unused entries
        if (fixedOnly) {
            int[] tmp = new int[n];
            System.arraycopy(eP1, 0, tmp, 0, n);
            eP1 = tmp;
            tmp = new int[n];
            System.arraycopy(eP2, 0, tmp, 0, n);
            eP2 = tmp;
        }
        int[][] rings = null;
        if (useRings) {
            int[][] t = m.getCSSR();
            n = 0;
            for (int i = 0; i < t.length; i++)
                if (t[i].length < 10) n++;
            rings = new int[n][];
            n = 0;
            for (int i = 0; i < t.length; i++)
                if (t[i].length < 10) rings[n++] = t[i];
            int l = rings.length;
            double[] idealR = new double[l];
            for (int i = 0; i < l; i++) {
                int rl = rings[i].length;
                // circumradius of a regular polygon with rl sides
                idealR[i] = 0.77 / Math.sin(Math.PI / rl);
            }
            opt.idealR = idealR;
            opt.centersX = new double[l];
            opt.centersY = new double[l];
        }

        if (!fixedOnly && relativeFix) {
            IntVector atomIdxes = new IntVector();
            int l = generateFixMesh(m, atomFlags, fixFlag, atomIdxes);
            int[] feP1 = new int[l];
            int[] feP2 = new int[l];
            double[] distances = new double[l];
            n = 0;			// n is the index of the new fixed bonds
            for (int i = 0; i < atomIdxes.size(); i++) {
                int id1 = atomIdxes.get(i);
                if (id1 < 0) continue;	// separator
                i++;
                int id2 = atomIdxes.get(i);
                feP1[n] = id1;
                feP2[n] = id2;
                MolAtom a1 = m.getAtom(id1);
                MolAtom a2 = m.getAtom(id2);
                double dx = a1.getX() - a2.getX();
                double dy = a1.getY() - a2.getY();
                distances[n] = Math.sqrt(dx * dx + dy * dy);
                n++;
            }
        }
        int iter[] = new int[1];
        iter[0] = 0;
        double d[] = new double[coords.length];
        opt.eP1 = eP1;
        opt.eP2 = eP2;
        opt.fixed = fixed;
        opt.btab = m.getBtab();
        opt.rings = rings;
        try {
            opt.frprmin(coords, null, 1.0E-5, iter, d, System.currentTimeMillis());
        } catch (Exception e) {
            if (Debug > 0)
                System.err.println("Optimization failed");
            return false;
        }
        // collect results
        if (addH)
            // remove the added hydrogens
            for (int i = ac - 1; i >= 0; i--)
                if (i >= ac_before) {
                    m.removeNode(i, -33);
                }
        n = 0;	// n is the index of the new fixed atoms
        // This reads coords back in the order they were filled. Since the hydrogens came after the
        // original atoms, their trailing slots are skipped.
        for (int i = 0; i < ac_before; i++) {
            MolAtom a = m.getAtom(i);
            if (!fixedOnly || a.getZ() == 2.0) {
                double x = coords[n++];
                double y = coords[n++];
                // When a NaN appears, the atoms before it have already been given their new
                // coordinates.
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    if (Debug > 0)
                        System.err.println("Optimization failed");
                    return false;
                }
                // Setting z to 2.0 keeps these atoms selectable by a later fixedOnly run.
                a.setXYZ(x, y, 2.0);
            }
        }
        return true;
    }

    static void addExplicitHydrogens(MoleculeGraph m, boolean setToFixed) {
        int ac = m.getAtomCount();
        // ac is read before the loop, so hydrogens added here are never processed themselves.
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            int ec = a.getBondCount();
            // Every atom with fewer than 3 bonds gets exactly one hydrogen at distance 1.54. With
            // setToFixed the hydrogen gets z = 2.0, so fixedOnly selection includes it.
            if (ec < 3) {
                double[] angles = AtomBranchCoords.branchAngles2d(a, 1);
                double phi0 = angles[0];
                double dphi = angles[1];
                double phi = phi0 + dphi;
                double x = a.getX() + 1.54 * Math.cos(phi);
                double y = a.getY() + 1.54 * Math.sin(phi);
                double z = setToFixed ? 2.0 : 0.0;
                MolAtom H = new MolAtom(1, x, y, z);
                MolBond b = new MolBond(a, H);
                m.add(H);
                m.add(b);
            }
        }

    }

    /**
     *	Collects the index pairs of connected fixed atoms into mesh,
     *	each fragment closed by a -1 separator.
     *	@return the number of fixed atoms
     */
    static int generateFixMesh(MoleculeGraph m, int[] f, int fix, IntVector mesh) {
        // create a molecule with fixed atoms only
        CGraph mf = (CGraph) m.clone();
        // Nodes are removed from the highest index down so the lower indexes stay valid. The
        // surviving nodes keep their relative order, which the conv mapping below relies on.
        for (int i = f.length - 1; i >= 0; i--)
            if ((f[i] & fix) == 0)
                mf.removeNode(i);
        // for each atom of this molecule an index to the original ones
        int[] conv = new int[mf.getNodeCount()];
        int n = 0;
        for (int i = 0; i < f.length; i++)
            if ((f[i] & fix) != 0)
                conv[n++] = i;
        CGraph[] frags = mf.findFrags(SelectionMolecule.class);
        for (int i = 0; i < frags.length; i++) {
            CGraph frag = frags[i];
            for (int j = 0; j < frag.getNodeCount(); j++) {
                CNode node = frag.getNode(j);
                int l = node.getEdgeCount();
                // A node with one edge in the fixed subgraph is never the first atom of a pair,
                // but it still appears as the ligand of its neighbour.
                if (l > 1) {
                    int idx1 = conv[mf.indexOf(node)];
                    for (int k = 0; k < l; k++) {
                        CNode ligand = node.getLigand(k);
                        int idx2 = conv[mf.indexOf(ligand)];
                        addIfNotIn(idx1, idx2, mesh);
                    }
                }
            }
            // add separator connections
            if (mesh.size() > 0) mesh.add(-1);
        }
        // This is the count of fixed atoms, not of index pairs.
        return n;
    }

    /**
     * Pairs are unordered, so (2,5) matches an existing (5,2). Entries of -1 are skipped as single
     * slots, while every other entry is read as a pair.
     */
    static void addIfNotIn(int idx1, int idx2, IntVector v) {
        for (int i = 0; i < v.size(); i++) {
            int id1 = v.get(i);
            if (id1 < 0) continue;	// this is the separator
            i++;
            int id2 = v.get(i);
            if ((id1 == idx1 && id2 == idx2) ||
                    (id1 == idx2 && id2 == idx1))
                return;
        }
        v.add(idx1);
        v.add(idx2);
    }

    /**
     *	001: long chains to trans positions
     *	002: ring systems are rotated
     */
    static void orientMolecule(MoleculeGraph m, int[][] ctab, int[][] btab, int[] atomFlags, int[] fragID, int[][] cssr, int[][] atomInRing) {
        // A chain must be longer than the ring count to win. With 2 rings it needs at least 3
        // atoms.
        int minChainLength = cssr.length + 1;
        if (rotateToLongestTransChain(ctab, btab, m, atomFlags, fragID, minChainLength))
            return;
        CTransform3D R = new CTransform3D();
        if (cssr != null && cssr.length > 0) {
            int[] ringsystem = null;
            // Picks the atom shared by the most rings. The downward scan with strict > keeps the
            // lowest atom index on ties.
            for (int i = atomInRing.length - 1; i >= 0; i--) {
                int ainr = atomInRing[i].length;
                if (ainr > 1 &&
                        (ringsystem == null || ainr > ringsystem.length)) {
                    ringsystem = atomInRing[i];
                }
            }
            if (ringsystem == null) {
                // no atom shared by rings: orient by the first ring
                DPoint3 c = new DPoint3();
                MolAtom ref = null;
                int[] r = cssr[0];
                for (int i = r.length - 1; i >= 0; i--) {
                    MolAtom a = m.getAtom(r[i]);
                    c.x += a.getX();
                    c.y += a.getY();
                    // the ref contains the most substituted atom
                    if (ref == null ||
                            ref.getBondCount() < a.getBondCount())
                        ref = a;
                }
                c.x /= r.length;
                c.y /= r.length;
                // Rotates about the ring center by π/2 minus the current angle of ref around that
                // center.
                double phi = Math.PI / 2 - c.angle2D(ref.getX(), ref.getY());
                R.setRotation(0.0, 0.0, 1.0, phi);
                R.setRotationCenter(c);
                m.transform(R);
            } else {
                // rotate the line between the two most distant ring centers of the ring system to horizontal
                IntVector rSystem = new IntVector();
                for (int i = ringsystem.length - 1; i >= 0; i--)
                    rSystem.addElement(ringsystem[i]);
                // rSystem grows while it is scanned, so every ring reachable through shared atoms
                // is collected.
                for (int i = 0; i < rSystem.size(); i++) {
                    int r_idx = rSystem.get(i);
                    int[] r = cssr[r_idx];
                    for (int j = r.length - 1; j >= 0; j--) {
                        int[] r_idxes = atomInRing[r[j]];
                        for (int k = r_idxes.length - 1; k >= 0; k--) {
                            if (!rSystem.contains(r_idxes[k]))
                                rSystem.addElement(r_idxes[k]);
                        }
                    }
                }
                int l = rSystem.size();
                double[][] rc = new double[l][2];
                for (int i = 0; i < l; i++) {
                    int[] r = cssr[rSystem.get(i)];
                    for (int j = r.length - 1; j >= 0; j--) {
                        MolAtom a = m.getAtom(r[j]);
                        rc[i][0] += a.getX();
                        rc[i][1] += a.getY();
                    }
                    rc[i][0] /= r.length;
                    rc[i][1] /= r.length;
                }
                // The ring system holds at least two rings. With exactly two centers they are
                // already rc[0] and rc[1].
                if (rc.length > 2)
                    shortAccordingToDistance(rc);
                DPoint3 c = new DPoint3(rc[0][0], rc[0][1], 0.0);
                double phi = c.angle2D(rc[1][0], rc[1][1]);
                R.setRotation(0.0, 0.0, 1.0, -phi);
                R.setRotationCenter(c);
                m.transform(R);
            }
        } else {
            rotateToLongestTransChain(ctab, btab, m, atomFlags, fragID, 0);
        }
    }

    /**
     * A null c leaves the molecule unmoved. Otherwise the molecule's center is shifted onto c, and
     * z is left unchanged.
     */
    static void translateToCenter(DPoint3 c, MoleculeGraph m) {
        CTransform3D R = new CTransform3D();
        if (c != null) {
            DPoint3 center2 = m.calcCenter();
            R.setIdentity();
            R.setTranslation(c.x - center2.x, c.y - center2.y, 0.0);
            m.transform(R);
        }
    }

    static boolean rotateToLongestTransChain(
            int[][] ctab,
            int[][] btab,
            MoleculeGraph m,
            int[] atomFlags,
            int[] fragID, int minChainLength) {

        int l = atomFlags.length;
        int sizes[] = new int[l];
        for (int i = 0; i < l; i++) {
            int id = fragID[i];
            // sizes is indexed by fragment id. Id 0 is never counted, and only atoms with flag 2
            // add to a chain's size.
            if ((atomFlags[i] & 2) != 0 && id > 0)
                sizes[id]++;
        }
        int longest = 0;
        int id = -1;
        // Strict > keeps the lowest id when chains tie in length.
        for (int i = 1; i < l; i++) {
            if (sizes[i] > longest) {
                longest = sizes[i];
                id = i;
            }
        }

        // With minChainLength 0 this check never returns.
        if (longest <
                minChainLength)
            return false;

        boolean smallfragBond = false;
        if (longest == 0) {
            // try to use the bond connections instead
            for (int i = 0; i < l; i++) {
                int fid = fragID[i];
                if ((atomFlags[i] & SMALLFRAG) != 0 && fid > 0) {
                    id = fid;
                    smallfragBond = true;
                }
            }
        }

        MolAtom a1 = null;
        MolAtom a2 = null;

        if (id > 0) {
            int cidx1 = -1;
            for (int i = 0; i < l; i++) {
                int fid = fragID[i];
                if (fid == id) {
                    cidx1 = i;
                    break;
                }
            }
            if (cidx1 < 0)
                return false;
            int cidx2 = getLigandWithID(id, ctab[cidx1], fragID);
            if (cidx2 < 0)
                return false;
            int idx1 = getChainEnd(id, cidx1, cidx2, ctab, fragID);
            // try to orient end atom as far from possible - if not smallfrag bond
            if (longest % 2 == 0 && !smallfragBond) {
                idx1 = getLigandWithID(id, ctab[idx1], fragID);
            }
            a1 = m.getAtom(idx1);
            a2 = m.getAtom(getChainEnd(id, cidx2, cidx1, ctab, fragID));
        } else {
            // no chain atom: try to proceed only if the molecule consists 3 atoms
            if (l != 3)
                return false;
            for (int i = 0; i < l; i++) {
                MolAtom a = m.getAtom(i);
                if (a.getEdgeCount() == 1) {
                    if (a1 == null) a1 = a;
                    else if (a2 == null) a2 = a;
                }
            }
        }

        DPoint3 p1 = a1.getLocation();
        double fi = p1.angle2D(a2.getX(), a2.getY());
        // A small-fragment bond is tilted by 30° from horizontal.
        fi = smallfragBond ? fi - Math.PI / 6 : fi;
        CTransform3D T = new CTransform3D();
        T.setIdentity();
        T.setRotation(0.0, 0.0, 1.0, -fi);
        T.setRotationCenter(p1);
        m.transform(T);
        return true;
    }

    /**
     * Walks along atoms of the same fragment id, never stepping back to from. It returns the last
     * atom reached, and each step adds one level of recursion.
     */
    static int getChainEnd(
            int id, int idx, int from,
            int[][] ctab, int[] fragID) {
        int[] an = ctab[idx];
        for (int i = an.length - 1; i >= 0; i--) {
            int n = an[i];
            if (fragID[n] == id && from != n) {
                return getChainEnd(id, n, idx, ctab, fragID);
            }
        }
        return idx;
    }

    /**
     * Returns the last matching neighbour in an, or -1 if there is none.
     */
    static int getLigandWithID(int id, int[] an, int[] fragID) {
        for (int i = an.length - 1; i >= 0; i--)
            if (fragID[an[i]] == id) return an[i];
        return -1;
    }

    /**
     *	Finds the two points that are the farthest of all.
     *	Given the coords array a reordering is taken in place
     *	so the coords[0] and coords[1] are the two most distant
     *	points of the original coords array, coords.
     */
    static void shortAccordingToDistance(double[][] c) {
        int l = c.length;
        double maxd = 0.0;
        int max_i = -1;
        int max_j = -1;

        double d = 0.0;
        for (int i = 0; i < l - 1; i++) {
            double[] c1 = c[i];
            for (int j = i + 1; j < l; j++) {
                double[] c2 = c[j];
                d = dist2(c1, c2);
                if (maxd < d) {
                    maxd = d;
                    max_i = i;
                    max_j = j;
                }
            }
        }
        // max_j is always greater than max_i, so max_j ≥ 1. If max_i is 1, the first swap moves
        // that point to c[0] before c[1] is replaced.
        double[] tmp = c[0];
        c[0] = c[max_i];
        c[max_i] = tmp;

        tmp = c[1];
        c[1] = c[max_j];
        c[max_j] = tmp;
    }

    /**
     * Atoms whose z is 5.0 keep their entries. Every other atom takes the next value from of and
     * oIds in order.
     */
    static void transformAtomFlagsAndIDs(int[] f, int[] of, int[] iDs, int[] oIds, MoleculeGraph m) {
        int n = 0;
        int ac = f.length;
        for (int i = 0; i < ac; i++) {
            if (m.getAtom(i).getZ() != 5.0) {
                f[i] = of[n];
                iDs[i] = oIds[n++];
            }
        }
    }

    /**
     * Even-odd ray test on a flat x,y polygon array. The half-open comparison counts a vertex on
     * the ray only once and skips horizontal edges, so the division never sees a zero denominator.
     */
    static boolean inpoly(double[] r, double[] c) {
        boolean inp = false;
        double ax = c[0];
        double ay = c[1];
        int rl = r.length / 2;
        for (int i = 0, j = rl - 1; i < rl; j = i++) {
            int n = i * 2;
            int k = j * 2;
            if ((r[n + 1] <= ay && ay < r[k + 1]) ||
                    (r[k + 1] <= ay && ay < r[n + 1])) {
                if (ax < (r[k] - r[n]) * (ay - r[n + 1]) / (r[k + 1] - r[n + 1]) + r[n])
                    inp = !inp;
            }
        }
        return inp;
    }

    static double calcDist(MolBond b1, MolBond b2) {
        // check for one atom on the other edge
        double x11 = b1.getAtom1().getX();
        double x12 = b1.getAtom2().getX();
        double y11 = b1.getAtom1().getY();
        double y12 = b1.getAtom2().getY();
        double l = (x12 - x11) * (x12 - x11) + (y12 - y11) * (y12 - y11);
        double x2 = b2.getAtom1().getX();
        double y2 = b2.getAtom1().getY();

        // d1 is the projection parameter of the point on the bond. Only a foot falling between 0
        // and 1 gives a perpendicular distance, and anything else yields the 999 sentinel.
        double d1 = ((x2 - x11) * (x12 - x11)
                         + (y2 - y11) * (y12 - y11)) / l;
        d1 = (d1 >= 0 && d1 <= 1) ?
                Math.abs(((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / Math.sqrt(l)) : 999;

        x2 = b2.getAtom2().getX();
        y2 = b2.getAtom2().getY();
        double d2 = ((x2 - x11) * (x12 - x11)
                         + (y2 - y11) * (y12 - y11)) / l;
        d2 = (d2 >= 0 && d2 <= 1) ?
                Math.abs(((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / Math.sqrt(l)) : 999;

        // pick the smaller
        double db1 = Math.min(d1, d2);

        // check for 2nd atom on the other edge
        x11 = b2.getAtom1().getX();
        x12 = b2.getAtom2().getX();
        y11 = b2.getAtom1().getY();
        y12 = b2.getAtom2().getY();
        l = (x12 - x11) * (x12 - x11) + (y12 - y11) * (y12 - y11);
        x2 = b1.getAtom1().getX();
        y2 = b1.getAtom1().getY();

        d1 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        d1 = (d1 >= 0 && d1 <= 1) ?
                Math.abs(((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / Math.sqrt(l)) : 999;

        x2 = b1.getAtom2().getX();
        y2 = b1.getAtom2().getY();
        d2 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        d2 = (d2 >= 0 && d2 <= 1) ?
                Math.abs(((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / Math.sqrt(l)) : 999;
        d2 = (d2 >= 0 && d2 <= 1) ?
                d2 : 999;

        double db2 = Math.min(d1, d2);

        double r;
        // A value under 998 means at least one perpendicular foot lay inside its bond.
        if ((r = Math.min(db1, db2)) < 998) return r;

        // Estimate the minimum distance by using the endpoints of the other bond
        // check for 1st atoms
        x11 = b1.getAtom1().getX();
        x12 = b1.getAtom2().getX();
        y11 = b1.getAtom1().getY();
        y12 = b1.getAtom2().getY();
        x2 = b2.getAtom1().getX();
        y2 = b2.getAtom1().getY();
        l = Math.sqrt((x12 - x11) * (x12 - x11)
                          + (y12 - y11) * (y12 - y11));
        double r2 = ((x2 - x11) * (x12 - x11)
                         + (y2 - y11) * (y12 - y11)) / l;
        if (r2 < 0)
            d1 = Math.sqrt((x11 - x2) * (x11 - x2)
                               + (y11 - y2) * (y11 - y2));
        else if (r2 > 1)
            d1 = Math.sqrt((x12 - x2) * (x12 - x2)
                               + (y12 - y2) * (y12 - y2));
        else
            d1 = ((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / l;

        x2 = b2.getAtom2().getX();
        y2 = b2.getAtom2().getY();
        r2 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        if (r2 < 0)
            d2 = Math.sqrt((x11 - x2) * (x11 - x2)
                               + (y11 - y2) * (y11 - y2));
        else if (r2 > 1)
            d2 = Math.sqrt((x12 - x2) * (x12 - x2)
                               + (y12 - y2) * (y12 - y2));
        else
            d2 = ((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / l;

        db1 = Math.min(Math.abs(d1), Math.abs(d2));

        // check b2
        x11 = b2.getAtom1().getX();
        x12 = b2.getAtom2().getX();
        y11 = b2.getAtom1().getY();
        y12 = b2.getAtom2().getY();
        x2 = b1.getAtom1().getX();
        y2 = b1.getAtom1().getY();
        l = Math.sqrt((x12 - x11) * (x12 - x11)
                          + (y12 - y11) * (y12 - y11));
        r2 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        if (r2 < 0)
            d1 = Math.sqrt((x11 - x2) * (x11 - x2)
                               + (y11 - y2) * (y11 - y2));
        else if (r2 > 1)
            d1 = Math.sqrt((x12 - x2) * (x12 - x2)
                               + (y12 - y2) * (y12 - y2));
        else
            d1 = ((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / l;

        x2 = b1.getAtom2().getX();
        y2 = b1.getAtom2().getY();
        r2 = ((x2 - x11) * (x12 - x11)
                  + (y2 - y11) * (y12 - y11)) / l;
        if (r2 < 0)
            d2 = Math.sqrt((x11 - x2) * (x11 - x2)
                               + (y11 - y2) * (y11 - y2));
        else if (r2 > 1)
            d2 = Math.sqrt((x12 - x2) * (x12 - x2)
                               + (y12 - y2) * (y12 - y2));
        else
            d2 = ((y11 - y2) * (x12 - x11) - (x11 - x2) * (y12 - y11)) / l;

        db2 = Math.min(Math.abs(d1), Math.abs(d2));

        return Math.min(db1, db2);
    }
    /*
     ************************************************************
     *              element of degenerated graphs
     ************************************************************
     */

	public static boolean crossing(MolBond e1, MolBond e2){
		double err = 0.01;
		MolAtom a1 = e1.getAtom1();
		MolAtom a2 = e1.getAtom2();
		MolAtom a3 = e2.getAtom1();
		MolAtom a4 = e2.getAtom2();
		double x1 = a1.getX();
		double x2 = a2.getX();
		double y1 = a1.getY();
		double y2 = a2.getY();
		double x3 = a3.getX();
		double x4 = a4.getX();
		double y3 = a3.getY();
		double y4 = a4.getY();
		double dx1 = 0.0;
		double dx2 = 0.0;
		double dy1 = 0.0;
		double dy2 = 0.0;
		double  px = 0.0;
		double x1min = x1;
		double x1max = x2;
		if(x2 < x1){
			x1min = x2;
			x1max = x1;
		}
		double x2min = x3;
		double x2max = x4;
		if(x4 < x3){
			x2min = x4;
			x2max = x3;
		}
		if(!overlap(x1min, x1max, x2min, x2max)){
			return false;
		}
		double y1min = y1;
		double y1max = y2;
		if(y2 < y1){
			y1min = y2;
			y1max = y1;
		}
		double y2min = y3;
		double y2max = y4;
		if(y4 < y3){
			y2min = y4;
			y2max = y3;
		}
		if(!overlap(y1min, y1max, y2min, y2max)){
			return false;
		}
		dx1 = x2 - x1;
		dx2 = x4 - x3;
		dy1 = y2 - y1;
		dy2 = y4 - y3;
		double m1 = (dy1) / (dx1);
		double m2 = (dy2) / (dx2);
		// For a vertical bond the crossing x is that bond's own x. When both bonds are vertical,
		// x3 is used.
		if(dx1 == 0.0 || dx2 == 0.0){
			if(dx1 == 0.0){
				px = x2;
			}
			if(dx2 == 0.0){
				px = x3;
			}
		}
		else{
			px = (x1 * m1 - x3 * m2 + y3 - y1) / (m1 - m2);
		}
		// err widens both extents by 0.01, so touching or nearly touching bonds count as crossing.
		if(px >= x1min - err && px <= x1max + err &&
		   px >= x2min - err && px <= x2max + err){
			return true;
		}
		return false;
	}

	/**
	 * Closed-interval intersection test, assuming a <= b and c <= d. Touching ends count as
	 * overlapping.
	 */
	static boolean overlap(double a, double b, double c, double d){
		if(a <= c){
			if(b >= c){
				return true;
			}
		}
		else if(a <= d){
			return true;
		}
		return false;
	}

	/**
	 * True when three or four of the arguments are equal. Two separate equal pairs count only 2
	 * matches and give false.
	 */
	static boolean common3(int a, int b, int c, int d){
		int n = 0;
		if(a == b){n++;}
		if(a == c){n++;}
		if(a == d){n++;}
		if(b == c){n++;}
		if(b == d){n++;}
		if(c == d){n++;}
		return n > 2;
	}

    /**
     * converts a radian between 0 and 2*PI
     */

    static double convertToPos(double phi){
		if(Double.isNaN(phi)){
			return 0;
		}
        final double phic = (phi + 2.0*Math.PI) % (2.0*Math.PI);
        return phic >= 0 ? phic : convertToPos(phic);
    }

    static double round(double phi){
        return (phi < 0.001 && phi > -0.001) ? 0 : phi;
    }

    /**
     * Each row copies from.length values, so every row of both arrays must be at least that long.
     */
    static void copy(double[][] from, double[][] to){
        for(int i = from.length-1; i >= 0; i--){
            System.arraycopy(from[i], 0, to[i], 0, from.length);
        }
    }

    /**
     * The first limit wins whenever it is positive; limit2 is consulted only when limit <= 0. With
     * both <= 0 the check never reports a timeout. The message is printed only when Error is 1.
     */
    static boolean timeLimit(long start, long limit, long start2, long limit2){
        if(limit >0){
            boolean limitReached =  start + limit < System.currentTimeMillis();
            if(limitReached && Error == 1){
                System.err.println("Time limit "+(limit/1000)+"s reached.");
            }
            return limitReached;
        }
		if(limit2 >0){
			boolean limitReached =  start2 + limit2 < System.currentTimeMillis();
			if(limitReached  && Error == 1){
                System.err.println("Time limit "+(limit2/1000)+"s reached.");
            }
            return limitReached;
        }
        return false;
    }

	/**
	 * Lays a path out in c as x,y pairs. The first atom goes at (0,0) and the second at (1.54,0).
	 * Each later atom comes from the two before it and the angle intang[bond p-h][bond h-n]. Needs
	 * at least two indices, and c needs room for 2*idxes.length values.
	 */
	static final void fillCoordinates(int[] idxes, double[] c, int[][] btab, double[][] intang, MoleculeGraph m){
		double[] c0 = new double[2];
		double[] c1 = new double[2];
		double[] c2 = new double[2];
		final int l = idxes.length;
		c[0]=0; c[1]=0;
		c[2]=1.54;c[3]=0;

		int p,h,n;
		for(int i = 2; i < l; i++){
			p = idxes[i-2];
			h = idxes[i-1];
			n = idxes[i];
			final double fi = intang[btab[p][h]][btab[h][n]];
			c0[0] = c[(i-2)*2]; c0[1] = c[(i-2)*2+1];
			c1[0] = c[(i-1)*2]; c1[1] = c[(i-1)*2+1];
			setXY(c0, c1, c2, fi);
			c[i*2] = c2[0]; c[i*2+1] = c2[1];
		}
	}

	/**
	 * Rotates c by -fi about the first point, then takes the bounding box of the first n points.
	 * The short/long side ratio is tested, so a 4 x 1 box gives 0.25 in either orientation.
	 */
	static final boolean rectangleCheck(double[] c, int n, double ratio){
		DPoint3 p1 = new DPoint3(c[0],c[1],0.0);
		double fi = p1.angle2D(c[2*n-2],c[2*n-1]);
		CTransform3D T = new CTransform3D();
		T.setIdentity();
		T.setRotation(0,0,1,-fi);
		T.setRotationCenter(p1);
		transform(c,T);
		double[] minmax = new double[] {1000,-1000,1000,-1000};
		for(int i = 0; i < n; i++){
			double x = c[2*i];
			double y = c[2*i+1];
			if(x > minmax[1]){
				minmax[1] = x;
			}
			else if(x < minmax[0]){
				minmax[0] = x;
			}
			if(y > minmax[3]){
				minmax[3] = y;
			}
			else if(y < minmax[2]){
				minmax[2] = y;
			}
		}
		double r =  Math.abs((minmax[1]-minmax[0]) / (minmax[3]-minmax[2]));
		r = r > 1 ? 1/ r : r;
		return r < ratio;
	}

	/**
	 * Regular hexagon with side 1.54 and a vertical first edge; 1.54*cos(30 deg) is about 1.3337.
	 * The six points must already exist.
	 */
	static void initHEXAGON(DPoint3[] h){
		h[0].x = 0;
		h[0].y = 0;
		h[0].z = 0.0;

		h[1].x = 0;
		h[1].y = 1.54;
		h[1].z = 0.0;

		h[2].x = 1.3336791159999999;
		h[2].y = 2.31;
		h[2].z = 0.0;

		h[3].x = 2.6673582319999998;
		h[3].y = 1.54;
		h[3].z = 0.0;

		h[4].x = 2.6673582319999998;
		h[4].y = 0;
		h[4].z = 0.0;

		h[5].x = 1.3336791159999999;
		h[5].y = -1.54/2.0;
		h[5].z = 0.0;
	}

	/**
	 * Regular pentagon with side 1.54; 1.54*cos(18 deg) is about 1.4646 and 1.54*sin(18 deg) is
	 * about 0.4759.
	 */
	static void initPENTAGON(DPoint3[] h){
		h[0].x = 0;
		h[0].y = 0;
		h[0].z = 0.0;

		h[1].x = 0.0;
		h[1].y = 1.54;
		h[1].z = 0.0;

		h[2].x = 1.4646324000000002;
		h[2].y = 2.01586;
		h[2].z = 0.0;

		h[3].x = 2.3698136;
		h[3].y = 0.77;
		h[3].z = 0.0;

		h[4].x = 1.4646324000000002;
		h[4].y = -0.47586;
		h[4].z = 0.0;
	}


	public static  boolean checkMolCollapsion(MoleculeGraph m){
		return checkMolCollapsion(m, null);
	}

	/**
	 * Checks for collapsed or NaN atom coordinates. A pair of atoms is skipped
	 * when both have the 0x2000 flag set in f. If f == null, every pair is checked.
	 */
	public static  boolean checkMolCollapsion(MoleculeGraph m, int[] f){
		int coll = 0;
		final int ac = m.getAtomCount();
		for(int i = 0; i < ac; i++){
			MolAtom a = m.getAtom(i);
			double x = a.getX();
			double y = a.getY();
			if(Double.isNaN(x) || Double.isNaN(y)){return true;}
            // f needs at least as many entries as there are atoms.
            final boolean checkA1 = (f == null) || ((f[i] & 0x2000) == 0);
			for(int j = i+1; j < ac; j++){
				MolAtom a2 = m.getAtom(j);
				double x2 = a2.getX();
				double y2 = a2.getY();
                final boolean checkA2 = (f == null) || ((f[j] & 0x2000) == 0);
                // Atoms count as collapsed when closer than 0.0154 on both axes, a square test
                // rather than a Euclidean distance. A NaN on atom i always returns true; a NaN on
                // atom j returns true only when the pair is checked.
                if( (checkA1 || checkA2) && (Double.isNaN(x2) || Double.isNaN(y2) || (Math.abs(x-x2) < 0.0154 && Math.abs(y-y2) < 0.0154))){
                        return true;
                }
			}
		}
		return false;
	}

	/**
	 * Replaces NaN coordinates with the offsets 0, 0.154, 0.308, ... and moves any atom within
	 * 0.0154 of an earlier one by 0.1694 on both axes. Needs at least one atom, because the
	 * do-while reads atom 0 before testing the count.
	 */
	static void correctStructure(MoleculeGraph m){
		double DELTA = 0.15400000000000003;
		double smallx = 0, smally = 0;
		final int ac = m.getAtomCount();
		int i = 0;
		do{
			boolean reset = false;
			MolAtom a = m.getAtom(i);
			double x = a.getX();
			double y = a.getY();
			if(Double.isNaN(x)){
				a.setX(smallx);
				smallx += DELTA;
				reset = true;
			}
			if(Double.isNaN(y)){
				a.setY(smally);
				smally += DELTA;
				reset = true;
			}
			for(int j = i+1; j < ac; j++){
				if(reset){break;}
				MolAtom a2 = m.getAtom(j);
				double x2 = a2.getX();
				double y2 = a2.getY();
				if(Double.isNaN(x2)){
					a2.setX(smallx);
					x2 = a2.getX();
					smallx += DELTA;
					reset = true;
				}
				if(Double.isNaN(y2)){
					a2.setY(smally);
					y2 = a2.getY();
					smally += DELTA;
					reset = true;
				}
				if(Math.abs(x-x2) < 0.0154 && Math.abs(y-y2) < 0.0154){
					a2.setX(x+0.0154+DELTA);
					a2.setY(y+0.0154+DELTA);
					reset = true;
				}
			}
			i++;
			// restart from the first atom after any change
			if(reset){i = 0;}
		}while(i < ac);

	}

	///////////////////////////////////////////// here is the test of results

	static boolean fragsAtTheSamePlace(CGraph[] mols){
		int l = mols.length;
		for(int i = 0; i < l; i++){
			MoleculeGraph m1 = (MoleculeGraph) mols[i];
			DPoint3 c1 = m1.calcCenter();
			for(int j = i+1; j < l; j++){
				MoleculeGraph m2 = (MoleculeGraph) mols[j];
				if(m1.getAtomCount() != m2.getAtomCount()){
				}
				else{
					DPoint3 c2 = m2.calcCenter();
					if(c1.distance2D(c2) < 0.154){
						return true;
					}
				}
			}
		}
		return false;
	}
////////////////////////////////////////////////////////

	static void saveMoleculeToFile(MoleculeGraph origm){
		OutputStream out = null;
		try{
			out = new FileOutputStream("save1.sdf");
		}
		catch(IOException e){}
		Molecule m = (Molecule) origm.clone();
		byte[] data = m.toBinFormat("mol");

		if(data == null){
		}
		else{
			try{out.write(data);} catch(IOException e){}
		}
	}

	static void saveMoleculeToFile(MoleculeGraph origm, String filename){
		saveMoleculeToFile(origm, false, filename);
	}

	static void saveMoleculeToFile(MoleculeGraph origm, int[] fragID, OutputStream out, String name){
		if(out == null){
			try{out = new FileOutputStream("save.sdf");}
			catch(IOException e){}
		}
		Molecule m = (Molecule) origm.clone();
		// Maps are set to index+1 before atoms are removed, so the remaining atoms keep their
		// original numbers. Only atoms with z == 2 survive, and z is then reset to 0.
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			a.setAtomMap(i+1);
		}
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			if(a.getZ()!=2){
				m.removeNode(a);
			}
		}
		setZ(m,0);
		m.setProperty("Name",name);
		byte[] data = m.toBinFormat("sdf");

		if(data == null){
		}
		else{
				try{out.write(data);} catch(IOException e){}
		}
	}

	static void saveMoleculeToFile(MoleculeGraph origm, boolean fixedOnly, String filename){
		OutputStream out = null;

		// The extension picks the output format. Without a dot, the whole name is taken as the
		// format.
		int dot = filename.lastIndexOf(".");
		String format = filename.substring(dot+1);

		try{out = new FileOutputStream(filename);}
		catch(IOException e){}
		Molecule m = (Molecule) origm.clone();
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			a.setAtomMap(i+1);
		}
		if(fixedOnly){
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			if(a.getZ()!=2){
				m.removeNode(a);
			  }
			}
		}
		setZ(m,0);
		if(m.getDim() < 2){
			m.setDim(2);
		}
		byte[] data = m.toBinFormat(format);

		if(data == null){
		}
		else{
				try{out.write(data);
						System.err.println(" mol saved to "+filename);
				} catch(IOException e){}
		}
	}

	static void doubleArray_toMolecule(double[] c, String name){
		Molecule m = new Molecule();
		int l = c.length / 2;
		for(int i = 0; i < l; i++){
			MolAtom a = new MolAtom(c[i*2],c[i*2+1]);
			m.add(a);
		}
		// The (i+1)%l index bonds the last atom back to the first, closing a ring.
		for(int i = 0; i < l; i++){
			MolAtom a1 = m.getAtom(i);
			MolAtom a2 = m.getAtom((i+1)%l);
			MolBond b = new MolBond(a1,a2);
			m.add(b);
		}
		saveMoleculeToFile(m, false, name);
	}



	static String getInfo(MoleculeGraph mg){
		String s = null;
		try{
			Molecule m = (Molecule) mg;
			// The keys are matched by substring and case, so a key such as "valid" also matches
			// "id". Without such a property the molecule is written as SMILES, and any exception
			// yields the fixed message.
			for(int i = 0; i < m.getPropertyCount(); i++){
				String p = m.getPropertyKey(i);
				if(p.indexOf("name")!=-1){
					return m.getProperty(p);
				}
				if(p.indexOf("id")!=-1){
					return m.getProperty(p);
				}
			}
			new SmilesExport();
			s = m.toFormat("smiles:S");
			return s;
		}
		catch(Exception e){
			s = "The molecule cannot be represented as SMILES";
		}
		return s;
	}

	static void printAtomFlags(int[] atomFlags, int[] fragID){
		for(int i = 0; i < atomFlags.length; i++){
			int f = atomFlags[i];
			int id = fragID != null ? fragID[i] : 0;
			System.err.println((i+1)+" id "+id+" "+
							   (((f & 0x1) != 0) ? "RINGATOM " : "")+
							   (((f & 0x80) != 0 )? "BRANCHSTART " : "")+
							   (((f & 0x2) != 0) ? "CHAINATOM " : "")+
							   (((f & 0x4) != 0) ? "TERMINALATOM " : "")+
							   (((f & 0x8) != 0) ? "STEREOATOM " : "")+
							   (((f & 0x400) != 0) ? "STEREO_FIXED " : "")+
							   (((f & 0x10) != 0) ? "LONEATOM " : "")+
							   (((f & 0x20) != 0) ? "SMALLFRAG " : "")+
							   (((f & 0x1000) != 0) ? "LONEDBSTEREO " : "")+
							   (((f & 0x200) != 0) ? "FIXED_AT_PARTIALCLEAN " : "")+
							   (((f & 0x40) != 0) ? "DEGENERATE " : "")+
							   (((f & 0x40000) != 0) ? "LONGESTCHAIN " : "")
						   );
		}
	}

	static void printAtomFlags(int f){
			System.err.println(" "+
							   (((f & 0x1) != 0) ? "RINGATOM " : "")+
							   (((f & 0x80) != 0 )? "BRANCHSTART " : "")+
							   (((f & 0x2) != 0) ? "CHAINATOM " : "")+
							   (((f & 0x4) != 0) ? "TERMINALATOM " : "")+
							   (((f & 0x8) != 0) ? "STEREOATOM " : "")+
							   (((f & 0x400) != 0) ? "STEREO_FIXED " : "")+
							   (((f & 0x10) != 0) ? "LONEATOM " : "")+
							   (((f & 0x20) != 0) ? "SMALLFRAG " : "")+
							   (((f & 0x1000) != 0) ? "LONEDBSTEREO " : "")+
							   (((f & 0x200) != 0) ? "FIXED_AT_PARTIALCLEAN " : "")+
							   (((f & 0x40) != 0) ? "DEGENERATE " : "")+
							   (((f & 0x40000) != 0) ? "LONGESTCHAIN " : "")
						   );
	}


		static void printIntAng(int idx, MoleculeGraph m, double[][] intang){
		int[][] ctab = m.getCtab();
		m.getBtab();
		int[] an = ctab[idx];
		for(int i = 0; i < an.length; i++){
			for(int j = 0; j < an.length; j++){
				printIntAng(an[i], idx, an[j], m, intang);
			}
		}
	}

		/**
		 * Atom numbers are printed 1-based. A -1 in btab means no bond, and such triples are
		 * skipped.
		 */
		static void printIntAng(int i, int j, int k, MoleculeGraph m, double[][] intang){
		int[][] btab = m.getBtab();
		int b1 = btab[i][j];
		int b2 = btab[j][k];
		if(b1 >= 0 && b2 >= 0){
			System.out.println((i+1)+"-"+(j+1)+"-"+(k+1)+" "+intang[b1][b2]);
		}
	}

	static void printIntAng(int c, int p, MoleculeGraph m, double[][] intang){
	        int[][] ctab = m.getCtab();
	        int[][] btab = m.getBtab();
		int[] an = ctab[c];
		int b1 = btab[c][p];
		for(int i = 0; i < an.length; i++){
			if(an[i] == p){continue;}
			int b2 = btab[c][an[i]];
			System.out.println((p+1)+"-"+(c+1)+"-"+(an[i]+1)+" "+intang[b1][b2]);
		}
	}

	/**
	 * Reads an[0] for every atom, so each atom needs at least one neighbour.
	 */
	static void printIntAng(MoleculeGraph m, double[][] intang){
	        int[][] ctab = m.getCtab();
	        int[][] btab = m.getBtab();
		for(int i = 0; i < ctab.length; i++){
			int[] an = ctab[i];
			int b1 = btab[i][an[0]];
			for(int j = 1; j < an.length; j++){
				int b2 = btab[i][an[j]];
				System.out.println((an[0]+1)+"-"+(i+1)+"-"+(an[j]+1)+" "+intang[b1][b2]);
			}
		}
	}

		static void printBitSetVector(Vector v){
		for(int i = 0; i < v.size(); i++){
			BitSet s = (BitSet) v.get(i);
			System.err.println(""+i+"th "+s);
		}
	}

	static void print(int[][] x){
		for(int i = 0; i < x.length; i++){
			print(x[i]);
		}
	}

	static void print(int[] x){
		for(int i = 0; i < x.length; i++){
			System.err.print(x[i]+" ");
		}
		System.err.println();
	}

    static void print(boolean[] x){
        for(int i = 0; i < x.length; i++){
            if(x[i]){
                System.err.print(i+" ");
            }
        }
        System.err.println();
    }

	static void print(MolAtom[] a, MoleculeGraph m){
		for(int i = 0; i < a.length; i++){
			System.err.print(m.indexOf(a[i])+" ");
		}
		System.err.println();
	}

	static void printZ(MoleculeGraph m){
		for(int i = 0; i < m.getAtomCount(); i++){
			MolAtom a = m.getAtom(i);
			System.err.println(i+" "+a.getZ());
		}
	}

	static void print(double[] x){
		for(int i = 0; i < x.length; i++){
			System.err.print(x[i]+" ");
		}
		System.err.println();
	}

	static void print(double[][] x){
		for(int i = 0; i < x.length; i++){
			for(int j = 0; j < x[i].length; j++){
				System.err.print(x[i][j]+" ");
			}
			System.err.println();
		}
	}

	static void printBond(int idx, MoleculeGraph m){
		MolBond b = m.getBond(idx);
		System.err.println((m.indexOf(b.getNode1())+1)+"-"+(m.indexOf(b.getNode2())+1));
	}

	static void printDoubleCol(double[] x, int n){
		int l = n <= 0 ? x.length / 2 : n;
		for(int i = 0; i < l; i++){
			System.err.println(""+x[i*2]+" "+x[i*2+1]);
		}
		System.err.println();
	}

	static void printset(long x){
		for(int i = 0; i < 64; i++){
			long bit = 1l << i;
			if((bit & x) == bit){
				System.err.print(""+i+" ");
			}
		}
		System.err.println();
	}

	static void printFixedIdxes(MoleculeGraph m){
		System.err.println("Fixed indexes ");
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			if(a.getZ() == 2){
				System.err.print((i+1)+" ");
			}
		}
		System.err.println();
	}

	static String toString(IntVector v){
		StringBuffer s = new StringBuffer();
		for(int i = 0; i < v.size(); i++){
				s.append(" "+(v.get(i)+1));
			}
		return s.toString();
	}

	static String toStringCT(int flag){
		// Looks only at bits 0x40 and 0x80: both set gives CISTRANS, 0x80 alone gives CIS, 0x40
		// alone gives TRANS.
		int f = flag &  CISTRANS;
		return (f == CISTRANS ? "CISTRANS" :
				(f == 128 ? "CIS" :
				 (f == 64 ? "TRANS" : "")));



	}

    /**
     * Floyd-Warshall over the bond table, where -1 means no bond. A missing bond starts at c, the
     * atom count, which is longer than any real path (at most c-1), so it acts as infinity. Sums
     * stay at most 2c. pred[i][j] is the atom before j on the shortest path from i. The k loop
     * must stay outermost. The diagonal entries are not written here.
     */
    private static void distanceMatrix(int[][] btab, int[][] d, int[][] pred){
        final int c = btab.length;  // btab unchanged; shortest dist. matrix in d
   		for(int i = 0; i < c; i++){
   			for(int j = i+1; j < c;j++){
    			if(btab[i][j] != -1){
                    d[i][j] = 1; d[j][i] = 1;
                    pred[i][j] = i; pred[j][i]=j;
                }
                else{
                    d[i][j] = c; d[j][i] = c;
                    pred[i][j] = -1; pred[j][i]=-1;
                }
            }
        }
        for(int k = 0; k < c; k++){
            for(int j = 0; j < c; j++){
                for(int i = 0; i < c; i++){
                    int s = d[i][k] + d[k][j];
                    if(s < d[i][j]){
                        d[i][j] = s;
                        pred[i][j] = pred[k][j];
                    }
                }
            }
        }
    }


    /**
     * Walks pred backwards from b, so nodes holds b first and a last; the return value is the
     * count. If b cannot be reached, only a is stored and 1 is returned. nodes needs room for the
     * path length plus one.
     */
    private static int getPath(int a, int b, int[] nodes, int[][] pred){
      int len = 0;
      while(pred[a][b] != -1  && a != b){
        nodes[len++] = b;
        b = pred[a][b];
      }
      nodes[len++] = a;
      return len;
    }
}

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
  /**
   * Static, so an 'E' option on one instance changes the level for every instance.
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

  private long timeLimit = 10000;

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

  int[][] cssr;
  int[][] ctab;
  int[][] btab;

  int[] fragID;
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
  int[][] atomInRing;
  int[][] commRingAtomNu;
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


}

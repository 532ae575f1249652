package beldetia.util;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Structure alignment without MCS. Align two strucures based on atom mapping.
 */
public final class MolAligner {

    
    // Index value marking a position that is not mapped to any real atom
    // (e.g. an undefined R-group or a special pseudo atom).
    //
    // R-nodes are included in the indices but marked with an index value 
    // which will be ignored.
    private int R_NODE_PLACEHOLDER = Integer.MIN_VALUE+1;
    
    
    // These molecules are used for tests
    static private String molString1 =
        "\n  Marvin  07150317193D\n" +
        "\n" +
        " 15 16  0  0  0  0            999 V2000\n" +
        "    2.7023    1.1108   -0.0536 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    3.5964    2.2009    0.1842 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    3.0684    3.5324    0.1814 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    1.6832    3.8144   -0.0519 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    0.7940    2.7209   -0.2895 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    1.3088    1.3771   -0.2807 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    0.4294    0.2286   -0.5537 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -0.5774   -0.1246    0.5686 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -1.3888   -1.3194    0.2860 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -3.3347   -2.3957   -0.8031 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -2.5505   -1.2251   -0.5578 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -1.0077   -2.5599    0.9019 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -1.7875   -3.7328    0.6587 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -2.9359   -3.6277   -0.1905 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    4.3199    4.7840    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "  1  2  1  0  0  0  0\n" +
        "  1  6  2  0  0  0  0\n" +
        "  2  3  2  0  0  0  0\n" +
        "  3  4  1  0  0  0  0\n" +
        "  4  5  2  0  0  0  0\n" +
        "  5  6  1  0  0  0  0\n" +
        "  6  7  1  0  0  0  0\n" +
        "  7  8  1  0  0  0  0\n" +
        "  8  9  1  0  0  0  0\n" +
        "  9 12  1  0  0  0  0\n" +
        " 11  9  2  0  0  0  0\n" +
        " 10 11  1  0  0  0  0\n" +
        " 10 14  2  0  0  0  0\n" +
        " 12 13  2  0  0  0  0\n" +
        " 13 14  1  0  0  0  0\n" +
        "  3 15  1  0  0  0  0\n" +
        "M  END\n";

    static private String molString2 =
        "\n  Marvin  07150317213D\n" +
        "\n" +
        " 15 16  0  0  0  0            999 V2000\n" +
        "   -1.8107    1.7512   -0.0536 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -3.2198    1.7963    0.1842 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -3.9541    0.5664    0.1814 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -3.3340   -0.7038   -0.0519 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -1.9251   -0.7429   -0.2895 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -1.1730    0.4839   -0.2807 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    0.2735    0.4861   -0.5537 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    1.1669   -0.0972    0.5686 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    2.6087   -0.0129    0.2860 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    4.6476   -0.9005   -0.8031 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    3.2416   -0.9916   -0.5578 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    3.3604    1.0450    0.9019 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    4.7655    1.1410    0.6587 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "    5.3817    0.1662   -0.1905 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "   -5.7091    0.7966    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n" +
        "  1  2  1  0  0  0  0\n" +
        "  1  6  2  0  0  0  0\n" +
        "  2  3  2  0  0  0  0\n" +
        "  3  4  1  0  0  0  0\n" +
        "  4  5  2  0  0  0  0\n" +
        "  5  6  1  0  0  0  0\n" +
        "  6  7  1  0  0  0  0\n" +
        "  7  8  1  0  0  0  0\n" +
        "  8  9  1  0  0  0  0\n" +
        "  9 12  1  0  0  0  0\n" +
        " 11  9  2  0  0  0  0\n" +
        " 10 11  1  0  0  0  0\n" +
        " 10 14  2  0  0  0  0\n" +
        " 12 13  2  0  0  0  0\n" +
        " 13 14  1  0  0  0  0\n" +
        "  3 15  1  0  0  0  0\n" +
        "M  END\n";

    
    private Molecule targetMol=null;
    private double[][] patternCoords = null; //from template
    private double[][] pCoord = null;
    private double[][] tCoord = null;
    private int patternDimension = 0;
    private int targetDimension = 0;
    private boolean flipNeeded = false;


    //-------------------------------------------------------------------------
    //sin and cos tables are used to speed up the costly trig functions
    private static double[] sin = null;
    private static double[] cos = null;

    static {
        sin = new double[360];
        cos = new double[360];
        for(int x=0;x<360; x++) {
            sin[x] = Math.sin((double)(x)*Math.PI/180.0);
            cos[x] = Math.cos((double)(x)*Math.PI/180.0);
        }
    }

    //-------------------------------------------------------------------------
    private int[] atomFragIDs;
    private int[] bondFragIDs;
    private int fragmentNumber;    
    private double error; //squared distance
    private int sgCount = 0;
    private int[] sgStates = null;
    
    /**
     * Coordinates of every expanded target atom, indexed by atom index, before centering or
     * scaling.
     */
    private double[][] targetCoords = null;
    //rotation center of each fragment
    public double[][] fragCenter = null;

    //-------------------------------------------------------------------------
    /**
     * Represents the result of aligning the current structure on a template.
     */
    public class AlignmentResult {
        
        // The sum of the square of distances between the corresponding
        // aligned atoms in the template and in the aligned structure.
        // NOTE THAT this is NOT similar to autoscale RMS in that ours is not
        // normalized (i.e. divided by the number of atoms). 
        public double  error = 0;
        
        /*
         * These are the angles of rotation in a cartesian space. The outer
         * index represents the fragment ordinal in the molecule after
         * decomposition into fragments. Fragments are enumerated in 
         * the natural order they appear in the graph.
         * 
         * The inner index is the one which designates a rotation axis:
         * 0 is the x axis, 1 is the y axis and 2 is the z axis.
         */
        public int[][] angles = null;
        
        
        // This array indicates for each fragment whether it has to be
        // mirrored along the x axis to achieve optimal alignment.
        // Fragments are enumerated in the natural order they appear in the
        // graph and has always an entry no matter if it will be flipped
        // or not. This is why it is a ordinary array not a sparse array 
        // (such as the angles above).
        public boolean[] flip = null;

        public boolean set3D = false;
        
        //-------------------------------------------------------------
        AlignmentResult(int fragments) {
            
            angles = new int[fragments][];
            flip = new boolean[fragments];
            
        }
    }
    //=========================================================================    
    
    /**
     * Defines a molecule as the template on which the structure is to be aligned.
     * 
     * @param mol the pattern to align onto, can be 2D or 3D. 
     * The query structure will gradually adopt the same dimension as the template.
     */
    public void setPatternMolecule(Molecule mol) {
        // The pattern is expanded so its atom order matches the expanded target that the mapping
        // indices refer to.
        mol.expandSgroups();
        this.patternCoords = MolAligner.getCoordinates(mol);
        this.patternDimension = mol.getDim();
        if(patternDimension==0) {
            throw new IllegalArgumentException("Template must be in 2 or 3 dimension");
        }
    }

    /**
     * Sets the query structure that is to be aligned on the pattern.
     * The alignment can only be performed if the 
     * {@link #setPatternMolecule(beldetia.struc.Molecule)}  
     * has already been called. 
     * @param mol
     */
    public void setTargetMolecule(Molecule mol) {
        this.targetMol = mol;
        this.targetDimension = mol.getDim();
        if(targetDimension==0) {
            throw new IllegalArgumentException("Strucure must be in 2 or 3 dimension");
        }
        
        // The expansion state of each S-group is saved here and restored in rotate(), so the
        // caller's molecule keeps its original display state after alignment.
        sgCount = targetMol.getSgroupCount();
        this.sgStates = new int[sgCount];
        for(int x=0;x<sgCount;x++) {
            Sgroup sg = targetMol.getSgroup(x);
            sgStates[x] = sg.getXState();
        }

        targetMol.expandSgroups();

        // Fragments are identified after S-groups are expanded, so atomFragIDs is indexed like
        // the expanded atoms whose coordinates are read below.
        identifyFragments(targetMol);

        //important step        
        this.targetCoords = MolAligner.getCoordinates(mol);
    }

    /**
     * Alignes this object onto the given pattern molecule. The method 
     * {@link #setPatternMolecule(beldetia.struc.Molecule)}  
     * must be called in advance.
     * 
     * @param mol to be aligned 
     * @param indexes a collection of atom indices. The collection must be of 
     * equal size as that one which was passed in the setPatternMolecule().
     * The indexes must refer to the atoms in mol.
     * There may be marker values in the array with negative values which will
     * be ignored. Also there may be marker values in the array 
     * R_NODE_PLACEHOLDER which will be ignored.
     * @return The squared sum of the distances between corresponding atoms
     * NOTE THAT this is NOT similar to RMS in the sense that this is NOT 
     * divided by the number of atoms.
     */
    public double align(Molecule mol, int[] indexes) throws IllegalArgumentException {

        setTargetMolecule(mol);
        
        AlignmentResult result = calculate(indexes);
        rotate(result);
        return result.error;
    }
    
    /**
     * This object keeps all information about the rotation it had performed.
     * This method lets you rotate this object onto the template geometry
     * without re-calculating the transformation.
     */
    public void rotate(AlignmentResult alignment) {
        
        // rotate() can be called again with a stored result only while the same target is set,
        // since it uses this object's fragment data.
        if(alignment.set3D) {
            targetMol.setDim(3);
        }
        
        for(int frag=0;frag<fragmentNumber;frag++) {
            // if this array is null then the fragment should not be aligned at
            // all. This is the case if no indexed atom is eligible to match
            // anything in this fragment.
            int[] angle = alignment.angles[frag]; 
            if(angle!=null) {
                boolean flip=alignment.flip[frag];
                double[] rotCenter = fragCenter[frag];
                rotateMol(angle, flip, frag, rotCenter);
            }
        }
        

        for(int x=0;x<sgCount;x++) {
            targetMol.getSgroup(x).setXState(sgStates[x]);
        }

        // When the molecule has more than one fragment and arranging the components fails, the
        // fragments are laid out again so separately rotated fragments do not overlap.
        if( fragmentNumber>1 && (!CleanUtil.arrangeComponents(targetMol)) ) {
            SelectionMolecule[] frags = targetMol.findFrags(SelectionMolecule.class);
            CleanUtil.arrangeMolecules(frags, 2, -1);
        }
        
    }

    
    /**
     * Performs the alignment according to the mapping provided. The target
     * molecule must have been defined in advance by 
     * a call to {@link #setTargetMolecule(beldetia.struc.Molecule)}  
     * @param indexes
     * @return the alignment results.
     */
    public AlignmentResult calculate(int[] indexes) {

        this.error = 0;
        AlignmentResult result = new AlignmentResult(fragmentNumber);
        
        for(int frag=0;frag<fragmentNumber;frag++) {


            ArrayList patternCoordinates = new ArrayList();
            ArrayList targetCoordinates = new ArrayList();
            
            for(int x=0;x<indexes.length;x++) {
                
                int targetIndex = indexes[x]; 
                if(targetIndex>=0 && targetIndex!=R_NODE_PLACEHOLDER && targetIndex<=targetCoords.length-1) {
                    if(atomFragIDs[targetIndex]==frag) {
                        // The coordinates are cloned because standardizeCoordinates and rescale
                        // change them in place; without the clone the stored pattern and target
                        // coordinates would drift on every fragment and every call.
                        patternCoordinates.add(patternCoords[x].clone());
                        targetCoordinates.add(targetCoords[targetIndex].clone());
                    }
                }
            }
            
            // A fragment with no mapped atom keeps a null angle entry, which rotate() reads as
            // "leave this fragment where it is".
            if(patternCoordinates.size()==0) {
                continue;
            }
            
            // Both point sets are centered on their own mean so the search only needs rotations;
            // translation is restored later by rotating around the fragment center in rotateMol.
            this.standardizeCoordinates(patternCoordinates);
            this.standardizeCoordinates(targetCoordinates);
            this.createArrays(patternCoordinates,targetCoordinates);
            
            // Both sets are scaled to a largest pairwise distance of 1, so the error reported is
            // in these unit-free coordinates, not in the molecule's own length units.
            this.rescale(tCoord);
            this.rescale(pCoord);

            int[] angles = null;
            // Only a 2D pattern with a 2D target uses the planar search with mirroring; every
            // other combination searches all three axes, and a 2D target then has to be marked 3D
            // because the rotation gives it z coordinates.
            if(patternDimension==2 && targetDimension==2) {
                angles = align2D();
            } else {
                if(targetDimension==2) {
                    result.set3D=true;
                }
                angles = align3D();
            }
            result.angles[frag] = angles;
            result.flip[frag] = flipNeeded;
            // The error is summed over fragments, so a molecule with more mapped fragments tends
            // to report a larger error.
            result.error += this.error;            
        }
        return result;
    }    

    //=========================================================================    

    /**
     * Divides the coordinates by the largest distance between any two of
     * them, so the rotation search does not depend on the size of the
     * structures.
     * 
     * The coords are expected to be standardized previously.
     * 
     * See MolAligner.standardizeCoordinates(ArrayList coords)
     */
    private void rescale(double[][] coords) {

        // With fewer than two points there is no distance to divide by. Points that all coincide
        // still give maxDist 0, and the division then yields NaN coordinates.
        if(coords.length<2) {
            return;
        }
        double d,dist,maxDist=0.0;
        int count=coords.length;
        for(int x=0;x<count-1;x++) {
            for(int y=x+1;y<count;y++) {
                double[] c1 = coords[x];
                double[] c2 = coords[y];
                dist = 0;
                for(int i=0;i<3;i++) {
                    d = c1[i]-c2[i];
                    dist += d*d;
                } 
                if(dist>maxDist) {
                    maxDist=dist;
                }
            }
        }
        
        double scale = Math.sqrt(maxDist);
        
        double[] c;
        for(int x=0;x<count;x++) {
            c=coords[x];
            for(int y=0;y<3;y++) {
                c[y] /= scale;
            }
        }
    }

    //=========================================================================    

    /**
     * As an input data, 2 arraylists are used where each element is 3 dim 
     * vector type double[]. Corresponding elements have to have equal indexes.
     * </br>
     * Fills members
     * <lu>
     * <li> pCoord
     * <li> tCoord
     * </lu>
     */
    private void createArrays(ArrayList patternCoordintes, ArrayList targetCoordintes) {
        
        int count=patternCoordintes.size();
        pCoord = new double[count][];
        tCoord = new double[count][];
        for(int x=0;x<count;x++) {
            pCoord[x] = (double[])patternCoordintes.get(x);
            tCoord[x] = (double[])targetCoordintes.get(x);
        }
    }
    
    /**
     * Fills members
     * <lu>
     * <li> atomFragIDs
     * <li> bondFragIDs
     * <li> fragCenter
     * </lu>
     */
    private void identifyFragments(Molecule targetMol) {
        
        this.fragmentNumber=1;
        this.atomFragIDs = new int[targetMol.getAtomCount()];
        this.bondFragIDs = new int[targetMol.getBondCount()];

        // Every atom belongs to exactly one fragment, so every atomFragIDs entry is set; fragment
        // numbers follow the order findFrags returns.
        SelectionMolecule[] fragments = targetMol.findFrags();
        this.fragmentNumber=fragments.length;
        this.fragCenter = new double[fragmentNumber][];
        for(int x=0;x<fragmentNumber;x++) {
            SelectionMolecule fragment = fragments[x];
            DPoint3 centerPoint = fragment.calcCenter();
            fragCenter[x]=new double[]{centerPoint.x,centerPoint.y,centerPoint.z};
            int atomCount = fragment.getAtomCount();
            for(int y=0;y<atomCount;y++) {
                MolAtom atom = fragment.getAtom(y);
                int index = targetMol.indexOf(atom);
                atomFragIDs[index] = x;
            }
            int bondCount = fragment.getBondCount();
            for(int y=0;y<bondCount;y++) {
                MolBond bond = fragment.getBond(y);
                int index = targetMol.indexOf(bond);
                // A bond missing from the target keeps the default fragment id 0.
                if(index!=-1) {
                    bondFragIDs[index] = x;
                }
            }
            
        }
    }

    //=========================================================================    

    
    // returns the angular parameters for rotation around the [x][y][z] axes.
    // Fills member
    // <lu>
    // <li> error
    // </lu>     
    private int[] align2D() {

        int angle = MolAligner.this.getBestAngle2D(
                0, 360, 1);

        return new int[] { 0, 0, angle};
    }

    // returns the angular parameters for rotation around the [x][y][z] axes,
    // searched with a coarse grid first and refined in finer steps.
    private int[] align3D() {

        // The search runs in three passes: a 20 degree grid over the full circle, then a 5 degree
        // grid of plus or minus 20 around the best result, then a 1 degree grid of plus or minus
        // 4. For example, a coarse best of 40 is refined over 20..55, and a best of 35 there over
        // 31..38. Angles may leave 0..359 here; sin() and cos() wrap them.
        int res=20;
        int []angle;
        // Each pass tests (range/step)^3 combinations; the coarse pass alone is 18^3 = 5832
        // evaluations per fragment.
        angle = this.getBestAngle3D(
                0, 360, 
                0, 360, 
                0, 360, 
                res);

        res=5;
        angle = this.getBestAngle3D(
                angle[0]-20, angle[0]+20, 
                angle[1]-20, angle[1]+20, 
                angle[2]-20, angle[2]+20, 
                res);

        res=1;
        angle = this.getBestAngle3D(
                angle[0]-4, angle[0]+4, 
                angle[1]-4, angle[1]+4, 
                angle[2]-4, angle[2]+4, 
                res);

        return angle;
    }

    private double sin(int i) {
        // Wraps any integer angle into 0..359 so out-of-range angles from the refinement passes
        // index the table correctly, for example -5 becomes 355 and 365 becomes 5.
        while(i<0) { 
            i+=360;
        }
        while(i>=360) {
            i-=360;
        }
        return sin[i];
    }
    private double cos(int i) {
        while(i<0) { 
            i+=360;
        }
        while(i>=360) {
            i-=360;
        }
        return cos[i];
    }

    private void rotateMol(int[] angle, boolean flipNeeded, int fragID, double[] rotCenter) {

        int alpha=angle[0];
        int beta=angle[1];
        int gamma=angle[2];

        // Mirroring inverts the handedness of the fragment, so the wedge directions must be
        // swapped as well or the drawn stereo would describe the other enantiomer.
        if(flipNeeded) {
            // swap the wedge up (16) and down (32) stereo flags
            int bondCount = targetMol.getBondCount();
            for(int i=0;i<bondCount;i++) {
                if(bondFragIDs[i] == fragID) {
                    MolBond b = targetMol.getBond(i);
                    int f =b.getFlags();
                    // Mask 0x30 (48) holds the wedge bits; only a bond with exactly one of 16 or
                    // 32 set is swapped, and other stereo values are left alone.
                    if( (f & MolBond.STEREO1_MASK) == MolBond.UP) {
                        b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
                    } else if((f & MolBond.STEREO1_MASK) == MolBond.DOWN) {
                        b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);                        
                    }
                }
            }
        }

        double x,y,z,nx,ny,nz;
        int atomCount = targetMol.getAtomCount();
        for(int i=0;i<atomCount;i++) {
            if(atomFragIDs[i] == fragID) {
                MolAtom atom = targetMol.getAtom(i);
                x = atom.getX();
                // The x coordinate is mirrored through the fragment center before the rotation, in
                // the same order used while scoring in calcDistanceSum2D.
                if(flipNeeded) { // mirror x around the center of the fragment
                    x = 2.0 * rotCenter[0] - x;
                }
                x -= rotCenter[0];
                y = atom.getY() - rotCenter[1];
                z = atom.getZ() - rotCenter[2];

                // The three rotations are applied about x, then y, then z, the same order as in
                // calcDistanceSum3D; changing the order here alone would apply a rotation other
                // than the one that was scored.
                nx = x; 
                ny =  y * cos(alpha) - z * sin(alpha);
                nz =  y * sin(alpha) + z * cos(alpha);
                x=nx;
                y=ny;
                z=nz;


                nx = x * cos(beta) + z * sin(beta);
                ny = y;
                nz = -x * sin(beta) + z * cos(beta);
                x=nx;
                y=ny;
                z=nz;

                nx = x * cos(gamma) - y * sin(gamma);
                ny = x * sin(gamma) + y * cos(gamma);
                nz = z;
                // The center is added back, so each fragment turns in place around its own center
                // computed in identifyFragments.
                x=nx + rotCenter[0] ;
                y=ny + rotCenter[1];
                z=nz + rotCenter[2];

                atom.setXYZ(x, y, z);
            }
        }
    }

    private int getBestAngle2D(int min, int max, int step) 
    {

        double min_dist_sum=Double.MAX_VALUE,dist;
        int best_angle = 0;
        // flipNeeded is a member read by calculate() after the search; it is reset here so a
        // previous fragment's result does not carry over.
        flipNeeded = false;

        // The unmirrored angles are tried first and the mirrored ones only win when strictly
        // better, so a tie keeps the unmirrored orientation.
        for(int x=min;x<max;x+=step) 
        {
            dist = calcDistanceSum2D(x,false);
            if(dist<min_dist_sum) 
            {
                min_dist_sum = dist;
                best_angle = x;
            }
        }
        for(int x=min;x<max;x+=step) 
        {
            dist = calcDistanceSum2D(x,true);
            if(dist<min_dist_sum) 
            {
                min_dist_sum = dist;
                best_angle = x;
                flipNeeded = true;
            }
        }
        this.error = min_dist_sum;
        return best_angle;
    }

    private int[] getBestAngle3D(
            int minA, int maxA, 
            int minB, int maxB, 
            int minG, int maxG, 
            int step) {

        int best_alpha = 0;
        int best_beta = 0;
        int best_gamma = 0;
        // The 3D search never mirrors, so flipNeeded is always false after a 3D alignment.
        flipNeeded=false;
        double min_dist_sum=Double.MAX_VALUE,dist;
        for(int a=minA;a<maxA;a+=step) {
            for(int b=minB;b<maxB;b+=step) {
                for(int g=minG;g<maxG;g+=step) {
                    dist = calcDistanceSum3D(a,b,g);
                    // Strict comparison keeps the first grid point reached among equal sums.
                    if(dist<min_dist_sum) {
                        min_dist_sum = dist;
                        best_alpha = a;
                        best_beta = b;
                        best_gamma = g;
                    }
                }
            }
        }
        this.error = min_dist_sum;

        return new int[] { best_alpha, best_beta, best_gamma};
    }
    private double calcDistanceSum3D(int alpha, int beta, int gamma) {

        double sum = 0, dist;
        for(int i=0;i<pCoord.length;i++) {

            double px = pCoord[i][0];
            double py = pCoord[i][1];
            double pz = pCoord[i][2];	
            double x = tCoord[i][0];
            double y = tCoord[i][1];
            double z = tCoord[i][2];

            //rotate the copy of target
            double tx;
            tx=x; 
            double ty =  y * cos(alpha) - z * sin(alpha);
            double tz =  y * sin(alpha) + z * cos(alpha);
            x=tx;
            y=ty;
            z=tz;


            tx = x * cos(beta) + z * sin(beta);
            ty = y;
            tz = -x * sin(beta) + z * cos(beta);
            x=tx;
            y=ty;
            z=tz;

            tx = x * cos(gamma) - y * sin(gamma);
            ty = x * sin(gamma) + y * cos(gamma);
            x=tx;
            y=ty;
            z=tz;

            double dx=(x-px);
            double dy=(y-py);
            double dz=(z-pz);
            dist = (dx*dx+dy*dy+dz*dz);
            sum += dist;
        }
        return sum;
    }


    private double calcDistanceSum2D(int alpha, boolean flipX) {

        double sum = 0, dist;
        for(int i=0;i<pCoord.length;i++) {

            double px = pCoord[i][0];
            double py = pCoord[i][1];
            double x = tCoord[i][0];
            double y = tCoord[i][1];
            
            if(flipX) {
                // The mirrored x is offset by 0.001 in the scoring coordinates only; rotateMol
                // mirrors without that offset.
                x = x * -1 + 0.001;   
            }

            //rotate the copy of target
            double tx;
            tx = x * cos(alpha) - y * sin(alpha);
            double ty = x * sin(alpha) + y * cos(alpha);
            x=tx;
            y=ty;

            double dx=(x-px);
            double dy=(y-py);
            dist = (dx*dx+dy*dy);
            sum += dist;
        }
        return sum;
    }

    //=========================================================================    

    private static double[][] getCoordinates(Molecule mol) {
        int atomCount = mol.getAtomCount();
        double coords[][] = new double[atomCount][];
        int i=0;
        for(int x=0;x<atomCount;x++) {
            MolAtom atom = mol.getAtom(x);
            coords[i]=new double[3];

            coords[i][0] = atom.getX();
            coords[i][1] = atom.getY();
            coords[i][2] = atom.getZ();
            i++;
        }

        if(i<atomCount) {
            double[][] newCoords = new double[i][];
            System.arraycopy(coords, 0, newCoords, 0, i);
            coords=newCoords;
        }

        return coords;
    }

    private static void standardizeCoordinates(ArrayList coords) 
    {
        double xsum=0,ysum=0,zsum=0;
        double x,y,z;
        double[] coord;
        int count = coords.size();
        for(int i=0;i<count;i++) {
            coord = (double[])coords.get(i);
            x = coord[0];
            y = coord[1];
            z = coord[2];
            xsum += x;
            ysum += y;
            zsum += z;
        }

        double[] center = new double[3];
        center[0]=xsum/count;
        center[1]=ysum/count;
        center[2]=zsum/count;

        for(int j=0;j<count;j++) {		
            coord = (double[])coords.get(j);
            coord[0] -= center[0];
            coord[1] -= center[1];
            coord[2] -= center[2];
        }
    }

    //=========================================================================    

    static private void toFile(String s, String fileName) {
        try {

            FileWriter fw = new FileWriter(fileName);
            BufferedWriter out=new BufferedWriter(fw);

            out.write(s);

            out.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } 
    }    
        
    //=========================================================================    

    public static void main(String args[]) throws Exception {
        Molecule pattern = MolImporter.importMol(molString1);
        Molecule target = MolImporter.importMol(molString2);
        // The mapping is the identity for the 15 atoms; the last entry 15 is past the atom range
        // and is skipped by the bounds check.
        int[] indexes = new int[] { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
        
        MolAligner ma = new MolAligner();
        ma.setPatternMolecule(pattern);
        // Each call rotates the same target again, so later calls start from the already aligned
        // geometry.
        for(int x=0;x<30;x++) {
            ma.align(target, indexes);    
        }
    }

}

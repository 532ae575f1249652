/*
 * Stores, for the molecule of a FuseCommandSequence, each atom's coordinates in every conformer, a
 * metric vector per conformer and atom, each atom's conformer count and coordinate dimension, and
 * the index of the fuse command that claimed the atom (fcmd, -1 while unclaimed). The constructor
 * sizes every array from the molecule's atom count and the conformer count. updateFcmd then marks
 * the atoms a command touches. The accessors, printouts and file writers read this shared state,
 * truncating vectors to each atom's dimension. They treat only atoms sharing one non-negative fcmd
 * as belonging together, and measure distances as metric-weighted dot products of coordinate
 * differences.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Holds the per-conformer coordinates, metric vectors and fragment command flags
 * for the atoms of the molecule referenced by a fuse command sequence.
 */
public class FragmentStore
{
    // Number of atoms (mol specified)
    public int atoms= 0;
    // Number of conformers
    public int multi= 0;
    // Dreiding engergies
    public double[] denergy= null;

    // Coordinates for each conformer
    public multiDim[] coords= null;
    // Metric vector
    public multiDim metric= null;
    //number of conformers fore each atom
    public int[] confs= null;
    // Coordinate dimension for each conformer and atom
    public int[][] dims= (int[][])null;
    // Fragment flag
    public int[] fcmd= null;

    //Stores information about max dimension in the coordinate system
    public int maxDim= 3;
    /**
     * Supplies the molecule (mol), its connection table and the command operand arrays; every
     * method except getCoordinate, getMetric and setMetric reads it, and the constructor sets it.
     */
    public FuseCommandSequence seq;

    /**
     * Copies coordinates into a [conformer][fragment atom][xyz] array, using the conformer count
     * of the first listed atom for all of them; a differing count is only reported on stderr and
     * the copy proceeds. fragatoms must be non-empty, since fragatoms[0] is read before the loop.
     */
    public double[][][] getCoordinateArray(int[] fragatoms) {
        int confct= confs[fragatoms[0]];
        for(int i= 0; i < fragatoms.length; i++) {
            if(confct != confs[fragatoms[i]]) {
                System.err.println("Consystency error in FragmentStore: conformer count mismatch");
            }
        }

        // Every atom gets three slots whatever its stored dimension, so callers always see x, y
        // and z.
        double[][][] ret= new double[confct][fragatoms.length][3];
        for(int i= 0; i < confct; i++) {
            for(int j= 0; j < fragatoms.length; j++) {
                for(int k= 0; k < 3; k++) {
                    ret[i][j][k]= coords[i].getV(fragatoms[j], k);
                    // A dims value at or below k zeroes component k, so a 1D atom gets y = z = 0.
                    // Only components at or beyond the dimension are cleared: a 2D atom
                    // (dims = 2) keeps x and y.
                    if(dims[i][fragatoms[j]] <= k) ret[i][j][k]= 0;
                }
            }
        }
        return ret;
    }

    /**
     * Writes four debug tables: bond lengths, bond angles, dihedral angles and the full pairwise
     * distance matrix. Each covers only atoms whose fcmd values are equal and non-negative, that
     * is atoms claimed by the same command. Each row has one cell per conformer of its first atom.
     */
    public void printInnerCoordinates(debugPrintout os) {
        os.incLevel("Inner coordinates");

        // The largest conformer count over all atoms sizes the header spans, so rows with fewer
        // conformers simply leave trailing cells empty.
        int maxconfs= 0;
        for(int i= 0; i < atoms; i++) {
            if(confs[i] > maxconfs) maxconfs= confs[i];
        }

        os.println("<B><CENTER>Bond length</CENTER></B>");
        os.Tstart();

        os.Trow();
        os.TprintBC(2, 1, "#");
        os.TprintBC(2, 1, "Atom1");
        os.TprintBC(2, 1, "Atom2");
        os.TprintBC(2, 1, "Type");
        os.TprintBC(1, maxconfs, "length");

        os.Trow();
        for(int i= 0; i < maxconfs; i++) {
            os.TprintBC(i + "");
        }

        for(int b= 0; b < seq.mol.b; b++) {
            int a1n= seq.mol.bat[0][b]; int a2n= seq.mol.bat[1][b];
            // Because the two fcmd values are already equal past the first test, checking only a1n
            // for a negative value also excludes unclaimed a2n.
            if(fcmd[a1n] != fcmd[a2n] || fcmd[a1n] < 0) continue;

            os.Trow();
            os.TprintBC("" + b);
            os.TprintC("" + a1n);
            os.TprintC("" + a2n);
            os.TprintC("" + seq.mol.bdesc[b]);

            for(int i= 0; i < confs[a1n]; i++) {
                double[] a1= getCoordinate(i, a1n);
                double[] a2= getCoordinate(i, a2n);
                double[] m = getMetric(i, a1n);
                // Length is sqrt(|d·M·d|) with d the coordinate difference and M the first atom's
                // metric in that conformer; abs keeps sqrt defined if the weighted square comes
                // out negative. Example: d = (3,4,0), M = (1,1,1) gives 25 and length 5.
                double l   = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(a1, a2), m)));
                os.Tprint(debugPrintout.formatNumber(l));
            }
        }

        os.Tstop();
        os.println("<B><CENTER>Bond angles</CENTER></B>");
        os.Tstart();
        os.Trow();
        os.TprintBC(2, 1, "Atom1");
        os.TprintBC(2, 1, "Atom2");
        os.TprintBC(2, 1, "Atom3");
        os.TprintBC(2, 1, "Flags<SUB>Atom2</SUB>");
        os.TprintBC(1, maxconfs, "Angle");

        os.Trow();
        for(int i= 0; i < maxconfs; i++) {
            os.TprintBC(i + "");
        }

        // Each angle has a2n at its apex with two of its neighbours; starting c2no at c1no+1 lists
        // every unordered neighbour pair once.
        for(int a2n= 0; a2n < seq.mol.a; a2n++) {
            for(int c1no= 0; c1no < seq.mol.ctab[a2n].length -1; c1no++) {
                for(int c2no= c1no +1; c2no < seq.mol.ctab[a2n].length; c2no++) {
                    int a1n= seq.mol.ctab[a2n][c1no];
                    int a3n= seq.mol.ctab[a2n][c2no];
                    
                    if(fcmd[a1n] != fcmd[a2n] || fcmd[a2n] != fcmd[a3n] || fcmd[a1n] < 0) continue;

                    os.Trow();
                    os.TprintBC("" + a1n);
                    os.TprintBC("" + a2n);
                    os.TprintBC("" + a3n);
                    os.TprintC("" + seq.mol.atomFlag[a2n]);

                    for(int i= 0; i < confs[a1n]; i++) {
                        double[] a1= getCoordinate(i, a1n);
                        double[] a2= getCoordinate(i, a2n);
                        double[] a3= getCoordinate(i, a3n);

                        double[] m= getMetric(i, a1n);

                        double l12= Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(a1, a2), m)));
                        double l23= Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(a2, a3), m)));
                        double l13= Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(a1, a3), m)));

                        // Law of cosines on the three metric lengths. Example: l12 = l23 = 1 and
                        // l13 = sqrt(2) give a cosine of 0, printed as 90 degrees. A zero l12 or
                        // l23 makes the ratio non-finite, so the printed angle is NaN.
                        double a= Math.acos( ((l12*l12) + (l23*l23) - (l13*l13)) / (2*l12*l23) );
                        os.Tprint(debugPrintout.formatNumber(a*180/Math.PI));
                    }
                }
            }
        }

        os.Tstop();
        os.println("<B><CENTER>Dihedral angles</CENTER></B>");
        os.Tstart();
        os.Trow();
        os.TprintBC(2, 1, "Atom1");
        os.TprintBC(2, 1, "Atom2");
        os.TprintBC(2, 1, "Atom3");
        os.TprintBC(2, 1, "Atom4");
        os.TprintBC(1, maxconfs, "Angle");

        os.Trow();
        for(int i= 0; i < maxconfs; i++) {
            os.TprintBC(i + "");
        }
        
        // Chains a1-a2-a3-a4 follow bonds, and only immediate backtracking (a3 == a1, a4 == a2) is
        // rejected. As a result, every chain is listed once from each end.
        for(int a1n= 0; a1n < seq.mol.a; a1n++) {
            for(int c1no= 0; c1no < seq.mol.ctab[a1n].length; c1no++) {
                int a2n= seq.mol.ctab[a1n][c1no];
                
                for(int c2no= 0; c2no < seq.mol.ctab[a2n].length; c2no++) {
                    int a3n= seq.mol.ctab[a2n][c2no];

                    if(a3n == a1n) continue;
                    
                    for(int c3no= 0; c3no < seq.mol.ctab[a3n].length; c3no++) {
                        int a4n= seq.mol.ctab[a3n][c3no];

                        if(a4n == a2n) continue;

                        if(fcmd[a1n] != fcmd[a2n] || fcmd[a2n] != fcmd[a3n] || fcmd[a3n] != fcmd[a4n] || fcmd[a1n] < 0) continue;

                        os.Trow();
                        os.TprintBC("" + a1n);
                        os.TprintBC("" + a2n);
                        os.TprintBC("" + a3n);
                        os.TprintBC("" + a4n);

                        for(int i= 0; i < confs[a1n]; i++) {
                            double[] a1= getCoordinate(i, a1n);
                            double[] a2= getCoordinate(i, a2n);
                            double[] a3= getCoordinate(i, a3n);
                            double[] a4= getCoordinate(i, a4n);

                            // Unlike the lengths and angles above, the dihedral is computed from
                            // the raw coordinates without applying the metric.
                            os.Tprint(debugPrintout.formatNumber(WishListItem.calcDihedralAngle(a1, a2, a3, a4)));
                        }
                    }
                }
            }
        }

        os.Tstop();
        os.println("<B><CENTER>Full inner distance matrix</CENTER></B>");
        os.Tstart();
        os.Trow();

        os.TprintBC(2, 1, "Atom1"); os.TprintBC(2, 1, "Atom2"); os.TprintBC(1, confs[0], "Metrid/distance");
        os.Trow();
        for(int i= 0; i < maxconfs; i++) {
            os.TprintBC(i + "");
        }

        // Each unordered pair is listed once, since j starts at i+1. Each cell shows the signed
        // metric square of the difference, followed by sqrt of its absolute value in parentheses.
        for(int i= 0; i < atoms; i++) {
            for(int j= i+1; j < atoms; j++) {
                if(fcmd[i] == fcmd[j] && fcmd[i] >= 0) {

                    os.Trow();

                    os.TprintBC("" + i);
                    os.TprintBC("" + j);

                    if(fcmd[i] == fcmd[j]) {
                        for(int f= 0; f < confs[i]; f++) {
                            double[] a1= getCoordinate(f, i);
                            double[] a2= getCoordinate(f, j);
                            double[] m = getMetric(f, i);
                            double   l = V.dotUsingMetric(V.minus(a1, a2), m);

                            os.Tprint(debugPrintout.formatNumber(l) + " (" + debugPrintout.formatNumber(Math.sqrt(Math.abs(l))) + ")");
                        }
                    }
                }
            }
        }

        os.Tstop();
        os.decLevel();
    }

    /**
     * Does nothing unless a printout is given and reports that it will print. Otherwise it writes
     * the counts, the per-conformer Dreiding energies (or N/A) and an HTML table with two rows per
     * atom. The first row holds coordinates and the second metric components, each prefixed by the
     * atom's dimension and limited to that many values.
     */
    public void printOut(debugPrintout os) {
        if(os != null && os.getWillPrint()) {
            int maxconf= 0;
            for(int i= 0; i < atoms; i++) {
                if(confs[i] > maxconf) maxconf= confs[i];
            }

            os.incLevel("State of fragment store");
            os.println("<CENTER><B>Static info</B></CENTER>");

            os.println("atoms=  " + atoms);
            os.println("multi=  " + multi);
            os.println("maxDim= " + maxDim);

            // Write energy values
            os.printBC("Dreiding energy");
            if(denergy == null) {
                os.printB("N/A");
            } else {
                os.Tstart();
                os.Trow();
                os.TprintBC("Conformer:");
                for(int i= 0; i < denergy.length; i++) os.TprintBC(i + "");
                os.Trow();
                os.TprintBC("Energy:");
                for(int i= 0; i < denergy.length; i++) os.TprintBC(debugPrintout.formatNumber(denergy[i]));
                os.Tstop();
            }

            os.println("<CENTER><B>Atom-based info info</B></CENTER>");

            os.print( "<TABLE border=1>" );

            os.print( "<TR><TD rowspan=3><B>Atom</B></TD rowspan=3><TD rowspan=3><B>Confs</B></TD>" +
                   "<TD rowspan=3><B>FCMD</TD><TD colspan="+maxconf+"><B>Coordinates</B></TD></TR>");

            os.print( "<TR><TD colspan="+maxconf+"><B>Metric vector</B></TD></TR>");

            os.print( "<TR>" );
            for(int i= 0; i < maxconf; i++) {
                os.print("<TD>"+i+"</TD>");
            }
            os.print("</TR>");

            for(int a= 0; a < atoms; a++) {
                os.print("<TR><TD rowspan=2>" + a + "</TD><TD rowspan=2>" + confs[a] + "</TD>" +
                          "<TD rowspan=2>" + fcmd[a] + "</TD>");

                for(int i= 0; i < confs[a]; i++) {
                    os.print("<TD><TT>" + dims[i][a] + "D </TT>");
                    for(int j= 0; j < dims[i][a]; j++) os.print(debugPrintout.formatNumber(coords[i].getV(a, j)) + " ");
                    os.print("</TD>");
                }
                os.print("</TR>");

                os.print("<TR>");

                for(int i= 0; i < confs[a]; i++) {
                    os.print("<TD><TT>" + dims[i][a] + "D </TT>");
                    // Metric rows are addressed as conformer*atoms + atom, the same layout
                    // getMetric and setMetric use.
                    for(int j= 0; j < dims[i][a]; j++) os.print(debugPrintout.formatNumber(metric.getV(i*atoms+a, j)) + " ");
                    os.print("</TD>");
                }
                os.print("</TR>");
            }

            os.print("</TABLE>");
            os.decLevel();
        }
    }

    /**
     * Returns silently when CleanArgs provides no debug printout. Otherwise it writes each
     * conformer to its own SDF file under DEBUG/struc with a fresh ID prefix and passes the bare
     * file names to the viewer. The conformer count is taken from the atom in the first command's
     * OP1_Ref. Each description carries the maximum dimension reported by writeConformer.
     */
    public void writeConformersApplet(String sel, String msg) {
        debugPrintout debug= CleanArgs.getDebug();
        if(debug == null) return;

        int confCount= confs[seq.OP1_Ref[0]];

        String[] mfnames= new String[confCount];
        String[] desc   = new String[confCount];
        String[] sels   = new String[confCount];
        String prefix= CleanDebug.getNewStringID();

        for(int i= 0; i < confCount; i++) {
            mfnames[i]= prefix + "_conf" + i + ".sdf";
            int maxd= writeConformer("DEBUG/struc/" + mfnames[i], i);
            desc[i]= "C: " + i + " (maxD=" + maxd + ")";
            sels[i]= sel;
        }
        Printouts.placeApplet(mfnames, msg, desc, sels, confCount, "Show fragments", debug);
    }

    /**
     * A conformer number of -1 tells writeConformer to append every conformer to the one file.
     */
    public void writeAllConformers(String fname) {
        writeConformer(fname, -1);
    }

    /**
     * Uses the conformer count of atom 0 for all atoms. Reading c[0..2] requires every atom to
     * have dimension at least 3 in each conformer; a shorter coordinate throws
     * ArrayIndexOutOfBoundsException.
     */
    public double[][][] getCoordArray() {
        double[][][] ret= new double[confs[0]][atoms][3];
        for(int i= 0; i < confs[0]; i++) {
            for(int j= 0; j < atoms; j++) {
                double[] c= getCoordinate(i, j);
                for(int k= 0; k < 3; k++) {
                    ret[i][j][k]= c[k];
                }
            }
        }
        return ret;
    }

    /**
     * Returns confs[0] values, all zero when no energies were stored; otherwise denergy must hold
     * at least confs[0] entries.
     */
    public double[] getEnergyArray() {
        double[] ret= new double[confs[0]];
        if(denergy != null) {
            for(int i= 0; i < confs[0]; i++) {
                ret[i]= denergy[i];
            }
        }
        return ret;
    }

    /**
     * Copies the original molecule, drops bonds not joining two atoms of the same claimed command,
     * then appends one record per selected conformer to fname. The file is opened in append mode,
     * so repeated calls accumulate records. Returns the largest dimension among claimed atoms
     * written, or 0 if none were written or any exception occurred; exceptions are caught and
     * discarded.
     */
    public int writeConformer(String fname, int cno) {
        int ret= 0;
            // Writing conformer
            try {
                // Temporary mol to store data
                Molecule m= new Molecule();

                // Prepare molecule to write
                seq.mol.getOriginalMolCopy().clonecopy(m);
                // Bonds are visited from the highest index down, so removing one does not shift
                // the indices still to be checked.
                for(int i= m.getBondCount() -1; i >= 0; i--) {
                    // Bonds only saved if they are from the same ID
                    int ba1= m.indexOf(m.getBond(i).getAtom1());
                    int ba2= m.indexOf(m.getBond(i).getAtom2());

                    if(fcmd[ba1] < 0 || fcmd[ba1] != fcmd[ba2]) {
                        m.removeEdge(m.getBond(i)); 
                    }
                }

                // Paramaters
                PrintStream ps= new PrintStream(new FileOutputStream(fname, true));
                String fmt= "mol";
                // A name ending in ".sdf" selects SDF output; any other name gives MOL format.
                if(fname.endsWith(".sdf")) fmt= "sdf";
                double maxx= 0;

                // cno == -1 writes every conformer, otherwise only conformer cno
                int j= ( cno == -1 ? 0 : cno);
                // With cno == -1 the loop runs from 0 up to the conformer count of the first
                // command's OP1_Ref atom. Otherwise j starts at cno, the test j == cno holds once
                // and fails after the increment, so exactly one record is written.
                for( ; (cno == -1 ? j < confs[seq.OP1_Ref[0]] : j == cno); j++) {
                    maxx= coords[j].getV(0, 0);

                    // Find maximum x value
                    for(int i= 1; i < seq.mol.a; i++) {
                        double x= coords[j].getV(i, 0);
                        if(maxx < x) maxx= x;
                    }

                    // Atoms without a command are placed at the position of atom 0
                    double xUnknown= coords[j].getV(0, 0);
                    // Placeholder atoms get y and z of atom 0 only where atom 0 has them, else 0.
                    double yUnknown= (dims[j][0] < 2 ? 0 : coords[j].getV(0, 1));
                    double zUnknown= (dims[j][0] < 3 ? 0 : coords[j].getV(0, 2));

                    for(int i= 0; i < seq.mol.a; i++) {
                        MolAtom a= m.getAtom(i);
                        int d= dims[j][i];
                        // If the atom was not rotated, write it as a hydrogen
                        if(fcmd[i] < 0) {
                            // Unclaimed atoms are collapsed onto atom 0's position and written
                            // with atomic number 1, so they appear as hydrogens.
                            a.setX(xUnknown); a.setY(yUnknown); a.setZ(zUnknown);
                            a.setAtno(1);
                        } else {
                            // write coordinate values
                            if(d > ret) ret= d;

                            // Components beyond the atom's dimension are written as 0, so a 2D
                            // atom lies in the z = 0 plane.
                            a.setX(coords[j].getV(i, 0));
                            a.setY(( d < 2 ? 0 : coords[j].getV(i, 1)));
                            a.setZ(( d < 3 ? 0 : coords[j].getV(i, 2)));
                        }
                    }
                    // The copy is always declared three-dimensional, since every missing component
                    // was filled with 0 above.
                    m.setDim(3);

                    ps.print(m.toFormat(fmt));
                }
                ps.close();
            } catch(Exception e) { }
        return ret;
    }

   /**
    * Returns a new array of exactly dims[pConformer][pAtom] components, so an atom whose dimension
    * was never set yields an empty array.
    */
   public double[] getCoordinate(int pConformer, int pAtom) {

      double[] ret= new double[dims[pConformer][pAtom]];
      for(int i= 0; i < ret.length; i++) ret[i]= coords[pConformer].getV(pAtom, i);
      return ret;
   }

    /**
     * Takes the conformer count from one atom of the step's fragment, as chosen by
     * seq.getAnAtomFromFragment, on the assumption that all its atoms share it.
     */
    public int getConformerCount(int stepno) { return confs[seq.getAnAtomFromFragment(stepno)]; }

    /**
     * Row index is c*atoms + a; for example, with 10 atoms, conformer 2 and atom 3 read row 23.
     * The result has dims[c][a] components.
     */
    public double[] getMetric(int c, int a) {
        double[] ret= new double[dims[c][a]];
        int mv= c*atoms+a;
        for(int i= 0; i < ret.length; i++) ret[i]= metric.getV(mv, i);
        return ret;
    }

    /**
     * Writes component d of the same conformer*atoms + atom row; d is not checked against the
     * atom's dimension.
     */
    public void    setMetric(int c, int a, int d, double m) { metric.putV(c*atoms+a, d, m); }

    /**
     * Marks the atoms claimed by command cmd according to its OP_Type. Type -1 names two single
     * atoms, -2 one atom plus the atoms of fragment OP2_Ref, and -3 the atoms of two fragments.
     * Any other type leaves fcmd unchanged. Later commands overwrite earlier marks, so each atom
     * holds the last command that touched it.
     */
    public void    updateFcmd(int cmd) {
        if(seq.OP_Type[cmd] == -1) {
            fcmd[seq.OP1_Ref[cmd]]= cmd;
            fcmd[seq.OP2_Ref[cmd]]= cmd;
        } else if(seq.OP_Type[cmd] == -2) {
            // OP1_Ref is a single atom, OP2_Ref a fragment
            fcmd[seq.OP1_Ref[cmd]]= cmd;

            // Find fragment atoms
            int[] fragAtoms= seq.getAtomsForCommand(seq.OP2_Ref[cmd]);
            for(int i= 0; i < fragAtoms.length; i++) fcmd[fragAtoms[i]]= cmd;
        }

        if(seq.OP_Type[cmd] == -3) {
            // OP1_Ref - first fragment, OP2_Ref - second fragment
            int[] fragAtoms= seq.getAtomsForCommand(seq.OP1_Ref[cmd]);
            for(int i= 0; i < fragAtoms.length; i++) fcmd[fragAtoms[i]]= cmd;

            fragAtoms= seq.getAtomsForCommand(seq.OP2_Ref[cmd]);
            for(int i= 0; i < fragAtoms.length; i++) fcmd[fragAtoms[i]]= cmd;
        }
    }

    /**
     * Allocates one atoms×3 coordinate store per conformer, plus a metric with atoms*m rows whose
     * width comes from the coordinate store. Since coords[0] is read, m must be at least 1.
     */
    public FragmentStore(FuseCommandSequence s, int m) {

        seq    = s;
        atoms  = seq.mol.a;
        multi  = m;

        coords = new multiDim[multi];
        for(int i= 0; i < multi; i++) coords[i]= new multiDim(atoms, 3);

        metric= new multiDim(atoms*multi, coords[0].getMaxDim()); // Dimension is defined by the coordinate storage
        confs = new int[atoms];
        dims  = new int[multi][atoms];
        fcmd  = new int[atoms];

        // Init the arrays
        for(int i= 0; i < atoms; i++) {
            // Java already zeroes new int arrays, so the state-changing step is fcmd = -1, the
            // unclaimed marker tested throughout.
            confs[i]= 0;
            for(int j= 0; j < multi; j++) dims[j][i]= 0;
            fcmd [i]= -1;
        }
   }
}

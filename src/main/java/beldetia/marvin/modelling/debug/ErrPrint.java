package beldetia.marvin.modelling.debug;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

/**
 * Utility class encapsulating System.err print methods.
 */
public class ErrPrint {

    /**
     * Counts printed molecules across all callers; only errPrint(String,Molecule,double[][])
     * advances it.
     */
    static int molID=0;

    /**
     * prints a molecule with the coordinates not changed. 
     * @param m
     */
    public static void errPrint(Molecule m) {
        errPrint((String) null,m);
    }

    /**
     * prints m after setting coordinates coordinates. The original molecule remains
     * unchanged (a clone is used).
     * @param m
     * @param coordinates
     */
    public static void errPrint(Molecule m,double[][] coordinates) {
        errPrint((String) null,m,coordinates);
    }

    /**
     * debug utility.
     */
    public static void errPrint(String title,Molecule m) {
        errPrint(title,m,(double[][]) null);
    }

    /**
     * prints the title on System.err and the molecule as sdf on System.out
     */
    public static void errPrint(String title,Molecule m,double[][] coordinates) {
        Molecule mol=null;
        // The counter is raised before printing, so the first molecule is tagged [1].
        molID++;
        if (title!=null) {
            System.err.println(title+"["+molID+"]");
        } else {
            System.err.println("["+molID+"]");
        }
        if (coordinates!=null) {
            // A clone takes the new coordinates so the caller's molecule keeps its own.
            mol=m.cloneMolecule();
            setMolCoordinates(mol,coordinates);
        } else {
            mol=m;
        }
        try {
            // The title goes to System.err and the molecule to System.out, so the two are written
            // to separate streams.
            System.out.print(mol.exportToFormat("sdf"));
        } catch (Exception e) {
            // A failed export only prints the message; the counter has already advanced.
            System.err.println(e.getMessage());
        }
    }

    /**
     * sets the atom coordinates in the molecule, 
     * will throw an exception if there are more coordinates than atoms.
     *
     * @param coord - one {x,y,z} row per atom
     */
    public static void setMolCoordinates(Molecule m,double[][]coord) {
        DPoint3 c=new DPoint3();
        // Only the first coord.length atoms are moved. Each row must have at least three entries.
        for (int i=0;i<coord.length;i++) {
            c.x=coord[i][0];
            c.y=coord[i][1];
            c.z=coord[i][2];
            m.getAtom(i).setLocation(c);
        }
    }

    /**
     * prints the integers stored in the array.
     */
    public static void errPrint(int[] list) {
        errPrint((String) null,list);
    }
    /**
     * prints the integers stored in the array.
     */
    public static void errPrint(String title,int[] list) {

        if (title!=null) System.err.println(title);
        for (int i=0;i<list.length;i++) System.err.print(int2Str(4,list[i]));
        System.err.println();    
    }
    
    /**
     * prints the doubles stored in the array.
     */
    public static void errPrint(double[] list) {
        errPrint((String) null,list);
    }
    
    /**
     * prints the doubles stored in the array.
     */
    public static void errPrint(String title,double[] list) {

        if (title!=null) System.err.println(title);
        // The extra space keeps values that already fill 9 characters apart.
        for (int i=0;i<list.length;i++) System.err.print(" "+double2Str(9,list[i]));
        System.err.println();    
    }

    /**
     * prints the atoms stored in the int[] array <br>
     * where indexing starts with 0!.
     * @param list
     */
    public static void errPrintAtomList(int[] list) {
        errPrintAtomList((String) null,list);
    }

    public static void errPrintAtomList(String title,int[] list) {

        if (title!=null) System.err.println(title);
        // Indices are printed 1-based: index 0 shows as "   1".
        for (int i=0;i<list.length;i++) System.err.print(int2Str(4,(list[i]+1)));
        System.err.println();    
    }

    /** left-pads the value with spaces to nChr characters. */
    public static String int2Str(int nChr,int intVal){
        String resStr;
        // int2Str(4,7) gives "   7". Longer values are returned whole, not cut.
        for (resStr=String.valueOf(intVal);resStr.length()<nChr;resStr=" "+resStr);
        return resStr;
    }

    /** left-pads the value with spaces to nChr characters. */
    public static String double2Str(int nChr,double doubleVal){
        String resStr;
        for (resStr=String.valueOf(doubleVal);resStr.length()<nChr;resStr=" "+resStr);
        return resStr;
    }

}

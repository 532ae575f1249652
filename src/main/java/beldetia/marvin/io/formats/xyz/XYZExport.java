package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Writes out a Molecule in XYZ format.
 * This is a plain text format.
 * format:
 * <ul><li> number of atoms</li>
 *     <li> comment line</li>
 *     <li> lines for each atom with chemical symbol and xyz coordinates</li>
 * </ul>
 *
 * The comment line holds the molecule name, followed by a tab and the
 * Energy property if the molecule has a numeric one.
 */
public class XYZExport extends MolExportModule {

    /**
     * Only the H and -H options of the base module are offered, whatever optnames holds; the
     * format's own options come from this class's resource bundle.
     */
    protected void getOptionDescriptors(String fmtname, String optnames,
							List l) {
	super.getOptionDescriptors(fmtname, "H -H", l);
	ResourceBundle rc = LocaleUtil.getResourceBundle(XYZExport.class.getName(), null);
	getOptionDescriptors(rc, fmtname, null, l);
    }
    
    public Object convert(Molecule mol) {
	StringBuffer s = stringBuffer;
        // The shared buffer is cleared here, and appendEnergy and appendRight append to the same
        // buffer, so the steps below must keep this order.
        s.setLength(0);

        mol = preconvert(mol); 

        // The count is taken after preconvert, so atoms from expanded S-groups are counted and the
        // count matches the atom lines written below.
        int na = mol.getNodeCount();

	// append number of atoms

	s.append(String.valueOf(na));
        s.append("\n");

	// append molecule name

	String name = mol.getName();
	s.append(name);
	// Adds a tab and the energy to the comment line, the layout XYZImport splits on.
	appendEnergy(mol);
	s.append('\n');

	// append atoms
            
	for (int i = 0; i < na; i++) {
	    MolAtom a = mol.getAtom(i);
	    String e = a.getSymbol();
	    // Right-aligns the symbol in three columns, e.g. "C" becomes "  C".
	    s.append("   ".substring(e.length()));
	    s.append(e);
	    double x = a.getX();
	    double y = a.getY();
	    double z = a.getZ();
	    appendRight(x);
	    appendRight(y);
	    appendRight(z);
	    s.append("\n");
	}

	return s.toString();
    }

    private void appendEnergy(Molecule mol) {
	StringBuffer s = stringBuffer;
	Double d = null;
	try {
	    // A missing or non-numeric Energy property throws here and is ignored, so the line holds
	    // only the name.
	    d = new Double(mol.getProperty("Energy"));
	}
	catch (Exception ex) {}
	if (d != null) {
	    s.append('\t');
	    s.append(d.toString());
	}
    }
    
    /**
     * Clones the molecule if needed, sets it to 3D and expands S-groups.
     */
    protected 
	Molecule preconvert(Molecule mol) {
        Molecule result = mol;
        result = super.preconvert(mol);

        // Clone when the base step returned the caller's own molecule, so setDim and expandSgroups
        // never change the input.
        if (result == mol) 
            result = mol.cloneMolecule();
	result.setDim(3);
	
        result.expandSgroups();

        return result;
    }


    /**
     * Appends the value right-aligned in 15 characters with five decimals, e.g. -1.2345678 gives
     * szaz 23457 and "       -1.23457".
     */
    private void appendRight(double value) {
	double a = Math.abs(value);
	int akeze = (int)a;
	int szaz = (int)(100000 * (a - akeze)  + 0.5);
	// Rounding can carry into the integer part: 0.999996 gives szaz 100000, written as "1.00000"
	// because only the last five digits are kept.
	if (szaz == 100000) { 
	    akeze++;
	}
	String right = "00000".concat(String.valueOf(szaz));
	int n = right.length();
	String left = String.valueOf(akeze).concat(".");
	String s = left.concat(right.substring(n - 5, n));
	s = ((value < 0) ? "         -" : "          ").concat(s);
	n = s.length();
	s = s.substring(n - 15, n);
        stringBuffer.append(s);
    }
}

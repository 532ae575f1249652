package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes molecules in the fixed-column Tripos Sybyl format that {@link SybylImport} reads:
 * a header with the atom count and name, atom lines (number, Sybyl type number, x, y, z,
 * symbol), the bond count, bond lines and a closing 0 line.
 */
public class SybylExport extends MolExportModule {

	/** Sybyl atom type numbers, indexed as in SybylImport. */
	private static final String[] TYPES = {
		null, "C.3", "C.2", "C.ar", "C.1", "N.3", "N.2", "N.1", "O.3", "O.2",
		"S.3", "N.ar", "P.3", "H", "Br", "Cl", "F", "I", "S.2", "N.pl3",
		"LP", "Na", "K", "Ca", "Li", "Al", "Du", "Si", "N.am", "S.O",
		"S.O2", "N.4"};

	public Object convert(Molecule mol) {
		mol = preconvert(mol);
		StringBuffer s = stringBuffer;
		s.setLength(0);
		int na = mol.getAtomCount();
		int nb = mol.getBondCount();
		String name = mol.getName();
		if (name == null) {
			name = "";
		}
		if (name.length() > 20) {
			name = name.substring(0, 20);
		}
		s.append(String.format(Locale.US, "%4d    %-20s\n", na, name));
		for (int i = 0; i < na; i++) {
			MolAtom a = mol.getAtom(i);
			s.append(String.format(Locale.US, "%4d%4d%9.4f%9.4f%9.4f%s\n", i + 1,
					typeNumber(a), a.getX(), a.getY(), a.getZ(), a.getSymbol()));
		}
		s.append(String.format(Locale.US, "%4d\n", nb));
		for (int i = 0; i < nb; i++) {
			MolBond b = mol.getBond(i);
			int t = b.getType();
			if (t < 1 || t > 4) {
				t = 1;
			}
			s.append(String.format(Locale.US, "%4d%4d%4d%13d\n", i + 1,
					mol.indexOf(b.getAtom1()) + 1, mol.indexOf(b.getAtom2()) + 1, t));
		}
		s.append("   0\n");
		return s.toString();
	}

	/** The Sybyl type number of the atom, 0 where the symbol alone tells the element. */
	static int typeNumber(MolAtom a) {
		String t = Mol2Export.getAtomType(a);
		for (int k = 1; k < TYPES.length; k++) {
			if (t.equals(TYPES[k])) {
				return k;
			}
		}
		return 0;
	}
}

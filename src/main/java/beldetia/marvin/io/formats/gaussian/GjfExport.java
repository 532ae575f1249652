package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes a Gaussian input file for a PM3 geometry optimization: the route line, the title (the
 * molecule name), the charge and the lowest spin multiplicity that fits the electron count, and
 * the atoms (implicit hydrogens added) with cartesian coordinates in angstrom.
 */
public class GjfExport extends MolExportModule {

	/** The route line of the job written. */
	private static final String ROUTE = "# PM3 Opt";

	public Object convert(Molecule mol) {
		Molecule m0 = mol;
		mol = preconvert(mol);
		// Gaussian needs every atom: implicit hydrogens are added as atoms
		if (mol.getImplicitHcount() > 0) {
			if (mol == m0) {
				mol = mol.cloneMolecule();
			}
			mol.hydrogenize(true);
		}
		StringBuffer s = stringBuffer;
		s.setLength(0);
		s.append(ROUTE).append("\n\n");
		String name = mol.getName();
		s.append(name == null || name.trim().length() == 0 ? "Molecule" : name.trim()).append("\n\n");
		int na = mol.getAtomCount();
		int electrons = 0;
		for (int i = 0; i < na; i++) {
			electrons += mol.getAtom(i).getAtno();
		}
		int charge = mol.getTotalCharge();
		electrons -= charge;
		// lowest multiplicity that fits the electron count
		s.append(charge).append(' ').append((electrons & 1) != 0 ? 2 : 1).append('\n');
		for (int i = 0; i < na; i++) {
			MolAtom a = mol.getAtom(i);
			s.append(String.format(Locale.US, " %-2s %14.8f %14.8f %14.8f\n", a.getSymbol(),
					a.getX(), a.getY(), a.getZ()));
		}
		s.append('\n');
		return s.toString();
	}
}

package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes the structure in Gaussian cube format. A molecule carries no volumetric data, so the
 * grid written is a single point at the origin with value 0; the atoms are given in bohr.
 */
public class CubeExport extends MolExportModule {

	public Object convert(Molecule mol) {
		mol = preconvert(mol);
		StringBuffer s = stringBuffer;
		s.setLength(0);
		String name = mol.getName();
		s.append(name == null ? "" : name).append('\n');
		s.append("Gaussian cube\n");
		int na = mol.getAtomCount();
		double f = 1 / CubeImport.BOHR;
		s.append(String.format(Locale.US, "%5d %11.6f %11.6f %11.6f\n", na, 0.0, 0.0, 0.0));
		s.append(String.format(Locale.US, "%5d %11.6f %11.6f %11.6f\n", 1, 1.0, 0.0, 0.0));
		s.append(String.format(Locale.US, "%5d %11.6f %11.6f %11.6f\n", 1, 0.0, 1.0, 0.0));
		s.append(String.format(Locale.US, "%5d %11.6f %11.6f %11.6f\n", 1, 0.0, 0.0, 1.0));
		for (int i = 0; i < na; i++) {
			MolAtom a = mol.getAtom(i);
			int atno = a.getAtno();
			s.append(String.format(Locale.US, "%5d %11.6f %11.6f %11.6f %11.6f\n", atno,
					(double) atno, a.getX() * f, a.getY() * f, a.getZ() * f));
		}
		s.append(String.format(Locale.US, " %12.5E\n", 0.0));
		return s.toString();
	}
}

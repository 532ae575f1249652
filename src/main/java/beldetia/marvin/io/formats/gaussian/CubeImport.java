package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Imports the structure of a Gaussian cube file: two comment lines (the first is the name),
 * the atom count with the grid origin, the three grid axes (a positive point count means
 * lengths in bohr, a negative one angstrom), then one line per atom with the atomic number,
 * the nuclear charge and the coordinates. The volumetric data that follows is not read. The
 * bonds are worked out from the coordinates.
 */
public class CubeImport extends MolImportModule {

	/** Bohr radius in angstrom. */
	static final double BOHR = 0.52917721;

	private MolInputStream istream;
	private BondsFromCoords bondsFromCoords;

	public void setOptions(String opts) {
		bondsFromCoords = new BondsFromCoords();
		bondsFromCoords.initParser();
		if (opts != null) {
			int i = 0;
			while (i < opts.length()) {
				int j = bondsFromCoords.parseOption(opts, i);
				i = j != i ? j : i + 1;
			}
		}
	}

	public void initMolImport(MolInputStream is) throws IOException {
		istream = is;
	}

	public Molecule createMol() {
		return new Molecule();
	}

	public boolean readMol(Molecule mol) throws IOException {
		String title = istream.readLine();
		if (title == null) {
			return false;
		}
		if (bondsFromCoords == null) {
			setOptions(null);
		}
		mol.clearForImport("cube");
		mol.endReuse(0); // the atoms of a reused molecule go
		mol.setName(title.trim());
		int linecount = 1;
		if (istream.readLine() == null) {
			throw new MolFormatException("2: missing comment line");
		}
		linecount++;
		double[] head = numbers(istream.readLine(), 4, ++linecount);
		int na = (int) head[0];
		boolean molecularOrbitals = na < 0;
		na = Math.abs(na);
		boolean bohr = true;
		for (int k = 0; k < 3; k++) {
			double[] axis = numbers(istream.readLine(), 4, ++linecount);
			if (k == 0) {
				bohr = axis[0] > 0;
			}
		}
		double f = bohr ? BOHR : 1.0;
		for (int i = 0; i < na; i++) {
			double[] v = numbers(istream.readLine(), 5, ++linecount);
			int atno = (int) v[0];
			if (atno < 1 || atno > 109) {
				throw new MolFormatException(linecount + ": invalid atomic number " + atno);
			}
			MolAtom a = new MolAtom(atno);
			a.setXYZ(v[2] * f, v[3] * f, v[4] * f);
			mol.add(a);
		}
		if (molecularOrbitals) {
			istream.readLine(); // orbital numbers
		}
		// the volumetric data is left in the stream
		while (istream.readLine() != null) {
		}
		mol.setDim(3);
		bondsFromCoords.calc(mol);
		mol.valenceCheck();
		return true;
	}

	private static double[] numbers(String line, int n, int linecount) throws MolFormatException {
		if (line == null) {
			throw new MolFormatException(linecount + ": unexpected end of cube file");
		}
		StringTokenizer st = new StringTokenizer(line);
		if (st.countTokens() < n) {
			throw new MolFormatException(linecount + ": line too short");
		}
		double[] v = new double[n];
		try {
			for (int k = 0; k < n; k++) {
				v[k] = Double.parseDouble(st.nextToken());
			}
		} catch (NumberFormatException ex) {
			throw new MolFormatException(linecount + ": invalid number");
		}
		return v;
	}
}

package beldetia.marvin.io.formats.tripos;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Import filter for Tripos Mol2 files. Reads the MOLECULE, ATOM and BOND sections of a
 * record; the element is the part of the Sybyl atom type before the dot. With the
 * FORMAL_CHARGES charge type, or when a charge is a whole number, the charge column gives the
 * formal charge.
 */
public class Mol2Import extends MolImportModule {

	private MolInputStream istream;

	public void initMolImport(MolInputStream is) throws IOException {
		istream = is;
	}

	public Molecule createMol() {
		return new Molecule();
	}

	public boolean readMol(Molecule mol) throws IOException {
		String line;
		int linecount = 0;
		do {
			line = istream.readLine();
			linecount++;
			if (line == null) {
				return false;
			}
		} while (!line.startsWith(Mol2RecordReader.MOLECULE_TAG));
		mol.clearForImport("mol2");
		mol.endReuse(0); // the atoms of a reused molecule go
		String name = istream.readLine();
		String counts = istream.readLine();
		linecount += 2;
		if (name == null || counts == null) {
			throw new MolFormatException(linecount + ": MOLECULE section too short");
		}
		name = name.trim();
		if (!name.equals("*****")) {
			mol.setName(name);
		}
		StringTokenizer st = new StringTokenizer(counts);
		int na, nb;
		try {
			na = Integer.parseInt(st.nextToken());
			nb = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;
		} catch (RuntimeException ex) {
			throw new MolFormatException(linecount + ": invalid atom and bond counts");
		}
		istream.readLine(); // molecule type
		String chargeType = istream.readLine();
		linecount += 2;
		boolean formal = chargeType != null && chargeType.trim().equals("FORMAL_CHARGES");

		Map<String, MolAtom> ids = new HashMap<String, MolAtom>();
		List<MolAtom> planarN = new ArrayList<MolAtom>();
		boolean dim3 = false, dim2 = false;
		String section = null;
		int atomsRead = 0, bondsRead = 0;
		while (atomsRead < na || bondsRead < nb) {
			line = istream.readLine();
			linecount++;
			if (line == null) {
				throw new MolFormatException(linecount + ": unexpected end of record");
			}
			String t = line.trim();
			if (t.length() == 0 || t.startsWith("#")) {
				continue;
			}
			if (t.startsWith("@<TRIPOS>")) {
				section = t.substring(9);
				continue;
			}
			if ("ATOM".equals(section) && atomsRead < na) {
				st = new StringTokenizer(t);
				if (st.countTokens() < 6) {
					throw new MolFormatException(linecount + ": atom line too short");
				}
				String id = st.nextToken();
				st.nextToken(); // atom name
				double x, y, z;
				try {
					x = Double.parseDouble(st.nextToken());
					y = Double.parseDouble(st.nextToken());
					z = Double.parseDouble(st.nextToken());
				} catch (NumberFormatException ex) {
					throw new MolFormatException(linecount + ": invalid coordinates");
				}
				String type = st.nextToken();
				MolAtom a = new MolAtom(atnoOfType(type, linecount));
				a.setXYZ(x, y, z);
				if (st.hasMoreTokens()) {
					st.nextToken(); // substructure id
				}
				if (st.hasMoreTokens()) {
					st.nextToken(); // substructure name
				}
				if (st.hasMoreTokens()) {
					try {
						double q = Double.parseDouble(st.nextToken());
						long r = Math.round(q);
						if (formal || (r != 0 && Math.abs(q - r) < 1e-4)) {
							a.setCharge((int) r);
						}
					} catch (NumberFormatException ex) {
						throw new MolFormatException(linecount + ": invalid charge");
					}
				}
				if (z < -0.00005 || z > 0.00005) {
					dim3 = true;
				}
				if (x < -0.00005 || x > 0.00005 || y < -0.00005 || y > 0.00005) {
					dim2 = true;
				}
				mol.add(a);
				ids.put(id, a);
				if (type.equals("N.pl3")) {
					planarN.add(a);
				}
				atomsRead++;
			} else if ("BOND".equals(section) && bondsRead < nb) {
				st = new StringTokenizer(t);
				if (st.countTokens() < 4) {
					throw new MolFormatException(linecount + ": bond line too short");
				}
				st.nextToken(); // bond id
				MolAtom a1 = ids.get(st.nextToken());
				MolAtom a2 = ids.get(st.nextToken());
				if (a1 == null || a2 == null || a1 == a2) {
					throw new MolFormatException(linecount + ": bond error");
				}
				mol.add(new MolBond(a1, a2, bondTypeOf(st.nextToken(), linecount)));
				bondsRead++;
			}
		}
		mol.setDim(dim3 ? 3 : dim2 ? 2 : 0);
		mol.valenceCheck();
		// A trigonal planar N in an aromatic ring (the N-H of pyrrole) has three neighbours,
		// which the aromatic valence rules cannot tell.
		for (MolAtom a : planarN) {
			for (int j = 0; j < a.getBondCount(); j++) {
				if (a.getBond(j).getType() == MolBond.AROMATIC && a.getCharge() == 0) {
					a.setImplicitHcount(3 - a.getBondCount());
					break;
				}
			}
		}
		return true;
	}

	/** Atomic number of a Sybyl atom type such as "C.ar", "N.pl3" or "Cl". */
	static int atnoOfType(String type, int linecount) throws MolFormatException {
		int dot = type.indexOf('.');
		String sym = dot >= 0 ? type.substring(0, dot) : type;
		if (sym.equals("LP")) {
			return 111;
		}
		if (sym.equals("Du") || sym.equals("Any") || sym.equals("Het") || sym.equals("Hev")) {
			return 112;
		}
		int atno = MolAtom.numOf(sym);
		if (atno <= 0) {
			throw new MolFormatException(linecount + ": unknown atom type \"" + type + "\"");
		}
		return atno;
	}

	/** Bond order of a Mol2 bond type: "ar" is aromatic, "am" and the others single. */
	static int bondTypeOf(String t, int linecount) throws MolFormatException {
		if (t.equals("1") || t.equals("am") || t.equals("du") || t.equals("un") || t.equals("nc")) {
			return 1;
		} else if (t.equals("2")) {
			return 2;
		} else if (t.equals("3")) {
			return 3;
		} else if (t.equals("ar")) {
			return MolBond.AROMATIC;
		}
		throw new MolFormatException(linecount + ": unknown bond type \"" + t + "\"");
	}
}

package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes molecules in Tripos Mol2 format, with Sybyl atom types worked out from the bonds and
 * the formal charges in the charge column (charge type FORMAL_CHARGES).
 */
public class Mol2Export extends MolExportModule {

	public Object convert(Molecule mol) {
		mol = preconvert(mol);
		StringBuffer s = stringBuffer;
		s.setLength(0);
		int na = mol.getAtomCount();
		int nb = mol.getBondCount();
		String name = mol.getName();
		s.append("@<TRIPOS>MOLECULE\n");
		s.append(name == null || name.trim().length() == 0 ? "*****" : name.trim()).append('\n');
		s.append(String.format(Locale.US, "%5d %5d %5d %5d %5d\n", na, nb, 1, 0, 0));
		s.append("SMALL\n");
		s.append("FORMAL_CHARGES\n");
		s.append('\n');
		s.append('\n');
		s.append("@<TRIPOS>ATOM\n");
		int[] count = new int[120];
		for (int i = 0; i < na; i++) {
			MolAtom a = mol.getAtom(i);
			String sym = a.getSymbol();
			int atno = a.getAtno();
			String aname = sym + (++count[atno > 0 && atno < count.length ? atno : 0]);
			s.append(String.format(Locale.US, "%7d %-8s %10.4f %10.4f %10.4f %-6s %4d  %-8s %7.4f\n",
					i + 1, aname, a.getX(), a.getY(), a.getZ(), getAtomType(a), 1, "UNL1",
					(double) a.getCharge()));
		}
		s.append("@<TRIPOS>BOND\n");
		for (int i = 0; i < nb; i++) {
			MolBond b = mol.getBond(i);
			s.append(String.format(Locale.US, "%6d %5d %5d %s\n", i + 1,
					mol.indexOf(b.getAtom1()) + 1, mol.indexOf(b.getAtom2()) + 1, getBondType(b)));
		}
		s.append("@<TRIPOS>SUBSTRUCTURE\n");
		s.append("     1 UNL1        1 TEMP              0 ****  ****    0 ROOT\n");
		return s.toString();
	}

	/** Mol2 bond type: 1, 2, 3, ar, or am for the C-N bond of an amide. */
	static String getBondType(MolBond b) {
		int t = b.getType();
		if (t == MolBond.AROMATIC) {
			return "ar";
		}
		if (t == 2 || t == 3) {
			return String.valueOf(t);
		}
		MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
		if (t == 1 && (isAmideBond(a1, a2) || isAmideBond(a2, a1))) {
			return "am";
		}
		return "1";
	}

	/** True if c is a carbonyl carbon and n a nitrogen. */
	private static boolean isAmideBond(MolAtom c, MolAtom n) {
		return c.getAtno() == 6 && n.getAtno() == 7 && countDoubleO(c) > 0;
	}

	/** Number of oxygens or sulfurs bound to a by double bonds, or terminal with negative charge. */
	private static int countDoubleO(MolAtom a) {
		int n = 0;
		for (int j = 0; j < a.getBondCount(); j++) {
			MolBond b = a.getBond(j);
			MolAtom l = b.getOtherAtom(a);
			if (l.getAtno() == 8 && b.getType() == 2) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The Sybyl atom type of the atom: the element symbol with the hybridization, as C.3, C.2,
	 * C.1, C.ar, C.cat, N.3, N.2, N.1, N.ar, N.am, N.pl3, N.4, O.3, O.2, O.co2, S.3, S.2, S.O,
	 * S.O2, P.3; other elements get their symbol.
	 */
	static String getAtomType(MolAtom a) {
		int atno = a.getAtno();
		int nd = 0, nt = 0, nar = 0;
		for (int j = 0; j < a.getBondCount(); j++) {
			int t = a.getBond(j).getType();
			if (t == 2) {
				nd++;
			} else if (t == 3) {
				nt++;
			} else if (t == MolBond.AROMATIC) {
				nar++;
			}
		}
		switch (atno) {
			case 6:
				if (nar > 0) {
					return "C.ar";
				}
				if (nt > 0 || nd > 1) {
					return "C.1";
				}
				if (nd > 0) {
					return isGuanidinium(a) ? "C.cat" : "C.2";
				}
				return "C.3";
			case 7:
				if (nar > 0) {
					// the N-H of pyrrole is trigonal planar: its H count comes back from the type
					return a.getImplicitHcount() > 0 && a.getCharge() == 0 ? "N.pl3" : "N.ar";
				}
				if (nt > 0) {
					return "N.1";
				}
				if (a.getCharge() > 0 && a.getBondCount() + a.getImplicitHcount() == 4 && nd == 0) {
					return "N.4";
				}
				if (nd > 0) {
					return a.getCharge() > 0 ? "N.pl3" : "N.2";
				}
				for (int j = 0; j < a.getBondCount(); j++) {
					MolAtom l = a.getBond(j).getOtherAtom(a);
					if (l.getAtno() == 6 && countDoubleO(l) > 0) {
						return "N.am";
					}
				}
				for (int j = 0; j < a.getBondCount(); j++) {
					MolAtom l = a.getBond(j).getOtherAtom(a);
					if (hasMultipleBond(l)) {
						return "N.pl3";
					}
				}
				return "N.3";
			case 8:
				if (a.getBondCount() == 1 && a.getImplicitHcount() == 0) {
					MolAtom l = a.getBond(0).getOtherAtom(a);
					if ((l.getAtno() == 6 || l.getAtno() == 15) && countTerminalO(l) >= 2
							&& countDoubleO(l) > 0) {
						return "O.co2";
					}
				}
				return nd > 0 ? "O.2" : "O.3";
			case 16: {
				int no = 0;
				for (int j = 0; j < a.getBondCount(); j++) {
					MolBond b = a.getBond(j);
					MolAtom l = b.getOtherAtom(a);
					if (l.getAtno() == 8 && l.getBondCount() == 1 && b.getType() == 2) {
						no++;
					}
				}
				if (no == 1) {
					return "S.O";
				}
				if (no >= 2) {
					return "S.O2";
				}
				return nd > 0 || nar > 0 ? "S.2" : "S.3";
			}
			case 15:
				return "P.3";
			default:
				return atno == 112 ? "Du" : atno == 111 ? "LP" : a.getSymbol();
		}
	}

	private static boolean hasMultipleBond(MolAtom a) {
		for (int j = 0; j < a.getBondCount(); j++) {
			int t = a.getBond(j).getType();
			if (t == 2 || t == 3 || t == MolBond.AROMATIC) {
				return true;
			}
		}
		return false;
	}

	private static int countTerminalO(MolAtom a) {
		int n = 0;
		for (int j = 0; j < a.getBondCount(); j++) {
			MolAtom l = a.getBond(j).getOtherAtom(a);
			if (l.getAtno() == 8 && l.getBondCount() == 1 && l.getImplicitHcount() == 0) {
				n++;
			}
		}
		return n;
	}

	/** A carbon of three nitrogens with a double bond to a positive one. */
	private static boolean isGuanidinium(MolAtom c) {
		int nn = 0;
		boolean plus = false;
		for (int j = 0; j < c.getBondCount(); j++) {
			MolBond b = c.getBond(j);
			MolAtom l = b.getOtherAtom(c);
			if (l.getAtno() == 7) {
				nn++;
				if (b.getType() == 2 && l.getCharge() > 0) {
					plus = true;
				}
			}
		}
		return nn == 3 && plus;
	}
}

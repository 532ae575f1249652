package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import io.github.dan2097.jnainchi.InchiAtom;
import io.github.dan2097.jnainchi.InchiBond;
import io.github.dan2097.jnainchi.InchiBondType;
import io.github.dan2097.jnainchi.InchiInput;
import io.github.dan2097.jnainchi.InchiInputFromInchiOutput;
import io.github.dan2097.jnainchi.InchiRadical;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.InchiStereo;
import io.github.dan2097.jnainchi.InchiStereoParity;
import io.github.dan2097.jnainchi.InchiStereoType;
import io.github.dan2097.jnainchi.JnaInchi;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads InChI strings with the InChI library (InChI to structure). The structure has no
 * coordinates; tetrahedral and double bond stereo become parities and cis/trans flags.
 */
public class InchiImport extends MolImportModule implements StereoConstants {

	private MolInputStream istream;

	public void initMolImport(MolInputStream is) throws IOException {
		istream = is;
	}

	public Molecule createMol() {
		return new Molecule();
	}

	public boolean readMol(Molecule mol) throws IOException {
		String line;
		do {
			line = istream.readLine();
			if (line == null) {
				return false;
			}
			line = line.trim();
		} while (!line.startsWith("InChI="));
		mol.clearForImport("inchi");
		mol.endReuse(0); // the atoms of a reused molecule go
		String inchi = line;
		int sp = inchi.indexOf(' ');
		if (sp > 0) {
			mol.setName(inchi.substring(sp + 1).trim());
			inchi = inchi.substring(0, sp);
		}
		InchiInputFromInchiOutput out;
		try {
			out = JnaInchi.getInchiInputFromInchi(inchi);
		} catch (RuntimeException | LinkageError e) {
			throw new MolFormatException("InChI library error: " + e.getMessage(), e);
		}
		if (out.getStatus() == InchiStatus.ERROR) {
			throw new MolFormatException("Invalid InChI " + inchi + ": " + out.getMessage());
		}
		toMolecule(out.getInchiInput(), mol);
		return true;
	}

	/** Builds the molecule from the structure given by the library. */
	static void toMolecule(InchiInput in, Molecule mol) {
		// 0D first: setting it later would derive the stereo flags from the (zero) coordinates
		mol.setDim(0);
		List<InchiAtom> atoms = in.getAtoms();
		Map<InchiAtom, MolAtom> map = new HashMap<InchiAtom, MolAtom>();
		for (InchiAtom ia : atoms) {
			MolAtom a = new MolAtom(MolAtom.numOf(ia.getElName()));
			a.setCharge(ia.getCharge());
			if (ia.getIsotopicMass() > 0) {
				a.setMassno(ia.getIsotopicMass());
			}
			InchiRadical r = ia.getRadical();
			if (r == InchiRadical.DOUBLET) {
				a.setRadical(1);
			} else if (r == InchiRadical.SINGLET) {
				a.setRadical(6);
			} else if (r == InchiRadical.TRIPLET) {
				a.setRadical(10);
			}
			mol.add(a);
			map.put(ia, a);
		}
		for (InchiBond ib : in.getBonds()) {
			InchiBondType t = ib.getType();
			int type = t == InchiBondType.DOUBLE ? 2 : t == InchiBondType.TRIPLE ? 3
					: t == InchiBondType.ALTERN ? MolBond.AROMATIC : 1;
			mol.add(new MolBond(map.get(ib.getStart()), map.get(ib.getEnd()), type));
		}
		for (InchiAtom ia : atoms) {
			map.get(ia).setImplicitHcount(ia.getImplicitHydrogen());
		}
		for (InchiStereo s : in.getStereos()) {
			InchiStereoParity p = s.getParity();
			if (p != InchiStereoParity.ODD && p != InchiStereoParity.EVEN) {
				continue;
			}
			InchiAtom[] n = s.getAtoms();
			if (s.getType() == InchiStereoType.Tetrahedral) {
				InchiAtom c = s.getCentralAtom();
				int[] idx = new int[n.length];
				for (int k = 0; k < n.length; k++) {
					idx[k] = n[k] == InchiStereo.STEREO_IMPLICIT_H || n[k] == c
							? Integer.MAX_VALUE : mol.indexOf(map.get(n[k]));
				}
				// EVEN: seen from the first neighbour the others are clockwise
				boolean odd = isOddPermutation(idx) ^ (p == InchiStereoParity.EVEN);
				map.get(c).setFlags(odd ? PARITY_ODD : PARITY_EVEN, PARITY_MASK);
			} else if (s.getType() == InchiStereoType.DoubleBond) {
				MolAtom a1 = map.get(n[0]), a2 = map.get(n[1]), a3 = map.get(n[2]), a4 = map.get(n[3]);
				MolBond b = (MolBond) a2.getEdgeTo(a3);
				if (b == null) {
					continue;
				}
				if (b.getAtom1() != a2) {
					MolAtom t = a1;
					a1 = a4;
					a4 = t;
				}
				// EVEN: the two end atoms are on opposite sides
				b.setStereo2Flags(a1, a4, p == InchiStereoParity.EVEN ? TRANS : CIS);
			}
		}
	}

	private static boolean isOddPermutation(int[] v) {
		int inv = 0;
		for (int i = 0; i < v.length; i++) {
			for (int j = i + 1; j < v.length; j++) {
				if (v[i] > v[j]) {
					inv++;
				}
			}
		}
		return (inv & 1) != 0;
	}
}

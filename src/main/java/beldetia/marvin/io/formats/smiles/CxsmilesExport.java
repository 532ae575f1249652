/*
 * Writes CxSMILES or CxSMARTS by letting the base SMILES writer produce the plain string and then
 * appending a " |...|" block of extended features: stereo groups, wavy and wedge bonds, labels,
 * reaction fragments, ring cis/trans, lone pairs, local parity, radicals, multicenter and
 * coordinate bonds, link nodes, coordinates, data Sgroups and attachment points. parseOption
 * switches each feature on or off. preconvert must run before convert, because it strips explicit
 * lone pairs and records their owners, parities and coordinates in fields that later writers read.
 * Each writer appends a tag with comma-terminated entries, or truncates the buffer back to where
 * it started and returns false. The static checks tell whether a molecule can be expressed in
 * either format.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.enumeration.ExpansionUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class CxsmilesExport extends SmilesExport implements StereoConstants {

	/**
	 * Write options.
	 */
	private boolean writeEnhancedStereo = true;
	private boolean writeLabels = true;
	private boolean writeWigglybonds = true;
	private boolean writeFragments = true;
	private boolean writeCT = true;
	private boolean writeLocalP = true;
	private boolean writeRadical = true;
	private boolean writeLonePair = true;
	/**
	 * Set by every preconvert call; convert writes the LP: list only when this is true.
	 */
	private boolean hasExplicitLonePair = false;
	private boolean writeCoordinates = false;
	/**
	 * Fraction digits used for coordinates, taken from the digits after the 'c' option; digits
	 * that parse to 0 leave the current value unchanged.
	 */
	private int coordinatePrecision = 2;
	private boolean writeCoordAndMultiCenter = true;
	private boolean writeLinkNode = true;
	/**
	 * One x,y,z row per removed explicit lone pair, filled in owner-atom order by preconvert only
	 * when coordinates are written; writeCoordinates appends these rows after the atom slots.
	 */
	private double[][] lpCoordinates = null;
	private boolean writeDataSgroup = true;
	private boolean writeAttachmentPoint = true;
	/**
	 * One entry per explicit lone pair. The low 16 bits hold the owner's index in the molecule
	 * after lone-pair removal. The last entry of each owner may also carry PARITY_O or PARITY_E.
	 * For example, atom 3 with two lone pairs and odd local parity gives {3, 3|0x10000}.
	 */
	private int[] originalLPIdxAndParity = null;

	/**
	 * The parity flags sit above the 16-bit index field, so masking with LP_MASK or
	 * LOCAL_PARITY_MASK separates the two parts of an entry.
	 */
	private static final int LP_MASK = 0xffff;
	private static final int PARITY_O = 0x10000;
	private static final int PARITY_E = 0x20000;
	private static final int LOCAL_PARITY_MASK = PARITY_O | PARITY_E;

	/**
	 * Maps cxsmiles* names to smiles and cxsmarts* names to smarts, so the base class lists its
	 * own options under the base name. The Cx-specific options are then added from the resource
	 * bundle named after this class.
	 */
	protected void getOptionDescriptors(String fmtname, String optnames, List l) {
		// supported options inherited from smiles export
		String basefmt = fmtname.startsWith("cxsmiles") ? "smiles" : fmtname.startsWith("cxsmarts")
				? "smarts"
				: fmtname;
		super.getOptionDescriptors(basefmt, null, l);


		ResourceBundle rc = LocaleUtil.getResourceBundle(CxsmilesExport.class.getName(), null);
		getOptionDescriptors(rc, fmtname, null, l);
	}

	public Object open(String fmtopts) throws MolExportException {

		Object o = super.open(fmtopts);

		// OR-ing means a cxsmarts format forces query SMARTS output, while any setting already
		// made by the base open is kept.
		querySmarts |= isCxSMARTS();
		
		return o;
	}

	protected String getSMILESColumnName() {
		return isCxSMARTS() ? "CxSMARTS" : "CxSMILES";
	}

	private boolean isCxSMARTS() {
		String fmt = getFormat();
		// Case-insensitive but exact match; only the bare format name "cxsmarts" counts.
		return fmt != null && fmt.toLowerCase().equals("cxsmarts");
	}

	protected int parseOption(String opts, int i) throws IllegalArgumentException {
		// The base parser gets the first chance. If it consumed any characters, the option was one
		// of its own and is not treated as a Cx letter.
		int ii = super.parseOption(opts, i);
		if (ii != i) {
			return ii;
		}

		i = parseCharIfOptionSign(opts, i);
		int optionSign2 = getOptionSign();
		// When no sign value is reported, all defaults are cleared before the letter is applied,
		// so the letter becomes an opt-in. A non-negative sign enables the feature and a negative
		// one disables it. An unknown letter returns the position just after the sign.
		if (optionSign2 == 0) {
			removeDefaultCxExportOptions();
		}

		// Cx specific options
		char c = opts.charAt(i);
		if (c == 'e') {
			writeEnhancedStereo = optionSign2 >= 0;
			i++;
		} else if (c == 'l') {
			writeLabels = optionSign2 >= 0;
			i++;
		} else if (c == 'w') {
			writeWigglybonds = optionSign2 >= 0;
			i++;
		} else if (c == 'f') {
			writeFragments = optionSign2 >= 0;
			i++;
		} else if (c == 'd') {
			writeCT = optionSign2 >= 0;
			i++;
		} else if (c == 'p') {
			writeLocalP = optionSign2 >= 0;
			i++;
		} else if (c == 'R') {
			writeRadical = optionSign2 >= 0;
			i++;
		} else if (c == 'L') {
			writeLonePair = optionSign2 >= 0;
			i++;
		} else if (c == 'm') {
			writeCoordAndMultiCenter = optionSign2 >= 0;
			i++;
		} else if (c == 'N') {
			writeLinkNode = optionSign2 >= 0;
			i++;
		} else if (c == 'D') {
			writeDataSgroup = optionSign2 >= 0;
			i++;
		} else if (c == 'c') {
			writeCoordinates = optionSign2 >= 0;
			int j;
			// parse number of digits after decimal point
			for (j = i + 1, i = 0; j < opts.length(); j++) {
				c = opts.charAt(j);
				if (c < '0' || c > '9') {
					break;
				}
				i = i * 10 + c - '0';
			}
			coordinatePrecision = i > 0 ? i : coordinatePrecision;
			i = j;
			return i;
		}

		return i;
	}

	/**
	 * Clears the flags only while every flag it checks is still true, which in practice means the
	 * first unsigned letter. Without that guard each later unsigned letter would wipe the one
	 * before. In "lw", 'l' clears everything and sets writeLabels; then 'w' finds
	 * writeEnhancedStereo false, skips the clearing, and only sets writeWigglybonds.
	 * writeAttachmentPoint is cleared here and has no option letter to turn it back on;
	 * writeCoordinates is never touched.
	 */
	void removeDefaultCxExportOptions() {
		if (writeEnhancedStereo && writeLabels && writeWigglybonds && writeCT && writeLocalP && writeRadical
				&& writeLonePair && writeCoordAndMultiCenter && writeLinkNode && writeDataSgroup
				&& writeAttachmentPoint) {

			writeEnhancedStereo = false;
			writeLabels = false;
			writeWigglybonds = false;
			writeFragments = false;
			writeCT = false;
			writeLocalP = false;
			writeRadical = false;
			writeLonePair = false;
			writeCoordAndMultiCenter = false;
			writeLinkNode = false;
			writeDataSgroup = false;
			writeAttachmentPoint = false;

		}

	}

	/**
	 * Returns false at the first unsupported feature, checking the molecule level first and then
	 * each atom in index order.
	 */
	public static final boolean canBeDescribedByCxsmiles(Molecule mol) {
		if (hasNonSupportedCxsmilesMolecularFeature(mol)) {
			return false;
		}

		int ac = mol.getAtomCount();

		for (int i = 0; i < ac; i++) {
			MolAtom a = mol.getAtom(i);
			if (hasNonSupportedCxsmilesAtomFeature(a))
				return false;
		}

		return true;
	}

	public static final boolean canBeDescribedByCxsmarts(Molecule mol) {
		if (hasNonSupportedCxsmartsMolecularFeature(mol)) {
			return false;
		}

		int ac = mol.getAtomCount();

		for (int i = 0; i < ac; i++) {
			MolAtom a = mol.getAtom(i);
			if (hasNonSupportedCxsmartsAtomFeature(a))
				return false;
		}

		return true;
	}

	/**
	 * CxSMILES accepts a subset of what CxSMARTS accepts: everything CxSMARTS rejects is rejected
	 * here too, and so is any RgMolecule that defines R-groups.
	 */
	static final boolean hasNonSupportedCxsmilesMolecularFeature(Molecule mol) {
		if (hasNonSupportedCxsmartsMolecularFeature(mol)) {
			return true;
		}

		if (mol instanceof RgMolecule) {
			RgMolecule m = (RgMolecule) mol;
			int l = m.getRgroupCount();
			if (l > 0) {
				return true;
			}
		}

		return false;
	}

	static final boolean hasNonSupportedCxsmartsMolecularFeature(Molecule mol) {
		if (hasNonsupportedSgroup(mol)) {
			return true;
		}
		return false;
	}

	/**
	 * Sgroups of type 0, 1, 14 or 10 pass. For any other type, a DataSgroup whose graph is null or
	 * has no atoms makes the method return false at once, so later Sgroups are not examined; every
	 * other case returns true.
	 */
	private static final boolean hasNonsupportedSgroup(Molecule m) {
		int nSg = m.getSgroupCount();
		for (int i = 0; i < nSg; i++) {
			Sgroup sg = m.getSgroup(i);
			int t = sg.getType();
			if (t != 0 && t != 1 && t != 14 && t != 10) {
				// Data Sgroup
				if (sg instanceof DataSgroup) {
					DataSgroup dsg = (DataSgroup) sg;
					SelectionMolecule sgg = dsg.getSgroupGraph();
					if (sgg == null || sgg.getAtomCount() == 0) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	static final boolean hasNonSupportedCxsmilesAtomFeature(MolAtom a) {
		int atno = a.getAtno();
		int arom = a.getQueryAromaticity();
		// Beyond the CxSMARTS check, this rejects atomic numbers 110, 238 and 113, SMARTS
		// properties other than "av", a non-empty query string, the PARITY_UNSPEC flag, and query
		// aromaticity 3.
		return hasNonSupportedCxsmartsAtomFeature(a)
				// complex elements
				|| atno == 110 || atno == 238 || atno == 113

				// complex
				|| a.hasSMARTSPropsExcluding("av") || a.getQuerystr() != null && !a.getQuerystr().equals("")
				|| (a.getFlags() & PARITY_UNSPEC) != 0 || arom == 3;
	}

	static final boolean hasNonSupportedCxsmartsAtomFeature(MolAtom a) {
		int atno = a.getAtno();
		// Atomic numbers up to 109 are accepted; above that, only the listed values pass.
		return // complex elements
		atno > 109 && atno != 112 && atno != 115 && atno != 117
				&& atno != 110 && atno != 238 && atno != 113 && atno != 118;
	}

	protected MoleculeGraph preconvert(MoleculeGraph mol) {
		// The LP state is reset on every call so that data from a previous molecule can never
		// reach this one's output.
		MoleculeGraph m = preconvert(mol, true, 1, false);
		originalLPIdxAndParity = null;
		lpCoordinates = null;

		if ((hasExplicitLonePair = m.hasExplicitLonePairs())) {
			// removeExplicitLonePairs changes the graph, so when the base preconvert returned the
			// caller's own object it is cloned first. The document's main graph is cloned when a
			// document exists.
			if (m == mol) {
				MDocument d = m.getDocument();
				m = (d != null) ? d.cloneMainMoleculeGraph() : (MoleculeGraph) m.clone();
			}
			// explicit lone pairs are removed; the indices of their owner atoms,
			// the local parities and the lone pair coordinates are stored first
			if (writeLonePair) { // not the best place for this check,
				// but we dont want to modify the molecule if not needed
				int ac = m.getAtomCount();
				// First pass counts the lone-pair atoms (atno 111) so that tmp and lpCoordinates
				// can be sized exactly.
				int n = 0;
				int lonePairCount = 0;
				for (int i = 0; i < ac; i++) {
					MolAtom a = m.getAtom(i);
					if (a.getAtno() == 111) {
						n++;
					}
				}
				int[] tmp = new int[n];
				if (writeCoordinates) {
					lpCoordinates = new double[n][3];
				}
				n = 0;
				// lonePairCount holds the number of lone-pair atoms seen so far, so i -
				// lonePairCount is the owner's index after they are removed. For example, with C0,
				// LP1 and N2 owning that lone pair, N is stored as 1. An owner's lone-pair count
				// is its total bond count minus its real bond count, and one entry is written per
				// lone pair.
				for (int i = 0; i < ac; i++) {
					int lpc = 0;
					MolAtom a = m.getAtom(i);
					if (a.getAtno() == 111) {
						lonePairCount++;
					} else if ((lpc = a.getBondCount() - a.getRealBondCount()) > 0) {
						int z = n;
						for (int j = 0; j < lpc; j++) {
							tmp[n++] = i - lonePairCount;
						}
						int p = 0;
						// Only a positive local parity is recorded, and only on the owner's last
						// entry; values other than odd or even map to no bits.
						if ((p = m.getLocalParity(i)) > 0) {
							p = p == PARITY_ODD ? PARITY_O : p == PARITY_EVEN ? PARITY_E : 0;
							tmp[n-1] |= p; 
						}
						// z starts at the owner's first entry and advances once per lone-pair
						// ligand, so coordinate rows line up with tmp entries.
						for (int j = a.getBondCount() - 1; writeCoordinates && j >= 0; j--) {
							MolAtom l = (MolAtom) a.getLigand(j);
							if (l.getAtno() == 111) {
								lpCoordinates[z][0] = l.getX();
								lpCoordinates[z][1] = l.getY();
								lpCoordinates[z++][2] = l.getZ();
							}
						}
					}
				}
				originalLPIdxAndParity = tmp;
			}
			// Lone pairs are removed even when writeLonePair is off, so the SMILES never contains
			// them.
			m.removeExplicitLonePairs();
		}

		return m;
	}

	/**
	 * Lone-pair atoms map to Integer.MAX_VALUE; every other atom keeps its index.
	 */
	static final int convertedIdx(int idx, MoleculeGraph m) {
		MolAtom a = m.getAtom(idx);
		if (a.getAtno() == 111) {
			return Integer.MAX_VALUE;
		} else {
			return idx;
		}
	}

	public Object convert(Molecule mol) throws MolExportException {

		// molecule expected to be preconverted
		smilesBondIdx = null;
		cx = true;
		super.toSMILES(mol);

		// the extra informations are added at the end of the SMILES string
		// first of all, check if is a reaction
		RxnMolecule rxn = null;
		// The reaction is also found as the root of an RgMolecule. It is used only for the
		// fragment list.
		if (mol instanceof RxnMolecule) {
			rxn = (RxnMolecule) mol;
		} else if (mol instanceof RgMolecule) {
			Molecule r = ((RgMolecule) mol).getRoot();
			if (r instanceof RxnMolecule) {
				rxn = (RxnMolecule) r;
			}
		}
		// if writeCoordinates we need a truly preciseformat
		NumberFormat formatter = null;
		if (writeCoordinates) {
			// Locale.US keeps '.' as the decimal separator whatever the default locale. The
			// minimums of 0 drop trailing zeros and a leading zero: with precision 2, 1.2345
			// prints as "1.23" and 0.5 as ".5".
			formatter = NumberFormat.getInstance(Locale.US);
			formatter.setMaximumFractionDigits(coordinatePrecision);
			formatter.setMinimumFractionDigits(0);
			formatter.setMinimumIntegerDigits(0);
		}

		// check if there are stereo wedge bonds
		boolean hasWigglyBond = false;
		if (writeWigglybonds) {
			// When coordinates are written, any nonzero stereo bond triggers the w section
			// (including wU and wD); otherwise only wavy bonds do.
			hasWigglyBond = writeCoordinates ? hasWedgeBond(molecule) : hasWigglyBond(molecule);
		}

		boolean featureWritten = false;
		// reserve string position for cx info
		int startpos = stringBuffer.length();
		stringBuffer.append(" |");

		// write single line
		// 1. Enhanced stereo (STERELGROUP): &n:
		if (writeEnhancedStereo) {
			featureWritten |= writeEnhancedStereoFeatures(molecule, smilesAtoms);
		}

		// 2. Stereo wedge bonds
		if (hasWigglyBond) {
			if (smilesBondIdx == null) {
				// The SMILES bond order is generated lazily, once, and shared by the wiggly-bond,
				// cis/trans and coordinate-bond writers.
				smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
			}
			featureWritten |= writeWigglyBond(molecule, smilesBondIdx, ctab2smi, writeCoordinates);
		}

		// 3. ALS group (atom labels): $...;...;...$ (atom alias and Rgroup)
		if (writeLabels) {
			featureWritten |= writeAliasStrings(molecule, smilesAtoms);
			featureWritten |= writeAtomValue(molecule, smilesAtoms);
		}

		// 4. Molecular fragments: f:0,1,2.3.4,5.
		if (writeFragments) {
			if (rxn != null) {
				featureWritten |= writeMolFragments(rxn);
			}
		}

		// 5. Rings with cis/trans double bonds: c:7,10, t:1,3 // recompute CT properties
		if (writeCT) {
			if (smilesBondIdx == null) {
				smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
			}
			featureWritten |= writeCTinRings(molecule, smilesBondIdx, ctab2smi);
		}

		// 6. Query for Explicit and Implicit Lone Pairs: LP:3. lp:3:1.
		if (writeLonePair) {
			if (hasExplicitLonePair) {
				featureWritten |= writeExplicitLonePair(molecule, ctab2smi);
			}
			// implicit lone pairs
			featureWritten |= writeImplicitLonePair(molecule, smilesAtoms);
		}

		// 7. Query for local parity: @:1,4 @@:3
		if (writeLocalP) {
			featureWritten |= writeLocalParity(molecule, smilesAtoms, ctab2smi);
		}

		// 8. Radicals: ^1:0,2,5 ^2:1 ^3:3 ^4:4
		if (writeRadical) {
			featureWritten |= writeRadicals(molecule, smilesAtoms);
		}

		// 9. multicenter atoms (MultiCenter sgroup) and coordinate bonds
		if (writeCoordAndMultiCenter) {
			if (smilesBondIdx == null) {
				smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
			}
			featureWritten |= writeCoordAndMultiCenter(molecule, smilesAtoms, ctab2smi, smilesBondIdx);
		}

		// 10. link nodes (Query mac/minrepeat)
		if (writeLinkNode) {
			featureWritten |= writeLinkNodes(molecule, smilesAtoms, ctab2smi);
		}

		// 11. coordinates (very verbose)
		if (writeCoordinates) {
			featureWritten |= writeCoordinates(molecule, smilesAtoms, formatter);
		}

		// 12. DataSgroup
		if (writeDataSgroup) {
			featureWritten |= writeDataSgroup(molecule, ctab2smi, formatter);
		}

		// 13. AttachmentPoint
		if (writeAttachmentPoint) {
			featureWritten |= writeAttachmentPoints(molecule, smilesAtoms);
		}

		int l;
		if (featureWritten) {
			l = stringBuffer.length();
			// Every writer ends its output with a comma, and that last comma becomes the closing
			// bar, so " |a:1," turns into " |a:1|".
			stringBuffer.setCharAt(l - 1, '|');
		} else {
			stringBuffer.setLength(startpos);
		}

		// Compression runs after the Cx block is closed, so it covers both the SMILES and the
		// extension.
		if (compress) {
			CompressAndBase64Encode();
		}

		// SDF field
		if (incFields != null || writeMolName) {
			// SDF fields are appended after the Cx block and any compression.
			writeSDFFields(molecule, incFields != null ? incFields : new String[0], stringBuffer, writeMolName);
		}

		stringBuffer.append('\n');
		return stringBuffer.toString();
	}

	// utils /////////////////////////////////////////////////////
	static final boolean hasWigglyBond(MoleculeGraph m) {
		int bc = m.getBondCount();
		for (int i = 0; i < bc; i++) {
			MolBond b = m.getBond(i);
			if (b.getStereo1(null) == MolBond.WAVY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any bond has a nonzero stereo value, covering wavy, up and down.
	 */
	static final boolean hasWedgeBond(MoleculeGraph m) {
		int bc = m.getBondCount();
		for (int i = 0; i < bc; i++) {
			MolBond b = m.getBond(i);
			if (b.getStereo1(null) != 0) {
				return true;
			}
		}
		return false;
	}

	// Cx::Stereo format
	final boolean writeEnhancedStereoFeatures(MoleculeGraph m, int[] smilesAtoms) {
		int na = smilesAtoms.length;
		boolean hasEnhStereo = false;
		boolean hasParityDefined = false;
		// abs[] holds int[MAX] but abs[MAX] contains the real length
		int abs[] = new int[na + 1];
		int or[][] = new int[na][];
		int and[][] = new int[na][];

		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			MolAtom a = m.getAtom(atom);
			if (a.getStereoGroupType() == STGRP_ABS) {
				int l = abs[abs.length - 1];
				abs[l++] = i;
				abs[abs.length - 1] = l;
				hasEnhStereo = true;
			} else if (a.getStereoGroupType() == STGRP_OR) {
				int sgn = a.getStereoGroupNumber();
				if (sgn >= or.length) {
					// expand
					int[][] tmp = new int[sgn + 1][];
					System.arraycopy(or, 0, tmp, 0, or.length);
					or = tmp;
				}
				if (or[sgn] == null) {
					or[sgn] = new int[1];
				} else {
					int[] tmp = new int[or[sgn].length + 1];
					System.arraycopy(or[sgn], 0, tmp, 0, or[sgn].length);
					or[sgn] = tmp;
				}
				or[sgn][or[sgn].length - 1] = i;
				hasEnhStereo = true;
			} else if (a.getStereoGroupType() == STGRP_AND) {
				int sgn = a.getStereoGroupNumber();
				if (sgn >= and.length) {
					// expand
					int[][] tmp = new int[sgn + 1][];
					System.arraycopy(and, 0, tmp, 0, and.length);
					and = tmp;
				}
				if (and[sgn] == null) {
					and[sgn] = new int[1];
				} else {
					int[] tmp = new int[and[sgn].length + 1];
					System.arraycopy(and[sgn], 0, tmp, 0, and[sgn].length);
					and[sgn] = tmp;
				}
				and[sgn][and[sgn].length - 1] = i;
				hasEnhStereo = true;
			}

			// check parity
			int p = m.getParity(i);
			if (p != 0 && p != PARITY_EITHER) {
				hasParityDefined = true;
			}
		}
		int absLength = abs[abs.length - 1];

		// "r," marks relative stereo. It is written only when no atom carries a stereo group, the
		// molecule is not absolute, and some parity is defined.
		if (!hasEnhStereo && !m.isAbsStereo() && hasParityDefined) {
			// handling relative stereo
			// generate 'r,'
			stringBuffer.append("r,");
		}

		// print stereoAbs
		if (absLength > 0) {
			stringBuffer.append("a:");
		}
		for (int i = 0; i < absLength; i++) {
			stringBuffer.append(abs[i] + ",");
		}
		for (int i = 0; i < or.length; i++) {
			if (or[i] != null) {
				stringBuffer.append("o" + i + ":");
				for (int j = 0; j < or[i].length; j++) {
					stringBuffer.append(or[i][j] + ",");
				}
			}
		}

		for (int i = 0; i < and.length; i++) {
			if (and[i] != null) {
				stringBuffer.append("&" + i + ":");
				for (int j = 0; and[i] != null && j < and[i].length; j++) {
					stringBuffer.append(and[i][j] + ",");
				}
			}
		}

		if (hasEnhStereo || !m.isAbsStereo() && hasParityDefined) {
			return true;
		}

		return false;
	}

	// w:0.1,4.2,
	// wU:0.1,4.2,
	// wD:0.1,4.2,
	final boolean writeWigglyBond(MoleculeGraph m, int[] smilesBonds, int[] ctab2smi, boolean allBonds) {
		int bc = smilesBonds.length;
		boolean written = false, written1 = false;
		int startpos = stringBuffer.length();
		stringBuffer.append("w:");
		for (int i = 0; i < bc; i++) {
			MolBond b = m.getBond(i);
			if (b.getStereo1(null) == MolBond.WAVY) {
				int aid = m.indexOf(b.getNode1());
				stringBuffer.append(ctab2smi[aid] + "." + smilesBonds[i] + ",");
				written1 = true;
			}
		}
		if (!written1) {
			stringBuffer.setLength(startpos);
		} else {
			written = true;
		}

		if (allBonds) {
			written1 = false;
			startpos = stringBuffer.length();
			stringBuffer.append("wU:");
			for (int i = 0; i < bc; i++) {
				MolBond b = m.getBond(i);
				if (b.getStereo1(null) == MolBond.UP) {
					int aid = m.indexOf(b.getNode1());
					stringBuffer.append(ctab2smi[aid] + "." + smilesBonds[i] + ",");
					written1 = true;
				}
			}
			if (!written1) {
				stringBuffer.setLength(startpos);
			} else {
				written = true;
			}

			written1 = false;
			startpos = stringBuffer.length();
			stringBuffer.append("wD:");
			for (int i = 0; i < bc; i++) {
				MolBond b = m.getBond(i);
				if (b.getStereo1(null) == MolBond.DOWN) {
					int aid = m.indexOf(b.getNode1());
					stringBuffer.append(ctab2smi[aid] + "." + smilesBonds[i] + ",");
					written1 = true;
				}
			}
			if (!written1) {
				stringBuffer.setLength(startpos);
			} else {
				written = true;
			}

		}

		if (!written) {
			return false;
		}

		return true;
	}

	/**
	 * Writes one ';'-separated slot per SMILES atom; the last ';' becomes '$' and a comma follows.
	 * For example, alias "X" on the first of three atoms gives "$X;;$,". An atno 117 atom adds
	 * "_p" but does not by itself keep the block, while atno 115 adds "_R" plus its R-group number
	 * and does.
	 */
	final boolean writeAliasStrings(MoleculeGraph m, int[] smilesAtoms) {
		int na = smilesAtoms.length;
		boolean written = false;
		int startpos = stringBuffer.length();
		stringBuffer.append("$");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			MolAtom a = m.getAtom(atom);
			String alias = a.getAliasstr();
			if (alias != null) {
				stringBuffer.append(alias);
				written = true;
			}
			int atno = a.getAtno();
			if (atno == 117) {
				stringBuffer.append("_p");
			} else if (atno == 115) {
				int rg = a.getRgroup();
				stringBuffer.append("_R" + rg);
				written = true;
			}
			stringBuffer.append(";");
		}

		int endpos = stringBuffer.length();
		if (!written) {
			stringBuffer.setLength(startpos);
			return false;
		}
		stringBuffer.setCharAt(endpos - 1, '$');
		stringBuffer.append(",");
		return true;
	}

	/**
	 * Same slot layout as the alias block, under the "$_AV:" prefix, filled from each atom's extra
	 * label.
	 */
	final boolean writeAtomValue(MoleculeGraph m, int[] smilesAtoms) {
		int na = smilesAtoms.length;
		boolean written = false;
		int startpos = stringBuffer.length();
		stringBuffer.append("$_AV:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			MolAtom a = m.getAtom(atom);
			String al = a.getExtraLabel();
			if (al != null) {
				stringBuffer.append(al);
				written = true;
			}
			stringBuffer.append(";");
		}

		int endpos = stringBuffer.length();
		if (!written) {
			stringBuffer.setLength(startpos);
			return false;
		}
		stringBuffer.setCharAt(endpos - 1, '$');
		stringBuffer.append(",");
		return true;
	}

	// fragments are defined according to the atom block and not visible bonds
	final boolean writeMolFragments(RxnMolecule rm) {
		// f:0.1,2.3.4,
		boolean written = false;
		int startpos = stringBuffer.length();
		stringBuffer.append("f:");
		int n = 0, f = 0;
		for (int i = 0; i < rm.getReactantCount(); i++) {
			Molecule mol = rm.getReactant(i);
			f = mol.getFragCount();
			if (f > 1) {
				for (int k = 0; k < f; k++) {
					if (k + 1 < f) {
						stringBuffer.append((n + k) + ".");
					} else {
						stringBuffer.append((n + k) + ",");
					}
				}
				written = true;
			}
			n += f;
		}
		for (int i = 0; i < rm.getAgentCount(); i++) {
			Molecule mol = rm.getAgent(i);
			f = mol.getFragCount();
			if (f > 1) {
				for (int k = 0; k < f; k++) {
					if (k + 1 < f) {
						stringBuffer.append((n + k) + ".");
					} else {
						stringBuffer.append((n + k) + ",");
					}
				}
				written = true;
			}

			n += f;
		}

		for (int i = 0; i < rm.getProductCount(); i++) {
			Molecule mol = rm.getProduct(i);
			f = mol.getFragCount();
			if (f > 1) {
				for (int k = 0; k < f; k++) {
					if (k + 1 < f) {
						stringBuffer.append((n + k) + ".");
					} else {
						stringBuffer.append((n + k) + ",");
					}
				}
				written = true;
			}
			n += f;
		}

		if (!written) {
			stringBuffer.setLength(startpos);
			return false;
		}
		return true;
	}

	final boolean writeCTinRings(MoleculeGraph m, int[] smilesBonds, int[] ctab2smi) {
		int ctab[][] = m.getCtab();
		// Rows are indexed by SMILES bond index. Column 0 holds the flags, and columns 1 and 2
		// hold the double bond's end atoms as ctab indices.
		int dbsab[][] = dbsActiveBonds;

		if (dbsab == null) {
			return false;
		}
		// 393216 equals 0x20000|0x40000, the two bits this method reads as cis and trans.
		int FCXCT = 393216;

		for (int i = 0; i < dbsab.length; i++) {
			MolBond b = m.getBond(i);
			int type = b.getType();
			int smiBondIdx = smilesBonds[i];
			int f = dbsab[smiBondIdx][0];

			// Skips bonds that are not double and bonds whose flags hold neither or both cis/trans
			// bits.
			if (type != 2 || (f & FCXCT) == 0 || (f & FCXCT) == FCXCT)
				continue;

			int idx2 = dbsab[smiBondIdx][1];
			int idx3 = dbsab[smiBondIdx][2];
			int idx1 = 0, idx4 = 0, sidx1 = Integer.MAX_VALUE, sidx4 = Integer.MAX_VALUE;
			// take the min index according to the actual trav order of atoms
			int[] an = ctab[idx2];
			// For each end of the double bond, the neighbour other than the opposite end with the
			// lowest SMILES position becomes the reference atom, so the value is stated against
			// atoms in SMILES traversal order.
			for (int j = 0; j < an.length; j++) {
				int idx = an[j];
				int sidx = ctab2smi[idx];
				if (idx != idx3 && sidx < sidx1) {
					sidx1 = sidx;
					idx1 = idx;
				}
			}
			an = ctab[idx3];
			for (int j = 0; j < an.length; j++) {
				int idx = an[j];
				int sidx = ctab2smi[idx];
				if (idx != idx2 && sidx < sidx4) {
					sidx4 = sidx;
					idx4 = idx;
				}
			}

			// transform the stereo bit according to the conv trav index
			int ct = (f & 0x20000) != 0 ? CIS : 0;
			ct = (f & 0x40000) != 0 ? TRANS : ct;
			// idx1 -> idx2 = idx3 -> idx4

			// read marvin stereo bits
			MolAtom a1 = m.getAtom(idx1);
			MolAtom a4 = m.getAtom(idx4);
			// transformCT re-expresses the stored cis/trans against the chosen reference atoms a1
			// and a4.
			ct = b.transformCT(a1, a4, ct);

			f &= ~FCXCT;
			if (ct == CIS) {
				f |= 0x20000;
			} else {
				// Any result other than CIS is stored as the trans bit.
				f |= 0x40000;
			}

			// The flags are written back into the inherited dbsActiveBonds array, so this changes
			// shared state and is not only output.
			dbsab[smiBondIdx][0] = f;

		}

		// c:3,5 t:4,6

		// c:
		boolean written1 = false;
		int startpos = stringBuffer.length();
		int bc = smilesBonds.length;
		stringBuffer.append("c:");
		// Lists SMILES bond indices: "c:" for cis bits, then "t:" for trans bits, each section
		// removed when empty.
		for (int i = 0; i < bc; i++) {
			int f = dbsab[i][0];
			if ((f & 0x20000) != 0) {
				stringBuffer.append(i + ",");
				written1 = true;
			}
		}
		if (!written1) {
			stringBuffer.setLength(startpos);
		}
		// t:
		int endpos1 = stringBuffer.length();
		boolean written2 = false;
		stringBuffer.append("t:");
		for (int i = 0; i < bc; i++) {
			int f = dbsab[i][0];
			if ((f & 0x40000) != 0) {
				stringBuffer.append(i + ",");
				written2 = true;
			}
		}
		if (!written2) {
			stringBuffer.setLength(endpos1);
		}

		// if none has been written, exit now
		if (!written1 && !written2) {
			return false;
		}
		return true;
	}

	final boolean writeLocalParity(MoleculeGraph m, int[] smilesAtoms, int[] ctab2smi) {
		int ctab[][] = m.getCtab();
		int na = smilesAtoms.length;
		// @:
		boolean written1 = false;
		int startpos = stringBuffer.length();
		stringBuffer.append("@:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];

			// Only odd or even local parity continues; 0 and PARITY_EITHER are skipped.
			int locp = m.getLocalParity(atom) & PARITY_EITHER;
			if (locp == 0 || locp == PARITY_EITHER) {
				continue;
			}
			int[] lidx = ctab[atom];
			// paritySign compares the neighbour order in ctab indices with the order in SMILES
			// positions. When the signs differ, the parity is XOR-ed with PARITY_EITHER to restate
			// it in SMILES order. With three neighbours, the fourth slot is Integer.MAX_VALUE so
			// the missing neighbour always sorts last.
			int psignMDL = MolAtom.paritySign(lidx[0], lidx[1], lidx[2], lidx.length == 4 ? lidx[3]
					: Integer.MAX_VALUE);
			int psignSMI = MolAtom.paritySign(ctab2smi[lidx[0]], ctab2smi[lidx[1]], ctab2smi[lidx[2]],
					lidx.length == 4 ? ctab2smi[lidx[3]] : Integer.MAX_VALUE);
			int locP_converted = psignMDL != psignSMI ? (locp ^ PARITY_EITHER) : locp;
			// A centre is written only when its local parity differs from its masked global
			// parity.
			if (locP_converted == PARITY_ODD
					&& (locp != (m.getParity(atom) & PARITY_EITHER))) {
				stringBuffer.append(i + ",");
				written1 = true;
			}

		}

		// Lone-pair owners are handled separately using parities saved before removal, and are
		// written at ctab2smi of the owner. Every owner entry is checked, but only entries with a
		// parity bit pass.
		int lonePairL = originalLPIdxAndParity == null ? 0 : originalLPIdxAndParity.length;
		for (int i = 0; i < lonePairL; i++) {
			int info = originalLPIdxAndParity[i];
			int locp = info & LOCAL_PARITY_MASK;
			if (locp == 0) {
				continue;
			}
			locp = locp == PARITY_O ? PARITY_ODD
					: (locp == PARITY_E ? PARITY_EVEN : 0);
			int atom = info & LP_MASK;

			int[] lidx = ctab[atom];
			int psignMDL = MolAtom.paritySign(lidx[0], lidx[1], lidx[2], Integer.MAX_VALUE);
			int psignSMI = MolAtom.paritySign(ctab2smi[lidx[0]], ctab2smi[lidx[1]], ctab2smi[lidx[2]],
					Integer.MAX_VALUE);

			int locP_converted = psignMDL != psignSMI ? (locp ^ PARITY_EITHER) : locp;
			if (locP_converted == PARITY_ODD) {
				stringBuffer.append(ctab2smi[atom] + ",");
				written1 = true;
			}

		}

		if (!written1) {
			stringBuffer.setLength(startpos);
		}

		int endpos1 = stringBuffer.length();
		boolean written2 = false;
		// Mirrors the "@:" pass above, collecting centres whose converted parity is even.
		stringBuffer.append("@@:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			int locp = m.getLocalParity(atom) & PARITY_EITHER;
			if (locp == 0 || locp == PARITY_EITHER) {
				continue;
			}
			int[] lidx = ctab[atom];
			int psignMDL = MolAtom.paritySign(lidx[0], lidx[1], lidx[2], lidx.length == 4 ? lidx[3]
					: Integer.MAX_VALUE);
			int psignSMI = MolAtom.paritySign(ctab2smi[lidx[0]], ctab2smi[lidx[1]], ctab2smi[lidx[2]],
					lidx.length == 4 ? ctab2smi[lidx[3]] : Integer.MAX_VALUE);
			int locP_converted = psignMDL != psignSMI ? (locp ^ PARITY_EITHER) : locp;
			if (locP_converted == PARITY_EVEN
					&& (locp != (m.getParity(atom) & PARITY_EITHER))) {
				stringBuffer.append(i + ",");
				written2 = true;
			}

		}

		for (int i = 0; i < lonePairL; i++) {
			int info = originalLPIdxAndParity[i];
			int locp = info & LOCAL_PARITY_MASK;
			if (locp == 0) {
				continue;
			}
			int atom = info & LP_MASK;
			locp = locp == PARITY_O ? PARITY_ODD
					: (locp == PARITY_E ? PARITY_EVEN : 0);
			int[] lidx = ctab[atom];
			int psignMDL = MolAtom.paritySign(lidx[0], lidx[1], lidx[2], Integer.MAX_VALUE);
			int psignSMI = MolAtom.paritySign(ctab2smi[lidx[0]], ctab2smi[lidx[1]], ctab2smi[lidx[2]],
					Integer.MAX_VALUE);

			int locP_converted = psignMDL != psignSMI ? (locp ^ PARITY_EITHER) : locp;
			if (locP_converted == PARITY_EVEN) {
				stringBuffer.append(ctab2smi[atom] + ",");
				written2 = true;
			}
		}

		if (!written2) {
			stringBuffer.setLength(endpos1);
		}

		if (!written1 && !written2) {
			return false;
		}
		return true;
	}

	// ^1: ^2: ^3: ^4: ^5:
	final boolean writeRadicals(MoleculeGraph m, int[] smilesAtoms) {
		int na = smilesAtoms.length;
		// ^1:
		boolean written1 = false;
		int startpos = stringBuffer.length();
		stringBuffer.append("^1:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			int rad = m.getAtom(atom).getRadical();
			if (rad == 1) {
				stringBuffer.append(i + ",");
				written1 = true;
			}
		}
		if (!written1) {
			stringBuffer.setLength(startpos);
		}
		// ^2:
		int endpos1 = stringBuffer.length();
		boolean written2 = false;
		stringBuffer.append("^2:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			int rad = m.getAtom(atom).getRadical();
			if (rad == 2) {
				stringBuffer.append(i + ",");
				written2 = true;
			}
		}
		if (!written2) {
			stringBuffer.setLength(endpos1);
		}
		// ^3:
		int endpos2 = stringBuffer.length();
		boolean written3 = false;
		stringBuffer.append("^3:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			int rad = m.getAtom(atom).getRadical();
			if (rad == 6) {
				stringBuffer.append(i + ",");
				written3 = true;
			}
		}
		if (!written3) {
			stringBuffer.setLength(endpos2);
		}
		// ^4:
		int endpos3 = stringBuffer.length();
		boolean written4 = false;
		stringBuffer.append("^4:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			int rad = m.getAtom(atom).getRadical();
			if (rad == 10) {
				stringBuffer.append(i + ",");
				written4 = true;
			}
		}
		if (!written4) {
			stringBuffer.setLength(endpos3);
		}
		// ^5:
		int endpos4 = stringBuffer.length();
		boolean written5 = false;
		stringBuffer.append("^5:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			int rad = m.getAtom(atom).getRadical();
			if (rad == 3) {
				stringBuffer.append(i + ",");
				written5 = true;
			}
		}
		if (!written5) {
			stringBuffer.setLength(endpos4);
		}

		if (!written1 && !written2 && !written3 && !written4 && !written5) {
			return false;
		}
		return true;
	}

	final boolean writeExplicitLonePair(MoleculeGraph m, int[] ctab2smi) {
		// Requires preconvert to have filled originalLPIdxAndParity; convert calls this only when
		// writeLonePair and hasExplicitLonePair are both set.
		int ll = originalLPIdxAndParity.length; // LONEPAIR COUNT
		boolean written = false;
		int startpos = stringBuffer.length();
		// LP:
		stringBuffer.append("LP:");
		// One entry per lone pair, so an owner at SMILES position 3 with two lone pairs gives
		// "LP:3,3,".
		for (int i = 0; i < ll; i++) {
			int smiidx = ctab2smi[originalLPIdxAndParity[i] & LP_MASK];
			stringBuffer.append(smiidx + ",");
			written = true;
		}

		if (!written) {
			stringBuffer.setLength(startpos);
		}

		return written;
	}

	final boolean writeImplicitLonePair(MoleculeGraph m, int[] smilesAtoms) {
		int na = smilesAtoms.length;
		// lp:
		boolean written = false;
		int startpos = stringBuffer.length();
		stringBuffer.append("lp:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			// Atoms with a positive electron property are written as "position:count,", for
			// example "lp:2:2,".
			int lp = m.getAtom(atom).getElectronProp();
			if (lp > 0) {
				stringBuffer.append(i + ":" + lp + ",");
				written = true;
			}
		}
		if (!written) {
			stringBuffer.setLength(startpos);
		}

		return written;
	}

	final boolean writeCoordAndMultiCenter(MoleculeGraph m, int[] smilesAtoms, int[] ctab2smi,
			int[] smilesBonds) {
		int na = smilesAtoms.length;
		// m:
		boolean written1 = false;
		int startpos = stringBuffer.length();

		stringBuffer.append("m:");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			MolAtom a = m.getAtom(atom);
			// Atoms with atno 118 that belong to a multicenter Sgroup are written as "position:"
			// followed by the member atoms' SMILES positions joined by '.'. The trailing '.' is
			// replaced by ','.
			if (a.getAtno() == 118) {
				stringBuffer.append(i + ":");
				MulticenterSgroup msg = ((Molecule) m).findContainingMulticenterSgroup(a);

				if (msg != null) {
					int l = msg.getAtomCount();
					for (int j = 0; j < l; j++) {
						int idx = m.indexOf(msg.getAtom(j));
						stringBuffer.append(ctab2smi[idx] + ".");
					}
					// replace last point with comma
					stringBuffer.setCharAt(stringBuffer.length() - 1, ',');
					written1 = true;
				}
			}
		}
		if (!written1) {
			stringBuffer.setLength(startpos);
		}
		// C:
		int endpos1 = stringBuffer.length();
		boolean written2 = false;
		int bc = smilesBonds.length;
		stringBuffer.append("C:");
		// Coordinate bonds use the same "atom.bond" form as the wiggly-bond list.
		for (int i = 0; i < bc; i++) {
			MolBond b = m.getBond(i);
			if (b.isCoordinate()) {
				int idx = m.indexOf(b.getNode1());
				stringBuffer.append(ctab2smi[idx] + "." + smilesBonds[i] + ",");
				written2 = true;
			}
		}
		if (!written2) {
			stringBuffer.setLength(endpos1);
		}

		if (!written1 && !written2) {
			return false;
		}
		return true;

	}

	final boolean writeLinkNodes(MoleculeGraph m, int[] smilesAtoms, int[] ctab2smi) {

		boolean written = false;

		int startpos = stringBuffer.length();
		stringBuffer.append("LN:");
		int l = smilesAtoms.length;
		for (int i = 0; i < l; i++) {
			int atom = smilesAtoms[i];
			MolAtom a = m.getAtom(atom);
			if (a.isLinkNode()) {
				stringBuffer.append(i + ":" + a.getMinRepetitions() + "." + a.getMaxRepetitions());
				if (a.getBondCount() == 2) {
					stringBuffer.append(",");
				} else {
					int o_0 = a.getLinkNodeOuterAtom(0);
					o_0 = o_0 >= 0 ? ctab2smi[m.indexOf(a.getLigand(o_0))] : o_0;
					int o_1 = a.getLinkNodeOuterAtom(1);
					o_1 = o_1 >= 0 ? ctab2smi[m.indexOf(a.getLigand(o_1))] : o_1;
					stringBuffer.append("." + (o_0 >= 0 ? "" + o_0 : "") + "." + (o_1 >= 0 ? "" + o_1 : "")
							+ ",");
				}
				written = true;
			}
		}

		if (!written) {
			stringBuffer.setLength(startpos);
		}

		return written;
	}

	final boolean writeCoordinates(MoleculeGraph m, int[] smilesAtoms, NumberFormat formatter) {
		int na = smilesAtoms.length;
		boolean written = false;
		int startpos = stringBuffer.length();
		stringBuffer.append("(");
		for (int i = 0; i < na; i++) {
			int atom = smilesAtoms[i];
			MolAtom a = m.getAtom(atom);
			double x = a.getX();
			double y = a.getY();
			double z = a.getZ();

			// Zero components are written as empty fields and an all-zero atom leaves an empty
			// slot. Two atoms at (1.5,0,0) and (0,0,0) give "(1.5,,;)," after the final ';'
			// becomes ')'.
			if (!isZero(x, y, z)) {
				stringBuffer.append((x == 0 ? "" : formatter.format(x)) + ","
						+ (y == 0 ? "" : formatter.format(y)) + "," + (z == 0 ? "" : formatter.format(z)));
				written = true;
			}
			stringBuffer.append(";");
		}

		// write LP
		if (writeLonePair && lpCoordinates != null) {
			for (int i = 0; i < lpCoordinates.length; i++) {
				double x = lpCoordinates[i][0];
				double y = lpCoordinates[i][1];
				double z = lpCoordinates[i][2];

				if (!isZero(x, y, z)) {
					stringBuffer.append((x == 0 ? "" : formatter.format(x)) + ","
							+ (y == 0 ? "" : formatter.format(y)) + "," + (z == 0 ? "" : formatter.format(z)));

				}

				stringBuffer.append(";");
			}
		}

		int endpos = stringBuffer.length();
		if (!written) {
			stringBuffer.setLength(startpos);
			return false;
		}

		stringBuffer.setCharAt(endpos - 1, ')');
		stringBuffer.append(",");

		return true;

	}

	// AP_1:atomidx,..| AP_2:atomidx,...| AP_3:atomidx,...
	final boolean writeAttachmentPoints(MoleculeGraph m, int[] smilesAtoms) {
		int na = smilesAtoms.length;

		// check the presence of attachments
		boolean written = false;

		int startpos = stringBuffer.length();
		// One pass per attachment value 1, 2 and 3. Atoms with at least one attachment are listed
		// by SMILES position under the AP_ tag matching getAttach(), so an atom whose value is
		// outside 1..3 is not listed.
		for (int n = 1; n < 4; n++) {
			int startp = stringBuffer.length();
			boolean written1 = false;
			stringBuffer.append("AP_" + n + ":");
			for (int i = 0; i < na; i++) {
				int atom = smilesAtoms[i];
				MolAtom a = m.getAtom(atom);
				int apc = ExpansionUtil.countAttachments(a);
				if (apc > 0) {
					int ap = a.getAttach();
					// write only atoms with actual attachment points
					if (n == 1 && ap == 1) {
						stringBuffer.append(i + ",");
						written1 = true;
					} else if (n == 2 && ap == 2) {
						stringBuffer.append(i + ",");
						written1 = true;
					} else if (n == 3 && ap == 3) {
						stringBuffer.append(i + ",");
						written1 = true;
					}
				}
			}
			if (!written1) {
				stringBuffer.setLength(startp);
			} else {
				written = true;
			}
		}
		if (!written) {
			stringBuffer.setLength(startpos);
			return false;
		}
		return true;
	}

	/**
	 * Only a Molecule can hold Sgroups here. Each type-10 Sgroup is written as "SgD:" followed by
	 * the atoms' SMILES positions, then the escaped field name, the data lines, the query
	 * operator, the unit, the tag (blank written as empty) and, with coordinates on, "(-1)" when
	 * attached or the absolute x,y when detached. Each of these is followed by ':', and the group
	 * ends with ','.
	 */
	final boolean writeDataSgroup(MoleculeGraph mg, int[] ctab2smi, NumberFormat formatter) {
		Molecule m = null;
		if (mg instanceof Molecule) {
			m = (Molecule) mg;
			boolean written = false;

			int startpos = stringBuffer.length();
			int nSg = m.getSgroupCount();
			for (int i = 0; i < nSg; i++) {
				Sgroup sg = m.getSgroup(i);
				int t = sg.getType();
				// Data Sgroup
				if (t == 10) {
					stringBuffer.append("SgD:");
					DataSgroup dsg = (DataSgroup) sg;
					SelectionMolecule sgg = dsg.getSgroupGraph();
					int sgl = sgg.getAtomCount();
					// selected atoms
					for (int j = 0; j < sgl; j++) {
						stringBuffer.append(ctab2smi[mg.indexOf(sgg.getAtom(j))]);
						if (j < sgl - 1) {
							stringBuffer.append(",");
						} else {
							stringBuffer.append(":");
						}
					}
					// field name
					appendEscapedString(stringBuffer, dsg.getFieldName());
					stringBuffer.append(":");

					// field data, lines separated by an escaped line feed
					sgl = dsg.getDataLineCount();
					for (int j = 0; j < sgl; j++) {
						appendEscapedString(stringBuffer, dsg.getDataLine(j));
						if (j < sgl - 1) {
							// Line breaks inside the field data are written as the escape "&#10;",
							// the same numeric form appendEscapedChar uses for any other character
							// outside its allowed set.
							stringBuffer.append("&#");
							stringBuffer.append(Integer.toString(10));
							stringBuffer.append(';');
						}
					}
					stringBuffer.append(":");

					// query operator
					String queryOp = dsg.getQueryOp();
					if (queryOp != null) {
						stringBuffer.append(queryOp);
					}
					stringBuffer.append(":");

					// unit
					String unit = dsg.getUnits();
					if (unit != null) {
						stringBuffer.append(unit);
					}
					stringBuffer.append(":");

					// tag
					char tag = dsg.getTag();
					if (tag != ' ') {
						stringBuffer.append(tag);
					}
					stringBuffer.append(":");

					// coordinates of the data, -1 if attached
					if (writeCoordinates) {
						stringBuffer.append("(");
						if (!dsg.isDataDetached()) {
							stringBuffer.append("-1");
						} else {
							DPoint3 p = dsg.getAbsoluteXY();
							double x = p.x;
							double y = p.y;
							if (!isZero(x, y, 0) && formatter != null) {
								stringBuffer.append((x == 0 ? "" : formatter.format(x)) + ","
										+ (y == 0 ? "" : formatter.format(y)));

							}
						}
						stringBuffer.append(")");
					}
					stringBuffer.append(",");
					written = true;

				} // end of DataSgroup
			} // end of Sgroup loop

			if (!written) {
				stringBuffer.setLength(startpos);
			}

			return written;
		} // end of Molecule

		return false;
	}

	// correct smilesBondIdx for reactions - the algorithm consider the mol values
	// continuous
	// not 0..<eR>..<eR>..<eA>..0
	static final void correctSmiBondIdx(int smilesBondIdx[], RxnMolecule rxn) {
		int eR = 0, eP = 0, eA = 0;
		for (int i = 0; i < rxn.getReactantCount(); i++) {
			eR += rxn.getReactant(i).getEdgeCount();
		}
		for (int i = 0; i < rxn.getProductCount(); i++) {
			eP += rxn.getProduct(i).getEdgeCount();
		}
		for (int i = 0; i < rxn.getAgentCount(); i++) {
			eA += rxn.getAgent(i).getEdgeCount();
		}
		for (int i = 0; i < smilesBondIdx.length; i++) {
			if (i >= eR) {
				if (i < eA + eR) {
					smilesBondIdx[i] += eP;
				} else {
					smilesBondIdx[i] -= eA;
				}
			}
		}
	}

	// correct smilesAtoms for reactions - the algorithm consider the mol values
	// continuous
	// not 0..<eR>..<eR>..<eA>..0
	static final void correctSmiAtomIdx(int smilesAtoms[], RxnMolecule rxn) {
		int eR = 0, eP = 0, eA = 0;
		for (int i = 0; i < rxn.getReactantCount(); i++) {
			eR += rxn.getReactant(i).getNodeCount();
		}
		for (int i = 0; i < rxn.getProductCount(); i++) {
			eP += rxn.getProduct(i).getNodeCount();
		}
		for (int i = 0; i < rxn.getAgentCount(); i++) {
			eA += rxn.getAgent(i).getNodeCount();
		}
		for (int i = 0; i < smilesAtoms.length; i++) {
			if (i >= eR) {
				if (i < eA + eR) {
					smilesAtoms[i] += eP;
				} else {
					smilesAtoms[i] -= eA;
				}
			}
		}
	}

	/**
	 * Builds the mapping as a fresh array. With eR=2, eA=1 and eP=3 over six atoms, the result is
	 * [0,1,5,2,3,4].
	 */
	static final int[] smiAtomIdxConv(RxnMolecule rxn) {
		int ac = rxn.getAtomCount();
		int[] conv = new int[ac];
		int eR = 0, eP = 0, eA = 0;
		for (int i = 0; i < rxn.getReactantCount(); i++) {
			eR += rxn.getReactant(i).getAtomCount();
		}
		for (int i = 0; i < rxn.getProductCount(); i++) {
			eP += rxn.getProduct(i).getAtomCount();
		}
		for (int i = 0; i < rxn.getAgentCount(); i++) {
			eA += rxn.getAgent(i).getAtomCount();
		}
		for (int i = 0; i < ac; i++) {
			if (i < eR) {
				conv[i] = i;
			} else if (i < eA + eR) {
				conv[i] = i + eP;

			} else {
				conv[i] = i - eA;
			}
		}

		return conv;
	}

	/**
	 * Exact comparison, so only components that are exactly zero count as zero.
	 */
	static private final boolean isZero(double x, double y, double z) {
		return (x == 0 && y == 0 && z == 0);
	}

	static final void throwMolExportExceptionSMILES(MoleculeGraph mol) throws MolExportException {

		// The message shows the molecule in SMARTS form and requires mol to be a Molecule.
		throw new MolExportException("\nSome features of " + ((Molecule) mol).toFormat("smarts:S")
				+ " cannot be converted to cxsmiles."
				+ " Try cxsmarts format.");

	}

	static final void appendEscapedString(StringBuffer sb, String v) {
		// A null string writes nothing.
		if (v == null) {
			return;
		}
		int i;
		char c;
		for (i = 0; i < v.length(); i++) {
			c = v.charAt(i);
			appendEscapedChar(sb, c);
		}
	}

	private final static void appendEscapedChar(StringBuffer sb, char c) {
		// Letters, digits and the listed punctuation are copied as they are. Everything else,
		// including ':', ',', ';', '|', '&' and line breaks, becomes "&#code;" with the decimal
		// character code; for example, ':' becomes "&#58;". As a result, escaped text never
		// contains the separators that the data Sgroup block relies on.
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
				|| " ><\"!@#$%()[]{}./\\?-+*^_~=".indexOf(c) >= 0) {
			sb.append(c);
		} else {
			sb.append("&#");
			sb.append(Integer.toString(c));
			sb.append(';');
		}
	}

}

package beldetia.enumeration.homology;

import beldetia.enumeration.ExpansionUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.ArrayTools;
import beldetia.util.DotfileUtil;
import beldetia.util.IntVector;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is responsible for converting and unconverting homologies.
 */
public class HomologyConversionUtil {

	/** The mol which is worked with. */
	private Molecule origMol = null;
	/** The converted mol which will be or is given as a result. */
	private RgMolecule convMol = null;
	
	/** True if at least one homology was converted. */
	private boolean converted = false;
	/** The list which contains the old atom index for every new atom from the converted mol. */
	private int[] oldIndices = null;

	/** The alias which is set if we only want to search for the protecting definition. */
	private final String toSearchAlias = "protectingDefinitionSearch";
	
	/** If this is set to true, then we should enumerate all convertible homologies except for unknown. */
	private boolean enumerateAll = false;

	public HomologyConversionUtil() {
	}

	public HomologyConversionUtil(Molecule mol) {
		setMol(mol);
	}
	public HomologyConversionUtil(Molecule mol, boolean enumerate) {
		setMol(mol, enumerate);
	}

	/**
	 * Converts the given homology and fills the oldIndices.
	 */
	private void convert() {
		// The root and every R-group member are converted; members added by convertAtom during the
		// loop are also visited, because the count is read each time.
		convertMol(convMol.getRoot());
		for (int i = 0; i < convMol.getRgroupCount(); i++) {
			for (int j = 0; j < convMol.getRgroupMemberCount(i); j++) {
				convertMol(convMol.getRgroupMember(i, j));
			}
		}
		
		calculateMapping();
	}
	
	/**
	 * Calculates the mapping for the oldIndices list. The mol should contain already the converted homology.
	 */
	private void calculateMapping() {
		// calculate the mapping between the original and the converted atoms
		int origNum = 0;
		if (origMol instanceof RgMolecule) {
			// For an R-group molecule the atom count covers the graph union, so indices line up
			// with the union of convMol.
			origNum = ((RgMolecule)origMol).getGraphUnion().getAtomCount();
		} else {
			origNum = origMol.getAtomCount();
		}
		MoleculeGraph union = convMol.getGraphUnion();
		int newNum = union.getAtomCount();

		oldIndices = new int[newNum];
		for (int i = 0; i < newNum; i++) {
			// This relies on the conversion keeping every original atom at its old index and
			// appending new atoms after origNum.
			if (i >= origNum) {
				// this atom comes only from a homology rep.
				// search the Rgroupdefinition
				int rgID = convMol.rgroupIdOf(union.getAtom(i));
				int index = -1;
				// follow the R-group chain back to an atom of the original mol
				while ((index == -1 || index >= origNum) && rgID != -1) {
					index = -1;
					for (int j = 0; j < union.getAtomCount() && index == -1; j++) {
						if (union.getAtom(j).getRgroup() == rgID) {
							index = j;
							rgID = convMol.rgroupIdOf(union.getAtom(j));
						}	
					}
				}
				
				oldIndices[i] = index;
			} else {
				// this atom is in the original mol, too
				oldIndices[i] = i;
			}
		}
	}

	/**
	 * 
	 * @param mol the molecule in which the given homology style rgroups should be converted.
	 */
	private void convertMol(Molecule mol) {
		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom a = mol.getAtom(i);
			if (a.getAtno() == 117) {
				// if it is a homology atom the we have to expand the object.
				String alias = a.getAliasstr();
				// Convertible aliases are always expanded; in enumerate mode handled aliases are
				// expanded too, but then only marked atoms qualify.
				if ((HomologyConstants.isConvertibleHomology(alias) || (enumerateAll && HomologyConstants.isHandledHomology(alias))) && (!enumerateAll || ExpansionUtil.isMarkedAtom(a))) {
					convertAtom(a);
				} else {
					// ignore homology atoms with unhandled alias.
				}
			}
		}
	}


	private void convertAtom(MolAtom a) {
		String homologyName = a.getAliasstr();

		// "unknown" is never expanded, even when it is listed as a handled homology.
		if (homologyName.equalsIgnoreCase("unknown")) {
			return;
		}
		
		// find a free rgid
		int rgID = 1;
		// The id is one above the largest existing R-group id, e.g. ids 1 and 4 give 5, so new
		// definitions never clash.
		for (int i = 0; i < convMol.getRgroupCount(); i++) {
			if (rgID <= convMol.getRgroupId(i)) {
				rgID = convMol.getRgroupId(i) + 1;
			}
		}

		// read the file in which the rep. of the user defined homology can be found.
		Molecule rgDefs[][] = readHomologyRepresentation(a, rgID);
		// if it wasn't found, then return
		if (rgDefs == null) return;

		// something is converted so we should remember this
		converted = true;
		
		// add all the groups and GMembers for the new Rgroup
		for (int i = 0; i < rgDefs.length; i++) {
			for (int j = 0; j < rgDefs[i].length; j++) {
				if (enumerateAll) {
					for (int k = 0; k < rgDefs[i][j].getAtomCount(); k++) {
						// In enumerate mode the added atoms are marked so that nested homologies
						// inside them also qualify for expansion.
						ExpansionUtil.markAtom(rgDefs[i][j].getAtom(k));
					}
				}
				// Line i of the definitions goes to id rgID + i, which matches the renumbering
				// done in readRgroupDefinitions.
				convMol.addRgroup(rgID + i, rgDefs[i][j]);
			}
		}
		// set the R-free label to the atom
		a.setAtno(115);
		a.setRgroup(rgID);
		a.setAliasstr(HomologyConstants.getAliasStr(homologyName, rgID));
	}

	private Molecule[][] readHomologyRepresentation(MolAtom a, int rgID) {
		String hgName = a.getAliasstr();
		Molecule[][] ret = (Molecule[][])null;
		boolean enumerating = false;
		try {
			// if it is the very special protecting case, then read the representation in another way.
			if (hgName.equalsIgnoreCase(HomologyConstants.protectingName)) {
				return readProtectingRepresentation(a, rgID);
			}
			if (enumerateAll && HomologyConstants.isHandledHomology(hgName)) {
				enumerating = true;
			}
			// getDirName can return null when the resource is missing; the MolImporter or close
			// call will then fail.
			InputStream file = getDirName(hgName, enumerating);
			try {
				MolImporter imp = new MolImporter(file);
				try {
					Molecule m = imp.read();
					if (m instanceof RgMolecule) {
						// if there is a valid Rgroupdefinition then we read it
						RgMolecule rgm = (RgMolecule)m;
						ret = readRgroupDefinitions(rgm, rgID);
						if (enumerating) {
							int att = a.getAttach();
							// Attach value 0 counts as no extra connection, 3 as two and any other
							// value as one.
							int attCount = att == 0 ? 0 : att == 3 ? 2 : 1;
							removeSuperflAtt(ret, a.getBondCount() + attCount);
						}
					}
					
				} finally {
					imp.close();
				}
			} finally {
				file.close();
			}
			return ret;
		} catch (IOException e) {
			// A read failure is reported as an unchecked exception naming the homology.
			throw new IllegalArgumentException("Unhandled homology used:" + hgName);
		}
	}
	
	private void removeSuperflAtt(Molecule[][] ret, int bondCount) {
		int maxNum = 2;
		// With two connections both attachment points are kept; only the root line ret[0] is
		// adjusted otherwise.
		if (bondCount == maxNum) return;
		// search for the atom and set the attachment
		for (int j = 0; j < ret[0].length; j++) {
			Molecule mol = ret[0][j];
			for (int i = 0; i < mol.getAtomCount(); i++) {
				MolAtom atom = mol.getAtom(i);
				int att = atom.getAttach();
				// With no connections every attachment flag is cleared; otherwise a flag of 2 or 3
				// is reduced to bit 1, so only the first point stays.
				if (bondCount == 0 && att != 0) {
					atom.setAttach(0);
				} else if (att != 0 && att != 1) {
					att = att & 1;
					atom.setAttach(att);
				}
			}
		}
	}

	private Molecule[][] readProtectingRepresentation(MolAtom a, int rgID) throws IOException {
		// open file
		InputStream file = getDirName(HomologyConstants.protectingName, false);
		// parse file until the same context is found
		try {
			MolImporter imp = new MolImporter(file);
			try {
				Molecule m = null;
				// The file may hold several protecting definitions; the first whose root matches
				// the atom's surroundings is used.
				while ((m = imp.read()) != null) {
					if (m instanceof RgMolecule) {
						// check the context
						RgMolecule rgm = (RgMolecule)m;
						if (hasSameContext(rgm.getRoot(), a)) {
							return readRgroupDefinitions(rgm, rgID);
						}
					}
				}
			} finally {
				imp.close();
			}
		} finally {
			file.close();
		}
		// else return null
		return (Molecule[][])null;
	}
	
	/**
	 * 
	 * @param rgm an Rgmolecule object with valid Rgroupdefinitions
	 * @param rgId this point to the next free Rgroup id. Only bigger ids are
	 *             used for the new groups, so there wont be an id conflict.
	 * @return the Rgroup members per line, the line of the root Rgroup first;
	 *         null if there is no Rgroup or no R-atom in the root
	 */
	private Molecule[][] readRgroupDefinitions(RgMolecule rgm, int rgId) {

		if (rgm.getRgroupCount() <= 0) return (Molecule[][])null;
		Molecule root = rgm.getRoot();
		int rootRgID = -1;
		for (int i = 0; i < root.getAtomCount() && rootRgID == -1; i++) {
			MolAtom a = root.getAtom(i);
			if (a.getAtno() == 115) {
				rootRgID = a.getRgroup();
			}
		}
		// A definition whose root has no R-atom gives null, and the caller then leaves the
		// homology unconverted.
		if (rootRgID == -1) return (Molecule[][])null;


		int lineNum = 1;

		int rgNum = rgm.getRgroupCount();
		
		int[] map = new int[rgNum];
		Molecule[][] ret = new Molecule[rgNum][];
		for (int i = 0; i < rgNum; i++) {
			int id = rgm.getRgroupId(i);
			// The root's R-group always goes to line 0 and the others take lines 1, 2, ... in file
			// order; map records the new id of each.
			int currLine = id == rootRgID ? 0 : lineNum;
			if (id != rootRgID) lineNum++;
			// This assumes exactly one R-group matches rootRgID; if none matched, the last line
			// would remain unfilled.
			ret[currLine] = new Molecule[rgm.getRgroupMemberCount(i)];
			for (int j = 0; j < rgm.getRgroupMemberCount(i); j++) {
				ret[currLine][j] = rgm.getRgroupMember(i, j);
			}
			map[i] = rgId + currLine;
		}

		// if there are more then one rgroups, then the indices in the rgatoms must be
		// modified to the new numbering
		if (rgNum > 1) {
			for (int i = 0; i < ret.length; i++) {
				for (int j = 0; j < ret[i].length; j++) {
					for (int k = 0; k < ret[i][j].getAtomCount(); k++) {
						MolAtom a = ret[i][j].getAtom(k);
						if (a.getAtno() == 115) {
							// R-atoms inside the members are renumbered to the new ids, e.g. with
							// rgId 5 the root group becomes 5 and the next group 6.
							a.setRgroup(map[rgm.findRgroupIndex(a.getRgroup())]);
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * 
	 * @param root the root of the homology representation
	 * @param a the atom which in the enumerable context exists.
	 * @return true if the context is the same.
	 */
	private boolean hasSameContext(Molecule root, MolAtom a) {

		Molecule rootQuery = root.cloneMolecule();

		// find the R-atom and initialize rgroupID
		MolAtom rAtom = null;
		int i = 0;
		// The loop stops at the first R-atom; if none exists, i equals the atom count and getAtom
		// is called past the end.
		for (i = 0; i < rootQuery.getAtomCount() && rAtom == null && rootQuery.getAtom(i).getAtno() != 115; i++);
		rAtom = rootQuery.getAtom(i);

		if (rAtom == null) return false;

		// The root's R-atom is turned into the same pseudo search atom as the marked target atom,
		// so the two can be pinned together.
		rAtom.setAtno(117);
		rAtom.setAliasstr(toSearchAlias);

		Molecule target = getPRTsMol(a);

		// find this R-atom now
		int j = 0;
		for (j = 0; j < target.getAtomCount() && !toSearchAlias.equals(target.getAtom(j).getAliasstr()); j++);

		// run 3d substructure search
		Substructure3DSearch sss3D = new Substructure3DSearch();
		sss3D.setMolecules(rootQuery, target);
		int frozenHits[] = null;
		frozenHits = ArrayTools.initArrayAndFill(frozenHits, rootQuery.getAtomCount(), -1);
		// Only the R-atom is fixed to the marked target atom; every other atom of the query may
		// match freely.
		frozenHits[i] = j;
		sss3D.setFrozenMatch(frozenHits);
		return sss3D.findFirst();


	}

	/**
	 * Marks the given atom with the search alias in a copy of the converted mol and returns the mol
	 * which contains this atom.
	 *
	 * @param a the atom for which we search the molecule.
	 */
	private Molecule getPRTsMol(MolAtom a) {
			// The alias is set only while cloning, so the copy carries the marker and the original
			// atom gets its name back.
			a.setAliasstr(toSearchAlias);

			long membId = convMol.getRgroupMemberID(a);
			int rId = convMol.rgroupIdOf(a);

			RgMolecule convMolTarget = (RgMolecule) convMol.cloneMolecule();

			a.setAliasstr(HomologyConstants.protectingName);


			if (membId == -1) {
				return convMolTarget.getRoot();
			}

			int rInd = convMolTarget.getRgroupIndex(membId);
			int rgMemInd = convMolTarget.getRgroupMemberIndex(membId);

			Molecule target = convMolTarget.getRgroupMember(rInd, rgMemInd);

			// A member of a single atom has no surroundings of its own, so the search moves to the
			// member holding the parent R-atom.
			if (target.getAtomCount() == 1) {
				// we search according to the parent molecule

				// search for the parent
				MoleculeGraph union = convMolTarget.getGraphUnion();

				for (int j = 0; j < union.getAtomCount(); j++) {
					MolAtom parentRAtom = union.getAtom(j);
					if (parentRAtom.getAtno() == 115
							&& parentRAtom.getRgroup() == rId) {

						// found the parent R-atom
						// search in this context
						parentRAtom.setAtno(117);
						parentRAtom.setAliasstr(toSearchAlias);

						membId = convMolTarget.getRgroupMemberID(parentRAtom);

						if (membId == -1) return convMolTarget.getRoot();
						rInd = convMolTarget.getRgroupIndex(membId);
						rgMemInd = convMolTarget.getRgroupMemberIndex(membId);

						target = convMolTarget.getRgroupMember(rInd, rgMemInd);
						break;
					}
				}

			} 
			if (target instanceof RgMolecule) {
				target = ((RgMolecule) target).getRoot();
			}
			return target;
	}

	/**
	 * 
	 * @param hgName the name of the homology group whose molfile is returned.
	 * @param enumerating true if the enumeration-only definition should be opened.
	 * @return the stream of the molfile.
	 */
	private InputStream getDirName(String hgName, boolean enumerating) {
		hgName = hgName.toLowerCase();
		InputStream file = null;
		try {
			// The user directory is tried first; the bundled resource is used only when opening
			// there throws IOException.
			file = enumerating ? 
					DotfileUtil.open(enumDefPath() + "/" + hgName + ".mrv") 
					: DotfileUtil.open(HomologyConstants.convDefPath + "/" + hgName + ".mrv");
		} catch (IOException e) {
			// fall back to the bundled definitions
			file = enumerating ? 
					HomologyConversionUtil.class.getResourceAsStream("/beldetia/enumeration/homology/enumeration_only/" + hgName + ".mrv")
					: HomologyConversionUtil.class.getResourceAsStream("/beldetia/enumeration/homology/user_def_groups/" + hgName + ".mrv");
		}
		return file;
	}

	private static String enumDefPath() {
		return HomologyConstants.enumDefPath;
	}


	/**
	 * Sets the mol which we will work further. Converts the homology representation of it.
	 * @param mol the mol
	 */
	public void setMol(Molecule mol, boolean enumerate) {	
		origMol = mol;
		converted = false;
		enumerateAll = enumerate;
		
		// if the mol isn't an Rgmol then create a new one
		if (mol instanceof RgMolecule) {
			// The given R-group molecule is not changed, because it is cloned right after.
			convMol = (RgMolecule)mol;
		} else {
			convMol = new RgMolecule();
			convMol.setRoot(mol);
		}
		// make a defensive copy of this rgmolecule
		convMol = (RgMolecule)convMol.cloneMolecule();
		
		convert();
	}
	public void setMol(Molecule mol) {
		setMol(mol, false);
	}
	
	/**
	 * Sets the mol which we will work further. Doesn't convert homology representations.
	 * @param convertedMol the already converted mol
	 */
	public void setConvertedMol(Molecule convertedMol) {
		// if the mol isn't an Rgmol then create a new one
		RgMolecule rgMol = null;
		if (convertedMol instanceof RgMolecule) {
			rgMol = (RgMolecule)convertedMol;
		} else {
			rgMol = new RgMolecule();
			rgMol.setRoot(convertedMol);
		}
		// make NO defensive copy of this rgmolecule
		convMol = rgMol;

		// set the mapping from the rgmol
		oldIndices = calculateMapFromConverted(rgMol);
	}

	/**
	 * @return the converted mol.
	 */
	public Molecule getConvertedMol() {
		return convMol;
	}

	/**
	 * @return the list which contains the old atom index for every new atom.
	 */
	public int[] getMap() {

		return oldIndices;
	}
	
	/**
	 * Calculates the mapping from the converted mol.
	 * @param convertedMol the mol
	 * @return the map as described in getMap()
	 */
	public static int[] calculateMapFromConverted(RgMolecule convertedMol) {
		MoleculeGraph union = convertedMol.getGraphUnion();
		int[] map = null;
		map = ArrayTools.initArrayAndFill(map, union.getAtomCount(), -1);
		for (int i = 0; i < union.getAtomCount(); i++) {
			// Atoms already mapped to an earlier R-atom keep that mapping, so later definition
			// atoms are not reset to themselves.
			if (map[i] == -1) {
				map[i] = i;
				MolAtom atom = union.getAtom(i);
				if (atom.getAtno() == 115) {
					String homologyName = HomologyConstants.aliasToHomology(atom.getAliasstr());
					if (homologyName != null) {
						// find the rgroupdefinition for the found R-atom
						int[] defInd = getRgroupDefinition(atom, convertedMol);
						// map the atoms of the definition to the R-atom
						for (int j = 0; j < defInd.length; j++) {
							// Every atom of the definition, including nested ones, maps to the
							// index of its homology R-atom.
							map[defInd[j]] = i;
						}
					}
				}
			}
		}
		return map;
	}
	
	private static int[] getRgroupDefinition(MolAtom rgAtom, RgMolecule convertedMol) {
		int rgInd = convertedMol.findRgroupIndex(rgAtom.getRgroup());
		IntVector ret = new IntVector();
		for (int i = 0; i < convertedMol.getRgroupMemberCount(rgInd); i++) {
			Molecule member = convertedMol.getRgroupMember(rgInd, i);
			for (int j = 0; j < member.getAtomCount(); j++) {
				MolAtom atom = member.getAtom(j);
				ret.add(convertedMol.indexOf(atom));
				// Nested R-atoms pull in their own definitions as well; a cycle of R-groups would
				// recurse without end.
				if (atom.getAtno() == 115) {
					int[] defInd = getRgroupDefinition(atom, convertedMol);
					for (int k = 0; k < defInd.length; k++) {
						ret.add(defInd[k]);
					}
				}
			}
		}
		return ret.toArray();
	}
	
	public static void deconvertHomologies(Molecule mol, boolean removeDef) {
		IntVector atomsToDelete = new IntVector();
		
		for (int i = 0; i < mol.getGraphUnion().getAtomCount(); i++) {
			// The loop bound uses the union while getAtom is called on mol; for an R-group
			// molecule these must index the same atoms.
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno() == 115 && HomologyConstants.isHomologyRAtom(atom)) {				
				int rgNum = atom.getRgroup();
				HomologyConversionUtil.deconvertAtom(atom);
				if (removeDef && mol instanceof RgMolecule) {
					RgMolecule rgm = (RgMolecule)mol;
					int rgInd = rgm.findRgroupIndex(rgNum);
					Molecule mmbr;
					// Members and atoms are removed from the back so the remaining indices stay
					// valid while deleting.
					for (int m = rgm.getRgroupMemberCount(rgInd) - 1; m >= 0; m--) {
						mmbr = rgm.getRgroupMember(rgInd, m);
						for (int a = mmbr.getAtomCount() - 1; a >= 0; a--) {
							// The first atom of each member is removed through the R-group
							// molecule, which removes the member as well.
							if (a != 0) {
								mmbr.removeNode(mmbr.getAtom(a));
							} else {
								rgm.removeNode(mmbr.getAtom(a));
							}
						}
					}
				}
			}
		}
	}
	
	public static void deconvertAtom(MolAtom atom) {
		String alias = atom.getAliasstr();
		if (alias != null) {
			String hgName = HomologyConstants.aliasToHomology(alias);
			if (hgName != null) {
				// The atom goes back to a pseudo atom carrying only the bare homology name, which
				// undoes convertAtom.
				atom.setAtno(117);
				atom.setAliasstr(hgName);
			}
		}
	}
}

package beldetia.enumeration.homology;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ArrayTools;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.util.Vector;

/**
 * This class is responsible for handling the homology aliases.
 */
public class HomologyConstants {

	/** The homologies, whose node can be translated directly to an aliased atom. */
	private static final String[] handledHomologies = {"alkyl", "aryl", "cycloalkyl", "alkenyl", "alkynyl",
		"heteroaryl", "heterocycle", "fusedhetero", "unknown", "metal", "alkalimetal", "othermetal",
		"transitionmetal", "lanthanide", "actinide", "any"};

	/** The homologies, which are translated to a homology. */
	private static final String[] translatedToHomology = {"acyl"};
	/** The homologies, whose node is converted to an R-group definition. */
	private static final String[] convertedHomologies = {"acyl", "halogen", "x",
		"fluorchrom", "protecting"};

	/** Homologies found in the user_def_groups folder. */
	private static String[] homologiesInDir = null;
	
	
	/** The aliases, which indicates simple atom nodes. */
	private static final String[] atomicHomologies = {"halogen", "x", "metal",
		"alkalimetal", "othermetal", "transitionmetal", "lanthanide", "actinide"};
	
	
	/** Path for enumeration-only homology definitions. */
	public final static String enumDefPath = "homology/enumeration_only";
	/** Path for self-defined homology definitions. */
	public final static String convDefPath = "homology/user_def_groups";
	/** protecting is a very special homology. */
	public final static String protectingName = "protecting";


	/**
	 * 
	 * @param homologyName the name of homology.
	 * @param rgID is the ID of the Rgroup.
	 * @return the alias String which
	 *		has to be set to an R-atom.
	 */
	public static String getAliasStr(String homologyName, int rgID) {
		
		// The name is lower-cased for the lookup but the returned alias keeps the caller's case,
		// e.g. "Acyl" with rgID 3 gives "Acyl (R3)".
		boolean conversion = isConvertibleHomology(homologyName.toLowerCase());
		if (conversion) {
			return homologyName + " (R" + rgID + ")";
		} else {
			// An empty alias marks a name that is neither predefined as convertible nor present in
			// the user directory.
			return "";
		}
	}

	/**
	 * 
	 * @param aliasStr the alias string which should contain an enum name.
	 * @return null if the String contains no enum name.
	 */
	public static String aliasToHomology(String aliasStr) {
		if (aliasStr == null) return null;
		// Only the text before the first space is taken as the name, so "acyl (R3)" yields "acyl"
		// while a bare "acyl" yields null.
		int pos = aliasStr.indexOf(' ');
		if (pos < 0) return null;
		String subStr = aliasStr.substring(0, pos);
		if (!isConvertibleHomology(subStr) && !isHandledHomology(subStr)) return null;
		else return subStr;
	}

	/**
	 * 
	 * @param atom the atom.
	 * @return true if the alias of the atom contains an enum name.
	 */
	public static boolean isHomologyRAtom(MolAtom atom) {
		if (atom.getAliasstr() == null)
			return false;
		else
			return aliasToHomology(atom.getAliasstr()) != null;
	}

	/**
	 * 
	 * @param alias the the name of the homology
	 * @return true if the homology is predefined as convertible or found in the user_def_groups folder.
	 */
	public static boolean isConvertibleHomology(String alias) {
		boolean preDef = ArrayTools.foundInArray(convertedHomologies, alias.toLowerCase());
		
		// The directory is scanned once and cached; files added later are not seen during this
		// run.
		if (homologiesInDir == null) {
			getHomologiesInDir();
		}
		
		boolean foundInDir = homologiesInDir != null ? (ArrayTools.foundInArray(homologiesInDir, alias.toLowerCase())) : false;
		
		return (preDef || foundInDir);
	}
	
	private static void getHomologiesInDir() {
		// Setting an empty array first means a missing or unreadable directory is not scanned
		// again on later calls.
		homologiesInDir = new String[0];
		File dir = DotfileUtil.getDotFile(convDefPath);
		if (dir == null) {
			return;
		}
		String files[] = dir.list();
		if (files == null) {
			return;
		}
		Vector<String> names = new Vector<String>();
		for (String f: files) {
			String[] name = f.split("\\.");
			// Only names of the form "name.mrv" with exactly one dot are kept; "a.b.mrv" or
			// "name.MRV" are skipped.
			if (name.length != 2 || !name[1].equals("mrv")) {
				continue;
			}
			// The file name is stored as found, while lookups use the lower-cased alias, so names
			// with capitals never match.
			names.add(name[0]);
		}
		if (names.size() > 0) {
			homologiesInDir = new String[names.size()];
			for (int i = 0; i < names.size(); i++) {
				homologiesInDir[i] = names.get(i);
			}
		}
	}

	/**
	 * 
	 * @param alias the name of the homology
	 * @return true if the homology is a handled one.
	 */
	public static boolean isHandledHomology(String alias) {
		return ArrayTools.foundInArray(handledHomologies, alias.toLowerCase());
	}

	/**
	 * 
	 * @param alias the name of the homology
	 * @return true if the homology is translated to a homology.
	 */
	public static boolean isTranslatedToHomology(String alias) {
		return ArrayTools.foundInArray(translatedToHomology, alias.toLowerCase());
	}

	private static boolean hasRgMolHomology(RgMolecule target) {
		if (hasMolHomology(target.getRoot()))
			return true;
		for (int i = 0; i < target.getRgroupCount(); i++) {
			for (int j = 0; j < target.getRgroupMemberCount(i); j++) {
				if (hasMolHomology(target.getRgroupMember(i, j)))
					return true;
			}
		}
		return false;
	}

	private static boolean hasMolHomology(Molecule target) {
		for (int i = 0; i < target.getAtomCount(); i++) {
			MolAtom atom = target.getAtom(i);
			String alias = atom.getAliasstr();
			// Only pseudo atoms that carry a known alias and were marked for expansion count as
			// homology nodes.
			if (atom.isPseudo() && alias != null
					&&(isHandledHomology(alias) || isConvertibleHomology(alias) || isTranslatedToHomology(alias))
					&& ExpansionUtil.isMarkedAtom(atom)) return true;
		}
		return false;
	}

	public static boolean containsHomology(Molecule target) {
		if (target instanceof RgMolecule)
			return hasRgMolHomology((RgMolecule) target);
		else
			return hasMolHomology(target);
	}
}

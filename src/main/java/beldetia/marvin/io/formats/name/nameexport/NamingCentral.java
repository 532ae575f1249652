package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.util.ArrayList;

/**
 * Drives the name generation: canonicalization, analysis
 * of the parts and the final rewriting of the name.
 */
public class NamingCentral {

  /**
   * All naming runs share this lock because the analysis writes static fields.
   */
  static final Object lock = new Object();
  static TopologyAnalyser topologyAnalyser;

  /**
   * Returns the name of the molecule, or an empty string for an empty molecule.
   */
  String getName(Molecule molecule) throws IUPACNamer.Error {
    // An empty molecule is answered before canonicalization and locking.
    if (molecule.getAtomCount() == 0) {
      return "";
    }
    try {
      molecule = Canonicalizer.canonicalize(molecule, true);
      checkSupport(molecule);
      String result;
      synchronized (lock) { /* the analysis uses static state */
        Part[] parts = analyse(molecule);
        Compound compound = new Compound(parts);
        result = rewrite(compound.getName());
      }
      return result;
    } catch (Throwable t) {
      throw new IUPACNamer.Error("Name generation failed", t);
    }
  }


  /**
   * Throws an UnsupportedError for molecules that cannot be named.
   */
  void checkSupport(Molecule molecule) {
    if (multipleRadicals(molecule)) {
      throw new IUPACNamer.UnsupportedError("Multiple radicals are not supported");
    }
  }

  /** Returns true if more than one atom has radicals. */
  private boolean multipleRadicals(Molecule molecule) {
    boolean found = false;
    // A single atom may have any number of radicals; only a second radical atom is rejected.
    for (int i = molecule.getAtomCount(); --i >= 0;) {
      MolAtom atom = molecule.getAtom(i);
      if (atom.getRadicalCount() > 0) {
        if (found) {
          return true;
        }
        found = true;
      }
    }
    return false;
  }


  static Part[] analyse(Molecule molecule) {
    // The global molecule must be set before parts are built, since the parts compare against it.
    SubmoleculeBuilder.globalMolecule = molecule;
    topologyAnalyser = new TopologyAnalyser(molecule);
    return topologyAnalyser.analyse();
  }

  /** Replaces systematic name fragments with retained ones. */
  String rewrite(String name) {
    // The order matters: the acid, ester and amide forms must be replaced before the shorter
    // "methanal" and "ethanal" would match inside them.
    name = StringUtil.replaceAll(name, "methanoic acid", "formic acid");
    name = StringUtil.replaceAll(name, "ethanoic acid", "acetic acid");
    name = StringUtil.replaceAll(name, "methanoate", "formate");
    name = StringUtil.replaceAll(name, "ethanoate", "acetate");
    name = StringUtil.replaceAll(name, "methanamid", "formamid");
    name = StringUtil.replaceAll(name, "ethanamid", "acetamid");
    name = StringUtil.replaceAll(name, "methanenitrile", "formonitrile");
    name = StringUtil.replaceAll(name, "ethanenitrile", "acetonitrile");
    name = StringUtil.replaceAll(name, "methanehydrazid", "formohydrazid");
    name = StringUtil.replaceAll(name, "ethanehydrazid", "acetohydrazid");
    name = StringUtil.replaceAll(name, "methanal", "formaldehyde");
    name = StringUtil.replaceAll(name, "ethanal", "acetaldehyde");
    name = StringUtil.replaceAll(name, "phenylcarbonyl", "benzoyl");
    name = StringUtil.replaceAll(name, "benzenecarbonyl", "benzoyl");
    name = StringUtil.replaceAll(name, "benzene-1-carbonyl", "benzoyl");
    name = StringUtil.replaceAll(name, "-1,4-oxazine", "-oxazine");
    if (Options.traditionalGroups) {
      name = rewriteTraditional(name);
    }
    // A whole-name retained form takes priority over the rewritten name.
    String traditionalName = RetainedFullName.get(name);
    if (traditionalName != null) {
      return traditionalName;
    }
    return name;
  }


  /** Rewrites that are only needed for "traditional" (non-"preferred") groups. */
  String rewriteTraditional(String name) {
    name = StringUtil.replaceAll(name, "benzene-1,2-dicarboxylate", "phthalate");
    return name;
  }


  /**
   * Run under the lock, since it writes the same static state as getName.
   */
  public static int[] getNumbering(Molecule molecule) {
    synchronized (lock) {
      Part[] parts = analyse(molecule);
      int[] res = new int[molecule.getAtomCount()];
      for (int index = parts.length; --index >= 0;) {
        if (!setAtomNumbering(parts[index], res)) {
          return null;
        }
      }
      return res;
    }
  }

  private static boolean setAtomNumbering(Part anyPart, int[] globalNumbering) {
    // Any part that is not a simple part makes the whole numbering fail with null.
    if (!(anyPart instanceof SimplePart)) {
      return false;
    }
    SimplePart part = (SimplePart) anyPart;
    int[][][] numberings = part.bestNumberings(true);
    if (numberings == null || numberings.length == 0) {
      return false;
    }
    // The first of the best numberings is used.
    int[] numbering = numberings[0][1];
    for (int i = part.getAtomCount(); --i >= 0;) {
      MolAtom atom = part.getAtom(i);

      /* The result is indexed by the atom index in the global molecule. */
      globalNumbering[SubmoleculeBuilder.indexOf(atom)] = numbering[i];
    }

    /* Number the substituent parts too. */
    if (part.modifiers.substituents != null) {
      for (Substituent substituent : (ArrayList<Substituent>) part.modifiers.substituents) {
        setAtomNumbering(substituent.part, globalNumbering);
      }
    }
    return true;
  }

  /**
   * Sets the alias of each atom to its locant.
   * Returns false if the molecule could not be numbered.
   */
  public static boolean numberMolecule(Molecule molecule) {
    int[] numbering = getNumbering(molecule);
    if (numbering == null) {
      return false;
    }
    for (int i = numbering.length; --i >= 0;) {
      // The numbering is indexed by the global atom index, so index i here is the same atom.
      molecule.getAtom(i).setAliasstr(Util.locant(numbering[i]));
    }
    return true;
  }

}

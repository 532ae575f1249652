/*
 * Names a part that is a single ring. recognize yields one result with no descriptor and no
 * numbering. The addMissingNumbering overloads later replace it with candidate numberings, each
 * pair running both ways round the ring from a chosen start atom. Start atoms come from spiro
 * atoms, top-seniority heteroatoms or the modifiers. getName produces a Hantzsch-Widman or
 * retained name for qualifying hetero rings, otherwise "cyclo" plus a chain name or "[n]annulene".
 * namePrefix chooses between a full hetero prefix and heteroatom locants only, based on
 * ignoreHeteroAtoms and printHeteroLocations.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A part consisting of a single ring.
 * <p>
 * The static getName method is also used for naming rings
 * outside this class.
 */
public class Monocycle extends SimplePart {

  Monocycle(Molecule m, int[] atomIndexMap) {
    super(m, atomIndexMap);
  }


  int[][][] recognize() {
    // The null numbering in results[0][1] is what both addMissingNumbering overloads test to
    // decide whether to generate numberings.
    return new int[][][] {{null, null}};
  }


  boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
    int heteros = heteroAtoms.length;
    int total = originalMolecule.getAtomCount();
    // Locants are dropped in three cases: zero or one heteroatom; every atom hetero with matching
    // first and last sorted atno; or two heteroatoms in a three-membered ring. In that last case
    // any numbering puts them at 1 and 2.
    if (heteros <= 1
        || (heteros == total && heteroAtoms[0].atno == heteroAtoms[heteros - 1].atno)
        || (heteros == 2 && total == 3)) {
      /*
       * Locants are omitted when the heteroatom positions
       * cannot be distinguished.
       */
      return false;
    }
    return true;
  }


  void namePrefix(int[] descriptor, int[] numbering, boolean bracket,
                  boolean global, boolean printHeteros, StringBuffer to) {
    HeteroAnalyser analyser = new HeteroAnalyser(this);
    HeteroAnalyser.HeteroAtom[] heteroAtoms = HeteroAnalyser.findSortedHeteroAtoms(originalMolecule, numbering, primes, global);
    if (heteroAtoms.length == 0) {
      return;
    }
    // A ring that is not named by Hantzsch-Widman gets the full replacement prefix from
    // analyser.print, and the locant-only path below is skipped.
    if (printHeteros && !ignoreHeteroAtoms()) {
      to.append(analyser.print(descriptor, numbering));
      return;
    }

    /* Heteroatom locations are printed only for lambda atoms
     * or when the positions are distinguishable. */
    if (!analyser.hasLambda(heteroAtoms) && !printHeteroLocations(heteroAtoms)) {
      return;
    }
    analyser.printHeteroAtomLocations(heteroAtoms, bracket, to);
  }


  String nameDescriptor(int[] descriptor, int[] numbering,
                        boolean saturatedBase, boolean omitSuffix) {
    return nameDescriptor(descriptor, numbering, saturatedBase, omitSuffix, false);
  }


  String nameDescriptor(int[] descriptor, int[] numbering,
           boolean saturatedBase, boolean omitSuffix, boolean asFusedComponent) {
    if (omitSuffix) {
      // With omitSuffix the ring contributes only "cyclo", whatever its atoms.
      return "cyclo";
    }
    int len = originalMolecule.getAtomCount();
    // The ring length is the part's atom count, because the part is exactly the ring; benzo is
    // always false on this path.
    return getName(originalMolecule, numbering, saturatedBase, false, asFusedComponent, len);
  }


  /**
   * Returns the name of a ring of the given length.
   */
  static String getName(Molecule originalMolecule, int[] numbering,
                        boolean saturatedBase, boolean benzo,
                        boolean asFusedComponent, int len) {
    StringBuffer res = new StringBuffer();
    HeteroAnalyser.HeteroAtom[] heteroAtoms = HeteroAnalyser.findSortedHeteroAtoms(originalMolecule, numbering, null);
    boolean isHetero = heteroAtoms != null && heteroAtoms.length > 0;
    int saturation = SaturationAnalyser.saturation(originalMolecule);
    // These are the same tests as ignoreHeteroAtoms, except that the length comes from the len
    // argument rather than the SSSR.
    if (isHetero && len <= 10
        && HeteroAnalyser.hantzschWidmann(originalMolecule)
        && saturation != 3) {
    /*
     * Hantzsch-Widman names, with retained names
     * for some rings with a single heteroatom.
     */
      boolean saturated = saturatedBase && saturation == 1;
      // The prefix is written first. The retained names below return literal strings and discard
      // it.
      HeteroAnalyser.heteroNamePrefix(heteroAtoms, true, res);

      if (saturated) {
        if (heteroAtoms.length == 1) {
          int atno = heteroAtoms[0].atno;
          switch (len) {
            case 5:
              if (atno == 7) {
                return "pyrrolidine";
              }
              break;
            case 6:
              if (atno == 7) {
                return "piperidine";
              }
              break;
          }
        }
        Util.appendRemovingVowel(Chem.saturatedHantzschWidman(len, heteroAtoms), res);
      } else {
        if (heteroAtoms.length == 1) {
          int atno = heteroAtoms[0].atno;
          switch (len) {
            case 5:
              switch (atno) {
                case 7:
                  return "pyrrole";
                case 8:
                  return "furan";
                case 16:
                  return "thiophene";
                case 34:
                  return "selenophene";
                case 52:
                  return "tellurophene";
              }
              break;
            case 6:
              switch (atno) {
                case 7:
                  return "pyridine";
                case 8:
                  return "pyran";
                case 16:
                case 34:
                case 52:
                  // For atno 16, 34 or 52 the name is the hetero prefix already in res joined with
                  // "opyran".
                  Util.appendRemovingVowel("opyran", res);
                  return res.toString();
              }
              break;
          }
        }
        Util.appendRemovingVowel(Chem.unsaturatedHantzschWidman(len, heteroAtoms), res);
      }
      return res.toString();
    }
    // In benzo naming the hetero prefix is added even when the Hantzsch-Widman conditions fail.
    if (benzo && heteroAtoms != null) {
      HeteroAnalyser.heteroNamePrefix(heteroAtoms, true, res);
    }
    // A carbocycle used as a fused component of length 6 becomes "[6]annulene". Any other case
    // becomes "cyclo" plus Chem.carbonChainName, with ending "ine" only for benzo rings of
    // saturation 2 and "ane" otherwise.
    if (asFusedComponent && !isHetero) {
      res.append('[').append(len).append("]annulene");
    } else {
      res.append("cyclo")
               .append(Chem.carbonChainName(len,
               benzo && saturation == 2 ? "ine" : "ane"));
    }
    return res.toString();
  }


  boolean hasRetainedName() {
    return ignoreHeteroAtoms()
            && HeteroAnalyser.hasHeteroAtoms(originalMolecule);
  }


  boolean ignoreHeteroAtoms() {
    return originalMolecule.getSSSR()[0].length <= 10
            && HeteroAnalyser.hantzschWidmann(originalMolecule)
            && SaturationAnalyser.saturation(originalMolecule) != 3;
  }

  boolean needsLocants() {
    // A retained-name ring always needs locants. A hetero ring needs them for any locant; a
    // carbocycle needs them only for two or more.
    if (hasRetainedName()) {
      return true;
    }
    int locants = modifiers.getNumberOfLocants();
    if (HeteroAnalyser.hasHeteroAtoms(originalMolecule)) {
      return locants != 0;
    }
    return locants > 1;
  }

  int[][][] addMissingNumbering(int[][][] results,
          IntVector spiroAtoms, boolean prioritizeSpiro) {
    // Only an untouched recognize result, a single entry with null numbering, gets numberings;
    // anything else is returned as is.
    if (results.length > 1 || results[0][1] != null) {
      return results;
    }
    int[] descriptor = results[0][0];
    int len = originalMolecule.getAtomCount();
    if (prioritizeSpiro) {
      // The spiro-first path supports exactly one spiro atom and yields two numberings.
      if (spiroAtoms.size() != 1) {
        throw new Error("Not handled yet");
      }
      int start = spiroAtoms.get(0);
      int[] numberingLeft = Util.leftRingNumbering(start, len);
      int[] numberingRight = Util.rightRingNumbering(start, len);
      return new int[][][] { {descriptor, numberingLeft}, {descriptor, numberingRight} };
    }
    ArrayList numberings = new ArrayList();
    numberFromHeteroatoms(descriptor, numberings);
    // Spiro atoms serve as starts only when no heteroatom produced a numbering.
    if (numberings.size() == 0 && spiroAtoms != null) {
      /* without heteroatoms, number from the spiro atoms */
      for (int i = 0; i < spiroAtoms.size(); i++) {
        int start = spiroAtoms.get(i);
        int[] numberingLeft = Util.leftRingNumbering(start, len);
        int[] numberingRight = Util.rightRingNumbering(start, len);
        numberings.add(new int[][] {descriptor, numberingLeft});
        numberings.add(new int[][] {descriptor, numberingRight});
      }
    }
    if (numberings.size() == 0) {
      // If no start atom exists, the null-numbering result is returned unchanged.
      return results;
    }
    return Util.intArrayArrayArray(numberings);
  }

  /**
   * When no numbering exists yet, adds the numberings starting
   * from the ending, the suffixes, the multiple bonds or the
   * substituents, in this order of preference.
   */
  int[][][] addMissingNumbering(int[][][] results, Modifiers modifiers) {
    if (results.length > 1 || results[0][1] != null) {
      return results;
    }
    int[] descriptor = results[0][0];
    ArrayList res = new ArrayList();
    // An ending with a set locant takes precedence, and only its two numberings are returned.
    if (modifiers.getEnding() != null
        && modifiers.endingLocant != -1) {
      addNumberingsFrom(modifiers.endingLocant, descriptor, res);
      return Util.intArrayArrayArray(res);
    }
    // Suffix locants and suffix atoms are pooled together, and they outrank multiple bonds and
    // substituents.
    if (modifiers.suffixLocants != null) {
      addNumberingsFrom(modifiers.suffixLocants, descriptor, res);
    }
    if (!modifiers.suffixes.isEmpty()) {
      for (Iterator it = modifiers.suffixes.iterator(); it.hasNext();) {
        Modifiers.Suffix suffix = (Modifiers.Suffix) it.next();
        addNumberingsFrom(suffix.atom, descriptor, res);
      }
    }
    if (res.size() != 0) {
      return Util.intArrayArrayArray(res);
    }
    // Double and triple bonds are pooled and are used only when no suffix gave a start.
    addNumberingsFrom(modifiers.bonds2, descriptor, res);
    addNumberingsFrom(modifiers.bonds3, descriptor, res);
    if (res.size() != 0) {
      return Util.intArrayArrayArray(res);
    }
    addNumberingsFrom(Substituent.getDirectRoots(modifiers.substituents), descriptor, res);
    if (res.size() != 0) {
      return Util.intArrayArrayArray(res);
    }
    return results;
  }

  private void addNumberingsFrom(IntVector starts, int[] descriptor, ArrayList res) {
    addNumberingsFrom(starts.toArray(), descriptor, res);
  }

  private void addNumberingsFrom(int[] starts, int[] descriptor, ArrayList res) {
    if (starts == null) {
      return;
    }
    // The loop walks backwards and skips -1 entries, so n valid starts give 2n candidates.
    for (int i = starts.length; --i >= 0;) {
      if (starts[i] != -1) {
        addNumberingsFrom(starts[i], descriptor, res);
      }
    }
  }

  private void addNumberingsFrom(int start1, int[] descriptor, ArrayList res) {
    int len = originalMolecule.getAtomCount();
    int[] numberingLeft = Util.leftRingNumbering(start1, len);
    int[] numberingRight = Util.rightRingNumbering(start1, len);
    res.add(new int[][] {descriptor, numberingLeft});
    res.add(new int[][] {descriptor, numberingRight});
  }

  /** Adds both ring directions from each heteroatom of the highest seniority. */
  private void numberFromHeteroatoms(int[] descriptor, ArrayList numberings) {
    int len = originalMolecule.getAtomCount();
    int bestSeniority = -1;
    // Carbon atoms are skipped. A higher seniority clears the list, and an equal one adds to it.
    // For example, seniorities 5, 3, 5 leave four numberings, two for each atom of seniority 5.
    for (int start = 0; start < len; start++) {
      MolAtom atom = originalMolecule.getAtom(start);
      int atno = atom.getAtno();
      if (atno == 6) {
        continue;
      }
      int seniority = Chem.seniority(atno);
      if (seniority < bestSeniority) {
        continue;
      } else if (seniority > bestSeniority) {
        bestSeniority = seniority;
        numberings.clear();
      }
      int[] numberingLeft = Util.leftRingNumbering(start, len);
      int[] numberingRight = Util.rightRingNumbering(start, len);
      numberings.add(new int[][] {descriptor, numberingLeft});
      numberings.add(new int[][] {descriptor, numberingRight});
    }
  }


  boolean cyclic() {
    // A single ring is always cyclic.
    return true;
  }


}

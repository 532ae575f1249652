/*
 * Names a part made of one atom. getName counts the atom's radicals and prints a lambda prefix
 * when the bonding number is not standard. It names the part systematically when that prefix is
 * present or when the part is not the whole global molecule. It then calls mononuclearName,
 * telling it whether the global molecule has several fragments. mononuclearName tries, in order,
 * named cations, per-element retained or systematic roots, halide anions, element ions and finally
 * baseName, then appends any suffix from Chem.suffix. SubmoleculeBuilder.globalMolecule must
 * already be set, as NamingCentral.analyse does, before getName runs.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Names parts that consist of a single atom: retained names
 * (like water or ammonia), hydrogen halides and chalcogenides,
 * simple cations and parent hydrides with their suffixes.
 */
public class MonoNuclear extends Part {

  MonoNuclear(Molecule m) {
    super(m);
  }

  private MolAtom atom() {
    // Every query reads atom index 0, so the part is expected to hold its atom at that index.
    return originalMolecule.getAtom(0);
  }

  int getCharge() {
    return atom().getCharge();
  }

  boolean isAminoAcid() {
    return AminoAcid.isAminoAcid(atom());
  }

  String getName() {
    MolAtom atom = atom();
    atom.getAtno();
    // The count comes from Chem.radicalCount; the amino-acid check below overrides it with 1.
    int radicalNum = Chem.radicalCount(atom, true);
    if (AminoAcid.isAminoAcid(atom)) {
      /* Amino acids are always named with a single radical. */
      radicalNum = 1;
    }
    StringBuffer res = new StringBuffer();
    if (Chem.hasNonStandardBondingNumber(atom)) {
      /* lambda convention for the real valence */
      HeteroAnalyser.printLambda(Chem.getRealValence(atom), res);
    }

    /* A lambda prefix requires the systematic name. */
    boolean systematic = false;
    // res is non-empty only when a lambda prefix was printed, giving "<lambda>-<name>".
    if (res.length() > 0) {
      res.append('-');
      systematic = true;
    }

    /* Parts of a larger molecule are named systematically. */
    if (SubmoleculeBuilder.globalMolecule != originalMolecule) {
      systematic = true;
    }
    String name = mononuclearName(atom, radicalNum, atom.getCharge(),
        systematic, SubmoleculeBuilder.globalMolecule.getFragCount() > 1);
    if (res.length() == 0) {
      return name;
    }
    res.append(name);
    return res.toString();
  }


  static String mononuclearName(MolAtom atom, int radicalNum, int charge,
        boolean systematic, boolean multiFragment) {
    int atno = atom.getAtno();
    int column = PeriodicSystem.getColumn(atno);

    /* Common cations are named after the element. */
    if (radicalNum == 0 && charge > 0) {
      if (charge == 1) {
        switch (atno) {
          case 1:
            return "hydrogen";
          case 7: /* ammonium */
            if (multiFragment) {
              return "ammonium";
            }
            break;
          case 11:
            return "sodium";
          case 19:
            return "potassium";
        }
      }
      if (charge == 2 && atno == 20) {
        return "calcium";
      }
    }

    // Any radical or charge forces the systematic path, so a charged atno 8 never returns "water"
    // and gets root "oxidan" instead.
    boolean special = radicalNum != 0 || charge != 0;
    systematic |= special;

    String root = null;
    switch (atno) {
      case 6:
        // The short root "meth" is used only for a radical with charge 0 or +1; the suffix
        // appended at the end completes it.
        root = radicalNum > 0 && charge >= 0 && charge <= 1 ? "meth" : "methane"; break;
      case 7:
        if (!systematic) {
          return "ammonia";
        }
        root = special || atom.getCharge() >= 2 ? "azane" : "amine"; break;
      case 8:
        // A neutral, radical-free atno 8 in a multi-fragment input is "hydrate" even when
        // systematic is true.
        if (multiFragment && radicalNum == 0 && charge == 0) {
          return "hydrate";
        }
        if (systematic) {
          root = "oxidan";
          break;
        }
        return "water";
      case 9:
        if (!systematic) {
          return "hydrogen fluoride";
        } break;
      case 14:
      case 32:
      case 50:
      case 82:
        // Only neutral radicals of these atnos get a root here: the a-prefix minus its last
        // character. Otherwise root stays null and baseName supplies the name later.
        if (radicalNum != 0 && charge == 0) {
          root = Chem.aPrefixForAtom(atno);
          root = root.substring(0, root.length() - 1);
        }
        break;
      case 16:
        if (!systematic) {
          return "hydrogen sulfide";
        } break;
      case 34:
        if (systematic) {
          root = "selan";
          break;
        }
        return "hydrogen selenide";
      case 52:
        if (systematic) {
          root = "tellane";
          break;
        }
        return "hydrogen telluride";
      case 17:
        if (!systematic) {
          return "hydrogen chloride";
        } break;
      case 35:
        if (!systematic) {
          return "hydrogen bromide";
        } break;
      case 53:
        if (!systematic) {
          return "hydrogen iodide";
        } break;
    }

    // Applies only when no root is set yet, the atom is in column 17, and the input is
    // multi-fragment or the charge is negative.
    if (root == null && column == 17 && (multiFragment || charge < 0)) {
      /* halide anion */
      root = Chem.aPrefixForAtom(atno);
      if (root != null) {
        root = root.substring(0, root.length() - 1);
        if (charge == 0) {
          /* a neutral halogen is named as its anion */
          root = "hydro" + root;
          charge = -1;
          // The charge is changed on the atom itself as well as the local variable, so the change
          // persists after this method returns.
          atom.setCharge(-1);
        }
      }
    }

    // Element ions cover any charge above +1, and +1 outside columns 13 to 17. For example, charge
    // 2 gives "<element>(2+) ion", and the substituent form of the element name is used when
    // radicalNum is 1. This path returns without any suffix.
    if (root == null && charge > 0 && (charge > 1 || column < 13 || column > 17)) {
      /* element ion */
      root = MolAtom.nameOf(atno).toLowerCase().intern();
      if (radicalNum == 1) {
        root = Chem.elementNameAsSubstituent(root);
      }
      root = root + "(" + charge + "+) ion";
      return root;
    }
    if (root == null) {
      root = baseName(atom, null, radicalNum == 1, systematic, multiFragment);
    }
    // When Chem.suffix returns null, the root is the whole name. Otherwise the suffix is joined
    // with Util.appendRemovingVowel.
    String suffix = Chem.suffix(atom, atom, true, true);
    if (suffix == null) {
      return root;
    }
    StringBuffer res = new StringBuffer(root);
    Util.appendRemovingVowel(suffix, res);
    return res.toString();
  }

  /**
   * Returns the name of the monatomic hydride, either as systematic
   * (suffixed) or as a substituent.
   */
  static String baseName(MolAtom atom, Modifiers modifiers,
                         boolean substituent, boolean systematic,
                         boolean multiFragment) {
    int atno = atom.getAtno();
    switch (atno) {
      // For these atnos the substituent flag and modifiers have no effect.
      case 6:  return "methane";
      case 8:  return "oxidane";
      case 13: return "alumane";
      case 16: return "sulfane";
      case 34: return "selane";
      case 52: return "tellane";
      case 84: return "polane";
      case 83: return "bismuthane";
      case 49: return "indigane";
      case 7:
        return atom.getCharge() >= 2 ? "azane" : "amine";
      case 116: {
        /* amino acid pseudo-atom */
        String aminoAcidName = AminoAcid.getAminoAcidName(atom);
        // If no amino-acid name is found, control falls through to the check below. Because 116 is
        // above 109, it throws "unknown pseudo-atom #116".
        if (aminoAcidName != null) {
          return substituent
               ? AminoAcid.acylName(atom)
               : aminoAcidName;
        }
        break;
      }
    }

    // Any atno above 109 that is not handled above is rejected with UnsupportedError; 118 gets the
    // message "multicenter".
    if (atno > 109) {
      String msg;
      switch (atno) {
        case 118: msg = "multicenter"; break;
        default: msg = "unknown pseudo-atom #" + atno;
      }
      throw new IUPACNamer.UnsupportedError(msg);
    }

    String root = null;
    int column = PeriodicSystem.getColumn(atno);
    // For columns 13 to 17 the hydride name is the a-prefix plus "ne". A null prefix falls back to
    // the element name.
    if (column >= 13 && column <= 17) {
      /* p-block parent hydrides */
      root = Chem.aPrefixForAtom(atno);
      if (root != null) {
        root = root + "ne";
      }
    }
    if (root == null) {
      root = MolAtom.nameOf(atno).toLowerCase().intern();
      if (substituent) {
        root = Chem.elementNameAsSubstituent(root);
        // When modifiers is null the substituent name is returned without recording the ending.
        if (modifiers != null) {
          modifiers.noPrintedEnding();
        }
      }
    }
    return root;
  }

}

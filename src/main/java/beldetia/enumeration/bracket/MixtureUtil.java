package beldetia.enumeration.bracket;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

/**
 * Handling utilities of mixture-related S-groups.
 */
public class MixtureUtil {

  /**
   * The mixture-related S-group types.
   */
  private static final int[] mixForTypes = new int[] {
          9, 13, 8
  };

  /**
   * Checks whether a given S-group is a relevant mixture-related kind of S-group.
   *
   * @param sg the S-group
   * @return true, if the given S-group is an S-group of relevant mixture-related kind
   */
  public static boolean isMixForSgroup(Sgroup sg) {
    int type = sg.getType();
    return ArrayTools.foundInArray(mixForTypes, type);
  }

  /**
   * Returns the number of the relevant component in the given Sgroup.
   *
   * @param sg The given Sgroup
   * @return the number of the relevant component in a mixture, -1 if the S-group is not a relevant
   * COMPONENT S-group.
   */
  public static int getComponentNum(Sgroup sg) {
    int compNum = -1;
    String s;
    // ordered component whose parent is a mixture S-group
    if (sg.getType() == 13 &&
            sg.isOrderedComponentSgroup() && sg.getParentSgroup() != null &&
            sg.getParentSgroup().getType() == 9) {
      s = sg.getSubscript();
      // The first character of the subscript is skipped before parsing, so only the digits after
      // it are read; a null or unparsable subscript ends in -1.
      String noString = s == null || s.isEmpty() ? null : s.substring(1);

      // Integer.parseInt throws NumberFormatException on null as well, so a missing subscript
      // lands in the catch.
      try {
        compNum = Integer.parseInt(noString);
      } catch (NumberFormatException e) {
        compNum = -1;
      }
    } else {
      compNum = -1;
    }
    return compNum;
  }

  /**
   * Adds the relevant S-group types to the given list. If neededTypes == null, then it creates a new one.
   *
   * @param neededTypes a list of integers which should be filled in
   */
  public static void getRelevantTypes(IntVector neededTypes) {
    // The new list is local to this method and is not returned, so a caller passing null gets
    // nothing back.
    if (neededTypes == null) {
      neededTypes = new IntVector();
    }
    for (int type : mixForTypes) {
      neededTypes.add(type);
    }
  }

  /**
   * Checks whether there are COMPONENT type S-groups in the given molecule.
   *
   * @param q the given molecule
   * @return true, if the molecule had according S-groups
   */
  public static boolean hasComponentSgroup(Molecule q) {
    int nSg = q.getSgroupCount();
    for (int i = 0; i < nSg; i++) {
      Sgroup sg = q.getSgroup(i);
      // Any type 13 S-group counts here, whether or not it is ordered or has a parent of type 9.
      if (sg.getType() == 13) {
        return true;
      }
    }
    return false;
  }

}

package beldetia.enumeration.bracket;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

/**
 * Handling utilities of different polymer attributes.
 */
public class PolymerUtil {


  /**
   * Supported polymer sgroup types.
   */
  private static final int[] polymerSgroupTypes = new int[]{
    11, 5, 15, 4, 3, 2, 7, 6
  };



  /**
   * Not relevant polymer types.
   */
  private static final int[] notNeededBrackets = new int[]{
    4
  };

  /**
   * Get relevant Sgroup types. If neededTypes == null, then it creates a new one.
   *
   * @param neededTypes a list of integers which should be filled in
   */
  public static void getRelevantTypes(IntVector neededTypes) {

    // The new list is local to this method and is not returned, so a caller passing null gets
    // nothing back.
    if (neededTypes == null) {
      neededTypes = new IntVector();
    }
    for (int type : polymerSgroupTypes) {
      // Type 4 is listed as supported but filtered out here, so it is recognised by
      // isPolymerSgroup yet never requested as a relevant type.
      if (!ArrayTools.foundInArray(notNeededBrackets, type)) {
        neededTypes.add(type);
      }
    }
  }

  /**
   * Checks whether the given S-group is relevant in polymer expansion.
   *
   * @param sg the S-group
   * @return true, if the S-group is relevant in polymer expansion
   */
  public static boolean isPolymerSgroup(Sgroup sg) {
    int type = sg.getType();

    boolean typeOK = ArrayTools.foundInArray(polymerSgroupTypes, type);
    // type 2 only counts with subscript "n"
    if (type == 2) {
      // Only type 2 with subscript "n" in any case passes; other subscripts reject the group even
      // though the type is supported.
      if (!"n".equalsIgnoreCase(sg.getSubscript())) {
        return false;
      }
    }

    return typeOK;
  }

  /**
   * Returns the flipping property of the given sgroup.
   *
   * @param sg the given sgroup
   * @return -1 if the sgroup is not a repeating unit sgroup, 0 if it hasn't been flipped, 1 if it
   * has been flipped
   */
  public static int getFlipping(Sgroup sg) {
    if (sg instanceof RepeatingUnitSgroup) {
      RepeatingUnitSgroup rusg = (RepeatingUnitSgroup) sg;
      // Only RepeatingUnitSgroup carries a flip flag; every other class gives -1.
      return rusg.isFlipped() ? 1 : 0;
    }
    return -1;
  }

  /**
   * Checks whether there are polymer type S-groups in the given molecule.
   *
   * @param q the given molecule
   * @return true, if the molecule had according S-groups
   */
  public static boolean hasPolymerSgroup(Molecule q) {
    int nSg = q.getSgroupCount();
    for (int i = 0; i < nSg; i++) {
      if (isPolymerSgroup(q.getSgroup(i))) {
        return true;
      }
    }
    return false;
  }


}

package beldetia.struc.sgroup;

import beldetia.marvin.paint.internal.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for "repeating unit" Sgroups
 *
 */
public class RepeatingUnitSgroup extends Sgroup {

  private static final long serialVersionUID = -3209611525734625009L;
  /**
   * These fields are transient, so default serialization skips them; writeObject and readObject
   * carry them instead.
   */
  private transient boolean flipped = false;
  private transient MolBond[] headCrossingBonds = null;
  private transient MolBond[] tailCrossingBonds = null;

  /**
   * Constructor creates a RepeatingUnitSgroup.
   */
  public RepeatingUnitSgroup(Molecule parent, int type) {
    super(parent, type);
  }

  public RepeatingUnitSgroup(Molecule parent, String connectivity, int type) {
    super(parent, type);
    // 2 = head-to-tail, 1 = head-to-head, 0 = either/unknown
    if (connectivity.startsWith("ht")) {
      setConnectivity(2);
    } else if (connectivity.startsWith("hh")) {
      setConnectivity(1);
    } else if (connectivity.startsWith("eu")) {
      setConnectivity(0);
    }
    if (connectivity.endsWith("f")) {
      setFlipped(true);
    }
  }


  protected RepeatingUnitSgroup(RepeatingUnitSgroup sg, Molecule m, Sgroup psg, int[] atomIndexMap) {
    super(sg, m, psg, atomIndexMap);
    flipped = sg.flipped;
    // Crossing bonds are mapped by their index in the parent molecule;
    // if a bond is not found, the whole array is left null in the clone
    if (sg.getParentMolecule() != null && getParentMolecule() != null) {
      if (sg.headCrossingBonds != null) {
        headCrossingBonds = new MolBond[sg.headCrossingBonds.length];
        for (int i = 0; i < sg.headCrossingBonds.length; i++) {
          MolBond b = sg.headCrossingBonds[i];
          int k = sg.getParentMolecule().indexOf(b);
          if (k == -1) {
            headCrossingBonds = null;
            break;
          }
          headCrossingBonds[i] = getParentMolecule().getBond(k);
        }
      }
      if (sg.tailCrossingBonds != null) {
        tailCrossingBonds = new MolBond[sg.tailCrossingBonds.length];
        for (int i = 0; i < sg.tailCrossingBonds.length; i++) {
          MolBond b = sg.tailCrossingBonds[i];
          int k = sg.getParentMolecule().indexOf(b);
          if (k == -1) {
            tailCrossingBonds = null;
            break;
          }
          tailCrossingBonds[i] = getParentMolecule().getBond(k);
        }
      }
    }
  }

  protected RepeatingUnitSgroup(RepeatingUnitSgroup sg, Molecule m, Sgroup psg) {
    this(sg, m, psg, null);
  }

  /**
   * @see beldetia.struc.Sgroup#cloneSgroup
   */
  @Override
  protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
    return new RepeatingUnitSgroup(this, m, psg, atomIndexMap);
  }

  /**
   * @see beldetia.struc.Sgroup#getSuperscript
   */
  @Override
  public String getSuperscript() {
    String s;
    if (getConnectivity() == 1) {
      s = new String("hh");
    } else if (getConnectivity() == 2) {
      s = new String("ht");
    } else if (getConnectivity() == 0) {
      s = new String("eu");
    } else {
      s = new String("");
    }
    // With connectivity 1 and flipped the result is "hh,f". An unknown connectivity with flipped
    // gives ",f".
    if (isFlipped()) {
      s = s.concat(",f");
    }
    return s;
  }

  /**
   * Checks whether the given label is a single latin letter.
   */
  public static boolean isAcceptableSru(String s) {
    boolean simpleSruLabel = false;
    // Only a single ASCII letter passes: "n" is accepted, while "" and "nm" are not.
    if (s.length() == 1) {
      simpleSruLabel = ((s.charAt(0) >= 'a' && s.charAt(0) <= 'z') ||
              (s.charAt(0) >= 'A' && s.charAt(0) <= 'Z'));
    }
    return simpleSruLabel;
  }

  /**
   * Detects carbon atoms outside the sgroup that are bonded to an included atom and have
   * less than two bonds, and changes their atom type to a star atom.
   * This method runs for a RepeatingUnitSgroup which has an acceptable name (see isAcceptableSru()),
   * or for some specific Sgroup types.
   */
  public void addStarAtoms() {
    if (isAcceptableSru(getSubscript())
            || sgroupType == 11
            || sgroupType == 5
            || sgroupType == 6
            || sgroupType == 15
            || sgroupType == 7) {
      int z = MolAtom.numOf("*");
      int c = MolAtom.numOf("C");
      for (int i = 0; i < getAtomCount(); i++) {
        MolAtom a = getAtom(i);
        for (int j = a.getBondCount() - 1; j >= 0; j--) {
          MolAtom a2 = a.getBond(j).getOtherAtom(a);
          // if the external bond is connected to a terminal carbon, set it to a star atom
          if (this.indexOf(a2) == -1
                  && a2.getBondCount() < 2
                  && a2.getAtno() == c) {
            a2.setAtno(z);
          }
        }
      }
    }
  }

  /**
   * Remove the fake star atoms from the molecule of the Superatom
   */
  public void removeStarAtoms() {
    int z = MolAtom.numOf("*");
    for (int i = getAtomCount() - 1; i >= 0; i--) {
      MolAtom a = getAtom(i);
      for (int j = a.getBondCount() - 1; j >= 0; j--) {
        MolBond b = a.getBond(j);
        MolAtom other = b.getOtherAtom(a);
        // Every star atom bonded to a member becomes carbon, whether or not addStarAtoms created
        // it.
        if (other.getAtno() == z) {
          // replace star with carbon to restore original molecule
          other.setAtno(MolAtom.numOf("C"));
        }
      }
    }
  }


  /**
   * Decide if the given atom is a star atom bonded to an atom of this sgroup.
   * @param atom MolAtom to be checked
   * @return true if this atom is a star atom at the border of the structure
   */
  public boolean isStarAtom(MolAtom atom) {
    int z = MolAtom.numOf("*");
    for (int i = getAtomCount() - 1; i >= 0; i--) {
      MolAtom a = getAtom(i);
      for (int j = a.getBondCount() - 1; j >= 0; j--) {
        MolBond b = a.getBond(j);
        MolAtom other = b.getOtherAtom(a);
        // Atoms are compared by identity, not by equality.
        if (other.getAtno() == z && other == atom) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Find all bonds, that are points to or from outside.
   * @return MolBond[] array containing the crossing bonds
   */
  @Override
  public MolBond[] findCrossingBonds() {
    List vb = new ArrayList();
    for (int i = 0; i < sgroupGraph.getAtomCount(); i++) {
      MolAtom a = sgroupGraph.getAtom(i);
      for (int j = 0; j < a.getEdgeCount(); j++) {
        MolBond b = a.getBond(j);
        MolAtom aa = b.getOtherAtom(a);
        // A bond to an SgroupAtom counts as internal when that atom's superatom sgroup is a
        // descendant of this one.
        if (!sgroupGraph.contains(aa)) {
          if (aa instanceof SgroupAtom) {
            SuperatomSgroup sg = ((SgroupAtom) aa).getSgroup();
            if (!sg.isDescendantOf(this)) {
              vb.add(b);
            }
          } else {
            vb.add(b);
          }
        }
      }
    }
    MolBond[] crossingBonds = new MolBond[vb.size()];
    vb.toArray(crossingBonds);
    return crossingBonds;
  }

  /**
   * Stores the given bond pair as head crossing bonds, or as tail crossing
   * bonds if the head is already set.
   *
   * @param b1 the first bond of the first bracket chain
   * @param b2 the first bond of the second bracket chain
   */
  public void mergeBrackets(MolBond b1, MolBond b2) {
    // Once both pairs are set, further calls change nothing.
    if (headCrossingBonds == null) {
      headCrossingBonds = new MolBond[2];
      headCrossingBonds[0] = b1;
      headCrossingBonds[1] = b2;
    }
    else if (tailCrossingBonds == null) {
      tailCrossingBonds = new MolBond[2];
      tailCrossingBonds[0] = b1;
      tailCrossingBonds[1] = b2;
    }
  }

  private MolBond calcConnectingCrossingBond(boolean flip) {
    MolBond connectingCrossingBond = null;
    if (tailCrossingBonds == null || headCrossingBonds == null) {
      return null;
    }
    switch (getConnectivity()) {
      case 1 :
        // For head-to-head the connecting bond is a head bond, index 1 if flipped and 0 if not.
        // Connectivity 0 or any other value yields null.
        connectingCrossingBond = flip ? headCrossingBonds[1]
                : headCrossingBonds[0];
        break;
      case 2 :
        // Each point is the end of a crossing bond that lies outside the sgroup. The centre c is
        // the mean of the four points; for (0,0), (2,0), (0,2) and (2,2) it is (1,1).
        DPoint3 c = new DPoint3(), headPoint1, headPoint2, tailPoint1, tailPoint2;
        headPoint1 = indexOf(headCrossingBonds[0].getAtom1()) < 0
                ? headCrossingBonds[0].getAtom1().getLocation()
                : headCrossingBonds[0].getAtom2().getLocation();
        headPoint2 = indexOf(headCrossingBonds[1].getAtom1()) < 0
                ? headCrossingBonds[1].getAtom1().getLocation()
                : headCrossingBonds[1].getAtom2().getLocation();
        tailPoint1 = indexOf(tailCrossingBonds[0].getAtom1()) < 0
                ? tailCrossingBonds[0].getAtom1().getLocation()
                : tailCrossingBonds[0].getAtom2().getLocation();
        tailPoint2 = indexOf(tailCrossingBonds[1].getAtom1()) < 0
                ? tailCrossingBonds[1].getAtom1().getLocation()
                : tailCrossingBonds[1].getAtom2().getLocation();
        c.x = (headPoint1.x + headPoint2.x + tailPoint1.x
                + tailPoint2.x) / 4.0;
        c.y = (headPoint1.y + headPoint2.y + tailPoint1.y
                + tailPoint2.y) / 4.0;
        c.z = (headPoint1.z + headPoint2.z + tailPoint1.z
                + tailPoint2.z) / 4.0;
        // The tail bond whose outer point makes the smaller angle with head point 1 about c is
        // taken as nearest. Flip selects the other tail bond.
        int nearest = DrawingUtil.calculateAngle(headPoint1,
                tailPoint1, c) < DrawingUtil.calculateAngle(headPoint1,
                tailPoint2, c) ? 0 : 1;
        int furthest = (nearest == 1) ? 0 : 1;
        connectingCrossingBond = flip ? tailCrossingBonds[furthest]
                : tailCrossingBonds[nearest];
        break;
      case 0 :
        break;
      default:
        break;
    }
    return connectingCrossingBond;
  }

  /**
   * Checks if the given bond is a crossing bond of this sgroup or not.
   *
   * @param b the bond to be checked
   * @return true, if the bond is a crossing bond, false otherwise
   */
  public boolean isCrossingBond(MolBond b) {
    boolean isCrossing = false;
    if (headCrossingBonds != null) {
      // Entries 0 and 1 are read, so every stored array must hold at least two bonds.
      isCrossing |= (headCrossingBonds[0] == b) || (headCrossingBonds[1] == b);
    }
    if (tailCrossingBonds != null) {
      isCrossing |= (tailCrossingBonds[0] == b) || (tailCrossingBonds[1] == b);
    }
    return isCrossing;
  }

  /**
   * Returns the other crossing bond, or null if no crossing bond or theres is only one crossing bond.
   * @param b the crossing bond
   * @return the other crossing bond, or null if unaccessible
   */
  public MolBond getOtherCrossingBond(MolBond b) {
    // Head pairs are searched first, so a bond present in both pairs returns its head partner.
    if (headCrossingBonds != null) {
      if (headCrossingBonds[0] == b) {
        return headCrossingBonds[1];
      }
      if (headCrossingBonds[1] == b) {
        return headCrossingBonds[0];
      }
    }
    if (tailCrossingBonds != null) {
      if (tailCrossingBonds[0] == b) {
        return tailCrossingBonds[1];
      }
      if (tailCrossingBonds[1] == b) {
        return tailCrossingBonds[0];
      }
    }

    return null;
  }

  /**
   * Returns true if this sgroup is flipped (for sgroups with hh or ht connectivity only),
   * and false otherwise.
   *
   * @return true for flipped
   */
  public boolean isFlipped() {
    return flipped;
  }

  /**
   * For sgroups with hh or ht connectivity the flipped flag needs to be set to tell,
   * that the crossing bonds shall be used in the opposite way.
   * @param flipped flipping
   */
  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }

  /**
   * Returns the three bonds (p1,..p3) that represent the connection bond
   * crossing information, if it's known: p1 and p2 are the two head crossing
   * bonds, p3 is the connecting crossing bond (a head crossing bond for hh,
   * a tail crossing bond for ht connectivity, chosen by the bracket orientation
   * and the flip flag).
   *
   * @return a new MolBond[] array which contains three MolBonds (p1,..p3),
   *         or null if head, tail or connecting bond is unknown
   */
  public MolBond[] getBondConnectionInfo() {
    // The result is also null when the connectivity is neither 1 nor 2, because then no connecting
    // bond is chosen.
    MolBond connectingCrossingBond = calcConnectingCrossingBond(flipped);
    if (headCrossingBonds == null || tailCrossingBonds == null ||
            connectingCrossingBond == null) {
      return null;
    }
    MolBond[] cb = new MolBond[3];
    cb[0] = headCrossingBonds[0];
    cb[1] = headCrossingBonds[1];
    cb[2] = connectingCrossingBond;
    return cb;
  }

  /**
   * Gets an array of four bonds (b1..b4) that represent the bond-bond pair
   * correspondence information, if it's known: b1 corresponds to b2 and
   * b3 corresponds to b4. b1 and b3 are the head crossing bonds.
   * For hh connectivity b2 and b4 are head crossing bonds as well (swapped
   * if flipped), for ht connectivity b2 is the connecting tail crossing bond
   * and b4 the other tail crossing bond.
   *
   * @return MolBond[] an array of the crossing bonds in the following order
   *         (b1,b2,b3,b4), or null if unknown
   */
  public MolBond[] getBondCorrespondence() {
    MolBond cb[] = null;
    MolBond connectingCrossingBond = calcConnectingCrossingBond(flipped);
    if (headCrossingBonds == null || tailCrossingBonds == null ||
            connectingCrossingBond == null) {
      return null;
    }
    if (this.getConnectivity() == 1) {
      cb = new MolBond[4];
      cb[0] = headCrossingBonds[0];
      // Unflipped head-to-head maps each head bond to itself; flipped maps head 0 to head 1 and
      // head 1 to head 0.
      cb[1] = flipped ? headCrossingBonds[1] : headCrossingBonds[0];
      cb[2] = headCrossingBonds[1];
      cb[3] = flipped ? headCrossingBonds[0] : headCrossingBonds[1];
    } else if (this.getConnectivity() == 2) {
      cb = new MolBond[4];
      cb[0] = headCrossingBonds[0];
      cb[1] = connectingCrossingBond;
      cb[2] = headCrossingBonds[1];
      // b4 is whichever tail bond was not chosen as the connecting bond.
      cb[3] = connectingCrossingBond == tailCrossingBonds[0] ?
              tailCrossingBonds[1] : tailCrossingBonds[0];
    }
    return cb;
  }

  /**
   * Sets the bond correspondence information, which has the bonds in the following order:
   * (b1,b2,b3,b4) where b1 corresponds to b2, b3 corresponds to b4, b1 corresponds to b3
   * @param b MolBond[]
   */
  public void setBondCorrespondence(MolBond[] b) {
    MolBond connectingCrossingBond = null;
    // Arrays whose length is not 4 are ignored.
    if (b.length == 4) {
      if (headCrossingBonds == null) {
        headCrossingBonds = new MolBond[2];
        headCrossingBonds[0] = b[0];
        headCrossingBonds[1] = b[2];
        connectingCrossingBond = b[1];
        tailCrossingBonds = new MolBond[2];
        tailCrossingBonds[0] = b[1];
        tailCrossingBonds[1] = b[3];
      } else {
        // If the existing heads match positions 0 and 2, the tails come from 1 and 3; if they
        // match 1 and 3, the roles swap. If neither matches, the tails are unchanged and
        // connectingCrossingBond stays null.
        if (headCrossingBonds[0] == b[0] && headCrossingBonds[1] == b[2]) {
          tailCrossingBonds = new MolBond[2];
          tailCrossingBonds[0] = b[1];
          tailCrossingBonds[1] = b[3];
          connectingCrossingBond = b[1];
        } else if (headCrossingBonds[0] == b[1] && headCrossingBonds[1] == b[3]) {
          tailCrossingBonds = new MolBond[2];
          tailCrossingBonds[0] = b[0];
          tailCrossingBonds[1] = b[2];
          connectingCrossingBond = b[0];
        }
      }
      // Connectivity is forced to head-to-tail (2) whenever the tail pair differs from the head
      // pair; otherwise the current connectivity is kept.
      if (!equalsTail(headCrossingBonds)) {
        setConnectivity(2);
      }
      // This runs after connectivity is set and before any tail clearing, because
      // calcConnectingCrossingBond reads both and returns null without tails; flipped is true when
      // the flip-side choice equals the connecting bond taken from the array.
      flipped = (calcConnectingCrossingBond(true) == connectingCrossingBond);
      // When the tails are the same pair as the heads, in either order, they are dropped, leaving
      // only head bonds.
      if (equalsTail(headCrossingBonds)) {
        tailCrossingBonds = null;
      }
    }
  }


  /**
   * Arrays are compared by bond identity with the order ignored. Two nulls are equal, and lengths
   * other than 2 never match.
   */
  public boolean equalsTail(MolBond[] b) {
    if (tailCrossingBonds == null && b == null) {
      return true;
    } else if (tailCrossingBonds == null || b == null) {
      return false;
    }
    if (tailCrossingBonds.length == 2 && b.length == 2) {
      return (tailCrossingBonds[0] == b[0] && tailCrossingBonds[1] == b[1])
              || (tailCrossingBonds[0] == b[1] && tailCrossingBonds[1] == b[0]);
    }
    return false;
  }

  public boolean equalsHead(MolBond[] b) {
    if (headCrossingBonds == null && b == null) {
      return true;
    } else if (headCrossingBonds == null || b == null) {
      return false;
    }
    if (headCrossingBonds.length == 2 && b.length == 2) {
      return (headCrossingBonds[0] == b[0] && headCrossingBonds[1] == b[1])
              || (headCrossingBonds[0] == b[1] && headCrossingBonds[1] == b[0]);
    }
    return false;
  }


  /**
   * Analyse the cross bonds of the given SRU
   *
   * @param crsList a list containing the cross bonds (two head bonds and the connecting bond)
   * @param list    a list containing the extended bridge bonds
   */
  public void addCrossingBonds(ArrayList crsList, ArrayList list) {
    if (list == null) {
      return;
    }
    if (crsList == null) {
      if (list.size() == 4) {
        // extended bond without crossing bonds: nowhere to attach it
      }
      return;
    }
    int n;
    if (crsList.size() == 3) {
      if (headCrossingBonds == null) {
        headCrossingBonds = new MolBond[2];
      }
      // An existing head array is reused and overwritten in place, so any reference obtained
      // earlier from getHeadCrossingBonds sees the new bonds.
      headCrossingBonds[0] = (MolBond) crsList.get(0);
      headCrossingBonds[1] = (MolBond) crsList.get(1);
      if (list != null && list.size() == 4) {
        if (tailCrossingBonds == null) {
          tailCrossingBonds = new MolBond[2];
        }
        n = list.size();
        // Tail 0 is the first list bond that is not a head bond, and tail 1 is the next bond that
        // is neither a head bond nor tail 0. If no such bond exists, that slot keeps its earlier
        // value.
        for (int j = 0; j < n; j++) {
          if (headCrossingBonds[0] != list.get(j) && headCrossingBonds[1] != list.get(j)) {
            tailCrossingBonds[0] = (MolBond) list.get(j);
            break;
          }
        }
        for (int j = 0; j < n; j++) {
          if (headCrossingBonds[0] != list.get(j)
                  && headCrossingBonds[1] != list.get(j)
                  && tailCrossingBonds[0] != list.get(j)) {
            tailCrossingBonds[1] = (MolBond) list.get(j);
            break;
          }
        }
        // flipped is true when the flip-side connecting bond is the third bond of crsList.
        this.flipped = calcConnectingCrossingBond(true) == (MolBond) crsList.get(2);
        if (tailCrossingBonds[1] == null) {
          return;
        }
      }
    }
  }

  /**
   * Returns the 2 bonds that represent the head crossing information, if it's known.
   *
   * @return the head crossing bonds array, or null if no head connection info
   */
  public MolBond[] getHeadCrossingBonds() {
    return headCrossingBonds;
  }

  public void setHeadCrossingBonds(MolBond[] b) {
    // Arrays whose length is not 2 are ignored silently, unlike setTailCrossingBonds, which stores
    // any array.
    if (b == null || b.length == 2) {
      headCrossingBonds = b;
    }
  }

  public MolBond[] getTailCrossingBonds() {
    return tailCrossingBonds;
  }

  public void setTailCrossingBonds(MolBond[] tailCrossingBonds) {
    this.tailCrossingBonds = tailCrossingBonds;
  }

  public void swapHeadTail() {
    // Array references are exchanged without copying, and only when both pairs are set.
    if (headCrossingBonds != null && tailCrossingBonds != null) {
      //swap original crossing bonds
      MolBond[] tmp = headCrossingBonds;
      headCrossingBonds = tailCrossingBonds;
      tailCrossingBonds = tmp;
    }
  }

  //--------------------------------------------------------------------------
  // serializable code
  private void writeObject(ObjectOutputStream oos) throws IOException {
    // version
    oos.writeByte(0);
    // The fields must be written in the same order readObject reads them: version byte, flag, head
    // count and bonds, then tail count and bonds.
    oos.writeBoolean(flipped);
    if (headCrossingBonds == null) {
      oos.writeInt(0);
    } else {
      oos.writeInt(headCrossingBonds.length);
      for (int i = 0; i < headCrossingBonds.length; i++) {
        oos.writeObject(headCrossingBonds[i]);
      }
    }
    if (tailCrossingBonds == null) {
      oos.writeInt(0);
    } else {
      oos.writeInt(tailCrossingBonds.length);
      for (int i = 0; i < tailCrossingBonds.length; i++) {
        oos.writeObject(tailCrossingBonds[i]);
      }
    }
  }

  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
    // version
    int version = ois.readByte();
    // Only version 0 is understood; any higher version byte is rejected.
    if (version > 0) {
      throw new IOException("Cannot deserialize SRU Sgroup with future version (" + version + ")");
    }
    flipped = ois.readBoolean();
    int n = ois.readInt();
    // A count of 0 restores null, so an empty array and a null array both read back as null.
    if (n > 0) {
      headCrossingBonds = new MolBond[n];
      for (int i = 0; i < n; i++) {
        headCrossingBonds[i] = (MolBond) ois.readObject();
      }
    } else {
      headCrossingBonds = null;
    }
    n = ois.readInt();
    if (n > 0) {
      tailCrossingBonds = new MolBond[n];
      for (int i = 0; i < n; i++) {
        tailCrossingBonds[i] = (MolBond) ois.readObject();
      }
    } else {
      tailCrossingBonds = null;
    }
  }

  public boolean containsLadderTypePolymer(){
    // True exactly when both the head pair and the tail pair are known.
    return (headCrossingBonds!=null && tailCrossingBonds!=null);
  }

}

package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Spiro namer for ring trees in which every ring system
 * is attached to the first one.
 */
public class MonoSpiroNamer extends UnbranchedSpiroNamer {

  MonoSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
    super(tree, m);
  }


  /**
   * The first ring system's component is inserted only once, at i == 0, with the first spiro atom;
   * each neighbour is inserted after it with the shared spiro atom.
   */
  void computePartNames() {
    RingSystem someRS = tree.ringSystems[0];
    GeneralSpiroNamer.NameComponent component = nameRingSystem(0, someRS);
    /* Each neighbour of the first ring system is joined to it
     * through the spiro atom at the same index. */
    IntVector neighbours = someRS.connections;
    for (int i = 0; i < neighbours.size(); i++) {
      int ringSystemIndex = neighbours.get(i);
      int outgoingSpiroAtom = someRS.spiroAtoms.get(i);
      if (i == 0) {
        component.addSpiroAtom(outgoingSpiroAtom);
        insertSorted(component);
      }
      component = nameRingSystem(ringSystemIndex,
                  tree.ringSystems[ringSystemIndex]);
      // The neighbour records the same spiro atom as the first ring system, since the two share
      // it.
      component.addSpiroAtom(outgoingSpiroAtom);
      insertSorted(component);
    }
  }

  protected String getFirstPrime(int rank, String rankPrime) {
    // Every component attaches to the first ring system, so no prime is ever printed on the first
    // locant.
    return "";
  }

  int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
    // The first locant always comes from the first spiro atom of the first inserted component,
    // in that component's own numbering, whatever the rank.
    GeneralSpiroNamer.NameComponent first = component(0);
    return first.getNumbering()[first.localSpiroAtoms.get(0)];
  }

  int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
    return numbering[localSpiroAtoms.get(0)];
  }

}

package beldetia.struc;

import beldetia.util.BondClassifier;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The StaticMolecule class implements a ReadableMolecule. It is not designed
 * for interactive editing hence it has a limited set of operations.
 * <br><br>
 * A molecule consist of N atoms and M bonds. A triangular connection table is
 * held in a short array table[N(N-1)/2]. An entry in the table specifies 0 or
 * the bond type (SINGLE, DOUBLE, TRIPLE, NORMALIZED, UNKNOWN), optionally
 * combined with the ring bond flag. table[index(i,j)] == table[index(j,i)].
 * <br><br>
 * In some cases it is necessary to get all the neighbors of a given atom. This
 * is provided by using an additional array. This array holds all the bonds in
 * the following form: nodeEdgeList[a] = [atom2 atom3 ...] if (a,atom2),
 * (a,atom3) ... are bonds in the molecule. In this implementation each bond is
 * described twice: as (i,j) and (j,i).
 */
public class StaticMolecule implements ReadableMolecule, Serializable {

  public static final int MAX_ATOM_COUNT = 255;
  
  public final static byte BOND_SINGLE = 1;
  public final static byte BOND_DOUBLE = 2;
  public final static byte BOND_TRIPLE = 3;
  public final static byte BOND_NORMALIZED = 4;
  public final static byte BOND_UNKNOWN = 5;
  
  public final static byte BOND_RING = 32;

  public final static String[] QUERY_PROPERTY_NAME = new String[] {"v", "H"};

  /**
   * perceive ring bonds
   */
  private boolean ringPerception = false;

  /**
   * The name of the molecule.
   */
  private String name;

  /**
   * The connection table.
   */
  private short[] connectionTable;

  /**
   * List of bonds for this node. If node i is bonded to j and k than
   * nodeEdgeList[i] = {j, k}.
   */
  private short[][] nodeEdgeList;

  /**
   * Number of bonds in this molecule.
   */
  private int bondCount;

  /**
   * Type of atoms.
   */
  private short[] atomType;

  /**
   * extended atom type: atom type, C count, N count, O count, H count and
   * other neighbor count packed into an int
   */
  private int[] extendedAtomType;
  
  /**
   * Atom lists.
   */
  private byte[][] atomLists;

  /**
   * hybridization state of atoms
   */
  private byte[] hybridization;

  /**
   * counting implicit Hs
   */
  private byte[] implicitHCount;

  /**
   * counting explicit Hs
   */
  private byte[] explicitHCount;

  /**
   * valence of atoms
   */
  private byte[] valence;

  /**
   * implicit Hs and valence property in query atoms 
   * 0 - "v", 1 - "H"
   */
  private byte[][] queryProperty;

  /**
   * atom radical
   */
  private byte[] radical;
 
  /**
   * atom charge, null means that the charge is zero for all atoms
   */
  private byte[] charge;

  /**
   * atom mass number, null means that the mass number is zero for all atoms
   */
  private byte[] massno;

  /**
   * atom map ids
   */
  private short[] map;

  /**
   * holds id of the rgroup, -1 for non rgroup atom
   */
  private short[] rgroupId;

  /**
   * holds id of the sgroup, null for non sgroup atom
   */
  private String[] sgroupId;

  private int currentAtom1;
  private int currentAtom2;
  private int currentBondIndex;

  /**
   * Each thread gets its own BondClassifier, so concurrent init calls do not share classifier
   * state.
   */
  private static ThreadLocal bc =  new ThreadLocal() {
    protected synchronized Object initialValue() {
      return new BondClassifier();
    }
  };
  
  private static BondClassifier getBondClassifier() {
    return (BondClassifier)bc.get();
  }

  /**
   * Creates new StaticMolecule
   */
  public StaticMolecule() {
  }

  /**
   * Creates new StaticMolecule having atomCount atoms.
   */
  public StaticMolecule(int atomCount) {
    allocate(atomCount);
  }

  /**
   * Creates a new molecule from a molecule object. Multicenter atoms are
   * skipped.
   * @param m a molecule
   */
  public StaticMolecule(Molecule m) {
    this.name = m.getName();
    int mcaCpount = multicenterAtomCount(m);
    allocate(m.getAtomCount() - mcaCpount);
    init(m);
  }

  /**
   * @param m is the source molecule
   * @param perceiveRings if it is true than ring bonds are marked in the
   *        connection table.
   */
  public StaticMolecule(Molecule m, boolean perceiveRings) {
    this.name = m.getName();
    int mcaCpount = multicenterAtomCount(m);
    allocate(m.getAtomCount() - mcaCpount);
    this.ringPerception = perceiveRings;
    init(m);
  }

  public void addAtom(int index, byte atomicNumber) {
    atomType[index] = atomicNumber;
  }

  /**
   * Adds new bond to the molecule.
   */
  public void addBond(int atom1, int atom2, byte type) {
    connectionTable[index(atom1, atom2)] = type;
    addNeighbour(atom1, atom2);
    addNeighbour(atom2, atom1);
    bondCount++;
  }

  /**
   * Adds new bond to the molecule.
   */
  public void addBond(int atom1, int atom2, int type) {
    connectionTable[index(atom1, atom2)] = (byte)type;
    addNeighbour(atom1, atom2);
    addNeighbour(atom2, atom1);
    bondCount++;
  }
  
  /**
   * The neighbor list grows by one element per call, giving quadratic cost over many bonds on one
   * atom.
   */
  private void addNeighbour(int atom1, int atom2) {
    if (nodeEdgeList[atom1] == null) {
      nodeEdgeList[atom1] = new short[1];
      nodeEdgeList[atom1][0] = (short)atom2;
    } else {
      short[] old = nodeEdgeList[atom1];
      nodeEdgeList[atom1] = new short[old.length + 1];
      for (int i = 0; i < old.length; i++) {
        nodeEdgeList[atom1][i] = old[i];
      }
      nodeEdgeList[atom1][old.length] = (short)atom2;
    }
  }

  /**
   * Transforms the static molecule into a molecule.
   * @return the molecule
   */
  public Molecule toMolecule() {
    Molecule m = new Molecule(null, nodeEdgeList.length, bondCount);
    MolAtom[] ma = new MolAtom[nodeEdgeList.length];
    for (int i = 0; i < nodeEdgeList.length; i++) {
      ma[i] = new MolAtom(getAtomType(i));
      if (map != null && map[i] > 0) {
        ma[i].setAtomMap(map[i]);
      }
      m.add(ma[i]);
    }

    for (int i = 0; i < nodeEdgeList.length; i++) {
      for (int j = 0; j < i; j++) {
        if (getBondOrder(i, j) != 0) {
          m.add(new MolBond(ma[i], ma[j], getBondOrder(i, j)));
        }
      }
    }
    return m;
  }

  public Molecule toMolecule(int[] rgAtoms) {
    if (rgAtoms == null) {
      return toMolecule();
    }
    // One extra atom, number 115, is appended per rgAtoms entry, with R-group id i+1. Each is
    // bonded by a single bond to the atom rgAtoms[i].
    Molecule m = new Molecule(null, nodeEdgeList.length + rgAtoms.length, bondCount);
    MolAtom[] ma = new MolAtom[nodeEdgeList.length + rgAtoms.length];
    for (int i = 0; i < nodeEdgeList.length; i++) {
      m.add(ma[i] = new MolAtom(getAtomType(i)));
    }
    for (int i = 0; i < nodeEdgeList.length; i++) {
      for (int j = 0; j < i; j++) {
        if (getBondOrder(i, j) != 0) {
          m.add(new MolBond(ma[i], ma[j], getBondOrder(i, j)));
        }
      }
    }
    for (int i = 0; i < rgAtoms.length; i++) {
      MolAtom a = new MolAtom(115);
      a.setRgroup(i + 1);
      m.add(a);
      m.add(new MolBond(ma[rgAtoms[i]], a, 1));
    }
    return m;
  }

  public Molecule toColoredMolecule(int[] bondIndexes) {
    Molecule m = new Molecule(null, nodeEdgeList.length, bondCount);
    MolAtom[] ma = new MolAtom[nodeEdgeList.length];
    for (int i = 0; i < nodeEdgeList.length; i++) {
      m.add(ma[i] = new MolAtom(getAtomType(i)));
    }

    // Bonds are emitted once per pair by visiting only j < i.
    for (int i = 0; i < nodeEdgeList.length; i++) {
      for (int j = 0; j < i; j++) {
        if (getBondOrder(i, j) != 0) {
          MolBond b;
          m.add(b = new MolBond(ma[i], ma[j], getBondOrder(i, j)));
          // Bonds listed in bondIndexes, and their two atoms, are given set sequence 2.
          if (bondInArray(i, j, bondIndexes)) {
            b.setSetSeq(2);
            b.getAtom1().setSetSeq(2);
            b.getAtom2().setSetSeq(2);
          }
        }
      }
    }
    return m;
  }

  /**
   * This is a linear scan per bond, comparing both atom orders because bond direction is not
   * fixed.
   */
  private boolean bondInArray(int atom1, int atom2, int[] bondIndexes) {
    for (int i = 0; i < bondIndexes.length; i++) {
      int ba1 = getAtom1(bondIndexes[i]);
      int ba2 = getAtom2(bondIndexes[i]);
      if ((ba1 == atom1 && ba2 == atom2) || (ba1 == atom2 && ba2 == atom1)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the name of the molecule.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   *  Sets the atom type.
   */
  public void setAtomType(int atom, byte type) {
    atomType[atom] = type;
  }

  /**
   * Sets atom map id for the given atom.
   */
  public void setAtomMap(int atomIndex, short mapIndex) {
    map = setProperty(map, atomIndex, mapIndex);
  }

  /**
   * set the ring perception flag for the create bonds method.
   */
  public void setPerceiveRingBonds(boolean ringPerception) {
    this.ringPerception = ringPerception;
  }
  
  /**
   * Generates the extended atom types of this molecule.
   */
  public void generateExtendedAtomType(boolean withHydrogens) {
    extendedAtomType = new int[atomType.length];
    for (int i = 0; i < extendedAtomType.length; i++) {
      extendedAtomType[i] = extendedAtomType(i, withHydrogens);
    }
  }
  
  private int extendedAtomType(int atomIndex, boolean withHydrogens) {
    int CCount = 0;
    int NCount = 0;
    int OCount = 0;
    int HCount = 0;
    int otherCount = 0;
    // An isolated atom may have a null neighbor list, which counts as no neighbors.
    short[] neighs = nodeEdgeList[atomIndex];
    for (int i = 0; neighs != null && i < neighs.length; i++) {
      switch(atomType[neighs[i]]) {
        // Hydrogen neighbors are counted only when requested. Otherwise they add nothing, not even
        // to the other count.
        case 1: 
          if(withHydrogens) {
            HCount++;
          }
          break;
        case 6: CCount++; break;
        case 7: NCount++; break;
        case 8: OCount++; break;
        default: otherCount++; 
      } 
    }
    int eta = atomType[atomIndex];
    // The packing is atom type, then 8 bits for the C count, then 2 bits each for N, O, H and
    // other counts. A count of 4 or more carries into the next field. For example, type 6 with 2 C
    // and 1 O gives ((((6<<8)+2)<<2<<2)+1)<<2<<2 = 98320.
    eta = (eta << 8) + CCount;
    eta = (eta << 2) + NCount;
    eta = (eta << 2) + OCount;
    eta = (eta << 2) + HCount;
    eta = (eta << 2) + otherCount;
    return eta;
  }

  /**
   * Clears the atom map id for the given atom.
   */
  public void clearAtomMap(int atomIndex) {
    // A null map means no atom has a map id, so there is nothing to clear.
    if (map != null) {
      map[atomIndex] = 0;
    }
  }

  /**
   * @param atomIndex is the index of the actual atom
   * @return the atom map id of the given atom. 0 means no atom map id.
   */
  public int getAtomMap(int atomIndex) {
    // A null map means no atom has a map id.
    return map == null ? 0 : map[atomIndex]; 
  }

  public void clear() {
    name = null;
    bondCount = 0;
    connectionTable = null;
    nodeEdgeList = null;
    atomType = null;
    hybridization = null;
  }

  /**
   * Returns the name of the molecule.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the number of atoms.
   */
  public int getAtomCount() {
    return nodeEdgeList.length;
  }

  /**
   * Returns the number of bonds of this molecule.
   */
  public int getBondCount() {
    return bondCount;
  }
  
  /**
   * In this implementation a bondIndex is encoded by an int:
   * (atom1 << 8) + neighbor index of atom2 in the neighbor list of atom1.
   * @return the upper bound of the bond indices, (atomCount << 8) + atomCount
   */
  public int getMaxBondIndex() {
    // Bond indices are not dense: an index is (atom1 << 8) plus the slot of atom2 in atom1's
    // neighbor list. Callers sizing arrays by this bound must allow gaps. With 3 atoms the bound
    // is (3 << 8) + 3 = 771.
    return (nodeEdgeList.length << 8) + nodeEdgeList.length;
  }

  /**
   * @return the first bond's index, -1 if no bond in the molecule
   */
  public int getFirstBondIndex() {
    currentAtom1 = 0;
    currentAtom2 = -1;
    // A bond index is (atom1 << 8) + slot, so the slot must stay below 256. The atom is decoded by
    // >> 8 and the slot by & 0xFF.
    currentBondIndex = findNextBondIndex() ? (currentAtom1 << 8) + currentAtom2 : -1;
    return currentBondIndex;
  }

  /**
   * @return the bond's index of the actual bond or -1 if no further bond
   */
  public int getNextBondIndex() {
    currentBondIndex = findNextBondIndex() ? (currentAtom1 << 8) + currentAtom2 : -1;
    return currentBondIndex;
  }
  
  /**
   * Advances the iteration cursor (currentAtom1, currentAtom2) to the next neighbor slot whose
   * atom index is greater than currentAtom1. It returns false once all atoms are exhausted. A null
   * neighbor list (an atom never given a bond) is treated as empty.
   */
  private boolean findNextBondIndex() {
    while(currentAtom1 < nodeEdgeList.length) {
      currentAtom2++;
      if(nodeEdgeList[currentAtom1] == null || currentAtom2 == nodeEdgeList[currentAtom1].length) {
        currentAtom1++;
        currentAtom2 = -1;
        continue;
      }

      // Each bond is stored in both neighbor lists, so only the (lower, higher) direction is
      // reported. This yields every bond exactly once.
      if(currentAtom1 < nodeEdgeList[currentAtom1][currentAtom2]) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param atom is the index of the atom
   * @return the number of bonds attached to this atom
   */
  public int getNeighborCount(int atom) {
    return nodeEdgeList[atom] == null ? 0 : nodeEdgeList[atom].length;
  }

  /**
   * @param atom     is the index of the atom
   * @param neighborIndex 0..neighborCount-1
   * @return the atomIndex of the neighbor related with the actual atom and the neighborIndex
   */
  public int getNeighbor(int atom, int neighborIndex) {
    return (int)nodeEdgeList[atom][neighborIndex];
  }

  /**
   * Test if two atoms are neighbors.
   */
  public boolean areNeighbors(int atom1, int atom2) {
    return (connectionTable[index(atom1, atom2)] != 0);
  }

  public boolean areConnected(int bondIndex1, int bondIndex2) {
    // This compares the endpoints of two bonds. It is true if they share any atom, including when
    // both indices name the same bond.
    int atom11 = bondIndex1 >> 8;
    int atom12 = getAtom2(bondIndex1);
    int atom21 = bondIndex2 >> 8;
    int atom22 = getAtom2(bondIndex2);
    return (atom11 == atom21 || atom12 == atom21 || atom11 == atom22 ||
            atom12 == atom22);
  }

  /**
   * @param bondIndex labels the bond
   * @return the index of the first atom in bond labeled with the given bondIndex
   */
  public int getAtom1(int bondIndex) {
    return bondIndex >> 8;
  }

  public int getAtom1() {
    return currentAtom1;
  }

  /**
   * @param bondIndex labels the bond
   * @return the index of the second atom in bond labeled with the given bondIndex
   */
  public int getAtom2(int bondIndex) {
    // The low byte is a position in atom1's neighbor list, not an atom index, so it must be looked
    // up to get atom2.
    return nodeEdgeList[bondIndex >> 8][bondIndex & 0xFF];
  }

  public int getAtom2() {
    return nodeEdgeList[currentAtom1][currentAtom2];
  }

  /**
   * @param atom is the index of actual atom
   * @return the atom type (atomic number, a short number)
   */
  public int getAtomType(int atom) {
    return atomType[atom];
  }

  /**
   * @return the extended atom type generated by generateExtendedAtomType
   */
  public int getExtendedAtomType(int atomIndex) {
    return extendedAtomType[atomIndex];
  }

  /**
   * @return true if the extended atom types are equal
   */
  public boolean matchingExtendedAtomType(int atomIndex, int extendedTypeOfOtherAtom) {
    int eta1 = extendedAtomType[atomIndex];
    int eta2 = extendedTypeOfOtherAtom;
    // eta1: <atomType>|<C count>|<N count>|<O count>|<H count>|<others>
    return eta1 == eta2;
  }
  
  /**
   * @param bondIndex labels the bond
   * @return the type of bond labeled with the given bondIndex
   */
  public int getBondType(int bondIndex) {
    return getBondOrder(bondIndex >> 8, getAtom2(bondIndex));
  }

  public int getBondType() {
    return getBondOrder(currentAtom1, getAtom2());
  }
  
  /**
   * @param atom is the index the atom in this static molecule
   * @param atno is the atomic number of the queried atom
   * @return true if atom is in the atomLists of this static molecule, false
   *         otherwise
   */
  public boolean inAtomList(int atom, int atno) {
    byte[] l = atomLists[atom];
    for (int i = 0; i < l.length; i++) {
      if (l[i] == atno) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param atom is the index of actual atom
   * @return the number of H atoms bonded implicitly to this atom.
   */
  public int getImplicitHCount(int atom) {
    return implicitHCount[atom];
  }

  /**
   * Gets the sum of implicit H count on all the atoms
   * @return the implicit H count of the molecule
   */
  public int getImplicitHCount() {
    int ihc = 0;
    for(int a = 0; a<implicitHCount.length; a++) {
      ihc += implicitHCount[a];
    }
    return ihc;
  }
  
  /**
   * @param atom is the index of actual atom
   * @return the number of explicit H atoms bonded to this atom.
   */
  public int getExplicitHCount(int atom) {
    return explicitHCount[atom];
  }

  /**
   * @param atom is the index of actual atom
   * @return the number of H atoms (implicit and explicit) bonded to this atom.
   */
  public int getHCount(int atom) {
    return explicitHCount[atom] + implicitHCount[atom]; 
  }

  /**
   * @param atom is the index of actual atom
   * @return the valence of the queried atom.
   */
  public int getValence(int atom) {
    return valence[atom];
  }

  /**
   * @param atom is the index of actual atom
   * @return the hybridization state of the actual atom
   */
  public int getHybridizationState(int atom) {
    return hybridization[atom];
  }

  /**
   * @param atom is the index of actual atom
   * get the charge of the queried atom, 0 means no charge.
   */
  public int getCharge(int atom) {
    return charge == null ? 0 : charge[atom];
  }

  /**
   * @param atom is the index of actual atom
   * @return the mass number of the queried atom, 0 means average mass.
   */
  public int getMassno(int atom) {
    return massno == null ? 0 : massno[atom];
  }

  /**
   * @param atom is the index of actual atom
   * @return the radical state of the actual atom, 0 means no radical
   */
  public int getRadical(int atom) {
    return radical == null ? 0 : radical[atom];
  }

  public int getBondOrder(int atom1, int atom2) {
    // The low five bits hold the bond type and bit 32 is the ring flag. Masking with 31 strips the
    // ring flag so only 1..5 or 0 is returned.
    return atom1 == atom2 ? 0 : (connectionTable[index(atom1, atom2)] & 31);
  }

  public boolean isRingBond(int atom1, int atom2) {
    return ((connectionTable[index(atom1, atom2)] & BOND_RING) != 0);
  }

  /**
   * Returns query property
   * @param qpName name of the query property "H" or "v"
   */
  public int getQueryProperty(String qpName, int atom) {
    return queryProperty[queryPropertyIndex(qpName)][atom];
  }

  /**
   * @return always zero
   */
  public int getMap(int atom) {
    return 0;
  }

  /**
   * @param atom is the index of actual atom
   * @return the rgroup id of the queried atom, -1 for common atoms.
   */
  public int getRGroupId(int atom) {
    return rgroupId == null ? -1 : rgroupId[atom];
  }

  /**
   * @param atom is the index of actual atom
   * @return the sgroup id of the queried atom, null for common atoms.
   */
  public String getSGroupId(int atom) {
    return sgroupId == null ? null : sgroupId[atom];
  }

  /**
   * Returns -1 for an unknown name, which makes getQueryProperty throw on the array access.
   */
  private int queryPropertyIndex(String qpName) {
    for(int i=0; i<QUERY_PROPERTY_NAME.length; i++) {
      if(QUERY_PROPERTY_NAME[i].equals(qpName)) {
        return i;
      }
    }
    return -1;
  }
  
  
  /**
   * Atoms with atomic number 118 are skipped, so the index ai here lags i once one is seen. The
   * arrays were sized by allocate to the non-118 count. Hybridization is calculated first, and
   * rings are classified before the loop, because both are read per atom below.
   */
  private void init(Molecule m) {
    m.calcHybridization();
    if (ringPerception) {
      getBondClassifier().classify(m);
    }

    int[] keptIndex = new int[m.getAtomCount()];
    for (int i = 0, k = 0; i < m.getAtomCount(); i++) {
      keptIndex[i] = k;
      if (m.getAtom(i).getAtno() != 118) {
        k++;
      }
    }
    int ai = 0;
    for (int i = 0; i < m.getAtomCount(); i++) {
      MolAtom a = m.getAtom(i);
      if ((atomType[ai] = (short)a.getAtno()) != 118) {
        if (atomType[ai] == 110 || atomType[ai] == 238) { // atom list atoms
          atomLists[ai] = new byte[a.getList().length];
          for (int j = 0; j < a.getList().length; j++) {
            atomLists[ai][j] = (byte)a.getList()[j]; 
          }
        }
        if (atomType[ai] == 115 || atomType[ai] == 116) { // 115: r-group atom - 116: s-group atom
          copyRSG(m, i, ai);
        }
        if (a.getAtomMap() > 0) {
          map = setProperty(map, ai, a.getAtomMap());
        }
        hybridization[ai] = (byte)a.getHybridizationState();
        implicitHCount[ai] = (byte)a.getImplicitHcount();
        explicitHCount[ai] = (byte)a.getExplicitHcount();
        massno = setProperty(massno, ai, a.getMassno());
        charge = setProperty(charge, ai, a.getCharge());
        radical = setProperty(radical, ai, a.getRadical());
        valence = setProperty(valence, ai, a.getValence());
        queryProperty[queryPropertyIndex("H")][ai] = (byte)a.getQPropAsInt("H");
        queryProperty[queryPropertyIndex("v")][ai] = (byte)a.getValenceProp();


        nodeEdgeList[ai] = new short[a.getBondCount()];
        int bc = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
          MolBond b = a.getBond(j);
          MolAtom a2 = getOtherAtom(b, a);
          if (a2.getAtno() != 118) { // 118: multicenter atom
            int a2Index = m.indexOf(a2);
            // Neighbor indices are mapped to kept atom indices, and kept neighbors fill the slots
            // in order.
            nodeEdgeList[ai][bc] = (short)keptIndex[a2Index];
            // Each pair is written once, from its higher-indexed end. This avoids writing the same
            // table entry twice.
            if (ai > nodeEdgeList[ai][bc]) {
              connectionTable[index(ai, nodeEdgeList[ai][bc])] =
                      (byte)(getBondType(b) |
                              (ringPerception && getBondClassifier().isRingBond(i, a2Index) ? BOND_RING : 0));
            }
            bc++;
          }
        }
        if (bc < nodeEdgeList[ai].length) {
          short[] all = nodeEdgeList[ai];
          nodeEdgeList[ai] = new short[bc];
          System.arraycopy(all, 0, nodeEdgeList[ai], 0, bc);
        }
        // Every bond is counted at both of its atoms, so the total is halved after the loop.
        bondCount += bc;
        ai++;
      }
    } // atoms
    // This halving depends on each kept bond having been counted from both endpoints.
    bondCount /= 2;
  }

  /**
   * A zero value never allocates the array. The array stays null until some atom has a nonzero
   * value, and the getters read null as 0 for every atom.
   */
  private byte[] setProperty(byte[] propArray, int atomIndex, int propValue) {
    if (propValue == 0) {
      return propArray;
    }
    if (propArray == null) {
      propArray = new byte[nodeEdgeList.length];
    }
    propArray[atomIndex] = (byte)propValue;
    return propArray;
  }

  private short[] setProperty(short[] propArray, int atomIndex, int propValue) {
    if (propValue == 0) {
      return propArray;
    }
    if (propArray == null) {
      propArray = new short[nodeEdgeList.length];
    }
    propArray[atomIndex] = (short)propValue;
    return propArray;
  }

  private void copyRSG(Molecule m, int sourceIndex, int atomIndex) {
    MolAtom a = m.getAtom(sourceIndex);
    int at = a.getAtno();
    if (at == 115) {
      if (rgroupId == null) {
        // This array is sized by the source molecule's atom count, which may exceed the count of
        // kept atoms.
        rgroupId = new short[m.getAtomCount()];
        Arrays.fill(rgroupId, (short)-1);
      }
      rgroupId[atomIndex] = (short)a.getRgroup();
    } else if (at == 116) {
      if (sgroupId == null) {
        sgroupId = new String[m.getAtomCount()];
      }
      sgroupId[atomIndex] = a.getSymbol();
    }
  }

  private MolAtom getOtherAtom(MolBond b, MolAtom a) {
    MolAtom a1 = b.getAtom1();
    return a1.equals(a) ? b.getAtom2() : a1;
  }

  /**
   * This is the triangular index over pairs with i != j, symmetric in its arguments. For example,
   * (3,1) and (1,3) both give 3*2/2+1 = 4. Passing i == j would alias another pair, so callers
   * check for equality first.
   */
  private int index(int i, int j) {
    return i > j ? i * (i - 1) / 2 + j : j * (j - 1) / 2 + i;
  }

  private byte getBondType(MolBond b) {
    byte t = (byte)b.getType();
    // Source bond types outside 1..4 are all stored as BOND_UNKNOWN.
    return t >= 1 && t <= 4 ? t : BOND_UNKNOWN;
  }

  private int multicenterAtomCount(Molecule m) {
    int mcac = 0;
    for (int i = 0; i < m.getAtomCount(); i++) {
      mcac += m.getAtom(i).getAtno() == 118 ? 1 : 0;
    }
    return mcac;
  }

  private void allocate(int atomCount) {
    // There is one slot per unordered atom pair, N(N-1)/2. For example, 4 atoms need 6 slots. Zero
    // atoms gives an empty table.
    connectionTable = new short[atomCount * (atomCount - 1) / 2];
    nodeEdgeList = new short[atomCount][];

    atomType = new short[atomCount];
    atomLists = new byte[atomCount][];
    implicitHCount = new byte[atomCount];
    explicitHCount = new byte[atomCount];
    hybridization = new byte[atomCount];
    valence = new byte[atomCount];
    queryProperty = new byte[QUERY_PROPERTY_NAME.length][atomCount];
  }

  private String bondIndexToString(int bondIndex) {
    int atom1 = bondIndex >> 8;
    int atom2 = bondIndex & 0xFF;
    return new String("(" + atom1 + " - " + nodeEdgeList[atom1][atom2] + ")");
  }

  /**
   * @return null, properties are not stored
   */
  public MPropertyContainer properties() {
    return null;
  }

  public void dump() {
    System.out.println("name = " + name);
    int ac = nodeEdgeList.length;
    for (int i = 0; i < ac; i++) {
      for (int j = 0; j < ac; j++) {
        if (i == j) {
          System.out.print("0 ");
        } else {
          System.out.print(connectionTable[index(i, j)] + " ");
        }
      }
      System.out.println();
    }
    System.out.println();
    System.out.println("bondCount = " + bondCount);
    for (int i = 0; i < ac; i++) {
      for (int j = 0; j < nodeEdgeList[i].length; j++) {
        System.out.print(nodeEdgeList[i][j] + ", ");
      }
      System.out.println();
    }
    System.out.println();
    for (int i = 0; i < ac; i++) {
      System.out.print(atomType[i] + ", ");
    }
  }
}

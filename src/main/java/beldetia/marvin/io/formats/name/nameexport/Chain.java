/*
 * Builds the part of a chemical name that comes from an acyclic chain of atoms. The static create
 * methods first call specialChain. It can turn a lone carbon with one fitting branch into a
 * Suffix, or turn an amine into a SimpleGroup. Otherwise a Chain is constructed, which copies the
 * chain atoms into its own sub-molecule, picks the substituent ending, places each branch by its
 * chain index and may cut off an end carbon taken over by a characteristic group. The shared
 * owners map records which part owns each atom of the complete molecule, and recognize and getName
 * then supply the numberings and the final name.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * An acyclic chain of atoms used as a parent or substituent part of a name.
 */
public class Chain extends SimplePart{
  
  /**
   * Positions of the chain atoms in originalMolecule, in chain order; the main constructor starts
   * them as 0..n-1 and may trim one or both ends.
   */
  int chain[];
  Part branches[];
  
  Molecule completeMolecule;
  /**
   * Index map of the complete molecule, indexed by an atom's index in completeMolecule.
   */
  int[] completeAtomIndexMap;
  MolAtom originalChain[];
  MolBond rootBond; //null if no root branching just a parent atom
  
  static Part create(Molecule m, HashMap owners, int[] atomIndexMap, MolAtom start, MolBond rootBond, MolAtom chain[], Part[] branches, int[] substituentRootGroupRoot) {
    // The complete-molecule flag is rootBond==null, so the carbonyl and carbo-group shortcuts are
    // tried only when the chain hangs from a root bond.
    Part res = specialChain(m, owners, chain, branches, rootBond, rootBond==null);
    if (res == null)
      res = new Chain(m, atomIndexMap, owners, start, rootBond, chain, branches, substituentRootGroupRoot, false);
    res.owners = owners;
    return res;    
  }
  
  static Part create(Molecule m, HashMap owners, int[] atomIndexMap, MolAtom root, MolAtom start, MolAtom chain[], Part[] branches, boolean groupSubstituent) {
    // Here the flag is root==null, and the root bond is looked up from start to root only when
    // start is given.
    Part res = specialChain(m, owners, chain, branches, start==null ? null : (MolBond)start.getEdgeTo(root), root==null);
    if (res != null)
      res.root = root;
    else
      res = new Chain(m, atomIndexMap, owners, root, start, chain, branches, groupSubstituent);    
    res.owners = owners;
    return res;
  }
  
  static Part specialChain(Molecule m, HashMap owners, MolAtom chain[], Part[] branches, MolBond rootBond, boolean completeMolecule) {
    // The suffix shortcut needs a lone carbon with exactly one branch; an Error thrown by the
    // branch's getName is swallowed, which leaves name null and skips the shortcut.
    if (chain.length == 1 && chain[0].getAtno() == 6)
      if (branches != null && branches.length == 1 && !completeMolecule) {
        Part branch = branches[0];
        String name = null;
        try {
          name = branch.getName();
        }catch (Error e) {
        }
        if (name != null) {
          if (name.equals("one")) {
            Part res = new Suffix(m, chain[0], "carbonyl");
            // The owners entry is keyed by the complete-molecule atom behind the chain's single
            // carbon.
            owners.put(SubmoleculeBuilder.originalAtom(chain[0]), res);
            return res;
          } else {
            String carboGroupName;
            if ((carboGroupName=carboGroupName(name)) != null)
              if (!branch.complex()) {
                Part res = new Suffix(m, chain[0], carboGroupName);
                // For a carbo group the owners entry goes to the branch's radical atom, not to the
                // chain carbon.
                owners.put(SubmoleculeBuilder.originalAtom(((CharacteristicGroup)branch).radical), res);
                return res;
              }
          }
        }
      }
    // An amine chain becomes a SimpleGroup rooted at its first atom, with the branches attached as
    // its substituents.
    if (Acyclic.isAmine(chain)) {
      CharacteristicGroup amine = new SimpleGroup(rootBond, chain[0]);
      amine.originalMolecule = m;
      owners.put(SubmoleculeBuilder.originalAtom(chain[0]), amine);
      amine.addSubstituents(branches);
      return amine;
    } else
      return null;
  }

  /**
   * A null result tells specialChain that no carbo-prefixed suffix applies.
   */
  private static String carboGroupName(String name) {
    if (name == "thione")
      return "carbothioyl";
    if (name == "selone")
      return "carboselenoyl";
    if (name == "tellone")
      return "carbotelluroyl";
    if (name == "imine")
      return "carboximidoyl";
    if (name == "hydrazinylidene")
      return "carbohydrazonoyl";
    return null;
  }
  
  /**
   * The molecule itself must be a single unbranched chain; findChain orders its atom indexes from
   * one end to the other.
   */
  Chain(Molecule m) {
    super(m);
    chain = findChain();
  }
  
  private Chain(Molecule m, int[] atomIndexMap, HashMap owners, MolAtom root, MolAtom start, MolAtom[] chain, Part branches[], boolean groupSubstituent) {
    // The root bond is taken from the bond between root and start, or is null when there is no
    // root.
    this(m, atomIndexMap, owners, start, root==null ? null : (MolBond)root.getEdgeTo(start), chain, branches, null, groupSubstituent);
    this.root = root;
  }
  
  private Chain(Molecule m, int[] atomIndexMap, HashMap owners, MolAtom start, MolBond rootBond, MolAtom chain[], Part branches[], int[] substituentRootGroupRoot, boolean groupSubstituent) {
    // The superclass receives a fresh copy of the chain built by molecule(), so this part's atoms
    // are clones, not the caller's.
    super(molecule(chain, m, atomIndexMap));
    this.owners = owners;
    if (atomIndexMap != null) {
      completeAtomIndexMap = atomIndexMap;
      // Entry i maps chain atom i through its index in m; for example, if chain[1] sits at index 5
      // of m, entry 1 is completeAtomIndexMap[5].
      this.atomIndexMap = new int[chain.length];
      for (int i=0; i<chain.length; i++)
        this.atomIndexMap[i] = completeAtomIndexMap[m.indexOf(chain[i])];
    }
    completeMolecule = m;
    originalChain = chain;
    this.chain = new int[chain.length];
    // The identity numbering holds because molecule() adds the copied atoms in chain order.
    for (int i=this.chain.length; --i >= 0; )
      this.chain[i] = i;
    this.branches = branches;
    this.rootBond = rootBond;
    if (start != null) {
      String ending;
      if (rootBond != null) {
        // With a root bond, the ending is indexed by that bond's type.
        modifiers.setRootBond(rootBond, !groupSubstituent);
        ending = Chem.substituentEnding[rootBond.getType()];
      } else {
        // Free valences are standard valence minus valence plus charge; for example, a carbon with
        // valence 3 and no charge gives 4-3+0=1, which selects substituentEnding[1]. Values
        // outside 0..3 leave the ending null.
        int radicalNum = Chem.standardValence(start.getAtno()) - start.getValence() + start.getCharge();
        if (0 <= radicalNum && radicalNum <= 3)
          ending = Chem.substituentEnding[radicalNum];
        else
          ending = null;
      }
      // The ending is placed at start's position in the original chain.
      int loc = Util.indexOf(start, originalChain);
      modifiers.setEnding(loc, ending);
    }
    if (branches != null) {
      IntVector indexes = new IntVector();
      indexes.setSize(branches.length);
      for (int b=branches.length; --b>=0;) {
        // A branch whose root is not on the chain is placed by the chain atom of its root group
        // instead. That index i is stored as -1-i, so position 2 becomes -3.
        int index = Util.indexOf(branches[b].root, originalChain);
        if (index == -1) {
          index = Util.indexOf(m.getAtom(substituentRootGroupRoot[m.indexOf(branches[b].root)]), originalChain);
          if (index != -1)
            index = -1 - index;
        }
        indexes.set(b, index);
      }
      // findSuffixGroup works on a mutable list alongside indexes, and the array is rebuilt from
      // the list afterwards.
      ArrayList branchesList = new ArrayList(Arrays.asList(branches));
      modifiers.findSuffixGroup(m, indexes, branchesList);
      branches = (Part[])(branchesList.toArray(new Part[branchesList.size()]));
      int from=0, to=chain.length;
      // A carbon-eating group rooted at a carbon is handled in one of three ways. A formyl that
      // was not chosen as a suffix is renamed oxo. A group on the first or last chain atom takes
      // that carbon: its root moves to the neighbouring atom, its index is updated and the trim
      // bound moves in.
      for (int j=branches.length; --j >= 0;) {
        Part p = branches[j];
        if (p != null && p instanceof CharacteristicGroup) {
          CharacteristicGroup g = (CharacteristicGroup)p;
          if (g.eatCarbon && g.root.getAtno() == 6)
            if (g.prefixName == "formyl" && !modifiers.isSuffix(g))
              g.prefixName = "oxo";
            else if (g.root == chain[0]) {
              from = 1;
              g.root = chain[1];
              g.eatCarbon = false;
              indexes.set(j, Util.indexOf(g.root, originalChain));
            } else if (g.root == chain[chain.length-1]) {
              to = chain.length - 1;
              g.root = chain[to-1];
              g.eatCarbon = false;
              indexes.set(j, Util.indexOf(g.root, originalChain));
            }
        }
      }
      
      // The kept range is [from, to). For example, a 3-atom chain with both ends taken gives
      // from=1, to=2 and newChain {1}; with one atom left the substituents get no locants.
      if (from != 0 || to != chain.length) {
        int[] newChain = new int[to - from];
        System.arraycopy(this.chain, from, newChain, 0, to - from);
        this.chain = newChain;
        if (to-from == 1)
          indexes = null;
      }
      
      modifiers.addSubstituents(indexes == null ? null : indexes.toArray(), branches);
    }
    // Replaces the caller's atoms with the sub-molecule copies and maps start to its copy.
    // originalChain is the same array, so it holds the copies from here on.
    for (int k=0; k<chain.length; k++) {
      MolAtom newAtom = originalMolecule.getAtom(k);
      if (start == chain[k])
        start = newAtom;
      chain[k] = newAtom;
    }
    // Runs after the copy step, since getSingleMetalAtom reads originalMolecule.
    handleHydrido();
    radical = start;
  }
  
  int length() {
    return chain.length;
  }
  
  /**
   * Returns the atom only for a one-atom chain whose periodic column is 3 through 12; otherwise it
   * returns null.
   */
  private MolAtom getSingleMetalAtom() {
    if (chain.length != 1)
      return null;
    else {
      MolAtom a = originalMolecule.getAtom(0);
      int group = MolAtom.getColumn(a.getAtno());
      if (3 <= group && group <= 12)
        return a;
      else
        return null;
    }
  }
  
  private void handleHydrido() {
    MolAtom a = getSingleMetalAtom();
    if (a == null)
      return;
    a = SubmoleculeBuilder.originalAtom(a);
    // Adds one "hydrido" prefix for each hydrogen counted on the complete-molecule atom; for
    // example, two hydrogens give two prefixes.
    for (int i=Chem.getHCount(a); --i >= 0;)
      modifiers.addPrefix("hydrido");
  }

  @Override
  int getSeniorityClass() {
    MolAtom a = getSingleMetalAtom();
    if (a != null)
      return 0;
    else
      return super.getSeniorityClass();
  }
  
  /**
   * Clones each atom, links each clone to the source atom as parent and original, and bonds
   * consecutive clones with the flags of the source bond. Consecutive chain atoms must therefore
   * be bonded in m.
   */
  static Molecule molecule(MolAtom chain[], Molecule m, int[] atomIndexMap) {
    Molecule res = new Molecule();
    for (int i=0; i<chain.length; i++) {
      MolAtom a = (MolAtom)chain[i].clone();
      SubmoleculeBuilder.setParentAtom(a, chain[i]);
      SubmoleculeBuilder.setOriginalAtom(a, chain[i]);
      res.add(a);
      if (i>0) {
        MolBond b = (MolBond)chain[i-1].getEdgeTo(chain[i]);
        res.add(new MolBond(res.getAtom(i-1), a, b.getFlags()));
      }
    }
    return res;
  }
  
  @Override
  boolean needsLocants() {
    // A single atom never needs locants, and more than two atoms or two different elements always
    // do.
    if (chain.length == 1)
      return false;
    else if (chain.length > 2)
      return true;
    else if (originalChain[0].getAtno() != originalChain[1].getAtno())
      return true;
    else if (!Options.strictLocants && isAceticAcid())
      return false;
    else {
      // For two like atoms, a "yl" ending fixes the numbering. Two substituents on two atoms that
      // have no hydrogens leave no choice, so they need no locants; otherwise 1 substituent with a
      // fixed numbering, or 2 without, require locants.
      int numSubstituents = modifiers.getNumberOfSubstituents();
      String ending = modifiers.getEnding();
      boolean fixedNumbering = ending != null && ending.startsWith("yl");
      if (numSubstituents == 2 && !fixedNumbering && 
          Chem.getHCount(SubmoleculeBuilder.originalAtom(originalChain[0])) == 0 && 
          Chem.getHCount(SubmoleculeBuilder.originalAtom(originalChain[1])) == 0)
        return false;
      else
        if (numSubstituents >= (fixedNumbering ? 1 : 2))
          return true;
        else
          return false;
    }
  }
    
  /**
   * Walks from atom 0 to one end, moves the collected indexes to the back of the array, then walks
   * from atom 0 the other way, filling from the front. For example, A-B-C with B at index 0 first
   * gives [B,C], then [_,B,C], then [A,B,C]. A cycle or a branch leaves a dead end or unfilled
   * slots and throws Error.
   */
  int[] findChain() {
    int len = originalMolecule.getAtomCount();
    int chain[] = new int[len];
    if(len == 1)
      return chain;
    boolean visited[] = new boolean[len];
    {
      int startIndex = 0;
      MolAtom middle = originalMolecule.getAtom(startIndex);
      int rank = 0;
      chain[rank++] = startIndex;
      visited[startIndex] = true;
      MolAtom atom = middle;
      outer:
      while (true) {
        if (rank == 1 || atom.getBondCount() > 1) {
          for(int i=atom.getBondCount(); --i >= 0;) {
            MolAtom next = (MolAtom)atom.getLigand(i);
            int index = originalMolecule.indexOf(next);
            if (!visited[index]) {
              atom = next;
              visited[index] = true;
              chain[rank++] = index;
              continue outer;
            }
          }
          throw new Error("Not a chain");
        } else {
          System.arraycopy(chain, 0, chain, originalMolecule.getAtomCount() - rank, rank);
          rank = originalMolecule.getAtomCount() - rank;
          MolAtom cur = middle;
          inner:
          while (cur.getBondCount() > 1) {
            for(int i=cur.getBondCount(); --i >= 0;) {
              MolAtom next = (MolAtom)cur.getLigand(i);
              int index = originalMolecule.indexOf(next);
              if (!visited[index]) {
                cur = next;
                visited[index] = true;
                chain[--rank] = index;
                continue inner;
              }
            }
            throw new Error("Not a chain");
          }
          if (rank != 0)
            throw new Error("Not a chain");
          break;
        }
      }
    }
    return chain;
  }

  @Override
  int[][][] recognize() {
    // Arrays span completeMolecule, so atoms not in the trimmed chain keep 0. For example, chain
    // {0,1,2} gives numbering1 {1,2,3} and numbering2 {3,2,1}.
    int len = completeMolecule.getAtomCount();
    int[] numbering1 = new int[len];
    int[] numbering2 = new int[len];
    
    for (int i=chain.length; --i >= 0;) {
      numbering1[chain[i]] = i+1; //Numbering from 1
      numbering2[chain[i]] = chain.length-i; //Numbering from 1 in opposite order in case of ties
    }
    return new int[][][] {
      new int[][] {null,numbering1},
      new int[][] {null,numbering2},
    };
  }  

  @Override
  boolean ignoreHeteroAtoms() {
    if (chain.length == 1)
      return true;
    if (isHydrazineFamily())
      return true;
    return false;
  }

  @Override
  boolean ignoreBonds() {
    if (isHydrazineFamily())
      return true;
    return false;
  }  

  /**
   * Once a one-atom chain is named with a "yl" ending, it stays named as a substituent on later
   * calls, even if the ending changes.
   */
  private boolean isMonoRadical = false;  

  @Override
  String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
    // Two-nitrogen chains get fixed names chosen from the recorded double and triple bonds, before
    // any other naming rule applies.
    if (isHydrazine())
      return "hydrazine";
    if (isDiazene())
      return "diazene";
    if (isDiazyne())
      return "diazyne";
    
    if (chain.length == 1) {
      MolAtom a = originalMolecule.getAtom(chain[0]);
      boolean substituent = false;
      if (modifiers.getEnding() == "yl" || isMonoRadical) {
        substituent = true;
        isMonoRadical = true;
      }
      return MonoNuclear.baseName(a, modifiers, substituent, true, false);
    } else
      return omitSuffix ? "" : Chem.carbonChainName(chain.length);
  }
  
  /**
   * Pairs of generated ending and retained replacement, read at even and odd indexes.
   */
  static final String[] retainedNames = {
    "silanyl", "silyl", //silicon
    "silanylium", "silylium", 
    "germanyl", "germyl",
    "plumbanyl", "plumbyl",
    "stannanyl", "stannyl",  
  };

  @Override
  String getName() {
    String res = super.getName();
    // For one-atom chains only the first matching ending is replaced; for example,
    // "trimethylsilanyl" becomes "trimethylsilyl".
    if (chain.length == 1)
      for (int i=0; i < retainedNames.length; i+=2) {
        String root = retainedNames[i];
        if (res.endsWith(root))
          return res.substring(0, res.length()-root.length()) + retainedNames[i+1];
      }
    if (res.equals("ethanedial"))
      return "oxaldehyde";

    if (res.equals("2-methylpropan-2-yl"))
      return "tert-butyl";

    if (Options.traditionalGroups) {
      if (res.equals("propan-2-yl"))
        return "isopropyl";
      if (res.equals("butan-2-yl"))
        return "sec-butyl";
    }
    
    //Retained name for phenylmethyl
    if (res.equals("phenylmethyl")) {
      // Plain benzyl is marked as not complex; the parenthesised substituted form below is not.
      notComplex = true;
      return "benzyl";
    }
    if (res.endsWith(")phenylmethyl"))
      return res.substring(0, res.length()-"phenylmethyl".length()) + "benzyl";
    return res;
  }
  
  @Override
  boolean isMethane() {
    return originalChain.length == 1 && originalChain[0].getAtno() == 6;
  }
  
  /**
   * True only for two carbons with exactly one suffix group whose prefix name is "carboxy".
   */
  boolean isAceticAcid() {
    if (originalChain.length != 2)
      return false;
    if (originalChain[0].getAtno() == 6 && originalChain[1].getAtno() == 6)
      if (modifiers.suffixGroups == null || modifiers.suffixGroups.size() != 1)
        return false;
      else
        return "carboxy".equals(modifiers.suffixGroup(0).prefixName);
    else
      return false;
  }
  
  @Override
  boolean isAminoAcid() {
    return originalChain.length==1 && AminoAcid.isAminoAcid(originalChain[0]);
  }
  /**
   * Two nitrogens. hydrazine, diazene and diazyne are told apart by whether bonds2 or bonds3 in
   * the modifiers are empty.
   */
  boolean isHydrazineFamily() {
    return originalChain.length==2 && originalChain[0].getAtno() == 7 && originalChain[1].getAtno() == 7;
  }
  boolean isHydrazine() {
    return isHydrazineFamily() && modifiers.bonds2.size()==0 && modifiers.bonds3.size() == 0;
  }
  boolean isDiazene() {
    return isHydrazineFamily() && modifiers.bonds2.size()>0;
  }
  boolean isDiazyne() {
    return isHydrazineFamily() && modifiers.bonds3.size()>0;
  }
}

/*
 * Ranks a candidate chain against the current principal chain by a fixed cascade of tests and
 * returns the first nonzero difference. The tests run in this order: sameness, suffix seniority,
 * senior heteroatom count, length, senior skeletal atoms, counts of multiple and double bonds,
 * heteroatom positions, radical position, bond positions, then substituent count and positions. In
 * the count tests, a higher count in the principal chain gives a positive result. A separate
 * overload compares two Chain parts by their substituents in alphabetical order.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.util.IntVector;

abstract class ChainComparator {
  /**
   * Without an Acyclic, the suffix, radical and substituted-atom tests are skipped.
   */
  static int compare(MolAtom chain1[], MolAtom chain2[]) {
    return compare(chain1, chain1.length, chain2, null);
  }
  
  static int compare(MolAtom chain[], int len, MolAtom principalChain[], Acyclic acyclic) {
    // The same atom objects in the same order return 1, not 0.
    if (len == principalChain.length) {
      int i = len;
      while (true) {
        if (--i < 0)
          break;
        else if (chain[i] != principalChain[i])
          break;
      }
      if (i <0)
        return 1; // Same chain
    }
    {//Seniority of suffixes
      int diff;
      // chainSeniority yields a pair. The first entries are compared as new minus old, the second
      // as old minus new.
      if (acyclic != null) {
        int[] seniorityOld = acyclic.chainSeniority(principalChain, principalChain.length);
        int[] seniorityNew = acyclic.chainSeniority(chain, len);
        diff=seniorityNew[0]-seniorityOld[0];
        if (diff!=0)
          return diff;
        diff=seniorityOld[1]-seniorityNew[1];
        if (diff!=0)
          return diff;
      }
    }
    int heteroOld = 0;
    int heteroNew = 0;
    {
      // All of principalChain is counted, but only the first len atoms of the candidate are.
      int i = principalChain.length;
      while (--i >= 0)
        if (isSeniorHeteroAtom(principalChain[i]))
          ++heteroOld;
      int diff;
      int j = len;
      while (--j >= 0)
        if (isSeniorHeteroAtom(chain[j]))
          ++heteroNew;
      if ((diff=heteroOld - heteroNew) != 0)
        return diff;
    }
    {//Chain length
      // Past this test len equals principalChain.length, so the later loops can index both arrays
      // with either bound.
      int diff=principalChain.length - len;
      if(diff!=0)
        return diff;
    }
    {//Seniority of skeletal atoms
      // Each result is {highest parent seniority, number of atoms holding it}, compared in that
      // order.
      int[] seniorAtomsNew = seniorAtoms(chain, len);
      int[] seniorAtomsOld = seniorAtoms(principalChain, len);
      int diff;
      if ((diff = seniorAtomsOld[0]-seniorAtomsNew[0]) != 0)
        return diff;
      if ((diff = seniorAtomsOld[1]-seniorAtomsNew[1]) != 0)
        return diff;
    }
    int unsatBondsNew = 0;
    int unsatBondsOld = 0;
    int doubleBondsNew = 0;
    int doubleBondsOld = 0;
    {//Multibonds
      int k = principalChain.length;
      // The bond between positions k-1 and k counts as unsaturated when its type is not 1, and as
      // double when its type is 2.
      while (--k >= 1) {
        if (((MolBond)principalChain[k-1].getEdgeTo(principalChain[k])).getType() != 1)
          ++unsatBondsOld;
        if (((MolBond)chain[k-1].getEdgeTo(chain[k])).getType() != 1)
          ++unsatBondsNew;
      }
      int diff;
      if ((diff=unsatBondsOld - unsatBondsNew) != 0)
        return diff;
      int l = principalChain.length;
      while (--l >= 1) {
        if (((MolBond)principalChain[l-1].getEdgeTo(principalChain[l])).getType() == 2)
          ++doubleBondsOld;
        if (((MolBond)chain[l-1].getEdgeTo(chain[l])).getType() == 2)
          ++doubleBondsNew;
      }
      if ((diff=doubleBondsOld - doubleBondsNew) != 0)
        return diff;
    }
    {//Heteroatom positions
      int[] heteroPosOld = new int[heteroOld];
      int[] heteroPosNew = new int[heteroNew];
      int o = 0;
      int n = 0;
      int p = len;
      // Positions are collected in descending order and compared by Util.setComparison, with the
      // candidate first.
      while(--p >= 0) {
        if(isSeniorHeteroAtom(principalChain[p]))
          heteroPosOld[o++] = p;
        if(isSeniorHeteroAtom(chain[p]))
          heteroPosNew[n++] = p;
      }
      int diff; 
      if ((diff=Util.setComparison(heteroPosNew, heteroPosOld)) != 0)
        return diff;
      
      // A radical nearer the start of the candidate gives a negative difference.
      if (acyclic != null && acyclic.radical != null) {
        int radicalOld = Util.indexOf(acyclic.radical, principalChain);
        int radicalNew = Util.indexOf(acyclic.radical, chain);
        if ((diff=radicalNew-radicalOld) != 0)
          return diff;
      }
    }
    {//Multibond positions
      int[] unsatPosOld = new int[unsatBondsOld];
      int[] unsatPosNew = new int[unsatBondsNew];
      int uo = 0;
      int un = 0;
      int q = principalChain.length;
      while (--q >= 1) {
        if (((MolBond)principalChain[q-1].getEdgeTo(principalChain[q])).getType() != 1)
          unsatPosOld[uo++] = q;
        if (((MolBond)chain[q-1].getEdgeTo(chain[q])).getType() != 1)
          unsatPosNew[un++] = q;
      }
      int diff;
      if ((diff=Util.setComparison(unsatPosNew, unsatPosOld)) != 0)
        return diff;
      int[] doublePosOld = new int[doubleBondsOld];
      int[] doublePosNew = new int[doubleBondsNew];
      int dpo = 0;
      int dpn = 0;
      int r = principalChain.length;
      while (--r >= 1) {
        if (((MolBond)principalChain[r-1].getEdgeTo(principalChain[r])).getType() == 2)
          doublePosOld[dpo++] = r;
        if (((MolBond)chain[r-1].getEdgeTo(chain[r])).getType() == 2)
          doublePosNew[dpn++] = r;
      }
      if ((diff=Util.setComparison(doublePosNew, doublePosOld)) != 0)
        return diff;
    }
    //Substituents
    IntVector positionsNew = new IntVector(len); 
    IntVector positionsOld = new IntVector(len);
    // Positions whose complete-molecule index is listed in acyclic.substituted count as
    // substituted.
    if (acyclic != null && acyclic.substituted != null) {
      int s = len;
      while (--s >= 0) {
        if (Util.indexOf(acyclic.m.indexOf(principalChain[s]), acyclic.substituted)!=-1)
          positionsOld.add(s);
        if (Util.indexOf(acyclic.m.indexOf(chain[s]), acyclic.substituted)!=-1)
          positionsNew.add(s);
      }
    }
    // Interior atoms with more than two edges and end atoms with more than one edge are also
    // added. A position can therefore appear twice.
    int s = len-1;
    while (--s >= 1) {
      if (principalChain[s].getEdgeCount()>2)
        positionsOld.add(s);
      if (chain[s].getEdgeCount() > 2)
        positionsNew.add(s);
    }
    if (principalChain[0].getEdgeCount()>1)
      positionsOld.add(0);
    if (principalChain[len-1].getEdgeCount()>1)
      positionsOld.add(len-1);
    if (chain[0].getEdgeCount()>1)
      positionsNew.add(0);
    if (chain[len-1].getEdgeCount() > 1)
      positionsNew.add(len-1);
    // More substituent positions in the principal chain give a positive result.
    int diff = positionsOld.size() - positionsNew.size();
    if (diff != 0)
      return diff;
    if ((diff=Util.setComparison(positionsNew.toArray(), positionsOld.toArray())) != 0)
      return diff;
    return 0;
  }
  
  static int compare(Chain c1, Chain c2) {
    // Compares the substituent lists of the two chains in alphabetical order through
    // Util.alphabeticalPointToPointComparison.
    return Util.alphabeticalPointToPointComparison(c1.modifiers.getSubstituents(), c2.modifiers.getSubstituents());
  }
  
  static boolean isSeniorHeteroAtom(MolAtom atom) {
    // An atom is a senior heteroatom when its parent seniority is above zero.
    return Chem.parentSeniority(atom.getAtno()) > 0;
  }
  
  /**
   * The array is filled from the end. For seniorities {0,3,3,1}, the pair goes [1,1], [3,1],
   * [3,2], and the 0 is skipped. If every atom has seniority 0, the count equals len.
   */
  static int[] seniorAtoms(MolAtom[] chain, int len) {
    int[] seniority = new int[2];
    for (int i=len; --i >= 0;) {
      int s = Chem.parentSeniority(chain[i].getAtno());
      if (s == seniority[0])
        ++seniority[1];
      else if (s > seniority[0]) {
        seniority[0] = s;
        seniority[1] = 1;
      }
    }
    return seniority;
  }
}

/*
 * Holds one substructure match of a dictionary group, where map[i] is the local atom matched by
 * query atom i. It copies query aliases onto the matched atoms as extra labels, counts neighbours
 * outside the match, records which part owns the matched atoms and collects them as original
 * atoms. Query atoms with atomic number 112 are skipped when owners are recorded or atoms are
 * collected.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

class GroupMatch
{
  GroupDictionary.Structure group;
  int[] map;
  ArrayList substituentRoots;  
  
  GroupMatch(GroupDictionary.Structure group, int[] map, 
    ArrayList substituentRoots)
  {
    this.group = group;
    this.map = map;
    this.substituentRoots = substituentRoots;
  }

  /**
   * Each matched atom, both local and global, takes the query atom's alias as its extra label, or
   * has its label cleared when the alias is null. For a urea suffix with exactly one outside
   * neighbour, every label is set to the empty string instead.
   */
  void setSpecialLocants(Acyclic acyclic, CharacteristicGroup g)
  {
    Molecule m = acyclic.m;
    Molecule query = group.query;    
    boolean noLocants = group.suffixName != null && group.suffixName.endsWith("urea")
      && nbSubstituents(acyclic) == 1;    
     
    int i = map.length;    
    while (--i >= 0)
    {
      int atom = map[i];
      MolAtom localMatched = m.getAtom(atom);
      MolAtom queryAtom = query.getAtom(i);
      MolAtom matched = acyclic.global(localMatched);
      String locant = noLocants? "" : queryAtom.getAliasstr();      
      if (locant == null)
      {
        localMatched.clearExtraLabel();
        matched.clearExtraLabel();
        continue;
      }      
      localMatched.setExtraLabel(locant);
      matched.setExtraLabel(locant);
    }          
  }    
  
  /**
   * Counts bonds from matched atoms to atoms outside map, so a neighbour bonded to two matched
   * atoms counts twice. Neighbours are read from the global atom and mapped back to local atoms
   * where possible.
   */
  private int nbSubstituents(Acyclic acyclic)
  {
    Molecule m = acyclic.m;
    int res = 0;
    int i = map.length;
    while (--i >= 0)
    {
      int atom = map[i];
      MolAtom localMatched = m.getAtom(atom);
      MolAtom matched = acyclic.global(localMatched);
      for (int j = matched.getEdgeCount(); --j >= 0; )
      {
        MolAtom n = (MolAtom)matched.getLigand(j);
        MolAtom neighbour = SubmoleculeBuilder.localAtom(n, m);
        if (neighbour == null)
          neighbour = n;
        int index = m.indexOf(neighbour);
        if (Util.indexOf(index, map) == -1)
          res++;
      }
    }
    return res;
  }    
  
  /**
   * Matched atoms for query atoms with atomic number 112 get no owner entry.
   */
  void setOwners(Molecule m, HashMap atomOwner, Part res)
  {    
    Molecule query = group.query;
    int i = map.length;
    while (--i >= 0)
    {
      MolAtom queryAtom = query.getAtom(i);
      if (queryAtom.getAtno() == 112)
        continue;
      int atom = map[i];
      MolAtom localMatched = m.getAtom(atom);
      atomOwner.put(SubmoleculeBuilder.originalAtom(localMatched), res);
    }
  }    
  
  /**
   * A null array or a part without an owners map does nothing; null entries, such as the positions
   * getAtoms leaves empty, are passed over.
   */
  static void setOwners(MolAtom[] atoms, Part res)
  {
    if (atoms == null || res.owners == null)
      return;
    int i = atoms.length;
    while (--i >= 0)
    {
      MolAtom a = atoms[i];
      if (a == null)
        continue;
      res.owners.put(a, res);
    }
  }

  /**
   * The result is aligned with the query atoms, and positions of skipped 112 atoms stay null.
   */
  MolAtom[] getAtoms(Acyclic acyclic)
  {
    Molecule m = acyclic.m;
    Molecule query = group.query;
    MolAtom[] res = new MolAtom[map.length];
    int i = map.length;
    while (--i >= 0)
    {
      MolAtom queryAtom = query.getAtom(i);
      if (queryAtom.getAtno() == 112)
        continue;
      int atom = map[i];
      MolAtom localMatched = m.getAtom(atom);
      res[i] = SubmoleculeBuilder.originalAtom(localMatched);
    }

    return res;
  }   
}

package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

//  Manages the search of the groups listed in GroupDictionary
public class GroupSearch
{
  private Molecule m;
  private SubstructureSearch sss;
  
  GroupSearch(Molecule m)
  {
    this.m = m;
    sss = new SubstructureSearch();
    sss.setTarget(m);
    // A molecule of a single element can only match a group of the same size.
    fullMatchOnly = isHomogeneous(m);
  }
  
  int current = -1;
  private boolean fullMatchOnly;

  // Advances to the next match of a group listed in GroupDictionary 
  // in molecule m; matches may overlap.
  // Setting the current field to -1 starts the search from the first
  // group, otherwise continues with further matches of the current group.
  // Returns false if no further groups are found
  boolean findNext()
  {
    return findNextPossiblyOverlapping();
  }
  
  private boolean findNextPossiblyOverlapping()
  {
    if (current == -1)
    {
      // Uses the prefix increment so current moves from -1 to 0.
      setQuery(GroupDictionary.structures[++current]);
      if (findFirst())
        return true;
    }
    else
    {
      // find subsequent matches of the current group
      if (sss.findNext())
        return true;
    }
    
    // Tries each later group until one matches or the list runs out.
    do
    {
      // search for new match
      if (++current == GroupDictionary.structures.length)
        return false;
      setQuery(GroupDictionary.structures[current]);
    }
    while (!findFirst());
    
    return true;
  }
  
  void setQuery(GroupDictionary.Structure query)
  {
    sss.setIgnoreCharge(query.ignoreCharge);
    sss.setIgnoreQueryProperties(query.ignoreQueryProperties);
    sss.setQuery(query.query);
  }
  
  boolean findFirst()
  {
    if (fullMatchOnly && 
      GroupDictionary.structures[current].query.getAtomCount() != m.getAtomCount())
      return false;
    return sss.findFirst();
  }
  
  GroupDictionary.Structure getMatch()
  {
    return GroupDictionary.structures[current];
  }
  
  int[] getMatchedAtoms()
  {
    return sss.getResult();
  }
  
  /**
   * Returns the lone atom bonded to the match start from outside the group, -1 if none, or -2 if
   * more than one.
   */
  int getMatchRoot()
  {
    if (getMatch().eatCarbon)
      return getMatchStart();
    
    int res = -1;
    int[] group = sss.getResult();
    int start = group[0];
    MolAtom a = m.getAtom(start);
    int i = a.getBondCount();
    while (--i >= 0)
    {
      MolAtom neighbour = (MolAtom)a.getLigand(i);
      int n = m.indexOf(neighbour);
      int index = Util.indexOf(n, group);
      // A second query atom with atomic number 112 bonded to the start is returned at once as the
      // root.
      if (index == 1 && getMatch().query.getAtom(index).getAtno() == 112)
        return n;
      if (index == -1)
      {
        if (res == -1)
          res = n;
        else
          return -2;
      }
    }        
    
    return res;
  }
  
  int getMatchStart()
  {
    return sss.getResult()[0];
  }
  
  Molecule getQuery()
  {
    return GroupDictionary.structures[current].query;
  }
  
  boolean isHomogeneous(Molecule m)
  {
    int atno = m.getAtom(0).getAtno();
    // The loop stops before index 0 since that atom gives the reference element; an empty molecule
    // throws.
    for (int i = m.getAtomCount(); --i >= 1;)
      if (m.getAtom(i).getAtno() != atno)
        return false;
    return true;
  }
}

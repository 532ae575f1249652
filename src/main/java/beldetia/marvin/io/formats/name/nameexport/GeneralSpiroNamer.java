/*
 * Builds the name of a spiro ring system. create picks a subclass by the shape of the ring tree,
 * and each subclass fills components through computePartNames. getName then names the parts, fixes
 * the numbering, finalizes the modifiers and assembles the string, in that order. Each
 * NameComponent wraps one ring part with its local-to-global atom map and its candidate
 * numberings. The chosen numbering is copied into the shared numbering array, and the component's
 * rank is packed with two flags into primes. nameAll joins the component names with spiro locants
 * and primes, grouping runs of identical names under a multiplier.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

abstract class GeneralSpiroNamer extends SubstituablePart
{
  protected RingSystemRecognizer.RingTree tree;
  protected int[] numbering;
  protected int[] primes;
  ArrayList components;
  Modifiers modifiers;
  
  /**
   * A three-ring tree with exactly one entry in threeRingSpiroAtoms gets the mono namer. Otherwise
   * BranchedSpiroNamer.create is tried first, and a null result falls back to the unbranched
   * namer.
   */
  static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule m)
  {
    if (tree.size == 3 && tree.threeRingSpiroAtoms.size() == 1)
      return new MonoSpiroNamer(tree, m);

    GeneralSpiroNamer res = BranchedSpiroNamer.create(tree, m);
    if (res != null)
      return res;

    return new UnbranchedSpiroNamer(tree, m);
  }

  protected GeneralSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m)
  {
    super(m);
    this.tree = tree;
    // Both arrays are indexed by atom of the whole molecule and are written by setNumbering; atoms
    // outside every component stay 0.
    this.numbering = new int[originalMolecule.getNodeCount()];
    this.primes = new int[originalMolecule.getNodeCount()];

    this.components = new ArrayList(tree.size);
  }    
  
  NameComponent component(int index)
  {
    return (NameComponent)components.get(index);
  }

  /**
   * Order matters here: numbering needs the part names and their cached numberings, and
   * computeName prints modifiers that finalizeModifiers must already have completed with the
   * ending or suffix group.
   */
  String getName()
  {
    getPartNames();      
    computeNumbering();
    finalizeModifiers();

    StringBuffer name = new StringBuffer();
    computeName(name);    
    return name.toString();
  }

  /**
   * Components are walked from last to first, and each index becomes the rank passed to
   * setNumbering. A global atom shared by two components therefore keeps the values written by the
   * lower index, since that one writes last.
   */
  protected void computeNumbering()
  {
    int i = components.size();
    while (--i >= 0)
    {
      NameComponent component = component(i);
      setNumbering(component, i);      
    }
  }  

  protected void computeName(StringBuffer name)
  {
    String components = nameAll();
    modifiers.printPrefix(numbering, primes, name);
    // Two-ring names spell out hetero atoms here with global locants. Larger systems name hetero
    // atoms inside each component (see getFullName), so only lambda markers are added at this
    // level.
    if (tree.size == 2)
      HeteroAnalyser.nameHeteroAtoms(originalMolecule, numbering, primes, false, name);
    else
      HeteroAnalyser.addLambdas(originalMolecule, numbering, primes, name);
    // Example: tree.size 4 with one three-ring spiro atom gives 4 - 1 - 1 = 2, so a Greek
    // multiplier precedes "spiro[".
    int spiroCount = getSpiroCount();
    if (spiroCount > 1)
      name.append(Chem.greek(spiroCount));
    name.append("spiro[");
    name.append(components);
    name.append(']');
    modifiers.printSuffix(numbering, primes, true, false, name);
  }

  private int getSpiroCount()
  {
    return tree.size - 1 - tree.threeRingSpiroAtoms.size();
  }

  void getPartNames()
  {
    // Guard so computePartNames runs only while the list is still empty; getName, compareSeniority
    // and getModifiers all come through here.
    if (components.size() == 0)
      computePartNames();
  }
  
  abstract void computePartNames();

  private String nameAll()
  {
    StringBuffer res = new StringBuffer();
    // Shadows the primes field. It gains one apostrophe after each component that has a successor,
    // so both locants of component i carry i apostrophes unless a subclass overrides getFirstPrime
    // or getSecondPrime.
    String primes = "";
    int i = 0;
    int multiCount = 1;
    
    ListIterator it = components.listIterator();
    while (it.hasNext())
    {
      NameComponent component = (NameComponent)it.next();
      int[] numbering = component.getNumbering();
      String fullName = component.getFullName(i == 0);
      NameComponent next = null;
      if (it.hasNext())
      {
        next = (NameComponent)it.next();
        it.previous();
      }
      // multi means the next component has the same full name, so this one belongs to a run to be
      // multiplied, and the separator after its second locant becomes ':' instead of '-'.
      boolean multi = next == null? false : fullName.equals(next.getFullName(i == 0));
      if (multi)
        multiCount++;

      // Example for distinct components X then Y: "X" is written, then "-a,", then "b'-Y", where a
      // is X's first spiro locant and b is Y's second locant, primed once.
      if (i > 0)
      {
        res.append(Util.locant(getSecondSpiroLocant(i, component.localSpiroAtoms, numbering)));
        res.append(getSecondPrime(i, primes)).append(multi? ':' : '-');
      }

      char startChar = '-';
      if (!multi)
      {
        String lead = null;
        if (multiCount > 1)
        {
          // The run started at the first component, so the locants written so far sit inside the
          // multiplied part. They are cut out without the trailing separator and re-appended after
          // the closing parenthesis with '-', and ':' then leads the next locant.
          if (multiCount == i + 1)
          {            
            lead = res.substring(0, res.length() - 1);
            res.setLength(0);
          }
          res.append(Chem.complexMultiplier(multiCount)).append('(');
        }

        res.append(fullName);

        if (multiCount > 1)
          res.append(')');
        if (lead != null)
        {
          res.append('-').append(lead);
          startChar = ':';
        }
        // The run ends here, so counting restarts for the next group of equal names.
        multiCount = 1;
      }
      if (it.hasNext())
      {
        if (!multi)
          res.append(startChar);
                
        res.append(Util.locant(getFirstSpiroLocant(i, component.localSpiroAtoms, numbering)));
        res.append(getFirstPrime(i, primes)).append(',');
        primes = primes + "'";
      }

      i++;
    }
    return res.toString();
  }
    
  protected String getFirstPrime(int rank, String rankPrime)
  {
    return rankPrime;
  }

  protected String getSecondPrime(int rank, String rankPrime)
  {
    return rankPrime;
  }

  abstract int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering);

  abstract int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering);

  /**
   * One ring part of the spiro system. part is named on its own submolecule, atomIndexMap[local]
   * gives the global atom, results holds the candidate {descriptor, numbering} pairs kept by
   * nameRingSystem, and localSpiroAtoms holds spiro atoms as local indices.
   */
  class NameComponent
  {
    SimplePart part;
    String name;
    int[][][] results;
    private int[] numbering;
    private int[] descriptor;

    NameComponent(SimplePart part, int[] atomIndexMap)
    {
      this.part = part;
      this.atomIndexMap = atomIndexMap;
    }

    IntVector localSpiroAtoms = new IntVector();
    int[] atomIndexMap;

    void addSpiroAtom(int spiroAtom)
    {
      // Stores the position of the global atom within atomIndexMap, which is its local index.
      localSpiroAtoms.add(Util.indexOf(spiroAtom, atomIndexMap));
    }

    void addSpiroAtom(int spiroAtom, int index)
    {
      localSpiroAtoms.add(index, Util.indexOf(spiroAtom, atomIndexMap));
    }

    int[] getNumbering()
    {
      return getNumbering(false);
    }
    
    /**
     * Chooses among results once and caches the choice, so canReorder only matters on the first
     * call. Candidates are compared by numbering and reordered spiro atoms, and a positive diff
     * takes the current one. A tie is settled by a Modifiers built from the part's saturation; a
     * remaining exact tie goes to Util.randomBoolean. The winning spiro atom order replaces
     * localSpiroAtoms.
     */
    int[] getNumbering(boolean canReorder)
    {
      if (numbering == null)
      {
        numbering = results[0][1];
        descriptor = results[0][0];
        IntVector bestLSA = reorderSpiroAtoms(canReorder, numbering);
        Modifiers modifiers = null;
        for (int i = 1; i != results.length; i++)
        {
          int[] cur = results[i][1];
          IntVector curLSA = reorderSpiroAtoms(canReorder, cur);
          int diff = Util.pointToPointComparison(numbering, cur, bestLSA, curLSA);
          if (diff == 0)
          {
            if (modifiers == null)
            {
              modifiers = new Modifiers(GeneralSpiroNamer.this);
              SaturationAnalyser.analyse(part, modifiers);
            }

            diff = modifiers.compare(numbering, null, cur, null);
          }
          if (diff > 0 || (diff == 0 && Util.randomBoolean()))
          {
            numbering = cur;
            descriptor = results[i][0];
            bestLSA = curLSA;
          }
        }
        localSpiroAtoms = bestLSA;        
      }
      return numbering;
    }        

    /**
     * descriptor is assigned together with numbering, so getNumbering must run before it is read.
     */
    int[] getDescriptor()
    {
      getNumbering();
      return descriptor;
    }   
    
    /**
     * For equal-named neighbouring components, the entries at i and i+1 are swapped when the first
     * has the higher number. Stepping i back by 2 rechecks the previous pair, giving an
     * insertion-style sort. The list is cloned before the first swap, so localSpiroAtoms itself is
     * left untouched. Example: numbers 5, 2 at positions 0, 1 become 2, 5.
     */
    IntVector reorderSpiroAtoms(boolean canReorder, int[] numbering)
    {
      if (canReorder && localSpiroAtoms.size() != 1)
      {
        IntVector res = localSpiroAtoms;
        for (int i = 0; i < components.size() - 1; i++)
          if (component(i).name.equals(component(i + 1).name))
            if (numbering[res.get(i)] > numbering[res.get(i + 1)])
            {
              if (res == localSpiroAtoms)
                res = (IntVector)localSpiroAtoms.clone();
              int tmp = res.get(i);
              res.set(i, res.get(i + 1));
              res.set(i + 1, tmp);
              if (i > 0)
                i -= 2;
            }
        return res;
      }
      else
        return localSpiroAtoms;
    }
    
    /**
     * Systems of more than two rings that consider hetero atoms take hetero prefixes from
     * HeteroAnalyser with this component's numbering, dropping a trailing vowel before a
     * vowel-initial name. All other cases let the part write its own prefix from the descriptor.
     */
    String getFullName(boolean first)
    {
      StringBuffer res = new StringBuffer();      
      if (tree.size > 2 && !part.ignoreHeteroAtoms())
      {
        HeteroAnalyser.nameHeteroAtoms(part.originalMolecule, getNumbering(), 
          null, !first, res);

        if (Util.isVowel(name.charAt(0)))
          Util.removeTrailingVowel(res);
      }
      else        
        part.namePrefix(getDescriptor(), getNumbering(), !first, false, false, res);
      res.append(name);
      return res.toString();
    }     
    
    /**
     * Orders components by base name, then by descriptor.
     */
    int compareTo(NameComponent that)
    {
      if (this == that)
        return 0;

      int diff = this.name.compareTo(that.name);

      if (diff != 0)
        return diff;

      return Util.pointToPointComparison(this.getDescriptor(), that.getDescriptor());      
    }            
  }   

  /**
   * Builds the component's submolecule, keeps the best-hetero subset of the recognized numberings
   * and names the component from the one picked by Util.randomInt. All kept results stay in
   * results, so getNumbering can still make the final choice among them.
   */
  protected NameComponent nameRingSystem(int node, RingSystem rs)
  {
    NameComponent component = molecule(rs);
    SimplePart part = component.part;
    int[][][] result = recognize(component, rs.spiroAtoms);
    int[][][] bestResults = HeteroAnalyser.bestHeteroResults(part.originalMolecule, result);
    int idx = Util.randomInt(bestResults.length);
    int[] descriptor = bestResults[idx][0];
    int[] numbering = bestResults[idx][1];
    String mainName = nameDescriptor(part, descriptor, numbering);
    component.name = mainName;
    component.results = bestResults;
    setAtomFlags(component);
    
    return component;
  }

  /**
   * Keeps components ordered by base name, then by full name. An equal component goes after
   * existing ones, because insertion happens only when diff < 0. getFullName also fixes each
   * compared component's numbering through getNumbering.
   */
  void insertSorted(NameComponent component)
  {
    ListIterator it = components.listIterator();
    while (it.hasNext())
    {
      NameComponent other = (NameComponent)it.next();
      int diff = component.name.compareTo(other.name);
      if (diff == 0)
        diff = component.getFullName(false).compareTo(other.getFullName(false));
      if (diff < 0)
      {
        it.previous();
        it.add(component);
        return;
      }
    }

    components.add(component);
  }    
    
  /**
   * Spiro atoms are converted to local indices and addMissingNumbering may extend the results. It
   * gives spiro atoms priority only for two-ring systems that consider hetero atoms. addResult
   * then keeps only the results that tie for best.
   */
  int[][][] recognize(NameComponent component, IntVector spiroAtoms)
  {
    SimplePart part = component.part;
    int[][][] results = part.recognize();
    IntVector localSpiroAtoms = new IntVector();
    for (int i = 0; i != spiroAtoms.size(); i++)
      localSpiroAtoms.add(Util.indexOf(spiroAtoms.get(i), component.atomIndexMap));
    boolean prioritizeSpiro = tree.size == 2 && !part.ignoreHeteroAtoms();
    results = part.addMissingNumbering(results, localSpiroAtoms, prioritizeSpiro);
    
    ArrayList best = new ArrayList();
    for (int i = 0; i != results.length; i++)    
      addResult(localSpiroAtoms, results[i], best);
    int[][][] res = Util.intArrayArrayArray(best);

    return res;
  }    

  int compareResults(IntVector localSpiroAtoms, int[] numbering1, int[] numbering2)
  {
    return Util.setComparison(numbering1, numbering2, localSpiroAtoms);
  }
  
  /**
   * Keeps the list of equally best results. A tie with the first kept entry appends, a positive
   * diff replaces the whole list with the new result, and a negative diff drops it.
   */
  void addResult(IntVector spiroAtoms, int[][] newResult, ArrayList results)
  {
    if (results.size() == 0)
      results.add(newResult);
    else
    {
      int[][] best = (int[][])results.get(0);
      int diff = compareResults(spiroAtoms, best[1], newResult[1]);
      if (diff == 0)
        results.add(newResult);
      else if (diff > 0)
      {
        results.clear();
        results.add(newResult);
      }
    }
  }    
  
  String nameDescriptor(SimplePart part, int[] descriptor, int[] numbering)
  {
    return part.nameDescriptor(descriptor, numbering, true, false);
  }

  NameComponent molecule(RingSystem rs)
  {
    SubmoleculeBuilder res = rs.computeMolecule(originalMolecule);
    int[] atomIndexMap = res.atomIndexMap.toArray();
    SimplePart part = rs.create(res.getMolecule(), atomIndexMap);   
    return new NameComponent(part, atomIndexMap);
  }  
  
  /**
   * Gives every atom of the part rank 0 plus its two flags; setNumbering later overwrites these
   * with the component's real rank.
   */
  private void setAtomFlags(NameComponent component)
  {
    boolean ignoreHeteroAtoms = component.part.ignoreHeteroAtoms();
    for (int i = 0; i != component.part.originalMolecule.getAtomCount(); i++)
    {
      boolean isSpiro = component.localSpiroAtoms.indexOf(i) != -1;
      component.part.primes[i] = encode(0, ignoreHeteroAtoms, isSpiro);
    }
  }  
  
  /**
   * Copies the local numbering into the global array through atomIndexMap. The encoded rank is
   * stored both in the global primes, at the global index, and in the part's own primes, at the
   * local index.
   */
  private void setNumbering(NameComponent component, int prime)
  {
    int[] localNumbering = component.getNumbering();
    boolean ignoreHeteroAtoms = component.part.ignoreHeteroAtoms();
    for (int i = 0; i != localNumbering.length; i++)
    {
      int index = component.atomIndexMap[i];
      numbering[index] = localNumbering[i];
      boolean isSpiro = component.localSpiroAtoms.indexOf(i) != -1;
      component.part.primes[i] = primes[index] = encode(prime, ignoreHeteroAtoms, isSpiro);      
    }
  }  

  /**
   * Bit 31 marks ignored hetero atoms and bit 30 marks a spiro atom; the low 30 bits hold the rank
   * and are recovered by decode2. The compound |= narrows back to int, so bit 31 makes the value
   * negative. Example: rank 2 on a spiro atom gives 0x40000002.
   */
  static int encode(int i, boolean b1, boolean b2)
  {
    if (b1)
      i |= 1L << 31;
    if (b2)
      i |= 1L << 30;
    return i;
  }

  static int decode2(int i)
  {
    return i & 0x3FFFFFFF;
  }       

  /**
   * Bits are counted from the top: bit 1 tests 1 << 31 and bit 2 tests 1 << 30, matching the two
   * flags set by encode.
   */
  static boolean getBit(int i, int bit)
  {
    return (i & (1 << (32 - bit))) != 0; 
  }    
    
  /**
   * Fewer spiro junctions give a higher value. Example: a count of 2 gives 268435456 + 134217726.
   */
  int parentSeniority()
  {
    return (1 << 28) + ((1 << 27) - getSpiroCount());
  }  
  
  /**
   * Parts that are not spiro namers compare as equal. Otherwise components are compared pairwise,
   * first after sorting each side with ParentFinder.compareCyclic and then in their stored name
   * order; the first nonzero difference decides.
   */
  int compareSeniority(Part other)
  {
    if (!(other instanceof GeneralSpiroNamer))
      return 0;

    GeneralSpiroNamer that = (GeneralSpiroNamer)other;
    getPartNames();
    that.getPartNames();
    Part[] thisComponents = getComponentsSortedByParentSeniority(components);
    Part[] thatComponents = getComponentsSortedByParentSeniority(that.components);
    for (int i = 0; i != thisComponents.length; i++)
    {
      int diff = ParentFinder.compareCyclic(thisComponents[i], thatComponents[i]);
      if (diff != 0)
        return diff;
    }

    thisComponents = getComponents(components);
    thatComponents = getComponents(that.components);
    for (int i = 0; i != thisComponents.length; i++)
    {
      int diff = ParentFinder.compareCyclic(thisComponents[i], thatComponents[i]);
      if (diff != 0)
        return diff;
    }

    return 0;
  }  

  static Part[] getComponents(ArrayList components)
  {
    Part[] res = new Part[components.size()];
    int n = 0;
    for (Iterator i = components.iterator(); i.hasNext(); )
    {
      NameComponent c = (NameComponent)i.next();
      res[n++] = c.part;
    }
    return res;
  }

  static Part[] getComponentsSortedByParentSeniority(ArrayList components)
  {
    Part[] res = getComponents(components);
    Arrays.sort(res, new Comparator ()
    {
      public int compare(Object o1, Object o2)
      {
        return ParentFinder.compareCyclic((Part)o1, (Part)o2);
      }
    });    
        
    return res;
  }  
  
  /**
   * The first call builds modifiers from each component's saturation, using its atom map and spiro
   * atoms, and from the whole molecule's atoms. Every call then folds in any pending substituents.
   */
  Modifiers getModifiers()
  {
    if (modifiers != null)
    {
      addSubstituents();
      return modifiers;
    }

    modifiers = new Modifiers(this);
    getPartNames();
    int i = components.size();
    while (--i >= 0)
    {
      NameComponent component = component(i);
      SaturationAnalyser.analyse(component.part, component.atomIndexMap, 
        component.localSpiroAtoms, modifiers);      
    }
    SimplePart.analyseAtoms(originalMolecule, modifiers);
    addSubstituents();    
    return modifiers;
  }     

  /**
   * A radical fixes the ending at its atom; otherwise a suffix group is searched for.
   */
  private void finalizeModifiers()
  {
    getModifiers();
    if (radical != null)
      modifiers.setEnding(originalMolecule.indexOf(radical), ending);
    else
      modifiers.findSuffixGroup();      
  }    
  
  /**
   * Adds the substituents from last to first, then clears the array so later getModifiers calls do
   * not add them again.
   */
  private void addSubstituents()
  {
    if (substituents != null)
    {
      for (int i = substituents.length; --i >= 0; )
        addSubstituent(substituents[i]);
      substituents = null;
    }
  }

  void addSubstituent(Part substituent, int root)
  {
    modifiers.addSubstituent(root, substituent);    
  }  

  boolean cyclic()
  {
    return true;
  }  
}

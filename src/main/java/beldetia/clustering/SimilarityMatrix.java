/*
 * Keeps a heap of molecule pairs, each keyed by the common-bit count of the two molecules'
 * fingerprints, so that the pair at the heap minimum can be read and removed again and again.
 * initialize must run first: it sizes the heap from a memory budget and allocates the per-molecule
 * arrays that addMolecule, clear and the delete methods index into. addMolecule pairs each new
 * molecule with every earlier one. The delete methods drop pairs or mark molecules in deleted, and
 * renew reinserts pairs among the remaining molecules while skipping pairs recorded in
 * deletedPair.
 */
package beldetia.clustering;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.struc.StaticMolecule;
import beldetia.util.Heap;

import java.util.Arrays;

class SimilarityMatrix {
  
  /**
   * One heap entry: the positions of two molecules in mols and cfps.
   */
  public class SimilarityPair {
    
    int index1;
    int index2;

    SimilarityPair(int index1, int index2) {
      this.index1 = index1;
      this.index2 = index2;
    }

    public String toString() {
      return index1 + ", " + index2;
    }
  }

  public static final float DEFAULT_MAX_ALLOWED_PAIR_RATIO = 0.1f;

  public static final int DEFAULT_MAX_MEMORY_KB = 4096;

  /**
   * Lower bound on the heap capacity that calcHeapSize returns.
   */
  private static final int MIN_SIMILARS_STORED = 1000;

  private float maxAllowedPairRatio = DEFAULT_MAX_ALLOWED_PAIR_RATIO;

  private int maxMemoryKB = DEFAULT_MAX_MEMORY_KB;

  /**
   * Capacity of mols, cfps and deleted, and also the row stride used by pairIndex.
   */
  private int maxMoleculeCount;

  Heap similars;
    
    /**
     * Set true for a molecule index once deleteItem or deleteMostSimilarMolecules has removed its
     * pairs; renew skips such molecules.
     */
    boolean[] deleted = null;
    StaticMolecule[] mols;
  
    int molsCount;
    
    ChemicalFingerprint[] cfps;
    
    public SimilarityMatrix(int maxMolecules) {
      
      maxMoleculeCount = maxMolecules;
    }
    
    public void maxPairRatio(float maxAllowedPairRatio) {
      this.maxAllowedPairRatio = maxAllowedPairRatio;
    }
    
    public void maxMemoryKB(int maxMemoryKB) {
      this.maxMemoryKB = maxMemoryKB;
    }
    
    public void initialize() {
      
      int similarsHeapSize = calcHeapSize();
      allocate(similarsHeapSize);
    }
    
    /**
     * Empties the matrix but keeps the allocated arrays, so initialize is not needed again; the
     * old entries of deletedPair stay in the array but are no longer counted.
     */
    public void clear() {
     
      similars.clear();
      Arrays.fill(mols, null);
      Arrays.fill(cfps, null);
      Arrays.fill(deleted, false);    
      deletedPairCount = 0;
      molsCount = 0;
    }
    
    int totalcall = 0;
    
    /**
     * Pairs the new molecule, which gets index molsCount, with each earlier one before storing it.
     * For example, the fourth molecule adds (0,3), (1,3) and (2,3), so n molecules give n(n-1)/2
     * entries.
     */
    public void addMolecule(StaticMolecule mol, ChemicalFingerprint cfp) {
      
      totalcall++;
      
      for (int i = 0; i < molsCount; i++) {
        
        similars.insert(cfp.getCommonBitCount(cfps[i]), new SimilarityPair(i, molsCount));
      }
      
      mols[molsCount] = mol;
      cfps[molsCount] = cfp;
      molsCount++;
    }
    
    /**
     * Order-independent key for a pair: with maxMoleculeCount 100, both (7,3) and (3,7) give
     * 3*100+7 = 307.
     */
    int pairIndex(int i, int j) {
      return Math.min(j, i) * maxMoleculeCount + Math.max(j, i);
    }
    
    public boolean isDeleted(int index) {
      return deleted[index];
    }
    
    /**
     * Linear scan over the keys recorded by deleteMostSimilarPair.
     */
    private boolean isDeletedPair(int i, int j) {
      
      int pi = pairIndex(i, j);
      
      for (int s = 0; s < deletedPairCount; s++)
        if (deletedPair[s] == pi) 
          return true;

      return false;
    }

    public boolean empty() {
      
      // Also true before initialize, when no heap exists yet.
      return similars == null || similars.size() == 0;
    }
    
    public float getMostSimlarsScore() {
      
      return similars.findMin();
    }
    
    public int getSimIndex1() {
      
      return ((SimilarityPair)similars.getMinData()).index1;
    }

    public int getSimIndex2() {
      
      return ((SimilarityPair)similars.getMinData()).index2;
    }
    
    /**
     * Removes every entry that touches either molecule of the top pair, then marks both molecules
     * deleted. The scan runs down from the last position and stops above 0, and position 0 is
     * deleted on its own afterwards; heapify restores the order after the unsorted deletions.
     */
    public void deleteMostSimilarMolecules() {
      
      SimilarityPair top = (SimilarityPair)similars.getMinData();
      
      for (int i = similars.size() - 1; i > 0; i--) {
        
        SimilarityPair c = (SimilarityPair)similars.getData(i);
        
        if (c.index1 == top.index1 || c.index1 == top.index2 ||
            c.index2 == top.index1 || c.index2 == top.index2) {
         
          similars.deleteNoSort(i);
        }
      }
      
      similars.deleteNoSort(0);
      similars.heapify();
      
      deleted[top.index1] = deleted[top.index2] = true;
    }
    
    int[] deletedPair = null;
    int deletedPairCount = 0;
    
    /**
     * Drops only the top pair and records its pairIndex key so that renew will not reinsert it;
     * the key array doubles when it is full.
     */
    public void deleteMostSimilarPair() {

      SimilarityPair top = (SimilarityPair)similars.getMinData();
      
      if (deletedPairCount == deletedPair.length) {
        int[] newDeletedPair = new int[deletedPairCount * 2];
        System.arraycopy(deletedPair, 0, newDeletedPair, 0, deletedPairCount);
        deletedPair = newDeletedPair;
      }
      
      deletedPair[deletedPairCount++] = pairIndex(top.index1, top.index2);

      similars.deleteMin();
    }
    
    /**
     * Removes every entry containing index, re-heapifies once at the end and marks the molecule
     * deleted.
     */
    public void deleteItem(int index) {
      
      for (int i = similars.size() - 1; i >= 0; i--) {
        
        SimilarityPair c = (SimilarityPair)similars.getData(i);
        
        if (c.index1 == index || c.index2 == index) {
         
          similars.deleteNoSort(i);
        }
      }

      similars.heapify();
      deleted[index] = true;
    }
    
    /**
     * Inserts one pair, larger index first, for each pair of molecules that are not deleted,
     * skipping the recorded deleted pairs; the heap is not emptied first.
     */
    public void renew() {
      
      for (int i = 0; i < molsCount; i++) {
        
        if (deleted[i]) 
          continue;
        
        for (int j = 0; j < i; j++) {
            
            if (deleted[j]) 
              continue;
          
            if (isDeletedPair(i, j))
              continue;
            
            similars.insert(cfps[i].getCommonBitCount(cfps[j]), new SimilarityPair(i, j));
        }
      }
    }
    
    private void allocate(int heapSize) {
      
      similars = new Heap(heapSize, 2);
      mols = new StaticMolecule[maxMoleculeCount];
      cfps = new ChemicalFingerprint[maxMoleculeCount];
      deleted = new boolean[maxMoleculeCount];
      deletedPair = new int[maxMoleculeCount * 10];
    }
    
    /**
     * Starts from a pair count of n(n-1)/2 times ratio*100, clamped to the range 1000 to 10000. It
     * keeps that count if its nodes, at 16 bytes each, plus 16 bytes per molecule for the arrays
     * fit in maxMemoryKB. Otherwise it fills the remaining budget with at least 1000 nodes. For n
     * = 100 and the defaults: 4950*10 = 49500 is clamped to 10000, and 157 KB plus 2 KB fits
     * within 4096, so 10000 is returned.
     */
    private int calcHeapSize() {
      
      int wordSize = 4;
      
      int internalSizeInKB = (maxMoleculeCount * wordSize +                             // mols
                              maxMoleculeCount * wordSize +                             // cfps
                              maxMoleculeCount * wordSize +                             // deleted
                              maxMoleculeCount * wordSize) / 1024 + 1;                  // more...

      int sizeOfOneHeapNode =  4
                             + wordSize                                                 // .item
                             + 2 * wordSize;                                            // .data.index1, .data.index2
      
      long similarsCountByPairRatio = (long)(maxMoleculeCount * (maxMoleculeCount - 1) / 2 * (maxAllowedPairRatio * 100)); 
      
      if (similarsCountByPairRatio < MIN_SIMILARS_STORED)
        similarsCountByPairRatio = MIN_SIMILARS_STORED;
        
      if (similarsCountByPairRatio > 10000)
        similarsCountByPairRatio = 10000;
      
      long memoryKBByPairRatio = (similarsCountByPairRatio * sizeOfOneHeapNode) / 1024 + 1;
      
      if (memoryKBByPairRatio > java.lang.Integer.MAX_VALUE)
        memoryKBByPairRatio = java.lang.Integer.MAX_VALUE;
      
      if (memoryKBByPairRatio + (long)internalSizeInKB <= (long)maxMemoryKB) {
        
        return (int)similarsCountByPairRatio;
      } else {
        
        // Raises maxMemoryKB itself so that the subtraction below cannot go negative.
        if (maxMemoryKB < internalSizeInKB)
          maxMemoryKB = internalSizeInKB;
        
        int heapSize = ((maxMemoryKB - internalSizeInKB) * 1024) / sizeOfOneHeapNode;
        return (heapSize < MIN_SIMILARS_STORED) ? MIN_SIMILARS_STORED : heapSize;
      }
    }
    
    public void dump() {
      
      similars.dump();
    }

}

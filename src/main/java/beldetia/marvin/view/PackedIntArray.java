/*
 * Stores a list of ints compactly by giving each distinct value a small palette index and packing
 * those indices into a BitSet, nbits bits per element. packMap maps a value to its index and
 * unpackMap maps the index back. Both start with 0 mapped to 0, so unset elements read as 0. set
 * adds palette entries on demand and widens every stored record by one bit when a new index no
 * longer fits.
 */
package beldetia.marvin.view;

import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;

public class PackedIntArray {
  private Map<Integer, Integer> packMap;
  private Map<Integer, Integer> unpackMap;
  private int nbits;	
  /**
   * Element k occupies bits k*nbits up to k*nbits+nbits-1, least significant bit first.
   */
  private BitSet bitlist;
	
  public PackedIntArray() {
    Integer zero = new Integer(0);
    packMap = new TreeMap<Integer, Integer>();
    packMap.put(zero, zero);
    unpackMap = new TreeMap<Integer, Integer>();
    unpackMap.put(zero, zero);
    nbits = 0;
    bitlist = null;
  }

  public int get(int k) {
    int	bi = k*nbits;

    // Positions past the BitSet's size have never been written, so they read as palette index 0,
    // which is value 0.
    if(bitlist == null || bi >= bitlist.size()) {
      return 0;
    } else {
      int pali = 0;
      for(int j=0; j<nbits; j++) {
        if(bitlist.get(bi+j))
          pali |= (1<<j);
      }
      return unpackMap.get(new Integer(pali)).intValue();
    }
  }

  public boolean set(int k, int value) {
    Integer valueI = new Integer(value);
    Integer paliI  = packMap.get(valueI);
    int pali = paliI!=null ? paliI.intValue() : -1;
    if(pali == 0) {
      int bi = k*nbits;
      boolean changed = false;
      if(bitlist != null && bi < bitlist.size()) {
        for(int j=0; j<nbits; j++) {
          boolean prev = bitlist.get(bi+j);
          if(prev) {
            bitlist.set(bi+j, false);
            changed = true;
          }
        }
      }
      return changed;
    }
    if(pali < 0) {
      //new element
      packMap  .put(valueI, pali=packMap.size());
      unpackMap.put(pali,  valueI);

      if(nbits == 0) {
        nbits = 1;
        bitlist = new BitSet(k+1);
      } else {
        if(pali < (1<<nbits)) {
          //we are inside the allocated number of bits
        } else {
          //resize the bitlist for increased nbits
          int numRecords = (bitlist.size()+nbits-1)/nbits;
          int i, j, bi, bi2;
          // Records are copied from the last one down so a widened slot never overwrites narrower
          // records not yet moved; e.g. going from 1 to 2 bits, record 3 moves from bit 3 to bits
          // 6 and 7.
          for(i=numRecords-1; i>=0; i--) {
            bi = i*nbits;
            bi2 = i*(nbits+1);
            bitlist.set(bi2+nbits, false);
            for(j=nbits-1; j>=0; j--)
              bitlist.set(bi2+j, bitlist.get(bi+j));
          }
          nbits++;
        }
      }
    }

    boolean changed = false;
    int bi = k*nbits;
    for(int j=0;j<nbits;j++) {
      boolean prev = bitlist.get(bi+j);
      boolean bit  = (pali & (1<<j)) != 0;
      if(prev != bit) {
        bitlist.set(bi+j, bit);
        changed = true;
      }
    }
    return changed;
  }
}

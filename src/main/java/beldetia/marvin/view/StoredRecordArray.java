/*
 * Holds StoredRecord references by index in one of two layouts: a dense array, or, after
 * setSparse(true), a TreeMap from index to record that keeps only non-null entries. Exactly one of
 * array and map is non-null, and each method branches on which one is set. theSize records the
 * logical length in both layouts. The dense iterators give every slot, nulls included, while the
 * sparse ones give only stored records in ascending index order.
 */
package beldetia.marvin.view;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class StoredRecordArray {
  private int theSize;
  private StoredRecord[] array;
  private Map<Integer, StoredRecord> map;

  /**
   * Pairs a record with its index, as returned by entryIterator.
   */
  public class Entry {
    private int theIndex;
    private StoredRecord theValue;

    private Entry(int i, StoredRecord r) {
      theIndex = i;
      theValue = r;
    }

    public int index() {
      return theIndex;
    }

    public StoredRecord value() {
      return theValue;
    }
  }

  public StoredRecordArray(int n) {
    array = new StoredRecord[n];
    map = null;
    theSize = n;
  }

  public StoredRecord get(int i) {
    // Dense lookups out of range throw ArrayIndexOutOfBoundsException; sparse lookups of absent
    // indices return null.
    if(array != null) {
      return array[i];
    } else {
      return map.get(new Integer(i));
    }
  }

  public void set(int i, StoredRecord r) {
    if(array != null) {
      array[i] = r;
    } else {
      // Storing null removes the key, so the map holds only non-null records.
      if(r != null) {
        map.put(new Integer(i), r);
      } else {
        map.remove(new Integer(i));
      }
    }
  }

  public void unsetElements(int offset, int len) {
    int end = offset+len;
    if(array != null) {
      // Only the dense branch clamps end to the array length; the map branch removes whatever keys
      // fall in the range.
      if(end>array.length)
        end = array.length;
      for(int i=offset; i<end; i++) {
        array[i] = null;
      }
    } else {
      for(int i=offset; i<end; i++) {
        map.remove(new Integer(i));
      }
    }
  }

  public void moveElements(int si, int ti, int n) {
    if(si==ti) {
      //nothing to do
    } else if(array!=null) {
      System.arraycopy(array, si, array, ti, n);
    } else {
      int i, d;
      Integer oldkey, newkey;
      StoredRecord r;
      d = ti-si;
      // Moving upward walks from the top of the source range down so overlapping sources are moved
      // before being overwritten; e.g. si=2, ti=3, n=2 moves 3 to 4, then 2 to 3.
      if(ti>si) {
        for(i=si+n-1; i>=si; i--) {
          oldkey = new Integer(i);
          newkey = new Integer(i+d);
          r = map.get(oldkey);
          if(r != null) {
            map.remove(oldkey);
            map.put(newkey, r);
          } else {
            map.remove(oldkey);
            map.remove(newkey);
          }
        }
      } else {
        // Moving downward walks upward for the same reason.
        int end = si+n;
        for(i=si; i<end; i++) {
          oldkey = new Integer(i);
          newkey = new Integer(i+d);
          r = map.get(oldkey);
          if(r != null) {
            map.remove(oldkey);
            map.put(newkey, r);
          } else {
            map.remove(oldkey);
            map.remove(newkey);
          }
        }
      }
    }
  }

  public void setSize(int n) {
    if(theSize == n) {
      return;
    } else if(array != null) {
      // Shrinking drops the tail and growing pads with nulls; e.g. going from size 10 to 4 keeps
      // indices 0 to 3.
      int	nmin   = Math.min(theSize, n);
      StoredRecord[] newarr = new StoredRecord[n];
      System.arraycopy(array, 0, newarr, 0, nmin);
      array = newarr;
    } else {
      // In sparse mode only keys at or above the new size are dropped; growing needs no work.
      for(Iterator<Map.Entry<Integer, StoredRecord>> it=map.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Integer, StoredRecord> e = it.next();
        int i = e.getKey().intValue();
        if(i>=n) {
          it.remove();
        }
      }
    }
    theSize = n;
  }

  public int size() {
    return theSize;
  }

  public Iterator<StoredRecord> iterator() {
    if(array != null) {
      return new Iterator<StoredRecord>() {
        private int i = 0;
        private boolean remove_called=false;

        public boolean hasNext() {
          return i<array.length;
        }

        public StoredRecord	next() {
          remove_called = false;
          return array[i++];
        }

        // Removal empties the slot returned by the last next instead of shrinking the array; a
        // second remove before another next throws.
        public void remove() {
          if(remove_called)
            throw new IllegalStateException("StoredRecordArray iterator: remove() already called for index "+i);
          if(i<=0)
            throw new IllegalStateException("StoredRecordArray iterator: remove() called before any next()");
          array[i-1] = null;
          remove_called = true;
        }
      };
    } else {
      return new Iterator<StoredRecord>() {
        private Iterator<StoredRecord> it = map.values().iterator();

        public boolean hasNext() {
          return it.hasNext();
        }

        public StoredRecord next() {
          return it.next();
        }

        public void remove() {
          it.remove();
        }
      };
    }
  }

  public Iterator<Entry> entryIterator() {
    if(array != null) {
      return new Iterator<Entry>() {
        private int i = 0;
        private boolean remove_called=false;

        public boolean hasNext() {
          return i<array.length;
        }

        public Entry next() {
          remove_called = false;
          Entry e = new Entry(i, array[i]);
          i++;
          return e;
        }

        public void remove() {
          if(remove_called)
            throw new IllegalStateException("StoredRecordArray entryIterator: remove() already called for index "+i);
          if(i<=0)
            throw new IllegalStateException("StoredRecordArray entryIterator: remove() called before any next()");
          array[i-1] = null;
          remove_called = true;
        }
      };
    } else {
      return new Iterator<Entry>() {
        private Iterator<Map.Entry<Integer, StoredRecord>> it = map.entrySet().iterator();

        public boolean hasNext() {
          return it.hasNext();
        }

        public Entry next() {
          Map.Entry<Integer, StoredRecord> e = it.next();
          return new Entry(e.getKey().intValue(), e.getValue());
        }

        public void remove() {
          it.remove();
        }
      };
    }
  }

  public boolean isSparse() {
    return (map != null);
  }

  public void setSparse(boolean v) {
    if(v == isSparse())
      return;
    if(array != null) {
      Map<Integer, StoredRecord> newmap = new TreeMap<Integer, StoredRecord>();
      // Null slots are skipped, so the map holds only real records.
      for(int i=0; i<array.length; i++) {
        StoredRecord r = array[i];
        if(r != null) {
          newmap.put(new Integer(i), r);
        }
      }
      array = null;
      map = newmap;
    } else {
      // Each key is written straight into the new array, which relies on every key being below
      // theSize.
      StoredRecord[] newarray = new StoredRecord[theSize];
      for(Iterator<Map.Entry<Integer, StoredRecord>> it=map.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Integer, StoredRecord> e = it.next();
        int i = e.getKey().intValue();
        newarray[i] = e.getValue();
      }
      array = newarray;
      map = null;
    }
  }
}

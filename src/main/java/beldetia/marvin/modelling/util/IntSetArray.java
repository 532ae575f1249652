/*
 * Stores n disjoint sets of ints from 0 to e-1 in one flat int array: a ten-entry header, three
 * per-set tables (capacity, used count, start offset), the element store, and a reverse index
 * giving each element's set and position. init lays out the regions, and format fills the tables
 * either from given members or from capacities with empty sets. add then appends into a set's
 * reserved slice. The static methods read a raw storage array directly, so the same layout can be
 * inspected without an object.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.modelling.CleanArgs;

/////////////////////////////////////////////////////////////////////
//  CLASS  IntSetArray ( a: 1..n --> 2^(1..e) )
/////////////////////////////////////////////////////////////////////

public class IntSetArray
{		
	int [] storage;
	
	/**
	 * Indexes of header slots; slots 4 to 7 and 9 hold offsets of regions within storage, the
	 * others hold counts.
	 */
	public static final int ALLOCATEDSIZE			=  0; // total allocated size
	public static final int SETCOUNT            	=  1; // n, static
	public static final int STOREDELEMENTSCOUNT		=  2; // m; number of stored elements
	public static final int ELEMENTSRANGE			=  3; // e, static; range of elements
	public static final int SETALLOCATEDSIZEINDEXSTART  =  4; // max size of each set
	public static final int SETUSEDSIZEINDEXSTART = 5; // used size of each set
	public static final int SETSTOREINDEXSTART    = 6;  // start index of member elements of each set
	/**
	 * Start of the reverse index: two ints per possible element, the set number and then the
	 * position in that set, or -1 when the element is absent.
	 */
	public static final int SETREVERSEINDEXARRAYSTART = 7; 
	public static final int SETSTORESIZE 			= 8; // total storace size
	public static final int SETSTORESTART		    = 9; // start of individual sets 
	public static final int DESCRIPTORCOUNT 		= 10; // size of the introductory segment 
	
	/**
	 * Only the header and region offsets are written here; the per-set tables and reverse index
	 * stay zero.
	 */
	public IntSetArray(int setCount, int sizeSum, int elementsRange)
	{
		storage = init(setCount,sizeSum,elementsRange);
	}
	
	public IntSetArray(int [] setSizes, int elementsRange)
	{
		int setCount = setSizes.length;
		// Capacities sum to the store size, and each set starts empty.
		int sizeSum = U.sum(setSizes);
		storage = init(setCount,sizeSum,elementsRange);
		format(storage,setSizes);		
	}
	
	public IntSetArray(int [][] sets)
	{
		int setCount = sets.length;
		int sizeSum = U.countLengths(sets);
		// The element range is one past the largest member, so every member gets a reverse-index
		// pair.
		int elementsRange = U.max(sets) + 1;
		storage = init(setCount,sizeSum,elementsRange);
		format(storage,sets);		
	}
			
	/**
	 * Fills the tables from actual member lists, so each set's capacity equals its used size and
	 * it is full afterwards. A value repeated across sets keeps the reverse pair of its last
	 * occurrence.
	 */
	static void format(int [] storage, int [][] setElements)
	{
		if (setElements.length != storage[SETCOUNT]) throw new IndexOutOfBoundsException("SetCount mismatch");  
		// Member arrays whose total length is less than the reserved store are rejected.
		if (U.countLengths(setElements) < storage[SETSTORESIZE]) throw new IndexOutOfBoundsException("Set store size mismatch");
		
		int setallocatedsize 	= storage[SETALLOCATEDSIZEINDEXSTART]; 
		int setusedsizeindex 	= storage[SETUSEDSIZEINDEXSTART];
		int setstoreindex    	= storage[SETSTOREINDEXSTART]; 
		int store 				= storage[SETSTORESTART];
		int reverseindex 		= storage[SETREVERSEINDEXARRAYSTART]; 		

		// Only the reverse index is preset to -1, marking every element absent before members are
		// recorded.
		for (int i = reverseindex;i < storage.length;i++) storage[i] = -1;		
		if (CleanArgs.doVerbose()) CleanArgs.verbose("Init here",IntSetArray.toHTMLString(storage));		
		for (int i = 0;i < setElements.length;i++)
		{
			storage[setallocatedsize++] = setElements[i].length;
			storage[setusedsizeindex++] = setElements[i].length;
			// Running total grows by each set's length; a store built by init starts it at zero.
			storage[STOREDELEMENTSCOUNT] += setElements[i].length;
			storage[setstoreindex++] = store;
			for (int j = 0;j < setElements[i].length;j++)
			{
				storage[store++] = setElements[i][j];
				// Record where the element lives: set i, position j.
				storage[reverseindex+2*setElements[i][j]] = i;
				storage[reverseindex+2*setElements[i][j]+1] = j;
			}
		}			
	}
	
	/**
	 * Reserves consecutive slices of the store, one per set, each with used size 0; e.g. sizes
	 * {2,3} with the store at 16 give start offsets 16 and 18.
	 */
	static void format(int [] storage, int [] setSizes)
	{
		if (setSizes.length != storage[SETCOUNT]) throw new IndexOutOfBoundsException("SetCount mismatch");  
		if (U.sum(setSizes) < storage[SETSTORESIZE]) throw new IndexOutOfBoundsException("Set store size mismatch");		
		int reverseindex 		= storage[SETREVERSEINDEXARRAYSTART]; 		
		for (int i = reverseindex;i < storage.length;i++) storage[i] = -1;
		int setallocatedsize 	= storage[SETALLOCATEDSIZEINDEXSTART]; 
		int setusedsizeindex 	= storage[SETUSEDSIZEINDEXSTART];		
		int setstoreindex    	= storage[SETSTOREINDEXSTART]; 
		int store 				= storage[SETSTORESTART];

		for (int i = 0;i < setSizes.length;i++)
		{
			storage[setallocatedsize++] = setSizes[i];
			storage[setusedsizeindex++] = 0;			
			storage[setstoreindex++] = store;
			store += setSizes[i];
		}		
	}

	/**
	 * Total length is the header plus three slots per set, sizeSum store slots and two reverse
	 * slots per element value; e.g. init(2,5,4) gives 10+6+5+8 = 29, with the tables at 10, 12 and
	 * 14, the store at 16 and the reverse index at 21.
	 */
	static int [] init(int setCount, int sizeSum, int elementsRange)
	{
		int siz = DESCRIPTORCOUNT + 3*setCount + sizeSum + 2*elementsRange;
		int [] news = new int [siz];  
		news[ALLOCATEDSIZE] = news.length;
		news[STOREDELEMENTSCOUNT] = 0;
		news[SETCOUNT] = setCount;
		news[ELEMENTSRANGE] = elementsRange;
		news[SETSTORESIZE]	= sizeSum;  
		int ff = DESCRIPTORCOUNT;
		news[SETALLOCATEDSIZEINDEXSTART] = ff; ff += setCount;
		news[SETUSEDSIZEINDEXSTART] = ff; ff += setCount;
		news[SETSTOREINDEXSTART] = ff; ff += setCount;
		news[SETSTORESTART] = ff; ff += sizeSum;
		news[SETREVERSEINDEXARRAYSTART]		= ff;
		return news; 
	}	
		
	public static int getSetCount(int [] storage)
	{
		return storage[SETCOUNT];		
	}

	public static int getSize(int [] storage)
	{
		return storage[STOREDELEMENTSCOUNT];		
	}

	public int getSetCount()
	{
		return storage[SETCOUNT];
	}
	
	public int getSize()
	{
		return storage[STOREDELEMENTSCOUNT];		
	}
	
	public int getSetSize(int setNo)
	{
		if (setNo < 0 || setNo >= getSetCount()) throw new IndexOutOfBoundsException("Invalid setNo " + setNo);
		return storage[storage[SETUSEDSIZEINDEXSTART] + setNo];
	}
	
	public static int getSetSize(int [] storage, int setNo)
	{
		if (setNo < 0 || setNo >= getSetCount(storage)) throw new IndexOutOfBoundsException("Invalid setNo " + setNo);
		return storage[storage[SETUSEDSIZEINDEXSTART] + setNo];
	}
	
	/**
	 * Reads the set number from the item's reverse pair; -1 when the item is out of range or not
	 * stored.
	 */
	public int getSet(int item)
	{
		if (item < 0 || item >= storage[ELEMENTSRANGE]) return -1;
		return storage[storage[SETREVERSEINDEXARRAYSTART] + (item << 1)];
	}	
		
	public boolean contains(int item)
	{
		if (item < 0 || item >= storage[ELEMENTSRANGE]) return false;
		return storage[storage[SETREVERSEINDEXARRAYSTART] + (item << 1)] >= 0;
	}

	/**
	 * True only when the item is stored and its reverse entry names setNo.
	 */
	public boolean contains(int setNo, int item)
	{
		if (item < 0 || item >= storage[ELEMENTSRANGE]) return false;
		return storage[storage[SETREVERSEINDEXARRAYSTART] + (item << 1)] == setNo;
	}
		
	/**
	 * Expects at least one element; true when every element is stored and all share the set of the
	 * first.
	 */
	public boolean containsInOneSet(int [] a)
	{		
		int s = getSet(a[0]); 
		if (s < 0) return false; // some element is not included in any set
		for (int i = 1;i < a.length;i++)
		{
			if (s != getSet(a[i])) return false;  
		}
		return true;
	}
	
	public boolean containsAny(int [] a)
	{
		for (int i = 0;i < a.length;i++) 
		{
			if (contains(a[i])) return true;
		}
		return false;  
	}
	
	public void add(int setNo, int [] items)
	{
		for (int i = 0;i < items.length;i++) add(setNo,items[i]);
	}
	
	public void add(int [][] items)
	{
		for (int i = 0;i < items.length;i++) add(i,items[i]);
	}

	/**
	 * Rejects an item already stored in any set, which keeps the sets disjoint, and rejects a set
	 * whose used size has reached its capacity. The item goes at the set's start offset plus its
	 * used size, and the reverse pair records that same position before the counts are bumped.
	 */
	public void add(int setNo, int item)
	{
		 if (contains(item)) throw new IndexOutOfBoundsException("Item already stored " + item);
		 if (setNo < 0 || setNo >= getSetCount()) throw new IndexOutOfBoundsException("Invalid setNo " + setNo);
		 int ai = storage[SETALLOCATEDSIZEINDEXSTART] + setNo; 
		 int ui = storage[SETUSEDSIZEINDEXSTART] + setNo; 
		 int fi = storage[storage[SETSTOREINDEXSTART] + setNo]; 
		if (storage[ai] == storage[ui]) throw new IndexOutOfBoundsException("Set full.");
		if (storage[ai] < storage[ui]) throw new IndexOutOfBoundsException("Consystency error in set store");
		 if (item >= storage[ELEMENTSRANGE]) throw new IndexOutOfBoundsException("Item range " + item);
		 int ri = storage[SETREVERSEINDEXARRAYSTART] + (item << 1); 
		 storage[ri] = setNo;
		 storage[ri+1] = storage[ui]; 
		 storage[fi + storage[ui]] = item;
		 storage[ui]++;
		 storage[STOREDELEMENTSCOUNT]++; 		 
	}
	
	/**
	 * Scans every set's used size; gives 0 when there are no sets.
	 */
	public int getMaxSetSize()
	{
		int ret = 0;
		for (int i = 0;i < getSetCount();i++)
		{
			if (getSetSize(i) > ret) ret = getSetSize(i);
		}
		return ret;
	}
	
	public int [][] get() 
	{
		int [][] ret = new int [getSetCount()][];
		for (int i = 0;i < ret.length;i++) ret[i] = get(i);
		return ret;
	}
	
	public int [] get(int setNo)
	{
		int [] ret = new int [getSetSize(setNo)];
		for (int i = 0;i < ret.length;i++) ret[i] = get(setNo,i);
		return ret;
	}
	
	public int get(int setNo, int itemNo)
	{		
		int ss = getSetSize(setNo);
		if (itemNo < 0 || itemNo >= ss) throw new IndexOutOfBoundsException("Invalid itemNo " + itemNo);
		// Three lookups: the start-offset table gives the set's slice, then itemNo indexes into
		// that slice.
		return storage[storage[storage[SETSTOREINDEXSTART] + setNo] + itemNo];
	}
	 
	public static int get(int [] storage, int setNo, int itemNo)
	{		
		int ss = getSetSize(storage,setNo);
		if (itemNo < 0 || itemNo >= ss) throw new IndexOutOfBoundsException("Invalid itemNo " + itemNo);
		return storage[storage[storage[SETSTOREINDEXSTART] + setNo] + itemNo];
	}
	 	
	/**
	 * Lists sets as "0: { 1 , 2 } 1: { }"; the buffer hint is five chars per stored element, at
	 * least 30.
	 */
	public String toSimpleString()
	{
		int siz = Math.max(30,storage[STOREDELEMENTSCOUNT]*5);
		StringBuffer ret = new StringBuffer(siz);  
		for (int i = 0;i < getSetCount();i++)
		{
			if (i != 0) ret.append(" ");
			 ret.append(i);
			 ret.append(": { ");
			for (int j = 0;j < getSetSize(i);j++)
			{
				if (j != 0) ret.append(", ");
				ret.append(get(i,j));
				ret.append(" ");
			}			
			ret.append("}");
		}
		return ret.toString();		
	}
		
	/**
	 * Builds a debug view: a table of each set's members, the header values, then the raw storage
	 * array in rows of ten labelled by their starting offset, with "---" padding the last row.
	 */
	static String toHTMLString(int [] storage)
	{
		int siz = Math.max(50,storage[STOREDELEMENTSCOUNT]*15);
		StringBuffer ret = new StringBuffer(siz);
		ret.append("<TABLE><TR><TD><CENTER><B>Set</B></CENTER></TD><TD><B>Items</B></TD></TR>");
		for (int i = 0;i < getSetCount(storage);i++)
		{
			 ret.append("<TR><TD><CENER><B>");
			 ret.append(i);
			 ret.append("</B></CENTER></TD>");
			 int ss = IntSetArray.getSetSize(storage,i);
			 if (ss == 0)
			 {
			 	ret.append("<TD>EMPTY</TD>");			 	
			 }
			 else
			 {
			 	ret.append("<TD>");
				for (int j = 0;j < ss;j++)
				{
					if (j > 0) ret.append(",");
					ret.append(get(storage,i,j));					
				}
				ret.append("</TD>");			 	
			 }
			ret.append("</TR>");
		}
		ret.append("</TABLE><BR>");
		ret.append("Allocated: " + storage[ALLOCATEDSIZE] + "<BR>");
		ret.append("Set count: " + storage[SETCOUNT] + "<BR>");
		ret.append("Elements range: " + storage[ELEMENTSRANGE] + "<BR>");		
		ret.append("StoredElementsCount: " + storage[STOREDELEMENTSCOUNT] + "<BR>");
		ret.append("SetStoreSize: " + storage[SETSTORESIZE] + "<BR>");
		ret.append("SetAllocatedSizeIndexStart: " + storage[SETALLOCATEDSIZEINDEXSTART] + "<BR>");		
		ret.append("SetUsedSizeIndexStart: " + storage[SETUSEDSIZEINDEXSTART] + "<BR>");
		ret.append("SetStoreIndexStart: " + storage[SETSTOREINDEXSTART] + "<BR>");		
		ret.append("SetStoreStart: " + storage[SETSTORESTART] + "<BR>");				
		ret.append("Set reverse index start: " + storage[SETREVERSEINDEXARRAYSTART] + "<BR>");
		ret.append("<TABLE border=1 cols=11><TR><TD></TD>");		
		for (int i = 0;i < 10;i++) ret.append("<TD><B><CENTER>" + i + "</CENTER></B></TD>");
		ret.append("</TR>");		
		int c = 0;		
		// Each row consumes up to ten cells, so c advances until the whole array has been shown.
		while (c < storage.length)
		{
			ret.append("<TR><TD><B><CENTER>+" + c + "</CENTER></B></TD>");
			for (int i = 0;i < 10;i++)
			{
				if (c < storage.length) 
					ret.append("<TD>" + storage[c++] + "</TD>");
				else			
					ret.append("<TD>---</TD>");
			}
			ret.append("</TR>");		
		}		
		ret.append("</TABLE>"); 
		return ret.toString();		
	} 
	
	public String toHTMLString()
	{
		return IntSetArray.toHTMLString(storage);
	} 
	
	/**
	 * Overloads Object.equals rather than overriding it, so it is chosen only when the argument's
	 * static type is IntSetArray. Sets are compared by size and membership, ignoring order within
	 * a set.
	 */
	public boolean equals(IntSetArray a)
	{
		if (a.getSize() != getSize()) return false;
		if (a.getSetCount() != getSetCount()) return false;
		for (int i = 0;i < getSetCount();i++)
		{
			if (a.getSetSize(i) != getSetSize(i)) return false;
			for (int j = 0;j < getSetSize(i);j++)
			{
				if (!a.contains(i,get(i,j))) return false;
			}
		}
		return true;	
	}
}

/*
 * Keeps a set of non-negative ints twice over: a BitSet answers membership quickly, while items
 * holds the members in insertion order for indexed access. add, clear and removeLast update both
 * together, and weight counts the members in items.
 */
package beldetia.marvin.modelling.util;

import java.util.BitSet;

public class IntSet
{
	int size = -1;
	BitSet bitset = null;	
	int weight = 0;
	int [] items = null;

	/**
	 * Resets to empty; size is the current length of items, which ensure can grow later.
	 */
	void create(int size)
	{
		bitset = new BitSet(size);
		this.size = size;
		items = new int [size];
		weight = 0;		
	}

	public IntSet(int size)
	{
		create(size);		
	}
	
	public IntSet(int [] a)
	{
		this (a.length,a);
	}	

	public IntSet(int size,int [] a)
	{
		create(size);
		for (int i = 0;i < a.length;i++) {
			add(a[i]);
		}		
	}
	
	/**
	 * Two sets are equal when they hold the same members, in any order.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof IntSet)) return false;
		IntSet is = (IntSet)o;			
		if (getWeight() != is.getWeight()) return false;
		for (int i = 0;i < getWeight();i++) {
			if (!is.contains(get(i))) return false;
		}
		
		return true;	
	}
	
	public void removeAll() {
		create(size);
	}
	
	/**
	 * Grows items once weight + n reaches size; the new length is weight + 1, enough for one more
	 * add.
	 */
	void ensure(int n)
	{
		if (weight + n < size) return;
		int newsize = weight+1;
		int [] newitems = new int [newsize];
		System.arraycopy(items,0,newitems,0,weight);
		size = newsize;
		items = newitems;
	}
	
	public int add(int item) 
	{
		if (!bitset.get(item))
		{
			ensure(1);
			bitset.set(item);			
			items[weight++] = item;
		}
		return weight;
	}

	public int add(int [] items)
	{
		for (int i = 0;i < items.length;i++) {
			add(items[i]);
		}
		return weight;
	}
	
	public boolean contains(int item) 
	{
		return bitset.get(item);
	}
	
	public boolean contains(int [] items)
	{
		for (int i = 0;i < items.length;i++) 
			if (!contains(items[i])) return false;
		return true;			
	}

	public boolean containsAny(int [] items)
	{
		for (int i = 0;i < items.length;i++) 
			if (contains(items[i])) return true;
		return false;			
	}

	public int get(int index)
	{
		if (index >= weight || index < 0) throw new IndexOutOfBoundsException();
		return items[index];
	} 
	
	/**
	 * The last member is moved into the freed slot, so the order of the rest can change; e.g.
	 * items {4,7,9} minus 4 leaves {9,7}.
	 */
	public int clear(int item)
	{
		if (bitset.get(item)) 
		{
			for (int i = 0;i < weight;i++) 
			{
				if (items[i] == item) 
				{
					items[i] = items[weight-1];
				}
			}
			weight--;
			bitset.clear(item);
		}
		return weight; 
	}

	/**
	 * Takes the most recently placed member off both the list and the bit set, and returns it.
	 */
	public int removeLast()
	{
		weight--;
		bitset.clear(items[weight]);
		return items[weight];
	}
	
	public int getWeight()
	{
		return weight;
	}
	
	public int [] get()
	{
		int [] ret = new int [weight];
		System.arraycopy(items,0,ret,0,weight);
		return ret;
	}	
}

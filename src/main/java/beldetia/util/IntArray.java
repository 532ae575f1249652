package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class is based on {@link java.util.Vector}, however int is used instead
 * of Objects. Additionally there are not some methods of Vector.
 * This class is intended for large arrays. It allocates the memory in
 * blocks, every block contains <code>blockSize</code> number of ints
 * ({@link #DEFAULT_BLOCK_SIZE} by default). IntArray expands the number of
 * the blocks as the number of element grows, so elements never have to be
 * copied from one block to another.
 */


public final class IntArray implements Cloneable, java.io.Serializable
{
    /**
     * Contains the blocks.
     */
    private int[][] elementData = new int[0][];
    /**
     * The number of blocks which are in use inside {@link #elementData}.
     * <code>elementData.length >= blockCount</code>
     * @see #elementData
     */
    private int blockCount = 0;
    /**
     * The number of elements that can currently be stored.
     * @see #elementCount
     */
    private int currentCapacity = 0;
    /**
     * firstElements[i] is the first (smallest) element in the i-th block of
     * {@link #elementData} after sorting.
     * If {@link #firstElements} is <code>null</code> then this array is not
     * sorted (by {@link #sort}), so binary search cannot be used.
     */
    private int[] firstElements = null;

    /**
     * The number of valid elements in this vector.
     * @see #currentCapacity
     */
    private int elementCount = 0;

    /**
     * The default block size. Used when the default constructor is called.
     */
    public static final int DEFAULT_BLOCK_SIZE = 16384;
    /**
     * The size of blocks in this object.
     */
    private int blockSize = DEFAULT_BLOCK_SIZE;

    /**
     * Constructs a vector with the default block size.
     * @see #DEFAULT_BLOCK_SIZE
     */
    public IntArray()
    {
        this(DEFAULT_BLOCK_SIZE);
    }

    /**
     * Constructs a vector with user-supplied block size.
     * @param blockSize the size of blocks stored internally
     */
    public IntArray(int blockSize)
    {
        this.blockSize = blockSize;
    }

    /**
     * Copies the elements of this vector into the array.
     * The array must be big enough to hold all the elements in the vector.
     * @param anArray The array into which the components of the vector are to be copied.
     */
    public void copyInto(int[] anArray)
    {
        // This runs backwards from the last element, so the first write, at index elementCount-1,
        // fails at once when the array is too short.
        for (int i = elementCount; i-- > 0; )
        {
            anArray[i] = elementData[i / blockSize][i % blockSize];
        }
    }

    /**
     * Returns the contents of this vector in an array.
     * @return The contents of this vector.
     */
    public int[] toArray()
    {
        int[] anArray = new int[elementCount];
        copyInto(anArray);
        return anArray;
    }

    /**
     * Sets the size of this vector. If the new size is less than the current
     * size,components at index <code>newSize</code> and greater are discarded.
     * @param newSize The size to set this vector to.
     */
    public void setSize(int newSize)
    {
        // Shrinking keeps the allocated blocks and the stale values in them, which setSize can
        // expose again when the size grows back.
        ensureCapacity(newSize);
        elementCount = newSize;
        firstElements = null;
    }

    /**
     * Returns the current capacity of this vector.
     * @return The current capacity (which is always the multiple of block size) 
     * of this vector.
     */
    public int capacity()
    {
        return currentCapacity;
    }

    /**
     * Returns the number of components in this vector.
     * @return The number of components in this vector.
     */
    public int size()
    {
        return elementCount;
    }

    /**
     * Tests if this vector has no components.
     * @return <code>true</code> if this vector has no components.
     * <code>false</code> otherwise.
     */
    public boolean isEmpty()
    {
        return elementCount == 0;
    }


    /**
     * Tests if the given int is a component of this vector.
     * @param elem The int to be tested.
     * @return <code>true</code> if the argument is a component of this vector.
     * <code>false</code> otherwise.
     */
    public boolean contains(int elem)
    {
        return indexOf(elem, 0) >= 0;
    }

    /**
     * Searches for the first occurence of the given argument.
     * @param elem An int.
     * @return The index of the first occurrence of the argument in this
     * vector; returns -1 if the object is not found.
     */
    public int indexOf(int elem)
    {
        return indexOf(elem, 0);
    }

    /**
     * Finds the given int in the vector which is sorted before. The vector
     * must have been sorted.
     * @param num int to be found.
     * @return The index or -1 if the given int is not in the vector.
     * @throws IllegalStateException if the vector is not sorted.
     */
    public int indexOfWithBinarySearch(int num)
    {
        if (firstElements == null)
        {
            throw new IllegalStateException(
                    "Cannot perform binary search on a non-sorted array");
        }
        // firstElements is ascending after sort(), so a miss encodes the insertion point p as
        // -p-1. The block that could hold num is p-1; for example, -3 gives block 1.
        int blockIndex = Arrays.binarySearch(firstElements, num);
        if (blockIndex < 0)
        {
            blockIndex = -blockIndex - 2;
            // A value below the first element of the first block cannot be present.
            if (blockIndex < 0)
            {
                return -1;
            }
        }
        // Only the last block is partly filled. With blockSize 4 and 10 elements, its last valid
        // position is 9 % 4 = 1.
        int high = blockIndex == firstElements.length - 1
                ? (elementCount - 1) % blockSize : blockSize - 1;
        int pos = binarySearch(elementData[blockIndex], num, high);
        return pos < 0 ? -1 : (blockIndex * blockSize) + pos;
    }

    /**
    * Searches the specified array for the specified value using the binary
    * search algorithm.
    * @param a the array to be searched.
    * @param key the value to be searched for.
    * @param high specifies the range which will be searched in the array (zero
    * based, inclusive).
    * @return index of the search key, if it is contained in the array;
    * otherwise -1.
    */
    private static int binarySearch(int[] a, int key, int high)
    {
        int low = 0;

        // high is inclusive, so an empty range is given as high = -1.
        while (low <= high)
        {
            int mid = (low + high) >> 1;
            int midVal = a[mid];

            if (midVal < key)
            {
                low = mid + 1;
            }
            else if (midVal > key)
            {
                high = mid - 1;
            }
            else
            {
                return mid; // key found
            }
        }
        return -1; // key not found.
    }


    /**
     * Searches for the first occurence of the given argument, beginning the
     * search at index.
     * @param value An int object.
     * @param index The non-negative index to start searching from.
     * @return The index of the first occurrence of the object argument in this
     * vector at position index or later in the vector; returns -1 if the object
     * is not found.
     */
    public int indexOf(int value, int index)
    {
        // A negative start index is treated as 0.
        for (int i = Math.max(index, 0); i < elementCount; i++)
        {
            if (elementData[i / blockSize][i % blockSize] == value)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the last occurrence of the specified object in this
     * vector.
     * @param value an int.
     * @return  the index of the last occurrence of the specified int in this
     * vector, or -1 if this vector does not contain the int.
     */
    public int lastIndexOf(int value)
    {
        return lastIndexOf(value, elementCount - 1);
    }

    /**
     * Searches backwards for the specified object, starting from the
     * specified index, and returns an index to it.
     * @param elem an int.
     * @param index the index to start searching from.
     * @return  the index of the last occurrence of the specified object in this
     * vector at position less than or equal to <code>index</code> in the
     * vector; -1 if the object is not found.
     */
    public int lastIndexOf(int elem, int index)
    {
        // The index is not checked against elementCount, so a larger index reads stale slots in
        // allocated blocks or throws.
        for (int i = index; i >= 0; i--)
        {
            if (elem == elementData[i / blockSize][i % blockSize])
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the component at the specified index.
     * @param index an index into this vector.
     * @return  the component at the specified index.
     * @exception   IndexOutOfBoundsException invalid indices.
     */
    public int get(int index)
    {
        if (index < 0 || index >= elementCount)
        {
            throw new IndexOutOfBoundsException("Invalid index: " + index +
                    ". Element count: " + elementCount);
        }
        return elementData[index / blockSize][index % blockSize];
    }

    /**
     * Sets the component at the specified <code>index</code> of this vector to be
     * the specified int. The previous component at that position is discarded.
     * The index must be a value greater than or equal to 0 and less than the current size of the vector.
     * @param  index index of where to set the new component
     * @exception   ArrayIndexOutOfBoundsException if the index is invalid.
     */
    public void set(int index, int value)
    {
        if (index < 0 || index >= elementCount)
        {
            throw new ArrayIndexOutOfBoundsException("Invalid index: " + index +
                    ". Element count: " + elementCount);
        }
        setElement(index, value);
    }

    /**
     * Sets the element at the given index, growing the vector if the index is
     * past its end.
     * @see #set
     * @param index
     * @param value the int to be set.
     */
    public void setWithExpansion(int index, int value)
    {
        if (index < 0)
        {
            throw new ArrayIndexOutOfBoundsException("Negative index: " +
                    index);
        }
        if (index >= elementCount)
        {
            setSize(index + 1);
        }
        setElement(index, value);
    }

    /**
     * @see #set
     * @param index
     * @param value the int to be set
     */
    private void setElement(int index, int value)
    {
        // Any write may break the sorted order, so the binary-search index is dropped and sort()
        // must be called again.
        firstElements = null;
        int block = index / blockSize;
        int pos = index % blockSize;
        elementData[block][pos] = value;
    }

    /**
     * Adds the specified component to the end of this vector, increasing its
     * size by one. The capacity of this vector is increased by <code>blockSize</code> if
     * total number of components in the vector exceeds its capacity.
     * @param value the component to be added.
     */
    public void add(int value)
    {
        ensureCapacity(elementCount + 1);
        elementData[elementCount / blockSize][elementCount % blockSize] = value;
        elementCount++;
        firstElements = null;
    }

    /**
     * Removes all components from this vector and sets its size to zero.
     */
    public void clear()
    {
        // The blocks are kept; the array no longer counts as sorted.
        elementCount = 0;
        firstElements = null;
    }


    /**
     * Appends all the elements of the specified IntArray to this vector.
     * @param c a vector whose elements are to be added to this vector.
     * @return <tt>true</tt> if this collection changed as a result of the call
     */
    public boolean addAll(IntArray c)
    {
        if (c == null || c.size() == 0)
        {
            return false;
        }

        // Capacity is reserved once up front, so the add calls below never reallocate. Each add
        // also resets firstElements.
        ensureCapacity(elementCount + c.elementCount);
        for (int i = 0, n = c.elementCount; i < n; i++)
        {
            add(c.elementData[i / c.blockSize][i % c.blockSize]);
        }
        return true;
    }

    /**
     * Sets all elements of this vector to the fill value.
     * @param fill_value
     */
    public void fill(int fill_value)
    {
        for (int x = 0; x < elementCount; x++)
        {
            elementData[x / blockSize][x % blockSize] = fill_value;
        }
        if (firstElements != null)
        {
            Arrays.fill(firstElements, fill_value);
        }
    }


    /**
     * Sorts the elements into ascending order and records the first element
     * of each block, which enables {@link #indexOfWithBinarySearch}.
     */
    public void sort()
    {
        if (elementCount > 1)
        {
            qsort(0, elementCount - 1);
        }
        // Every block in use is recorded, including the partly filled last one. Its first slot is
        // valid only when elementCount > 0.
        firstElements = new int[(elementCount + blockSize - 1) / blockSize];
        for (int x = 0; x < firstElements.length; x++)
        {
            firstElements[x] = elementData[x][0];
        }
    }

    /**
     * This method increases the capacity as desired. The block array grows by
     * half of the needed block count and new blocks are allocated.
     * @see #currentCapacity
     * @see #blockCount
     * @param minCapacity the minimum desired value for <tt>currentCapacity</tt>.
     */
    private void ensureCapacity(int minCapacity)
    {
        if (minCapacity <= currentCapacity)
        {
            return;
        }

        int oldElementDataLength = elementData.length;
        // This is the ceiling of minCapacity / blockSize. For example, 16385 with the default size
        // needs 2 blocks.
        blockCount = minCapacity / blockSize;
        if (minCapacity % blockSize > 0)
        {
            blockCount++;
        }
        if (blockCount > elementData.length)
        {
            // Reallocate the array
            int[][] newData = new int[blockCount * 3 / 2 + 1][];
            System.arraycopy(elementData, 0, newData, 0,
                    elementData.length);
            elementData = newData;
        }
        // Every new slot, including the spare ones, gets a block at once, so a later call only
        // needs to bump blockCount.
        for (int x = oldElementDataLength; x < elementData.length; x++)
        {
            elementData[x] = new int[blockSize];
        }

        currentCapacity = blockCount * blockSize;
    }

    /**
     * Sorts the given range into ascending numerical order.
     * @param left index of lowest element
     * @param right index of highest element
     */
    private void qsort(int left, int right)
    {
        sort1(left, right - left + 1);
    }

    /**
     * Sorts <code>len</code> elements starting at <code>off</code>. A range
     * inside a single block is sorted directly, otherwise a quicksort across
     * the blocks is used.
     * @param off
     * @param len
     */
    private void sort1(int off, int len)
    {
        int hi = off + len - 1;
        int loBlock = off / blockSize;
        int hiBlock = hi / blockSize;
        // A range inside one block is handed to Arrays.sort on that block alone, with no
        // cross-block index arithmetic.
        if (loBlock == hiBlock)
        {
            int loPos = off % blockSize;
            int hiPos = hi % blockSize;
            int[] block = elementData[loBlock];
            Arrays.sort(block, loPos, hiPos + 1);
            return;
        }

        // Insertion sort on smallest arrays
        if (len < 7)
        {
            for (int i = off; i < len + off; i++)
            {
                for (int j = i; j > off && compare(j - 1, j); j--)
                {
                    swap(j, j - 1);
                }
            }
            return;
        }

        // Choose a partition element, v
        int m = off + (len / 2);       // Small arrays, middle element
        if (len > 7)
        {
            int l = off;
            int n = off + len - 1;
            if (len > 40)
            {               // Big arrays, pseudomedian of 9
                int s = len / 8;
                l = med3(l, l + s, l + 2 * s);
                m = med3(m - s, m, m + s);
                n = med3(n - 2 * s, n - s, n);
            }
            m = med3(l, m, n); // Mid-size, med of 3
        }
        int v = elementData[m / blockSize][m % blockSize];
        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while (true)
        {
            while ((b <= c) &&
                    (elementData[b / blockSize][b % blockSize] <= v))
            {
                if (elementData[b / blockSize][b % blockSize] == v)
                {
                    swap(a++, b);
                }
                b++;
            }
            while (c >= b &&
                    elementData[c / blockSize][c % blockSize] >= v)
            {
                if (elementData[c / blockSize][c % blockSize] == v)
                {
                    swap(c, d--);
                }
                c--;
            }
            if (b > c)
            {
                break;
            }
            swap(b++, c--);
        }

        // Swap partition elements back to middle
        int n = off + len;
        int s = Math.min(a - off, b - a);
        vecswap(off, b - s, s);
        s = Math.min(d - c, n - d - 1);
        vecswap(b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1)
        {
            sort1(off, s);
        }
        if ((s = d - c) > 1)
        {
            sort1(n - s, s);
        }
    }


    /**
     * Returns the index of the median of the three indexed elements.
     */
    private int med3(int a, int b, int c)
    {
        int aValue = elementData[a / blockSize][a % blockSize];
        int bValue = elementData[b / blockSize][b % blockSize];
        int cValue = elementData[c / blockSize][c % blockSize];
        return (aValue < bValue ? (bValue < cValue ? b : aValue < cValue
                ? c : a) : (bValue > cValue ? b
                : aValue > cValue ? c : a));
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private void vecswap(int a, int b, int n)
    {
        for (int i = 0; i < n; i++, a++, b++)
        {
            swap(a, b);
        }
    }

    /**
     * Compares values of the given indices in the <code>elementData</code>.
     */
    private boolean compare(int i1, int i2)
    {
        return (elementData[i1 / blockSize][i1 % blockSize] >
                elementData[i2 / blockSize][i2 % blockSize]);
    }

    /**
     *
     * Swaps two values in the <code>elementData</code>.
     */
    private void swap(int i1, int i2)
    {
        int block1[] = elementData[i1 / blockSize];
        int offset1 = i1 % blockSize;

        int block2[] = elementData[i2 / blockSize];
        int offset2 = i2 % blockSize;
        int tmp = block1[offset1];
        block1[offset1] = block2[offset2];
        block2[offset2] = tmp;
    }


    /**
     * Self-check for ascending distinct values: it fills 4,000,000 elements across several blocks
     * and checks that each value is found at its own index.
     */
    public static void main(String[] args)
    {
        IntArray iv = new IntArray();
        int count = 4000000;
        for (int x = 0; x < count; x++)
        {
            iv.add(x);
        }
        System.err.println("---------");
        iv.sort();
        System.err.println("---------");
        for (int x = 0; x < count; x++)
        {
            if (iv.indexOfWithBinarySearch(x) != x)
            {
                System.err.println("Binary search error !!! " + x);
                break;
            }
        }

    }

}

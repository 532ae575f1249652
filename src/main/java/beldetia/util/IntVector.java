package beldetia.util;

import java.util.Arrays;

/**
 * A growable array of ints, like {@link java.util.Vector} but holding
 * primitive ints. The elements are stored in {@link #elementData}; only the
 * first {@link #size()} of them are valid.
 */
public class IntVector implements Cloneable, java.io.Serializable
{
    /**
     * The array buffer of the elements. Its length is the capacity.
     */
    public int[] elementData;

    /**
     * The number of valid elements.
     */
    protected int elementCount;

    /**
     * Constructs an empty vector with capacity 10.
     */
    public IntVector()
    {
        this(10);
    }

    /**
     * Constructs an empty vector with the given capacity.
     */
    public IntVector(int initialCapacity)
    {
        elementData = new int[initialCapacity < 0 ? 0 : initialCapacity];
    }

    /**
     * Constructs a vector holding a copy of the given array.
     */
    public IntVector(int[] array)
    {
        elementData = array.clone();
        elementCount = array.length;
    }

    private void ensureCapacity(int minCapacity)
    {
        if (minCapacity > elementData.length) {
            int newCapacity = Math.max(elementData.length * 2, minCapacity);
            elementData = Arrays.copyOf(elementData, Math.max(newCapacity, 10));
        }
    }

    private void checkIndex(int index)
    {
        if (index < 0 || index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        }
    }

    public int size()
    {
        return elementCount;
    }

    public boolean isEmpty()
    {
        return elementCount == 0;
    }

    /**
     * Appends the element.
     */
    public void add(int value)
    {
        ensureCapacity(elementCount + 1);
        elementData[elementCount++] = value;
    }

    /**
     * Appends the element.
     */
    public void addElement(int value)
    {
        add(value);
    }

    /**
     * Inserts the element at the given index, shifting the later ones.
     */
    public void add(int index, int value)
    {
        if (index < 0 || index > elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " > " + elementCount);
        }
        ensureCapacity(elementCount + 1);
        System.arraycopy(elementData, index, elementData, index + 1, elementCount - index);
        elementData[index] = value;
        elementCount++;
    }

    /**
     * Inserts the element at the given index, shifting the later ones.
     */
    public void insertElementAt(int value, int index)
    {
        add(index, value);
    }

    /**
     * Appends all elements of the other vector.
     */
    public void addAll(IntVector other)
    {
        int n = other.elementCount;
        ensureCapacity(elementCount + n);
        System.arraycopy(other.elementData, 0, elementData, elementCount, n);
        elementCount += n;
    }

    public int get(int index)
    {
        checkIndex(index);
        return elementData[index];
    }

    public int elementAt(int index)
    {
        return get(index);
    }

    public int firstElement()
    {
        return get(0);
    }

    public int lastElement()
    {
        return get(elementCount - 1);
    }

    /**
     * Replaces the element at the given index.
     * @return the element replaced
     */
    public int set(int index, int value)
    {
        checkIndex(index);
        int old = elementData[index];
        elementData[index] = value;
        return old;
    }

    /**
     * Replaces the element at the given index.
     */
    public void setElementAt(int value, int index)
    {
        set(index, value);
    }

    /**
     * Removes the element at the given index.
     * @return the element removed
     */
    public int remove(int index)
    {
        checkIndex(index);
        int old = elementData[index];
        System.arraycopy(elementData, index + 1, elementData, index, elementCount - index - 1);
        elementCount--;
        return old;
    }

    public void removeElementAt(int index)
    {
        remove(index);
    }

    /**
     * Removes the first occurrence of the value.
     * @return true if the value was found
     */
    public boolean removeElement(int value)
    {
        int i = indexOf(value);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }

    /**
     * Removes and returns the last element.
     */
    public int removeLast()
    {
        return remove(elementCount - 1);
    }

    public void clear()
    {
        elementCount = 0;
    }

    public void removeAllElements()
    {
        clear();
    }

    /**
     * Sets the size; new elements are 0.
     */
    public void setSize(int newSize)
    {
        ensureCapacity(newSize);
        if (newSize > elementCount) {
            Arrays.fill(elementData, elementCount, newSize, 0);
        }
        elementCount = newSize;
    }

    public void trimToSize()
    {
        if (elementData.length > elementCount) {
            elementData = Arrays.copyOf(elementData, elementCount);
        }
    }

    /**
     * Sets every element to the value.
     */
    public void fill(int value)
    {
        Arrays.fill(elementData, 0, elementCount, value);
    }

    public boolean contains(int value)
    {
        return indexOf(value) >= 0;
    }

    /**
     * Returns the index of the first occurrence of the value, or -1.
     */
    public int indexOf(int value)
    {
        return indexOf(value, 0);
    }

    /**
     * Returns the index of the first occurrence of the value at or after
     * <code>from</code>, or -1.
     */
    public int indexOf(int value, int from)
    {
        for (int i = from < 0 ? 0 : from; i < elementCount; i++) {
            if (elementData[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns an index of the value in a vector sorted in ascending order
     * (see {@link #sort()}), or -1.
     */
    public int indexOfWithBinarySearch(int value)
    {
        int i = Arrays.binarySearch(elementData, 0, elementCount, value);
        return i < 0 ? -1 : i;
    }

    /**
     * Returns how many times the value occurs.
     */
    public int count(int value)
    {
        int c = 0;
        for (int i = 0; i < elementCount; i++) {
            if (elementData[i] == value) {
                c++;
            }
        }
        return c;
    }

    /**
     * Returns whether the vector holds at least two different values.
     */
    public boolean hasSeveralValues()
    {
        for (int i = 1; i < elementCount; i++) {
            if (elementData[i] != elementData[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the elements in ascending order.
     */
    public void sort()
    {
        Arrays.sort(elementData, 0, elementCount);
    }

    /**
     * Reverses the order of the elements.
     */
    public void reverse()
    {
        for (int i = 0, j = elementCount - 1; i < j; i++, j--) {
            int t = elementData[i];
            elementData[i] = elementData[j];
            elementData[j] = t;
        }
    }

    /**
     * Copies the elements into the array, which must be big enough.
     */
    public void copyInto(int[] anArray)
    {
        System.arraycopy(elementData, 0, anArray, 0, elementCount);
    }

    /**
     * Returns a new array holding the elements.
     */
    public int[] toArray()
    {
        return Arrays.copyOf(elementData, elementCount);
    }

    public Object clone()
    {
        try {
            IntVector v = (IntVector) super.clone();
            v.elementData = elementData.clone();
            return v;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}

package beldetia.util;

import java.util.Arrays;

/**
 * A growable array of longs, like {@link java.util.Vector} but holding
 * primitive longs.
 */
public class LongVector implements java.io.Serializable
{
    private long[] elementData = new long[10];
    private int elementCount;

    /**
     * Appends the element.
     */
    public void add(long value)
    {
        if (elementCount == elementData.length) {
            elementData = Arrays.copyOf(elementData, elementData.length * 2);
        }
        elementData[elementCount++] = value;
    }

    public long get(int index)
    {
        if (index < 0 || index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        }
        return elementData[index];
    }

    public int size()
    {
        return elementCount;
    }

    /**
     * Returns a new array holding the elements.
     */
    public long[] toArray()
    {
        return Arrays.copyOf(elementData, elementCount);
    }
}

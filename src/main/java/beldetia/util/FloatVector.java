package beldetia.util;

import java.util.Arrays;

/**
 * A growable array of floats, like {@link java.util.Vector} but holding
 * primitive floats. The elements are stored in {@link #elementData}; only the
 * first {@link #size()} of them are valid.
 */
public class FloatVector implements java.io.Serializable
{
    /**
     * The array buffer of the elements. Its length is the capacity.
     */
    public float[] elementData;

    private int elementCount;

    public FloatVector()
    {
        this(10);
    }

    public FloatVector(int initialCapacity)
    {
        elementData = new float[initialCapacity < 1 ? 1 : initialCapacity];
    }

    /**
     * Appends the element.
     */
    public void addElement(float value)
    {
        if (elementCount == elementData.length) {
            elementData = Arrays.copyOf(elementData, elementData.length * 2);
        }
        elementData[elementCount++] = value;
    }

    public float elementAt(int index)
    {
        if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        }
        return elementData[index];
    }

    /**
     * Sets the size; new elements are 0.
     */
    public void setSize(int newSize)
    {
        if (newSize > elementData.length) {
            elementData = Arrays.copyOf(elementData, newSize);
        }
        if (newSize > elementCount) {
            Arrays.fill(elementData, elementCount, newSize, 0f);
        }
        elementCount = newSize;
    }

    public int size()
    {
        return elementCount;
    }
}

package beldetia.struc;

import beldetia.marvin.io.MolExportException;

import java.io.Serializable;

/**
 * A property value of a molecule or document, stored in an {@link MPropertyContainer}.
 */
public abstract class MProp implements Serializable, Cloneable {
    private static final long serialVersionUID = -3462802316541786004L;

    private boolean coordDependent;
    private long grinvCC;

    /**
     * Marks the property as depending on the coordinates of the molecule in the state given by
     * its graph invariant change counter.
     */
    protected final void setCoordDependent(long cc) {
        coordDependent = true;
        grinvCC = cc;
    }

    /**
     * True if the property depends on the coordinates of its molecule.
     */
    public final boolean isCoordDependent() {
        return coordDependent;
    }

    /**
     * Returns the graph invariant change counter of the molecule state for which a coordinate
     * dependent property is valid.
     */
    public final long getGrinvCC() {
        return grinvCC;
    }

    /**
     * Makes a coordinate dependent property valid for the molecule state given by the counter.
     */
    final void revalidate(long cc) {
        if (coordDependent) {
            grinvCC = cc;
        }
    }

    /**
     * Returns the value as a string.
     *
     * @param fmt   the format of a structure value (e.g. "mol", "smiles"), or null
     * @param flags format dependent flags
     */
    public abstract String convertToString(String fmt, int flags) throws MolExportException;

    /**
     * Returns the value as a string, see {@link #convertToString(String, int)}.
     */
    public String convertToString(String fmt) throws MolExportException {
        return convertToString(fmt, 0);
    }

    /**
     * Returns the value object.
     */
    public abstract Object getPropValue();

    /**
     * Returns the name of the property type, e.g. "integer".
     */
    public abstract String getPropType();

    /**
     * Returns the XML Schema type of the value, e.g. "integer", "string".
     */
    public abstract String getPropXSDType();

    /**
     * Returns the number of elements of an array value, or -1 for a scalar.
     */
    public int getPropArraySize() {
        return -1;
    }

    /**
     * Returns a copy of the property.
     */
    public abstract MProp cloneProp();

    /**
     * Returns a copy of the property, see {@link #cloneProp()}.
     */
    public Object clone() {
        return cloneProp();
    }
}

/*
 * Holds one typed property value bound to a property descriptor, which supplies its type, name,
 * index and bitset width. Typed getters and setters first compare the requested type with the
 * descriptor's and throw UnsupportedOperationException on a mismatch. String, int and double
 * values are stored boxed in a single Object field, while every bitset accessor throws. match
 * compares this value with an entity property value of the same type and property index.
 */
package beldetia.clustering.backend;

import java.util.BitSet;

/**
 * Class for PQValue implementations...
 */
public class SimplePQValue implements PQValue {
    EPropDesc pd;
    /**
     * Stays null until a setter runs; the typed setters store a String, Integer or Double matching
     * the descriptor type.
     */
    Object value;

    public SimplePQValue(EPropDesc pd) {
        if (pd == null) {
            throw new NullPointerException("Property descriptor is null");
        }
        this.pd = pd;
    }

    public boolean match(EPropValue v) {
        // A type or property-index mismatch throws instead of returning false, so callers must
        // only match values of the same property.
        if (getType() != v.getType() || getPropertyIndex() != v.getPropertyIndex()) {
            throw new UnsupportedOperationException();
        }
        switch (getType()) {
            case STRINGPROP:
            case INTPROP:
            case DOUBLEPROP:
                // Compares the boxed objects with equals, so an Integer 3 does not equal a Double
                // 3.0.
                return value.equals(v.getValue());
            case BITSETPROP:
                throw new UnsupportedOperationException("Not supported yet");
            case OBJECTPROP:
                throw new UnsupportedOperationException("Not supported yet");
            default:
                throw new UnsupportedOperationException("Consistency error");
        }
    }

    public PropertyTypes getType() {
        return pd.getType();
    }

    public String getName() {
        return pd.getName();
    }

    public int getBitSetBitCount() {
        // The width comes from the descriptor and is only available for bitset properties.
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }
        return pd.getBitSetBitCount();
    }

    public int getPropertyIndex() {
        return pd.getPropertyIndex();
    }

    public BitSet getBitSetValue() {
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void getBitSetValue(BitSet b) {
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public double getDoubleValue() {
        if (getType() != PropertyTypes.DOUBLEPROP) {
            throw new UnsupportedOperationException();
        }
        // The cast relies on the stored object being a Double; a value of another class stored
        // through setValue raises ClassCastException here.
        return ((Double)value).doubleValue();
    }

    public int getIntValue() {
        if (getType() != PropertyTypes.INTPROP) {
            throw new UnsupportedOperationException();
        }
        return ((Integer)value).intValue();
    }

    public String getStringValue() {
        if (getType() != PropertyTypes.STRINGPROP) {
            throw new UnsupportedOperationException();
        }
        return (String)value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isBitSet(int bindex) {
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setBitSetValue(BitSet b) {
        if (getType() != PropertyTypes.BITSETPROP) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDoubleValue(double d) {
        if (getType() != PropertyTypes.DOUBLEPROP) {
            throw new UnsupportedOperationException();
        }
        // Boxing here keeps the field consistent with the cast in getDoubleValue and the equals
        // comparison in match.
        value = new Double(d);
    }

    public void setIntValue(int v) {
        if (getType() != PropertyTypes.INTPROP) {
            throw new UnsupportedOperationException();
        }
        value = new Integer(v);
    }

    public void setStringValue(String s) {
        if (getType() != PropertyTypes.STRINGPROP) {
            throw new UnsupportedOperationException();
        }
        value = s;
    }

    /**
     * Unlike the typed setters, this applies no type check against the descriptor.
     */
    public void setValue(Object value) {
        this.value = value;
    }

}

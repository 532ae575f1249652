package beldetia.clustering.backend;

import java.util.BitSet;

/**
 * The value of a property of one entity. The typed accessors throw
 * UnsupportedOperationException for a property of another type.
 */
public interface EPropValue extends EPropDesc {
    public Object getValue();
    public void setValue(Object value);
    public int getIntValue();
    public void setIntValue(int v);
    public double getDoubleValue();
    public void setDoubleValue(double d);
    public String getStringValue();
    public void setStringValue(String s);
    public BitSet getBitSetValue();
    public void getBitSetValue(BitSet b);
    public boolean isBitSet(int bindex);
    public void setBitSetValue(BitSet b);
}

package beldetia.clustering.backend;

import java.util.BitSet;

/**
 * Direct access to the property values of an entity by property type and index.
 */
public interface FlatProperties {
    public int getIntProperty(int iPropIndex);
    public void setIntProperty(int iPropIndex, int iPropValue);
    public double getDoubleProperty(int dPropIndex);
    public void setDoubleProperty(int dPropIndex, double dPropValue);
    public String getStringProperty(int sPropIndex);
    public void setStringProperty(int sPropIndex, String sPropValue);
    public void appendStringProperty(int sPropIndex, StringBuffer sb);
    public BitSet getBitSetProperty(int bPropIndex);
    public void getBitSetProperty(int bPropIndex, BitSet b);
    public boolean isBitSet(int bPropIndex, int bitIndex);
    public void setBitSetProperty(int bPropIndex, BitSet b);
    public Object getObjectProperty(int oPropIndex);
    public void setObjectProperty(int oPropIndex, Object o);
}

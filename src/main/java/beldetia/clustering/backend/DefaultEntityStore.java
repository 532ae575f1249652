package beldetia.clustering.backend;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Entity store of a fixed capacity. Each property holds one value slot for every entity
 * position; property names are unique over all property types.
 */
public class DefaultEntityStore implements EntityStore<Entity> {

    private final int capacity;
    private int size = 0;

    private final Vector<String> intNames = new Vector<String>();
    private final Vector<String> doubleNames = new Vector<String>();
    private final Vector<String> stringNames = new Vector<String>();
    private final Vector<String> objectNames = new Vector<String>();
    private final Vector<String> bitSetNames = new Vector<String>();
    private final Vector<Integer> bitCounts = new Vector<Integer>();

    private final Vector<int[]> intValues = new Vector<int[]>();
    private final Vector<double[]> doubleValues = new Vector<double[]>();
    private final Vector<String[]> stringValues = new Vector<String[]>();
    private final Vector<Object[]> objectValues = new Vector<Object[]>();
    private final Vector<BitSet[]> bitSetValues = new Vector<BitSet[]>();

    private final Map<String, PropertyTypes> types = new HashMap<String, PropertyTypes>();

    private Events.DefaultStoreEventHandler seh = null;
    private int sscc = 0;
    private int scc = 0;
    private int cc = 0;

    /**
     * @param capacity the number of entities the store can hold
     * @param ipc expected number of int properties
     * @param bpc expected number of bit set properties
     * @param bbc expected total number of bits of the bit set properties
     * @param dpc expected number of double properties
     * @param opc expected number of object and string properties
     */
    public DefaultEntityStore(int capacity, int ipc, int bpc, int bbc, int dpc, int opc) {
        this.capacity = capacity;
        intValues.ensureCapacity(ipc);
        bitSetValues.ensureCapacity(bpc);
        doubleValues.ensureCapacity(dpc);
        objectValues.ensureCapacity(opc);
    }

    /**
     * Adds an entity with empty property values.
     * @return the new entity
     */
    public Entity addEntity() {
        if (size >= capacity) {
            throw new IndexOutOfBoundsException("Entity store is full, capacity: " + capacity);
        }
        int eid = size++;
        storeChanged();
        if (seh != null) {
            seh.entityAdded(this, eid);
        }
        return getEntity(eid);
    }

    public int size() {
        return size;
    }

    public Entity getEntity(int eid) {
        if (eid < 0 || eid >= size) {
            throw new IndexOutOfBoundsException("Entity index " + eid + ", size " + size);
        }
        return new DefaultEntity(eid);
    }

    public int indexOf(Entity e) {
        return e.getStore() == this ? e.getIndex() : -1;
    }

    public int getSSCC() {
        return sscc;
    }

    public int getSCC() {
        return scc;
    }

    public int getCC() {
        return cc;
    }

    private void storeStructureChanged() {
        sscc++;
        storeChanged();
        if (seh != null) {
            seh.storeStructureChanged();
        }
    }

    private void storeChanged() {
        scc++;
        cc++;
    }

    private void changed() {
        cc++;
    }

    public RAIterator<Entity> iterator() {
        return RAIterator(this);
    }

    /**
     * Iterates the entities of any store in index order.
     */
    public static RAIterator<Entity> RAIterator(final EntityStore s) {
        return new SimpleRAIterator<Entity>(new RandomAccess<Entity>() {
            public int size() {
                return s.size();
            }

            public Entity get(int index) {
                return s.getEntity(index);
            }

            public int indexOf(Entity e) {
                return s.indexOf(e);
            }

            public int getCC() {
                return s.getSCC();
            }
        });
    }

    /**
     * Text of an entity: its index and its property values.
     */
    public static String entityToString(Entity e) {
        StringBuffer sb = new StringBuffer();
        sb.append("Entity ").append(e.getIndex()).append(" {");
        boolean first = true;
        for (Iterator<EPropValue> it = e.properties().iterator(); it.hasNext();) {
            EPropValue v = it.next();
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(v.getName()).append('=').append(v.getValue());
        }
        return sb.append('}').toString();
    }

    public int getPropertyIndex(String name) {
        PropertyTypes t = types.get(name);
        if (t == null) {
            return -1;
        }
        return names(t).indexOf(name);
    }

    public int[] getPropertyIndex(String[] props) {
        int[] ret = new int[props.length];
        for (int i = 0; i < props.length; i++) {
            ret[i] = getPropertyIndex(props[i]);
        }
        return ret;
    }

    public PropertyTypes getPropertyType(String name) {
        return types.get(name);
    }

    private Vector<String> names(PropertyTypes t) {
        switch (t) {
        case INTPROP:
            return intNames;
        case DOUBLEPROP:
            return doubleNames;
        case STRINGPROP:
            return stringNames;
        case OBJECTPROP:
            return objectNames;
        case BITSETPROP:
            return bitSetNames;
        default:
            throw new UnsupportedOperationException();
        }
    }

    public String getIntPropertyName(int index) {
        return intNames.get(index);
    }

    public String[] getIntPropertyNames() {
        return intNames.toArray(new String[intNames.size()]);
    }

    public String getDoublePropertyName(int index) {
        return doubleNames.get(index);
    }

    public String[] getDoublePropertyNames() {
        return doubleNames.toArray(new String[doubleNames.size()]);
    }

    public String getStringPropertyName(int index) {
        return stringNames.get(index);
    }

    public String[] getStringPropertyNames() {
        return stringNames.toArray(new String[stringNames.size()]);
    }

    public String getObjectPropertyName(int index) {
        return objectNames.get(index);
    }

    public String[] getObjectPropertyNames() {
        return objectNames.toArray(new String[objectNames.size()]);
    }

    public String getBitSetPropertyName(int index) {
        return bitSetNames.get(index);
    }

    public String[] getBitSetPropertyNames() {
        return bitSetNames.toArray(new String[bitSetNames.size()]);
    }

    public int getIntPropertyCount() {
        return intNames.size();
    }

    public int getDoublePropertyCount() {
        return doubleNames.size();
    }

    public int getStringPropertyCount() {
        return stringNames.size();
    }

    public int getObjectPropertyCount() {
        return objectNames.size();
    }

    public int getBitSetPropertyCount() {
        return bitSetNames.size();
    }

    public int getBitSetPropertyBitCount(int pid) {
        return bitCounts.get(pid).intValue();
    }

    public int[] getBitSetPropertyBitCounts() {
        int[] ret = new int[bitCounts.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = bitCounts.get(i).intValue();
        }
        return ret;
    }

    /**
     * Registers new property names of a type and returns their indexes.
     */
    private int[] addNames(PropertyTypes t, String[] props) {
        Vector<String> n = names(t);
        int[] ret = new int[props.length];
        for (int i = 0; i < props.length; i++) {
            if (types.containsKey(props[i]) || Arrays.asList(props).subList(0, i).contains(props[i])) {
                throw new IllegalArgumentException("Property " + props[i] + " already exists");
            }
        }
        for (int i = 0; i < props.length; i++) {
            types.put(props[i], t);
            n.add(props[i]);
            ret[i] = n.size() - 1;
        }
        return ret;
    }

    private void propertiesAdded(PropertyTypes t, int[] idx, String[] props) {
        storeStructureChanged();
        if (seh != null) {
            for (int i = 0; i < idx.length; i++) {
                seh.propertyAdded(this, t, idx[i], props[i]);
            }
        }
    }

    public int[] addIntProperties(String[] props) {
        int[] idx = addNames(PropertyTypes.INTPROP, props);
        for (int i = 0; i < props.length; i++) {
            intValues.add(new int[capacity]);
        }
        propertiesAdded(PropertyTypes.INTPROP, idx, props);
        return idx;
    }

    public int[] addDoubleProperties(String[] props) {
        int[] idx = addNames(PropertyTypes.DOUBLEPROP, props);
        for (int i = 0; i < props.length; i++) {
            doubleValues.add(new double[capacity]);
        }
        propertiesAdded(PropertyTypes.DOUBLEPROP, idx, props);
        return idx;
    }

    public int[] addBitSetProperties(String[] props, int[] nBits) {
        int[] idx = addNames(PropertyTypes.BITSETPROP, props);
        for (int i = 0; i < props.length; i++) {
            bitSetValues.add(new BitSet[capacity]);
            bitCounts.add(Integer.valueOf(nBits[i]));
        }
        propertiesAdded(PropertyTypes.BITSETPROP, idx, props);
        return idx;
    }

    public int[] addStringProperties(String[] props) {
        int[] idx = addNames(PropertyTypes.STRINGPROP, props);
        for (int i = 0; i < props.length; i++) {
            stringValues.add(new String[capacity]);
        }
        propertiesAdded(PropertyTypes.STRINGPROP, idx, props);
        return idx;
    }

    public int[] addObjectProperties(String[] props) {
        int[] idx = addNames(PropertyTypes.OBJECTPROP, props);
        for (int i = 0; i < props.length; i++) {
            objectValues.add(new Object[capacity]);
        }
        propertiesAdded(PropertyTypes.OBJECTPROP, idx, props);
        return idx;
    }

    public Events.StoreEventHandler getStoreEventHandler() {
        if (seh == null) {
            seh = new Events.DefaultStoreEventHandler(this);
        }
        return seh;
    }

    public StoreProperties properties() {
        return new PropertyHandler.DefaultEntityStorePropertyHandler(this);
    }

    /**
     * Handle of one entity position of the store.
     */
    private class DefaultEntity implements Entity, FlatProperties {

        private int id;

        DefaultEntity(int id) {
            this.id = id;
        }

        public EntityStore getStore() {
            return DefaultEntityStore.this;
        }

        public int getIndex() {
            return id;
        }

        public EntityProperties properties() {
            return new PropertyHandler.DefaultEntityPropertyHandler(this);
        }

        public FlatProperties flatProperties() {
            return this;
        }

        public void releaseEntity() {
            id = -1;
        }

        private void propertyChanged(PropertyTypes t, int pid) {
            changed();
            if (seh != null) {
                seh.propertyChanged(DefaultEntityStore.this, id, t, pid);
            }
        }

        public int getIntProperty(int iPropIndex) {
            return intValues.get(iPropIndex)[id];
        }

        public void setIntProperty(int iPropIndex, int iPropValue) {
            intValues.get(iPropIndex)[id] = iPropValue;
            propertyChanged(PropertyTypes.INTPROP, iPropIndex);
        }

        public double getDoubleProperty(int dPropIndex) {
            return doubleValues.get(dPropIndex)[id];
        }

        public void setDoubleProperty(int dPropIndex, double dPropValue) {
            doubleValues.get(dPropIndex)[id] = dPropValue;
            propertyChanged(PropertyTypes.DOUBLEPROP, dPropIndex);
        }

        public String getStringProperty(int sPropIndex) {
            return stringValues.get(sPropIndex)[id];
        }

        public void setStringProperty(int sPropIndex, String sPropValue) {
            stringValues.get(sPropIndex)[id] = sPropValue;
            propertyChanged(PropertyTypes.STRINGPROP, sPropIndex);
        }

        public void appendStringProperty(int sPropIndex, StringBuffer sb) {
            sb.append(getStringProperty(sPropIndex));
        }

        public BitSet getBitSetProperty(int bPropIndex) {
            BitSet b = bitSetValues.get(bPropIndex)[id];
            return b == null ? new BitSet(getBitSetPropertyBitCount(bPropIndex)) : (BitSet)b.clone();
        }

        public void getBitSetProperty(int bPropIndex, BitSet b) {
            b.clear();
            BitSet v = bitSetValues.get(bPropIndex)[id];
            if (v != null) {
                b.or(v);
            }
        }

        public boolean isBitSet(int bPropIndex, int bitIndex) {
            BitSet v = bitSetValues.get(bPropIndex)[id];
            return v != null && v.get(bitIndex);
        }

        public void setBitSetProperty(int bPropIndex, BitSet b) {
            bitSetValues.get(bPropIndex)[id] = b == null ? null : (BitSet)b.clone();
            propertyChanged(PropertyTypes.BITSETPROP, bPropIndex);
        }

        public Object getObjectProperty(int oPropIndex) {
            return objectValues.get(oPropIndex)[id];
        }

        public void setObjectProperty(int oPropIndex, Object o) {
            objectValues.get(oPropIndex)[id] = o;
            propertyChanged(PropertyTypes.OBJECTPROP, oPropIndex);
        }

        public String toString() {
            return entityToString(this);
        }
    }
}

/*
 * Keeps a growing collection of entities spread over a list of fixed-capacity base stores, and
 * presents them as one store with one global index space. The first base is the reference for all
 * property metadata; every later base is built from it and gets the same properties. Each later
 * base has one IntPermutation per property type that maps a first-base property index to that
 * base's own index. Entities are handed out as EntityProxy objects that split the global index
 * into base number and local index, and translate each property index through the permutation of
 * their base. Change counters and optional events are raised on entity adds, property additions
 * and property writes.
 */
package beldetia.clustering.backend;

import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.Vector;

/**
 * Implements the three change-count callbacks itself, so proxies and mutators bump its counters
 * directly.
 */
public class StretchingEntityStore implements EntityStore<Entity>, Events.ChangeCountListener {
    private int basesize = -1;
    /**
     * Each base holds 1 << 14 = 16384 entities, so a global index splits into base number (index
     * >> 14) and local slot (index & basemask).
     */
    private int basesizeExp = 14;
    /**
     * Set to basesize - 1 = 16383 by the constructor; masks off the local slot within a base.
     */
    private int basemask = -1;
    BaseEntityStoreConstructor constructor = null;
    BaseEntityStoreAdder adder = null;
    /**
     * Never empty after construction; element 0 is the reference store that all metadata queries
     * go to.
     */
    Vector<EntityStore> bases = null;
    /**
     * Each permutation vector has one entry per base, at the same position as the base in bases;
     * entry i maps a first-base property index to base i's index.
     */
    Vector<IntPermutation> intPropPerm = null;
    Vector<IntPermutation> doublePropPerm = null;
    Vector<IntPermutation> stringPropPerm = null;
    Vector<IntPermutation> objectPropPerm = null;
    Vector<IntPermutation> bitSetPropPerm = null;
    /**
     * Stays null until getStoreEventHandler is first called; until then no events are sent
     * anywhere in this class.
     */
    Events.DefaultStoreEventHandler seh = null;
    /**
     * Global entity count across all bases; the newest entity has index size - 1.
     */
    int size = 0;
    /**
     * The three counters nest: sscc counts structure changes, scc also counts entity adds, cc also
     * counts property writes, so cc >= scc >= sscc.
     */
    private int sscc = 0;
    private int scc = 0;
    private int cc = 0;

    /**
     * Builds the first base right away, so bases.firstElement() is valid for every later call.
     */
    public StretchingEntityStore(BaseEntityStoreConstructor _constructor, BaseEntityStoreAdder _adder) {
        this.basesize = 1 << this.basesizeExp;
        this.basemask = this.basesize - 1;
        this.constructor = _constructor;
        this.adder = _adder;
        this.size = 0;
        this.bases = new Vector<EntityStore>();
        this.intPropPerm = new Vector<IntPermutation>();
        this.doublePropPerm = new Vector<IntPermutation>();
        this.stringPropPerm = new Vector<IntPermutation>();
        this.objectPropPerm = new Vector<IntPermutation>();
        this.bitSetPropPerm = new Vector<IntPermutation>();
        // A null reference store tells the constructor strategy to create the first base from its
        // own settings rather than copying another base.
        this.bases.add(this.constructor.construct(this.basesize, null));
        // The first base maps to itself, so its permutations are identities for all five types.
        this.intPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        this.doublePropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        this.stringPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        this.objectPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
        this.bitSetPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
    }

    /**
     * Appends one entity to the last base, opening a new base first if that one already holds
     * basesize entities, and returns a proxy for the new global index.
     */
    public Entity add() {
        EntityStore s = this.bases.lastElement();
        if (s.size() == this.basesize) {
            // last base store is full: open a new one shaped like the first
            EntityStore fs = this.bases.firstElement();
            // The new base gets the first base as reference so the constructor can size it to
            // match.
            s = this.constructor.construct(this.basesize, fs);
            this.bases.add(s);
            // A permutation entry is added for every type, an identity mapping when that type has
            // no properties, so each permutation vector stays in step with bases.
            if (fs.getIntPropertyCount() != 0) {
                String[] pn = fs.getIntPropertyNames();
                // Adds the first base's int property names to the new base and pairs the first
                // base's indices with the indices the new base handed out, giving the mapping for
                // this base.
                this.intPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn), s.addIntProperties(pn)));
            } else {
                this.intPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
            }
            if (fs.getDoublePropertyCount() != 0) {
                String[] pn = fs.getDoublePropertyNames();
                this.doublePropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn), s.addDoubleProperties(pn)));
            } else {
                this.doublePropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
            }
            if (fs.getStringPropertyCount() != 0) {
                String[] pn = fs.getStringPropertyNames();
                this.stringPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn), s.addStringProperties(pn)));
            } else {
                this.stringPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
            }
            if (fs.getObjectPropertyCount() != 0) {
                String[] pn = fs.getObjectPropertyNames();
                this.objectPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn), s.addObjectProperties(pn)));
            } else {
                this.objectPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
            }
            if (fs.getBitSetPropertyCount() != 0) {
                String[] pn = fs.getBitSetPropertyNames();
                // BitSet properties also need their bit widths, taken from the first base in the
                // same order as the names.
                int[] bn = fs.getBitSetPropertyBitCounts();
                this.bitSetPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn), s.addBitSetProperties(pn, bn)));
            } else {
                this.bitSetPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
            }
        }
        // The adder strategy places the entity into s; its return value is not used here, the
        // proxy below is built from the global index instead.
        this.adder.addEntity(s);
        ++this.size;
        // The count is raised first so the new entity gets index size - 1; for the first add, size
        // goes 0 to 1 and the index is 0, and for the 16385th add it is 16384, which is base 1,
        // slot 0.
        Entity e = this.getEntity(this.size() - 1);
        // An entity add raises scc and cc but not sscc.
        this.storeChanged();
        if (this.seh != null) {
            // The event carries this store and the global index, not the proxy.
            this.seh.entityAdded(this, this.size - 1);
        }
        return e;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public Entity getEntity(int index) {
        return new EntityProxy(index);
    }

    @Override
    public int indexOf(Entity e) {
        return ((EntityProxy)e).id;
    }

    @Override
    public int getPropertyIndex(String propName) {
        // Property metadata is read from the first base only, since all bases carry the same names
        // and property indices are expressed in its terms.
        return this.bases.firstElement().getPropertyIndex(propName);
    }

    @Override
    public PropertyTypes getPropertyType(String propName) {
        return this.bases.firstElement().getPropertyType(propName);
    }

    @Override
    public String getIntPropertyName(int iPropIndex) {
        return this.bases.firstElement().getIntPropertyName(iPropIndex);
    }

    @Override
    public String getDoublePropertyName(int dPropIndex) {
        return this.bases.firstElement().getDoublePropertyName(dPropIndex);
    }

    @Override
    public String getStringPropertyName(int sPropIndex) {
        return this.bases.firstElement().getStringPropertyName(sPropIndex);
    }

    @Override
    public String getObjectPropertyName(int oPropIndex) {
        return this.bases.firstElement().getObjectPropertyName(oPropIndex);
    }

    @Override
    public String getBitSetPropertyName(int bPropIndex) {
        return this.bases.firstElement().getBitSetPropertyName(bPropIndex);
    }

    @Override
    public int getIntPropertyCount() {
        return this.bases.firstElement().getIntPropertyCount();
    }

    @Override
    public int getDoublePropertyCount() {
        return this.bases.firstElement().getDoublePropertyCount();
    }

    @Override
    public int getStringPropertyCount() {
        return this.bases.firstElement().getStringPropertyCount();
    }

    @Override
    public int getObjectPropertyCount() {
        return this.bases.firstElement().getObjectPropertyCount();
    }

    @Override
    public int getBitSetPropertyCount() {
        return this.bases.firstElement().getBitSetPropertyCount();
    }

    @Override
    public int getBitSetPropertyBitCount(int bPropIndex) {
        return this.bases.firstElement().getBitSetPropertyBitCount(bPropIndex);
    }

    /**
     * Adds the names to the first base, whose returned indices are the public ones, then to each
     * later base, keeping that base's permutation in step.
     */
    @Override
    public int[] addIntProperties(String[] propNames) {
        int i;
        EntityStore fs = this.bases.firstElement();
        int[] fpi = fs.addIntProperties(propNames);
        for (i = 1; i < this.bases.size(); ++i) {
            EntityStore is = this.bases.get(i);
            int[] ipi = is.addIntProperties(propNames);
            // If the base's current permutation accepts the new pairs of first-base index and
            // local index, it is extended in place.
            if (this.intPropPerm.get(i).canAdd(fpi, ipi)) {
                this.intPropPerm.get(i).add(fpi, ipi);
                continue;
            }
            // Otherwise a new permutation built from just this pair of index arrays takes position
            // i.
            this.intPropPerm.setElementAt(new IntPermutationImpl(fpi, ipi), i);
        }
        if (this.seh != null) {
            for (i = 0; i < propNames.length; ++i) {
                // Events report the first-base index, matching what callers use with the proxies.
                this.seh.propertyAdded(this, PropertyTypes.INTPROP, fpi[i], propNames[i]);
            }
        }
        // Adding properties counts as a structure change, so all three counters rise.
        this.storeStructureChanged();
        return fpi;
    }

    /**
     * Same steps as addIntProperties, working on double properties and doublePropPerm.
     */
    @Override
    public int[] addDoubleProperties(String[] propNames) {
        int i;
        EntityStore fs = this.bases.firstElement();
        int[] fpi = fs.addDoubleProperties(propNames);
        for (i = 1; i < this.bases.size(); ++i) {
            EntityStore is = this.bases.get(i);
            int[] ipi = is.addDoubleProperties(propNames);
            if (this.doublePropPerm.get(i).canAdd(fpi, ipi)) {
                this.doublePropPerm.get(i).add(fpi, ipi);
                continue;
            }
            this.doublePropPerm.setElementAt(new IntPermutationImpl(fpi, ipi), i);
        }
        if (this.seh != null) {
            for (i = 0; i < propNames.length; ++i) {
                this.seh.propertyAdded(this, PropertyTypes.DOUBLEPROP, fpi[i], propNames[i]);
            }
        }
        this.storeStructureChanged();
        return fpi;
    }

    /**
     * Same steps as addIntProperties for BitSet properties; the same bitCounts array goes to every
     * base, so bit widths match across bases.
     */
    @Override
    public int[] addBitSetProperties(String[] propNames, int[] bitCounts) {
        int i;
        EntityStore fs = this.bases.firstElement();
        int[] fpi = fs.addBitSetProperties(propNames, bitCounts);
        for (i = 1; i < this.bases.size(); ++i) {
            EntityStore is = this.bases.get(i);
            int[] ipi = is.addBitSetProperties(propNames, bitCounts);
            if (this.bitSetPropPerm.get(i).canAdd(fpi, ipi)) {
                this.bitSetPropPerm.get(i).add(fpi, ipi);
                continue;
            }
            this.bitSetPropPerm.setElementAt(new IntPermutationImpl(fpi, ipi), i);
        }
        if (this.seh != null) {
            for (i = 0; i < propNames.length; ++i) {
                this.seh.propertyAdded(this, PropertyTypes.BITSETPROP, fpi[i], propNames[i]);
            }
        }
        this.storeStructureChanged();
        return fpi;
    }

    /**
     * Same steps as addIntProperties, working on string properties and stringPropPerm.
     */
    @Override
    public int[] addStringProperties(String[] propNames) {
        int i;
        EntityStore fs = this.bases.firstElement();
        int[] fpi = fs.addStringProperties(propNames);
        for (i = 1; i < this.bases.size(); ++i) {
            EntityStore is = this.bases.get(i);
            int[] ipi = is.addStringProperties(propNames);
            if (this.stringPropPerm.get(i).canAdd(fpi, ipi)) {
                this.stringPropPerm.get(i).add(fpi, ipi);
                continue;
            }
            this.stringPropPerm.setElementAt(new IntPermutationImpl(fpi, ipi), i);
        }
        if (this.seh != null) {
            for (i = 0; i < propNames.length; ++i) {
                this.seh.propertyAdded(this, PropertyTypes.STRINGPROP, fpi[i], propNames[i]);
            }
        }
        this.storeStructureChanged();
        return fpi;
    }

    /**
     * Same steps as addIntProperties, working on object properties and objectPropPerm.
     */
    @Override
    public int[] addObjectProperties(String[] propNames) {
        int i;
        EntityStore fs = this.bases.firstElement();
        int[] fpi = fs.addObjectProperties(propNames);
        for (i = 1; i < this.bases.size(); ++i) {
            EntityStore is = this.bases.get(i);
            int[] ipi = is.addObjectProperties(propNames);
            if (this.objectPropPerm.get(i).canAdd(fpi, ipi)) {
                this.objectPropPerm.get(i).add(fpi, ipi);
                continue;
            }
            this.objectPropPerm.setElementAt(new IntPermutationImpl(fpi, ipi), i);
        }
        if (this.seh != null) {
            for (i = 0; i < propNames.length; ++i) {
                this.seh.propertyAdded(this, PropertyTypes.OBJECTPROP, fpi[i], propNames[i]);
            }
        }
        this.storeStructureChanged();
        return fpi;
    }

    @Override
    public int[] getPropertyIndex(String[] propName) {
        // Returns first-base indices for the names; proxies translate them per base.
        return this.bases.firstElement().getPropertyIndex(propName);
    }

    @Override
    public String[] getIntPropertyNames() {
        return this.bases.firstElement().getIntPropertyNames();
    }

    @Override
    public String[] getDoublePropertyNames() {
        return this.bases.firstElement().getDoublePropertyNames();
    }

    @Override
    public String[] getStringPropertyNames() {
        return this.bases.firstElement().getStringPropertyNames();
    }

    @Override
    public String[] getObjectPropertyNames() {
        return this.bases.firstElement().getObjectPropertyNames();
    }

    @Override
    public String[] getBitSetPropertyNames() {
        return this.bases.firstElement().getBitSetPropertyNames();
    }

    @Override
    public int[] getBitSetPropertyBitCounts() {
        return this.bases.firstElement().getBitSetPropertyBitCounts();
    }

    /**
     * Creates the handler on first request and reuses it afterwards; this first call is what
     * switches event sending on.
     */
    @Override
    public Events.StoreEventHandler getStoreEventHandler() {
        if (this.seh == null) {
            this.seh = new Events.DefaultStoreEventHandler(this);
        }
        return this.seh;
    }

    @Override
    public StoreProperties properties() {
        // A new property handler wraps this store on each call.
        return new PropertyHandler.DefaultEntityStorePropertyHandler(this);
    }

    /**
     * Counter accessors let callers detect changes by comparing a saved value with the current
     * one.
     */
    @Override
    public int getSSCC() {
        return this.sscc;
    }

    @Override
    public int getSCC() {
        return this.scc;
    }

    @Override
    public int getCC() {
        return this.cc;
    }

    @Override
    public RAIterator<Entity> iterator() {
        // Iteration is delegated to the generic iterator over this store's size and getEntity.
        return DefaultEntityStore.RAIterator(this);
    }

    @Override
    public void storeStructureChanged() {
        ++this.sscc;
        ++this.scc;
        ++this.cc;
        if (this.seh != null) {
            this.seh.storeStructureChanged();
        }
    }

    @Override
    public void storeChanged() {
        ++this.scc;
        ++this.cc;
        if (this.seh != null) {
            this.seh.storeChanged();
        }
    }

    @Override
    public void changed() {
        ++this.cc;
        if (this.seh != null) {
            this.seh.changed();
        }
    }

    /**
     * Builds a store whose bases are DefaultEntityStore instances created from the given per-type
     * settings, with entities added through DefaultEntityStore.addEntity.
     */
    public static StretchingEntityStore constructDefaultStretchingStore(final int ipc, final int bpc, final int bbc, final int dpc, final int opc) {
        BaseEntityStoreConstructor constructor = new BaseEntityStoreConstructor(){

            // The first base (null reference) uses the factory's arguments; later bases take their
            // counts from the reference base.
            public EntityStore construct(int capacity, EntityStore referenceStore) {
                if (referenceStore == null) {
                    return new DefaultEntityStore(capacity, ipc, bpc, bbc, dpc, opc);
                }
                // The reference's string and object counts are passed together in the last
                // argument slot, the one that gets opc for the first base.
                return new DefaultEntityStore(capacity, referenceStore.getIntPropertyCount(), referenceStore.getBitSetPropertyCount(), U.sum(referenceStore.getBitSetPropertyBitCounts()), referenceStore.getDoublePropertyCount(), referenceStore.getObjectPropertyCount() + referenceStore.getStringPropertyCount());
            }
        };
        BaseEntityStoreAdder adder = new BaseEntityStoreAdder(){

            public Entity addEntity(EntityStore s) {
                // Assumes every base came from the constructor above, since it casts to
                // DefaultEntityStore.
                return ((DefaultEntityStore)s).addEntity();
            }
        };
        return new StretchingEntityStore(constructor, adder);
    }

    /**
     * Presents one entity of one base under its global index; every property access translates the
     * caller's first-base index through the permutation of the entity's base.
     */
    private class EntityProxy
    implements Entity,
    FlatProperties {
        private int id = -1;
        private Entity e = null;

        private EntityProxy(int id) {
            this.id = id;
            // The base entity is resolved once here; for id 20000, base 20000 >> 14 = 1 and slot
            // 20000 & 16383 = 3616.
            this.e = StretchingEntityStore.this.bases.get(id >> StretchingEntityStore.this.basesizeExp).getEntity(id & StretchingEntityStore.this.basemask);
        }

        @Override
        public EntityStore getStore() {
            return StretchingEntityStore.this;
        }

        @Override
        public int getIntProperty(int iPropIndex) {
            // getTo turns the caller's first-base int index into this base's index before reading.
            return this.e.flatProperties().getIntProperty(StretchingEntityStore.this.intPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(iPropIndex));
        }

        @Override
        public void setIntProperty(int iPropIndex, int iPropValue) {
            // The change counter rises before the value is written, and the event follows the
            // write.
            StretchingEntityStore.this.changed();
            this.e.flatProperties().setIntProperty(StretchingEntityStore.this.intPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(iPropIndex), iPropValue);
            if (StretchingEntityStore.this.seh != null) {
                // The event carries the global entity id and the untranslated first-base property
                // index.
                StretchingEntityStore.this.seh.propertyChanged(StretchingEntityStore.this, this.id, PropertyTypes.INTPROP, iPropIndex);
            }
        }

        @Override
        public double getDoubleProperty(int dPropIndex) {
            return this.e.flatProperties().getDoubleProperty(StretchingEntityStore.this.doublePropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(dPropIndex));
        }

        @Override
        public void setDoubleProperty(int dPropIndex, double dPropValue) {
            StretchingEntityStore.this.changed();
            this.e.flatProperties().setDoubleProperty(StretchingEntityStore.this.doublePropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(dPropIndex), dPropValue);
            if (StretchingEntityStore.this.seh != null) {
                StretchingEntityStore.this.seh.propertyChanged(StretchingEntityStore.this, this.id, PropertyTypes.DOUBLEPROP, dPropIndex);
            }
        }

        @Override
        public String getStringProperty(int sPropIndex) {
            // A negative string index is rejected here, before the permutation lookup.
            if (sPropIndex < 0) {
                throw new IndexOutOfBoundsException("String property index " + sPropIndex);
            }
            return this.e.flatProperties().getStringProperty(StretchingEntityStore.this.stringPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(sPropIndex));
        }

        @Override
        public void setStringProperty(int sPropIndex, String sPropValue) {
            StretchingEntityStore.this.changed();
            this.e.flatProperties().setStringProperty(StretchingEntityStore.this.stringPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(sPropIndex), sPropValue);
            if (StretchingEntityStore.this.seh != null) {
                StretchingEntityStore.this.seh.propertyChanged(StretchingEntityStore.this, this.id, PropertyTypes.STRINGPROP, sPropIndex);
            }
        }

        @Override
        public void appendStringProperty(int sPropIndex, StringBuffer sb) {
            // Appends the translated string property to the buffer; a read, so no counter or
            // event.
            this.e.flatProperties().appendStringProperty(StretchingEntityStore.this.stringPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(sPropIndex), sb);
        }

        @Override
        public BitSet getBitSetProperty(int bPropIndex) {
            return this.e.flatProperties().getBitSetProperty(StretchingEntityStore.this.bitSetPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(bPropIndex));
        }

        @Override
        public boolean isBitSet(int bPropIndex, int bitIndex) {
            return this.e.flatProperties().isBitSet(StretchingEntityStore.this.bitSetPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(bPropIndex), bitIndex);
        }

        @Override
        public void setBitSetProperty(int bPropIndex, BitSet b) {
            // BitSet writes follow the same order as the int setter: counter, translated write,
            // event.
            StretchingEntityStore.this.changed();
            this.e.flatProperties().setBitSetProperty(StretchingEntityStore.this.bitSetPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(bPropIndex), b);
            if (StretchingEntityStore.this.seh != null) {
                StretchingEntityStore.this.seh.propertyChanged(StretchingEntityStore.this, this.id, PropertyTypes.BITSETPROP, bPropIndex);
            }
        }

        @Override
        public void getBitSetProperty(int bPropIndex, BitSet b) {
            // Fills the caller's BitSet from the translated property instead of returning one.
            this.e.flatProperties().getBitSetProperty(StretchingEntityStore.this.bitSetPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(bPropIndex), b);
        }

        @Override
        public Object getObjectProperty(int oPropIndex) {
            return this.e.flatProperties().getObjectProperty(StretchingEntityStore.this.objectPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(oPropIndex));
        }

        @Override
        public void setObjectProperty(int oPropIndex, Object o) {
            StretchingEntityStore.this.changed();
            // Object writes go through objectPropPerm with the same counter-write-event order.
            this.e.flatProperties().setObjectProperty(StretchingEntityStore.this.objectPropPerm.get(this.id >> StretchingEntityStore.this.basesizeExp).getTo(oPropIndex), o);
            if (StretchingEntityStore.this.seh != null) {
                StretchingEntityStore.this.seh.propertyChanged(StretchingEntityStore.this, this.id, PropertyTypes.OBJECTPROP, oPropIndex);
            }
        }

        /**
         * Releases the base entity and clears the proxy; after this, e is null and id is -1, so
         * the proxy must not be used again.
         */
        @Override
        public void releaseEntity() {
            this.e.releaseEntity();
            this.e = null;
            this.id = -1;
        }

        @Override
        public EntityProperties properties() {
            // A new property handler is built around this proxy on each call.
            return new PropertyHandler.DefaultEntityPropertyHandler(this);
        }

        @Override
        public String toString() {
            return DefaultEntityStore.entityToString(this);
        }

        @Override
        public FlatProperties flatProperties() {
            return this;
        }

        @Override
        public int getIndex() {
            return this.id;
        }
    }

    /**
     * Strategy that appends one entity to a given base store.
     */
    public static interface BaseEntityStoreAdder {
        public Entity addEntity(EntityStore store);
    }

    /**
     * Strategy that creates a base with the given capacity; referenceStore is null for the first
     * base and the first base for every later one.
     */
    public static interface BaseEntityStoreConstructor {
        public EntityStore construct(int capacity, EntityStore referenceStore);
    }
}

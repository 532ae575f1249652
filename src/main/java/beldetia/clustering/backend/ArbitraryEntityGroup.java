package beldetia.clustering.backend;

import java.util.ConcurrentModificationException;

/**
 * Implements simple entity groups where the order of entitites depends on the
 * entity add/remove order.
 * 
 */
public class ArbitraryEntityGroup implements EntityGroup {

    /**
     * The store doubles as the release flag: null means the group has been released and every
     * operation but properties() and isReleased() throws.
     */
    private EntityStore store = null;

    private IntegerSet idx = null;

    private Events.DefaultGroupEventHandler geh = null;

    /**
     * Modification counter, bumped before each add, addAll and remove so iterators can spot
     * changes made under them.
     */
    private int cc = 0;

    private EntityProperties p = null; // group properties
    
    /**
     * Create new group with default storage
     */
    public ArbitraryEntityGroup(EntityStore store, EntityProperties p) {
        this(store, -1, -1, p);
    }
    
    /**
     * Create new group with preallocated storage.
     *
     * @param initialCapacity If greater or equal 0 then new storage of at
     * lest the given capacity will be allocated
     * @param initialIDXRange If greater or equal 0 then mapping range will be
     * setup for the given value
     * @param p New empty entity group properties to use
     */
    public ArbitraryEntityGroup(EntityStore store,
            int initialCapacity,
            int initialIDXRange,
            EntityProperties p) {
        if (initialCapacity >= 0) {
            idx = new SimpleIntegerSet(initialCapacity, initialIDXRange);
        } else {
            idx = new SimpleIntegerSet();
        }
        this.store = store;
        geh = null;
        cc = 0;
        this.p = p;
    }

    /**
     * Create new group with the specified internal entitty index.
     */
    public ArbitraryEntityGroup(EntityStore store, IntegerSet iidx, EntityProperties p) {
        // Presizes from the source set's size and largest value, then copies members in the
        // source's get order.
        this(store, iidx.size(), iidx.max(), p);
        for (int i = 0; i < iidx.size(); i++) {
            idx.add(iidx.get(i));
        }
    }

    public RAIterator<Entity> iterator() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return new SimpleRAIterator<Entity>(this);
    }

    public int size() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return idx.size();
    }

    public Entity get(int i) {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return store.getEntity(idx.get(i));
    }


    public void add(Entity e) {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        // Counted even when the entity was already present or the add changes nothing.
        cc++;
        idx.add(store.indexOf(e));

        if (geh != null) {
            geh.entityAddedOrRemoved(this, e, true);
        }
    }
    
    public void addAll() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        cc++;
        // Takes every store index from 0 to size-1; an empty store gives the interval 0..-1.
        idx.addInterval(0, store.size() - 1);

        // Bulk adds raise no per-entity events, so a group with a handler attached refuses them
        // after the indices have already been added.
        if (geh != null) {
            throw new ConcurrentModificationException();
        }
    }

    public boolean remove(Entity e) {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        // Counted even when the entity was not a member and remove returns false.
        cc++;
        boolean ret = idx.remove(store.indexOf(e));

        // The handler hears about the removal whether or not the entity was actually a member.
        if (geh != null) {
            geh.entityAddedOrRemoved(this, e, false);
        }
        return ret;
    }

    public boolean contains(Entity e) {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return idx.contains(store.indexOf(e));
    }

    public IntPropertyGroup getIntPropertyGroup(int iPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DoublePropertyGroup getDoublePropertyGroup(int dPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public BitSetPropertyGroup getBitSetPropertyGroup(int bPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ObjectPropertyGroup getObjectPropertyGroup(int oPropIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A second release throws because store is already null; listeners are told before the fields
     * are cleared.
     */
    public void releaseEntityGroup() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        if (geh != null) {
            geh.entityGroupReleased(this);
            geh.releaseHandler();
        }
        store = null;
        idx = null;
        geh = null;
    }

    /**
     * Creates an event handler if it doesn't exists and returns it.
     */
    public Events.GroupEventHandler getEventHandler() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        if (geh == null) {
            geh = new Events.DefaultGroupEventHandler(this);
        }
        return geh;
    }

    public EntityProperties properties() {
        return p;
    }
    
    public boolean isReleased() {
        return store == null;
    }

    @Override
    public String toString() {
        return toString(this);
    }

    public static String toString(EntityGroup g) {
        // Sized at 50 characters plus 5 per entity; a group of 10 starts at 100.
        StringBuffer b = new StringBuffer(50 + 5 * g.size());
        b.append(g.getClass().getName() + " size: " + g.size() + " items:");
        for (int i = 0; i < g.size(); i++) {
            if (i == 0) {
                b.append(" ");
            } else {
                b.append(",");
            }
            b.append(g.get(i).getIndex());
        }
        return b.toString();
    }

    /**
     * Random access iterator over the given group
     */
    public static RAIterator<Entity> iterator(final EntityGroup g) {
        return new SimpleRAIterator<Entity>(g);
    }

    /**
     * Returns an modification counter. The value of this counter will change
     * for every change in it's content. The applications, which have access
     * to the modification counter can use its value for fast sanity checking.
     */
    public int getCC() {
        if (store == null) {
            throw new UnsupportedOperationException();
        }
        return cc;
    }

    /**
     * Empty iterator for nonexistent entity groups
     */
    public static RAIterator<Entity> emptyRAIterator(final EntityGroup g) {
        // The wrapped group only supplies the modification counter, so changes to it still
        // invalidate this empty iterator.
        return new SimpleRAIterator<Entity>(new RandomAccess<Entity>() {

            public int size() {
                return 0;
            }

            public Entity get(int i) {
                throw new IndexOutOfBoundsException();
            }

            public int getCC() {
                return g.getCC();
            }

            public int indexOf(Entity e) {
                return SimpleRAIterator.naiveIndexOf(this, e);
            }
        });
    }

    /**
     * Returns the index of an Entity. If there are more occurances of an Entity
     * then returned index must be an occurance of this Entity with minimum
     * array index. If there are no occurances then should return -1;
     */
    public int indexOf(Entity e) {
        return SimpleRAIterator.naiveIndexOf(this, e);
    }
}

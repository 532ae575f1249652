/*
 * Defines the listener interfaces for entity stores and entity groups, plus two reusable
 * dispatchers that fan events out to registered listeners. DefaultStoreEventHandler keeps one
 * lazily created HashSet per listener kind and also implements each of those listener interfaces,
 * so a store calls its event methods and each call is forwarded to every listener in the matching
 * set. DefaultGroupEventHandler does the same for group changes, holding strong listeners directly
 * and weak ones as WeakReferences tied to a ReferenceQueue, which it drains before each operation.
 * Once releaseHandler clears the owner reference, every add, remove and dispatch call on either
 * handler throws UnsupportedOperationException, so releaseHandler must be the last call.
 */
package beldetia.clustering.backend;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Default event dispatcher implementations to reuse by multiple base implementations
 * </p>
 */
public class Events {

	/**
	 * Used by several implementation classes to handle event handling of an EntityStore.
	 * This class provides a Listener based registration and handling mechanism.
	 *
	 */
	public static class DefaultStoreEventHandler implements StoreEventHandler, EntityAddedListener, PropertyAddedListener, PropertyChangedListener, EntityRelocationListener, ChangeCountListener {

		/**
		 * The field is only checked for null, as a released flag; event methods pass on the store
		 * given as their argument, not this one.
		 */
		private EntityStore s;
		/**
		 * Each set stays null until the first listener of its kind is added. Being HashSets, they
		 * call a listener added twice only once, and they call listeners in no fixed order.
		 */
		Set<EntityAddedListener> ea;
		Set<PropertyAddedListener> pa;
		Set<PropertyChangedListener> pc;
		Set<EntityRelocationListener> er;
		Set<ChangeCountListener> cc;

		/**
		 * Constructs the default event dispatcher implementation for the given EntityStore implementation.
		 * @param s can be null, but not recommended.
		 */
		public DefaultStoreEventHandler(EntityStore s) {
			// A null store makes the handler act as already released, so every add, remove and
			// dispatch call throws from the start.
			this.s = s;
			ea = null;
			pa = null;
			pc = null;
			er = null;
			cc = null;
		}

		/**
		 * Used by the EntityStore implementation to signal, that it no longer needs the EventHandler
		 */
		public void releaseHandler() {
			// There is no way to attach a store again, so the handler cannot be reused after this.
			this.s = null;
		}

		@Override
		public void addEntityAddedListener(EntityAddedListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (ea == null) {
				// Created on first use, which is why every remove and dispatch method null-checks
				// the set first.
				ea = new HashSet<>();
			}
			ea.add(l);
		}

		@Override
		public void addPropertyAddedListener(PropertyAddedListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (pa == null) {
				pa = new HashSet<>();
			}
			pa.add(l);
		}

		@Override
		public void addPropertyChangedListener(PropertyChangedListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (pc == null) {
				pc = new HashSet<>();
			}
			pc.add(l);

		}

		@Override
		public void addChangeCountListener(ChangeCountListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (cc == null) {
				cc = new HashSet<>();
			}
			cc.add(l);
		}

		@Override
		public boolean removeEntityAddedListener(EntityAddedListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (ea != null) {
				// Returns false when the listener was never registered, the same as when the set
				// does not exist yet.
				return ea.remove(l);
			}
			return false;
		}

		@Override
		public boolean removePropertyAddedListener(PropertyAddedListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (pa != null) {
				return pa.remove(l);
			}
			return false;
		}

		@Override
		public boolean removePropertyChangedListener(PropertyChangedListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (pc != null) {
				return pc.remove(l);
			}
			return false;
		}

		@Override
		public void addEntityRelocationListener(EntityRelocationListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (er == null) {
				er = new HashSet<>();
			}
			er.add(l);
		}

		@Override
		public boolean removeEntityRelocationListener(EntityRelocationListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (er != null) {
				return er.remove(l);
			}
			return false;
		}

		@Override
		public boolean removeChangeCountListener(ChangeCountListener l) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (cc != null) {
				return cc.remove(l);
			}
			return false;
		}

		@Override
		public void removeAllListeners() {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			// listener sets are created lazily, so any of them may still be null
			if (ea != null) {
				ea.clear();
			}
			if (pa != null) {
				pa.clear();
			}
			if (pc != null) {
				pc.clear();
			}
			if (cc != null) {
				cc.clear();
			}
			if (er != null) {
				er.clear();
			}
		}

		@Override
		public void entityAdded(EntityStore s, int eid) {
			// The parameter s shadows the field, so this.s is the released check, while listeners
			// receive the store passed in.
			if (this.s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (ea != null && ea.size() > 0) {
				// A listener must not add or remove listeners of this kind from inside its
				// callback, because changing a HashSet while it is being iterated throws
				// ConcurrentModificationException.
				for (EntityAddedListener l : ea) {
					l.entityAdded(s, eid);
				}
			}
		}

		@Override
		public void propertyAdded(EntityStore e, PropertyTypes type, int pid, String pname) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (pa != null && pa.size() > 0) {
				for (PropertyAddedListener l : pa) {
					l.propertyAdded(e, type, pid, pname);
				}
			}
		}

		@Override
		public void propertyChanged(EntityStore e, int eid, PropertyTypes type, int pid) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (pc != null && pc.size() > 0) {
				for (PropertyChangedListener l : pc) {
					l.propertyChanged(e, eid, type, pid);
				}
			}
		}

		@Override
		public void entityRelocated(EntityStore e, int oldEid, int newEid) {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (er != null && er.size() > 0) {
				for (EntityRelocationListener l : er) {
					l.entityRelocated(e, oldEid, newEid);
				}
			}
		}

		@Override
		public void storeStructureChanged() {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			// storeStructureChanged, storeChanged and changed all use the single cc set, so every
			// ChangeCountListener receives all three kinds of notification.
			if (cc != null && cc.size() > 0) {
				for (ChangeCountListener l : cc) {
					l.storeStructureChanged();
				}
			}
		}

		@Override
		public void storeChanged() {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (cc != null && cc.size() > 0) {
				for (ChangeCountListener l : cc) {
					l.storeChanged();
				}
			}
		}

		@Override
		public void changed() {
			if (s == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (cc != null && cc.size() > 0) {
				for (ChangeCountListener l : cc) {
					l.changed();
				}
			}
		}
	}

	/**
	 * <p>
	 * An interface used by EventHandler implementations to enable EntityStore clients to specify weak relations regarding EntityStore listeners
	 * </p>
	 *
	 * @param <T>
	 */
	public static interface WeakHandler<T> {
		/**
		 * Signals the usage of weak listener relations.
		 * @param rq must not be null when the return value is not null.
		 * @return weak reference of the client registered with the given ReferenceQueue
		 */
		public WeakReference<T> getWeakReference(ReferenceQueue<T> rq);
	}

	/**
	 * <p>
	 * This defines the interface to which DefaultGroupEventHandler is implemented.
	 * </p>
	 *
	 */
	public static interface GroupEventHandler {

		public void addGroupChangedListener(EntityGroupChangeListener l);

		public boolean removeGroupChangedListener(EntityGroupChangeListener l);

		public void addWeakGroupChangedListener(WeakHandler<EntityGroupChangeListener> l);

		public boolean removeWeakGroupChangedListener(WeakHandler<EntityGroupChangeListener> l);

		public void removeAllGroupChangedListeners();
	}

	/**
	 * <p>
	 * Default implementation of the GroupEventHandler with the possibility of handling weak listener references.
	 * </p>
	 *
	 */
	public static class DefaultGroupEventHandler implements GroupEventHandler, EntityGroupChangeListener {

		/**
		 * Like the store handler's field, g serves only as a released flag; dispatch methods pass
		 * on the group given as their argument.
		 */
		private EntityGroup g = null;
		private Set<EntityGroupChangeListener> gcl = null;
		/**
		 * wgcl and rq are created together in addWeakGroupChangedListener, so rq being non-null
		 * means wgcl is non-null, which poll relies on.
		 */
		private Set<WeakReference<EntityGroupChangeListener>> wgcl = null;
		private ReferenceQueue<EntityGroupChangeListener> rq = null; //only exists for wgcl

		/**
		 * MUST provide non-null EntityGroup for registering listeners.
		 * @param g 
		 */
		public DefaultGroupEventHandler(EntityGroup g) {
			this.g = g;
		}

		/**
		 * To release the handler from the related group.
		 */
		public void releaseHandler() {
			this.g = null;
		}

		/**
		 * Checks the released state, then drops each weak reference that the garbage collector has
		 * cleared and enqueued. Every public method calls it first, so dead entries are pruned
		 * lazily rather than by a background thread.
		 */
		private void poll() {
			if (g == null) {
				throw new UnsupportedOperationException("Object released");
			}
			if (rq != null) {
				WeakReference<EntityGroupChangeListener> r = null;
				// The cast is unchecked because ReferenceQueue.poll returns a Reference of a
				// wildcard type. Removal succeeds because the queue hands back the same reference
				// object stored in wgcl.
				while ((r = (WeakReference<EntityGroupChangeListener>) rq.poll()) != null) {
					wgcl.remove(r);
				}
			}
		}

		/**
		 * Adds a listener with strong reference mode
		 * @param l
		 */
		@Override
		public void addGroupChangedListener(EntityGroupChangeListener l) {
			poll();
			if (gcl == null) {
				gcl = new HashSet<>();
			}
			gcl.add(l);
		}

		@Override
		public boolean removeGroupChangedListener(EntityGroupChangeListener l) {
			poll();
			if (gcl == null) {
				return false;
			}
			return gcl.remove(l);
		}

		@Override
		public void removeAllGroupChangedListeners() {
			poll();
			if (gcl != null) {
				gcl.clear();
			}
			if (wgcl != null) {
				wgcl.clear();
			}
		}

		@Override
		public void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added) {
			poll();
			if (gcl != null) {
				for (EntityGroupChangeListener l : gcl) {
					l.entityAddedOrRemoved(g, e, added);
				}
			}
			if (wgcl != null) {
				for (WeakReference<EntityGroupChangeListener> w : wgcl) {
					// A reference can be cleared before it reaches the queue, so an entry that
					// poll kept may still hold null here and is skipped.
					EntityGroupChangeListener l = w.get();
					if (l == null) {
						continue;
					}
					l.entityAddedOrRemoved(g, e, added);
				}
			}
		}

		@Override
		public void entityGroupReleased(EntityGroup g) {
			poll();
			if (gcl != null) {
				for (EntityGroupChangeListener l : gcl) {
					l.entityGroupReleased(g);
				}
			}
			if (wgcl != null) {
				for (WeakReference<EntityGroupChangeListener> w : wgcl) {
					EntityGroupChangeListener l = w.get();
					if (l == null) {
						continue;
					}
					l.entityGroupReleased(g);
				}
			}
		}

		/**
		 * Same fan-out as the Entity overload, used when the changed item is a whole EntityGroup
		 * instead of a single Entity.
		 */
		@Override
		public void entityAddedOrRemoved(EntityGroup g, EntityGroup ear, boolean added) {
			poll();
			if (gcl != null) {
				for (EntityGroupChangeListener l : gcl) {
					l.entityAddedOrRemoved(g, ear, added);
				}
			}
			if (wgcl != null) {
				for (WeakReference<EntityGroupChangeListener> w : wgcl) {
					EntityGroupChangeListener l = w.get();
					if (l == null) {
						continue;
					}
					l.entityAddedOrRemoved(g, ear, added);
				}
			}
		}

		/**
		 * Adds a listener with weak reference mode,
		 * its reference MUST BE GC-ed to get cleaned up later.
		 * @param l
		 */
		@Override
		public void addWeakGroupChangedListener(WeakHandler<EntityGroupChangeListener> l) {
			poll();
			if (wgcl == null) {
				wgcl = new HashSet<>();
				rq = new ReferenceQueue<>();
			}
			// For poll to prune this entry, the returned reference must be registered with rq.
			// WeakReference keeps Object identity equality, so a later removal only finds it if
			// getWeakReference returns this same instance.
			WeakReference<EntityGroupChangeListener> w = l.getWeakReference(rq);
			wgcl.add(w);
		}

		@Override
		public boolean removeWeakGroupChangedListener(WeakHandler<EntityGroupChangeListener> l) {
			poll();
			if (wgcl == null) {
				return false;
			}
			// Finds the entry only if the handler returns the instance it gave when it was added;
			// a fresh WeakReference to the same listener is not equal and leaves the entry in
			// place.
			WeakReference<EntityGroupChangeListener> w = l.getWeakReference(rq);
			return wgcl.remove(w);
		}
	}

	//
	// EventHandlerInterfaces
	//
	public static interface ChangeCountListener {

		/**
		 * The three callbacks carry no arguments, so a listener must query the store itself to
		 * learn what changed.
		 */
		public void storeStructureChanged();

		public void storeChanged();

		public void changed();
	}

	public static interface EntityAddedListener {

		public void entityAdded(EntityStore s, int eid);
	}

	public static interface PropertyAddedListener {

		public void propertyAdded(EntityStore e, PropertyTypes type, int pid, String pname);
	}

	public static interface PropertyChangedListener {

		public void propertyChanged(EntityStore e, int eid, PropertyTypes type, int pid);
	}

	public static interface EntityRelocationListener {

		public void entityRelocated(EntityStore e, int oldEid, int newEid);
	}

	/**
	 * Registration side of store events. In DefaultStoreEventHandler each remove method reports
	 * whether the listener had been registered.
	 */
	public static interface StoreEventHandler {

		public void addEntityAddedListener(EntityAddedListener l);

		public void addPropertyAddedListener(PropertyAddedListener l);

		public void addPropertyChangedListener(PropertyChangedListener l);

		public void addEntityRelocationListener(EntityRelocationListener l);

		public void addChangeCountListener(ChangeCountListener l);

		public boolean removeEntityAddedListener(EntityAddedListener l);

		public boolean removePropertyAddedListener(PropertyAddedListener l);

		public boolean removePropertyChangedListener(PropertyChangedListener l);

		public boolean removeEntityRelocationListener(EntityRelocationListener l);

		public boolean removeChangeCountListener(ChangeCountListener l);

		public void removeAllListeners();
	}

	/**
	 * The entityAddedOrRemoved overloads differ by the type of the changed item, a single Entity
	 * or an EntityGroup, and added tells addition from removal.
	 */
	public static interface EntityGroupChangeListener {

		public void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added);

		public void entityAddedOrRemoved(EntityGroup g, EntityGroup ear, boolean added);

		public void entityGroupReleased(EntityGroup g);
	}
}

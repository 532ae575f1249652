/*
 * Adapts an EntityStore and its entities to property descriptors and values that each carry a type
 * plus a per-type index. The store handler registers properties by type, resolves names into
 * descriptors, and lists or iterates them type by type. A descriptor holds only store, type and
 * index, and it reads names and bit counts back from the store when asked. The entity handler
 * turns a descriptor or a name into a value bound to one entity, and each value reads and writes
 * through that entity's flat property accessors at its index.
 */
package beldetia.clustering.backend;

import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

public class PropertyHandler {

	/**
	 * Holds only the store; every descriptor it returns is built fresh around that same store, so
	 * two lookups of one property give equal but distinct objects.
	 */
	public static class DefaultEntityStorePropertyHandler implements StoreProperties {

		EntityStore s;

		public DefaultEntityStorePropertyHandler(EntityStore s) {
			this.s = s;
		}

		/**
		 * Delegates to the store's add method for the given type and wraps each returned index in
		 * a descriptor, keeping the order of the names; bitct is passed on only for BITSETPROP.
		 */
		public EPropDesc[] addProperties(PropertyTypes type, String[] names, int[] bitct) {
			int[] idx = null;
			switch (type) {
			case BITSETPROP:
				idx = s.addBitSetProperties(names,bitct);
				break;
			case DOUBLEPROP:
				idx = s.addDoubleProperties(names);
				break;
			case INTPROP:
				idx = s.addIntProperties(names);
				break;
			case OBJECTPROP:
				idx = s.addObjectProperties(names);
				break;
			case STRINGPROP:
				idx = s.addStringProperties(names);
				break;
			default:
				throw new UnsupportedOperationException();
			}
			EPropDesc[] ret = new EPropDesc[idx.length];
			for (int i=0; i<ret.length; i++) {
				ret[i] = new DefaultEntityPropertyDescriptor(s,type,idx[i]);
			}
			return ret;
		}

		/**
		 * Single-name form of addProperties; bsbits matters only for BITSETPROP.
		 */
		public EPropDesc addProperty(PropertyTypes type, String name, int bsbits) {
			return addProperties(type, new String[]{name}, new int[]{bsbits})[0];
		}

		public EPropDesc getProperty(String name) {
			PropertyTypes t = s.getPropertyType(name);
			int pi = s.getPropertyIndex(name);
			// A name with no type in the store yields null; the index read above is used only once
			// the type is known.
			if (t==null) return null;
			return new DefaultEntityPropertyDescriptor(s,t,pi);
		}

		public Vector<EPropDesc> getProperties() {
			return getProperties(null);
		}

		/**
		 * A null type collects every kind, grouped BITSETPROP, DOUBLEPROP, INTPROP, OBJECTPROP,
		 * STRINGPROP, each in index order from 0 up to the store's count.
		 */
		public Vector<EPropDesc> getProperties(PropertyTypes type) {
			Vector<EPropDesc> ret = new Vector<EPropDesc>();
			if (type==PropertyTypes.BITSETPROP || (type==null)) {
				for (int i=0; i<s.getBitSetPropertyCount(); i++) {
					EPropDesc d = new DefaultEntityPropertyDescriptor(s,PropertyTypes.BITSETPROP,i);
					ret.add(d);
				}
			}
			if (type==PropertyTypes.DOUBLEPROP || (type == null)) {
				for (int i=0; i<s.getDoublePropertyCount(); i++) {
					EPropDesc d = new DefaultEntityPropertyDescriptor(s,PropertyTypes.DOUBLEPROP,i);
					ret.add(d);
				}
			}
			if (type==PropertyTypes.INTPROP || (type == null)) {
				for (int i=0; i<s.getIntPropertyCount(); i++) {
					EPropDesc d = new DefaultEntityPropertyDescriptor(s,PropertyTypes.INTPROP,i);
					ret.add(d);
				}
			}
			if (type==PropertyTypes.OBJECTPROP || (type == null)) {
				for (int i=0; i<s.getObjectPropertyCount(); i++) {
					EPropDesc d = new DefaultEntityPropertyDescriptor(s,PropertyTypes.OBJECTPROP,i);
					ret.add(d);
				}
			}
			if (type==PropertyTypes.STRINGPROP || (type == null)) {
				for (int i=0; i<s.getStringPropertyCount(); i++) {
					EPropDesc d = new DefaultEntityPropertyDescriptor(s,PropertyTypes.STRINGPROP,i);
					ret.add(d);
				}
			}
			return ret;
		}

		/**
		 * @param type null to get all property types
		 */
		public Iterator<EPropDesc> iterator(final PropertyTypes type) {
			// Lazy iterator: hasNext prefetches one descriptor into npd and next hands it out. For
			// a null type it starts at the first enum constant and moves on whenever the index
			// passes that type's count; for a given type it stops at the end of that type.
			return new Iterator<EPropDesc>() {

				// Store counter taken at creation; every call compares it again and throws
				// ConcurrentModificationException once the store reports another value.
				int cc = s.getSSCC();
				PropertyTypes ct = type;
				int ci = 0;
				EPropDesc npd = null;

				private void checkCC() {
					if (cc!=s.getSSCC()) throw new ConcurrentModificationException();
				}

				public boolean hasNext() {
					checkCC();
					if (npd==null) {
						if (ct==null) {
							ct = PropertyTypes.values()[0];
							ci = 0;
						}
						// Skips types with no properties: if the first type has 0 properties and
						// the next has 2, the first call moves past the first type and prefetches
						// index 0 of the second.
						while (ci>=getPropertyCount(ct)) {
							// The walk ends at the last enum constant, or at once when a single
							// type was requested.
							if (ct.ordinal() >= PropertyTypes.values().length-1 || type!=null) return npd!=null;
							ct = PropertyTypes.values()[ct.ordinal()+1];
							ci = 0;
						}
						npd = getProperty(ct,ci);
						ci++;
					}
					return npd!=null;
				}

				public EPropDesc next() {
					checkCC();
					// Returns null rather than throwing when nothing is left.
					if (!hasNext()) return null;
					EPropDesc ret = npd;
					// Clearing npd lets the following hasNext fetch the next descriptor.
					npd = null;
					return ret;
				}

				public void remove() {
					checkCC();
					throw new UnsupportedOperationException("Not supported yet.");
				}
			};
		}

		public Iterator<EPropDesc> iterator() {
			return iterator(null);
		}

		/**
		 * A null type throws NullPointerException from the switch itself.
		 */
		public int getPropertyCount(PropertyTypes type) {
			switch (type) {
			case BITSETPROP:
				return s.getBitSetPropertyCount();
			case DOUBLEPROP:
				return s.getDoublePropertyCount();
			case INTPROP:
				return s.getIntPropertyCount();
			case OBJECTPROP:
				return s.getObjectPropertyCount();
			case STRINGPROP:
				return s.getStringPropertyCount();
			default:
				throw new UnsupportedOperationException();
			}
		}

		/**
		 * Only a negative index is rejected, by the descriptor constructor; nothing checks the
		 * index against the store count.
		 */
		public EPropDesc getProperty(PropertyTypes type, int index) {
			return new DefaultEntityPropertyDescriptor(s,type,index);
		}

		/**
		 * An index of -1 means the name is unknown, so the property is added with the requested
		 * type; an existing name of another type throws UnsupportedOperationException instead of
		 * returning a mismatched descriptor.
		 */
		public EPropDesc getOrAddProperty(PropertyTypes type, String name, int bsbits) {
			int idx = s.getPropertyIndex(name);
			if (idx==-1) return addProperty(type, name, bsbits);
			PropertyTypes t = s.getPropertyType(name);
			if (t!=type) throw new UnsupportedOperationException();
			return getProperty(name);
		}
	}

	public static class DefaultEntityPropertyHandler implements EntityProperties {

		private final Entity e;

		public DefaultEntityPropertyHandler(Entity e) {
			this.e = e;
		}

		public EPropValue getProperty(EPropDesc prop) {
			return new DefaultEntityPropertyValue(e,prop.getType(),prop.getPropertyIndex());
		}

		/**
		 * The name is not checked: if the store reports index -1, the value constructor throws
		 * IndexOutOfBoundsException.
		 */
		public EPropValue getProperty(String propname) {
			PropertyTypes t = e.getStore().getPropertyType(propname);
			int idx = e.getStore().getPropertyIndex(propname);
			return new DefaultEntityPropertyValue(e,t,idx);
		}

		public EPropValue getProperty(PropertyTypes type, int propindex) {
			return new DefaultEntityPropertyValue(e,type,propindex);
		}

		public Iterator<EPropValue> iterator() {

			return new Iterator<EPropValue>() {

				// Walks the store's property descriptors and turns each into a value for this
				// entity; the store's getCC counter is captured here and checked on every call.
				int cc = e.getStore().getCC();
				Iterator<EPropDesc> it = e.getStore().properties().iterator();

				private void checkCC() {
					if (e.getStore().getCC()!=cc) throw new ConcurrentModificationException();
				}

				public boolean hasNext() {
					checkCC();
					return it.hasNext();
				}

				public EPropValue next() {
					checkCC();
					// Goes through e.properties() rather than this handler, so the value comes
					// from whichever handler the entity exposes.
					return e.properties().getProperty(it.next());
				}

				public void remove() {
					checkCC();
					throw new UnsupportedOperationException("Not supported yet.");
				}
			};
		}

		public StoreProperties getMetaProperties() {
			return e.getStore().properties();
		}
	}

	public static class DefaultEntityPropertyDescriptor implements EPropDesc {

		EntityStore s;
		PropertyTypes t;
		int pi;

		@Override
		public boolean equals(Object obj) {
			if (obj==this) return true;
			if (obj==null || obj.getClass()!=this.getClass()) return false;
			DefaultEntityPropertyDescriptor objc = (DefaultEntityPropertyDescriptor) obj;
			// Stores are compared by reference, so descriptors from two distinct stores never
			// match, even with the same type and index.
			if ( s==objc.s && t==objc.t && pi==objc.pi ) return true;
			return false;
		}		

		@Override
		public int hashCode() {
			// Example: pi 2 and type ordinal 1 give 2*17+1 = 35, then 35*13 + h, then XOR with h,
			// where h is the store's hash; equal descriptors share all three inputs, so their
			// hashes match.
			int hash = pi;
			hash = hash*17 + t.ordinal();
			hash = hash*13 + s.hashCode();
			hash ^= s.hashCode();
			return hash;
		}

		public DefaultEntityPropertyDescriptor(EntityStore s, PropertyTypes t, int propindex) {
			// Null store, null type and negative index are each rejected with
			// UnsupportedOperationException; no upper bound is checked.
			if (s==null) throw new UnsupportedOperationException();
			if (t==null) throw new UnsupportedOperationException();
			if (propindex<0) throw new UnsupportedOperationException("propindex="+propindex);
			this.s = s;
			this.t = t;
			this.pi = propindex;
		}

		public PropertyTypes getType() {
			return t;
		}

		public String getName() {
			switch (t) {
			case BITSETPROP:
				return s.getBitSetPropertyName(pi);
			case DOUBLEPROP:
				return s.getDoublePropertyName(pi);
			case INTPROP:
				return s.getIntPropertyName(pi);
			case OBJECTPROP:
				return s.getObjectPropertyName(pi);
			case STRINGPROP:
				return s.getStringPropertyName(pi);
			default:
				throw new UnsupportedOperationException();
			}
		}

		public int getBitSetBitCount() {
			// -1 marks a type without a bit width.
			if (t!=PropertyTypes.BITSETPROP) return -1;
			return s.getBitSetPropertyBitCount(pi);
		}

		public int getPropertyIndex() {
			return pi;
		}

		@Override
		public String toString() {
			// An int property at index 3 prints as its name followed by [INTPROP@3,-1b;HASH=...],
			// since only bit set properties have a bit count.
			return getName()+" ["+getType()+"@"+getPropertyIndex()+ "," + getBitSetBitCount()+"b;HASH="+hashCode()+"]";
		}

	}

	public static class DefaultEntityPropertyValue implements EPropValue {

		Entity e;
		PropertyTypes t;
		int pi;

		public DefaultEntityPropertyValue(Entity e, PropertyTypes t, int propindex) {
			this.e = e;
			this.t = t;
			this.pi = propindex;
			// The fields are set before this check, but a negative index still aborts
			// construction; neither the upper bound nor a null type is checked here.
			if (pi<0) throw new IndexOutOfBoundsException("Property index "+propindex);
		}

		/**
		 * Doubles and ints come back boxed; other types are returned as the flat accessors give
		 * them.
		 */
		public Object getValue() {
			switch (t) {
			case BITSETPROP:
				return e.flatProperties().getBitSetProperty(pi);
			case DOUBLEPROP:
				return new Double(e.flatProperties().getDoubleProperty(pi));
			case INTPROP:
				return new Integer(e.flatProperties().getIntProperty(pi));
			case OBJECTPROP:
				return e.flatProperties().getObjectProperty(pi);
			case STRINGPROP:
				return e.flatProperties().getStringProperty(pi);
			default:
				throw new UnsupportedOperationException();
			}
		}

		/**
		 * The value is cast to the type's class, so a mismatched object throws ClassCastException,
		 * and null for DOUBLEPROP or INTPROP throws NullPointerException when unboxed.
		 */
		public void setValue(Object value) {
			switch (t) {
			case BITSETPROP:
				e.flatProperties().setBitSetProperty(pi, (BitSet) value);
				break;
			case DOUBLEPROP:
				e.flatProperties().setDoubleProperty(pi, (Double) value);
				break;
			case INTPROP:
				e.flatProperties().setIntProperty(pi, (Integer) value);
				break;
			case OBJECTPROP:
				e.flatProperties().setObjectProperty(pi, value);
				break;
			case STRINGPROP:
				e.flatProperties().setStringProperty(pi, (String) value);
				break;
			default:
				throw new UnsupportedOperationException();
			}
		}

		public int getIntValue() {
			// Each typed accessor requires its matching type and throws
			// UnsupportedOperationException otherwise, unlike getValue and setValue, which accept
			// every type.
			if (t!=PropertyTypes.INTPROP) throw new UnsupportedOperationException();
			return e.flatProperties().getIntProperty(pi);
		}

		public void setIntValue(int v) {
			if (t!=PropertyTypes.INTPROP) throw new UnsupportedOperationException();
			e.flatProperties().setIntProperty(pi, v);
		}

		public double getDoubleValue() {
			if (t!=PropertyTypes.DOUBLEPROP) throw new UnsupportedOperationException();
			return e.flatProperties().getDoubleProperty(pi);
		}

		public void setDoubleValue(double d) {
			if (t!=PropertyTypes.DOUBLEPROP) throw new UnsupportedOperationException();
			e.flatProperties().setDoubleProperty(pi, d);
		}

		public String getStringValue() {
			if (t!=PropertyTypes.STRINGPROP) throw new UnsupportedOperationException();
			return e.flatProperties().getStringProperty(pi);
		}

		public void setStringValue(String s) {
			if (t!=PropertyTypes.STRINGPROP) throw new UnsupportedOperationException();
			e.flatProperties().setStringProperty(pi, s);
		}

		public BitSet getBitSetValue() {
			if (t!=PropertyTypes.BITSETPROP) throw new UnsupportedOperationException();
			return e.flatProperties().getBitSetProperty(pi);
		}

		/**
		 * Passes the caller's BitSet with this index to the flat property getter and returns
		 * nothing itself.
		 */
		public void getBitSetValue(BitSet b) {
			if (t!=PropertyTypes.BITSETPROP) throw new UnsupportedOperationException();
			e.flatProperties().getBitSetProperty(pi,b);
		}

		public boolean isBitSet(int bindex) {
			if (t!=PropertyTypes.BITSETPROP) throw new UnsupportedOperationException();
			return e.flatProperties().isBitSet(pi,bindex);
		}

		public void setBitSetValue(BitSet b) {
			if (t!=PropertyTypes.BITSETPROP) throw new UnsupportedOperationException();
			e.flatProperties().setBitSetProperty(pi,b);
		}

		public int getBitSetBitCount() {
			// Gives -1 for types other than BITSETPROP, as the descriptor's getBitSetBitCount
			// does.
			if (t!=PropertyTypes.BITSETPROP) return -1;
			return e.getStore().getBitSetPropertyBitCount(pi);
		}

		public PropertyTypes getType() {
			return t;
		}

		public String getName() {
			switch (t) {
			case BITSETPROP:
				return e.getStore().getBitSetPropertyName(pi);
			case DOUBLEPROP:
				return e.getStore().getDoublePropertyName(pi);
			case INTPROP:
				return e.getStore().getIntPropertyName(pi);
			case OBJECTPROP:
				return e.getStore().getObjectPropertyName(pi);
			case STRINGPROP:
				return e.getStore().getStringPropertyName(pi);
			default:
				throw new UnsupportedOperationException();
			}
		}

		public int getPropertyIndex() {
			return pi;
		}
	}
}

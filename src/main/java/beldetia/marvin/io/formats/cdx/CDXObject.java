/*
 * A node in a tree of CDX objects, holding a type code, an id that stays -1 until set, and a map
 * of properties. Links go to the previous and next sibling, the first child and the parent. No
 * method here links two nodes to each other, so callers set each side themselves. Any
 * setFirstChild call, even with null, makes hasChild true, and nothing sets it back.
 */
package beldetia.marvin.io.formats.cdx;

import java.util.HashMap;
import java.util.Set;

public class CDXObject
{
	private CDXObject prev = null;
	private CDXObject next = null;
	private CDXObject firstChild = null;
	private boolean hasChild = false;
	private CDXObject parent = null;
	private int type = 0;
	private HashMap prop = new HashMap();
	private int id = -1;

	public CDXObject() {}
	
	public CDXObject(int type)
	{
		this.type = type;
	}

	public CDXObject(int type, CDXObject prev)
	{
		this.prev = prev;
		this.type = type;
	}

	/**
	 * Decimal string of id, giving "-1" before any id is set.
	 */
	public String ID()
	{
		return Integer.toString(id);
	}

	public void ID(int id)
	{
		this.id = id;
	}

	public int getID()
	{
		return id;
	}

	public void setID(int id)
	{
		ID(id);
	}
	
	public CDXObject Next()
	{
		return next;
	}

	public CDXObject Prev()
	{
		return prev;
	}

	public void setNext(CDXObject next)
	{
		this.next = next;
	}

	public void setPrev(CDXObject prev)
	{
		this.prev = prev;
	}

	public void setFirstChild(CDXObject child)
	{
		hasChild = true;
		firstChild = child;
	}

	public CDXObject firstChild()
	{
		return firstChild;
	}

	public boolean hasChild()
	{
		return hasChild;
	}

	public CDXObject Parent()
	{
		return parent;
	}

	public void setParent(CDXObject parent)
	{
		this.parent = parent;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int Type()
	{
		return type;
	}

	public Object Prop(Object key)
	{
		return Property(key);
	}

	/**
	 * getProperty, Property and Prop all give null for a missing key, so a key stored with a null
	 * value reads as absent; hasProp tells them apart.
	 */
	public Object getProperty(Object key)
	{
		if (hasProp(key))
		{
			return Property(key);
		}
		return null;
	}

	public Object Property(Object key)
	{
		if (prop.containsKey(key))
		{
			return prop.get(key);
		}
		return null;
	}

	public boolean hasProp(Object key)
	{
		if (prop.containsKey(key))
		{
			return true;
		}
		return false;
	}

	public void setProperty(Object key, Object value)
	{
		prop.put(key, value);
	}

	public String toString()
	{
		String s = "";
		// With a parent, the type and the parent's type print in hex along with the id. Without
		// one, the type prints in decimal and the id is left out, so 0x8001 shows as 32769.
		if (parent != null)
		{
			s += "Type: "+Integer.toHexString(type)+" Id: "+id+" Parent: "+Integer.toHexString(parent.type)+"\n";
		}
		else
			s += "Type: "+type+" Parent: null\n";
		Set keySet = prop.keySet();
		Object[] keys = keySet.toArray();
		// Keys come out in the HashMap's iteration order, not sorted.
		for (int i = 0; i < prop.size(); i++)
		{
			s += keys[i]+": "+prop.get(keys[i])+" ";
		}
		s += "\n";
		return s;
	}
}

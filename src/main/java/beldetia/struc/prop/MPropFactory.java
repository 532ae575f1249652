/*
 * Builds property objects from a type name plus text, or wraps plain Java values. Known type names
 * go straight to their classes; any other name is resolved to a class and instantiated through a
 * string-taking constructor found by reflection, with failures reported as MolFormatException. The
 * XSD variants first translate schema type names through a fixed table.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * A factory for creating properties.
 */
public class MPropFactory {
	/**
	 * Maps XSD types to Marvin types.
	 */
	private static final Properties XSD_TYPE_MAP;
	static {
		// Keys are XSD names and values are the type names createScalar and createArray expect;
		// both int and integer map to integer, and decimal maps to double.
		XSD_TYPE_MAP = new Properties();
		XSD_TYPE_MAP.put("string", "string");
		XSD_TYPE_MAP.put("boolean", "boolean");
		XSD_TYPE_MAP.put("int", "integer");
		XSD_TYPE_MAP.put("integer", "integer");
		XSD_TYPE_MAP.put("double", "double");
		XSD_TYPE_MAP.put("decimal", "double");
	}

	public static MProp createScalar(String type, String sval)
		throws MolFormatException {
		return createScalar(type, sval, null);
	}

	public static MProp createScalar(String type, String sval,
								MProgressMonitor pmon) throws MolFormatException {
		// Names are compared exactly and case-sensitively, so "Integer" does not match here and
		// falls through to the class lookup below.
		if (type.equals("string"))
			return new MStringProp(sval);
		if (type.equals("boolean"))
			return new MBooleanProp(sval);
		if (type.equals("integer"))
			return new MIntegerProp(sval);
		if (type.equals("double"))
			return new MDoubleProp(sval);
		if (type.equals("Molecule"))
			return new MMoleculeProp(sval);
		if (type.equals("MDocument"))
			return MDocument.parseMRV(sval).getMProp();
		if (type.equals("MHCoords3D"))
			return new MHCoords3DProp(sval);
		if (type.equals("object"))
			return new MObjectProp(sval);

		/** look it up by constructor
		 * and parse the string using the constructor
		 */
		int dot = type.indexOf('.');
		// A name without a dot is treated as a simple class name in the default package, so "Foo"
		// becomes beldetia.marvin.modules.mprop.Foo, while "a.Foo" is used as given.
		String clname = dot < 0 ? "beldetia.marvin.modules.mprop." + type : type;
		Constructor c = null;
		Class cl = null;
		int n;

        try {
			// The class is loaded without running its static initializers; n records which
			// constructor is used later, 2 meaning (String, MProgressMonitor).
			cl = Class.forName(clname, false, MPropFactory.class.getClassLoader());
			n = 2;
		}
		catch (Exception ex) {
			throw new MolFormatException("Invalid property class " + clname, ex);
		}
		if (!MProp.class.isAssignableFrom(cl))
			throw new MolFormatException("Invalid property class " + clname);
		// Prefers the constructor that also takes the progress monitor and falls back to a single
		// String constructor, setting n to 1.
		try {
			c = cl.getConstructor(new Class[] { String.class, MProgressMonitor.class });
		}
		catch (NoSuchMethodException e) {
			try {
				c = cl.getConstructor(new Class[] { String.class });
				n = 1;
			}
			catch (Exception ex) {
				throw new MolFormatException("Invalid property class " + clname, ex);
			}
		}
		catch (Exception ex) {
			throw new MolFormatException("Invalid property class " + clname, ex);
		}

		try {
			return n == 2
					? (MProp)c.newInstance(new Object[] { sval, pmon })
						: (MProp)c.newInstance(new Object[] { sval });
		}
		catch (InstantiationException ex) {
			throw new MolFormatException("Cannot create " + clname + ": " + ex.getMessage(), ex);
		}
		catch (IllegalAccessException ex) {
			throw new MolFormatException("Cannot create " + clname + ": " + ex.getMessage(), ex);
		}
		catch (InvocationTargetException ex) {
			// Constructor failures are unwrapped: a MolFormatException thrown by the property
			// class passes through unchanged, and anything else is wrapped.
			Throwable t = ex.getTargetException();
			if (t instanceof MolFormatException)
				throw (MolFormatException)t;
			throw new MolFormatException(t);
		}
	}

	/**
	 * arrsize and delim are passed on unchanged; for MIntegerArrayProp a negative arrsize means
	 * read every token and delim -1 means whitespace, and any other class needs a (String, int,
	 * int) constructor.
	 */
	public static MProp createArray(String type, String sval, int arrsize, int delim)
			throws MolFormatException {
		if (type.equals("integer"))
			return new MIntegerArrayProp(sval, arrsize, delim);
		if (type.equals("double"))
			return new MDoubleArrayProp(sval, arrsize, delim);

		/** look it up by constructor
		 * and parse the string using the constructor
		 */
		int dot = type.indexOf('.');
		String clname = dot < 0 ? "beldetia.marvin.modules.mprop." + type : type;
		Constructor c = null;
		try {
			Class cl = Class.forName(clname, false, MPropFactory.class.getClassLoader());
			if (!MProp.class.isAssignableFrom(cl))
				throw new MolFormatException("Invalid property class " + clname);
			c = cl.getConstructor(new Class[] {
					String.class, int.class, int.class
			});
		}
		catch (MolFormatException ex) {
			// Rethrown as is, so the type-check message is not wrapped by the general catch below.
			throw ex;
		}
		catch (Exception ex) {
			throw new MolFormatException("Invalid property class " + clname, ex);
		}
		try {
			return (MProp)c.newInstance(new Object[] {
				sval, new Integer(arrsize), new Integer(delim)
			});
		}
		catch (InstantiationException ex) {
			throw new MolFormatException("Cannot create " + clname + ": " + ex.getMessage(), ex);
		}
		catch (IllegalAccessException ex) {
			throw new MolFormatException("Cannot create " + clname + ": " + ex.getMessage(), ex);
		}
		catch (InvocationTargetException ex) {
			Throwable t = ex.getTargetException();
			if (t instanceof MolFormatException)
				throw (MolFormatException)t;
			throw new MolFormatException(t);
		}
	}

	/**
	 * Wraps an arbitrary value into a property of the matching type.
	 */
	public static MProp getMProp(Object val) {
		// The checks run in this order, so an existing property is returned unchanged and a null
		// value reaches MObjectProp, whose constructor throws NullPointerException.
		if (val instanceof MProp)
			return (MProp)val;
		if (val instanceof String)
			return new MStringProp((String)val);
		if (val instanceof Boolean)
			return new MBooleanProp(((Boolean)val).booleanValue());
		if (val instanceof Integer)
			return new MIntegerProp(((Integer)val).intValue());
		if (val instanceof Double)
			return new MDoubleProp(((Double)val).doubleValue());
		if (val instanceof Molecule)
			return new MMoleculeProp((Molecule)val);
		if (val instanceof int[])
			return new MIntegerArrayProp((int[])val);
		if (val instanceof double[])
			return new MDoubleArrayProp((double[])val);
		// Only the first key and the first value in the map's iteration order are checked: an
		// Integer key with a DPoint3[] value gives MHCoords3DProp, while an empty map or any other
		// pairing falls through to MObjectProp.
		if (val instanceof Map) {
			Map map = (Map)val;
			Object key = null;
			Object o = null;
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				key = it.next();
				break;
			}
			for (Iterator it = map.values().iterator(); it.hasNext();) {
				o = it.next();
				break;
			}
			if (key != null && o != null
			    && key instanceof Integer && o instanceof DPoint3[])
				return new MHCoords3DProp(map, 0L);
		}
		return new MObjectProp(val);
	}

	public static MProp createScalarXSD(String xsdtype, String sval) throws MolFormatException {
		String type = XSD_TYPE_MAP.getProperty(xsdtype);
		// An unknown XSD type falls back to a plain string property, unlike createArrayXSD, which
		// rejects it.
		return (type != null) ? createScalar(type, sval) : new MStringProp(sval);
	}

	public static MProp createArrayXSD(String xsdtype, String sval, int size, int delim) throws MolFormatException {
		String type = XSD_TYPE_MAP.getProperty(xsdtype);
		if (type == null)
			throw new MolFormatException("Invalid property type " + xsdtype);
		return createArray(type, sval, size, delim);
	}
}

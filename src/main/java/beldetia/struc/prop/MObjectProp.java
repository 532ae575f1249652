/*
 * Wraps any non-null object as a property that can be neither parsed from nor exported to text,
 * and is serialized with the object's own Java serialization.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

public class MObjectProp extends MProp {
	private static final long serialVersionUID = 4005646748655675692L;

	private transient Object object;

	public MObjectProp(Object o) {
		if (o == null)
			throw new NullPointerException("MObjectProp cannot be created with null argument");
		object = o;
	}

	/**
	 * Always throws, so text input never yields this type.
	 */
	public MObjectProp(String sval) throws RuntimeException {
		throw new RuntimeException("MObjectProp cannot be parsed");
	}

	public String convertToString(String fmt, int km) throws RuntimeException {
		throw new RuntimeException("MObjectProp cannot be exported");
	}

	public Object getPropValue() {
		return object;
	}

	public String getPropType() {
		return "object";
	}

	public String getPropXSDType() {
		return "ENTITY";
	}

	/**
	 * Copies the object only when it is Cloneable and has a public clone method; if the lookup or
	 * call fails, the exception is ignored and the copy shares the same object.
	 */
	public MProp cloneProp() {
		Object o = object;
		if (o instanceof Cloneable) {
			Method m = null;
			try {
				m = o.getClass().getMethod("clone");
				o = m.invoke(o);
			}
			catch (Exception ex) {
			}
		}
		return new MObjectProp(o);
	}

	public Object clone() {
		return cloneProp();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		object = in.readObject();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(object);
	}
}

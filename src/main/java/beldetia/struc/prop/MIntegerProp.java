/*
 * Wraps a single int, given directly or parsed from trimmed text, exported in decimal and
 * serialized as one four-byte int.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MIntegerProp extends MProp {
	private static final long serialVersionUID = -7179550727198941747L;

	private transient int intValue;

	public MIntegerProp(int x) {
		intValue = x;
	}

	/**
	 * Surrounding whitespace is trimmed before parsing; non-numeric or out-of-range text becomes
	 * MolFormatException, and a null string throws NullPointerException.
	 */
	public MIntegerProp(String sval) throws MolFormatException {
		try {
			intValue = Integer.parseInt(sval.trim());
		}
		catch (NumberFormatException ex) {
			throw new MolFormatException(ex);
		}
	}

	public String convertToString(String fmt, int km) {
		return Integer.toString(intValue);
	}

	/**
	 * Boxes a new Integer on each call.
	 */
	public Object getPropValue() {
		return new Integer(intValue);
	}

	public final int intValue() {
		return intValue;
	}

	public String getPropType() {
		return "integer";
	}

	public String getPropXSDType() {
		return "integer";
	}

	public MProp cloneProp() {
		return new MIntegerProp(intValue());
	}

	public Object clone() {
		return cloneProp();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		intValue = in.readInt();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(intValue());
	}
}

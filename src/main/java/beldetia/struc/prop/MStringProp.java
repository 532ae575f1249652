package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  <tt> MProp</tt> subclass which holds a <tt> String</tt> value.
 */
public class MStringProp extends MProp {
	private static final long serialVersionUID = 5431409270917374153L;

	private transient String stringValue;

	public MStringProp(String s) {
		stringValue = s;
	}

	public String convertToString(String fmt, int flags) {
		return stringValue;
	}

	public Object getPropValue() {
		return stringValue;
	}

	public final String stringValue() {
		return stringValue;
	}

	public String getPropType() {
		return "string";
	}

	public String getPropXSDType() {
		return "string";
	}

	public MProp cloneProp() {
		return new MStringProp(stringValue);
	}

	public Object clone() {
		return cloneProp();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// A leading flag tells whether a value follows, so a null string survives the round trip.
		stringValue = in.readBoolean() ? (String)in.readObject() : null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeBoolean(stringValue != null);
		if (stringValue != null)
			out.writeObject(stringValue);
	}
}

/*
 * A string property that also carries a format name, which is kept when cloning.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MMoleculeStringProp extends MStringProp {
	private static final long serialVersionUID = -1005074014113755196L;

	private String format;

	public MMoleculeStringProp(String s, String fmt) {
		super(s);
		format = fmt;
	}

	public MProp cloneProp() {
		return new MMoleculeStringProp(stringValue(), format);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte f = in.readByte();
		if ((f & 0x1) != 0)
			format = in.readUTF();
	}

	/**
	 * Bit 0 of the flag byte records whether a format string follows, so a null format is written
	 * as the single byte 0 and left null on reading.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		byte f = 0;
		if (format != null)
			f |= (1 << 0);
		out.writeByte(f);
		if ((f & (1 << 0)) != 0)
			out.writeUTF(format);
	}
}

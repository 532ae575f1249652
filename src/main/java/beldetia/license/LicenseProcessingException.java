package beldetia.license;

/**
 * An exception thrown during verification of license files. 
 * 
 *
 */
public class LicenseProcessingException extends Exception {

	/**
	 * XML error exception.
	 */
	public static final int XML_FORMING_EXCEPTION = 1;
	
	
	/**
	 * Error during reading from file.
	 */
	public static final int IO_EXCEPTION = 2;
	
	
	/**
	 * License file could not be opened.
	 */
	public static final int BAD_LOCATION_EXCEPTION = 3;
	
	/**
	 * Message for {@link #XML_FORMING_EXCEPTION XML exception}.
	 */
	private static final String XML_FORMING_MESSAGE =  "The license is not a well-formed xml";
	
	/**
	 * General message .
	 */
	private static final String GENERAL_MESSAGE =  "License processing problem occured";
	
	/**
	 * Message for {@link #IO_EXCEPTION reading problem}.
	 */
	private static final String IO_MESSAGE =  "License reading problem occured";
	
	/**
	 * Message for {@link #BAD_LOCATION_EXCEPTION}.
	 */
	private static final String BAD_LOCATION_MESSAGE =  "License is not found";

	/**
	 * Constructs an exception instance with the given type.
	 * 
	 * @param type {@link #XML_FORMING_EXCEPTION}, {@link #IO_EXCEPTION} or 
	 * {@link #BAD_LOCATION_EXCEPTION}.
	 * @param cause The underlying exception.
	 */
	public LicenseProcessingException(int type, Exception cause) {
		// The cause only picks the constructor; the message is built from the type and the path
		// alone.
		super(getMessage(type, cause, null));		
	}	
	
	/**
	 * Constructs an exception instance with the given type.
	 * @param type {@link #XML_FORMING_EXCEPTION}, {@link #IO_EXCEPTION} or 
	 * {@link #BAD_LOCATION_EXCEPTION}.
	 * @param cause The underlying exception.
	 * @param licensePath The location of the unreadable license file.
	 */
	public LicenseProcessingException(int type, Exception cause, String licensePath) {
		super(getMessage(type, cause, licensePath));		
	}

	/**
	 * Generates the message for this exception depending on the type.
	 * @param type {@link #XML_FORMING_EXCEPTION}, {@link #IO_EXCEPTION} or 
	 * {@link #BAD_LOCATION_EXCEPTION}.
	 * @param licensePath The location of the unreadable license file.
	 */
	private static String getMessage(int type, Exception ex, String licensePath) {
		StringBuffer sb = new StringBuffer();
		// An unknown type falls back to the general message instead of failing, so any int is
		// accepted. For example, type 3 with path "/x/license.cxl" gives "License is not found:
		// /x/license.cxl", and type 7 with no path gives "License processing problem occured."
		switch (type) {
		case XML_FORMING_EXCEPTION: {
			sb.append(XML_FORMING_MESSAGE);
			break;
		}
		case IO_EXCEPTION: {
			sb.append(IO_MESSAGE);
			break;
		}
		case BAD_LOCATION_EXCEPTION: {
			sb.append(BAD_LOCATION_MESSAGE);
			break;
		}
		default: {
			sb.append(GENERAL_MESSAGE);
			break;
		}
		}
		appendPath(sb, licensePath);
		return sb.toString();
	}
	
	/**
	 * Appends the path of the unreadable file. If the path is not known, then appends "."
	 * @param buffer The StringBuffer in which the message is built.
	 * @param licensePath The location of the unreadable license file.
	 */
	private static void appendPath(StringBuffer buffer, String licensePath) {
		// A null path ends the message with "."; a known path is appended after ": ".
		if (licensePath == null) {
			buffer.append(".");
		} else {
			buffer.append(": ");
			buffer.append(licensePath);
		}
	}
}

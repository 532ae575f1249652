package beldetia.util.logging;

import java.io.File;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 *  This formatter has a refined log output. It contains only the 
 *  level of the message and the log message itself.
 *
 */

public class SimplestFormatter extends SimpleFormatter{

	private String newLine = File.separator.equals("\\")? "\r\n": "\n"; 

	public SimplestFormatter(){
		super();
	}

	@Override
	public String format(LogRecord lr) {
		return lr.getLevel() + ": " + lr.getMessage() + newLine;
	}
}

package beldetia.util.logging;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Simple readable log formatter:<br>
 * [thread name/thread id]: log message<br>
 * Should be used in a thread-pool enviroment.
 */
public class SimpleFormatterTh extends SimpleFormatter{

	/**
	 * Formats as: [thread name/thread id]: log message
	 */
	@Override
	public String format(LogRecord lr){
		return "["+Thread.currentThread().getName() + "/" + lr.getThreadID()+"]: "+super.format(lr);
	}

}

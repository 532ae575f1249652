package beldetia.alchemist.configbuilder;

import java.io.InputStream;

import javax.naming.OperationNotSupportedException;

/**
 * Reads configuration elements from a stream.
 */
public abstract class AbstractConfigurationReader {

	protected InputStream inputStream;

	public AbstractConfigurationReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * Reads the elements that belong to one of the given groups.
	 * @throws OperationNotSupportedException if the format has no groups
	 */
	public abstract ConfigElement[] readConfiguration(String[] groups) throws OperationNotSupportedException;

	/**
	 * Reads all elements.
	 */
	public abstract ConfigElement[] readConfiguration();
}

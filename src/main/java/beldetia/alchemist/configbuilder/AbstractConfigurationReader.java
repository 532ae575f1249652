package beldetia.alchemist.configbuilder;

import java.io.InputStream;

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
	 */
	public abstract ConfigElement[] readConfiguration(String[] groups);

	/**
	 * Reads all elements.
	 */
	public abstract ConfigElement[] readConfiguration();
}

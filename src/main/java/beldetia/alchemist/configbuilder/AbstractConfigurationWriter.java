package beldetia.alchemist.configbuilder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes configuration elements to a stream.
 */
public abstract class AbstractConfigurationWriter {

	protected OutputStream outputStream;

	public AbstractConfigurationWriter(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public abstract void writeConfiguration(ConfigElement[] configElements) throws IOException;
}

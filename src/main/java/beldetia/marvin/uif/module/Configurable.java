package beldetia.marvin.uif.module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object whose user customization can be saved and loaded again.
 */
public interface Configurable {

    void loadConfiguration(InputStream is) throws IOException;

    void saveConfiguration(OutputStream os) throws IOException;
}

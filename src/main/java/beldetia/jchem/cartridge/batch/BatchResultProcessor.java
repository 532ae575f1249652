/*
 * Base for consumers of a batch's raw result bytes, each delivered through process.
 */
package beldetia.jchem.cartridge.batch;

import java.io.ByteArrayOutputStream;

public abstract class BatchResultProcessor {
    protected ByteArrayOutputStream bout = new ByteArrayOutputStream();

    public abstract void process(byte[] byteArray) throws Exception;
}

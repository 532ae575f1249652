package beldetia.marvin.io.formats.base64;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Input stream that decodes base64 text (line breaks allowed) read from another stream.
 */
public class Base64InputStream extends FilterInputStream {

    public Base64InputStream(InputStream in) {
        super(Base64.getMimeDecoder().wrap(in));
    }
}

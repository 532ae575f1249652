package beldetia.jchem.cartridge.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * The credentials of HTTP basic authentication.
 */
class BasicAuth {

    /**
     * @return base64 of <code>username:password</code>
     */
    static String encode(String username, String password) throws UnsupportedEncodingException {
        return Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8"));
    }
}

package beldetia.license;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.logging.Logger;

/**
 * Reads licenses and checks the signature of each: the signature is the Base64 form of the
 * vendor's signature of {@link License#getLicenseData()}. A license file is accepted only if every
 * license in it is signed with the vendor's key.
 */
public class XMLVerifier {

    private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

    /**
     * The vendor's public key of license signatures. No key is shipped with this build, so no
     * signature verifies and every license file is refused.
     */
    private static final PublicKey VENDOR_KEY = null;

    private Signature signature;

    /**
     * @throws NoSuchAlgorithmException if the signature algorithm is not available
     */
    public XMLVerifier() throws NoSuchAlgorithmException {
        signature = Signature.getInstance(SIGNATURE_ALGORITHM);
    }

    /**
     * Reads the licenses of the stream and checks their signatures.
     *
     * @param is     license file contents
     * @param logger logger of the verification steps
     * @return the licenses, all with valid signatures
     * @throws SignatureException if a license is not signed or its signature is not valid
     * @throws Exception if the stream is not a license file
     */
    public ArrayList<License> verifyXML(InputStream is, Logger logger) throws Exception {
        ArrayList<License> licenses = new XMLReader().parse(is);
        for (License lic : licenses) {
            logger.fine("Verifying the signature of the " + lic.getSoftware() + " license");
            if (lic.getSignature() == null) {
                logger.warning("License is not signed: " + lic.getSoftware());
                throw new SignatureException("License is not signed: " + lic.getSoftware());
            }
            if (!verify(lic)) {
                logger.warning("Invalid license signature: " + lic.getSoftware());
                throw new SignatureException("Invalid license signature: " + lic.getSoftware());
            }
        }
        return licenses;
    }

    private synchronized boolean verify(License lic) {
        if (VENDOR_KEY == null) {
            return false;
        }
        try {
            signature.initVerify(VENDOR_KEY);
            signature.update(lic.getLicenseData().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getMimeDecoder().decode(lic.getSignature()));
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            // not Base64
            return false;
        }
    }
}

/*
 * Base for JChem service clients: picks an endpoint, delegates the request to the subclass's
 * callService, and on ServiceEndPointUnavailable marks that endpoint down and tries another. The
 * current endpoint and the fallback counter are static, so all clients in the JVM share them.
 * initCall opens urlConnection and writes the request header; subclasses later read the reply from
 * the same connection. Connect failures on either stream become ServiceEndPointUnavailable, which
 * is what triggers failover.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.tunnel.Tunnel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;

public abstract class JcsClientBase implements JChemServerClient, Debug {

    /**
     * Located on first use and reused by every later call until failover replaces it.
     */
    private static ServiceEndPoint lastEndPoint;
    /**
     * Counts fallbacks taken since the last time locateEndPoint gave up.
     */
    private static int fallbackCount;

    protected URLConnection urlConnection;

    protected abstract byte[] callService(
                                        String jcStreamsUrl,
                                        String operatorClass,
                                        byte[] data,
                                        BatchInfo batchInfo,
                                        int nrRequestedBytes) throws Exception;

    public byte[] call(String operatorClass, byte[] inputParams,
            int nrRequestedBytes) throws Exception {
        return call(operatorClass, inputParams, null, nrRequestedBytes);
    }

    public byte[] call(String operatorClass, byte[] data, BatchInfo batchInfo)
            throws Exception {
        // Batch calls read the whole reply, so no byte limit applies.
        return call(operatorClass, data, batchInfo, Integer.MAX_VALUE);
    }

    protected byte[] call(String operatorClass,
                                    byte[] data,
                                    BatchInfo batchInfo,
                                    int nrRequestedBytes) throws Exception {

        if (lastEndPoint == null) {
            lastEndPoint = locateEndPoint();
        }
        try {
            return callService(lastEndPoint.getUrl(),
                    operatorClass,
                    data,
                    batchInfo,
                    nrRequestedBytes);
        // endpoint unreachable: switch to another one
        } catch (ServiceEndPointUnavailable e) {
            // The retry goes through the three-argument call, so it reads with Integer.MAX_VALUE
            // rather than the original nrRequestedBytes.
            return failOver(operatorClass, data, batchInfo);
        } catch (Exception e) {
            // unexpected error
            throw e;
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            throw new RuntimeException(tbl.getMessage());
        }
    }

    /**
     * Failover repeats through call until a request succeeds or locateEndPoint throws.
     */
    protected byte[] failOver(String operatorClass, byte[] data, BatchInfo batchInfo) throws Exception {
        lastEndPoint.setStatus(false);
        lastEndPoint = locateEndPoint();
        Tunnel.sendUserInfoIfAvailable();
        return call(operatorClass, data, batchInfo);
    }

    /**
     * When the locator has no endpoint, the first time uses its fallback and counts it; the next
     * time it has none, the count is reset and an exception is thrown. For example: null, fallback
     * (count 1), success, then null again throws, because the count is only reset when it throws.
     */
    protected ServiceEndPoint locateEndPoint() throws Exception {
        ServiceEndPoint endPoint = ServiceEndPointLocator.getInstance().getEndPoint();
        if (endPoint == null) {
            if (fallbackCount >= 1) {
                fallbackCount = 0;
                throw new Exception("All registered JChem service endpoints are unusable. "  +
                    "Check if Tomcat is running");
            }
            endPoint = ServiceEndPointLocator.getInstance().fallback();
            fallbackCount++;
        }
        return endPoint;
    }

    /**
     * Opens a connection for sending and receiving binary data.
     *
     * @param urlString String
     * @throws Exception

     * @return URLConnection
     */
    protected URLConnection openUrlConnection(String urlString) throws Exception {
        URLConnection uc = new URL(urlString).openConnection();
        // The connection both sends the request body and reads the reply, as raw bytes with no
        // caching.
        uc.setDoOutput(true);
        uc.setDoInput(true);

        uc.setRequestProperty("Content-type", "application/octet-stream");
        uc.setAllowUserInteraction(false);
        uc.setUseCaches(false);
        return uc;
    }

    protected static OutputStream getOutputStream(URLConnection uc) throws Exception {
        try {
            return uc.getOutputStream();
        } catch (ConnectException ce) {
            throw new ServiceEndPointUnavailable(
                "There is a problem with the connection with Tomcat. " +
                "Please, check if Tomcat is running");
        }
    }

    protected ByteArrayOutputStream initCall(
                                                String jcStreamsUrl,
                                                String operatorClass,
                                                byte[] data) throws Exception {

        String url = jcStreamsUrl + "/" + operatorClass;
        urlConnection = openUrlConnection(url);

        // The cast requires the connection's output stream to be a ByteArrayOutputStream; any
        // other stream type gives ClassCastException.
        ByteArrayOutputStream out = (ByteArrayOutputStream) getOutputStream(urlConnection);

        StringBuffer header = new StringBuffer();
        // The request starts with the version text and the {JCHEM_VERSION_END} marker; the
        // operator data follows straight after it.
        header.append(JFunctions.getJChemVersion()).append("{JCHEM_VERSION_END}");

        // calls without data send only the header
        if (data == null) {
            data = new byte[0];
        }

        // For cached operators under profiling, a new profile entry is opened here and
        // BlockingClient adds the next point after the reply is read.
        if (JFunctions.isProfiling() &&
            operatorClass.startsWith("cached")) {
            StringBuffer sb = new StringBuffer();
            JFunctions.profileList.add(sb);
            JFunctions.newProfilePoint();
        }

        try {
            out.write(header.toString().getBytes("US-ASCII"));
            out.write(data);
            out.flush();
            return out;

        } catch (Exception ex) {

            // A failed write closes the stream, ignoring errors from closing, and rethrows the
            // original exception.
            ex.printStackTrace();
            try {
                out.close();
            } catch (Exception e) {
            }
            throw ex;
        }
    }
    
    protected static InputStream getInputStream(URLConnection uc) throws Exception {
        try {
            return uc.getInputStream();
        } catch (ConnectException ce) {
            throw new ServiceEndPointUnavailable(
                "There is a problem with the connection with Tomcat. " +
                "Please, check if Tomcat is running");
        }
    }
}

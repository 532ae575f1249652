/*
 * Extends the host profile with JVM, container, version and thread-count fields.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class JcsrvHost extends HostEnv implements Serializable {
    public String jvmVersion;
    public String jcsrvContainer;
    public String jchemVersion;
    public int nrOfThreadsPerOp;
    
    /**
     * Copies the host fields from host; the added fields keep their defaults.
     */
    public JcsrvHost(HostEnv host) {
        super(host);
        
    }
}

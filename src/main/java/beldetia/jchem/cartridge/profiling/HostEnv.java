/*
 * Serializable profiling record of a host, with public fields for its id, host name, operating
 * system and CPU details. The copy constructor copies every field from another instance.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class HostEnv implements Serializable {
    public int id;
    public String hostName;
    public String osName;
    public String osVersion;
    public String cpuVendor;
    public int cpuSpeed;
    public int nrOfCpus;

    public HostEnv() {
        
    }
    
    public HostEnv(HostEnv other) {
        // A null source prints a stack trace and leaves all fields at their defaults (0 or null)
        // instead of throwing.
        if (other == null) {
            new Exception().printStackTrace();
            return;
        }
        this.id = other.id;
        this.hostName = other.hostName;
        this.osName = other.osName;
        this.osVersion = other.osVersion;
        this.cpuVendor = other.cpuVendor;
        this.cpuSpeed = other.cpuSpeed;
        this.nrOfCpus = other.nrOfCpus;
    }
}

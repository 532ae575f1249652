package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.rmi.JCartProfiler;
import beldetia.jchem.cartridge.tunnel.SearchInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The profiler service: keeps the search profiles of each profiling session started by a
 * database session, and reports them with the caller's own profile points when it stops.
 */
public class JCartProfilerImpl implements JCartProfiler {

    private static final Map sessions = new HashMap();

    private static long lastId = 0;

    /**
     * The search profiles collected for one profiling session.
     */
    public static class Session {
        private final String name;
        private final ArrayList profiles = new ArrayList();

        Session(String name) {
            this.name = name;
        }

        public synchronized SearchProfile createNewSearchProfile() {
            SearchProfile sp = new SearchProfile();
            sp.id = profiles.size() + 1;
            profiles.add(sp);
            return sp;
        }

        public synchronized SearchProfile getLastSearchProfile() {
            return profiles.isEmpty() ? null : (SearchProfile) profiles.get(profiles.size() - 1);
        }
    }

    public static boolean isProfiling(SearchInfo searchInfo) {
        return searchInfo.getProfileId() != null
                && getSession(searchInfo.getProfileId()) != null;
    }

    public static Session getProfiler(SearchInfo searchInfo) {
        return getSession(searchInfo.getProfileId());
    }

    public static Session getSession(Long profileId) {
        synchronized (sessions) {
            return (Session) sessions.get(profileId);
        }
    }

    public long startProfiling(String profilingName) throws RemoteException {
        synchronized (sessions) {
            long id = ++lastId;
            sessions.put(new Long(id), new Session(profilingName));
            return id;
        }
    }

    /**
     * Ends the session and returns the caller's profiling information followed by one line for
     * each search profile of the session, as <code>field=value;...</code>.
     */
    public byte[] stopProfiling(Long reqId, byte[] profilingInfo) throws RemoteException {
        Session session;
        synchronized (sessions) {
            session = (Session) sessions.remove(reqId);
        }
        if (session == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        b.append("profiling=").append(session.name).append('\n');
        try {
            if (profilingInfo != null) {
                b.append(new String(profilingInfo, "ASCII")).append('\n');
            }
            synchronized (session) {
                for (int i = 0; i < session.profiles.size(); i++) {
                    appendFields(b, session.profiles.get(i));
                    b.append('\n');
                }
            }
            return b.toString().getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    private static void appendFields(StringBuffer b, Object o) {
        Field[] fields = o.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                b.append(';');
            }
            try {
                b.append(fields[i].getName()).append('=').append(fields[i].get(o));
            } catch (IllegalAccessException e) {
                // public fields only
            }
        }
    }

    public HostEnv createHostEnv() throws RemoteException {
        HostEnv env = new HostEnv();
        try {
            env.hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            env.hostName = "localhost";
        }
        env.osName = System.getProperty("os.name");
        env.osVersion = System.getProperty("os.version");
        env.cpuVendor = System.getProperty("os.arch");
        env.nrOfCpus = Runtime.getRuntime().availableProcessors();
        return env;
    }

    public JcsrvHost createJcsrvHost() throws RemoteException {
        JcsrvHost host = new JcsrvHost(createHostEnv());
        host.jvmVersion = System.getProperty("java.version");
        host.jchemVersion = VersionInfo.JCHEM_VERSION;
        return host;
    }
}

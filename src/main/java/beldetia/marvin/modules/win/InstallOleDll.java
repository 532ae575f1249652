package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Installs, loads and registers the JacoZoom native DLL on platforms that
 * support it.
 */
public class InstallOleDll {


    private static String dllpath = null;
    private static Method runRoyaltyFreeMethod = null;

    private static byte init = 0; // 0: not initialized, 1: unsupported platform, 2: initialized

    /**
     * After a successful init, later instances skip all work. State 1 makes every construction
     * fail.
     */
    public InstallOleDll() throws InstantiationException {
        if (init == 0) {
            try {
                // An IOException leaves the state at 0, so the next construction tries again.
                init();
            } catch (IOException ioex) {
                throw new InstantiationException("Cannot register JacoZoom:" + ioex.getMessage());
            }
        }
        if (init == 1) {
            throw new InstantiationException("Unsupported platform for JacoZoom");
        }
    }

    /**
     * Installs and loads the DLL and registers it if the platform supports it.
     * @exception IOException If the installation or the registration fails.
     */
    private static void init() throws IOException {
        if (Environment.isOLECopyPlatform()) { // we need DLL registration
            Jacozoom.configure();
            File dllfile = Jacozoom.install();
            // dllpath must be set before registerDll, which skips the registration call when it is
            // null.
            dllpath = dllfile.getCanonicalPath();
            System.load(dllpath);
            registerDll(0x26555e01);
            init = 2;
        } else { // the DLL registration is disabled
            init = 1;
        }
    }

    private static void registerDll(int licensekey) throws IOException {
        try {
            // Looked up by reflection, so no compile-time dependency on that class is needed. Any
            // lookup failure becomes an IOException.
            Class cl = Class.forName("com.inzoom.comjni.Dll");
            runRoyaltyFreeMethod = cl.getMethod("runRoyaltyFree", new Class[]{String.class, Long.TYPE});
        } catch (Throwable thw) {
            throw new IOException("Cannot load com.inzoom.comjni.Dll.runRoyaltyFreeMethod(String,long)" +
                    thw.getMessage());
        }
        try {
            if (dllpath != null && runRoyaltyFreeMethod != null) {
                runRoyaltyFreeMethod.invoke(null, new Object[]{dllpath, new Long(licensekey)});
            }
        } catch (Throwable thw) {
            throw new IOException("Registration of OLE Dll was unsuccessful." );
        }
    }

}

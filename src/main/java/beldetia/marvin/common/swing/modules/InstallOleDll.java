/*
 * Loads a native library once per JVM and registers it, with the outcome kept in a static flag.
 * The constructor runs init the first time and then throws InstantiationException if setup failed
 * or the platform is not supported.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.Jacozoom;
import beldetia.marvin.util.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class InstallOleDll {
  private static String dllpath = null;
  private static Method runRoyaltyFreeMethod = null;
  /**
   * If init throws IOException the flag stays 0, so the next constructor call tries the whole
   * setup again.
   */
  private static byte init = 0; //0:not initialized; 1:unsupported platform; 2:registr. ok

  public InstallOleDll() throws InstantiationException {
    if (init == 0) {
      try {
        init();
      }
      catch (IOException ioex) {
        throw new InstantiationException("Cannot register JacoZoom:" +
                                         ioex.getMessage());
      }
    }
    if (init == 1) {
      throw new InstantiationException("Unsupported platform for JacoZoom");
    }
  }

  private static void init() throws IOException {
    // Setup is done only on Windows and only when Environment.UNTRUSTED is false; otherwise the
    // platform is marked unsupported.
    if (Environment.MSWINDOWS && !Environment.UNTRUSTED) {
      Jacozoom.configure();
      File dllfile = Jacozoom.install();
      dllpath = dllfile.getCanonicalPath();
      // System.load requires an absolute path, and the canonical path meets that.
      System.load(dllpath);
      registerDll(0x26555E01);
      init = 2;
    }
    else {
      init = 1;
    }
  }

  /**
   * Registers the loaded dll with the given license key.
   */
  private static void registerDll(int licensekey) throws IOException {
    try {
      // The class is looked up by reflection, and a missing class or method is turned into
      // IOException.
      Class cl = Class.forName("com.inzoom.comjni.Dll");
      runRoyaltyFreeMethod = cl.getMethod("runRoyaltyFree",
                                          new Class[] {String.class, long.class});
    } catch (Throwable thw) {
      throw new IOException(
          "Cannot load com.inzoom.comjni.Dll.runRoyaltyFreeMethod(String,long)" +
          thw.getMessage());
    }
    try {
      if (dllpath != null && runRoyaltyFreeMethod != null) {
        // The static method is called with a null target; the int key is passed widened to long.
        runRoyaltyFreeMethod.invoke(null, new Object[] {dllpath, new Long(licensekey)});
      }
    } catch (Throwable thw) {
      throw new IOException("Registration of OLE Dll was unsuccessful.");
    }
  }
}

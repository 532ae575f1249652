/*
 * At class load, copies each style file named in a bundled list resource into a per-user "styles"
 * dot-file directory and keeps that directory for later lookups through getStyleDir. The directory
 * step runs first: if it yields null, nothing is read or copied. Read or copy failures print a
 * message to standard error, and the remaining files are still processed.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class InstallStyles {
   
  private static File styleDir; 
  
  static {
    // Runs once when the class is first loaded, so getStyleDir always sees the result of this
    // call.
    installStyles();
  }
  
  public static File getStyleDir(){
    // Null when the environment is untrusted or when mkdirs threw a SecurityException.
    return styleDir;
  }
  
  
  private static File createStyleDir() {
  	if (Environment.UNTRUSTED)
  		return null;
    File dir = DotfileUtil.getDotFile("styles");
    if (!dir.exists()) {
      try { dir.mkdirs(); } catch (SecurityException sex) {
        System.err.println("Cannot create " + dir.getAbsolutePath());
        return null;
      }
    }
    return dir;
  }
  
  private static void installStyles() {
  	// get the style dir... return if unable to find it 
    styleDir = createStyleDir();
    if (null == styleDir){
      return;
    }
  
  	// list all styles 
    ArrayList sfsList = new ArrayList();
    InputStream s;
    s = Environment.getResourceAsStream(InstallStyles.class, "/beldetia/marvin/styles/styleFileList.properties");
    if (s != null) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s));    
  
      String inputLine;
      try{
		    // Each line is taken as one file name relative to /beldetia/marvin/styles/ and copied
		    // under the same name.
		    while ((inputLine = in.readLine()) != null ) {
		      sfsList.add(inputLine);
		    }
  		  in.close();
		    s.close();
      } catch(IOException ioex){
        System.err.println("Cannot read beldetia/marvin/styles/styleFileList.properties");
      }
    } else {
      System.err.println("Cannot find beldetia/marvin/styles/styleFileList.properties.");
    }
  
  	// install each style
    int b = -1;
    for (int i=0; i<sfsList.size();i++) {
      // copy file
      s = Environment.getResourceAsStream(InstallStyles.class, "/beldetia/marvin/styles/" + sfsList.get(i));
      if (s != null) {
        File f = new File(styleDir.getAbsolutePath() + File.separator + sfsList.get(i));
        // Files already present are skipped, so user-modified copies survive later runs.
        if (!f.exists()) {
          try {
            OutputStream os = new FileOutputStream(f);
            // Copies byte by byte until read returns -1 at the end of the stream.
            while((b = s.read()) != -1) {
              os.write(b);
            }
            s.close();
            os.close();
          } catch(IOException ioex){
            System.err.println("Cannot copy " + sfsList.get(i) + " to " + f.getAbsolutePath());
          }
        }
      } else {
        System.err.println("Cannot find \"beldetia/marvin/styles/" + sfsList.get(i) + "\"");
      }
    }
  }
}

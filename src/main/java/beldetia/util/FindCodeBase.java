package beldetia.util;

import beldetia.marvin.util.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/** 
    Utility class to find the codebase of a class in the classpath.
    The codebase can be: <br>
   (1) A file system directory which contains all the class files in the application package.<br>
   (2) A jar file which contains all the class files in the application package. <br>
   (3) A URL starting with "http://" <br>

*/
public class FindCodeBase {

    private static String classfile = "/beldetia/util/FindCodeBase.class";

    /**
     * Returns the URL path of the resource. For a jar this has the form "file:/x/a.jar!/name".
     */
    private static String getEncodedAbsolutPath(String filename) {
        URL url = FindCodeBase.class.getResource(filename);
        if (url == null)
            return null;
        String path = url.getPath();
        // Under Web Start a jar path that does not end with the resource name is replaced by the
        // Web Start codebase plus "lib/".
        if (Environment.JAVAWEBSTART && url.getProtocol().equals("jar") && !path.endsWith(filename)) {
            path = getJwsCodeBase() + "lib/";
        }
        return path;
    }

    /**
     * Get a resource URL for the specified resource name.
     * Under Java Web Start a resource found in a jar is addressed
     * by a "jar:" URL built from the code source location of the class.
     *
     * @param cl the class used to look up the resource. Its package is used as prefix if the resource name is a relative path.
     * @param filename resource name.
     * @return the resource URL, or null if it can not be found or built
     */
    public static URL getResource(Class cl, String filename) {
        URL result = cl.getResource(filename);
        if (Environment.JAVAWEBSTART && result != null && "jar".equals(result.getProtocol())) {
            String fullname;
            if (filename.startsWith("/"))
                fullname = filename;
            else {
                // A relative filename is placed under the package path, separated by "/".
                fullname = "/" + cl.getPackage().getName().
                    replace('.', '/') + "/" + filename;
            }
            URL classSourceLocationURL = cl.getProtectionDomain().
                getCodeSource().getLocation();
            String urlString = "jar:" + classSourceLocationURL.toExternalForm() + "!" + fullname;
            try {
                result = new URL(urlString);
            } catch (MalformedURLException muex) {
                muex.printStackTrace();
                result = null;
            }
        } 
        return result;
    }

    /**
       A codebase can be: <br>
       (1) A file system directory which contains all the class files in the application package.<br>
       (2) A jar file which contains all the class files in the application package. <br>
       (3) A URL starting with "http://" <br>
       @return The canonical path of the codebase directory, or a URL starting with "http://" or "https://",
       or null if the codebase can not be determined.
    */
    public static String getCodeBaseDir() {
        String path = getEncodedAbsolutPath(classfile);
        if (path == null) {
            System.err.println("The code base can not be determined.");
            return null;
        }
        // With no class path suffix, e.g. after the Web Start substitution, the path is returned
        // unchanged.
        int index = path.lastIndexOf(classfile);
        String codebase = null;
        if (index == -1) {
            return path;
        } else {
            codebase = path.substring(0,index);
        }
        if (codebase.startsWith("file:")) {
            codebase = codebase.substring("file:".length());
        }
        // A jar path ends in "!" after the class suffix is cut. The jar name is then removed,
        // leaving its directory with a trailing "/".
        if (codebase.endsWith("!")) {
            codebase = codebase.substring(0,codebase.length()-1);
            index = codebase.lastIndexOf("/");
            codebase = codebase.substring(0,index+1);
        }
        if (codebase.startsWith("http://") || codebase.startsWith("https://")) {
            return codebase;
        } else {
            // The path is still URL-encoded, e.g. "%20" for spaces, and is decoded before building
            // a File.
            String decoded = URLDecoder.decode(codebase);
            File f = new File(decoded);
            try {
                return f.getCanonicalPath();
            } catch (IOException ioe) {
                System.err.println("Incorrect code base syntax:"+decoded);
                return null;
            }
        }
    }


    public static boolean isURL(String path){
        return path != null && (path.startsWith("http:") || path.startsWith("https:"));
    }

    /** 
        @return null outside a webstart application or if the codebase can not be read.
    */
    public static String getJwsCodeBase(){
        if(!Environment.JAVAWEBSTART)
            return null;
        try {
            Class srvmanClass = Class.forName("javax.jnlp.ServiceManager");
            Method lookupMethod = srvmanClass.getMethod("lookup",new Class[]{String.class});
            // Reflection keeps the JNLP classes off the compile path. Any failure, including a
            // missing class, yields null.
            Object bs = lookupMethod.invoke(null, new String[]{"javax.jnlp.BasicService"});
            Method getCodeBaseMethod = bs.getClass().getMethod("getCodeBase",(Class[])null);
            Object urlObj = getCodeBaseMethod.invoke(bs, (Object[])null);
            return urlObj.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getJarName(String classname) {
        String clsfile = '/'+classname+".class";
        String path = getEncodedAbsolutPath(clsfile);
        // Only a class loaded from a jar ends with "!/<class>.class"; a directory classpath gives
        // null.
        String tail = '!'+clsfile;
        if ((path != null) && path.endsWith(tail)) {
            String jarpath = path.substring(0, path.length() - tail.length());
            return new File(jarpath).getName();
        } else
            return null; 
    }
}

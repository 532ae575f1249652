/*
 * Holds server configuration as string key-value pairs backed by one file whose path is fixed at
 * construction. load reads that file into this map, first creating it empty if it is absent.
 * Setters change only memory until store writes the whole map back; the first store also copies
 * the existing file to a ".orig" sibling. The Effective getters turn raw strings into numbers,
 * falling back to defaults when a key is unset and capping thread counts at the processor count.
 */
package beldetia.jchem.interop.core;

import beldetia.jchem.cartridge.util.JChemCartProperties;
import beldetia.util.StringConverter;
import beldetia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

public class JChemServerProperties extends Properties {
   
    protected String propsFileName;
    /**
     * Kept only in this field, not in the map, so store never writes it and load never sets it.
     */
    private boolean jcSearchInfoToStdError;
    

    public JChemServerProperties(String propsFileName) {
        super();
        this.propsFileName = propsFileName;
    }

    public synchronized void load() throws IOException {
        File propsFile = new File(propsFileName);
        if (!propsFile.exists()) {
            // Creating the missing file lets the read below yield no entries instead of failing
            // with FileNotFoundException.
            propsFile.createNewFile();
        }
        InputStream is = new FileInputStream(propsFile);
        try {
            // Entries are added to the current map without clearing it, so keys absent from the
            // file keep their in-memory values.
            load(is);
        }
        finally {
            is.close();
        }
    }
    
    @Override
    public synchronized void putAll(Map map) {
       super.putAll(map);
    }
    
    public synchronized void store() throws IOException {
        File propFile = new File(propsFileName);       
        File origFile = new File(propsFileName + ".orig");
        
        // The backup is made only while no ".orig" exists, so later stores keep the first copy; if
        // the properties file itself is missing, opening it throws and nothing is written.
        if (!origFile.exists()) {
            //copy old file to the .orig file
            FileInputStream fin = new FileInputStream(propFile);
            try {
                FileOutputStream fout = new FileOutputStream(origFile);
                try {            
                    // Copies in chunks of up to 4096 bytes until read returns -1 at end of file.
                    byte[] buffer = new byte[4096];
                    int rcount = fin.read(buffer);
                    while (rcount != -1) {
                        fout.write(buffer, 0, rcount);
                        rcount = fin.read(buffer);
                    }
                } finally {fout.close();}
            } finally {fin.close();}
        }
        
        // Opening the stream truncates the file, so the full map is rewritten under the header
        // comment.
        OutputStream ostream = new FileOutputStream(propFile);
        try { 
            store(ostream, "Cartridge Configuration");
        }
        finally {
            ostream.close();
        }
    }
    
    public synchronized String getDriver() {
        return getProperty("driver");
    }

    public synchronized void setDriver(String driver) {
        setProperty("driver", driver);
    }

    public synchronized String getUrl() {
        String url = getProperty("url");
        // With no "url" key, an Oracle thin URL is built from host, port and instance, e.g. db1,
        // 1521 and ORCL give "jdbc:oracle:thin:@db1:1521:ORCL"; an absent value appears as "null",
        // and the built URL is returned without being stored.
        if (url == null) {
            try {
                String host = 
                    JChemCartProperties.getInstance().getProperty("oracle.server.host"); 
                String port = 
                    JChemCartProperties.getInstance().getProperty("oracle.server.port"); 
                String sid = 
                    JChemCartProperties.getInstance().getProperty("oracle.server.instance");
                url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
            } catch (IOException ioException) {
                throw new RuntimeException(ioException);
            }
        }
        return url;
    }

    public synchronized void setUrl(String url) {
        setProperty("url", url);
    }

    public synchronized String getLogin() {
        return getProperty("login");
    }

    public synchronized void setLogin(String login) {
        setProperty("login", login);
    }

    public synchronized String getPassword() {
        return getProperty("password");
    }

    public synchronized void setPassword(String password) {
        // Null or empty input stores an empty string; otherwise the value is passed through
        // StringUtil.encrypt, and getPassword returns that stored form unchanged.
        String pw = "";
        if (password != null && password.length() > 0) {
            pw = StringUtil.encrypt(password);
        }
        setProperty("password", pw);
    }

    public synchronized String getAdminPassword() {
        String pw = getProperty("adminPassword");
        if (pw == null) {
            return null;
        }
        // The stored value is passed through StringConverter.megfejt before it is returned.
        return StringConverter.megfejt(pw);        
    }

    public synchronized void setAdminPassword(String adminPassword) {
        // Null or empty input leaves any existing value in place.
        if (adminPassword == null || adminPassword.length() == 0) {
            return;
        }
        setProperty("adminPassword", adminPassword);
    }

    public synchronized String getJcSearchThreadsPerCall() {
        return getProperty("jcSearchThreadsPerCall");
    }

    public synchronized void setJcSearchThreadsPerCall(String jcSearchThreadsPerCall) {
        setProperty("jcSearchThreadsPerCall", jcSearchThreadsPerCall);
    }
    
    public synchronized String getJcReactThreadsPerCall() {
        return getProperty("jcReactThreadsPerCall");
    }

    public synchronized void setJcReactThreadsPerCall(String jcReactThreadsPerCall) {
        setProperty("jcReactThreadsPerCall", jcReactThreadsPerCall);
    }
    
    public synchronized String getIndexingThreadsPerCall() {
        return getProperty("indexingThreadsPerCall");
    }

    public synchronized void setIndexingThreadsPerCall(String indexingThreadsPerCall) {
        setProperty("indexingThreadsPerCall", indexingThreadsPerCall);
    }
    
    public synchronized String getFallbackOnSuperUser() {
        return getProperty("fallbackOnSuperUser");
    }

    public synchronized void setFallbackOnSuperUser(String fallbackOnSuperUser) {
        setProperty("fallbackOnSuperUser", fallbackOnSuperUser);
    }    
    
    public synchronized String getReservedMemory() {
        return getProperty("reservedMemory");
    }

    public synchronized void setReservedMemory(String reservedMemory) {
        setProperty("reservedMemory", reservedMemory);
    }
    
    public synchronized boolean isJcSearchInfoToStdError() {
        return jcSearchInfoToStdError;
    }

    public synchronized void setJcSearchInfoToStdError(boolean jcSearchInfoToStdError) {
        this.jcSearchInfoToStdError = jcSearchInfoToStdError;
    }

    public int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Unset gives the processor count; otherwise the smaller of the parsed value and that count,
     * so "16" on 8 processors gives 8, and a non-numeric value throws NumberFormatException.
     */
    public synchronized int getJcSearchThreadsPerCallEffective() {
        String str = getJcSearchThreadsPerCall();
        if (str == null)
            return getAvailableProcessors();
        else
            return Math.min(Integer.parseInt(str), getAvailableProcessors());
    }

    public synchronized int getIndexingThreadsPerCallEffective() {
        String str = getIndexingThreadsPerCall();
        if (str == null)
            return getAvailableProcessors();
        else
            return Math.min(Integer.parseInt(str), getAvailableProcessors());
    }

    public synchronized int getJcReactThreadsPerCallEffective() {
        String str = getJcReactThreadsPerCall();
        if (str == null)
            return getAvailableProcessors();
        else
            return Math.min(Integer.parseInt(str), getAvailableProcessors());
    }
    
    /**
     * Defaults to 64 when unset; unlike the thread counts, the parsed value is not capped.
     */
    public synchronized int getReservedMemoryEffective() {
        String str = getReservedMemory();
        if (str == null)
            return 64;
        else
            return Integer.parseInt(str);
    }
    
    /**
     * Defaults to 5000 when unset; a non-numeric value throws NumberFormatException.
     */
    public int getIndexQueueCapacity() {
        String value = getProperty("indexQueueCapacity");
        if (value == null)
            return 5000;
        else
            return Integer.parseInt(value);
    }
    
    public String getServerConfigFileName() {
        return propsFileName;
    }
}

/*
 * Loads name-structure dictionaries from classpath resources into a map and stores each entry
 * under every key variant encoded with '@'. fillFromFile reads one resource into a temporary
 * Hashtable, and both init methods copy those entries through putIntoDictionary, which expands the
 * key. The overridden put uses the same expansion. Entries loaded later replace earlier ones with
 * the same key.
 */
package beldetia.marvin.io.formats.name.nameimport;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

public class DictionaryTable extends HashMap<String, String>{

    private final static long serialVersionUID = 5594114316379419795L;

    /**
     * An IOException, such as a missing resource, is printed rather than thrown; files after the
     * failing one in the array are not loaded, and the table keeps what was loaded before.
     */
    public DictionaryTable(String[] dictionary) {
        try {
            init(dictionary);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inits the table with two files, which contain name-structure pairs. The
     * structure in the valfile must correspond to the name in the keyfile
     * stored under the same key.
     */
    public void init(String keyFile, String valFile) throws FileNotFoundException, IOException {

        // Entries are joined by their shared key: for each key in the value file, the key file's
        // entry for that key becomes the map key and the value file's entry becomes the value.
        Hashtable<String, String> keytable = new Hashtable<String, String>();
        Hashtable<String, String> valtable = new Hashtable<String, String>();

        fillFromFile(keyFile, keytable);
        fillFromFile(valFile, valtable);

        Enumeration<String> e = valtable.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            putIntoDictionary(keytable.get(key), valtable.get(key));
        }
    }

    /**
     * Each file is read into its own table and its entries are added in turn, so a later file
     * overwrites an earlier one on the same key.
     */
    public void init(String dictionary[]) throws FileNotFoundException, IOException {
        for (int i = 0; i < dictionary.length; i++) {
            Hashtable<String, String> table = new Hashtable<String, String>();
            fillFromFile(dictionary[i], table);
            Enumeration<String> e = table.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                putIntoDictionary(key, table.get(key));
            }
        }
    }

    public  String
            put(
                    String key,
                    String val
            ) {
        // The returned previous value is looked up under the part before the first '@' when '@'
        // appears after the first character, otherwise under the whole key.
        String lastvalue = (key.indexOf('@') > 0) ? this.get(key.substring(0, key.indexOf('@'))) : this.get(key);
        putIntoDictionary(key,val);
        return lastvalue;
    }

    private void
    putIntoDictionary(
            String key,
            String val
    ) {
        // Example: "ethane@1@2" with value v stores "ethane", "ethane1" and "ethane2", each mapped
        // to v; a key with no '@' is stored once.
        String[] keyArray = key.split("@");
        super.put(keyArray[0],val);
        if (keyArray.length > 1 ) {
            for (int i = 1; i < keyArray.length; i++) {
                super.put(keyArray[0] + keyArray[i], val);
            }
        }
    }

    private void fillFromFile(String inputfile, Hashtable<String, String> table) throws IOException {
        String fileSMI = new String(inputfile + ".smi");
        String fileTXT = new String(inputfile + ".txt");
        String fileZIP = new String(inputfile + ".zip");
        // Resources are resolved through getClass(), trying the .smi name first, then .txt, then
        // .zip.
        InputStream stream = getClass().getResourceAsStream(fileSMI);
        if (stream == null) {
            stream = getClass().getResourceAsStream(fileTXT);
        }
        if (stream != null) {
            // it is a textfile
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String input = new String("");

                while (input != null) {
                    input = reader.readLine();
                    if (input == null) {
                        continue;
                    }
                    // Text files skip blank lines and lines starting with "##"; the second
                    // tab-separated column becomes the key and the first becomes the value.
                    if ( input.equals("") || input.startsWith("##")) {
                        continue;
                    }
                    String[] data = input.split("\t");
                    table.put(data[1], data[0]);
                }

            } catch (Exception e) {
                // In the text branch any exception while reading, such as a line without a tab, is
                // printed and ends reading of that file; the zip branch lets such exceptions
                // propagate.
                e.printStackTrace();
            }
            stream.close();
        } else {
            // possibly it is a zipped textfile
            stream = getClass().getResourceAsStream(fileZIP);
            if (stream == null) {
                throw new IOException("Dictionary file not found: " + inputfile);
            }
            ZipInputStream zipresource = new ZipInputStream(stream);
            // Only the first entry in the archive is read.
            zipresource.getNextEntry();

            BufferedReader reader = new BufferedReader(new InputStreamReader(zipresource));
            String input = new String("");

            while (input != null) {
                input = reader.readLine();
                if (input == null) {
                    continue;
                }
                // Zip lines skip blank lines and any line starting with "#", and unlike text files
                // they use the first column as the key and the second as the value.
                if (input.equals("") || input.startsWith("#") ) {
                    continue;
                }
                String[] data = input.split("\t");
                table.put(data[0], data[1]);
            }
            zipresource.close();
            stream.close();
        }
    }
}

/*
 * Helpers for cartridge data as text. They strip a schema prefix from table names, convert byte
 * arrays to and from tab-separated signed decimals, and split or join delimited lists. The byte
 * decoder reuses one static buffer and is synchronized for that reason. main is a round-trip
 * self-check of the byte conversion.
 */
package beldetia.jchem.cartridge.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class JCartUtil {
    /**
     * Shared by every mdDataStringToBytes call, which resets it under the class lock before use.
     */
    private static ByteArrayOutputStream mdFpTmpBuffer = new ByteArrayOutputStream();
    
    private JCartUtil() {
    }


    /**
     * Only the first dot is split on. For example, "SCOTT.MOLS" becomes "MOLS", "A.B.C" becomes
     * "B.C", and a name without a dot is returned unchanged.
     */
    public static String getTableBaseName(String tableName) {
        int dotPos = tableName.indexOf('.');
        if(dotPos != -1) {
            return tableName.substring(dotPos + 1);
        }

        return tableName;
    }
    
    
    /**
     * Each byte is written as a signed decimal followed by a tab, including the last one. For
     * example, {1, -2} gives "1\t-2\t".
     */
    public static String mdByteArrayToString(byte[] bytes) {
        StringBuffer sbuffer = new StringBuffer();
        for(int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            sbuffer.append(Byte.toString(b)).append('\t');
        }
        
        return sbuffer.toString(); 
    }
    
    /**
     * StringTokenizer skips empty tokens, so the trailing tab from mdByteArrayToString adds
     * nothing. A token outside -128..127, such as "200", makes Byte.parseByte throw
     * NumberFormatException.
     */
    public static synchronized byte[] mdDataStringToBytes(String mdFpString) {
        mdFpTmpBuffer.reset();
        StringTokenizer fpTokenizer = new StringTokenizer(mdFpString, "\t");
        while(fpTokenizer.hasMoreTokens()) {
            String byteString = fpTokenizer.nextToken();
            byte b = Byte.parseByte(byteString);
            mdFpTmpBuffer.write(b);
        }
        
        return mdFpTmpBuffer.toByteArray();
    }
    
    
    /**
     * Values 128..254 wrap to -128..-2 through the cast, so the check covers negative bytes as
     * well.
     */
    public static void main(String[] args) throws Exception {
        byte[] bytes = new byte[255];
        for(int i = 0; i < 255; i++) {
            bytes[i] = (byte)i;
        }
        
        String tmp = mdByteArrayToString(bytes);
        byte[] result = mdDataStringToBytes(tmp);
        System.err.println(result);
        
        for(int i = 0; i < result.length; i++) {
            if(result.length != bytes.length)
                throw new Exception("result.length=" + result.length + ", byte.length=" + bytes.length);
            if(result[i] != bytes[i])
                throw new Exception("result[" + i + "]=" + result[i] + ", but bytes[" + i + "]=" + bytes[i]);
        }
        
        System.err.println("OK");
    }
        
    
    /**
     * Parses a string with delimiters to tokens.
     */
    public static String[] parseStringList(String str, String separator) {
        // Null input and input with no tokens both give null, not an empty array.
        if (str == null) {
            return null;
        }
        ArrayList strList = new ArrayList();
        // The separator is a set of delimiter characters, and empty tokens are dropped. For
        // example, "a,,b" with "," gives {"a", "b"}.
        StringTokenizer tokenizer = new StringTokenizer(str, separator);
        while ( tokenizer.hasMoreTokens() ) {
            strList.add(tokenizer.nextToken());
        }

        if ( strList.size() == 0 ) {
            return null;
        }

        return (String[]) strList.toArray(new String[strList.size()]);
    }

    
    
    /**
     * Parses a string with delimiters to tokens.
     */
    public static int[] parseIntList(String str, String separator) {
        // Unlike parseStringList, a string with no tokens gives an empty array; only null input
        // gives null. A non-integer token makes Integer.parseInt throw NumberFormatException.
        if (str == null) {
            return null;
        }
        
        ArrayList intList = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(str, separator);
        while ( tokenizer.hasMoreTokens() ) {
            intList.add(tokenizer.nextToken());
        }
        
        int[] intArray = new int[intList.size()];
        for( int ix = 0; ix < intList.size(); ix++ ) {
        	intArray[ ix ] = Integer.parseInt( ( String ) intList.get(ix) );
        }
        
        return intArray;
    }    
    
    /**
     * Convert a 2D array to a single string containing the elements of the array. 
     * Sub-arrays are separated with ';', elements in a sub-array are separated with ','. 
     * @param sa The array to flatten
     * @return The flattened array
     */
	public static String flattenStringArrays(String[][] sa) {
        if (sa == null ) return "null" ;

        StringBuffer b = new StringBuffer();
        for (int i = 0; i < sa.length; i++) {
            if (i > 0) {
                b.append(";");
            }

            String[] strings = sa[i]; 
            // A null row is written as "null", and a null element inside a row also prints as
            // "null" through append. For example, {{"a","b"}, null, {}} gives "a,b;null;".
            if (strings == null) {
                b.append("null");
            }
            else {
                for (int j = 0; j < strings.length; j++) {
                    if (j > 0) {
                        b.append(",");
                    }
                    String string = strings[j];
                    b.append(string);
                }
            }
        }
        return b.toString();
    }

    /**
     * Convert a 1D array to a single string containing the elements of the array,
     * separated by ','.
     * @param sa The array to flatten
     * @return The flattened array
     */
    public static String flattenStringArray(String[] sa) {
        if (sa == null ) return "null" ;
        StringBuffer b = new StringBuffer();
        for (int j = 0; j < sa.length; j++) {
            if (j > 0) b.append(",");
            b.append(sa[j]);
        }
        return b.toString();
    }
}

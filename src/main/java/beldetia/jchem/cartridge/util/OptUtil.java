package beldetia.jchem.cartridge.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Static helpers for parsing cartridge option strings; the private constructor blocks
 * instantiation.
 */
public class OptUtil {

	private OptUtil() {} 

	/**
	 * Extracts the maximum time from the options.
	 * @param data
	 * @return 0 if there is no maxTime option otherwise the maximum time
	 */
	public static long extractMaxTime(String data) {
		if ((data == null) || (data.length() == 0)) {
			return 0L;
		}
		
		String optName = "maxTime:";
		int optStart = data.indexOf(optName);
		if (optStart == -1) {
			return 0L;
		}
		// Skip past the "maxTime:" prefix so scanning starts at the value. Only the first
		// occurrence counts.
		optStart += optName.length();
		
		StringBuffer numBuffer = new StringBuffer();
		// Take only the digit run right after the prefix. For example, "maxTime:250;x" gives 250,
		// and "maxTime:;" gives 0.
		for (int ix = optStart; ix < data.length(); ix++)  {
			char c = data.charAt(ix);
			if (! Character.isDigit(c)) {
				break;
			}
			numBuffer.append(c);
		}
		
		if (numBuffer.length() == 0) {
			return 0L;
		}
		return Long.parseLong(numBuffer.toString());
	}

	/**
	 * The flag counts as set if 'C' or 'c' appears anywhere in flags. A null string means not set.
	 */
	public static boolean isChiralFlagSet(String flags) {
		if (flags == null) {
			return false;
		}
		
		return 
			(flags.indexOf('C') != -1) ||
			(flags.indexOf('c') != -1)
		;
	}
	
	/**
	 * Splits "field=column" pairs separated by ';' into {field, column} rows. For example,
	 * "a=B;c=D" gives {{"a","B"},{"c","D"}}. Returns null for null, empty or the literal "null".
	 */
	public static String [][] createField2ColNameMap(String optionString) {
		
		String [][] result = (String [][]) null;
		
		// If no options, then return a null object
		if ((optionString == null) || (optionString.length() == 0) || optionString.equals("null")) {
			return result;
		}
		
		ArrayList list = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(optionString, ";"); 
		while (tokenizer.hasMoreTokens()) {
			String f2c = tokenizer.nextToken();
		
			int eqSignPos = f2c.indexOf('=');
			
			String field  = f2c.substring(0, eqSignPos);	
			// The column is everything after the first '=', so later '=' signs stay in it.
			String column = f2c.substring(eqSignPos+1);		
			
			list.add(new String [] {field, column});
		}
		
		result = new String [list.size()] [];
		for (int i = 0;  i < result.length;  i++) {
			result[i] = (String []) list.get(i);
		}
		return result;
	}
	
	/**
	 * check if arrays are compatible, the first array must
	 * be longer than the second array
	 * @return true if array2 contents included in array1
	 */
	public static boolean equals(String [] [] array1, String [] [] array2) {
		String [] s1;
		String [] s2;	

		// Only the first array2.length rows are compared, so array1 may hold extra rows.
		for (int i = 0;  i < array2.length;  i++) {
			s1 = array1[i];
			s2 = array2[i];
		
			if (!equals(s1, s2 )) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * check if arrays are compatible, the first array must
	 * be longer than the second array
	 * @return true if array2 contents included in array1
	 */
	public static boolean equals(String [] array1, String [] array2 ) {
		String s1;
		String s2;	

		for (int i = 0;  i < array2.length;  i++) {
			s1 = array1[i];
			s2 = array2[i];
		
			if (!s1.equals(s2)) {
				return false;
			}
		}
		
		return true;
	}
	
}

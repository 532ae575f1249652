package beldetia.jchem.interop.core.beans;

import beldetia.util.HTMLTools;

/**
 * Interop utility class - format numbers, convert strings, misc
 */
public class InteropUtilBean {

	public String convertForJavaScript(String str) {
		return HTMLTools.convertForJavaScript(str);
	}

	/**
	* Helper function to format numbers in a locale independent way
	*
	* @param num number to be formatted
	* @param decimalNum number of decimal digits
	* @param leadingZero whether to display leading zero on numbers between -1 and 0 and 0 and 1
	* @param parens whether to add parenthesis around negative values
	* @return the formatted number
	*/
	public String formatNumber(double num, int decimalNum, boolean leadingZero, boolean parens) {
		// round down to the given number of decimal digits
		double tmpNum = num;
		// Math.floor rounds toward negative infinity, so negatives move away from zero: -0.123
		// with 2 digits gives -12.3, then -13, then "-0.13".
		tmpNum = tmpNum * Math.pow(10,decimalNum);
		tmpNum = Math.floor(tmpNum);
		tmpNum = tmpNum/Math.pow(10,decimalNum);
		String tmpStr = String.valueOf(tmpNum);
		// remove leading zero
		if (!leadingZero && num < 1.0 && num > -1.0 && num != 0.0) {
			if (num >0.0) {
				// For 0 < num < 1 the string starts with "0", so dropping one character turns
				// "0.12" into ".12".
				tmpStr = tmpStr.substring(1,tmpStr.length());
			} else {
				// For -1 < num < 0 the string starts with "-0", so two characters are dropped and
				// the sign is put back: "-0.12" becomes "-.12".
				tmpStr = "-" + tmpStr.substring(2,tmpStr.length());
			}
		}
		// put parenthesis around negative numbers
		if (parens && num < 0) {
			// Drops the leading minus before wrapping, so "-1.5" becomes "(1.5)".
			tmpStr = "(" + tmpStr.substring(1,tmpStr.length()) + ")";
		}
		return tmpStr;
	}

	
}

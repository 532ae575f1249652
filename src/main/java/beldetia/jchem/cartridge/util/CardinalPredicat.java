/*
 * Parses a "start/stop/operator" range and tests values against it, with operator codes choosing
 * which bounds are inclusive.
 */
package beldetia.jchem.cartridge.util;

import java.util.StringTokenizer;

public class CardinalPredicat {
   
   public double start;
   public double stop;
   public int operator;
    
   	/**
   	 * Tokens are split on '/' and "null" becomes NaN. For example, "2.5/null/4" gives start 2.5,
   	 * stop NaN, operator 4. Fewer than three tokens makes nextToken throw.
   	 */
   	public CardinalPredicat(String op_str){
   	   	StringTokenizer st = new StringTokenizer(op_str,"/");
   	   	String tmp = st.nextToken();
   	   	this.start = tmp.equals("null") ? Double.NaN: (new Double(tmp)).doubleValue();
   	   	tmp = st.nextToken();
		this.stop =  tmp.equals("null") ? Double.NaN: (new Double(tmp)).doubleValue();
   	   	tmp = st.nextToken();
   	   	this.operator = Integer.parseInt(tmp);
   	}
   
   /**
    * With start NaN only stop is checked, inclusive when the operator is 8. With stop NaN only
    * start is checked, inclusive when it is 4. Otherwise 13 tests equality with start, 12 makes
    * both ends inclusive, 8 only the upper, 4 only the lower, and any other code neither. If both
    * bounds are NaN, every comparison is false.
    */
   public boolean isMatching(double value){
	   boolean matches = false;
	   if (new Double(start).isNaN()){
		   matches = (this.operator == 8) ? value <= this.stop: value < this.stop;  
       }
	   else if (new Double(stop).isNaN()){
         matches = (this.operator == 4) ? value >= this.start: value > this.start;  
	   }
	   else {
         matches = this.operator == 13 ? value == this.start: 
		 this.operator == 12 ? value <= this.stop && value >= this.start:
		 this.operator == 8 ? value <= this.stop && value > this.start  :
         this.operator == 4 ? value < this.stop && value >= this.start  :
         value < this.stop && value > this.start;
	   }
	   return matches;
    
   }
   
}

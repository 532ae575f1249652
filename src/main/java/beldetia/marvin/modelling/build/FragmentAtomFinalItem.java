/*
 * Holds the placement data for one target atom. The state set by the constructor says which fields
 * are filled: already placed, placed in space through an orthogonal base, added along an extra
 * coordinate with one or two (plus/minus) choices, or optimized. getSelections gives how many
 * alternative placements the state offers. Whether optimisation is needed is kept both overall and
 * per selection.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.multiDim;

public class FragmentAtomFinalItem {
      /**
       * The target atom index, which stays -1 only when the no-argument constructor is used.
       */
      public int no = -1;
      public boolean opt_required = false;
      public boolean[]opt_required_selection = null;
      /**
       * Holds one of the P_ constants. The no-argument constructor leaves it 0, for which
       * getSelections returns 0 and printout shows no state details.
       */
      public int state;
      public final static int P_DONE = 1;
      public final static int P_INSP = 2;
      public final static int P_NEWD_PLUS = 3;
      public final static int P_NEWD_PLUSMINUS = 4;
      public final static int P_OPTIMIZED = 5;

      public double[]extraAtomC = null;
      public double[][]optimizedC = null;
      public double[]optimizedM = null;
      public multiDim extrac = null;
      public multiDim orthoBase = null;
      public multiDim orthoC = null;

      public boolean isOptRequired(){
        return opt_required;
      }

      /**
       * Falls back to the overall flag when there is no per-selection array or s is outside it.
       * Once the array exists, a selection never set reads false even though opt_required is true.
       */
      public boolean isOptRequired(int s){
      	if (opt_required_selection!=null && s>=0 && s<opt_required_selection.length) return opt_required_selection[s];
      	else return opt_required;
      }

      /**
       * Also sets the overall flag. When the array grows, its new length is the largest of the old
       * length, 2s+1 and twice getSelections, and old entries are copied. Example: no array, s=3,
       * P_NEWD_PLUSMINUS gives max(0, 7, 4)=7 entries, with only index 3 true.
       */
      public void setOptRequired(int s){
      	opt_required = true;
      	if (opt_required_selection!=null && opt_required_selection.length>s){
      		opt_required_selection[s] = true;
      		return;
      	}
      	int l = 0;
      	if (opt_required_selection!=null) l = opt_required_selection.length;
      	boolean[]tmp = new boolean[Math.max(l,Math.max(s*2+1,getSelections()*2))];
      	if (opt_required_selection!=null) for (int i=0; i<l; i++)
      		tmp[i] = opt_required_selection[i];
      	tmp[s] = true;
      	opt_required_selection = tmp;
      }

      public FragmentAtomFinalItem(){
      }

      public FragmentAtomFinalItem(int atomNo){
        no = atomNo;
        state = P_DONE;
      }

      public FragmentAtomFinalItem(int atomNo, multiDim extrac,
                                   double[]extraCoords, boolean plusminus){
        no = atomNo;
        state = plusminus? P_NEWD_PLUSMINUS: P_NEWD_PLUS;
        this.extraAtomC = extraCoords;
        this.extrac = extrac;
      }

      public FragmentAtomFinalItem(int atomNo, multiDim orthoBase, multiDim orthoCoords){
        no = atomNo;
        state = P_INSP;
        this.orthoBase = orthoBase;
        this.orthoC = orthoCoords;
      }

      public FragmentAtomFinalItem(int atomNo, double[][]optimizedCoords, double[]optimizedMetric){
      	no = atomNo;
      	state = P_OPTIMIZED;
      	optimizedC = optimizedCoords;
      	optimizedM = optimizedMetric;
      }


      public int getSelections(){
        switch (state) {
          case P_DONE:
            return 1;
          case P_INSP:
            // The count of in-space choices equals the number of vectors held in orthoC.
            return orthoC.size();
          case P_NEWD_PLUS:
            return 1;
          case P_NEWD_PLUSMINUS:
            return 2;
          case P_OPTIMIZED:
          	return 1;
          default:
            return 0;
        }
      }

      public void printout(debugPrintout debug){
        debug.println("Target atom: "+no);
        debug.println("Selections:  "+getSelections());
        debug.println("Optimization required: "+opt_required);
        debug.println("Optimization required for selections:");
        if (opt_required_selection==null)
        	debug.println("null");
        else for (int i=0; i<opt_required_selection.length; i++){
          debug.println(i+": "+opt_required_selection[i]);
        }
        // Each state's branch prints the fields its constructor filled, and those fields must be
        // non-null for the print to work.
        switch (state) {
          case P_DONE:
            debug.println("State: DONE");
            break;
          case P_INSP:
            debug.println("STATE: In-Space placement");
            debug.println("Orthogonal base:");
            orthoBase.printDebug(debug);
            debug.println("In space vectors (base linear combinations):");
            orthoC.printDebug(debug);
            break;
          case P_NEWD_PLUS:
          case P_NEWD_PLUSMINUS:
            debug.println("Extra atom coordinates. Placement:"+
                          ((state==P_NEWD_PLUS)?"PLUS":"PLUS/MINUS"));
            debug.println("Extra atom coordinates:");
            debug.printVector(extraAtomC);
            debug.println("Extra refinement coordniates:");
            extrac.printDebug(debug);
            break;
          case P_OPTIMIZED:
          	debug.println("Optimized");
          	debug.println("Optimized metric and coordinates:");
          	debug.printCoord(optimizedC,optimizedM);
          	break;
          default:
            break;
        }
      }

    }

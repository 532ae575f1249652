package beldetia.marvin.modelling.diag;

import beldetia.struc.Molecule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/** Universal container for flags and generic indicators of calculation.<p>
 *  Intention is the propagation and debug output of flags that can be caught on
 *  different levels of pipelined calculations.<p>
 *  Calculation can set flags on entering a class that establishes an instrumentation instance, and
 *  that class stores evaluated flags onto the input/output molecule of the calculation.<p>
 *  The container can give use a handy way to collect debug information about the calculation.
 */

public class Instrumentation {
    /**
     * Flags in insertion order; storeFlags relies on this order to number repeated labels.
     */
    private Vector flags = new Vector();
    
    public void addFlag (Flag f) {
        // non-unique flags are stored only once per class
        if  (!f.isUnique()) {
            for (int i=0; i<flags.size(); i++) {
                // A non-unique flag is dropped if any stored flag's class is the same as or a
                // superclass of the new flag's class, so a subclass flag added after its parent is
                // lost.
                if (((Flag) flags.get(i)).getClass().isAssignableFrom(f.getClass())) {
                    return;
                }
            }
        }
        flags.add (f);
    }


    /** String array must be collected before iteration through flags
     *  such that indexes evaluated later count instances of previous values.
     */
    public void storeFlags (Molecule m) {
        // Labels are kept per index so later flags can compare against every earlier label.
        String[] labels = new String [flags.size()];
        int[] addCt = new int [flags.size()];
        for (int i=0; i<flags.size(); i++) {
            Flag f = (Flag) flags.get(i);
            labels[i] = f.getPropertyLabel();
            // Matching ignores case, so "A" and "a" share one numbering sequence.
            for (int j=0; j<i; j++) {  // count instances before this
                if (labels[i].equalsIgnoreCase(labels [j])) {
                    // Each repeat takes the latest earlier match's count plus one: three flags
                    // labelled X become X, X.1, X.2.
                    addCt[i] = addCt[j] + 1;
                }
            }
            String s = labels[i];
            if (addCt[i] > 0) {
                s = s + "." + addCt[i];
            }
            // A flag whose numbered label equals another flag's plain label overwrites that
            // property.
            m.setProperty(s, f.getValue()); // overwrites
        }
    }


    /** Abstract flag or message marker, can be set to indicate that the particular event occured on the molecule
     *  processing steps of the cleaning pipe.
     */
    public static abstract class Flag {
        public abstract String getMessage();     
        
        public String getPropertyLabel() {
            String names = getClass().getName();
            // Takes the last package or inner-class separator, so a nested class yields only its
            // own simple name.
            int i = Math.max(names.lastIndexOf ('.'), names.lastIndexOf ('$'));
            String name;            
            // The name is cut only if at least two characters follow the separator; otherwise the
            // full class name is used.
            if (i >= 0 && i+1 < names.length()-1) {
                name = names.substring(i+1);
            } else {
                name = names;
            }
            // Example: OptimizerNotConvergedFlag yields CLEAN3D.OPTIMIZERNOTCONVERGEDFLAG.
            return "CLEAN3D." + name.toUpperCase();
        }
        
        /** Indicates that every instance of this flag is stored; non-unique flags are stored
         *  only once per class.
         */
        public boolean isUnique() {
            return false;
        }
        
        
        public String getValue() {
            return "set";
        }
    }
    
    
    /**
     * Label and value are given by the caller; unique, so every instance is stored and repeats are
     * numbered.
     */
    public static class PlainFlag extends Flag {
        String label, value;
        public PlainFlag (final String label, final String value) {
            this.label = label;
            this.value = value;
        }
        
        @Override
        public String getMessage() {
            return "universal flag";
        }

        @Override
        public String getPropertyLabel() {
            return label;               
        }

        @Override
        public boolean isUnique() {
            return true;
        }
        
        @Override
        public String getValue() {
            return value;
        }
    }
    
    
    /** The exception thrown can be encapsulated into this flag, together with its stack trace.
     */
    public static class ExceptionReported extends Flag {
        String msg;
        public ExceptionReported (Exception e) {
            StringWriter w = new StringWriter ();
            PrintWriter p = new PrintWriter (w);
            e.printStackTrace (p);
            // Message and full stack trace are joined into one property value; a null message
            // gives the text "null".
            msg = e.getMessage() + " " + w.toString();
        }

        @Override
        public String getMessage() {
            return "Exception reported: " + msg;
        }

        
        
        /**
         * Unique, so each reported exception is kept, not only the first.
         */
        @Override
        public boolean isUnique() {
            return true;
        }
        
        
        @Override
        public String getValue() {
            return msg;
        }    
    }
    

    public static class OptimizationCorruptedFlag extends Flag {
        @Override
        public String getMessage() {
            return "Optimization on steric OK structure resulted in steric error";
        }
    }
    
    
    public static class OptimizationFlawedFlag extends Flag {
        @Override
        public String getMessage() {
            return "Optimization resulted in flawed structure";
        }
    }
    
    
    /** Reported when fragment building fell back to a direct fragment build.
     */
    public static class FallbackToFuseBuild extends Flag {
        @Override
        public String getMessage() {
            return "Fallback to direct fragment build occured";
        }
    }
    
    
    public static class FallbackToFastCleanFlag extends Flag {
        @Override
        public String getMessage() {
            return "Fallback to S{FAST} occured";
        }
    }
    
    
    public static class OptimizerNotConvergedFlag extends Flag {
        @Override
        public String getMessage() {
            return "Optimizer not converged";
        }
    }
    
    
    public static class StereocheckOnFlawed extends Flag {
        @Override
        public String getMessage() {
            return "Stereo check on flawed structure";
        }
    }
    
    
    public static class OABuildCommandFoundFlag extends Flag {
        @Override
        public String getMessage() {
            return "OA Build situation found in structure";
        }        
    }
    
    
    public static class OptimizedToRC extends Flag {
        @Override
        public String getMessage() {
            return "Optimized structure has RC situation";
        }        
    }
    
    
    public static class OptimizedToDefSP3 extends Flag {
        @Override
        public String getMessage() {
            return "Optimized structure contains deformed SP3 neighborhood situation";
        }        
    }

    
    public static class OptimizerExceptionFlag extends Flag {
        @Override
        public String getMessage() {
            return "Optimizer exception";
        }
        
    }
    
    
    public static class MaxBuildCounterReachedFlag extends Flag {
        @Override
        public String getMessage() {
            return "MaxBuildCounter reached, build failed";
        }
    }
    
    
    public static class FragmentAnchorInStereoFlag extends Flag {
        @Override
        public String getMessage() {
            return "Fragment anchor in stereo criteria found";
        }
    }
    
}

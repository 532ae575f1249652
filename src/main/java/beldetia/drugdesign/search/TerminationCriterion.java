package beldetia.drugdesign.search;

/**
 * Criterion of stopping the optimal search.
 */
public class TerminationCriterion extends StrategyObject {

    /**
     * A TerminationCriterion terminating whole search.
     * @const TERMINATE_SEARCH
     */
    public static final int TERMINATE_SEARCH = 1;
    

    /**
     * A TerminationCriterion terminating generation.
     * @const TERMINATE_GENERATION
     */
    public static final int TERMINATE_GENERATION = 2;
    


    //some ASCII value definitions for math relations
    /**
     * Less-than relation, having the ascii value 60.
     * @const LESS_THAN
     */
    public static final int LESS_THAN = '<'; //< 60
    /**
     * Equals relation, having the ascii value 61.
     * @const EQUAL
     */
    public static final int EQUAL = '='; //= 61
    /**
     * Greater than relation, having the ascii value 62.
     * @const GREATER_THAN
     */
    public static final int GREATER_THAN = '>'; //> 62
    /**
     * Less-or-equals relation, having the ascii value 44.
     * @const LESS_THAN_OR_EQUAL
     */
    public static final int LESS_THAN_OR_EQUAL = ','; //, 44
    /**
     * Greater-or-equals relation, having the ascii value 46.
     * @const GREATER_THAN_OR_EQUAL
     */
    public static final int GREATER_THAN_OR_EQUAL = '.'; //. 46
    
    /**
     * <code>terminationValue</code> can have this distance from the correct value
     * to call it equals.
     * @const EPSILON
     */
    public static final double EPSILON=0.000000001;
    
    /**
     * This parameter can have two values: <code>TERMINATE_SEARCH</code> or 
     * <code>TERMINATE_GENERATION</code>.
     * @var whatToTerminate
     */
    private int whatToTerminate;

    /**
     * the name of the flag that will define whether to terminate.
     * Now the parameters are in inner flags.
     * Specify the name of the flag to watch here, so the search can check it.
     * @var parameterName
     */
    private String parameterName;
    
    /**
     * value that we look for. 
     * @var terminationValue
     */
    private double terminationValue;

    /**
     * the relation between the parameter and the <code>terminationValue</code>
     * specifies the method by which the test should be carried out. The operations
     * allowed here are: &lt, =, &gt, &#044, &#046
     * @var terminationRelation
     */
    private int terminationRelation;

    
    /**
     * Relation, value and parameter name must all be set before isTerminating is called.
     */
    public TerminationCriterion() {
      
    }

    /**
     * Compares two values, treating them as equal when they differ by less than
     * <code>EPSILON</code>.
     */
    private static boolean equal(double a, double b) {
        return (Math.abs(a - b) < EPSILON);
    }

    public boolean isTerminating() {
        // A missing property gives null here, and unboxing it throws. The watched parameter must
        // be added before the search starts.
        Double parameterVDouble = (Double) search.getPropertyObject(parameterName);
        double parameterValue = parameterVDouble.doubleValue();
        // The relations are stored as character codes, and any unknown code never terminates.
        switch (terminationRelation) {
            // With a termination value of 10, LESS_THAN is true only below 10 - 1e-9, while
            // LESS_THAN_OR_EQUAL is true below 10 + 1e-9. The band of width EPSILON decides
            // whether values near 10 count as equal.
            case LESS_THAN: 	            return (parameterValue < terminationValue - EPSILON);
            case EQUAL: 	                return equal(parameterValue, terminationValue);
            case GREATER_THAN: 	            return (parameterValue > terminationValue + EPSILON);
            case LESS_THAN_OR_EQUAL: 	    return (parameterValue < terminationValue + EPSILON);
            case GREATER_THAN_OR_EQUAL:     return (parameterValue > terminationValue - EPSILON);
                   
	        default:
	            return false;
        }
    }

    /**
     * @return Returns the whatToTerminate.
     */
    public int getWhatToTerminate() {
        // isTerminating does not read this. The list the criterion is added to decides its scope.
        return whatToTerminate;
    }

    /**
     * @param whatToTerminate The whatToTerminate to set.
     */
    public void setWhatToTerminate(int whatToTerminate) {
        this.whatToTerminate = whatToTerminate;
    }

    /**
     * @return Returns the parameterName.
     */
    public String getParameterName() {
        return parameterName;
    }

    /**
     * @param parameterName The parameterName to set.
     */
    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * @return Returns the terminationValue.
     */
    public double getTerminationValue() {
        return terminationValue;
    }

    /**
     * @param terminationValue The terminationValue to set.
     */
    public void setTerminationValue(double terminationValue) {
        this.terminationValue = terminationValue;
    }

    /**
     * @return Returns the terminationRelation.
     */
    public int getTerminationRelation() {
        return terminationRelation;
    }

    /**
     * @param terminationRelation The terminationRelation to set.
     */
    public void setTerminationRelation(int terminationRelation) {
        this.terminationRelation = terminationRelation;
    }

}

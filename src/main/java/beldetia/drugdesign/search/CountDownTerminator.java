package beldetia.drugdesign.search;

/**
 * Terminates when a parameter reaches a certain value.
 */
public class CountDownTerminator extends TerminationCriterion {
    /**
     * The parameter name to watch.
     */
    private String parameterName = null;
    
    /**
     * The maximal value for the parameter. 
     */
    private int count;

    
    /**
     * The count is the only state set here; the watched parameter name stays null until it is
     * assigned.
     */
    public CountDownTerminator(int count) {
        this.count = count;
    }



}

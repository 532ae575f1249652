/*
 * Holds a work unit type's name, concurrency degree and executor. Equality depends only on the
 * name, so WorkUnitType objects of different classes with equal names compare equal.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.Executor;

/**
 * The default implementation of the <code>WorkUnitType</code> interface.
 */
public class AbstractWorkUnitType implements WorkUnitType {

    private String name;
    /**
     * Stays zero until a subclass calls setConcurrencyDegree, because the constructor only sets
     * the name.
     */
    private int jobLevelConcurrencyDegree;
    private Executor executor;
        
    /**
     * Creates an instance with the given name.
     */
    public AbstractWorkUnitType(String name) {
        this.name = name;
    }
    
    
    
    public int getConcurrencyDegree() {
        return jobLevelConcurrencyDegree;
    }

    protected void setConcurrencyDegree(int jobLevelConcurrencyDegree) {
        this.jobLevelConcurrencyDegree = jobLevelConcurrencyDegree;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the runtime subclass, such as DefaultWorkUnitType for an instance of it, not
     * AbstractWorkUnitType.
     */
    public Class getType() {
        return this.getClass();
    }

    public boolean equals(Object other) {
        if (other instanceof WorkUnitType) {
            WorkUnitType otherWorkUnitType = (WorkUnitType) other;
            return otherWorkUnitType.getName().equals(name);
        } else {
            return false;
        }
    }

}

/*
 * Chains the added result sets and drains them in the order they were added. The first
 * getNrRemainingRowids call starts the iteration. Each later call skips over spent members,
 * cleaning each one up, and getRowids reads from whichever member is current.
 */
package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper around several other {@link JCCartResultSet}s.
 */
public class MultiResultSet implements JCCartResultSet {

    private ArrayList resultSetList = new ArrayList();
    private Iterator iterator;
    private JCCartResultSet current;
    
    public void add(JCCartResultSet resultSet) {
        resultSetList.add(resultSet);
    }
    
    /**
     * Members are cleaned up one by one as getNrRemainingRowids finds them spent, so nothing is
     * left to do here.
     */
    @Override
    public void cleanup() throws Exception {
        //Do nothing.
    }
    
    @Override
    public int getNrRemainingRowids() throws Exception {
        // With no members added, this returns 0 and current stays null.
        if(iterator == null){
            iterator = resultSetList.iterator();
            if(!iterator.hasNext()) {
              return 0;  
            }
            current = (JCCartResultSet)iterator.next();
        }
        if(current == null){
            return 0;
        }
        int remRowids = current.getNrRemainingRowids();
        // Once every member is spent, current becomes null, and each later call returns 0 at the
        // null check above.
        while(remRowids == 0){
            current.cleanup();
            if(!iterator.hasNext()){
                current = null;
                return 0;
            }
            current = (JCCartResultSet)iterator.next();
            remRowids = current.getNrRemainingRowids();
        }
        return remRowids;
    }
    
    @Override
    public ResultSet getRowids(int count) throws Exception {
        return current.getRowids(count);
    }

}

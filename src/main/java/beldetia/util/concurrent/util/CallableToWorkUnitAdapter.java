/*
 * Lets a Callable run as a WorkUnit: setInput stores the Callable and call delegates to it.
 */
package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.Callable;

/**
 * Adapter for <code>Callable</code>s to <code>WorkUnit</code>.
 */
public class CallableToWorkUnitAdapter implements WorkUnit {
    private Callable callable;
    
    public Object call() throws Exception {
        return callable.call();
    }

    public void setInput(Object input) {
        // Input that is not a Callable fails here with a ClassCastException.
        this.callable = (Callable) input;
    }
}

package beldetia.jchem.cluster.util;

import java.rmi.server.RMISocketFactory;

import org.neilja.net.interruptiblermi.InterruptibleRMISocketFactory;

public class RmiUtil {

    /** Shared interruptible RMI IO socket factory. */
    private static RMISocketFactory interruptibleRMISocketFactory;
    

    /**
     * Obtain an InterruptibleRMISocketFactory java socket factory.
     * 
     * Implemented as a simple singleton. The returned instance will be the same object.
     */
    public static synchronized RMISocketFactory getInterruptibleRMISocketFactory() {
        // Synchronized, so only one factory is ever made even under concurrent first calls.
        if (null == interruptibleRMISocketFactory) {
            interruptibleRMISocketFactory = new InterruptibleRMISocketFactory();
        }
        return interruptibleRMISocketFactory;
    }
    
    /**
     * Logs at debug level the class name, the interfaces it declares directly (not inherited
     * ones), and then every superclass up to Object.
     */
    public static void describeObject(Object obj) throws Exception {
        Class clazz = obj.getClass();
        Trace.debug(clazz.getName());
        
        Trace.debug("Implemented interfaces: ");
        Class[] interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class ifClazz = interfaces[i];
            Trace.debug(ifClazz.getName());
        }

        Trace.debug("Superclasses: ");
        // Stops once getSuperclass returns null, after Object.
        for (Class superClass = clazz.getSuperclass(); superClass != null; superClass = superClass.getSuperclass()) {
            Trace.debug(superClass.getName());
        }
    }
    
    /** You aren't supposed to create an object instance of this class. */
    private RmiUtil() {
    }
}

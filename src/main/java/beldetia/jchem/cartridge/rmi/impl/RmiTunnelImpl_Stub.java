/*
 * Acts as the client-side proxy for RmiTunnel: each interface method forwards its argument,
 * wrapped in an Object array, through the RemoteRef held by RemoteStub, together with a fixed long
 * identifier. The Method objects are looked up once in the static initializer, and if either
 * interface method is absent, class loading fails with NoSuchMethodError.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RmiTunnelImpl_Stub extends RemoteStub implements RmiTunnel {

    private static final long serialVersionUID = 2;

    private static Method $method_flushConnectionCache_0;
    private static Method $method_process_1;

    static {
	try {
	    $method_flushConnectionCache_0 = RmiTunnel.class.getMethod("flushConnectionCache", new Class[] {UserInfo.class});
	    $method_process_1 = RmiTunnel.class.getMethod("process", new Class[] {java.lang.Object.class});
	} catch (NoSuchMethodException e) {
	    throw new NoSuchMethodError(
		"stub class initialization failed");
	}
    }

    public RmiTunnelImpl_Stub(RemoteRef ref) {
    	super(ref);
    }

    public void flushConnectionCache(UserInfo info) throws RemoteException{
	try {
	    ref.invoke(this, $method_flushConnectionCache_0, new java.lang.Object[] {info}, -8046158573421816152L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    /**
     * RuntimeException and RemoteException pass through unchanged; any other checked exception is
     * wrapped in UnexpectedException because the interface declares only RemoteException.
     */
    public java.lang.Object process(java.lang.Object param) throws RemoteException{
	try {
	    Object $result = ref.invoke(this, $method_process_1, new java.lang.Object[] {param}, -3482020728749706123L);
	    return ($result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}

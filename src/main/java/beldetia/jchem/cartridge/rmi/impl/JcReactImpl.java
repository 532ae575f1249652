package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JcReact;
import beldetia.jchem.cartridge.rmi.ReactProducts;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The reaction service: each call runs a JCartReactor on the reaction data cached for the
 * reaction and its options.
 */
public class JcReactImpl implements JcReact {

    private static final Log log = LogFactory.getLog(JcReactImpl.class);

    public ReactProducts react(String reaction, String[] reactants, String options, boolean oldJcReact,
            boolean separateOutMols, String userId, int maxProducts) throws RemoteException {
        try {
            return (ReactProducts) RmiImplUtil.export(new ReactProductsImpl(reaction, reactants, options,
                    oldJcReact, separateOutMols, userId, maxProducts));
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    public String reactSimple(String reaction, String[] reactants, String options, boolean oldJcReact,
            String userId) throws RemoteException {
        try {
            return reactSimpleUc(reaction, reactants, options, oldJcReact, userId);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    /**
     * @return the products of all reactant sets in one string, or null if there are none
     */
    private String reactSimpleUc(String reaction, String[] reactants, String options, boolean oldJcReact,
            String userId) throws Throwable {
        ReactProductsImpl products = new ReactProductsImpl(reaction, reactants, options, oldJcReact, false,
                userId, Integer.MAX_VALUE);
        try {
            String[] p = products.getNextProductsUc();
            return (p == null) ? null : String.join("", p);
        } finally {
            products.disposeUc();
        }
    }
}

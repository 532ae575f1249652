package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.interop.core.InteropEval;
import beldetia.util.CxOptions;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Evaluates chemical terms for the cartridge through {@link InteropEval}. The callers pass the
 * target structure, the standardizer configuration and, for evaluateToNumeric, the chemical term
 * itself, for evaluate and evaluateToArray the options "chemTerms:... outFormat:...".
 */
public class EvaluatorImpl implements Evaluator {
    private static final Log log = LogFactory.getLog(EvaluatorImpl.class);

    public String evaluateToNumeric(String target, String stdrConfig, String expression) throws RemoteException {
        try {
            return (String) new InteropEval().evaluate(target, stdrConfig, expression, null, false, true);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    public String evaluate(String target, String stdrConfig, String options) throws RemoteException {
        try {
            return (String) evaluateUc(target, stdrConfig, options, false);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    public String[] evaluateToArray(String target, String stdrConfig, String options) throws RemoteException {
        try {
            Object result = evaluateUc(target, stdrConfig, options, true);
            return result instanceof String[] ? (String[]) result : new String[] {(String) result};
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    private Object evaluateUc(String target, String stdrConfig, String options, boolean toArray)
            throws Exception {
        CxOptions opts = new CxOptions(InteropEval.allowedOptions, options);
        return new InteropEval().evaluate(target, stdrConfig, opts.getStringValue("chemTerms"),
                opts.getStringValue("outFormat"), toArray, false);
    }
}

package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Evaluator;

import java.rmi.RemoteException;

public class EvaluatorImpl implements Evaluator {

    public String evaluateToNumeric(String input, String framework, String termEx) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public String evaluate(String input, String framework, String termEx) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public String[] evaluateToArray(String input, String framework, String termEx) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}

/*
 * Loads a named class, checks that it is a JChemCartModule, splits a parameter string into
 * arguments, runs the module's doFunc on them and returns the result as a string. single wraps
 * singleUc and hands any failure to RmiImplUtil.handleError.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.rmi.UserDefFunc;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDefFuncImpl implements UserDefFunc {
	private static final Log log = LogFactory.getLog(UserDefFuncImpl.class);

	public String single(String className, String paramDelimiter,
	                     String params) throws RemoteException {
		try {
			return singleUc(className, paramDelimiter, params);
		} catch (Throwable t) {
			RmiImplUtil.handleError(log, t);
			// If handleError returns normally, the remote caller receives null.
			return null;
		}

	}

	public String singleUc(String className, String paramDelimiter,
	                       String params) throws Exception {
		// The class is loaded without being initialised, so the type check runs before any of its
		// static code.
		Class cl = Class.forName(className, false, UserDefFuncImpl.class.getClassLoader());
		if (!JChemCartModule.class.isAssignableFrom(cl)) {
			throw new ClassCastException(cl.getName() + " cannot be cast to " + JChemCartModule.class.getName());
		}

		ArrayList aList = new ArrayList();
		// A null delimiter passes the whole string as one argument; with ";" the string "a;b;"
		// yields "a", "b" and "".
		if (paramDelimiter != null) {
			int idx = params.indexOf(paramDelimiter);
			while (idx > -1) {
				aList.add(params.substring(0, idx));
				params = params.substring(idx + paramDelimiter.length());
				idx = params.indexOf(paramDelimiter);
			}
		}
		// The remainder after the last delimiter is always added, so args has at least one
		// element.
		aList.add(params);
		String[] args = new String[aList.size()];
		for (int i = 0; i < aList.size(); i++) {
			args[i] = (String)aList.get(i);
		}
		Object clo = cl.newInstance();
		return ((JChemCartModule)clo).doFunc(args).toString();
	}
}

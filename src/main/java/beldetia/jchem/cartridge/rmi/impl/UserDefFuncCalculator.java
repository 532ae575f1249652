package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JChemCartEvalModule;
import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDefFuncCalculator implements ScannerCalculator {
    private static final Log log = LogFactory.getLog(UserDefFuncCalculator.class);
	private JChemCartModule userDefinedCalc; //user defined calculation
	private JChemCartEvalModule userDefinedEval; //user defined evaluation
	private String[] parameters; //user defined parameters
	private String predInfo; //predicate inforamtion

	public UserDefFuncCalculator(UserDefFuncInfo userDefFuncInfo)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Each class is checked for its module type before it is initialised and instantiated.
		Class clazz = Class.forName(userDefFuncInfo.getUserDefClassName(), false, getClass().getClassLoader());
		userDefinedCalc = (JChemCartModule) clazz.asSubclass(JChemCartModule.class).newInstance();
		clazz = Class.forName(userDefFuncInfo.getUserDefClassName() + "_eval", false, getClass().getClassLoader());
		userDefinedEval = (JChemCartEvalModule) clazz.asSubclass(JChemCartEvalModule.class).newInstance();
		parameters = parseParamStr(userDefFuncInfo.getParamDelimiter(),
				userDefFuncInfo.getParameters());
		predInfo = userDefFuncInfo.getPredicateInfo();
	}

	public boolean yieldsHit(String currentStructure) throws Exception {
		parameters[0] = currentStructure;
		Object o = userDefinedCalc.doFunc(parameters);
		return userDefinedEval.eval(o, predInfo);
	}

	private static final String PARAM_SEPARATOR = "{PARAM}";

    /**
     * parse the parameter string
     *
     * @param delim the parameter delimiter, only logged
     * @param param the parameter string
     * @return a string array
     */
	private static String[] parseParamStr(String delim, String param) {
		if (log.isDebugEnabled())
			log.debug("delim=" + delim + ", param=" + param);
		ArrayList valueList = null;
		if (param != null) {
			valueList = new ArrayList();
			valueList.add(null); //This is the molstring parameter.

			int paramStart = 0;
			int paramEnd = param.indexOf(PARAM_SEPARATOR);
			while (paramEnd > -1) {
				String paramValue = param.substring(paramStart, paramEnd);
				if (log.isDebugEnabled())
					log.debug("paramValue=" + paramValue);
				valueList.add(paramValue);
				paramStart = paramEnd + PARAM_SEPARATOR.length();
				paramEnd = param.indexOf(PARAM_SEPARATOR, paramStart);
			}

			return (String[])valueList.toArray(new String[
																valueList.size()]);
		} else {
			return new String[1]; //only the molstring parameter
		}
	}

}

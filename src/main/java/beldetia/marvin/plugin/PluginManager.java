/*
 * Serves plugin menu queries through a string-named callback interface. init builds a
 * PluginFactory from the comma-separated config files named by the panel's "toolfiles" parameter,
 * or from the default configuration when that parameter is absent. Menu-related methods are
 * answered directly from the factory. Every other method name is forwarded to a
 * CalculatorPluginManager, created on first use. init must succeed before any other callback,
 * because it leaves factory null when no plugins were loaded.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * MolPlugin wrapper class for managing CalculatorPlugin objects.
 */
public class PluginManager implements CallbackIface {

	private static final String CONFIG_PARAM = "toolfiles";
	private PluginFactory factory = null;
	private CalculatorPluginManager cpm = null;
	private MolPanel mpan = null;

	/**
	 * "init" returns this manager on success and null otherwise; index-based methods take an
	 * Integer argument and box their results.
	 */
	public Object callback(String method, Object arg) {
		if (method.equals("init")) {
			boolean res = init((MolPanel) arg);
			return res ? this : null;
		} else if (method.equals("saveParameterSettings")) {
			factory.saveParameterSettings();
			return null;
		} else if (method.equals("getCount")) {
			return new Integer(factory.getCount());
		} else if (method.equals("getMenu")) {
			return factory.getMenu(((Integer) arg).intValue());
		} else if (method.equals("getKey")) {
			return factory.getKey(((Integer) arg).intValue());
		} else if (method.equals("getMnemonic")) {
			return new Character(factory.getMnemonic(((Integer) arg).intValue()));
		} else if (method.equals("getGroup")) {
			return factory.getGroup(((Integer) arg).intValue());
		} else if (method.equals("getGroupMnemonic")) {
			return new Character(factory.getGroupMnemonic(((Integer) arg).intValue()));
		} else {
			// Built on the first forwarded call from the factory and panel that init stored.
			if (cpm == null) {
				cpm = new CalculatorPluginManager(factory, mpan);
			}
			return cpm.callback(method, arg);
		}
	}

	/**
	 * Each config file is loaded in turn into the same factory, so records accumulate; a file that
	 * fails is reported and the rest are still loaded. A name without a leading slash gets one, so
	 * "tools.properties" becomes "/tools.properties".
	 */
	public boolean init(MolPanel mpan) {
		this.mpan = mpan;
		factory = new PluginFactory();

		String config = (String) mpan.callback("getParameter", CONFIG_PARAM);
		if (config != null) {
			StringTokenizer stc = new StringTokenizer(config, ",");
			while (stc.hasMoreTokens()) {
				String filename = stc.nextToken();
				if (!filename.startsWith("/")) {
					filename = "/" + filename;
				}
				java.util.Properties props = readConfig(filename);
				if (props != null) {
					try {
						factory.load(props);
					} catch (PluginException e) {
						mpan.getErrorDisplay().error("Could not load Tools menu from: " + filename, e);
					}
				}
			}
		} else {
			try {
				factory.load();
			} catch (PluginException e) {
				mpan.getErrorDisplay().error("Could not load default Tools menu from:\n/xjars/" + PluginFactory.DEFAULT_CONFIG_FILE, e);
			}
		}
		// A factory with no records is dropped, and init then reports failure.
		if (factory.getCount() == 0) {
			factory = null;
		}

		return factory != null;
	}

	/**
	 * Tries an external file first, then a resource found next to this class. Returns null when
	 * neither exists or reading fails, and reports a read failure on the panel's error display.
	 */
	private java.util.Properties readConfig(String filename) {
		java.util.Properties props = new java.util.Properties();
		InputStream is = null;
		beldetia.marvin.util.ExternalFileLoader ppLoader = new beldetia.marvin.util.ExternalFileLoader(filename);
		is = ppLoader.openFileOutJar();
                if (is == null) {
	    	           is = Environment.getResourceAsStream(PluginManager.class, filename);
                }
		if (is != null) {
			try {
				props.load(new BufferedInputStream(is));
				return props;
			} catch (java.io.IOException e) {
				mpan.getErrorDisplay().error("Could not load config file: " + filename, e);
				return null;
			}
		} else {
			System.err.println("Config file not found: " + filename);
		}
		return null;
	}
}

/*
 * Reads plugin configuration properties into a sorted array of records, one per configured plugin,
 * and exposes them by index for building a tools menu. Each record creates its calculator plugin,
 * display, parameter panel and options dialog only when first asked for them, and caches them.
 * load(file, alterfile) prefers an external file and otherwise reads a bundled resource.
 * load(Properties) appends to any existing records, sorts them by key and then makes menu labels
 * unique. Parameter panels are built from an XML resource plus user settings from a dot file, and
 * saveParameterSettings writes those settings back. Records read the parent component and OK
 * listener from the factory whenever they build something, so set these first.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.calculations.MultipleMoleculeDisplay;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.plugin.gui.ParameterPanelCreator;
import beldetia.marvin.util.Environment;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class PluginFactory {

	/**
	 * load() looks for this name under the "/xjars/" resource path and under the external
	 * "plugins/" path.
	 */
	public static final String DEFAULT_CONFIG_FILE = "plugins.properties";
	/**
	 * A record whose eighth field equals this, ignoring case, has its plugin created during load.
	 */
	public static final String PRELOAD = "PRELOAD";
	/**
	 * A seventh field equal to this, ignoring case, turns off the parameter panel and options pane
	 * for that record.
	 */
	public static final String NOPARAMS = "NOPARAMS";
	
	/**
	 * Created on first use and shared by every factory instance.
	 */
	private static ParameterPanelCreator ppc = null;
	private Component parent = null;
	/**
	 * Passed to each OptionsPane when it is built; panes built earlier keep the listener they were
	 * given.
	 */
	private ActionListener okActionListener = null;
	/**
	 * Every record saves through this one object and it is never cleared, so it gathers the
	 * entries of all records saved so far.
	 */
	private Properties parameters = new Properties();

	public void setOKActionListener(ActionListener okActionListener) {
		this.okActionListener = okActionListener;
	}

	public void setParentComponent(Component parent) {
		this.parent = parent;
	}

	/**
	 * Creates a default parameter panel from the provided plugin name. The
	 * default parameter panel will look for a parameter definition file
	 * identified by the plugin name and "Parameters" postfix. For example if
	 * the plugin name is <i>a.b.c.SdfExport</i> then the method will try to
	 * locate resource 'SdfExportParameters.xml' which defines the GUI of the
	 * panel.
	 * @param cl Name of the plugin class including package.
	 * @param parent Parent component for the panel.
         * @return parameter panel
         * @throws beldetia.marvin.plugin.PluginException
         */
	public static ParameterPanelHandler createDefaultParameterPanel(String cl, Component parent) throws PluginException {
		// Uses PluginFactory itself as the class that resource lookup is based on.
		return createDefaultParameterPanel(PluginFactory.class, cl, parent);
	}

	/**
	 * Creates a default parameter panel from the provided plugin name. The
	 * default parameter panel will look for a parameter definition file
	 * identified by the plugin name and "Parameters" postfix. For example if
	 * the plugin name is <i>a.b.c.SdfExport</i> then the method will try to
	 * locate resource 'SdfExportParameters.xml' which defines the GUI of the
	 * panel.
	 * @param pluginClass Plugin class on wich the resource loading is based.
	 * @param cl Name of the plugin class including package.
	 * @param parent Parent component for the panel.
         * @return panel
         * @throws beldetia.marvin.plugin.PluginException
         */
	public static ParameterPanelHandler createDefaultParameterPanel(Class pluginClass, String cl, Component parent) throws PluginException {
		// For "a.b.c.SdfExport" this gives "SdfExport"; a name with no dot is kept whole because
		// lastIndexOf returns -1.
		String name = cl.substring(cl.lastIndexOf(".") + 1);
		String paramFile = "/xjars/" + name + "Parameters.xml";
		InputStream is = Environment.getResourceAsStream(pluginClass, paramFile);
		// Returning null tells loadParameterPanel to fall back to the panel supplied by the
		// plugin's display.
		if (is != null) {
			try {
				// May be null when the environment is untrusted or no dot file exists; it is
				// passed on as null.
				Properties paramSettings = readUserProperties(name + "Parameters.properties");
				if (ppc == null) {
					ppc = new ParameterPanelCreator();
				}
				return ppc.createPanel(cl, parent, new beldetia.marvin.io.PositionedInputStream(is), paramSettings);
			} catch (java.io.IOException e) {
				throw new PluginException("Could not read user settings.", e);
			}
		} else {
			return null;
		}
	}

	/**
	 * One configured plugin. As an inner class it reads the enclosing factory's parent, listener
	 * and shared parameters. Records sort by key, with a null key placed after the others.
	 */
	public class PluginRecord implements Comparable {
		String key = null;
		String cl = null;
		String jar = null;
		String menu = null;
		String group = null;
		char mnemonic = ' ';
		char groupmnemonic = ' ';
		boolean params = true;

		private CalculatorPlugin plugin = null;
		private CalculatorPluginDisplay display = null;
		private ParameterPanelHandler panel = null;
		private OptionsPane opane = null;

		/**
		 * At least one of class name or jar is required; empty strings are then turned into null,
		 * so a missing class name is read from the jar later. A mnemonic is the first character,
		 * or a space when none is given.
		 */
		PluginRecord(String key, String cl, String jar, String menu, String mnemonics, String group, String groupmnemonics, boolean params) throws PluginException {
			if (cl == null && jar == null) {
				throw new PluginException("Neither class name nor jar is specified for plugin key: " + key);
			}
			this.key = key;
			this.cl = (cl == null || cl.length() > 0) ? cl : null;
			this.jar = (jar == null || jar.length() > 0) ? jar : null;
			this.menu = menu;
			this.mnemonic = (mnemonics == null || mnemonics.length() == 0) ? ' ' : mnemonics.charAt(0);
			this.group = group;
			this.params = params;
			this.groupmnemonic = (groupmnemonics == null || groupmnemonics.length() == 0) ? ' ' : groupmnemonics.charAt(0);
		}

		public int compareTo(Object o) {
			if (key == null) {
				return 1;
			}
			PluginRecord record = (PluginRecord) o;
			if (record.key == null) {
				return -1;
			}
			return key.compareTo(record.key);
		}

		public synchronized void saveParameterSettings() {
			if (panel == null) {
				return;
			}
			if (beldetia.marvin.util.Environment.UNTRUSTED) {
				return;
			}
			// panel is only set after cl has been resolved, so cl is not null here.
			String name = cl.substring(cl.lastIndexOf(".") + 1);
			try {
				OutputStream os = beldetia.util.DotfileUtil.create(name + "Parameters.properties");
				panel.getStoredParameters(parameters);
				parameters.store(os, name + " parameter settings");
				os.flush();
				os.close();
			} catch (java.io.IOException e) {
				System.err.println("Could not save plugin parameter settings for: " + name);
				System.err.println(e);
			}
		}

		public synchronized ParameterPanelHandler getParameterPanel() throws PluginException {
			loadParameterPanel();
			return panel;
		}

		public synchronized OptionsPane getOptionsPane() throws PluginException {
			loadOptionsPane();
			return opane;
		}

		/**
		 * The finally block runs after the return value is taken, so the caller still gets the
		 * instance. A plugin that cannot repeat is then dropped, and the next call creates a new
		 * one.
		 */
		public synchronized CalculatorPlugin getPlugin() throws PluginException {
			loadPlugin();
			try {
				return plugin;
			} finally {
				if (!plugin.canRepeat()) {
					plugin = null;
				}
			}
		}

		/**
		 * A MultipleMoleculeDisplay is never cached. Clearing the plugin as well means the next
		 * display is built with a new plugin too.
		 */
		public synchronized CalculatorPluginDisplay getDisplay() throws PluginException {
			loadDisplay();
			try {
				return display;
			} finally {
				//perhaps this could be improved to reuse single instance
				//of a multiple display in particular cases
				if (display instanceof MultipleMoleculeDisplay) {
					display = null;
					plugin = null;
				}
			}
		}

		/**
		 * Tries the existing display's panel first, then the XML-defined default panel, then
		 * creates a display and asks it for one. Throws if every source yields null; does nothing
		 * when params is false.
		 */
		private void loadParameterPanel() throws PluginException {
			if (!params) {
				return;
			}
			if (panel != null) {
				return;
			}
			if (display != null) {
				panel = display.getParameterPanel();
			} else {
				if (cl == null) {
					cl = readClassName();
				}
				panel = createDefaultParameterPanel(cl, parent);
				if (panel == null) {
					// At this point the display was given a null panel, so any panel returned
					// comes from the display itself.
					loadDisplay();
					panel = display.getParameterPanel();
				}
			}
			if (panel == null) {
				throw new PluginException("Could not load parameter panel for class: " + cl);
			}
		}

		/**
		 * A cached pane is reused only while its owner is still the window that currently holds
		 * parent; otherwise a new one is built.
		 */
		private void loadOptionsPane() throws PluginException {
			if (!params) {
				return;
			}
			if (opane != null && opane.getOwner() == SwingUtilities.getWindowAncestor(parent)) {
				return;
			}
			opane = null;
			if (panel == null) {
				loadParameterPanel();
			}
			String title = (menu != null) ? menu : "";
			// A dialog ancestor takes precedence over a frame. With neither, the pane is built
			// without an owner.
			java.awt.Dialog pd = (java.awt.Dialog) SwingUtilities.getAncestorOfClass(java.awt.Dialog.class, parent);
			if (pd != null) {
				opane = new OptionsPane(pd, key, title, panel, okActionListener);
			} else {
				java.awt.Frame pw = (java.awt.Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, parent);
				if (pw != null) {
					opane = new OptionsPane(pw, key, title, panel, okActionListener);
				} else {
					opane = new OptionsPane(key, title, panel, okActionListener);
				}
			}
			opane.setLocationRelativeTo(parent);
		}

		/**
		 * A class name missing from the configuration comes from the jar's "Plugin-Class"
		 * attribute. The created plugin is cached until getPlugin or getDisplay clears it.
		 */
		private void loadPlugin() throws PluginException {
			if (plugin != null) {
				return;
			}
			if (cl == null) {
				cl = readClassName();
			}
			plugin = CalculatorPlugin.create(cl, jar);
		}

		/**
		 * Looks up "<cl>Display" through the plugin, so "a.b.c.Foo" tries "a.b.c.FooDisplay"; when
		 * that is absent the base display class is used. Reflection failures are wrapped in
		 * PluginException. The new display receives the plugin, parent, menu title and current
		 * panel, which may be null.
		 */
		private void loadDisplay() throws PluginException {
			if (display != null) {
				return;
			}
			loadPlugin();
			Class displayClass = plugin.loadClass(cl + "Display");
			if (displayClass == null) {
				displayClass = CalculatorPluginDisplay.class;
			}
			try {
				display = (CalculatorPluginDisplay) displayClass.newInstance();
			} catch (InstantiationException e) {
				throw new PluginException(e);
			} catch (IllegalAccessException e) {
				throw new PluginException(e);
			} catch (SecurityException e) {
				throw new PluginException(e);
			} catch (ClassCastException e) {
				throw new PluginException(e);
			}
			display.setPlugin(plugin);
			display.setParent(parent);
			display.setTitle(menu);
			display.setParameterPanel(panel);
		}

		private String readClassName() throws PluginException {
			if (jar == null) {
				throw new PluginException("No class specified for plugin: " + key);
			}
			String clattr = CalculatorPlugin.readAttribute("Plugin-Class", jar);
			if (clattr == null) {
				throw new PluginException("No class specified for plugin: " + key);
			}
			return clattr;
		}
	}
	/**
	 * Null until the first load(Properties); each load replaces it with a new sorted array that
	 * holds both the old and the new records.
	 */
	private PluginRecord[] records = null;

	public void load() throws PluginException {
		load("/xjars/" + DEFAULT_CONFIG_FILE, "plugins/" + DEFAULT_CONFIG_FILE);
	}

	/**
	 * The alternative file is used only when the external loader finds it outside the jar and it
	 * opens; if reading it fails, the bundled file is tried. A missing bundled resource gives
	 * empty properties, not an exception.
	 */
	public void load(String file, String alterfile) throws PluginException {
		if (alterfile != null) {
			beldetia.marvin.util.ExternalFileLoader ppLoader = new beldetia.marvin.util.ExternalFileLoader(alterfile);
			String fileOutJar = ppLoader.getFileOutJar();
			if (fileOutJar != null) {
				InputStream is = ppLoader.openFileOutJar();
				if (is != null) {
					try {
						// Returning here skips the bundled file.
						load(readSystemProperties(is, alterfile));
						return;
					} catch (IOException e) {
						System.err.println("Could not load properties from " + alterfile);
					}
				}
			}
		}
		try {
			load(readSystemProperties(file));
		} catch (IOException e) {
			throw new PluginException("Could not read plugin properties: " + file, e);
		}
	}

	/**
	 * Configuration line is as follows:<br/>
	 * <pre>
	 * key=delim1className delim2jar delim3menuText delim4shortcut delim5groupText delim6groupShortcut delim7params delim8preload
	 * </pre>
	 * @param props Configuration attributes from properties file
         * @throws beldetia.marvin.plugin.PluginException
         */
	public void load(Properties props) throws PluginException {
		// Starting from the current records lets repeated loads build up one combined list.
		ArrayList recordList = new ArrayList();
		if (records != null) {
			recordList.addAll(Arrays.asList(records));
		}
		Enumeration keys = props.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String prop = props.getProperty(key);
			// The first character of each value is its delimiter. For example "|a.b.Foo||Foo
			// menu|F" splits into "a.b.Foo", "", "Foo menu" and "F", and the remaining four fields
			// stay null.
			char delim = prop.charAt(0);
			String[] data = new String[8];
			int len = prop.length();
			int k = 0;
			int s = 1;
			// Running i up to len, inclusive, stores the last field, which has no closing
			// delimiter.
			for (int i = 1; i <= len; i++) {
				if (i == len || prop.charAt(i) == delim) {
					if (k >= data.length) {
						throw new PluginException("Too many fields in configuration\nline: " + key + "=" + prop);
					}
					data[k++] = prop.substring(s, i);
					s = i + 1;
				}
			}
			// A null seventh field fails the NOPARAMS test, so params stays true.
			PluginRecord record = new PluginRecord(key, data[0], data[1], data[2], data[3], data[4], data[5], !NOPARAMS.equalsIgnoreCase(data[6]));
			recordList.add(record);
			// A failed preload is only logged, and the record stays in the list.
			if (PRELOAD.equalsIgnoreCase(data[7])) {
				try {
					record.loadPlugin();
				} catch (PluginException e) {
					System.err.println("Could not preload plugin: " + record.key + " - " + data[1]);
					System.err.println(e);
					e.printStackTrace();
				}
			}
		}
		records = new PluginRecord[recordList.size()];
		recordList.toArray(records);
		// Sorting happens before makeUniqueMenus rewrites the keys, so numbering of duplicate
		// labels follows the original key order.
		Arrays.sort(records);
		makeUniqueMenus();
	}

	/**
	 * Each label is compared with all earlier ones, and after a clash the scan restarts (i = -1)
	 * with the counter raised. With three "Charge" records the second becomes "Charge 1"; the
	 * third clashes with "Charge", then with "Charge 1", and ends as "Charge 2". Records without a
	 * menu keep their key.
	 */
	private void makeUniqueMenus() {
		for (int n = 0; n < records.length; n++) {
			String menu = records[n].menu;
			if (menu != null) {
				for (int i = 0, k = 1; i < n; i++) {
					if (menu.equals(records[i].menu)) {
						menu = records[n].menu + " " + k++;
						i = -1;
					}
				}
				records[n].menu = menu;
				// After this, getPluginIndex finds such a record by its menu label.
				records[n].key = menu;
			}
		}
	}

	private Properties readSystemProperties(String file) throws IOException {
		InputStream is = Environment.getResourceAsStream(PluginFactory.class, file);
		return readSystemProperties(is, file);
	}

	private Properties readSystemProperties(InputStream is, String file) throws IOException {
		Properties props = new Properties();
		if (is != null) {
			props.load(new BufferedInputStream(is));
		} else {
			System.err.println("Config file not found: " + file);
		}
		return props;
	}

	/**
	 * Returns null when the environment is untrusted or the dot file does not exist; a read
	 * failure is thrown to the caller.
	 */
	private static Properties readUserProperties(String file) throws IOException {
		if (beldetia.marvin.util.Environment.UNTRUSTED) {
			return null;
		}
		java.io.File dotFile = beldetia.util.DotfileUtil.getDotFile(file);
		if (!dotFile.exists()) {
			return null;
		}
		Properties props = new Properties();
		InputStream is = new BufferedInputStream(new FileInputStream(dotFile));
		props.load(is);
		return props;
	}

	/**
	 * Records that never loaded a panel skip saving.
	 */
	public synchronized void saveParameterSettings() {
		for (int i = 0; i < records.length; i++) {
			records[i].saveParameterSettings();
		}
	}

	public int getCount() {
		return records.length;
	}

	/**
	 * These index accessors use positions in the sorted array, valid from 0 to getCount() - 1.
	 */
	public String getMenu(int index) {
		return records[index].menu;
	}

	public String getKey(int index) {
		return records[index].key;
	}

	public char getMnemonic(int index) {
		return records[index].mnemonic;
	}

	public String getGroup(int index) {
		return records[index].group;
	}

	public char getGroupMnemonic(int index) {
		return records[index].groupmnemonic;
	}

	public ParameterPanelHandler getParameterPanel(int index) throws PluginException {
		return records[index].getParameterPanel();
	}

	public OptionsPane getOptionsPane(int index) throws PluginException {
		return records[index].getOptionsPane();
	}

	public CalculatorPlugin getPlugin(int index) throws PluginException {
		return records[index].getPlugin();
	}

	public CalculatorPluginDisplay getDisplay(int index) throws PluginException {
		return records[index].getDisplay();
	}

	public boolean hasParameters(int index) {
		return records[index].params;
	}

	/**
	 * True once a pane has been built for the record, whether or not it is still owned by the
	 * current window.
	 */
	public boolean isOptionsPaneLoaded(int index) {
		return records[index].opane != null;
	}

	/**
	 * Linear search by key; returns -1 when no record matches.
	 */
	public int getPluginIndex(String key) {
		for (int i = 0; i < records.length; i++) {
			if (key.equals(records[i].key)) {
				return i;
			}
		}
		return -1;
	}
}

/*
 * Builds the sketch panel's GUI module from the SketchPanel.xml configuration and manages the
 * user's personalisation files for it. Personalisation paths come from a template with
 * %USER_HOME%, %BELDETIA_HOME% and %VERSION% placeholders; they are resolved once and cached, and
 * reading searches the current version's directory first, then each compatible version listed in
 * SketchGUIModule.properties. Writing always targets the current version's directory. After
 * shortcuts are loaded they are adjusted so Shift is no longer bound to the
 * selection-transformation switch. Once actions are loaded, panel parameters can rename and
 * re-icon the toolbar transfer action.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.VersionInfo;
import beldetia.marvin.sketch.swing.actions.SketchPanelSetter;
import beldetia.marvin.uif.builder.ConfigurationRegistry;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

final class SketchGUIModule extends GUIModule  {

    private static final long serialVersionUID = 528130207434668677L;

    /**
     * Default personalization directory
     */
    private static final String DEFAULT_PERSONALIZATION_DIRECTORY = "%BELDETIA_HOME%/%VERSION%";
    /**
     * Default GUI configuration
     */
    private static final String DEFAULT_MENU_RESOURCE = "SketchPanel.xml";
    /**
     * Default View Button Bar menu GUI configuration
     */
    private static final String VIEW_BUTTON_MENU_RESOURCE = "ViewButtonBarMenu.xml";
    
    private static final String CUSTOMIZATION_FILE = "customization.xml";
    
    private static final String SHURTCUT_FILE = "shortcuts.xml";
    
    /** 
     * Used for fixing the reserved shortcut configurations of previous release. 
     */
    private static final String SWITCH_SELECTION_TRANSFORM_ID = "switchSelectionTransformation";  
    
    private static final String BELDETIA_HOME = "%BELDETIA_HOME%";
    
    private static final String USER_HOME = "%USER_HOME%";
    
    private static final String VERSION = "%VERSION%";
    
    /**
     * Read once when the class loads; every lookup in older-version directories depends on this
     * list.
     */
    private static final String[] COMPATIBLE_VERSIONS = parseProperties();
    
    /**
     * Splits the compatible.versions property on semicolons and trims each entry; a missing or
     * empty property still yields one empty entry, since splitting "" gives one element.
     */
    private static String[] parseProperties() {
    	Properties properties = new Properties();
		try {
			InputStream is = SketchGUIModule.class.getResourceAsStream("SketchGUIModule.properties");
			properties.load(is);
			String[] versions = properties.getProperty("compatible.versions", "").split(";");
			for (int i = 0; i < versions.length; i++) {
				versions[i] = versions[i].trim();
			}
			try {
				is.close();
			} catch (IOException ignored) {
			}
			return versions;
		} catch (NullPointerException npe) {
			System.err.println("Missin resource file: SketchGUIModule.properties");
			return new String[0];
		} catch (IOException e) {
			System.err.println("Missin resource file: SketchGUIModule.properties");
			return new String[0];
		}
    	
    }
    
    private String personalizationDirectory = null;
    
    private String compiledPersonalizationDirectory = null;
    
    private JMenuBar viewButtonMenuBar;
    
    private TopLevelController<JMenuBar> viewButtonMenuBarController;
    
    private final SketchPanel panel;


	/**
	 * Installs a button factory that returns focus to the panel's canvas and a configurer that
	 * receives the panel.
	 */
	SketchGUIModule(SketchPanel panel) throws ConfigurationException {
        super(ConfigurationRegistry.getInstance().getConfiguration(SketchPanel.class, DEFAULT_MENU_RESOURCE));
        setButtonFactory(new SketchComponentFactory(panel.getCanvas()));
        addConfigurer(new SketchPanelSetter(panel));
        this.panel = panel;
    }

    /**
     * Loads the menu configuration ahead of time, discarding both the result and any
     * ConfigurationException.
     */
    static void preload() {
        try {
            ConfigurationRegistry.getInstance().getConfiguration(SketchPanel.class, DEFAULT_MENU_RESOURCE);
        } catch (ConfigurationException ignored) {
        }
    }
    
    /**
     * Created lazily once; synchronized so concurrent callers get the same instance.
     */
    synchronized JMenuBar getViewButtonMenuBar() {
    	if (viewButtonMenuBar == null) {
    		viewButtonMenuBar = createViewButtonMenuBar();
    	}
    	return viewButtonMenuBar;
    }
    
    private JMenuBar createViewButtonMenuBar() {
    	try {
			GUIRegistry registry = ConfigurationRegistry.getInstance().getRegistry(SketchPanel.class, VIEW_BUTTON_MENU_RESOURCE);
			viewButtonMenuBarController = createControllerBuilder(getActions()).createMenuBar(registry.getMenuBar());
			return viewButtonMenuBarController.getComponent();
		} catch (ConfigurationException e) {
			e.printStackTrace();
			return new JMenuBar();
		}
    }

    /**
     * Looks up both files across the version directories; zero-length files are deleted and
     * skipped, and a file that is absent is simply not loaded.
     */
    void loadPersonalisation() throws IOException {
        File guiFile = getConfigFile(CUSTOMIZATION_FILE);
        File shortcutFile = getConfigFile(SHURTCUT_FILE);

        if (guiFile != null) {
            loadGUI(new FileInputStream(guiFile));
        }
        if (shortcutFile != null) {
            loadShortcuts(new FileInputStream(shortcutFile));
        }
    }

    /**
     * Each URL is tried first as a resource relative to SketchPanel, then through
     * Utils.getInputStream; a null URL or an unresolved one skips that part.
     */
    void loadPersonalisation(String configurationURL, String shortcutURL) throws IOException {
        InputStream guiIS = findInputStream(configurationURL);
        InputStream shortuctIS = findInputStream(shortcutURL);
        if (guiIS != null) {
            loadGUI(guiIS);
        }
        if (shortuctIS != null) {
            loadShortcuts(shortuctIS);
        }
    }

    /**
     * Writes both files into the current version's directory, creating it if needed; each stream
     * is closed in its finally block, and an exception in the first write stops the second from
     * running.
     */
    void writePersonalisation() throws IOException {
        File guiFile = new File(getPersonalizationWorkDirectory(), CUSTOMIZATION_FILE);
        File shortcutFile = new File(getPersonalizationWorkDirectory(), SHURTCUT_FILE);

        OutputStream os = null;

        try {
            guiFile.getParentFile().mkdirs();
            os = new BufferedOutputStream(new FileOutputStream(guiFile));
            saveConfiguration(os);
        } finally {
            Utils.close(os);
        }

        try {
            shortcutFile.getParentFile().mkdirs();
            os = new BufferedOutputStream(new FileOutputStream(shortcutFile));
            saveShortcutConfiguration(os);
        } finally {
            Utils.close(os);
        }
    }

    /**
     * Gets the customization file.
     * If the file exists but its length equals zero then
     * this method deletes the file and returns null.
     *
     * @return the <tt>File</tt> instance if it exists and the length
     * is greater than zero else null.
     */
    private File getConfigFile(String fileName) {
        File result = getFile(fileName);

        // An empty file counts as absent and is removed; no other version directory is searched
        // for a replacement.
        if (result != null && result.length() == 0) {
            result.delete();
            return null;
        }

        return result;
    }

    private File getFile(String fileName) {
    	// Returns the first existing file in search order, so the current version's copy takes
    	// precedence over older ones.
    	String[] dirs = guessPersonalizationWorkDirectory();
    	for (int i = 0; i < dirs.length; i++) {
    		File result = new File(dirs[i], fileName);
    		if (result.exists()) {
    			return result;
    		}
    	} 
    	return null;
    }

    private InputStream findInputStream(String url) {
        if (url == null) {
            return null;
        }

        InputStream result = Environment.getResourceAsStream(SketchPanel.class, url);

        if (result == null) {
            result = Utils.getInputStream(url);
        }
        return result;
    }

    private void loadShortcuts(InputStream input) throws IOException, FileNotFoundException {
        BufferedInputStream is = new BufferedInputStream(input);
        try {
            loadShortcutConfiguration(is);
        } finally {
            Utils.close(is);
        }
    }
    
    /**
     * Loads the shortcut configuration, then fixes it.
     * In a shortcut configuration file written by previous releases, 
     * Shift may be assigned to the shortcut of command "switchSelectionTransformation"
     * as a reserved shortcut. Such an assignment is replaced by "Space"
     * if that key is not assigned yet.
     */
    @Override
    public synchronized void loadShortcutConfiguration(InputStream is) throws IOException {
    	super.loadShortcutConfiguration(is);
    	fixShortcuts();
    }
    
    /**
     * Checks the shift and space shortcut assignments. Fixes if needed.
     */
    private void fixShortcuts() {
    	ShortcutScheme[] schemes = getShortcutManager().getShortcutSchemes();
    	// Key strokes with no modifiers, matching a bare Shift or Space press.
    	final Shortcut shift = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));
    	final Shortcut space = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
    	for (int i = 0; i < schemes.length; i++) {
			// Only a locally defined Shift binding to this command is changed, and Space is bound
			// only when no command already uses it; for example, Shift mapped to the switch and
			// Space free ends with Space mapped to the switch.
			if (schemes[i].isLocallyDefined(shift) && SWITCH_SELECTION_TRANSFORM_ID.equals(schemes[i].getCommandID(shift))) {
				schemes[i].removeShortcut(shift);
				if (schemes[i].getCommandID(space) == null) {
					schemes[i].addShortcut(SWITCH_SELECTION_TRANSFORM_ID, space);
				}
			}
		}
    }

    private void loadGUI(InputStream input) throws IOException {
        BufferedInputStream is = new BufferedInputStream(input);
        try {
            loadConfiguration(is);
        } finally {
            Utils.close(is);
        }
    }
    
    private String[] guessPersonalizationWorkDirectory() {
    	String directory = getCompliledPersonalizationkDirectory();
    	// Without the %VERSION% placeholder there is a single directory and compatible versions
    	// play no part.
    	if (!directory.contains(VERSION)) {
    		return new String[] {directory};
    	} else {
    		// The current version comes first, followed by each compatible version in property
    		// order, giving length plus one entries.
    		String[] result = new String[COMPATIBLE_VERSIONS.length + 1];
    		result[0] = getPersonalizationWorkDirectory();
    		for (int i = 0; i < COMPATIBLE_VERSIONS.length; i++) {
    			result[i + 1] = getWorkDirectory(directory, COMPATIBLE_VERSIONS[i]);
    		}
    		return result;
    	}
    }
    
    private String getCompliledPersonalizationkDirectory() {
        // Computed on the first call and reused afterwards; placeholders are replaced with
        // regex-safe values and every '/' is converted to the platform separator.
        if (compiledPersonalizationDirectory == null) {
            String directory = getPersonalizationDirectory();
            directory = directory.replaceAll(USER_HOME, Matcher.quoteReplacement(System.getProperty("user.home")));
            directory = directory.replaceAll(BELDETIA_HOME, Matcher.quoteReplacement(DotfileUtil.getDotDir().getPath()));
            directory = directory.replaceAll("/", Matcher.quoteReplacement(File.separator));
            compiledPersonalizationDirectory = directory;
        }
        return compiledPersonalizationDirectory;
    }
    
    private static String getWorkDirectory(String path, String version) {
    	// Separator characters in the version become '-', so the version stays a single directory
    	// name; on a '/' platform, version "5/1" becomes "5-1".
    	return path.replaceAll(VERSION, Matcher.quoteReplacement(version.replace(File.separatorChar, '-')));
    }
    
    private String getPersonalizationWorkDirectory() {
    	return getWorkDirectory(getCompliledPersonalizationkDirectory(), VersionInfo.MARVIN_VERSION);
    }

    void setPersonalizationDirectory(String directory) {
        personalizationDirectory = directory;
    }

    private String getPersonalizationDirectory() {
        return personalizationDirectory != null? personalizationDirectory :  DEFAULT_PERSONALIZATION_DIRECTORY;
    }


    @Override
    protected void actionsLoaded() {
        // The transfer action's toolbar face is renamed only when the panel supplies a
        // transferButtonText parameter.
        if (panel.getParameter("transferButtonText") != null) {
            getActions().getActionFace("transfer", "toolbar").setName(panel.getParameter("transferButtonText"));
        }
        if (panel.getParameter("transferButtonIcon") != null) {
            Icon icon = IconRepository.getIcon(panel.getParameter("transferButtonIcon"));
            // An icon name that IconRepository cannot resolve leaves both the small and large
            // icons as they were.
            if (icon != null) {
                getActions().getActionFace("transfer", "toolbar").setSmallIcon(icon);
                getActions().getActionFace("transfer", "toolbar").setLargeIcon(icon);
            }
        }
    }
}

package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistApplicationInnerDialog;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.builder.ConfigurationRegistry;
import beldetia.marvin.uif.module.ActionConfigurer;
import beldetia.marvin.uif.module.ActionFactory;
import beldetia.marvin.uif.module.GUIModule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.filechooser.FileFilter;

/**
 * Base of the Alchemist document windows: a frame with menus and toolbars
 * read from a menu configuration, document open/save handling, inner dialogs
 * shown over the content, a progress bar and persistent settings.
 */
public abstract class AlchemistApplication {

	/** The value under which each action finds its application. */
	public static final String APP_INSTANCE_KEY = "AlchemistApplication_AppInstance";

	protected AlchemistFileChooser fileChooser = null;

	private final String title;
	private JFrame frame = null;
	private final JPanel contentPane = new JPanel();
	private final JPanel centerPanel = new JPanel(new BorderLayout());
	private final JPanel toolBarPanel = new JPanel();
	private JProgressBar progressBar = null;
	private AlchemistGlassPage innerDialog = null;
	private javax.swing.Timer progressTimer = null;
	/** The menus and toolbars built from the menu configuration. */
	protected GUIModule guiModule = null;

	/** Fires the application's property changes. */
	protected final SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(this);

	private Map<String, Boolean> suspendedActions = null;
	private final Map<String, JToolBar> toolBars = new HashMap<String, JToolBar>();
	private final AlchemistState state = new AlchemistState();
	private String documentPath = null;
	private String documentFormat = null;
	private boolean documentChanged = false;
	private boolean documentPathInFrameTitle = false;
	private boolean hidden = false;
	/** The components that disableContent turned off. */
	private final List<Component> contentDisabled = new ArrayList<Component>();

	public AlchemistApplication(String title) {
		this.title = title;
		frame = new JFrame(title);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitProgramActionHandler();
			}
		});
		toolBarPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		centerPanel.add(contentPane, BorderLayout.CENTER);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(centerPanel, BorderLayout.CENTER);
		String path = getPropertyFilePath();
		if (path != null && new File(path).isFile()) {
			try {
				state.loadProperties(path);
			} catch (FileNotFoundException e) {
				// no saved settings
			}
		}
	}

	/** Also sets the window icon. */
	public AlchemistApplication(String title, Image icon) {
		this(title);
		frame.setIconImage(icon);
	}

	public static void setLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// the default look and feel stays
		}
	}

	/** Sizes, centers and shows the window. */
	public void show() {
		frame.setSize(getDefaultWindowSize());
		frame.setLocationRelativeTo(null);
		frame.setVisible(!hidden);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		notifier.addPropertyChangeListener(propertyName, listener);
	}

	/** Shows the frame once it has been kept hidden by {@link #virtualHide()}. */
	public void virtualShow() {
		hidden = false;
		frame.setVisible(true);
	}

	/** Keeps the frame hidden, also through a later {@link #show()}. */
	public void virtualHide() {
		hidden = true;
		frame.setVisible(false);
	}

	/**
	 * Disables every action but the one given, remembering their states for
	 * {@link #restoreToolbar()}; used while a long task runs.
	 */
	public void suspendToolbar(String keptActionID) {
		if (guiModule == null || suspendedActions != null) {
			return;
		}
		suspendedActions = new HashMap<String, Boolean>();
		String[] ids = guiModule.getActions().getActionIDs();
		for (int i = 0; i < ids.length; i++) {
			if (!ids[i].equals(keptActionID)) {
				Action action = guiModule.getActions().getAction(ids[i]);
				suspendedActions.put(ids[i], Boolean.valueOf(action.isEnabled()));
				action.setEnabled(false);
			}
		}
	}

	/** Gives back the action states saved by {@link #suspendToolbar(String)}. */
	public void restoreToolbar() {
		if (suspendedActions == null) {
			return;
		}
		for (Map.Entry<String, Boolean> e : suspendedActions.entrySet()) {
			setActionEnabled(e.getKey(), e.getValue().booleanValue());
		}
		suspendedActions = null;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			show();
		} else {
			frame.setVisible(false);
		}
	}

	protected Dimension getDefaultWindowSize() {
		return new Dimension(640, 480);
	}

	public JFrame getApplicationFrame() {
		return frame;
	}

	/** The panel that the window's content goes into. */
	public Container getContentPane() {
		return contentPane;
	}

	public AlchemistState getApplicationState() {
		return state;
	}

	/** The path of the file that persistent properties are kept in, or null. */
	protected String getPropertyFilePath() {
		return null;
	}

	protected String getOpenFileChooserTitle() {
		return "Open";
	}

	protected String getSaveFileChooserTitle() {
		return "Save";
	}

	protected FileFilter[] getOpenFileFilters() {
		return null;
	}

	protected FileFilter[] getSaveFileFilters() {
		return null;
	}

	/** Builds the menus from a configuration that names its own bundle, if any. */
	public void setMenuResources(String configPath) {
		setMenuResources(configPath, null, new DefaultActionConfigurer(this));
	}

	/**
	 * Builds the menu bar and toolbars from a menu configuration resource; the
	 * bundle gives the action names and tool tips as "action.ID.name" and
	 * "action.ID.tooltip".
	 */
	public void setMenuResources(String configPath, String bundleBaseName, ActionConfigurer configurer) {
		try {
			guiModule = new GUIModule(ConfigurationRegistry.getInstance().getConfiguration(configPath));
		} catch (Exception e) {
			AlchemistError.showError(frame, "Cannot read menu configuration " + configPath, e);
			return;
		}
		guiModule.setUseLazyMenus(false);
		if (configurer != null) {
			guiModule.addConfigurer(configurer);
		}
		ResourceBundle bundle = null;
		try {
			bundle = bundleBaseName == null ? null : ResourceBundle.getBundle(bundleBaseName.replace('/', '.'));
		} catch (MissingResourceException e) {
			// names stay as the configuration gives them
		}
		String[] ids = guiModule.getActions().getActionIDs();
		for (int i = 0; i < ids.length; i++) {
			Action action = guiModule.getActions().getAction(ids[i]);
			if (bundle != null) {
				if (bundle.containsKey("action." + ids[i] + ".name")) {
					action.putValue(Action.NAME, bundle.getString("action." + ids[i] + ".name"));
				}
				if (bundle.containsKey("action." + ids[i] + ".tooltip")) {
					action.putValue(Action.SHORT_DESCRIPTION, bundle.getString("action." + ids[i] + ".tooltip"));
				}
			}
		}
		frame.setJMenuBar(guiModule.getMenuBar());
		String[] toolBarIDs = guiModule.getToolBarIDs();
		for (int i = 0; i < toolBarIDs.length; i++) {
			toolBars.put(toolBarIDs[i], guiModule.getToolBar(toolBarIDs[i]));
		}
		disableSave();
	}

	/** The toolbar of the menu configuration with the given ID, or null. */
	public JToolBar getToolbar(String id) {
		return toolBars.get(id);
	}

	/** Adds a toolbar to the toolbar row at the top of the window. */
	public void addToolBar(JToolBar toolBar) {
		if (toolBar.getParent() != toolBarPanel) {
			toolBarPanel.add(toolBar);
		}
		if (toolBarPanel.getParent() == null) {
			centerPanel.add(toolBarPanel, BorderLayout.NORTH);
		}
		frame.validate();
	}

	public boolean isToolbarVisible(String toolbarName) {
		JToolBar tb = getToolbar(toolbarName);
		return tb != null && tb.isVisible();
	}

	public void setToolbarVisible(String toolbarName, boolean visible) {
		JToolBar tb = getToolbar(toolbarName);
		if (tb != null) {
			tb.setVisible(visible);
			frame.validate();
		}
	}

	public void setActionEnabled(String actionID, boolean enabled) {
		Action action = guiModule == null ? null : guiModule.getActions().getAction(actionID);
		if (action != null) {
			action.setEnabled(enabled);
		}
	}

	public void setDocumentPathInFrameTitle(boolean b) {
		documentPathInFrameTitle = b;
	}

	public String getDocumentPath() {
		return documentPath;
	}

	/**
	 * The format of the file filter chosen last; without one, the extension of
	 * the document path, else "mrv".
	 */
	public String getDocumentFormat() {
		if (documentFormat != null) {
			return documentFormat;
		}
		int dot = documentPath == null ? -1 : documentPath.lastIndexOf('.');
		return dot >= 0 && dot > documentPath.lastIndexOf(File.separatorChar) ? documentPath.substring(dot + 1) : "mrv";
	}

	public String getSaveFilterFormat() {
		return getDocumentFormat();
	}

	public void setDocumentChanged(boolean changed) {
		documentChanged = changed;
		setActionEnabled("saveDocument", changed);
		updateTitle();
	}

	private void updateTitle() {
		if (documentPathInFrameTitle) {
			frame.setTitle(title + " - " + (documentPath == null ? "Untitled" : documentPath)
					+ (documentChanged ? " *" : ""));
		}
	}

	private void disableSave() {
		setActionEnabled("saveDocument", false);
	}

	/** Asks whether unsaved changes may be dropped; true if they may. */
	private boolean confirmDiscard() {
		if (!documentChanged) {
			return true;
		}
		return JOptionPane.showConfirmDialog(frame, "The document has been modified. Discard changes?",
				title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	protected void newDocumentActionHandler() {
		documentPath = null;
		documentChanged = false;
		disableSave();
		updateTitle();
	}

	/** Sets the opened document; subclasses read the file. */
	protected void openDocumentActionHandler(String path) {
		documentPath = path;
		documentChanged = false;
		disableSave();
		updateTitle();
	}

	/**
	 * Asks for a path when the document has none; the document path stays
	 * null when that is cancelled. Subclasses write the file.
	 */
	protected void saveDocumentActionHandler() {
		if (documentPath == null) {
			String path = chooseFile(false);
			if (path == null) {
				return;
			}
			documentPath = path;
		}
		documentChanged = false;
		setActionEnabled("saveDocument", false);
		updateTitle();
	}

	protected void saveDocumentAsActionHandler() {
		String oldPath = documentPath;
		documentPath = null;
		saveDocumentActionHandler();
		if (documentPath == null) {
			documentPath = oldPath;
		}
	}

	protected void resetDocumentActionHandler() {
		newDocumentActionHandler();
	}

	/** Asks for a file to open for the given panel; null if cancelled. */
	public String showOpenDialog(String panelID) {
		return chooseFile(true, getOpenFileFilters(panelID));
	}

	protected FileFilter[] getOpenFileFilters(String panelID) {
		return getOpenFileFilters();
	}

	private String chooseFile(boolean open) {
		return chooseFile(open, open ? getOpenFileFilters() : getSaveFileFilters());
	}

	private String chooseFile(boolean open, FileFilter[] filters) {
		if (fileChooser == null) {
			fileChooser = new AlchemistFileChooser();
		}
		fileChooser.clearChoosableFileFilters();
		if (filters != null) {
			fileChooser.addFileFilters(filters);
		} else if (open) {
			fileChooser.addDefaultOpenFileFilters();
		} else {
			fileChooser.addDefaultSaveFileFilters();
		}
		fileChooser.setDialogTitle(open ? getOpenFileChooserTitle() : getSaveFileChooserTitle());
		int result = open ? fileChooser.showOpenDialog(frame) : fileChooser.showSaveDialog(frame);
		if (result != JFileChooser.APPROVE_OPTION || fileChooser.getSelectedFile() == null) {
			return null;
		}
		FileFilter filter = fileChooser.getFileFilter();
		documentFormat = filter instanceof MolFileFilter ? ((MolFileFilter) filter).getFormat() : null;
		return fileChooser.getSelectedFile().getAbsolutePath();
	}

	/** Closing the frame goes on only if this returns true. */
	protected boolean frameClosing() {
		return confirmDiscard();
	}

	/** Saves the persistent settings and closes the window. */
	protected void exitProgramActionHandler() {
		if (!frameClosing()) {
			return;
		}
		String path = getPropertyFilePath();
		if (path != null) {
			try {
				new File(path).getParentFile().mkdirs();
				state.saveProperties(path);
			} catch (FileNotFoundException e) {
				// settings are not kept
			}
		}
		frame.dispose();
	}

	protected void aboutActionHandler() {
		JOptionPane.showMessageDialog(frame, title, "About", JOptionPane.INFORMATION_MESSAGE);
	}

	protected void helpActionHandler() {
	}

	/** Shows the license manager window until it is closed, then calls {@link #licenseManagerClosed()}. */
	protected void licenseManagerActionHandler() {
		JDialog dialog = LicenseManagerGUI.createDialog(frame.getRootPane());
		dialog.setModal(true);
		dialog.setVisible(true);
		licenseManagerClosed();
	}

	/** Called after the license manager is closed. */
	protected void licenseManagerClosed() {
	}

	public void showError(String message, Exception e) {
		AlchemistError.showError(frame, message, e);
	}

	/** Turns the content off, with a wait cursor if asked. */
	public void disableContent(boolean waitCursor) {
		disableAll(contentPane);
		if (waitCursor) {
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	/**
	 * Turns on again what {@link #disableContent(boolean)} turned off; a button
	 * follows its action, which may have changed meanwhile.
	 */
	public void enableContent() {
		for (Component c : contentDisabled) {
			Action action = c instanceof AbstractButton ? ((AbstractButton) c).getAction() : null;
			c.setEnabled(action == null || action.isEnabled());
		}
		contentDisabled.clear();
		frame.setCursor(Cursor.getDefaultCursor());
	}

	private void disableAll(Container c) {
		if (c.isEnabled()) {
			c.setEnabled(false);
			contentDisabled.add(c);
		}
		for (int i = 0; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) instanceof Container) {
				disableAll((Container) c.getComponent(i));
			}
		}
	}

	/** Shows an inner dialog (or another glass page) in place of the content until it is hidden. */
	public void showInnerDialog(AlchemistGlassPage dialog) {
		hideInnerDialog();
		innerDialog = dialog;
		centerPanel.remove(contentPane);
		centerPanel.add(dialog, BorderLayout.CENTER);
		if (dialog instanceof AlchemistApplicationInnerDialog) {
			((AlchemistApplicationInnerDialog) dialog).virtualShow();
		} else {
			dialog.setVisible(true);
		}
		centerPanel.revalidate();
		centerPanel.repaint();
	}

	public void hideInnerDialog() {
		if (innerDialog != null) {
			if (innerDialog instanceof AlchemistApplicationInnerDialog) {
				((AlchemistApplicationInnerDialog) innerDialog).virtualHide();
			} else {
				innerDialog.setVisible(false);
			}
			centerPanel.remove(innerDialog);
			innerDialog = null;
			centerPanel.add(contentPane, BorderLayout.CENTER);
			centerPanel.revalidate();
			centerPanel.repaint();
		}
	}

	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			progressBar.setStringPainted(true);
		}
		return progressBar;
	}

	public void showProgressBar(String text) {
		getProgressBar().setString(text);
		centerPanel.add(getProgressBar(), BorderLayout.SOUTH);
		centerPanel.revalidate();
	}

	/** Shows the progress bar following the message and progress of the monitor until it is hidden. */
	public void showProgressBar(final AlchemistProgressMonitor monitor) {
		showProgressBar(monitor.getMessage());
		progressTimer = new javax.swing.Timer(200, new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int percent = monitor.getProgressPercent();
				getProgressBar().setString(monitor.getMessage());
				getProgressBar().setIndeterminate(percent <= 0);
				getProgressBar().setValue(percent);
			}
		});
		progressTimer.start();
	}

	public void hideProgressBar() {
		if (progressTimer != null) {
			progressTimer.stop();
			progressTimer = null;
		}
		if (progressBar != null) {
			centerPanel.remove(progressBar);
			centerPanel.revalidate();
			centerPanel.repaint();
		}
	}

	/**
	 * Hands the application to each action of its menus as the value
	 * "AlchemistApplication_AppInstance"; toggle actions then start following
	 * their property.
	 */
	public static class DefaultActionConfigurer implements ActionConfigurer {
		private final AlchemistApplication app;

		public DefaultActionConfigurer(AlchemistApplication app) {
			this.app = app;
		}

		public void configure(Action action) {
			action.putValue(APP_INSTANCE_KEY, app);
			if (action instanceof AlchemistToggleAction) {
				((AlchemistToggleAction) action).initializeListener();
			}
		}

		public void configure(ActionFactory target) {
			Action[] actions = target.createActions();
			for (int i = 0; i < actions.length; i++) {
				configure(actions[i]);
			}
		}
	}

	private abstract static class DocumentAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		protected AlchemistApplication app() {
			return (AlchemistApplication) getValue(APP_INSTANCE_KEY);
		}
	}

	public static class NewDocumentAction extends DocumentAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			if (app().confirmDiscard()) {
				app().newDocumentActionHandler();
			}
		}
	}

	public static class OpenDocumentAction extends DocumentAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			if (app().confirmDiscard()) {
				String path = app().chooseFile(true);
				if (path != null) {
					app().openDocumentActionHandler(path);
				}
			}
		}
	}

	public static class SaveDocumentAction extends DocumentAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			app().saveDocumentActionHandler();
		}
	}

	public static class SaveDocumentAsAction extends DocumentAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			app().saveDocumentAsActionHandler();
		}
	}

	public static class ExitProgramAction extends DocumentAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			app().exitProgramActionHandler();
		}
	}

	public static class AboutAction extends DocumentAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			app().aboutActionHandler();
		}
	}

	public static class LicenseManagerAction extends DocumentAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			app().licenseManagerActionHandler();
		}
	}

	public static class HelpAction extends DocumentAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			app().helpActionHandler();
		}
	}
}

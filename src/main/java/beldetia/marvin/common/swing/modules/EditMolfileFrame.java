/*
 * Shows a MolPanel document as editable source text in a chosen export format, and can read edited
 * or pasted text back into the panel. Callers drive it through callback. "setMolPanel" must come
 * first because it runs init, which builds the dialog, the GUIModule, the format table and every
 * action; "show" then stores the document, picks a format and fills the text area. Changes to the
 * format, the document and the Java-string flag go through setters that fire property-change
 * events, and the menu actions listen to these to refresh their selected and enabled state.
 * Importing parses the text with MolInputStream and MolLoader and hands the main molecule back to
 * the panel.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.license.NameLicenser;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.builder.ConfigurationRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class EditMolfileFrame implements CallbackIface, BasicActions.CCCPListener,
			BasicActions.SelectAllListener, WindowListener, ComponentListener,
			CaretListener, Serializable {

	/**
	 * Names of the GUIModule configurations; "setNaming" switches the active one, and the menus
	 * are rebuilt only when it actually changes.
	 */
	private static final String DEFAULT_CONFIG = "default";
	private static final String NAMING_CONFIG = "IUPAC";
	/**
	 * Format name passed to setText in "show" when no registered export format matched the
	 * requested one.
	 */
	private static final String DEFAULT_FORMAT = "cxsmiles";

    private static final ResourceBundle RESOURCES;

	static {
		// If the bundle lookup fails, only a message is printed and RESOURCES is left null.
		ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(EditMolfileFrame.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("EditMolfileFrame.properties not found");
        }
		RESOURCES = rc;
	}

	/**
	 * Property names fired through propertySupport; the inner actions subscribe to them to refresh
	 * their state.
	 */
	private static final String PROPERTY_EXPORT_FORMAT = "exportFormat";

	private static final String PROPERTY_JAVASTRING = "javaString";

	private static final String PROPERTY_DOCUMENT = "document";

	/**
	 * Upper bound for the text area's row count; it is also the initial row count set in init.
	 */
	private static final int MAXROWS = 40;

	private BasicActions basicActions;

	private MolPanel molPanel;

	private JDialog dialog = null;

	private JButton importButton;

	/**
	 * Null when the requested format matched no registered holder; setExportFormat then clears the
	 * text and turns Java-string output off.
	 */
	private FormatHolder exportFormat;

	/**
	 * When true, the shown format is "name", the import button is added, and the panel's own
	 * format is not overwritten.
	 */
	private boolean naming;

    // variables for automatical resizing of the dialog

    private Dimension prevDialogSize = null;

    /**
     * Set just before an automatic pack so that the resize event it causes is not counted as a
     * user resize; every resize event clears it again.
     */
    private boolean autoSizingDialog = false;

    /**
     * Once true, setText stops re-packing the dialog when the row count changes.
     */
    private boolean dialogResizedByUser = false;

	/**
	 * Slot passed to molPanel.molLoaded on import and appended to the closing event's value.
	 */
	private int index = 0;

    private JTextArea txt;

	private MDocument document;

	/**
	 * Comes from the panel's "isImportEnabled" answer; it decides whether the import actions are
	 * registered and whether they report themselves enabled.
	 */
	private boolean importEnabled = true;

    /**
     * Created in init, so listeners can only be added after the "setMolPanel" callback has run.
     */
    private PropertyChangeSupport propertySupport;

	/**
	 * When true, setText wraps the exported text as a quoted Java string literal.
	 */
	private boolean javaString;

    private GUIModule module;

    /**
     * Maps a holder name such as "smiles" or "smiles:u" to its FormatHolder; findFormat and
     * registerExportFormatActions read it.
     */
    private Map exportFormats;

    public void addPropertyChangeListener(String property,
            PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property,
            PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(property, listener);
    }

    /**
     * Needs the dialog to exist already, because the window-close action is bound to it.
     */
    private void initActions() {
        basicActions = new BasicActions();
        basicActions.addCCCPActions(this);
        basicActions.addSelectAllAction(this);
        basicActions.addWindowCloseAction(dialog, this);
    }

    public void doCopy() {
        ClipboardHandler.putStringToClipboard(txt.getSelectedText());
    }

    public void doCut() {
        // Copying must happen before the selection is replaced, or the clipboard would receive
        // nothing.
        doCopy();
        txt.replaceSelection("");
    }

    public void doPaste() {
        txt.replaceSelection(ClipboardHandler.getStringFromClipboard());
    }

    public void doSelectAll() {
        // Selects the whole text, from offset 0 to its length.
        txt.setSelectionStart(0);
        txt.setSelectionEnd(txt.getText().length());
    }

	public Object callback(String method, Object o) {
		// Dispatches on the command name. Unknown names fall through, and every branch returns
		// null.
		if (method.equals("setNaming")) {
			naming = ((Boolean) o).booleanValue();
			String configName = naming ? NAMING_CONFIG : DEFAULT_CONFIG;
			// Compared case-insensitively, so the module is only switched, and menus rebuilt, on a
			// real change of configuration.
			if (!this.module.getActive().equalsIgnoreCase(configName)) {
				this.module.setActive(configName);
				this.updateMenus();
			}
		} else if (method.equals("setMolPanel")) {
			this.molPanel = (MolPanel) o;
			this.init();
		} else if (method.equals("show")) {
            // The document is set before the format so that the format actions compute their
            // enabled state against the new document.
            setDocument((MDocument) o);
			// Format choice: "name" in naming mode, otherwise the panel's format. A null,
			// "DEFAULT" or empty value falls back to the document's input format, and then to
			// "mrv".
			String s = naming ? "name" : molPanel.getFormat();
            if (s == null || s.equals("DEFAULT") || s.equals("")) {
                s = getDocument().getInputFormat();
        		if (s == null) {
        			s = "mrv";
        		}
            }
            // Strips a trailing option separator, e.g. "smiles:" becomes "smiles", so the lookup
            // hits the bare-name key.
            if (s.length() != 0 && s.charAt(s.length() - 1) == ':') {
				s = s.substring(0, s.length() - 1);
            }
            // This already renders the text once through setTextFormat; the text is rendered again
            // below, after the pack and positioning.
            setExportFormat(findFormat(s));
            updateMenus();
            this.dialog.pack();
			this.dialog.setLocationRelativeTo(this.molPanel);
            String exportFormatStr = this.getExportFormat() != null ?
                    this.getExportFormat().getName() : DEFAULT_FORMAT;
            // The window is only shown when setText produced text; it returns false when the
            // export raised a SecurityException.
            if (this.setText(this.getDocument(), exportFormatStr)) {
                this.molPanel.showWindow(dialog);
            }
		} else if (method.equals("setIndex")) {
			this.index = ((Integer) o).intValue();
		}
		return null;
	}

	private void updateMenus() {
		this.dialog.setJMenuBar(this.module.getMenuBar());
		// The button is removed first and re-added only in naming mode, so it is never present
		// twice.
		if (this.importButton != null) {
			this.dialog.getContentPane().remove(this.importButton);
		}
		if (naming) {
			this.dialog.getContentPane().add(this.importButton);
		}
	}

    private FormatHolder findFormat(String fmt) {
        // An exact key is tried first. A key with options that is not registered, such as
        // "x:opts", falls back to the bare format "x". A result that is still unknown stays null.
        FormatHolder result = (FormatHolder) this.exportFormats.get(fmt);
        if (result == null) {
            String[] options = MFileFormatUtil.splitFormatAndOptions(fmt);
            if (options[0] != null) {
                result = (FormatHolder) this.exportFormats.get(options[0]);
            }
        }
        return result;
    }

	private void init() {
        // Must come before registerActions, because the action constructors add property listeners
        // to it.
        this.propertySupport = new PropertyChangeSupport(this);
		if (this.molPanel.isParentWindowDialog()) {
			this.dialog = new JDialog(this.molPanel.getParentDialog());
		} else {
			this.dialog = new JDialog(this.molPanel.getParentFrame());
		}
		// A null answer keeps the default of true.
		Boolean b = (Boolean) this.molPanel.callback("isImportEnabled", null);
		if (b != null) {
			this.importEnabled = b.booleanValue();
		}
        try {
            module = new GUIModule(ConfigurationRegistry.getInstance()
                    .getConfiguration(EditMolfileFrame.class, "EditMolfileFrame.xml"));
        } catch (ConfigurationException e) {
            // A broken configuration is rethrown unchecked and aborts init.
            throw new RuntimeException(e);
        }
        initActions();
		// The formats are registered before the actions, because registerExportFormatActions
		// iterates exportFormats.
		registerFormats();
		registerActions();
		module.bindComponent(dialog.getRootPane());
		Container contentPane = this.dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		// Starts at MAXROWS rows and 80 columns; setText later shrinks the row count to fit the
		// content.
		txt = new JTextArea(MAXROWS, 80);
		txt.addCaretListener(this);
		txt.setAlignmentX(Component.CENTER_ALIGNMENT);
		txt.setEditable(true);
		importButton = new JButton(
				module.getActions().getAction("import"));
		importButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        basicActions.initAccelerators(txt);
        basicActions.getCopyAction().initAccelerators(txt);
        basicActions.getSelectAllAction().initAccelerators(txt);
        JScrollPane scrollPane = new JScrollPane(txt);
        contentPane.add(scrollPane);
        // A monospaced font keeps the column-based text of molecule files aligned.
        txt.setFont(new Font("Courier", Font.PLAIN, 12));
        dialog.addWindowListener(this);
	}
    
    private void registerFormats() {
        exportFormats = new HashMap();
        // Each format found is registered under every one of its names. After that, three option
        // variants are added under keys of the form "format:option".
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 1L, 385L);
        for (int i = 0; i < formats.length; i++) {
            registerFormat(formats[i]);
        }
        registerFormat(MFileFormat.CML, "A");
        registerFormat(MFileFormat.SMILES, "u");
        registerFormat(MFileFormat.SMILES, "0");
    }

    private void registerFormat(MFileFormat format, String option) {
        // The variant is registered only if the format's export module offers an option with that
        // name; otherwise it is skipped silently.
        OptionDescriptor descriptor = findDescriptor(format, option);
        if (descriptor == null) {
            return;
        }
        FormatHolder holder = new FormatHolder(format, descriptor);
        this.exportFormats.put(holder.getName(), holder);
    }

    private OptionDescriptor findDescriptor(MFileFormat format, String option) {
        // Returns null for a null option, for an export module that cannot be created, or when no
        // descriptor name matches.
        if (option == null) {
            return null;
        }
        OptionDescriptor[] descriptors;
        try {
            descriptors = format.createExportModule()
                    .getOptionDescriptors(format.getName());
        } catch (MolExportException ignore) {
            return null;
        }
        for (int i = 0; i < descriptors.length; i++) {
            if (option.equals(descriptors[i].getName())) {
                return descriptors[i];
            }
        }
        return null;
    }

    private void registerFormat(MFileFormat format) {
        // InChI is left out when Environment.UNTRUSTED is set.
        if (MFileFormat.INCHI.equals(format) && Environment.UNTRUSTED) {
            return;
        }
        String[] names = format.getNames();
        // Each alias name gets its own holder sharing the same MFileFormat, so a lookup by any
        // alias succeeds.
        for (int i = 0; i < names.length; i++) {
            FormatHolder holder = new FormatHolder(format, names[i], null);
            this.exportFormats.put(holder.getName(), holder);
        }
    }

	private void registerActions() {
		registerExportFormatActions();
        registerCommonActions();
	}
    
    private void registerExportFormatActions() {
        Iterator it = this.exportFormats.values().iterator();
        while (it.hasNext()) {
            FormatHolder element = (FormatHolder) it.next();
            // Each holder gets an action keyed "format.<name>"; the user-defined formats are added
            // as a dynamic submenu instead.
            module.getActions().register("format." + element.getName(),
                    new ExportFormatAction(element));
        }
        module.getActions().register("format.userdefined",
                new UserDefinedFormatsAction());
    }

    private void registerCommonActions() {
        module.getActions().register("writeToConsole",
                new WriteToConsoleAction());
        module.getActions().register("convertToJavaString",
                new ConvertToJavaStringAction());
        module.getActions().register("close",
                basicActions.getWindowCloseAction());
        module.getActions().register("copy",
                basicActions.getCopyAction());
        module.getActions().register("selectAll",
                basicActions.getSelectAllAction());
        // Without import permission, the "importAs" and "import" actions are not registered at
        // all.
        if (importEnabled) {
            module.getActions().register("importAs",
                    new ImportAsAction());
            module.getActions().register("import", new ImportAction());
        }
        module.getActions().register("new", new NewAction());
        module.getActions().register("cut",
                basicActions.getCutAction());
        module.getActions().register("paste",
                basicActions.getPasteAction());
    }

    /* ***********************************************************************
	 * Event handling. **********************************************************************
	 */
	public void windowOpened(WindowEvent e) {
        // Runs only on the first open, so the component listener is added only once and the first
        // size becomes the baseline.
        if (prevDialogSize == null) {
            prevDialogSize = new Dimension(dialog.getSize());
            dialog.addComponentListener(this);
        }
	}

	public void windowClosing(WindowEvent e) {
		// Closing is handed to the panel, which owns the edit-source window.
		molPanel.closeEditSource(dialog);
	}

	public void windowClosed(WindowEvent e) {
        // The panel is told only when the dialog's owner is not the window that currently contains
        // the panel.
        if (SwingUtilities.getWindowAncestor(molPanel) != dialog.getOwner()) {
            molPanel.closeEditSource(dialog);
        }
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

    /**
     * Implementation of {@link ComponentListener}.
     */
    public void componentResized(ComponentEvent e) {
        // A change counts as a user resize only if it was not caused by auto-sizing and both
        // deltas are under a tenth of the screen. On a 1920x1080 screen, for example, a 100x50
        // change counts, but a 300x50 change does not. A zero baseline means the dialog had no
        // real size yet, so the event is ignored.
        Dimension size = dialog.getSize();
        if ((prevDialogSize.width != 0) && (prevDialogSize.height != 0)
            && (!size.equals(prevDialogSize))) {
            // small size changes not caused by auto-sizing count as user resizing
            int dw = Math.abs(size.width - prevDialogSize.width);
            int dh = Math.abs(size.height - prevDialogSize.height);
            Dimension scrsz = dialog.getToolkit().getScreenSize();
            if (!autoSizingDialog && (dw < scrsz.width / 10)
                && (dh < scrsz.height / 10)) {
                dialogResizedByUser = true;
            }
            // The baseline moves on every real change, so deltas are measured against the previous
            // size, not the first one.
            prevDialogSize = new Dimension(size);
        }
        // Cleared after every event, so only the event that follows a pack is excused.
        autoSizingDialog = false;
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

	private boolean setText(MDocument doc, String fmt) {
		String str = null;
        if (fmt.equals("mrv")) {
            // For "mrv", the panel's global GUI properties are attached to the document before
            // export so they appear in the output.
            MPropertyContainer gpc = molPanel.getGlobalGUIProperties();
            doc.setGUIProperyContainer(gpc);        
        }
		try {
			// The export runs under the main molecule graph's lock, so the molecule does not
			// change while it is being serialized.
			synchronized (doc.getMainMoleculeGraph().getLock()) {
                if (fmt.equals(MFileFormat.NAME.getName())) {
                    str = NameLicenser.getName(
                            (Molecule) doc.getMainMoleculeGraph(),
                            MFileFormat.NAME.getName(),
                            "SingleModeLicenseEnvironment");
                } else {
                    str = doc.exportToFormat(fmt);
                }
			}
		} catch (SecurityException sex) {
			// After a SecurityException, str stays null: the text is left as it was and false is
			// returned. Any other failure sets str to "", which clears the text and returns true.
			molPanel.getErrorDisplay().firewallError(sex, null);
		} catch (Throwable ex) {
			molPanel.getErrorDisplay().error(
					"Cannot convert molecule to '" + fmt + "' format", ex);
			str = "";
		}
		if (str != null) {
			if (isJavaString()) {
				// Each line is quoted and ends in a literal \n, and lines are packed into string
				// pieces joined by "+". For example, "ab\ncd" becomes "ab\ncd\n" in quotes
				// followed by a newline. The last line also gets \n even when the input does not
				// end in a newline.
				int off = 0;
				int eol = str.indexOf('\n');
				if (eol >= 0) {
					// multiline string
					int lcount = 0;
					StringBuffer fbuf = new StringBuffer();
					StringBuffer lbuf = new StringBuffer();
					do {
						String s = str.substring(off, eol);
						// A piece is flushed before it would exceed 74 characters. lcount > 0
						// keeps an overlong single line from emitting an empty piece; it goes into
						// a piece on its own.
						if (lbuf.length() + s.length() > 74 && lcount > 0) {
							// flush line buf
							fbuf.append("\"");
							fbuf.append(lbuf.toString());
							fbuf.append("\"+\n");
							lbuf.setLength(0);
							lcount = 0;
						}
						lbuf.append(quote(s));
						lbuf.append("\\n");
						lcount++;
						off = eol + 1;
						// Stops once the offset passes the end, so a trailing newline does not
						// produce an extra empty line.
						if (off >= str.length()) {
							break;
						}
						eol = str.indexOf('\n', off);
						if (eol < 0) {
							eol = str.length();
						}
					} while (true);
					fbuf.append("\"" + lbuf.toString() + "\"\n");
					str = fbuf.toString();
				} else {
					// Single-line output is just quoted, with no \n appended.
					str = "\"" + quote(str) + "\"";
				}
			}
			txt.setText(str);
			// Rows are the line count plus 2, capped at MAXROWS. The dialog is packed only when
			// that changes and the user has not resized it.
			int rows = txt.getLineCount() + 2;
			if (rows > MAXROWS) {
				rows = MAXROWS;
			}
			if (rows != txt.getRows()) {
				txt.setRows(rows);
                if (!dialogResizedByUser) {
                    autoSizingDialog = true;
                    dialog.pack();
                }
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mark quote (") and backslash (\) characters with backslash (\),
	 * '\\' (two back slash characters) are converted to '\\\\' (four back
	 * slash characters), '"' (a double quote) is converted to '\\"' (a back
	 * slash character followed by a double quote ). Other characters are left
	 * unchanged.
	 */
	private static String quote(String line) {
		// For example, a"b\c becomes a\"b\\c.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '"') {
				sb.append("\\\"");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void caretUpdate(CaretEvent ev) {
        // The dot differs from the mark only while text is selected, so copy and cut are enabled
        // only while there is a selection.
        basicActions.getCopyAction().setEnabled(ev.getDot() != ev.getMark());
        basicActions.getCutAction().setEnabled(ev.getDot() != ev.getMark());
	}

	/*************************************************************************
	 * ***********************************************************************
	 * Inner classes.
	 ********************************************************************** *
	 ***********************************************************************
	 */
	private class ExportFormatAction extends AbstractStateAction implements
            PropertyChangeListener {

        private static final long serialVersionUID = 1L;

        /**
         * Selected when its holder is the current export format. FormatHolder does not override
         * equals, so this is an identity comparison. The action is disabled while the document's
         * main graph is a reaction and the format lacks F_REACTION. It is re-evaluated on every
         * export-format or document change.
         */
        private FormatHolder format;

        public ExportFormatAction(FormatHolder format) {
			super(format.getDescription(), false, true);
			this.format = format;
			// Computes the initial state before subscribing, so the menu is correct from the
			// start.
			update();
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_EXPORT_FORMAT, this);
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_DOCUMENT, this);
		}

		public void actionPerformed(ActionEvent ignored) {
            // Goes through setExportFormat, which re-renders the text and notifies all other
            // format actions.
            setExportFormat(format);
		}

        public void propertyChange(PropertyChangeEvent ignored) {
            update();
        }

		private void update() {
            setSelected(format.equals(getExportFormat()));
            RxnMolecule rxmol = getDocument() != null ?
                    RxnMolecule.getReaction(getDocument().getMainMoleculeGraph()) :
                        null;
            // reactions can only be shown in formats supporting them
            setEnabled(rxmol == null
                    || (format.getFormat().getFlags() & MFileFormat.F_REACTION) != 0L);
	    }
    }

	private class ConvertToJavaStringAction extends AbstractStateAction {

        private static final long serialVersionUID = 1L;

        /**
         * The toggle is enabled only while an export format is set.
         */
        private static final String ID = "convertToJavaString";

        private ConvertToJavaStringAction() {
            super(isJavaString(), false);
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_EXPORT_FORMAT,
                    new FormatChangeHandler());
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_JAVASTRING, new PropertyHandler());
        }

        public void actionPerformed(ActionEvent ignored) {
            // The flag is flipped first, because updateText reads it when re-rendering.
            setJavaString(!isJavaString());
            updateText();
        }

        @Override
        public boolean isEnabled() {
            return getExportFormat() != null;
        }

        private class FormatChangeHandler implements PropertyChangeListener {

            public void propertyChange(PropertyChangeEvent ignored) {
                // isEnabled is computed rather than stored, so an explicit "enabled" event is
                // needed for menus to re-query it.
                firePropertyChange("enabled", null, isEnabled());
            }
        }

        private class PropertyHandler implements PropertyChangeListener {

            public void propertyChange(PropertyChangeEvent ignored) {
                // Keeps the checkbox in step with the flag when setJavaString is called from
                // elsewhere, e.g. by NewAction or setExportFormat.
                setSelected(isJavaString());
            }
        }
    }

	private class UserDefinedFormatsAction extends AbstractAction implements
            DynamicMenuProvider {

		private Action[] collectActions() {
			// Builds a fresh holder and action for each format found. Each such action subscribes
			// to this frame's property events.
			List result = new ArrayList();
            MFileFormat[] formats = MFileFormatUtil.findFormats(null,
					32769L, 33153L);
			for (int i = 0; i < formats.length; i++) {
                result.add(new ExportFormatAction(new FormatHolder(formats[i])));
			}
			return (Action[]) result.toArray(new Action[result.size()]);
		}

        public void actionPerformed(ActionEvent ignored) {
			// no action for menu
		}

		public Action[] getMenuItems() {
			// Built once on the first request and cached, so the actions and their listeners are
			// not created again. A copy of the array is returned, so callers cannot alter the
			// cache.
			if (actions == null) {
				actions = collectActions();
			}
			return actions.clone();
		}

		private Action[] actions;
	}

	private class WriteToConsoleAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private static final String ID = "writeToConsole";

		public void actionPerformed(ActionEvent ignored) {
			// Prints the current text, including any edits, to standard output.
			System.out.println(txt.getText());
		}
	}

	private class ImportAction extends AbstractAction {

        private static final String ID = "import";

		public void actionPerformed(ActionEvent e) {
			(new Thread(new Runnable() {
				public void run() {
					// Imports using the current export format's MFileFormat as the default, or
					// null when no format is set.
					doImport(getExportFormat() != null ?
                            getExportFormat().getFormat() : null);
				}
			})).run();
		}

        @Override
        public boolean isEnabled() {
            return importEnabled;
        }
    }

	private class ImportAsAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private static final String ID = "importAs";

		public void actionPerformed(ActionEvent ignored) {
            // Opens ImportDialog with the format detected from the text and the current export
            // format as the default.
            MFileFormat defaultFormat = getExportFormat() != null ?
                    getExportFormat().getFormat() : null;
			ImportDialog importDialog = new ImportDialog(dialog,
                        EditMolfileFrame.this, getRecognizedFormat(), defaultFormat);
			importDialog.open();
		}

        @Override
        public boolean isEnabled() {
            return importEnabled;
        }
    }

    void doImport(MFileFormat format) {
        // fmtopts holds the caller's format name; a format or options given in the text take
        // precedence over it.
        String fmtopts = format != null ? format.getName() : null;
        
		String s = txt.getText();
		// Splits any options written after the text from the text itself; only the text part is
		// parsed.
		String[] parts = MFileFormatUtil.splitFileAndOptions(s);
		s = parts[0];
        String fmt = null;
        String opts = null;
		if (parts[1] != null) {
			parts = MFileFormatUtil.splitFormatAndOptions(parts[1]);

            fmt = parts[0];
            opts = parts[1];
		}
        // if fmtopts does not contain a Format-Options separator (':')
        // then it contains only a format.
        if (fmtopts != null && fmtopts.indexOf(':') < 0) {
            // Appends the separator so that splitFormatAndOptions treats the whole value as a
            // format name.
            fmtopts += ":";
        }
        String[] fmtParts = fmtopts != null ?
                MFileFormatUtil.splitFormatAndOptions(fmtopts) : new String[2];
        // The caller's format is used only when the text named none. Its options fill in only when
        // the text gave no options either.
        if (fmt == null) {
            fmt = fmtParts[0];
            if (opts == null) {
                opts = fmtParts[1];
            }
        }
        if (fmt != null) {
            fmtopts = fmt + ":";
            if (opts != null) {
                fmtopts += opts;
            }
        } else {
            fmtopts = opts;
        }
		
        MDocument doc = null;
        MolInputStream mis = null;
		try {
            // The text is encoded and parsed with fmt, which may be null, and with the options
            // resolved above.
            byte[] txtbytes = EncodingUtil.getBytes(s);
            InputStream is = new ByteArrayInputStream(txtbytes);
			mis = new MolInputStream(is, fmt);
			MRecordImporter mii = MolLoader.createImporter(mis, opts);
            // The "name" format needs a license environment option set on the importer.
            if (fmt != null && fmt.equals(MFileFormat.NAME.getName())) {
                mii.setOptions("licenseEnvironment=SingleModeLicenseEnvironment");
            }
            doc = mii.readDoc();
            MPropertyContainer guiprops = mii.getGlobalProperties();
            // Global GUI properties read from the input are applied only if the panel is set to
            // keep them.
            if (guiprops != null && molPanel.getSaveGlobalGUIProperties()) {
                molPanel.setGlobalGUIProperties(guiprops);
            }
		} catch (LicenseException lex) {
			// License errors show only their message. Other errors also report the stream's line
			// count when it is above zero.
			molPanel.getErrorDisplay().error(lex.getMessage(), lex);
			return;
		} catch (Throwable ex) {
            System.err.println(ex);
            ex.printStackTrace();
			int line = (mis != null) ? mis.getLineCount() : 0;
			StringBuffer sb = new StringBuffer("Cannot import molecule.");
			if (line > 0) {
				sb.append("\nError in line ");
				sb.append(line);
				sb.append('.');
			}
			molPanel.getErrorDisplay().error(sb.toString(), ex);
			return;
		}
		// On success, the main molecule graph is loaded into slot index, an event is fired, and
		// the dialog closes through windowClosing. A null document only shows a message.
		if (doc != null) {
			Molecule[] m = new Molecule[1];
			m[0] = (Molecule) doc.getMainMoleculeGraph();
			molPanel.molLoaded(m, index);
			molPanel.firePropertyChangeEvent("windowClosing", null,
					"EditMolfileFrame-import" + index);
			windowClosing(null);
		} else {
			JOptionPane.showMessageDialog(dialog, "No molecule found.",
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

    public FormatHolder getExportFormat() {
        return exportFormat;
    }
    
    private void setExportFormat(FormatHolder exportFormat) {
        // Clearing the format turns Java-string output off first, so no literal is produced
        // without a format.
        if (exportFormat == null) {
            setJavaString(false);
        }
        FormatHolder oldValue = this.getExportFormat();
        this.exportFormat = exportFormat;
        // Listeners are notified before the text is re-rendered.
        this.propertySupport.firePropertyChange(PROPERTY_EXPORT_FORMAT,
                oldValue, this.getExportFormat());
        setTextFormat(exportFormat != null ? exportFormat.getName() :
            null);
    }
    
    private void setTextFormat(String formatStr) {
        Cursor old = dialog.getCursor();
        // Shows a wait cursor while the export runs, then restores the previous one.
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (formatStr != null && setText(getDocument(), formatStr)) {
            // The panel's format is updated only after a successful export and outside naming
            // mode.
            if (!naming) {
                molPanel.setFormat(formatStr);
            }
        } else if (formatStr == null) {
            txt.setText("");
        }
        dialog.setCursor(old);
        String s = RESOURCES.getString("editSourceTitle");
		// The title gets the format's description as a suffix whenever a format is set.
		dialog.setTitle(getExportFormat() == null ? s : 
            s + " - " + getExportFormat().getDescription());
    }

    public boolean isJavaString() {
        return this.javaString;
    }
    
    public void setJavaString(boolean javaString) {
        boolean oldValue = this.isJavaString();
        this.javaString = javaString;
        // PropertyChangeSupport fires nothing when the old and new values are equal.
        this.propertySupport.firePropertyChange(PROPERTY_JAVASTRING,
                oldValue, this.isJavaString());
    }
    
    private void updateText() {
        // Re-renders the current document in the current format after the Java-string flag
        // changes.
        if (this.getExportFormat() != null) {
            this.setText(this.getDocument(), this.getExportFormat().getName());
        } else {
            this.setText(this.getDocument(), "");
        }
    }

    private void setDocument(MDocument document) {
        MDocument oldDocument = this.getDocument();
        this.document = document;
        // Notifies the format actions so they re-check whether the new document is a reaction.
        this.propertySupport.firePropertyChange(PROPERTY_DOCUMENT, oldDocument,
                this.getDocument());
    }
    
    private MDocument getDocument() {
        return this.document;
    }

    private  MFileFormat getRecognizedFormat() {
        InputStream is = null;
        MolInputStream  stream = null;
        try {
            // The format is detected from the current text and mapped through findFormat. The
            // result is null if detection fails or the format is not registered. Both streams are
            // closed in finally.
            byte[] txtbytes = EncodingUtil.getBytes(txt.getText());
            is = new ByteArrayInputStream(txtbytes);
            stream = new MolInputStream(is);
            FormatHolder holder = this.findFormat(stream.getFormat());
            return holder != null ? holder.getFormat() : null;
        } catch (UnsupportedEncodingException ingored) {
            return null;
        } catch (IOException ioe) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            Utils.close(stream);
            Utils.close(is);
        }
    }

    private static class FormatHolder {
        
        /**
         * Ties an MFileFormat to an optional export option. The name is "name:option" when an
         * option is set, e.g. "smiles" with option "u" gives "smiles:u". The description becomes
         * "format description (option description)". Without an equals override, holders compare
         * by identity.
         */
        private final MFileFormat format;
    
        private final String name;
        
        private final OptionDescriptor option;
    
        public FormatHolder(MFileFormat format) {
            this(format, null);
        }
        
        public FormatHolder(MFileFormat format, OptionDescriptor option) {
            this(format, format.getName(), option);
        }
        
        public FormatHolder(MFileFormat format, String name, OptionDescriptor option) {
            // The name is taken as a separate argument so that alias names of a format can be used
            // as keys.
            this.format = format;
            this.option = option;
            if (option != null) {
                this.name = name + ":" + option.getName();
            } else {
                this.name = name;
            }
        }
        
        public MFileFormat getFormat() {
            return format;
        }
    
        public String getName() {
            return name;
        }
    
        public String getDescription() {
            return option != null ?
                    format.getDescription() + " (" + option.getDescription() + ")" :
                    format.getDescription();
        }
    }

    private class NewAction extends AbstractAction {
        
        private static final long serialVersionUID = 1L;

        private static final String ID = "new";
        
        public void actionPerformed(ActionEvent ignored) {
            // Clears the text and turns Java-string output off, so that pasted text is not treated
            // as a literal.
            setJavaString(false);
            txt.setText("");
        }
    }
}

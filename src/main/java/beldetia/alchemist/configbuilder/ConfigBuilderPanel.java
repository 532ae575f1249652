package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.configuration.marshalling.Configuration;
import beldetia.alchemist.configbuilder.configuration.marshalling.Element;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.license.LicenseManager;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.naming.OperationNotSupportedException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * A UI component for building a configuration from configuration elements.
 * The available elements are read from a configuration descriptor and shown in
 * the left list; the elements added to the configuration are shown in the right
 * list, and the editor of the selected element is shown in the control panel
 * below the lists.
 * <p>
 * Elements can be added to or removed from the available elements with
 * <code>addConfigElement(...)</code> and <code>removeConfigElement(...)</code>.
 */
public class ConfigBuilderPanel extends JPanel {

	private static final long serialVersionUID = 1831281487952208191L;

	public static final String PROPERTY_KEY_ELEMENT_LIST = "ElementList";
	public static final String PROPERTY_KEY_ELEMENT_ORDER = "ElementOrder";
	public static final String PROPERTY_KEY_CONFIGURATION_VALID = "ConfigurationValid";

    private static final String FILE_LOAD_SUPPORT_TEXT = "Add Elements from the list\non the left, or double-click\nhere to open a file";

	private static final String HELP_PANEL = "helpPanel";
	private static final String DEFAULT_HELP_TITLE = "<html><b>Build Your Configuration</b></html>";
	private static final String DEFAULT_HELP_TEXT = "Select a command from the list on the left, and press 'Add >' button to appent it to the end of configuration queue. In some cases, You will be asked for additional informations in order to set the correct parameters of the corresponding command. You can change the order of commands in the right list with the up and down arrow buttons at the right side.";
	private static final String NORMAL_VIEW = "normalView";

	private CardLayout mainLayout = null;
	private CardLayout controlLayout = null;

	private JSplitPane normalViewSplit = null;

	private JPanel controlPanel = null;
	private JPanel mainPanel = null;
	private JPanel helpPanel = null;
	private JLabel helpPanelLabel = null;
	private JTextArea helpTextArea = null;
	private JScrollPane leftListScroll = null;
	private JScrollPane rightListScroll = null;

	private JButton addButton = null;
	private JButton removeButton = null;
	private JButton moveUpButton = null;
	private JButton moveDownButton = null;

	private JList leftList = null;
	private JList rightList = null;

	private ConfigElementPresentationChooser presentationChooser = null;

	private AlchemistProfile profile = null;

	private JButton openFileButton = null;
	private JButton saveFileButton = null;

	private boolean firstResized = true;
	private boolean ignoreMissingLicense = false;
	private SwingPropertyChangeSupport elementPropertyChangeSupport = null;

	private boolean validConfiguration = true;
	private boolean readingConfiguration = false;
	private boolean fileSupportEnabled = false;

	private final AbstractAction ADD_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 3473620375504235954L;
		public void actionPerformed(ActionEvent e) {
			final ConfigElement element = (ConfigElement) getLeftList().getSelectedValue();
			if (element != null) {
				addElement(element);
			}
		}
	};
	private final AbstractAction REMOVE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -8690457413167384809L;
		public void actionPerformed(ActionEvent e) {
			final Object[] selected = getRightList().getSelectedValues();
			// a single default element is removed without asking
			if ((selected.length <= 1 && ((ConfigElement) selected[0]).isDefault())
					|| JOptionPane.showConfirmDialog(ConfigBuilderPanel.this,
							selected.length > 1 ? "Remove selected elements?"
									: "This element is already configured!\nRemove it anyway?", "Remove item",
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

				for (int i = 0; i < selected.length; i++) {
					removeElement((ConfigElement) selected[i]);
				}
			}
		}
	};
	private final AbstractAction MOVE_UP_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 9062455272256210223L;
		public void actionPerformed(ActionEvent e) {
			final DefaultListModel model = (DefaultListModel) getRightList().getModel();
			final int index = getRightList().getSelectedIndex();
			final int selectionLength = getRightList().getSelectedIndices().length;
			if (index > 0) {
				// Rotates the item just above the selected block to the block's end: for a block
				// at 3..4 (length 2) the item at 2 is removed and reinserted at index 4, so the
				// block lands at 2..3. The JList selection model is not moved here, so the
				// selected indices stay where they were.
				model.add(index + selectionLength - 1, model.remove(index - 1));
				// The event carries the index the displaced item came from as the old value and
				// its new index as the new value, not element references.
				elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_ELEMENT_ORDER, index - 1, index
						+ selectionLength - 1);
			}
			// Enablement is recomputed after the move because the block may now touch the top or
			// bottom of the list.
			MOVE_UP_ACTION.setEnabled((getRightList().getSelectedIndex() > 0));
			MOVE_DOWN_ACTION.setEnabled(getRightList().getSelectedIndex() > -1
					&& getRightList().getSelectedIndex() + selectionLength - 1 < getRightList().getModel().getSize() - 1);
		}
	};

	private final AbstractAction MOVE_DOWN_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 5531717380790111487L;
		public void actionPerformed(ActionEvent e) {
			final DefaultListModel model = (DefaultListModel) getRightList().getModel();
			final int index = getRightList().getSelectedIndex();
			final int selectionLength = getRightList().getSelectedIndices().length;
			// Moving down is possible only while the last selected index, index + selectionLength
			// - 1, is above the last model index.
			if (index + selectionLength - 1 < model.getSize() - 1) {
				// Rotates the item just below the selected block to the block's start: for a block
				// at 2..3 (length 2) the item at 4 is removed and reinserted at 2, so the block
				// moves to 3..4.
				model.add(index, model.remove(index + selectionLength));
				// The selection is shifted along with the block so that repeated presses keep
				// moving the same elements.
				getRightList().setSelectionInterval(index + 1, index + selectionLength);
				elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_ELEMENT_ORDER, index + selectionLength,
						index);
			}
			MOVE_UP_ACTION.setEnabled((getRightList().getSelectedIndex() > 0));
			MOVE_DOWN_ACTION.setEnabled(getRightList().getSelectedIndex() > -1
					&& getRightList().getSelectedIndex() + selectionLength - 1 < getRightList().getModel().getSize() - 1);
		}
	};

	private Action OPEN_FILE_ACTION = null;
	private Action SAVE_FILE_ACTION = null;

	/**
	 * The list selection listener is responsible for adjusting the displayed
	 * component in the bottom control panel, according to which element is
	 * selected.
	 *
	 */
	private final ListSelectionListener listSelectionListener = new ListSelectionListener() {

		public void valueChanged(ListSelectionEvent lse) {
			// Intermediate events during a drag selection are ignored; only the final selection
			// updates the control panel.
			if (lse.getValueIsAdjusting()) {
				return;
			}
			final ConfigElement newSelection = (ConfigElement) ((JList) lse.getSource()).getSelectedValue();
			if (newSelection == null) {
				// if nothing is selected, display the default help
				getHelpPanelLabel().setText(DEFAULT_HELP_TITLE);
				getHelpTextArea().setText(DEFAULT_HELP_TEXT);
				controlLayout.show(getControlPanel(), HELP_PANEL);

			} else if (lse.getSource() == getRightList()) {
				// if the selection is on the right list
				// (those are the actually used actions)
				getLeftList().clearSelection();
				if (getRightList().getSelectedIndices().length > 1) {
					getHelpPanelLabel().setText("<html><b>Multiple actions selected</b></html>");
					getHelpTextArea()
							.setText(
									"You can move your selection block upwards or downwards, or you can remove all selected actions from the list.\nFor detailed configuration of certain actions, select only one of them at a time from the right list.");
					controlLayout.show(getControlPanel(), HELP_PANEL);
				} else {
					final ConfigElementEditor editor = presentationChooser.get(newSelection
							.getClass());
					if (editor != null) {
						final Component rightComponent = editor.getEditorComponent(newSelection);
						// An editor component is added to the card panel only once, under the
						// editor's class name, and the profile is loaded into it only on that
						// first addition.
						if (!getControlPanel().isAncestorOf(rightComponent)) {
							getControlPanel().add(rightComponent, editor.getClass().getName());
							if (editor instanceof AlchemistProfileSupport) {
								((AlchemistProfileSupport) editor).loadFromProfile(profile);
							}
							// The editor is bound to the selected element again after the profile
							// load, so values from the profile do not overwrite the element's own
							// state.
							editor.getEditorComponent(newSelection);
						}
						// The card name must match the one used when adding the component, which
						// is the editor class name.
						controlLayout.show(getControlPanel(), editor.getClass().getName());
					} else {
						getHelpPanelLabel().setText("No editor is available");
						getHelpTextArea()
								.setText(
										"There is no editor set for this type of action.\nThe usage of this action is restricted, you can not add, or change this action type, however you can remove it from the list.");
						controlLayout.show(getControlPanel(), HELP_PANEL);
					}
				}
			} else {
				// otherwise the selection is on the left list
				getRightList().clearSelection();
				final StringBuffer helptext = new StringBuffer("<html><b>");
				helptext.append(newSelection.getTooltip());
				helptext.append("</b>");
				if (!ignoreMissingLicense && !newSelection.isLicensed()) {
					helptext.append("<i> - No valid license found</i>");
				}
				helptext.append("</html>");
				getHelpPanelLabel().setText(helptext.toString());

				StringBuffer buffer = new StringBuffer(newSelection.getHelpText());
				if (!ignoreMissingLicense && !newSelection.isLicensed()) {
					buffer.append("\nThis action requires " + newSelection.getLicenseName() + " license.");
				}
				getHelpTextArea().setText(buffer.toString());

				controlLayout.show(getControlPanel(), HELP_PANEL);
			}
			// Action enablement is recomputed after every final selection change of either list,
			// so each button reflects the current selection.
			final int selectedCount = getRightList().getSelectedIndices().length;
			ADD_ACTION.setEnabled((getLeftList().getSelectedIndex() != -1));
			REMOVE_ACTION.setEnabled((getRightList().getSelectedIndex() != -1));
			MOVE_UP_ACTION.setEnabled((getRightList().getSelectedIndex() > 0));
			// Move down is enabled only when a selection exists and its last index is above the
			// last model index.
			MOVE_DOWN_ACTION.setEnabled((getRightList().getSelectedIndex() > -1 && getRightList().getSelectedIndex()
					+ selectedCount - 1 < getRightList().getModel().getSize() - 1));
		}
	};

	/**
	 * Repaints the lists, forwards the element property changes to the element
	 * listeners, and rechecks the validity of the configuration when the
	 * validity of an element changes.
	 */
	private final PropertyChangeListener elementPropertyChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			getLeftList().repaint();
			getRightList().repaint();
			// Element events are re-fired to outside listeners with the same name and values;
			// repainting first lets the renderers show licence and validity changes.
			elementPropertyChangeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
			// Only the validity property triggers a recheck of the whole configuration.
			if (evt.getPropertyName().equalsIgnoreCase("ConfigElement_Valid")) {
				handleValidityChanges();
			}
		}
	};

	/**
	 * Switches between the normal view ("default") and the external editor of
	 * an element ("external"), which is displayed instead of the whole panel.
	 */
	private final PropertyChangeListener editorPropertyChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// The event's new value is assumed to be non-null; only the values "external" and
			// "default" have an effect.
			if (evt.getNewValue().equals("external")) {
				try {
					// The external editor is looked up by the class that the element itself names,
					// so it must have been registered by addConfigElement before this event.
					final ConfigElementEditor editor = presentationChooser.get(Class
							.forName(((ExternalEditorSupport) evt.getSource()).getExternalEditorClassName()));
					editor.getEditorComponent((ConfigElement) evt.getSource());
					// The external editor was added to this panel's main card layout under its
					// class name in addConfigElement.
					mainLayout.show(ConfigBuilderPanel.this, editor.getClass().getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (evt.getNewValue().equals("default")) {
				mainLayout.show(ConfigBuilderPanel.this, NORMAL_VIEW);
			}
		}
	};

	/**
	 * Instantialize a Configbuilder panel that is loaded from a configuration file.
	 *
	 * @param string the configuration resource from which the GUI elements are loaded.
	 * @throws ValidationException thrown if the configuration file is not valid
	 * @throws MarshalException thrown if the configuration file is not readable by
	 *           the castor XML marshalling module
	 */
	public ConfigBuilderPanel(String string) throws MarshalException, ValidationException, FileNotFoundException {
		this(string, new AlchemistProfile());
	}

	/**
	 * Instantialize a Configbuilder panel that is loaded from a configuration file,
	 * defining the save file and the open file action.
	 * This is to be used if file support is enabled.
	 *
	 * @param string the configuration resource from which the GUI elements are loaded.
	 * @param openFileAction
	 * @param saveFileAction
	 * @throws ValidationException thrown if the configuration file is not valid
	 * @throws MarshalException thrown if the configuration file is not readable by
	 *           the castor XML marshalling module
	 */
	public ConfigBuilderPanel(String string, Action openFileAction, Action saveFileAction) throws MarshalException, ValidationException {
		this(string, new AlchemistProfile(), openFileAction, saveFileAction);
	}

	/**
	 * Instantialize a Configbuilder panel that reads in a profile and load itself
	 * from a configuration file.
	 *
	 * @param string the configuration resource of the panel
	 * @param profile the alchemist profile to be used by the panel
	 * @throws MarshalException thrown if the configuration file is not readable by
	 *           the castor XML marshalling module.
	 * @throws ValidationException thrown if the configuration file is not valid.
	 */
	public ConfigBuilderPanel(String string, AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		// The resource is resolved relative to this class; a missing resource gives a null stream,
		// which the reader does not accept.
		this(Configuration.unmarshal(new InputStreamReader(ConfigBuilderPanel.class.getResourceAsStream(string))), profile);
	}

	/**
	 * Instantialize a Configbuilder panel that reads in a profile and load itself
	 * from a configuration file, defining the save file and the open file action.
	 * This is to be used if file support is enabled.
	 *
	 * @param string the configuration resource of the panel
	 * @param profile the alchemist profile to be used by the panel
	 * @param openFileAction
	 * @param saveFileAction
	 * @throws MarshalException thrown if the configuration file is not readable by
	 *           the castor XML marshalling module.
	 * @throws ValidationException thrown if the configuration file is not valid.
	 */
	public ConfigBuilderPanel(String string, AlchemistProfile profile, Action openFileAction, Action saveFileAction) throws MarshalException, ValidationException {
		this(Configuration.unmarshal(new InputStreamReader(ConfigBuilderPanel.class.getResourceAsStream(string))), profile, openFileAction, saveFileAction);
	}

	/**
	 * Instantialize a Configbuilder panel that is loaded from a castor configuration
	 * object.
	 *
	 * @param config
	 */
	public ConfigBuilderPanel(Configuration config) {
		this(config, new AlchemistProfile());
	}

	/**
	 * Instantialize a Configbuilder panel that is loaded from a castor configuration
	 * object, defining the save file and the open file action.
	 * This is to be used if file support is enabled.
	 *
	 * @param config
	 * @param openFileAction
	 * @param saveFileAction
	 */
	public ConfigBuilderPanel(Configuration config, Action openFileAction, Action saveFileAction) {
		this(config, new AlchemistProfile(), openFileAction, saveFileAction);
	}

	/**
	 * Instantialize a Configbuilder panel that reads in a profile and load itself
	 * from a castor configuration object.
	 *
	 * @param config
	 * @param profile
	 */
	public ConfigBuilderPanel(Configuration config, AlchemistProfile profile) {
		this(config, profile, null, null);
	}

	/**
	 * Instantialize a Configbuilder panel that reads in a profile and load itself
	 * from a castor configuration object, defining the save file and the open file action.
	 * This is to be used if file support is enabled.
	 *
	 * @param config
	 * @param profile
	 * @param openFileAction
	 * @param saveFileAction
	 */
	public ConfigBuilderPanel(Configuration config, AlchemistProfile profile, Action openFileAction, Action saveFileAction) {
		// The property change support must exist before initialize, because the listeners and
		// actions fire through it.
		this.elementPropertyChangeSupport = new SwingPropertyChangeSupport(this);

		this.mainLayout = new CardLayout();
		this.controlLayout = new CardLayout();
		this.presentationChooser = new ConfigElementPresentationChooser();
		this.profile = profile;

		// initialize must run before initializeElements, since the left list model and card
		// layouts it sets up are used when elements are added.
		initialize();
		initializeElements(config);

		// The file actions are set after the buttons exist, because the setters replace the
		// buttons' actions and visibility.
		setOpenFileAction(openFileAction);
		setSaveFileAction(saveFileAction);

		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentResized(ComponentEvent e) {
				// The divider is placed only on the first resize, because a proportional location
				// works only once the split pane has a real size; later user adjustments are kept.
				if (firstResized) {
					normalViewSplit.setDividerLocation(0.55f);
					firstResized = false;
				}
			}

			public void componentShown(ComponentEvent e) {
			}
		});
	}

	/**
	 * Initialize the UI components: the normal view, the disabled actions, the
	 * help panel and the transfer handler of the lists.
	 */
	private void initialize() {
		setLayout(mainLayout);
		// The normal view must be added before controlPanel is used below, since getNormalView
		// creates controlPanel through getControlPanel.
		add(getNormalView(), NORMAL_VIEW);
		mainLayout.show(this, NORMAL_VIEW);

		ADD_ACTION.setEnabled(false);
		REMOVE_ACTION.setEnabled(false);
		MOVE_UP_ACTION.setEnabled(false);
		MOVE_DOWN_ACTION.setEnabled(false);

		// The field is used directly here; it is non-null only because getNormalView has already
		// created it.
		controlPanel.add(getHelpPanel(), HELP_PANEL);
		controlLayout.show(getControlPanel(), HELP_PANEL);

		// One handler is shared by both lists so that drags from left to right can be recognised.
		ConfigElementTransferHandler handler = new ConfigElementTransferHandler(getLeftList(), getRightList(), this);
		getLeftList().setTransferHandler(handler);
		getRightList().setTransferHandler(handler);
	}
	/**
	 * Read the configuration object, create all of the Configuration Elements
	 * defined within it, and put them to the leftlist with their editors.
	 *
	 * @param config
	 */
	private void initializeElements(Configuration config) throws IllegalArgumentException {
		ConfigElementFactory factory = new ConfigElementFactory(config);

		Element[] elements = config.getElementList().getElement();
		// Editors and left list contents are reset, so this replaces any previously loaded element
		// set rather than merging into it.
		presentationChooser.clear();
		getLeftList().setModel(new DefaultListModel());
		for (int i = 0; i < elements.length; i++) {
			addConfigElement(factory.create(elements[i]), elements[i].getEditorClass());
		}
	}

	/**
	 * Add a Configuration Element to the available elements, using the editor
	 * class with the given name.
	 *
	 * @param element
	 * @param editorName
	 */
	public void addConfigElement(ConfigElement element, String editorName) {
		DefaultListModel lm = (DefaultListModel) getLeftList().getModel();
		try {
			// The element's class is the key, so two elements of the same class share one editor
			// registration and the later one wins.
			presentationChooser.put(element.getClass(), Class.forName(editorName));
			if (element instanceof ExternalEditorSupport) {
				// The external editor class is registered as its own key, and
				// editorPropertyChangeListener looks it up by that class.
				presentationChooser.put(Class.forName(((ExternalEditorSupport) element).getExternalEditorClassName()),
						Class.forName(((ExternalEditorSupport) element).getExternalEditorClassName()));
				ConfigElementEditor ext = presentationChooser.get(Class
						.forName(((ExternalEditorSupport) element).getExternalEditorClassName()));
				((ExternalEditorSupport) element).setExternalEditor(ext);
				Component externalEditor = ext.getEditorComponent(element);
				// Each external editor component is added to the main card layout only once, named
				// by its class name.
				if (!isAncestorOf(externalEditor)) {
					add(externalEditor, ((ExternalEditorSupport) element).getExternalEditorClassName());
					if (ext instanceof AlchemistProfileSupport) {
						((AlchemistProfileSupport) ext).loadFromProfile(profile);
					}
				}
			}
			lm.addElement(element);
		} catch (Exception e) {
			// Any failure, such as an unknown class name or a failed cast, is rethrown unchecked
			// with the original exception as its cause; the element is then not added to the left
			// list.
			throw (IllegalArgumentException) (new IllegalArgumentException()).initCause(e);
		}
	}

	public void removeConfigElement(ConfigElement element) {
		// remove item from the rightlist
		for (int i = 0; i < getRightList().getModel().getSize(); i++) {
			// Copies in the right list are matched by id, ignoring case, because they are clones
			// rather than the same instance.
			if (((ConfigElement) getRightList().getModel().getElementAt(i)).getId().equalsIgnoreCase((element.getId()))) {
				((DefaultListModel) getRightList().getModel()).remove(i);
				// The index is stepped back after a removal so that the element shifted into this
				// slot is also checked.
				i--;
			}
		}

		// remove the editor component from the control panel
		final ConfigElementEditor elementEditor = presentationChooser.get(element.getClass());
		if (elementEditor != null) {
			Component editor = elementEditor.getEditorComponent(element);
			if (getControlPanel().isAncestorOf(editor)) {
				getControlPanel().remove(editor);
			}
		}

		// All elements of this class lose their editor.
		presentationChooser.remove(element.getClass());

		((DefaultListModel) getLeftList().getModel()).removeElement(element);
	}

	public void removeConfigElement(String id) {
		for (int i = 0; i < getLeftList().getModel().getSize(); i++) {
			// Only the first left list element with a matching id, ignoring case, is removed.
			if (((ConfigElement) getLeftList().getModel().getElementAt(i)).getId().equalsIgnoreCase(id)) {
				removeConfigElement((ConfigElement) getLeftList().getModel().getElementAt(i));
				return;
			}
		}
	}

	public void removeConfigElements(String[] ids) {
		for (int i = 0; i < ids.length; i++) {
			removeConfigElement(ids[i]);
		}
	}

	/**
	 * Creates the normal view panel. This consists of a JSplitPane, which is
	 * divided between a list (for the elements) and a control panel, where the
	 * currently selected editor component is on display, or the help for the
	 * selected element is displayed (if no editor can be found).
	 */
	private JSplitPane getNormalView() {
		if (normalViewSplit == null) {
			normalViewSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
			((BasicSplitPaneUI) normalViewSplit.getUI()).getDivider().setBorder(
					BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY));
			normalViewSplit.setTopComponent(getMainPanel());
			normalViewSplit.setBottomComponent(getControlPanel());
			// A resize weight of 1 gives all extra height to the lists, keeping the control
			// panel's height fixed.
			normalViewSplit.setResizeWeight(1);
		}
		return normalViewSplit;
	}

	/**
	 * Creates the main panel. This is a list of Configuration Elements, divided
	 * into two different parts.
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			final FormLayout layout = new FormLayout(
					"4dlu, fill:default:grow, 2dlu, min, 2dlu, fill:default:grow, 2dlu, pref, 4dlu",
					"4dlu, pref, 2dlu ,pref, 4dlu, pref, 2dlu, pref, default:grow, 4dlu");
			// Columns 2 and 6 hold the two lists and are grouped so that they always stay equally
			// wide.
			layout.setColumnGroups(new int[][] { { 2, 6 } });

			final CellConstraints cc = new CellConstraints();

			mainPanel.setLayout(layout);

			mainPanel.add(getLeftListScroll(), cc.xywh(2, 2, 1, 8));
			mainPanel.add(getRightListScroll(), cc.xywh(6, 2, 1, 8));
			mainPanel.add(getAddButton(), cc.xy(4, 2));
			mainPanel.add(getRemoveButton(), cc.xy(4, 4));
			mainPanel.add(getMoveUpButton(), cc.xy(8, 2));
			mainPanel.add(getMoveDownButton(), cc.xy(8, 4));
			mainPanel.add(getOpenFileButton(), cc.xy(8, 6));
			mainPanel.add(getSaveFileButton(), cc.xy(8, 8));
		}
		return mainPanel;
	}

	/**
	 * We use a Cardlayout to display one of the component, associated with the
	 * Configuration Element, which is currently selected.
	 */
	private JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setLayout(controlLayout);
		}
		return controlPanel;
	}

	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton(ADD_ACTION);
			addButton.setText("Add >");
		}
		return addButton;
	}

	private JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton(REMOVE_ACTION);
			removeButton.setText("< Remove");
		}
		return removeButton;
	}

	private JButton getMoveUpButton() {
		if (moveUpButton == null) {
			moveUpButton = new JButton(MOVE_UP_ACTION);
			moveUpButton.setPreferredSize(new Dimension(23, 23));
			moveUpButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
		}
		return moveUpButton;
	}

	private JButton getMoveDownButton() {
		if (moveDownButton == null) {
			moveDownButton = new JButton(MOVE_DOWN_ACTION);
			moveDownButton.setPreferredSize(new Dimension(23, 23));
			moveDownButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
		}
		return moveDownButton;
	}

	private JScrollPane getLeftListScroll() {
		if (leftListScroll == null) {
			leftListScroll = new JScrollPane();
			leftListScroll.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY));
			leftListScroll.setViewportView(getLeftList());
		}
		return leftListScroll;
	}

	private JScrollPane getRightListScroll() {
		if (rightListScroll == null) {
			rightListScroll = new JScrollPane();
			rightListScroll.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY));
			rightListScroll.setViewportView(getRightList());
		}
		return rightListScroll;
	}

	/**
	 * The leftlist contains the available elements (which can be added). It uses a
	 * specialized list cell renderer (ConfigElementListCellRenderer), to display
	 * its elements.
	 */
	private JList getLeftList() {
		if (leftList == null) {
			leftList = new JList();
			leftList.setDragEnabled(true);
			leftList.setModel(new DefaultListModel());
			leftList.setCellRenderer(new ConfigElementListCellRenderer(true));
			// The left list is single selection because ADD_ACTION adds only the selected value.
			leftList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			leftList.addListSelectionListener(listSelectionListener);
			// Selection colours are greyed in both lists.
			leftList.setSelectionBackground(AlchemistGraphicsUtilities.greyscale(leftList.getSelectionBackground()));
			leftList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 2) {
						// The action ignores its event, so null can be passed.
						ADD_ACTION.actionPerformed(null);
					}
				}
			});

		}
		return leftList;
	}

	/**
	 * The rightlist contains the elements which are added to the configbuilderpanel
	 * itself.
	 */
	private JList getRightList() {
		if (rightList == null) {
			rightList = new JList() {
				private static final long serialVersionUID = -1365858808443237955L;
				@Override
				protected void paintComponent(Graphics g) {

					super.paintComponent(g);
					// an empty list shows centered hint lines when file support is enabled
					if (fileSupportEnabled && rightList.getModel().getSize() == 0) {
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setColor(Color.GRAY);
						String[] lines = FILE_LOAD_SUPPORT_TEXT.split("\n");
						final Font f = rightList.getFont();
						// The line height is the font's line height plus 5 pixels of spacing, and
						// y centres the whole block: with 3 lines of height 20 in a 100 pixel
						// list, y is (100 - 60) / 2 = 20.
						final float height = rightList.getFontMetrics(f).getLineMetrics(FILE_LOAD_SUPPORT_TEXT,g2).getHeight() + 5;
						final float y = (rightList.getHeight() - (lines.length * height)) / 2;
						for (int i = 0; i < lines.length; i++) {
							final float x = (rightList.getWidth() - rightList.getFontMetrics(f).stringWidth(lines[i])) / 2;
							g2.drawString(lines[i], x, (y + i * height));
						}
						// The copy of the graphics context is disposed, leaving the colour of g
						// unchanged.
						g2.dispose();
					}
				}
			};
			rightList.setModel(new DefaultListModel());
			rightList.setCellRenderer(new ConfigElementListCellRenderer());
			// A single interval selection keeps the selected elements contiguous, which the move
			// actions rely on when they treat the selection as one block.
			rightList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			rightList.addListSelectionListener(listSelectionListener);
			rightList.setSelectionBackground(AlchemistGraphicsUtilities.greyscale(rightList.getSelectionBackground()));
			rightList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 2) {
						// A double-click on empty space opens a file, while a double-click on an
						// element removes the selection.
						if (rightList.getSelectedIndex() == -1) {
							if (fileSupportEnabled && OPEN_FILE_ACTION != null) {
								OPEN_FILE_ACTION.actionPerformed(null);
							}
						} else {
							REMOVE_ACTION.actionPerformed(null);
						}
					}
				}
			});

		}
		return rightList;
	}

	
	private JButton getOpenFileButton() {
		if (openFileButton == null) {
			// if no action has been set to the open file button, use a dummy button
			if (OPEN_FILE_ACTION == null) {
				openFileButton = new JButton();
			} else {
				openFileButton = new JButton(OPEN_FILE_ACTION);
			}
			openFileButton.setPreferredSize(new Dimension(23, 23));
			// The button stays hidden unless file support is on and an action exists.
			openFileButton.setVisible(fileSupportEnabled && OPEN_FILE_ACTION != null);
		}
		return openFileButton;
	}


	private JButton getSaveFileButton() {
		if (saveFileButton == null) {
			// if no action has been set to the save file button, use a dummy button
			if (SAVE_FILE_ACTION == null) {
				saveFileButton = new JButton();
			} else {
				saveFileButton = new JButton(SAVE_FILE_ACTION);
			}
			// This recreates the button with SAVE_FILE_ACTION, even when that action is null.
			saveFileButton = new JButton(SAVE_FILE_ACTION);
			saveFileButton.setPreferredSize(new Dimension(23, 23));
			saveFileButton.setVisible(fileSupportEnabled && SAVE_FILE_ACTION != null);
		}
		return saveFileButton;
	}

	private JLabel getHelpPanelLabel() {
		if (helpPanelLabel == null) {
			helpPanelLabel = new JLabel();
			helpPanelLabel.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
			helpPanelLabel.setOpaque(true);
			helpPanelLabel.setText(DEFAULT_HELP_TITLE);
			helpPanelLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 0, 1,
					Color.BLACK), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		}
		return helpPanelLabel;
	}

	private JTextArea getHelpTextArea() {
		if (helpTextArea == null) {
			helpTextArea = new JTextArea();
			helpTextArea.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
			helpTextArea.setEditable(false);
			helpTextArea.setWrapStyleWord(true);
			helpTextArea.setLineWrap(true);
			helpTextArea.setText(DEFAULT_HELP_TEXT);
			helpTextArea.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
			helpTextArea.setFont(getHelpPanelLabel().getFont());
		}
		return helpTextArea;
	}

	private JPanel getHelpPanel() {
		if (helpPanel == null) {
			helpPanel = new JPanel();
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setViewportView(getHelpTextArea());
			scrollPane.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Color.BLACK));
			final FormLayout layout = new FormLayout("4dlu, fill:default:grow, 4dlu", "4dlu, fill:default, fill:default:grow, 4dlu");
			final CellConstraints cc = new CellConstraints();
			helpPanel.setLayout(layout);
			helpPanel.add(getHelpPanelLabel(), cc.xy(2, 2));
			helpPanel.add(scrollPane, cc.xy(2, 3));
		}
		return helpPanel;
	}

	public void refreshLicenses() {
		for (int i = 0; i < getLeftList().getModel().getSize(); i++) {
			final ConfigElement elm = (ConfigElement) getLeftList().getModel().getElementAt(i);
			if (elm.getLicenseName() != null) {
				elm.setLicensed(LicenseManager.isLicensed(elm.getLicenseName()));
			}
		}
		if (getLeftList().getSelectedIndex() != -1) {
			// Reselecting the same index fires no selection event, because the selection does not
			// change.
			getLeftList().setSelectedIndex(getLeftList().getSelectedIndex());
		}
	}

	/**
	 * Check if the valitiy state of the configuration has changed, and if it has,
	 * fires a property change event with the property key for validityChanges.
	 */
	private void handleValidityChanges() {
		boolean actualValid = isValidConfiguration();
		// An event fires only on an actual change of validity, and none fires while a
		// configuration is being read, but the stored state is still updated then.
		if (actualValid != validConfiguration) {
			if (!readingConfiguration) {
				elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_CONFIGURATION_VALID, validConfiguration,
						actualValid);
			}
			validConfiguration = actualValid;
		}
	}

	public void setProfile(AlchemistProfile profile) {
		this.profile = profile;
	}

	/**
	 * Iterate over the editors, and save the state (if it's possible) to the current
	 * profile, according to AlchemistProfileSupports.
	 */
	public void updateProfile() {
		// Only editors that support profiles write to the profile; the others are skipped.
		ConfigElementEditor[] editors = presentationChooser.getEditorInstances();
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] instanceof AlchemistProfileSupport) {
				((AlchemistProfileSupport) editors[i]).saveToProfile(profile);
			}
		}
	}

	public AlchemistProfile getProfile() {
		return profile;
	}

	/**
	 * Add a clone of the item to the rightlist. This can be overridden if needed.
	 *
	 * @param element
	 */
	protected void addElement(ConfigElement element) {
	    // add a clone of the item to the rightlist
	    try {
	        // The right list holds clones, so each added copy carries its own settings and the
	        // template in the left list is not changed.
	        ConfigElement ce = (ConfigElement) element.clone();
	        ce.addPropertyChangeListener(elementPropertyChangeListener);
	        if (element instanceof ExternalEditorSupport) {
	            // Only the "Editormode" property drives the switch to and from an external editor.
	            ce.addPropertyChangeListener("Editormode", editorPropertyChangeListener);
	        }
	        ((DefaultListModel) getRightList().getModel()).addElement(ce);
	        // Events for list changes are suppressed during readConfiguration.
	        if (!readingConfiguration) {
	            elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_ELEMENT_LIST, null, ce);
	        }
	        handleValidityChanges();
	    } catch (CloneNotSupportedException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Remove an element from the rightlist
	 *
	 * @param element
	 */
	protected void removeElement(ConfigElement element) {
	    // The editor listener added for ExternalEditorSupport elements is not removed here.
	    element.removePropertyChangeListener(elementPropertyChangeListener);
	    ((DefaultListModel) getRightList().getModel()).removeElement(element);
	    // removeElement fires even while reading, unlike addElement.
	    elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_ELEMENT_LIST, element, null);
	    handleValidityChanges();
	}

	/**
	 * Removes all elements from the rightlist.
	 */
	public void clear() {
	    while (getRightList().getModel().getSize() > 0) {
	        // The first element is removed each time, so the loop stops once the model is empty.
	        removeElement((ConfigElement) getRightList().getModel().getElementAt(0));
	    }
	}

	/**
	 * Reads a configuration using the provided reader.
	 * All of the preexisting configuration will be cleared.
	 *
	 * @param reader
	 */
	public void readConfiguration(AbstractConfigurationReader reader) {
	    readConfiguration(reader, null);
	}

	/**
	 * Reads a configuration using the provided reader.
	 * All of the preexisting configuration will be cleared.
	 * <p>
	 * Helper keys can be passed to the reader; if the reader does not support
	 * them, the configuration is read without them.
	 *
	 * @param reader
	 * @param helperKeys
	 */
	public void readConfiguration(AbstractConfigurationReader reader, String[] helperKeys) {
	    // we are reading the configuration
	    this.readingConfiguration = true;

	    // clear the list, removes all preexisting elements
	    clear();

	    ConfigElement[] elements;
	    if (helperKeys != null) {
	        try {
	            // A reader that does not support helper keys falls back to reading without them.
	            elements = reader.readConfiguration(helperKeys);
	        } catch (OperationNotSupportedException e) {
				elements = reader.readConfiguration();
	        }
	    } else {
	        elements = reader.readConfiguration();
	    }
	    // Elements are added in reader order, and each is cloned by addElement.
	    for (int i = 0; i < elements.length; i++) {
	        addElement(elements[i]);
	    }

	    // reading finished
	    this.readingConfiguration = false;
	}

	/**
	 * Writes the elements of the rightlist, in their order, using the provided
	 * writer.
	 *
	 * @param writer
	 * @throws IOException
	 */
	public void writeConfiguration(AbstractConfigurationWriter writer) throws IOException {
	    List list = Arrays.asList(((DefaultListModel) getRightList().getModel()).toArray());
	    // The elements are handed to the writer in the right list's order.
	    writer.writeConfiguration((ConfigElement[]) list.toArray(new ConfigElement[list.size()]));

	}

	/**
	 * Returns the elements of the current configuration as an array of
	 * ConfigElement objects.
	 */
	public ConfigElement[] getConfiguration() {
	    List list = Arrays.asList(((DefaultListModel) getRightList().getModel()).toArray());
	    return (ConfigElement[]) list.toArray(new ConfigElement[list.size()]);
	}

	public boolean isValidConfiguration() {
	    // An empty configuration counts as valid.
	    Iterator it = Arrays.asList(((DefaultListModel) getRightList().getModel()).toArray()).iterator();
	    while (it.hasNext()) {
	        ConfigElement element = (ConfigElement) it.next();
	        if (!element.isValid()) {
	            return false;
	        }
	    }
	    return true;
	}

	public boolean isIgnoreMissingLicense() {
	    return ignoreMissingLicense;
	}

	public void setIgnoreMissingLicense(boolean ignoreMissingLicense) {
	    this.ignoreMissingLicense = ignoreMissingLicense;
	    ((ConfigElementListCellRenderer) getLeftList().getCellRenderer()).setIgnoreLicense(ignoreMissingLicense);
	    ((ConfigElementListCellRenderer) getRightList().getCellRenderer()).setIgnoreLicense(ignoreMissingLicense);
	}

	public void addElementPropertyChangeListener(PropertyChangeListener listener) {
	    this.elementPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addElementPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    this.elementPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removeElementPropertyChangeListener(PropertyChangeListener listener) {
	    this.elementPropertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removeElementPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    this.elementPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Returns wheter the file support is enabled or not.
	 * @return true if the file support is enabled
	 */
	public boolean isFileSupportEnabled() {
	    return fileSupportEnabled;
	}

	/**
	 * Sets wheter the file support is enabled or not. If true, the panel relies on the open/save
	 * file actions which have been specified by the user formerly. If any action is not valid (null), then this
	 * button will be hidden.
	 * @param fileSupportEnabled
	 */
	public void setFileSupportEnabled(boolean fileSupportEnabled) {
	    // Visibility for each button needs both this flag and a non-null action.
	    this.fileSupportEnabled = fileSupportEnabled;
	    getOpenFileButton().setVisible(fileSupportEnabled && OPEN_FILE_ACTION != null);
	    getSaveFileButton().setVisible(fileSupportEnabled && SAVE_FILE_ACTION != null);
	}

	public Action getOpenFileAction() {
	    return OPEN_FILE_ACTION;
	}

	public void setOpenFileAction(Action openFileAction) {
	    this.OPEN_FILE_ACTION = openFileAction;
	    getOpenFileButton().setVisible(fileSupportEnabled && openFileAction != null);
	    if (openFileAction != null) {
	        // With a null action the previous action stays on the button, but the button is
	        // hidden.
	        getOpenFileButton().setAction(openFileAction);
	    }
	}


	public Action getSaveFileAction() {
	    return SAVE_FILE_ACTION;
	}

	public void setSaveFileAction(Action saveFileAction) {
	    this.SAVE_FILE_ACTION = saveFileAction;
	    getSaveFileButton().setVisible(fileSupportEnabled && saveFileAction != null);
	    if (saveFileAction != null) {
	        getSaveFileButton().setAction(saveFileAction);
	    }
	}

}

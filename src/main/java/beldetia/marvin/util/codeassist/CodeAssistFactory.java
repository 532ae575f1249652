package beldetia.marvin.util.codeassist;

import beldetia.jep.Evaluator;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.module.ActionConfigurer;
import beldetia.marvin.uif.module.ActionFactory;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.codeassist.toolbar.CodeAssistFavoritesHelper;
import beldetia.marvin.util.codeassist.toolbar.FavoritesManagerPanel;
import beldetia.marvin.util.codeassist.toolbar.FunctionSelectorPanel;
import beldetia.marvin.util.codeassist.toolbar.actions.CodeAssistAction;
import org.nfunk.jep.ParseException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Factory class for CodeAssist components.
 */
public class CodeAssistFactory {
    /** 
     * Key for storing the instance of this factory, that created the View (JTextPane).
     */
    public static final String PROPERTY_KEY_FACTORY_INSTANCE = "AlchemistCodeAssistFactory_Instance";

    private static final String DEFAULT_TOOLBAR_CONFIG = "beldetia/marvin/util/codeassist/toolbar/DefaultToolbarConfiguration.xml";
    
    private static final String ERROR = "error";
    private static final String ERROR_MESSAGE = "The Chemical Terms you entered is invalid";
    private static final String MACROS_DIALOG_TITLE = "Manage Macros";
    private static final String FAVORITES_DIALOG_TITLE = "Manage Favorites";
    private static final String FUNCTIONS_DIALOG_TITLE = "Insert Function";

    /**
     * Keys are held weakly, so a text pane that is no longer referenced elsewhere drops out of the
     * map together with its factory. Only panes present here can be looked up by the static
     * toolbar and label accessors.
     */
    private static final Map<JTextPane, WeakReference<CodeAssistFactory>> factoryMap = new WeakHashMap<JTextPane, WeakReference<CodeAssistFactory>>(); 
    private static final Map<String, Icon> iconMap = new HashMap<String, Icon>();
    static {
    	iconMap.put(ERROR, new ImageIcon(CodeAssist.class.getResource("images/error16.gif")));
    }
    /**
     * The favorites and macros helpers are shared by every factory. A change accepted in one
     * dialog is therefore pushed to all registered panes.
     */
    private static final CodeAssistFavoritesHelper favoritesHelper = new CodeAssistFavoritesHelper();
    private static final CodeAssistMacrosHelper macrosHelper = new CodeAssistMacrosHelper();
    
    private CodeAssist codeAssist = null;
    private JComboBox favoritesComboBox = null;
    private FavoritesManagerPanel favoritesPanel = null;
    private MacroManagerPanel macrosPanel = null;
    private FunctionSelectorPanel functionsPanel = null;
    private JLabel validationResultLabel = null;
    private JDialog macrosDialog = null;
    private JDialog favoritesDialog = null;
    private JDialog functionsDialog = null;
    private GUIModule guiModule = null;
    
    /**
     * Action relative to the functions dialog (on click on insert/accept button).
     */
    private final Action ACCEPT_FUNCTION_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 6968705971254140706L;

		public void actionPerformed(ActionEvent e) {
    		String text = getFunctionsPanel().getFunctionText();
    		if (functionsDialog != null) {
    			functionsDialog.dispose();
    		}
    		functionsDialog = null;
    		
            try {
                // The function text goes in at the caret as it stands, with no spacing added,
                // unlike insertText. A bad caret offset is ignored, so nothing is inserted.
                codeAssist.getTextPane().getDocument().insertString(codeAssist.getTextPane().getCaretPosition(), text, null);
            } catch (BadLocationException e1) {}
		}
    };
    
    /**
     * Action relative to the functions dialog (on click on cancel button).
     */
    private final Action CANCEL_FUNCTION_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 6493661092625267013L;

		public void actionPerformed(ActionEvent e) {
			if (functionsDialog != null) {				
				functionsDialog.dispose();
			}
            functionsDialog = null;
		}
    };
    
    /**
     * Action relative to the favorites dialog (on click on accept button).
     */
    private final Action ACCEPT_FAVORITES_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 6493661092625267013L;

		public void actionPerformed(ActionEvent e) {
        	if (favoritesDialog != null) {
        		favoritesDialog.dispose();
        	}
        	favoritesDialog = null;
        	
        	// The file is written first and the combo boxes are refreshed afterwards, so every
        	// pane shows the list that was just saved.
        	favoritesHelper.writeFavorites();
        	updateAllFavoritesComboBoxes();
		}
    };
    
    /**
     * Action relative to the favorites dialog (on click on cancel button).
     */
    private final Action CANCEL_FAVORITES_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 8588342046522269230L;

		public void actionPerformed(ActionEvent e) {
			if (favoritesDialog != null) {				
				favoritesDialog.dispose();
			}
            favoritesDialog = null;
            // Cancel reloads the favorites from file. This discards edits made in the dialog to
            // the shared in-memory list.
            favoritesHelper.readFavorites();
		}
    };
    
    /**
     * Action relative to the macros dialog (on click on accept button).
     */
    private final Action ACCEPT_MACROS_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 8588342046522269230L;

		public void actionPerformed(ActionEvent e) {
			if (macrosDialog != null) {				
				macrosDialog.dispose();
			}
			macrosDialog = null;

			macrosHelper.writeMacros();
            // updateAllMacros re-reads the file that was just written and then replaces the macro
            // completions in every registered pane.
            updateAllMacros();
		}
    };
	
    /**
     * Action relative to the macros dialog (on click on cancel button).
     */
    private final Action CANCEL_MACROS_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 6226861784531376856L;

		public void actionPerformed(ActionEvent e) {
			if (macrosDialog != null) {				
				macrosDialog.dispose();
			}
			macrosDialog = null;
			// Cancel reloads the macros from file, discarding unsaved edits to the shared list.
			macrosHelper.readMacros();
		}
    };

    /**
     * Creates a new CodeAssist JTextPane window.
     * @return The window.
     */
    public static JTextPane createChemicalTermsTextPane(){
        return createChemicalTermsTextPane(true);
    }
    
    /**
     * Creates a new CodeAssist JTextPane window.
     * @param helpText True if there is a help text is displayed.
     * @return The window.
     */
    public static JTextPane createChemicalTermsTextPane(boolean helpText){
        return createChemicalTermsTextPane(null, helpText);
    }
    
    /**
     * Creates a new CodeAssist JTextPane window.
     * @param helpText True if there is a help text is displayed.
     * @param autoPopup True if there is auto pop up display.
     * @return The window.
     */
    public static JTextPane createChemicalTermsTextPane(boolean helpText, boolean autoPopup){
        return createChemicalTermsTextPane(null, helpText, autoPopup);
    }

    /**
     * Creates a new CodeAssist JTextPane window.
     * @param prefix Initial text.
     * @return The window.
     */
    public static JTextPane createChemicalTermsTextPane(String prefix){
        return createChemicalTermsTextPane(prefix, true);
    }
    
    /**
     * Creates a new CodeAssist JTextPane window.
     * @param prefix Initial text.
     * @param helpText True if there is a help text is displayed.
     * @return The window.
     */
    public static JTextPane createChemicalTermsTextPane(String prefix, boolean helpText){
        return createChemicalTermsTextPane(prefix, helpText, false);
    }
    /**
     * Creates a new CodeAssist JTextPane window.
     * @param prefix Initial text.
     * @param helpText True if there is a help text is displayed.
     * @param autoPopup True if there is auto pop up display.
     * @return The window.
     */
    public static JTextPane createChemicalTermsTextPane(String prefix, boolean helpText, boolean autoPopup){
        // When helpText is false, null is passed, which per the overload below means no help text
        // is shown.
        return createChemicalTermsTextPane(prefix, helpText ? "Type your Chemical Terms here.\nPress <ctrl> and <space> to get a list of available commands." : null, autoPopup);
    }

    /**
     * Creates a new CodeAssist JTextPane window.
     * @param prefix Initial text.
     * @param helpText Initial help text. In case its null or empty there is no help text is displayed.
     * @return The window.
     */
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText){
        return createChemicalTermsTextPane(prefix, helpText, false);
    }

    /**
     * Creates a new CodeAssist JTextPane window.
     * @param prefix Initial text.
     * @param helpText Initial help text. In case its null or empty there is no help text is displayed.
     * @param autoPopup True if there is auto pop up display.
     * @return The window.
     */
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup) {
        return createChemicalTermsTextPane(prefix, helpText, autoPopup, DEFAULT_TOOLBAR_CONFIG);
    }
    
    /**
     * Creates a new CodeAssist JTextPane window.
     * @param prefix Initial text.
     * @param helpText Initial help text. In case its null or empty there is no help text is displayed.
     * @param autoPopup True if there is auto pop up display.
     * @param toolbarConfigPath properties file path for the configuration of the ToolBar
     * @return The window.
     */
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup, String toolbarConfigPath) {
        JTextPane pane = null;
        try{
        	CodeAssistFactory factory = new CodeAssistFactory(new EvaluatorCodeAssistDataProvider(), prefix, helpText, autoPopup, toolbarConfigPath);
            pane = factory.getTextPane();
            // The pane is registered only after construction succeeds. Only panes created through
            // this method can be used with getToolBar and the related lookups.
            pane.putClientProperty(PROPERTY_KEY_FACTORY_INSTANCE, factory);
            factoryMap.put(pane, new WeakReference<CodeAssistFactory>(factory));
            return pane;
        } catch (ParseException e) {
            // A parse failure from the data provider is rethrown unchecked, so callers need no
            // checked handling.
            throw new IllegalArgumentException("Can not create factory: parse error", e);
        }
    }
    
    /**
     * Returns the Toolbar assigned to the CodeAssist TextPane.
     * @param textPane CodeAssist TextPane.
     * @return The Toolbar.
     */
    public static JToolBar getToolBar(JTextPane textPane) {
    	// The favorites combo is refreshed on every call, so the toolbar fetched here reflects the
    	// current shared favorites.
    	getFactory(textPane).updateFavoritesCombo();
        // The toolbar id must match one defined in the loaded configuration.
        return getFactory(textPane).guiModule.getToolBar("defaultToolbar");
    }
    
    /**
     * Returns the Operator Toolbar assigned to the CodeAssist TextPane.
     * @param textPane CodeAssist TextPane.
     * @return The Toolbar.
     */
    public static JToolBar getOperatorToolBar(JTextPane textPane) {
        return getFactory(textPane).guiModule.getToolBar("operatorToolbar");
    }
    /**
     * Returns the custom Toolbar assigned to the CodeAssist TextPane identified by String toolbarID.
     * @param textPane CodeAssist TextPane
     * @return the Toolbar
     */
    public static JToolBar getCusromToolBar(JTextPane textPane, String toolbarID) {
    	return getFactory(textPane).guiModule.getToolBar(toolbarID);
    }
    
    /**
     * Returns the Validation label assigned to the CodeAssist TextPane.
     * @param textPane CodeAssist TextPane.
     * @return The Validation label.
     */
    public static JLabel getValidationResultLabel(JTextPane textPane) {
        return getFactory(textPane).getValidationResultLabel();
    }
    
    private static CodeAssistFactory getFactory(JTextPane textPane) {
    	WeakReference<CodeAssistFactory> ref = factoryMap.get(textPane);
    	CodeAssistFactory factory = ref == null ? null : ref.get();
        if (factory == null) {
            // Thrown for any pane not in factoryMap, including panes whose entry was dropped after
            // being weakly collected.
            throw new IllegalArgumentException("textPane not created with this factory.");
        }
    	return factory;
    }
    
    private static void updateAllFavoritesComboBoxes() {
		for(Iterator<Map.Entry<JTextPane, WeakReference<CodeAssistFactory>>> it = factoryMap.entrySet().iterator();it.hasNext();){
			Map.Entry<JTextPane, WeakReference<CodeAssistFactory>> entry = it.next();
    		CodeAssistFactory factoryInstance = entry.getValue().get();
    		if (factoryInstance != null) {
    			factoryInstance.updateFavoritesCombo();
    		}
		}
    }
    
    private static void updateAllMacros() {
    	macrosHelper.readMacros();
    	for(Iterator<Map.Entry<JTextPane, WeakReference<CodeAssistFactory>>> it = factoryMap.entrySet().iterator();it.hasNext();){
			Map.Entry<JTextPane, WeakReference<CodeAssistFactory>> entry = it.next();
    		CodeAssistFactory factoryInstance = entry.getValue().get();
    		if (factoryInstance != null) {
    			factoryInstance.updateMacrosCompletion();
    		}
    	}
    }

    /**
     * Private constructor.
     * @param dataProvider Data provider for the Completables.
     * @param prefix Initial text.
     * @param helpText Initial help text.
     * @param autoPopup True if there is auto pop up display.
     * @param toolbarConfigPath Resource path of the ToolBar configuration.
     */
    private CodeAssistFactory(CodeAssistDataProvider dataProvider, String prefix, String helpText, boolean autoPopup, String toolbarConfigPath){
        try{
            // The path is resolved against the system class loader, so the configuration must be
            // on the system classpath. If it is absent, configUrl is null; the resulting exception
            // is only printed, and guiModule stays null.
            URL configUrl = ClassLoader.getSystemResource(toolbarConfigPath);
            guiModule = new GUIModule(new DefaultModuleConfiguration(configUrl.openStream()));
            // The configurer gives every CodeAssistAction a reference back to this factory
            // instance.
            guiModule.addConfigurer(new ToolBarActionConfigurer(this));            
        }catch(Exception e){
            System.err.println("Can not initialize toolbar.\n"+e.toString());
        }
        // codeAssist is created even if toolbar setup failed, so the text pane is still usable.
        codeAssist = new CodeAssist(dataProvider, prefix, helpText);
        codeAssist.setAutoPopup(autoPopup);
    }
    
    /**
     * Returns the CodeAssist TextPane.
     * @return The TextPane.
     */
    private JTextPane getTextPane() {
        return codeAssist.getTextPane();
    }
    
    /**
     * Returns the ComboBox for favorites.
     * @return The ComboBox.
     */
    public JComboBox getFavoritesComboBox() {
    	if(favoritesComboBox == null){
    		favoritesComboBox = new JComboBox();
    		favoritesComboBox.setRenderer(new CompletionItemCellRenderer());
    		favoritesComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Index 0 is the "Pick a favorite..."/"Manage favorites..." prompt, so
					// selecting it does nothing. After the modal dialog closes, the selection is
					// reset to the prompt, which allows the same favorite to be picked again.
					if (e.getStateChange() == ItemEvent.SELECTED && favoritesComboBox.getSelectedIndex() != 0) {
			    		getFunctionsPanel().updateFunctions(codeAssist.getDataProvider());
			    		getFunctionsPanel().set((Completable) favoritesComboBox.getSelectedItem());
			    		getFunctionsDialog().pack();
			    		getFunctionsDialog().setLocationRelativeTo(null);
			    		// The dialog is modal when it has a Frame or Dialog owner, in which case
			    		// this call blocks until the dialog closes.
			    		getFunctionsDialog().setVisible(true);
			    		
			    		favoritesComboBox.setSelectedIndex(0);
			        }					
				}
			});
    	}
		return favoritesComboBox;
	}
    
    /**
     * Returns the validation label.
     * @return The validation label.
     */
	private JLabel getValidationResultLabel() {
		if (validationResultLabel == null) {   
			validationResultLabel = new JLabel() {
				private static final long serialVersionUID = -604645898511661544L;

				@Override
				protected void paintComponent(Graphics g) {
					// Painting uses a copy of the Graphics object so that the antialias hint and
					// colour do not leak into super.paintComponent. The copy is disposed before
					// super paints the icon and text.
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setColor(this.getBackground());
					// Width and height are reduced by 1 so the outline stays inside the bounds. 15
					// is the arc diameter of the rounded corners.
					g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
					g2.setColor(Color.GRAY);
					g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
					g2.dispose();
					super.paintComponent(g);
				}
			};
			validationResultLabel.setIcon(iconMap.get("error"));
			validationResultLabel.setText(ERROR_MESSAGE);
			// The label starts in the error state. Validation runs 500 ms after the last edit
			// because each document change restarts the timer, which then stops itself after one
			// check.
			final Timer timer = new Timer(500, new ActionListener(){
            	public synchronized void actionPerformed(ActionEvent e) {
            		final Timer tmr = (Timer)e.getSource();
            		Thread thread = new Thread(new Runnable(){
						public void run() {
							boolean valid = true;
		                	try {
								Evaluator evaluator = new Evaluator();
								// Any Throwable from compiling counts as invalid, which makes the
								// error label visible. Compiling empty text follows whatever rule
								// Evaluator applies.
								evaluator.compile(codeAssist.getTextPane().getText());
		                	} catch (Throwable e1){
		                		valid = false;
		                		return;
							} finally{
		                		validationResultLabel.setVisible(!valid);		            			
		                		tmr.stop();
		            		}
						}}
            				);
            		// run() executes on the calling thread, which is the timer's event dispatch
            		// thread. No separate thread is started, so the label update happens on the
            		// EDT.
            		thread.run();
            	}
            });
			getTextPane().getDocument().addDocumentListener(new DocumentListener() {				
				private void handleChanges(DocumentEvent e){
					timer.restart();	
				}
				public void changedUpdate(DocumentEvent e) {
					handleChanges(e);
				}
				public void insertUpdate(DocumentEvent e) {
					handleChanges((e));			
				}				
				public void removeUpdate(DocumentEvent e) {
					handleChanges(e);				
				}
			});
			// The timer is started once so that the initial prefix is validated even before any
			// edit.
			timer.start();
		}	
		return validationResultLabel;
	}

    /**
     * Returns the panel for the favorites.
     * @return The panel.
     */
    private FavoritesManagerPanel getFavoritesPanel() {
    	if(favoritesPanel == null){
    		favoritesPanel = new FavoritesManagerPanel(favoritesHelper, ACCEPT_FAVORITES_ACTION, CANCEL_FAVORITES_ACTION);
    	}
		return favoritesPanel;
	}

    /**
     * Returns the panel for the functions.
     * @return The panel.
     */
    private FunctionSelectorPanel getFunctionsPanel() {
    	if(functionsPanel == null){
    		functionsPanel = new FunctionSelectorPanel(favoritesHelper, ACCEPT_FUNCTION_ACTION, CANCEL_FUNCTION_ACTION);
    	}
		return functionsPanel;
	}

    /**
     * Returns the panel for the macros.
     * @return The panel.
     */
	private MacroManagerPanel getMacrosPanel() {
    	if(macrosPanel == null){
    		macrosPanel = new MacroManagerPanel(macrosHelper, ACCEPT_MACROS_ACTION, CANCEL_MACROS_ACTION);
    	}
		return macrosPanel;
	}
	
	/**
	 * Returns the dialog for the macros.
	 * @return The dialog.
	 */
    private JDialog getMacrosDialog() {
    	if(macrosDialog == null){
    		Component ancestor = SwingUtilities.getWindowAncestor(codeAssist.getTextPane());
    		if (ancestor instanceof Frame) {
    			// A JDialog with an owner is modal and stays above that window. Without a Frame or
    			// Dialog ancestor, the dialog is ownerless and not modal.
    			macrosDialog = new JDialog((Frame) ancestor, true);
    		} else if(ancestor instanceof Dialog){
    			macrosDialog = new JDialog((Dialog) ancestor, true);
    		} else {
    			macrosDialog = new JDialog();
    		}
    		macrosDialog.setTitle(MACROS_DIALOG_TITLE);
    		macrosDialog.setContentPane(getMacrosPanel());
    	}
		return macrosDialog;
	}
	
    /**
     * Returns the dialog for the favorites.
     * @return The dialog.
     */
    private JDialog getFavoritesDialog() {
    	if(favoritesDialog == null){
    		Component ancestor = SwingUtilities.getWindowAncestor(codeAssist.getTextPane());
    		if (ancestor instanceof Frame) {
    			favoritesDialog = new JDialog((Frame) ancestor, true);
    		} else if(ancestor instanceof Dialog){
    			favoritesDialog = new JDialog((Dialog) ancestor, true);
    		} else {
    			favoritesDialog = new JDialog();
    		}
    		favoritesDialog.setTitle(FAVORITES_DIALOG_TITLE);
    		favoritesDialog.setContentPane(getFavoritesPanel());
    	}
		return favoritesDialog;
	}

    /**
     * Returns the dialog for the functions.
     * @return The dialog.
     */
	private JDialog getFunctionsDialog() {
    	if(functionsDialog == null){
    		Component ancestor = SwingUtilities.getWindowAncestor(codeAssist.getTextPane());
    		if (ancestor instanceof Frame) {
    			functionsDialog = new JDialog((Frame) ancestor, true);
    		} else if(ancestor instanceof Dialog){
    			functionsDialog = new JDialog((Dialog) ancestor, true);
    		} else {
    			functionsDialog = new JDialog();
    		}
    		functionsDialog.setTitle(FUNCTIONS_DIALOG_TITLE);
    		functionsDialog.setContentPane(getFunctionsPanel());
    	}
		return functionsDialog;
	}
	
	/**
	 * Atualize macros on the CodeAssist instance.
	 */
	private void updateMacrosCompletion() {
		// The removals are collected first and applied afterwards, because removing items while
		// iterating the provider would disturb the iterator.
		List<Completable> macroList = new ArrayList<Completable>();
        
        for(Iterator<Completable> it = codeAssist.getDataProvider().getItemIterator();it.hasNext();){
        	Completable item  = it.next();
        	// Only user-defined items of type UserDefinedCompletable are treated as macros. Other
        	// completables are kept.
        	if(item.getType() == Completable.CompletableType.USER_DEFINED) {
        		if(item instanceof UserDefinedCompletable) {
        			macroList.add(item);
        		}
        	}
        }
        for (Completable completable : macroList) {
			codeAssist.getDataProvider().removeItem(completable);
		}
        
        // Completions are re-added from the shared in-memory list, so callers must load the file
        // first, as updateAllMacros does.
        for (Iterator<Completable> it = macrosHelper.getMacros().iterator();it.hasNext();) {
        	codeAssist.getDataProvider().addItem(it.next());
        }
	}
	
    /**
     * Updates the ComboBox.
     */
    private void updateFavoritesCombo(){
        List<Completable> list = favoritesHelper.getFavorites();
        
        ((DefaultComboBoxModel)getFavoritesComboBox().getModel()).removeAllElements();
        // Slot 0 always holds a prompt string, with the favorites following it. The item listener
        // relies on this layout by ignoring index 0.
        if(list.size() == 0){
            getFavoritesComboBox().addItem("Manage favorites...");
        }else{
            getFavoritesComboBox().addItem("Pick a favorite...");
            for(Iterator<Completable> it = list.iterator();it.hasNext();){
            	getFavoritesComboBox().addItem(it.next());
            }
        }
    }
    
    /**
     * Shows the Manage Favorites dialog.
     */
    public void showManageFavoritesDialog(){
		getFavoritesPanel().updateFunctions(codeAssist.getDataProvider());
		getFavoritesPanel().updateFavorites();
		// The favorites dialog uses a fixed 600x500 size, whereas the other dialogs are packed.
		getFavoritesDialog().setSize(600, 500);
		getFavoritesDialog().setLocationRelativeTo(null);
		getFavoritesDialog().setVisible(true);
    }
    
    /**
     * Shows the Manage Macros dialog.
     */
    public void showManageMacrosDialog(){
    	getMacrosPanel().updateMacros();
    	getMacrosDialog().pack();
    	getMacrosDialog().setLocationRelativeTo(null);
    	getMacrosDialog().setVisible(true);
    }
    
    /**
     * Shows the Insert Function dialog.
     */
    public void showInsertFunctionDialog(){
		getFunctionsPanel().updateFunctions(codeAssist.getDataProvider());
		getFunctionsPanel().reset();
		getFunctionsDialog().pack();
		getFunctionsDialog().setLocationRelativeTo(null);
		getFunctionsDialog().setVisible(true);
    }
    
    /**
     * Displays the Macro manager dialog with the selected text from the CodeAssist component.
     */
    public void saveAsMacro() {
    	getMacrosPanel().updateMacros();
    	getMacrosPanel().saveAsMacro(codeAssist.getTextPane().getSelectedText());
    	getMacrosDialog().pack();
    	getMacrosDialog().setLocationRelativeTo(null);
    	getMacrosDialog().setVisible(true);
    }
    
    /**
     * Inserts the text to the current cursor position of the CodeAssist component.
     * @param text Text to display.
     */
    public void insertText(String text){
        JTextPane textPane = codeAssist.getTextPane();
        // Any selection is replaced: it is removed first, and the caret then sits where the
        // selection began.
        if(textPane.getSelectionEnd() - textPane.getSelectionStart() > 0){
            try {
                textPane.getDocument().remove(textPane.getSelectionStart(), textPane.getSelectionEnd() - textPane.getSelectionStart());
            } catch (BadLocationException e1) {}
        }
        StringBuffer buffer = new StringBuffer();
        
        // A space is added before the text when the preceding character is not whitespace, and
        // after it when the following character is not whitespace. For example, inserting "b" with
        // the caret between "a" and "c" produces "a b c".
        if ((textPane.getCaretPosition() > 0) && !Character.isWhitespace(textPane.getText().charAt(textPane.getCaretPosition()-1))) {
            buffer.append(" ");
        }
        buffer.append(text);
        if((textPane.getCaretPosition() < textPane.getText().length()) && !Character.isWhitespace(textPane.getText().charAt(textPane.getCaretPosition()))){
            buffer.append(" ");
        }
        try {
            textPane.getDocument().insertString(textPane.getCaretPosition(), buffer.toString(), null);
        } catch (BadLocationException e1) {}
    }

    private static class ToolBarActionConfigurer implements ActionConfigurer{

        private CodeAssistFactory instance = null;

        public ToolBarActionConfigurer(CodeAssistFactory instance){
            this.instance = instance;
        }
        
        /**
         * Puts the codeAssistInstance to the Action containing it. The CodeAssistInstance contains the AbstractCodeAssistComponent where the textpane connected to the instance exists.
         */
        public void configure(Action action) {
            if(action instanceof CodeAssistAction){
                action.putValue(PROPERTY_KEY_FACTORY_INSTANCE, this.instance);
            }
        }

        public void configure(ActionFactory factory) {
            Action act[] = factory.createActions();
            for(int i = 0; i < act.length;i++){
                configure(act[i]);
            }
        }        
    }
}

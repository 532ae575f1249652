/*
 * Shows one tab per reactant of the reaction chosen earlier, each tab holding a reactant panel, as
 * a page of the Alchemist wizard. enterPage rebuilds the tabs only when the selected reaction
 * object changes, and it seeds each panel's file-dialog folder from the stored last-used
 * directory. leavePage collects each panel's reactant path into state arrays and saves the first
 * panel's folder persistently. isCorrect first gives all panels one shared folder, then requires
 * at least one tab and requires each page-typed tab to pass its own check.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

/**
 * Page for Alchemist to select reactants for reaction.
 */
public class ReactorReactantSelector extends AlchemistPage implements PropertyChangeListener {

	/**
	 * State key under which leavePage stores the real reactant paths, one per tab.
	 */
	public final static String PROPERTY_KEY_REACTANT_FILENAME_ARRAY = "ReactorReactantSelector_ReactantFilenameArray";
	/**
	 * Same layout as the path array, but built-in reactants appear as a fixed marker instead of a
	 * path.
	 */
	public final static String PROPERTY_KEY_REACTANT_VISIBLE_FILENAME_ARRAY = "ReactionReactantSelector_ReactantVisibleFilenameArray";
	/**
	 * Written with setPersistentProperty, unlike the two array keys.
	 */
	public final static String PROPERTY_KEY_LAST_USED_DIR = "ReactorReactantSelector_LastUsedDir";

	private static final long serialVersionUID = -6786187131297334424L;
	
	private JTabbedPane tbdPane = null;
	private RxnMolecule reaction = null;
	/**
	 * Folder shared across panels by setDialogPaths; the empty string means no folder has been
	 * chosen yet.
	 */
	private String path = "";

	public ReactorReactantSelector() {
		super();
		initialize();
	}

	private void initialize() {
		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(259, 238));
		this.add(getTbdPane(), BorderLayout.CENTER);
	}

	@Override
	public boolean isCorrect() {
		boolean result = false;
		setDialogPaths();
		// No tabs means false, so a reaction with zero reactants never passes.
		if (tbdPane.getComponentCount()>0){
			result=true;
			for (int i=0;i<tbdPane.getComponentCount();i++){
				if (tbdPane.getComponent(i) instanceof  AlchemistPage ){
					// The loop keeps going after a failure, so every panel's isCorrect is still
					// called.
					if (!((AlchemistPage)tbdPane.getComponent(i)).isCorrect())
						result=false;	
				}
			}			
		}else result = false;
		return result;
	}
	
	/**
	 * First pass picks the first panel whose non-empty folder differs from the shared one, e.g.
	 * shared "/a" with panels "/a", "/b", "/c" becomes "/b". Second pass copies the shared folder
	 * to each differing panel, and is skipped while it is empty.
	 */
	private void setDialogPaths() {
		for (int i=0;i<tbdPane.getComponentCount();i++){
			if (tbdPane.getComponent(i) instanceof  AlchemistPage ){
				if (!((ReactorReactantPanel)tbdPane.getComponent(i)).getOpenDialogPath().equalsIgnoreCase("")){
					if (!path.equalsIgnoreCase(((ReactorReactantPanel)tbdPane.getComponent(i)).getOpenDialogPath())){
						path = ((ReactorReactantPanel)tbdPane.getComponent(i)).getOpenDialogPath();
						break;
					}
				}
			}
		}		
		for (int i=0;i<tbdPane.getComponentCount();i++){
			if (tbdPane.getComponent(i) instanceof  AlchemistPage ){
				if ((!((ReactorReactantPanel)tbdPane.getComponent(i)).getOpenDialogPath().equalsIgnoreCase(path)) && (!path.equalsIgnoreCase(""))){
					((ReactorReactantPanel)tbdPane.getComponent(i)).setOpenDialogPath(path);
					
				}
			}
		}		
	}

	private void setTabs() {
		while (tbdPane.getTabCount() > 0)
			tbdPane.removeTabAt(0);

		// Stays 0 when there is no reaction or it is not a reaction, which leaves the pane empty.
		int cnt = 0;
		if (reaction != null && reaction.isReaction())
			cnt = reaction.getReactantCount();

		for (int i = 0; i < cnt; i++) {
			// Each panel gets the first listener on this page's notifier, so at least one must be
			// registered before tabs are built.
			AlchemistPage pane = new ReactorReactantPanel(
					getNotifier().getPropertyChangeListeners()[0],
					reaction,
					i);
			// Routes panel events, such as the enable flag, to propertyChange.
			pane.getNotifier().addPropertyChangeListener(this);
			// Titles are 1-based: index 0 gives "Reactant 1".
			tbdPane.addTab("Reactant " + (i+1), pane);
		}
		
		tbdPane.validate();
	}

	/**
	 * This method initializes tbdPane	
	 * 	
	 * @return javax.swing.JTabbedPane	
	 */
	private JTabbedPane getTbdPane() {
		if (tbdPane == null) {
			tbdPane = new JTabbedPane();
		}
		return tbdPane;
	}

	@Override
	public void enterPage(AlchemistState state) {
		RxnMolecule currentReaction = RxnMolecule.getReaction((Molecule)state.getProperty(ReactorInputPanel.PROPERTY_KEY_SELECTED_REACTION));

		// Compared by identity, so re-entering with the same reaction object keeps the panels and
		// their selections.
		if (reaction != currentReaction){
			reaction = currentReaction;
			setTabs();
			for (int i=0; i < reaction.getReactantCount();i++){
				((ReactorReactantPanel)tbdPane.getComponent(i)).setOpenDialogPath((String)state.getProperty(PROPERTY_KEY_LAST_USED_DIR));
			}
		}

		// Runs on every entry and pairs with closeViewer in leavePage.
		for (int i=0; i < reaction.getReactantCount();i++){
			((ReactorReactantPanel)tbdPane.getComponent(i)).initViewer();
		}
		
	}

	@Override
	public void leavePage(AlchemistState state) {
		String[] reactantPaths = new String[reaction.getReactantCount()];
		String[] visiblePaths = new String[reaction.getReactantCount()];
		for (int i=0; i<reactantPaths.length;i++){
			reactantPaths[i] = ((ReactorReactantPanel)tbdPane.getComponent(i)).getReactantPath();
			if (((ReactorReactantPanel)tbdPane.getComponent(i)).isBuiltInReactant()){
				// Only the visible array gets the marker; reactantPaths keeps the panel's own
				// path.
				visiblePaths[i] = "BUILT-IN";
			}else{
				visiblePaths[i] = reactantPaths[i];
			}
			((ReactorReactantPanel)tbdPane.getComponent(i)).closeViewer();
		}
		state.setProperty(PROPERTY_KEY_REACTANT_FILENAME_ARRAY, reactantPaths);
		state.setProperty(PROPERTY_KEY_REACTANT_VISIBLE_FILENAME_ARRAY, visiblePaths);
		// Saves just the first panel's folder, which setDialogPaths keeps in line with the others.
		if (tbdPane.getComponentCount()>0){
			state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR,((ReactorReactantPanel)tbdPane.getComponent(0)).getOpenDialogPath());
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Matched case-insensitively; the new value must be a Boolean.
		if(evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")){
			boolean isEnabled = ((Boolean)evt.getNewValue()).booleanValue();
			tbdPane.setEnabled(isEnabled);	
		}
	}
}

/*
 * Swing editor for a Clean2DElement. Three radio buttons pick the partial, full or template-based
 * clean type, and a vertical molecule list with add, edit, remove and import buttons manages the
 * element's template molecules. Each radio click writes the type to the element, and updateActions
 * then enables the template actions only in template mode, with edit and remove also needing a
 * selected entry. Each template action first registers templateListener, which, on the element's
 * list-change event, unregisters itself, relays out the molecule view and refreshes the actions.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean2DElement;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLinearMoleculeView;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Clean2DElementEditor extends AbstractConfigElementEditor {
    
    private AlchemistLinearMoleculeView moleculeView = null;

    /**
     * This stays null if creation in initialize fails, which makes the import action return at
     * once.
     */
    AlchemistFileChooser fileChooser = null;
    private JRadioButton partialRadio = null;	
    private JRadioButton fullRadio = null;	
    private JRadioButton templateRadio = null;
    private ButtonGroup radioButtonGroup = null;
    private JButton addTemplateButton = null;	private JButton editTemplateButton = null;
    private JButton removeTemplateButton = null;	private JButton importTemplateButton = null;
    
    
	private Action ADD_TEMPLATE_ACTION = new AbstractAction() {					
									   private static final long serialVersionUID = 3334683589101360417L;
									   
									   @Override
									   public void actionPerformed(ActionEvent e) {
										   // The listener is registered just before the change so
										   // the view is relaid out once the element reports the
										   // new list.
										   element.addPropertyChangeListener("TemplateMoleculeListChanged", templateListener);
										   ((Clean2DElement)element).addTemplateMolecule();
									   }
	};
	
	
	private Action EDIT_TEMPLATE_ACTION = new AbstractAction() {					
								   private static final long serialVersionUID = 6160498074771294902L;
								   
								   @Override
								   public void actionPerformed(ActionEvent e) {
									   element.addPropertyChangeListener("TemplateMoleculeListChanged", templateListener);
									   ((Clean2DElement)element).editTemplateMolecule(getMoleculeView().getSelectedIndex());									   
								   }
	};
			
	
	
	private Action REMOVE_TEMPLATE_ACTION = new AbstractAction() {					
								   private static final long serialVersionUID = -7691730729275539743L;
								   
								   @Override
								   public void actionPerformed(ActionEvent e) {
									   element.addPropertyChangeListener("TemplateMoleculeListChanged", templateListener);
									   ((Clean2DElement)element).removeTemplateMolecule(getMoleculeView().getSelectedIndex());			
									   // This clears the selection, since the removed entry's
									   // index no longer identifies a template.
									   getMoleculeView().setSelectedIndex(-1);
								   }
	};
	
	
	private Action IMPORT_TEMPLATE_ACTION = new AbstractAction() {				
	   private static final long serialVersionUID = 1183287970518202572L;
	   
	   @Override
	   public void actionPerformed(ActionEvent event) {
		   
		   // Returns without importing when the chooser was never created or the user cancels the
		   // dialog.
		   if (fileChooser == null || fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) { return; }
		   MolImporter molImp = null;
		try {
			molImp = new MolImporter(fileChooser.getSelectedFile().getAbsolutePath());
			
		
		   
		   MDocument doc = molImp.nextDoc();
		   // Reads documents one by one until nextDoc returns null, adding the primary molecule of
		   // each. The listener is re-registered for each molecule because it removes itself after
		   // each change event. Any exception stops the loop and prints a stack trace; molecules
		   // added before it are not removed here.
		   while (doc != null) {
			   element.addPropertyChangeListener("TemplateMoleculeListChanged", templateListener);
	    	   ((Clean2DElement)element).addTemplateMolecule(doc.getPrimaryMolecule());
	    	   doc = molImp.nextDoc();
		   }
		   
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			try {
				// Failures on close are swallowed so they cannot escape the action handler.
				molImp.close();
			} catch (Exception ignore) {}
		}
	}};
	
	
	private Action SELECT_OPTION = new AbstractAction() {
	   private static final long serialVersionUID = 3334683589101360417L;

	   @Override
		public void actionPerformed(ActionEvent e) {
			if(getPartialRadio().isSelected()) {
				((Clean2DElement) (Clean2DElementEditor.this.element)).setType("Partial");
			}
			else if(getFullRadio().isSelected()) {
				((Clean2DElement) (Clean2DElementEditor.this.element)).setType("Full");
			}
			else {
				((Clean2DElement) (Clean2DElementEditor.this.element)).setType("TemplateBased");
			}
			// The actions and the molecule view follow the template radio, so leaving template
			// mode disables all four template actions and the list.
			updateActions();
			getMoleculeView().setEnabled(getTemplateRadio().isSelected());
		}
	};		
	
	
	
	
	/**
	 * One-shot listener: it acts only on events from this editor's element and removes itself
	 * before refreshing, so each registration handles a single list change.
	 */
	private PropertyChangeListener templateListener = new PropertyChangeListener() {
		
														@Override
														public void propertyChange(PropertyChangeEvent e) {
															if (e.getSource() == element) {
																element.removePropertyChangeListener("TemplateMoleculeListChanged", templateListener);
																getMoleculeView().redoLayout();
																updateActions();
																getMainPanel().requestFocus();//refresh
															}
														}
	};
	
	
    @Override
	protected void initialize() {
        super.initialize();
        
        try {
    	   fileChooser = new AlchemistFileChooser();
    	   fileChooser.addDefaultOpenFileFilters();
    	   fileChooser.setMultiSelectionEnabled(false);
        } catch(Exception e){}
        
        // Matching ignores case, and any type other than partial or full selects template mode.
        // setSelected fires no action event, so the element's type is not rewritten here.
        if(((Clean2DElement)element).getType().equalsIgnoreCase("Partial")) {getPartialRadio().setSelected(true);}
        else if(((Clean2DElement)element).getType().equalsIgnoreCase("Full")) { getFullRadio().setSelected(true); }
        else { getTemplateRadio().setSelected(true); }
        // The view must exist before updateActions runs, because updateActions reads the
        // moleculeView field directly rather than through getMoleculeView.
        getMoleculeView().setMoleculeList(((Clean2DElement)element).getTemplateMoleculeList());
        updateActions();
        
        // The view's enabled state is applied on a later event-dispatch pass, after the current
        // initialization has returned.
        SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										getMoleculeView().setEnabled(getTemplateRadio().isSelected());
									}});
        
    }
	
	
		  

	@Override
    protected void addComponents(){
		
		// Icons go on the actions rather than the buttons, so each button built from an action
		// picks up its image.
		ADD_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/addmolecule.gif"));
		EDIT_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/editmolecule.gif"));
		REMOVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/removemolecule.gif"));
		IMPORT_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/importreaction.gif"));
	        
		CellConstraints cc = new CellConstraints();
		
		//init radio button group
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(getPartialRadio());
		radioButtonGroup.add(getFullRadio());
		radioButtonGroup.add(getTemplateRadio());
		
		//add components
		mainPanel.add(getTitle("Specify 2D Clean options"), cc.xyw(2, 2, 5));
		mainPanel.add(getPartialRadio(), cc.xyw(2, 4, 5));
		mainPanel.add(getFullRadio(), cc.xyw(2, 6, 5));
		mainPanel.add(getTemplateRadio(), cc.xy(2, 8));
		
		mainPanel.add(getMoleculeView(), cc.xywh(4, 9, 1, 8));
		mainPanel.add(getAddTemplateButton(), cc.xy(6, 10));
		mainPanel.add(getEditTemplateButton(), cc.xy(6, 12));
		mainPanel.add(getRemoveTemplateButton(), cc.xy(6, 14));
		mainPanel.add(getImportTemplateButton(), cc.xy(6, 16));
		
		
		this.getMoleculeView().addComponentListener(new ComponentListener() {
		
													@Override
													public void componentShown(ComponentEvent e) { }
		
													@Override
													public void componentResized(ComponentEvent e) {
														// The relayout runs after the current resize event
														// has been handled.
														SwingUtilities.invokeLater(new Runnable() {
																						@Override
																						public void run() {
																							getMoleculeView().redoLayout();
																						}});
													}
		
													@Override
													public void componentMoved(ComponentEvent e) { }
		
													@Override
													public void componentHidden(ComponentEvent e) { }});
    }
	
	
	@Override
    protected LayoutManager getMainLayout(){
        // Seven columns: gaps in 1, 3, 5 and 7, radios in 2, a growing list column in 4 and
        // buttons in 6. Seventeen rows alternate gaps and content. Row 16, the last content row,
        // grows, so extra height goes to the list spanning rows 9 to 16.
        return new FormLayout(
                    "4dlu, pref, 2dlu, pref:grow, 2dlu, pref, 4dlu",
                    "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, top:default, 2dlu, top:default, 2dlu, top:default, 2dlu, top:default:grow, 4dlu");
    }		
	
	
	private AlchemistLinearMoleculeView getMoleculeView(){
		if (moleculeView == null) {
			moleculeView = new AlchemistLinearMoleculeView(AlchemistLinearMoleculeView.VERTICAL);
			
			moleculeView.setShowArrows(false);
			moleculeView.setSelectable(true);
			moleculeView.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
			
			// Edit and remove follow the selection once it settles, and adjusting events are
			// skipped. This listener does not check template mode; updateActions does.
			moleculeView.addListSelectionListener(new ListSelectionListener() {
											@Override
											public void valueChanged(ListSelectionEvent e) {
												if (!e.getValueIsAdjusting()) {
													EDIT_TEMPLATE_ACTION.setEnabled(moleculeView.getSelectedIndex()!=-1);
													REMOVE_TEMPLATE_ACTION.setEnabled(moleculeView.getSelectedIndex()!=-1);
												}
											}
				});
		}
		return moleculeView;
	}
	
	
	private JRadioButton getPartialRadio() {
		if(partialRadio == null){
			partialRadio = new JRadioButton(SELECT_OPTION);
			partialRadio.setText("Partial, preserve original atom coordinates wherever possible.");
		}
		return partialRadio;
	}
	
	private JRadioButton getFullRadio() {
		if(fullRadio == null){
			fullRadio = new JRadioButton(SELECT_OPTION);
			fullRadio.setText("Full, calculate all atom coordinates");
		}
		return fullRadio;
	}
	
	private JRadioButton getTemplateRadio() {
		if(templateRadio == null){
			templateRadio = new JRadioButton(SELECT_OPTION);
			templateRadio.setText("Template based");
		}
		return templateRadio;
	}
	
	
	private JButton getAddTemplateButton() {
		if(addTemplateButton == null){
			addTemplateButton = new JButton(ADD_TEMPLATE_ACTION);
			// The actions carry no name, so these buttons show only their icon within 23 by 23
			// pixels.
			addTemplateButton.setPreferredSize(new Dimension(23, 23));
		}
		return addTemplateButton;
	}
	
	
	
	private JButton getEditTemplateButton() {
		if(editTemplateButton == null){
			editTemplateButton = new JButton(EDIT_TEMPLATE_ACTION);
			editTemplateButton.setPreferredSize(new Dimension(23, 23));
		}
		return editTemplateButton;
	}
	
	
	private JButton getRemoveTemplateButton() {
		if(removeTemplateButton == null){
			removeTemplateButton = new JButton(REMOVE_TEMPLATE_ACTION);		
		   	removeTemplateButton.setPreferredSize(new Dimension(23, 23));
		}
		return removeTemplateButton;
	}
	
	
	private JButton getImportTemplateButton() {
		if(importTemplateButton == null){
			importTemplateButton = new JButton(IMPORT_TEMPLATE_ACTION);
			importTemplateButton.setPreferredSize(new Dimension(23, 23));
		}
		return importTemplateButton;
	}
	
	
	/**
	 * Add and import need only template mode; edit and remove also need a selected entry, where -1
	 * means none.
	 */
	private void updateActions() {
		ADD_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected());
		EDIT_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected() && moleculeView.getSelectedIndex()!=-1);
		REMOVE_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected() && moleculeView.getSelectedIndex()!=-1);
		IMPORT_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected());
	}
 	
}

/*
 * Swing editor for an AromatizeElement that offers three mutually exclusive radio buttons:
 * general, basic and loose. initialize selects the button that matches the element's current type,
 * treating any value other than "basic" or "loose" as general. Each click runs one shared action
 * that reads which button is selected and writes the matching type string back to the element. The
 * buttons are created lazily by their getters, so initialize and addComponents share the same
 * instances.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class AromatizeElementEditor
    extends AbstractConfigElementEditor
{
    
    
    private JRadioButton basicRadio = null;	private JRadioButton generalRadio = null;	private JRadioButton looseRadio = null;
    private ButtonGroup radioButtonGroup = null;
    
    
	/**
	 * Every radio button uses this one action, so the handler inspects selection state rather than
	 * the event source; any case other than basic or loose falls through to "general".
	 */
	private Action SELECT_OPTION = new AbstractAction(){

        private static final long serialVersionUID = -5664685937296004975L;

        @Override
		public void actionPerformed(ActionEvent e) {
			if(getBasicRadio().isSelected()) {
				((AromatizeElement) (AromatizeElementEditor.this.element)).setType("basic");
			}
			else if(getLooseRadio().isSelected()){
				((AromatizeElement) (AromatizeElementEditor.this.element)).setType("loose");
			}
			else {
				((AromatizeElement) (AromatizeElementEditor.this.element)).setType("general");
			}
		}};
	
    
	@Override
	protected void initialize(){
        super.initialize();
        // The comparison is case-sensitive, so "Basic" would show as general. setSelected fires no
        // action event, so this updates the display without writing back to the element.
        if(((AromatizeElement)element).getType().equals("basic")) {getBasicRadio().setSelected(true);}
        else if(((AromatizeElement)element).getType().equals("loose")) {getLooseRadio().setSelected(true);}
        else { getGeneralRadio().setSelected(true); }
    }
	
	private JRadioButton getBasicRadio() {
		if(basicRadio == null) {
			basicRadio = new JRadioButton(SELECT_OPTION);
			basicRadio.setText("Basic style aromatization");
		}
		return basicRadio;
	}
	
	private JRadioButton getGeneralRadio() {
		if(generalRadio == null) {
			generalRadio = new JRadioButton(SELECT_OPTION);
			generalRadio.setText("General style aromatization");
		}
		return generalRadio;
	}
	
	private JRadioButton getLooseRadio() {
		if(looseRadio == null) {
			looseRadio = new JRadioButton(SELECT_OPTION);
			looseRadio.setText("Loose style aromatization");
		}
		return looseRadio;
	}
	

	@Override
    protected void addComponents(){
	        
		CellConstraints cc = new CellConstraints();
		
		//init radio button group
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(getBasicRadio());
		radioButtonGroup.add(getGeneralRadio());
		radioButtonGroup.add(getLooseRadio());
		
		//add components
		mainPanel.add(getTitle(element.getTooltip()), cc.xy(2, 2));
		mainPanel.add(getGeneralRadio(), cc.xy(2, 4));
		mainPanel.add(getBasicRadio(), cc.xy(2, 6));
		mainPanel.add(getLooseRadio(), cc.xy(2, 8));
    }
	
	
	@Override
    protected LayoutManager getMainLayout(){
        return new FormLayout(
                    "4dlu, fill:default:grow, 4dlu",
                    "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu");
    }		
	

}

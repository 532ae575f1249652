/*
 * Builds a toolbar of icon-only buttons for import, export, clustering, level clustering and the
 * report, plus three toggle buttons for the display modes. All of them are driven by the same
 * Action objects from jklustor.actionHandler that the menu bar uses. A button group keeps one mode
 * toggle selected. update re-reads the mode flags from jklustor, so the toggles follow mode
 * changes made elsewhere.
 */
package beldetia.clustering.gui;

import java.awt.Insets;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 *  Activator buttons for different functions.
 */
public class JKToolBar extends JToolBar {
	private JKlustor jklustor;
    /**
     * Package-private mode toggles. They form one button group, and update keeps their selection
     * in line with jklustor's mode flags.
     */
    JToggleButton mview;
    JToggleButton rtable;
    JToggleButton treetable;
    
    public JKToolBar(JKlustor jk){
        super();
        jklustor=jk;

        JButton open= makeButton(jklustor.actionHandler.importAction);
        
        JButton save= makeButton(jklustor.actionHandler.exportAction);
        
        mview  = makeToggleButton(jklustor.actionHandler.mviewAction);
        // The message view toggle starts selected, matching the menu bar's initial mode item.
        mview.setSelected(true);
        rtable = makeToggleButton(jklustor.actionHandler.rtableAction);
        treetable = makeToggleButton(jklustor.actionHandler.treeTableAction);
        
        JButton recluster= makeButton(jklustor.actionHandler.clusterAction);
        JButton levelCluster= makeButton(jklustor.actionHandler.levelClusteringAction);
        JButton report=     makeButton(jklustor.actionHandler.reportAction);
        
        ButtonGroup bg = new ButtonGroup();
        bg.add(mview);
        bg.add(rtable);
        bg.add(treetable);

        setRollover(true);
        add(open);
        add(save);
        addSeparator();
        add(recluster);
        add(levelCluster);
        add(report);
        addSeparator();
        add(mview);
        add(rtable);
        add(treetable);         
    }
    
    /**
     * Update the STATE of the buttons.
     */
    public void update(){
        // XOR is true only when the button and the mode flag disagree, so setSelected is called
        // only for a real change. For example, with the button on and isMViewMode false, the
        // button is turned off.
        if (mview.isSelected() ^ jklustor.isMViewMode()){
            mview.setSelected(jklustor.isMViewMode());
        }
        if (treetable.isSelected() ^ jklustor.isTreeTableMode()){
            treetable.setSelected(jklustor.isTreeTableMode());
        }
        if (rtable.isSelected() ^ jklustor.isRGroupMode()){
            rtable.setSelected(jklustor.isRGroupMode());
        }
    }

    /**
     * Creates a button with action as its listener.
     * 
     * @param	action	the action used in the button
     * @return  a button
     */    
    protected JButton makeButton(Action action) {
		// Setting the action copies its text and icon onto the button. Clearing the text
		// afterwards leaves an icon-only button, and the zero margin keeps it compact.
		JButton button = new JButton();
		button.setAction(action);
		button.setMargin(new Insets(0,0,0,0));
		button.setText(null);
		return button;
    }//makeButton
    
    /**
     * Creates a toggle button with action as its listener.
     * 
     * @param	action	the action used in the button
     * @return  a toggle button
     */    
    protected JToggleButton makeToggleButton(Action action) {
        JToggleButton button = new JToggleButton();
        button.setAction(action);
        button.setMargin(new Insets(0,0,0,0));
        button.setText(null);
        return button;
    }//makeToggleButton
    
	protected JToggleButton makeToggleButton(String imageName, String actionCommand, String toolTipText, String altText) {
		JToggleButton button = new JToggleButton();
 		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);
        
		// The image is looked up relative to this class's package. When it is not found, the
		// button shows altText instead of an icon, and only buttons that do get an icon receive
		// the one-pixel margin.
		URL imgURL = JKToolBar.class.getResource(imageName);
		if (imgURL != null) {
			button.setIcon(new ImageIcon(imgURL));
			button.setMargin(new Insets(1,1,1,1));        
		} else {
			button.setText(altText);
		}//if		
		
		return button;
    }//makeToggleButton

    /**
     * Same resource lookup and text fallback as the toggle variant above, but it produces a plain
     * button.
     */
    protected JButton makeButton(String imageName, String actionCommand, String toolTipText, String altText) {
		JButton button = new JButton();
 		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);
        
		URL imgURL = JKToolBar.class.getResource(imageName);
		if (imgURL != null) {
			button.setIcon(new ImageIcon(imgURL));
			button.setMargin(new Insets(1,1,1,1));        
		} else {
			button.setText(altText);
		}//if		
		
		return button;
    }//makeButton

}//JKToolBar

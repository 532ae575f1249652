/*
 * Supplies toolbar spin boxes labelled as a generation count and keeps their shared value in the
 * action's own value map under ACTION_ID. Each getToolBarItem call builds a new box, and any box's
 * change is written to the map and copied to every box made so far.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.utils.AlchemistSpinBox;
import beldetia.alchemist.utils.menu.AlchemistAction;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class SpinBatchCalcAction extends AbstractAction implements AlchemistAction, ComponentProvider.ToolBarItemProvider {
    
    private static final long serialVersionUID = -1128919429433214113L;

    public static final String ACTION_ID = "spinBatchCalc";
    
    /**
     * Every box returned by getToolBarItem is kept here so a change in one reaches all of them;
     * boxes are never removed.
     */
    private ArrayList<AlchemistSpinBox> spinList = new ArrayList<AlchemistSpinBox>();

    /* (non-Javadoc)
     * @see beldetia.marvin.uif.action.ComponentProvider.ToolBarItemProvider#getToolBarItem()
     */
    public JComponent getToolBarItem() {
        
        final AlchemistSpinBox box = new AlchemistSpinBox(2, 1, 10);
        box.setToolTipText("Number Of Generations");
        box.setIncToolTipText("Increase");
        box.setDecToolTipText("Decrease");
        // Stores the starting count as an Integer under ACTION_ID in the action's value map.
        this.putValue(ACTION_ID, new Integer(2));
        box.setMaximumSize(box.getPreferredSize());
        // keeps the stored generation count and all spin boxes in sync
        box.addPropertyChangeListener("AlchemistSpinBox_Value", new PropertyChangeListener() {            
            public void propertyChange(PropertyChangeEvent evt) {
                // The event's new value must be an Integer, otherwise the cast throws
                // ClassCastException.
                SpinBatchCalcAction.this.putValue(ACTION_ID, (Integer)evt.getNewValue());
                // The loop also sets the value on the box that fired the event.
                for (int i = 0; i < spinList.size(); i++) {
                    spinList.get(i).setValue((Integer)evt.getNewValue()); 
                }
            }
        });
        spinList.add(box);        
        return box;
    }
    
    public void actionPerformed(ActionEvent e) {}

}

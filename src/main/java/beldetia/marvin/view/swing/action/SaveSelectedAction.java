/*
 * An action registered under the "saveSelected" key and labelled from the resource bundle under
 * the same key. Each activation is forwarded to the view panel's save-selected routine.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action to save selected molecules in the table.
 */
public class SaveSelectedAction extends MAction {
    /**
     * The panel that performs the save. It is set once by the constructor.
     */
    private ViewPanel viewPanel;

    public SaveSelectedAction(ResourceBundle rc, ViewPanel panel) {
        super("saveSelected", rc.getString("saveSelected"));
        viewPanel = panel;
    }

    protected void doAction(ActionEvent ev) {
        viewPanel.doSaveSelected();
    }
}

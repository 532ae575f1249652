package beldetia.marvin.view.swing;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.action.SaveSelectedAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The actions of the viewer panel: editing a structure, animation, printing
 * and saving.
 */
public class ViewActions {

    public static final ResourceBundle RESOURCES =
        ViewPanel.getResourceBundle(ViewActions.class.getName());

    private final MAction editStructure;
    private final MAction animPlay;
    private final MAction animRewind;
    private final MAction animQuantSpin;
    private final ToggleButtonAction dragToSpin;
    private final MAction printAll;
    private final MAction printVisible;
    private final MAction printCell;
    private final MAction saveAll;
    private final MAction saveSelected;

    public ViewActions(final ViewPanel panel) {
        editStructure = new MAction("editStructure", RESOURCES.getString("editStructure")) {
            protected void doAction(ActionEvent ev) {
                panel.doMsketch();
            }
        };
        animPlay = new MAction("startrot", RESOURCES.getString("animPlay")) {
            protected void doAction(ActionEvent ev) {
                panel.doStartrot("startrot".equals(getActionCommand()));
            }
        };
        animRewind = new MAction("rewind", RESOURCES.getString("animRewind")) {
            protected void doAction(ActionEvent ev) {
                panel.doRewind();
            }
        };
        animQuantSpin = new MAction("quantSpin", RESOURCES.getString("animQuantSpin")) {
            protected void doAction(ActionEvent ev) {
                panel.doQuantSpin();
            }
        };
        dragToSpin = new ToggleButtonAction("dragToSpin", RESOURCES.getString("dragToSpin")) {
            protected void doAction(ActionEvent ev) {
                panel.doSetDragToSpin(isSelected());
            }
        };
        printAll = new MAction("printAll", RESOURCES.getString("printAll")) {
            protected void doAction(ActionEvent ev) {
                panel.doPrintAll();
            }
        };
        printVisible = new MAction("printVisible", RESOURCES.getString("printVisible")) {
            protected void doAction(ActionEvent ev) {
                panel.doPrintVisible();
            }
        };
        printCell = new MAction("printCell", RESOURCES.getString("printCell")) {
            protected void doAction(ActionEvent ev) {
                panel.doPrintCell();
            }
        };
        saveAll = new MAction("saveAll", RESOURCES.getString("saveAll")) {
            protected void doAction(ActionEvent ev) {
                panel.doSaveAll();
            }
        };
        saveSelected = new SaveSelectedAction(RESOURCES, panel);
    }

    public MAction getEditStructure() {
        return editStructure;
    }

    public MAction getAnimPlay() {
        return animPlay;
    }

    public MAction getAnimRewind() {
        return animRewind;
    }

    public MAction getAnimQuantSpin() {
        return animQuantSpin;
    }

    public ToggleButtonAction getDragToSpin() {
        return dragToSpin;
    }

    public MAction getPrintAll() {
        return printAll;
    }

    public MAction getPrintVisible() {
        return printVisible;
    }

    public MAction getPrintCell() {
        return printCell;
    }

    public MAction getSaveAll() {
        return saveAll;
    }

    public MAction getSaveSelected() {
        return saveSelected;
    }
}

package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * A help menu action of a molecule panel; which one is told by its index
 * (0 contents, 1 quick help, 2 licenses, 3 about, 4 about the Java VM).
 */
public class HelpAction extends MAction {
    private static final long serialVersionUID = 1L;

    private static final String[] CMDS = {
        "helpContents", "helpQuick", "licenses", "about", "aboutJVM"
    };

    private final MolPanel molPanel;
    private final int which;

    public HelpAction(ResourceBundle rb, MolPanel molPanel, int which) {
        super(CMDS[which], rb.getString(CMDS[which]));
        this.molPanel = molPanel;
        this.which = which;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        molPanel.doHelp(which);
    }
}

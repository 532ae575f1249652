/*
 * Status bar for a view frame that places the inherited pages panel with GridBagLayout and
 * refreshes from the canvas's current document.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class ViewFrameStatusBar extends CommonStatusBar {

    private static final long serialVersionUID = -1446485354473544523L;

    private ViewCanvas viewCanvas;

    /**
     * Puts the pages panel at the west of cell (0,0) with a 10 px right inset.
     */
    public ViewFrameStatusBar(PagesActions pagesActions, ViewCanvas canvas) {
        super(pagesActions);

        viewCanvas = canvas;

        final GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.right = 10;
        gbc.anchor = GridBagConstraints.WEST;
        gbl.setConstraints(add(pagesPanel), gbc);
    }

    /**
     * Passes the canvas's current document to the inherited update, then validates so the layout
     * is recomputed.
     */
    void update() {
        update(viewCanvas.getDocument());
        validate();
    }

    @Override
    public void relayout(boolean addPagesItems) {
        // Removes every child and installs a fresh layout; with addPagesItems false the bar is
        // left empty.
        GridBagLayout l = new GridBagLayout();
        removeAll();
        setLayout(l);

        GridBagConstraints gbc = new GridBagConstraints();
        if (addPagesItems) {
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets.right = 10;
            gbc.anchor = GridBagConstraints.WEST;
            l.setConstraints(add(pagesPanel), gbc);
        }
    }

}

package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.MolEditor;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

/**
 *
 * A status bar of the StructureDraw. Its layout depends on the type of
 * the sketch. (With pagination layout or not).
 */
public class SketchStatusBar extends CommonStatusBar implements MouseListener {

    private static final long serialVersionUID = -1446485354473544523L;

    private SketchPanel sketchPanel;
    private JLabel modifiedLabel;
    public DimButton dimButton;

    public SketchStatusBar(SketchPanel skpan) {
        // The pages panel comes from the superclass and is built from the pages actions, so it
        // exists before this constructor adds it.
        super(skpan.getCommonActions().getPagesActions());

        sketchPanel = skpan;
        FlowLayout fl = new FlowLayout(FlowLayout.LEADING);
        // A zero vertical gap makes the bar slightly shorter and leaves more room for the sketch.
        fl.setVgap(0); //if it is 0 than we have a tiny bit smaller status bar (to see a little bit more on the screen)
        setLayout(fl);

        //dimensions (2D or 3D) button
        dimButton = new DimButton(skpan.getCleanDim());
        add(dimButton);
        // The bar listens to the button itself, so a click changes the dimension in mouseReleased
        // and returns focus in mouseClicked.
        dimButton.addMouseListener(this);

        modifiedLabel = new JLabel("");
        final Font f = dimButton.getFont();
        // Uses the button's font family and size but plain style, so the modified marker matches
        // the button text without bold.
        final Font font = new Font(f.getName(), Font.PLAIN, f.getSize());
        modifiedLabel.setFont(font);
        add(modifiedLabel);

        add(pagesPanel);
    }

    /**
     * Restores the state of this bar from the editor.
     */
    void update() {
        final MolEditor med = sketchPanel.getEditor();
        final boolean modified = med.isModified();
        // An asterisk marks unsaved changes, and an empty text hides the marker.
        modifiedLabel.setText(modified ? " * " : "");
        dimButton.setDim(sketchPanel.getCleanDim());
        update(med.getDocument());
        validate();
    }

    /**
     * Depending on whether this is a paginating template sketch or normal (ordinary) sketch, we
     * have a document-count-panel in the statusBar, or not.
     * @param isPaginated is the sketch paginated?
     */
    @Override
    public void relayout(boolean isPaginated) {
        // Rebuilds the bar from scratch so repeated calls never add a component twice; only the
        // pages panel depends on the flag.
        removeAll();

        add(dimButton);
        add(modifiedLabel);
        if (isPaginated) {
            add(pagesPanel);
        }
    }

    void setDim(int dim) {
        dimButton.setDim(dim);
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
    }

    @Override
    public void mouseExited(MouseEvent ev) {
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
        sketchPanel.changeFocus2Canvas();
    }
    
    @Override
    public void mousePressed(MouseEvent ev) {
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        // A disabled bar ignores clicks on the dimension button, so the sketch dimension is not
        // changed while the sketch is inactive.
        if (!isEnabled()) {
            return;
        }
        Object target = ev.getSource();
        if (target == dimButton) {
            sketchPanel.changeDim();
        }
    }

    //Inactive components sign the sketch inactivity.
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Component[] comps;

        comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            comps[i].setEnabled(enabled);
        }
        // The pages panel's children are set separately, because disabling a container in Swing
        // does not disable its children.
        comps = pagesPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            comps[i].setEnabled(enabled);
        }
    }

}

package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.File;

/**
 * MSketchPane is a molecule sketcher component: the editing canvas with its
 * menus and toolbars, for use in other programs.
 */
public class MSketchPane extends MarvinPane {

    private static final long serialVersionUID = 1L;

    static {
        readResources(MSketchPane.class, "MSketchPane.properties");
    }

    /**
     * Constructs an empty sketcher.
     */
    public MSketchPane() {
        this(null);
    }

    /**
     * Constructs an empty sketcher with settings.
     * @param settings the user settings, or {@code null}
     */
    public MSketchPane(UserSettings settings) {
        super(settings);
        // The sketch panel puts its menu bar on this root pane; this pane passes its property
        // changes on to its own listeners.
        init(molPanel = new SketchPanel(null, 2, -1, this, settings));
        molPanel.addPropertyChangeListener(this);
    }

    private SketchPanel getSketchPanel() {
        return (SketchPanel)molPanel;
    }

    /**
     * The edited molecule.
     * @return the molecule
     */
    public Molecule getMol() {
        return getSketchPanel().getMol();
    }

    /**
     * The edited molecule in a file format.
     * @param fmt the format, e.g. "mrv", "mol", "smiles"
     * @return the molecule as text
     */
    public String getMol(String fmt) {
        Molecule m = getMol();
        return m == null ? null : m.toFormat(fmt);
    }

    /**
     * Sets the molecule to edit (a copy of it).
     * @param m the molecule, or {@code null} for an empty one
     */
    public void setMol(Molecule m) {
        getSketchPanel().setMol(m, true);
    }

    /**
     * Loads the molecule to edit from a string (a molecule in any format, a
     * file name or a URL).
     * @param s the string
     */
    public void setMol(String s) {
        getSketchPanel().setMol(s, null);
    }

    /**
     * Loads the molecule to edit from a file.
     * @param f the file
     * @param opts import options, or {@code null}
     */
    public void setMol(File f, String opts) {
        getSketchPanel().setMol(f, opts);
    }

    /**
     * Sets the document to edit (a copy of it).
     * @param doc the document
     */
    public void setDocument(MDocument doc) {
        getSketchPanel().setMol(doc.getPrimaryMolecule(), true);
    }

    /**
     * Tells whether the loaded molecule was changed in the sketcher.
     * @return {@code true} if modified
     */
    public boolean isLoadedMolModified() {
        return getSketchPanel().getEditor().isModified();
    }

    /**
     * Sets whether closing asks the user to save a changed molecule.
     * @param b {@code true} to ask
     */
    public void setConfirmExit(boolean b) {
        getSketchPanel().setConfirmExit(b);
    }

    public void setAutoScale(boolean b) {
        molPanel.setAutoScale(b);
    }

    public void setValenceErrorVisible(boolean v) {
        molPanel.setValenceErrorVisible(v);
    }

    public void setReactionErrorVisible(boolean v) {
        molPanel.setReactionErrorVisible(v);
    }

    public double getScale() {
        return getSketchPanel().getScale();
    }

    public void setScale(double m) {
        getSketchPanel().setScale(m);
    }

    public double getStickdst() {
        return getSketchPanel().getStickdst();
    }

    public void setStickdst(double d) {
        getSketchPanel().setStickdst(d);
    }

    public double getMergedst() {
        return getSketchPanel().getMergedst();
    }

    public void setMergedst(double d) {
        getSketchPanel().setMergedst(d);
    }

    public int getUndo() {
        return getSketchPanel().getUndo();
    }

    public void setUndo(int d) {
        getSketchPanel().setUndo(d);
    }

    public boolean getReactionSupport() {
        return getSketchPanel().getReactionSupport();
    }

    public void setReactionSupport(boolean v) {
        getSketchPanel().setReactionSupport(v);
    }

    public void doPaste() {
        getSketchPanel().doPaste();
    }
}

package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;

/**
 * Dialog listing the generic atoms and groups (any atom, halogen, alkyl, aryl, ...) as buttons
 * laid out by {@link GenericsBoxedLayout}: a button puts the sketcher into the mode drawing that
 * generic atom, made by {@link GenericsActionFactory}.
 */
public class GenericGroupsDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;

    public GenericGroupsDialog(Frame owner, SketchPanel panel) {
        super(owner);
        this.panel = panel;
        setTitle("Generics");
    }

    public GenericGroupsDialog(Dialog owner, SketchPanel panel) {
        super(owner);
        this.panel = panel;
        setTitle("Generics");
    }

    protected JComponent buildContentPanel() {
        return new GenericsBoxedLayout().createPanel(new GenericsActionFactory(panel));
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }
}

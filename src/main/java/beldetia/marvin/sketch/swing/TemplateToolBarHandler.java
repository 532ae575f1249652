package beldetia.marvin.sketch.swing;

import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Keeps the template groups shown on the template tool bar: one row of small
 * template buttons per group, each group shown or hidden separately.
 */
class TemplateToolBarHandler extends TemplateSetHandler {
    private static final long serialVersionUID = 1L;

    /** The size of a template button on the tool bar. */
    static final Dimension REQ_SIZE = new Dimension(28, 28);
    static final Dimension PAINT_SIZE = new Dimension(22, 22);

    private final JToolBar toolBar = new JToolBar();

    /** Slot i holds the panel of group i, or null while the group is not loaded. */
    private final Vector groupPanels = new Vector();

    /** Slot i holds whether group i is set visible (Boolean), or null if never set. */
    final Vector templateVisible = new Vector();

    /** Slot i holds whether the templates of group i are editable (Boolean), or null. */
    private final Vector editable = new Vector();

    TemplateToolBarHandler(SketchPanel skpan) {
        super(skpan);
        toolBar.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
    }

    protected boolean appearInToolbar() {
        return true;
    }

    private static void ensureSize(Vector v, int idx) {
        while (v.size() <= idx) {
            v.add(null);
        }
    }

    private JPanel getGroupPanel(int group) {
        return group >= 0 && group < groupPanels.size() ? (JPanel)groupPanels.get(group) : null;
    }

    JToolBar getTemplateToolBar() {
        return toolBar;
    }

    public boolean isLoaded(int group) {
        return getGroupPanel(group) != null;
    }

    void setEditable(int group, boolean ed) {
        ensureSize(editable, group);
        editable.set(group, Boolean.valueOf(ed));
    }

    boolean isEditable(int group) {
        return group >= 0 && group < editable.size()
            && Boolean.TRUE.equals(editable.get(group));
    }

    void setVisible(int group, boolean visible) {
        if (group < 0) {
            return;
        }
        ensureSize(templateVisible, group);
        templateVisible.set(group, Boolean.valueOf(visible));
        JPanel panel = getGroupPanel(group);
        if (panel != null) {
            panel.setVisible(visible);
            toolBar.revalidate();
            toolBar.repaint();
        }
    }

    boolean isVisible(int group) {
        return group >= 0 && group < templateVisible.size()
            && Boolean.TRUE.equals(templateVisible.get(group));
    }

    boolean templateChanged(Container p) {
        return p == toolBar || groupPanels.contains(p);
    }

    TemplateButton[] getMoleculeSet(int group, Container p) {
        JPanel panel = getGroupPanel(group);
        if (panel == null) {
            return new TemplateButton[0];
        }
        TemplateButton[] btns = new TemplateButton[panel.getComponentCount()];
        for (int i = 0; i < btns.length; i++) {
            btns[i] = (TemplateButton)panel.getComponent(i);
        }
        return btns;
    }

    void removeTemplate(TemplateButton btn) {
        JPanel panel = getGroupPanel(btn.getGroup());
        if (panel != null) {
            panel.remove(btn);
            toolBar.revalidate();
        }
    }

    void updateTemplateGroup(final int group, final TemplateButton[] newbtns,
                             final Vector sketchButtons) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TemplateButton[] btns = new TemplateButton[newbtns.length];
                for (int i = 0; i < newbtns.length; i++) {
                    btns[i] = createTemplateButton(newbtns[i].getMol(), newbtns[i].isEditable(),
                                                   group, newbtns[i].getFont());
                }
                setGroupButtons(group, btns, sketchButtons);
            }
        });
    }

    /**
     * Reports the new templates of a group to the property listeners, as the
     * {@code "tmpls<group>"} property.
     */
    void notifyTemplateChanged(int group, TemplateButton[] tbs, PropertyChangeSupport listeners) {
        Molecule[] mols = new Molecule[tbs.length];
        for (int i = 0; i < tbs.length; i++) {
            mols[i] = tbs[i].getMol();
        }
        listeners.firePropertyChange("tmpls" + group, null, mols);
    }

    void addToMyTemplates(TemplateButton tb, int group) {
        JPanel panel = getGroupPanel(group);
        if (panel == null) {
            panel = createGroupPanel(group);
        }
        panel.add(tb);
        toolBar.revalidate();
        toolBar.repaint();
    }

    void templateLoadingFinished(Molecule[] mols, final int group, Font btfont,
                                 final Vector sketchButtons) {
        if (mols == null) {
            return;
        }
        final TemplateButton[] btns = createTemplateButtons(mols, isEditable(group), group, btfont);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setGroupButtons(group, btns, sketchButtons);
            }
        });
    }

    private JPanel createGroupPanel(int group) {
        ensureSize(groupPanels, group);
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        panel.setVisible(isVisible(group));
        groupPanels.set(group, panel);
        // Groups keep their order on the tool bar.
        int pos = 0;
        for (int i = 0; i < group; i++) {
            if (getGroupPanel(i) != null) {
                pos++;
            }
        }
        toolBar.add(panel, pos);
        return panel;
    }

    private void setGroupButtons(int group, TemplateButton[] btns, Vector sketchButtons) {
        JPanel panel = getGroupPanel(group);
        if (panel == null) {
            panel = createGroupPanel(group);
        }
        for (int i = panel.getComponentCount() - 1; i >= 0; i--) {
            Component c = panel.getComponent(i);
            c.removeMouseListener(sketchPanel);
            sketchButtons.removeElement(c);
        }
        panel.removeAll();
        for (int i = 0; i < btns.length; i++) {
            panel.add(btns[i]);
            if (!sketchButtons.contains(btns[i])) {
                sketchButtons.addElement(btns[i]);
            }
        }
        toolBar.revalidate();
        toolBar.repaint();
    }

    protected TemplateButton[] createTemplateButtons(Molecule[] mols, boolean ed, int group,
                                                     Font btfont) {
        TemplateButton[] btns = new TemplateButton[mols.length];
        for (int i = 0; i < mols.length; i++) {
            btns[i] = createTemplateButton(mols[i], ed, group, btfont);
        }
        return btns;
    }

    TemplateButton createTemplateButton(Molecule mol, boolean ed, int group, Font btfont) {
        Molecule m = fixMolecule(mol);
        TemplateButton btn = createTemplateButton(m, createTemplatePainter(m), ed, group, btfont);
        btn.setReqSize(REQ_SIZE);
        if (!isLinear(m)) {
            btn.getPainter().setScale(Math.round(btn.getPainter().maxScale(PAINT_SIZE)));
        }
        return btn;
    }
}

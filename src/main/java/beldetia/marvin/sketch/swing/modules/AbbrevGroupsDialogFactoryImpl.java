package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.AbbrevGroupsDialog;
import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Implementation of {@link DialogFactory} for the dialog listing the abbreviated groups: the
 * chosen group is put into the sketcher by {@link SketchPanel#selectAbbrevGroup(String)}.
 */
public class AbbrevGroupsDialogFactoryImpl implements DialogFactory {

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public void showDialog() {
        ((AbstractDialog) createDialog()).open();
    }

    public Object createDialog() {
        Window parent = SwingUtilities.getWindowAncestor(panel);
        if (parent instanceof Frame) {
            return new Dlg((Frame) parent, panel);
        }
        return new Dlg((Dialog) parent, panel);
    }

    private static class Dlg extends AbstractDialog implements AbbrevGroupsDialog {

        private static final long serialVersionUID = 1L;

        private final SketchPanel panel;
        private final JList list = new JList();

        Dlg(Frame owner, SketchPanel panel) {
            super(owner);
            this.panel = panel;
            init();
        }

        Dlg(Dialog owner, SketchPanel panel) {
            super(owner);
            this.panel = panel;
            init();
        }

        private void init() {
            setTitle(SketchPanel.getResourceBundle(SketchPanel.class.getName())
                    .getString("abbrevGroupsTitle"));
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                        doOk();
                    }
                }
            });
        }

        public void setNames(String[] names) {
            list.setListData(names != null ? names : new String[0]);
        }

        protected JComponent buildContentPanel() {
            JScrollPane sp = new JScrollPane(list);
            sp.setPreferredSize(new Dimension(200, 300));
            return sp;
        }

        protected JComponent buildButtonBar() {
            return buildOKCancelButtonBar();
        }

        public void apply() {
            Object name = list.getSelectedValue();
            if (name != null) {
                panel.selectAbbrevGroup((String) name);
            }
        }
    }
}

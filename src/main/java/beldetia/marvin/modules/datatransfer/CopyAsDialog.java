/*
 * Shows a single-choice list of formats and records the chosen one. The list is built in
 * buildContentPanel, which preselects the default format when it is in the list and otherwise the
 * first entry. apply copies the selection into defaultFormat. The callback entry point exposes
 * opening, the stored format and the cancel state to callers that work through CallbackIface.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CopyAsDialog extends AbstractDialog implements CallbackIface {
    
    public static final long serialVersionUID = 1L;

    private static final String TITLE_KEY = "copyasdialog.title";
    private static final String LISTLABEL_KEY = "copyasdialog.listlabel";
    
    private ResourceBundle bundle;
    private List<String> formats;
    private String defaultFormat;
    private JList selectorList;
    
    public CopyAsDialog(Dialog parent, List<String> formats, String defFormat) {
        super(parent);
        init(formats, defFormat);
    }

    public CopyAsDialog(Frame parent, List<String> formats, String defFormat) {
        super(parent);
        init(formats, defFormat);
    }
    
    /**
     * Only stores the arguments and loads the title; components are created later, so selectorList
     * stays null until buildContentPanel runs.
     */
    private void init(List<String> formats, String defFormat) {
        bundle = MolPanel.getResourceBundle(CopyAsDialog.class.getName());
        setTitle(bundle.getString(TITLE_KEY));
        this.formats = formats;
        this.defaultFormat = defFormat;
    }
    
    private void initComponents() {
        selectorList = new JList(new Vector<String>(formats));
        selectorList.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // setSelectedValue leaves the selection unchanged when the default is not in the list, and
        // the next check covers that case.
        if (defaultFormat != null) {
            selectorList.setSelectedValue(defaultFormat, true);
        }
        // Example: formats [mol, smiles] with default sdf select nothing above, so index 0, mol,
        // is chosen; an empty list keeps the selection at -1.
        if (selectorList.getSelectedIndex() == -1 && selectorList.getModel().getSize() > 0) {
            selectorList.setSelectedIndex(0);
        }
    }
    
    private void initEventHandling() {
        SelectionHandler handler = new SelectionHandler();
        selectorList.addListSelectionListener(handler);
    }
    
    private void updateView() {
        if (selectorList.getSelectedIndex() != -1) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());
        }
    }
    
    @Override
    protected JComponent buildButtonBar() {
        JButton ok = new JButton(getOKAction());
        JButton cancel = new JButton(getCancelAction());
        // Making OK the default button lets Enter confirm the dialog.
        getRootPane().setDefaultButton(ok);
        return ButtonBarFactory.buildRightAlignedBar(ok, cancel);
    }

    @Override
    protected JComponent buildContentPanel() {
        // Components must exist before the layout below adds them. The handler is attached after
        // the initial selection, so that selection fires no handler.
        initComponents();
        initEventHandling();
        JPanel result = new JPanel();
        result.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 0, 0);
        JLabel listLabel = new JLabel(bundle.getString(LISTLABEL_KEY));
        result.add(listLabel, gbc);
        gbc.gridy = 1;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        result.add(new JScrollPane(selectorList), gbc);
        // Scrolls the preselected entry into view when the default sits below the visible part of
        // the list.
        updateView();
        return result;
    }

    @Override
    public void apply() {
        // defaultFormat is what the getFormat callback reports. Before apply runs it still holds
        // the constructor argument, and it becomes null if nothing is selected.
        defaultFormat = getSelectedFormat();
    }
    
    public String getSelectedFormat() {
        if (selectorList.getSelectedIndex() != -1) {
            return (String)selectorList.getSelectedValue();
        }
        else {
            return null;
        }
    }
    
    private class SelectionHandler implements ListSelectionListener, ItemListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Skipping adjusting events means the view scrolls only once the user finishes a drag
            // selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateView();
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            updateView();
        }
        
    }

    @Override
    public Object callback(String method, Object arg) {
        if (method.equals("open")) {
            open();
        }
        else if (method.equals("getFormat")) {
            return defaultFormat;
        }
        else if (method.equals("canceled")) {
            // The cancel state is returned as the string true or false, not as a Boolean.
            return Boolean.toString(canceled());
        }
        // Unknown method names, and open, return null.
        return null;
    }

}

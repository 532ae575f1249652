/*
 * Lets the user choose the file format for an import: either the format already recognized for the
 * input or any import-capable format picked from a sorted list. The constructor gathers the
 * formats, the resource bundle and the import action, and the components are created and laid out
 * only when buildContentPanel runs. SelectionHandler calls updateView on each radio or list
 * change, so the import action is enabled only while getSelectedFormat yields a format. On OK,
 * apply passes the chosen format to the owning frame's doImport.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ImportDialog extends AbstractDialog {
    private static final String IMPORT_AS_KEY = "importdialog.importAs";
    private static final String IMPORT_DEFAULT = "importdialog.importDefault";
    private static final String TITLE_KEY = "importdialog.title";
    private static final String IMPORT_KEY = "importdialog.import";
    private static final String IMPORT_MODE = "importdialog.importMode";
    private Action importAction;
    private JRadioButton importRecognizedButton;
    private JRadioButton importAsButton;
    private JList selectorList;
    private ResourceBundle bundle;
    private EditMolfileFrame parent;
    private MFileFormat defaultFormat;
    private MFileFormat recognizedFormat;
    /**
     * Sorted by description, and entry i is row i of selectorList, because the list is built from
     * this same list; getSelectedFormat depends on that match.
     */
    private List importFormats;


    public ImportDialog(Dialog dialog,
                        EditMolfileFrame parent,
                        MFileFormat recognizedFormat,
                        MFileFormat defaultFormat) {
        super(dialog);
        this.parent = parent;
        this.defaultFormat = defaultFormat;
        this.recognizedFormat = recognizedFormat;
        // Formats are gathered here because initComponents later fills the list from them.
        importFormats = getImportFormats();
        bundle = MolPanel.getResourceBundle(ImportDialog.class.getName());
        setTitle(bundle.getString(TITLE_KEY));
        // The action exists before the content panel is built, because updateView enables or
        // disables it from inside initComponents.
        importAction = new ImportAction(bundle.getString(IMPORT_KEY));
    }


    private void doImport(final MFileFormat format) {
        Thread thread = new Thread(new Runnable() {
                                       public void run() {
                                           parent.doImport(format);
                                       }
                                   }
        );
        thread.run();
    }


    /**
     * Returns the recognized format when that radio is on, the list's selected entry when "import
     * as" is on and a row is selected, and otherwise null, which keeps the import action disabled.
     */
    private MFileFormat getSelectedFormat() {
        if (importRecognizedButton.isSelected()) {
            return recognizedFormat;
        }
        if (importAsButton.isSelected() && selectorList.getSelectedIndex() != -1) {
            return
                (MFileFormat)importFormats.get(selectorList.getSelectedIndex());
        }
        return null;
    }


    private List getImportFormats() {
        Map formatMap = new HashMap();
        // Formats are keyed by description, so two formats with the same description collapse to
        // one, and the later one in the array replaces the earlier.
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, MFileFormat.F_IMPORT, MFileFormat.F_IMPORT);
        for (int i=0; i<formats.length; i++) {
            formatMap.put(formats[i].getDescription(), formats[i]);
        }
        List result = new ArrayList(formatMap.values());
        // FormatComparator orders the formats by description under the default locale's collation
        // rules.
        Collections.sort(result, new FormatComparator());
        return result;
    }

   
    /**
     * Returns the descriptions in importFormats order, which keeps each list row aligned with its
     * format.
     */
    private String[] collectFormatNames() {
        List result = new ArrayList(importFormats.size());
        for (Iterator it=importFormats.iterator(); it.hasNext();) {
            MFileFormat format = (MFileFormat)it.next();
            result.add(format.getDescription());
        }
        return (String[])result.toArray(new String[result.size()]);
    }


    private void initComponents() {
        selectorList = new JList(collectFormatNames());
        selectorList.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Passing true scrolls the list to the default format; if its description is not in the
        // list, nothing is selected and the next check falls back to the first row.
        if (defaultFormat != null) {
            selectorList.setSelectedValue(defaultFormat.getDescription(), true);
        }
        // On an empty list no row is selected, so getSelectedFormat returns null in "import as"
        // mode.
        if (selectorList.getSelectedIndex() == -1 && selectorList.getModel().getSize() > 0) {
            selectorList.setSelectedIndex(0);
        }
        // The recognized format's description, or the not-recognized text when there is none, is
        // filled into the bundle's pattern for the first radio label.
        importRecognizedButton = new JRadioButton(MessageFormat.format(
                bundle.getString(IMPORT_DEFAULT), new Object[] {getRecognizedFormatDescriptor()}));
        importAsButton = new JRadioButton(bundle.getString(IMPORT_AS_KEY));
        ButtonGroup group = new ButtonGroup();
        group.add(importRecognizedButton);
        group.add(importAsButton);
        // With no recognized format the "import as" option starts selected, and updateView also
        // disables the recognized option.
        if (recognizedFormat != null) {
            importRecognizedButton.setSelected(true);
        } else {
            importAsButton.setSelected(true);
        }
        updateView();
    }


    private void initEventHandling() {
        // One handler listens to the list and to both radios, and each event leads to a single
        // updateView.
        SelectionHandler handler = new SelectionHandler();
        selectorList.addListSelectionListener(handler);
        importAsButton.addItemListener(handler);
        importRecognizedButton.addItemListener(handler);
    }


    /**
     * Keeps the enabled states in step with the selection: the list is usable only in "import as"
     * mode, and the selected row is scrolled into view.
     */
    private void updateView() {
        importRecognizedButton.setEnabled(recognizedFormat != null);
        selectorList.setEnabled(importAsButton.isSelected());
        importAction.setEnabled(getSelectedFormat() != null);
        if (selectorList.getSelectedIndex() != -1) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());
        }
    }


    private String getRecognizedFormatDescriptor() {
        return recognizedFormat != null ? recognizedFormat.getDescription() :
            bundle.getString("importdialog.formatNotRecognized");
    }


    protected Action getOKAction() {
        return importAction;
    }


    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }


    protected JComponent buildContentPanel() {
        // initComponents must run before initEventHandling, which attaches listeners to the
        // components it creates.
        initComponents();
        initEventHandling();
        JPanel result = new JPanel();
        result.setLayout(new GridBagLayout());
        result.setBorder(BorderFactory.createTitledBorder(bundle.getString(IMPORT_MODE)));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 0, 0);
        result.add(importRecognizedButton, gbc);
        // Each row below the first gets 5 pixels of top space; the list's scroll pane is also
        // indented 20 pixels under its radio and stretched both ways.
        gbc.insets = new Insets(5, 0, 0, 0);
        gbc.gridy = 1;
        result.add(importAsButton, gbc);
        gbc.gridy = 2;
        gbc.insets = new Insets(5, 20, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        result.add(new JScrollPane(selectorList), gbc);
        updateView();
        return result;
    }


    public void apply() {
        doImport(getSelectedFormat());
    }


    private class ImportAction extends AbstractAction {
        public ImportAction(String name) {
            super(name);
        }


        public void actionPerformed(ActionEvent e) {
            ImportDialog.this.doOk();
        }
    }


    private class SelectionHandler implements ListSelectionListener, ItemListener {
        public void valueChanged(ListSelectionEvent e) {
            // Events sent while the selection is still being dragged are skipped, so the view
            // updates once the selection settles.
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateView();
        }


        public void itemStateChanged(ItemEvent e) {
            updateView();
        }
    }


    private class FormatComparator implements Comparator {
        private Collator collator = Collator.getInstance();

        private FormatComparator() {
            // PRIMARY strength compares base letters only, so descriptions that differ just in
            // case or accents, such as "abc" and "ABC", compare as equal.
            collator.setStrength(Collator.PRIMARY);
        }

        public int compare(Object o1, Object o2) {
            MFileFormat f1 = (MFileFormat)o1;
            MFileFormat f2 = (MFileFormat)o2;
            return collator.compare(f1.getDescription(), f2.getDescription());
        }
    }
}

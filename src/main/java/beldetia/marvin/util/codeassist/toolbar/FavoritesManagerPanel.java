/*
 * A Swing panel for editing favorites with two lists: the left shows available completion items
 * through a filtered model, narrowed by the category combo and excluding anything already in the
 * favorites list, and the right shows the favorites. The Add and Remove actions update both the
 * CodeAssistFavoritesHelper and the favorites list model, then re-run the filter so that a moved
 * item appears in only one list. Selecting an item in either list clears the other list's
 * selection, shows the item's full description below and enables only the matching action.
 * updateFunctions has to run before updateFavorites, because favorites are looked up among the
 * loaded available items. The caller supplies the accept and cancel behaviour as actions.
 */
package beldetia.marvin.util.codeassist.toolbar;

import beldetia.marvin.util.codeassist.CodeAssistDataProvider;
import beldetia.marvin.util.codeassist.Completable;
import beldetia.marvin.util.codeassist.CompletableDisplayHelper;
import beldetia.marvin.util.codeassist.CompletionItemCellRenderer;
import beldetia.marvin.util.codeassist.DefaultCompletable;
import beldetia.marvin.util.codeassist.UserDefinedCompletable;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * FavoritesManager window for the toolbar of the chemical terminal.
 */
public class FavoritesManagerPanel extends JPanel {

    private static final long serialVersionUID = -6944466646372603931L;
    
    /**
     * Painted in the favorites list when it is empty; each segment between newlines is drawn as
     * one centred line.
     */
    private static final String EMPTY_FAVORITES = "You have no favorites selected.\nYou can select functions from"
            + "\nthe list on the left to your\nfavorites for recent usage.";
    private static final String EMPTY_AVAILABLES = "There is no function matches"
            + "\nthe filters. Select another category,"
            + "\nor choose All functions.";
    
    private static final String ALL_FUNCTIONS = "All functions";
    private static final String USER_DEFINED = "User-defined";
    
    /**
     * One renderer instance is shared by both lists.
     */
    private static final ListCellRenderer listCellRenderer = new CompletionItemCellRenderer();
    
    private JScrollPane availableScroll = null;
    private JScrollPane favoritesScroll = null;
    private JScrollPane infoScroll = null;

    private JEditorPane infoText = null;
    
    private JList availableList = null;
    private JList favoritesList = null;
    
    private JButton addButton = null;
    private JButton removeButton = null;
    private JComboBox categoryCombo = null;

    private JButton acceptButton = null;
    private JButton cancelButton = null;
    
    private final Action ACCEPT_ACTION;
    private final Action CANCEL_ACTION;
    private final CodeAssistFavoritesHelper helper;
    
    /**
     * Filter for the available list: with All functions selected, it shows everything not yet in
     * favorites. Otherwise a DefaultCompletable must match the category by matchCategory, and a
     * UserDefinedCompletable is shown only under User-defined. Any other completable type stays
     * hidden under a specific category.
     */
    private AbstractFilterListModel listModel = new AbstractFilterListModel() {
        
        private static final long serialVersionUID = -6791893180981140160L;
        
        @Override
        protected boolean filter(Object element) {
            // While the combo has no selection, or for non-Completable elements, every element
            // passes.
            if(getCategoryCombo().getSelectedItem() != null && element instanceof Completable) {
                Completable item = (Completable)element;
                if(getCategoryCombo().getSelectedItem().equals(ALL_FUNCTIONS)) {
                    return !inFavorites(item);
                }
                boolean catMatch = false;
                if(item instanceof DefaultCompletable) {
                    catMatch = ((DefaultCompletable)item).matchCategory((String)getCategoryCombo().getSelectedItem());
                }
                else if(item instanceof UserDefinedCompletable) {
                    catMatch = getCategoryCombo().getSelectedItem().equals(USER_DEFINED);
                }
                return catMatch && !inFavorites(item);
            }
            return true;
        }
    };
    
    /**
     * Stores the item in the helper, then appends it to the favorites model. Re-filtering
     * afterwards drops it from the available view, because the filter excludes items that
     * inFavorites finds.
     */
    private Action ADD_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -2570064417950887690L;
        public void actionPerformed(ActionEvent e) {
            // Does nothing when no available item is selected.
            if(getAvailableList().getSelectedValue() == null) {
                return;
            }
            helper.addToFavorites((Completable)getAvailableList().getSelectedValue());
            ((DefaultListModel)getFavoritesList().getModel()).addElement(getAvailableList().getSelectedValue());
            listModel.filter();
            getAvailableList().repaint();
        }
    };
    
    /**
     * Mirrors Add: the item leaves the helper and the favorites model, and re-filtering brings it
     * back into the available list if it matches the current category.
     */
    private Action REMOVE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 4309802813433705870L;
        public void actionPerformed(ActionEvent e) {
            Object obj = getFavoritesList().getSelectedValue();
            helper.removeFromFavorites((Completable)obj);
            ((DefaultListModel)getFavoritesList().getModel()).removeElement(obj);
            listModel.filter();
            getAvailableList().repaint();
        }
    };
    
    /**
     * Shared by both lists; events with getValueIsAdjusting() true are ignored, so work runs once
     * per finished selection change.
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            if(!e.getValueIsAdjusting()) {
                Object obj = ((JList)e.getSource()).getSelectedValue();
                if(obj != null) {
                    // The other list is cleared before refreshHelp runs. That clear can fire this
                    // listener again with a null value, which blanks the info text, so the
                    // description has to be written afterwards.
                    if(e.getSource() == getFavoritesList()) {
                        getAvailableList().clearSelection();
                    }
                    else {
                        getFavoritesList().clearSelection();
                    }
                    refreshHelp((Completable)obj);
                }
                else {
                    getInfoText().setText("");
                }
                // Enables each action only when its own list has a selection, so Add and Remove
                // follow whichever list was last clicked.
                ADD_ACTION.setEnabled(getAvailableList().getSelectedIndex() != -1);
                REMOVE_ACTION.setEnabled(getFavoritesList().getSelectedIndex() != -1);
            }
        }
    };
    
    public FavoritesManagerPanel(CodeAssistFavoritesHelper helper, Action acceptAction, Action cancelAction) {
        this.helper = helper;
        // The actions must be stored before initialize(), because the Ok and Cancel buttons are
        // built from them there.
        this.ACCEPT_ACTION = acceptAction;
        this.CANCEL_ACTION = cancelAction;
        initialize();
    }
    
    
    /**
     * This method initializes this
     *
     */
    private void initialize() {
        // Form grid: odd columns and rows are spacing gaps, the grow columns take extra width, and
        // column 7 holds the Add and Remove buttons.
        FormLayout layout = new FormLayout(
                "4dlu, pref, 2dlu, pref, fill:pref:grow, 4dlu, fill:pref, 4dlu, fill:pref:grow, pref, 2dlu, pref, 4dlu", 
                "4dlu, pref, 2dlu, pref, 2dlu, pref, fill:pref:grow, 2dlu, pref, 2dlu, fill:pref:grow, 4dlu, pref, 4dlu");
        // Columns 2, 4, 10 and 12 share one width, and rows 7 and 11 grow equally, so the lists
        // and the info pane split extra height.
        layout.setColumnGroups(new int[][] {{2,4,10,12}});
        layout.setRowGroups(new int[][] {{7,11}});
        CellConstraints cc = new CellConstraints();
        this.setLayout(layout);
        // xywh takes column, row, width and height in cells; e.g. the available scroll at (2, 5,
        // 4, 4) spans columns 2 to 5 and rows 5 to 8.
        this.add(new JLabel("Available functions"), cc.xywh(2, 2, 4, 1));
        this.add(new JLabel("Favorites"), cc.xywh(9, 2, 4, 1));
        this.add(new JLabel("Category: "), cc.xy(2, 4));
        this.add(getCategoryCombo(), cc.xywh(4, 4, 2, 1));
        this.add(getAvailableScroll(), cc.xywh(2, 5, 4, 4));
        this.add(getFavoritesScroll(), cc.xywh(9, 4, 4, 6));
        this.add(getAddButton(), cc.xy(7, 4));
        this.add(getRemoveButton(), cc.xy(7, 6));
        this.add(getInfoScroll(), cc.xyw(2, 11, 11));
        this.add(getAcceptButton(), cc.xy(10, 13));
        this.add(getCancelButton(), cc.xy(12, 13));
        this.setMaximumSize(new Dimension(800, 600));
    }


    /**
     * Each getter below builds its component on the first call and caches it in its field, so the
     * panel holds a single instance of each.
     */
    private JScrollPane getAvailableScroll() {
        if(availableScroll == null) {
            availableScroll = new JScrollPane();
            availableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            availableScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            availableScroll.setViewportView(getAvailableList());
        }
        return availableScroll;
    }


    private JScrollPane getFavoritesScroll() {
        if(favoritesScroll == null) {
            favoritesScroll = new JScrollPane();
            favoritesScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            favoritesScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            favoritesScroll.setViewportView(getFavoritesList());
        }
        return favoritesScroll;
    }


    private JList getAvailableList() {
        if(availableList == null) {
            availableList = new JList(listModel) {
                private static final long serialVersionUID = 2096892340979093228L;
                
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // Draws a centred grey hint when no item passes the filter, on top of the
                    // normal empty-list painting.
                    if(availableList.getModel().getSize() == 0) {
                        Graphics2D g2 = (Graphics2D)g.create();
                        g2.setColor(Color.GRAY);
                        String[] text = EMPTY_AVAILABLES.split("\n");
                        // The line pitch is the font line height plus 5 pixels. top centres the
                        // block, e.g. 3 lines at pitch 20 in a 200-pixel list give top = (200 -
                        // 60) / 2 = 70, used as the first baseline.
                        float height = getFontMetrics(getFont()).getLineMetrics(EMPTY_AVAILABLES, g2).getHeight() + 5;
                        float top = (getHeight() - text.length * height)/2;
                        for(int i = 0; i < text.length; ++i) {
                            // Each line is centred on its own by subtracting its pixel width from
                            // the component width and halving.
                            float left = (getWidth() - getFontMetrics(getFont()).stringWidth(text[i])) / 2;
                            g2.drawString(text[i], left, top+i*height);
                        }
                        g2.dispose();
                    }
                }
                
                @Override
                public String getToolTipText(MouseEvent event) {
                    int index = locationToIndex(event.getPoint());
                    if(index > -1) {
                        // The description is wrapped in html tags so Swing renders any markup it
                        // contains in the tooltip.
                        return "<html>" + ((Completable)getModel().getElementAt(index)).getDescription() + "</html>";
                    }
                    return null;
                }
                
            };
            availableList.setCellRenderer(listCellRenderer);
            availableList.addListSelectionListener(listSelectionListener);
            // A prototype cell lets JList size every row from this one sample instead of measuring
            // each element.
            availableList.setPrototypeCellValue(new DefaultCompletable("prototype", Completable.CompletableType.FUNCTION, null, "prototype"));
        }
        return availableList;
    }


    private JList getFavoritesList() {
        if(favoritesList == null) {
            // A plain DefaultListModel that inFavorites scans and the Add and Remove actions edit
            // directly.
            favoritesList = new JList(new DefaultListModel()) {
                private static final long serialVersionUID = 2096892340979093228L;
                
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if(favoritesList.getModel().getSize() == 0) {
                        Graphics2D g2 = (Graphics2D)g.create();
                        g2.setColor(Color.GRAY);
                        String[] text = EMPTY_FAVORITES.split("\n");
                        float height = getFontMetrics(getFont()).getLineMetrics(EMPTY_FAVORITES, g2).getHeight() + 5;
                        float top = (getHeight() - text.length * height)/2;
                        for(int i = 0; i < text.length; ++i) {
                            float left = (getWidth() - getFontMetrics(getFont()).stringWidth(text[i])) / 2;
                            g2.drawString(text[i], left, top+i*height);
                        }
                        g2.dispose();
                    }
                }
                
                @Override
                public String getToolTipText(MouseEvent event) {
                    int index = locationToIndex(event.getPoint());
                    if(index > -1) {
                        return "<html>" + ((Completable)getModel().getElementAt(index)).getDescription() + "</html>";
                    }
                    return null;
                }
                
            };
            favoritesList.setCellRenderer(listCellRenderer);
            favoritesList.addListSelectionListener(listSelectionListener);
        }
        return favoritesList;
    }

    private JButton getAddButton() {
        if(addButton == null) {
            addButton = new JButton(this.ADD_ACTION);
            addButton.setText("Add >");
        }
        return addButton;
    }

    private JButton getRemoveButton() {
        if(removeButton == null) {
            removeButton = new JButton(this.REMOVE_ACTION);
            removeButton.setText("< Remove");
        }
        return removeButton;
    }

    /**
     * Every combo action, including a change of selection, re-runs the available-list filter.
     */
    private JComboBox getCategoryCombo() {
        if(categoryCombo == null) {
            categoryCombo = new JComboBox();
            categoryCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    listModel.filter();
                }
            });
        }
        return categoryCombo;
    }

    private JButton getAcceptButton() {
        if(acceptButton == null) {
            acceptButton = new JButton(ACCEPT_ACTION);
            acceptButton.setText("Ok");
        }
        return acceptButton;
    }

    private JButton getCancelButton() {
        if(cancelButton == null) {
            cancelButton = new JButton(CANCEL_ACTION);
            cancelButton.setText("Cancel");
        }
        return cancelButton;
    }
    
    /**
     * Fills the available functions list.
     * @param provider
     */
    public void updateFunctions(CodeAssistDataProvider provider) {
        // The HashSet drops duplicate items by equals and hashCode, and constants are left out;
        // the remaining items are then sorted by Completable's natural order.
        Set<Completable> tmpSet = new HashSet<Completable>();
        List<Completable> functions = new ArrayList<Completable>();
        // Clearing first makes a reload replace the available items rather than append to them.
        listModel.clear();
        Iterator<Completable> it = provider.getItemIterator();
        while (it.hasNext()) {
            Completable item = it.next();
            if(item.getType() != Completable.CompletableType.CONSTANT) {
                tmpSet.add(item);
            }
        }

        functions.addAll(tmpSet);
        Collections.sort(functions);
        for(Completable item : functions) {
            listModel.addElement(item);
        }
        // Filtering after all the adds hides items that are already in the favorites list.
        listModel.filter();
        List<String> categoryList = new ArrayList<String>();
        Iterator<String> it1 = provider.getCategoryIterator();
        while(it1.hasNext()) {
            categoryList.add(it1.next());
        }
        // The two fixed categories are sorted together with the provider's categories, so their
        // position in the combo follows that sort.
        categoryList.add(USER_DEFINED);
        categoryList.add(ALL_FUNCTIONS);
        Collections.sort(categoryList);
        ((DefaultComboBoxModel)(getCategoryCombo().getModel())).removeAllElements();
        for(int i = 0; i < categoryList.size(); ++i) {
            ((DefaultComboBoxModel)(getCategoryCombo().getModel())).addElement(categoryList.get(i));
        }
    }
    
    /**
     * Linear scan by equals. The filter calls it for each available element, so the cost grows
     * with available items times favorites.
     */
    private boolean inFavorites(Completable item) {
        for(int i = 0; i < getFavoritesList().getModel().getSize(); ++i) {
            if(getFavoritesList().getModel().getElementAt(i).equals(item)) {
                return true;
            }
        }
        return false;
    }
    
    public void updateFavorites() {
        ((DefaultListModel)(getFavoritesList().getModel())).clear();
        // The HashSet removes duplicate favorites, and the list follows the set's iteration order
        // rather than the order in the helper.
        Set<Completable> favorites = new HashSet<Completable>();
        Iterator<Completable> it = helper.getFavorites().iterator();
        while(it.hasNext()) {
            favorites.add(it.next());
        }
        List<Completable> list = new ArrayList<Completable>(favorites);
        Iterator<Completable> it1 = list.iterator();
        while(it1.hasNext()) {
            Completable item = it1.next();
            // Only favorites found among the loaded available items are shown, and the object
            // shown is the available model's own instance. Favorites the provider does not offer
            // stay in the helper but are not listed.
            int index = listModel.getUnfilteredIndexOf(item);
            if(index != -1) {
                ((DefaultListModel)(getFavoritesList().getModel())).addElement(listModel.getUnfilteredElementAt(index));
            }
        }
        // Re-filtering removes the newly listed favorites from the available view.
        listModel.filter();
    }

    private JScrollPane getInfoScroll() {
        if(infoScroll == null) {
            infoScroll = new JScrollPane();
            infoScroll.setViewportView(getInfoText());
        }
        return infoScroll;
    }
    
    private JEditorPane getInfoText() {
        if(infoText == null) {
            infoText = CompletableDisplayHelper.createDescriptionField();
        }
        return infoText;
    }
    
    private void refreshHelp(Completable item) {
        getInfoText().setText(CompletableDisplayHelper.getFullDescription(item));
        // Scrolling back to the top is deferred so it runs after the new text has been processed,
        // so the view starts at the beginning of the description.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getInfoText().scrollRectToVisible(new Rectangle(0, 0));
            }
        });
    }

}

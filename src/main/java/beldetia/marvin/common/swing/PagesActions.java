package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.FirstPageAction;
import beldetia.marvin.common.swing.action.FitPageAction;
import beldetia.marvin.common.swing.action.FitPageHeightAction;
import beldetia.marvin.common.swing.action.FitPageWidthAction;
import beldetia.marvin.common.swing.action.GoToPageAction;
import beldetia.marvin.common.swing.action.GoToPageFromMenuAction;
import beldetia.marvin.common.swing.action.LastPageAction;
import beldetia.marvin.common.swing.action.NextPageAction;
import beldetia.marvin.common.swing.action.PreviousPageAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Groups the page navigation and fit actions. It builds their menu, buttons and page field, with
 * all texts taken from one resource bundle.
 */
public class PagesActions extends Collaction {
    
    private static final ResourceBundle RESOURCES = BasicActions.getResourceBundle(PagesActions.class.getName());

    private MAction fitPageAction;
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction nextPageAction;
    private MAction previousPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;
    private MAction goToPageAction;
    
    /**
     * Every action forwards to the given listener. The fields keep them for the menu and button
     * factories below.
     */
    public PagesActions(Listener listener) {
        add(fitPageAction = new FitPageAction(RESOURCES, listener));
        add(fitPageWidthAction = new FitPageWidthAction(RESOURCES, listener));
        add(fitPageHeightAction = new FitPageHeightAction(RESOURCES, listener));
        add(nextPageAction = new NextPageAction(RESOURCES, listener));
        add(previousPageAction = new PreviousPageAction(RESOURCES, listener));
        add(firstPageAction = new FirstPageAction(RESOURCES, listener));
        add(lastPageAction = new LastPageAction(RESOURCES, listener));
        add(goToPageFromMenuAction = new GoToPageFromMenuAction(RESOURCES, listener));
        add(goToPageAction = new GoToPageAction(RESOURCES, listener));
    }
    
    /**
     * Creates a menu with the page actions' menu items.
     * @return the initialized {@link JMenu}.
     */
    public JMenu createMenu() {
        return createMenu(false);
    }

    /**
     * Creates a menu with the page actions' menu items.
     * The menu items are added differently depending on whether
     * it is a popup menu or not.
     * 
     * @param inPopup true if the menu is used in a popup menu 
     * @return the initialized {@link JMenu}.
     */
    public JMenu createMenu(boolean inPopup) {
        JMenu menu = SwingUtil.createMenu(RESOURCES, "pages", !inPopup);
        // Flags passed to addTo: 44 for a popup menu, 0 for a menu bar. Only this choice differs
        // between the two menus.
        int f = inPopup ? 44 : 0;
        fitPageHeightAction.addTo(menu, f, null);
        fitPageWidthAction.addTo(menu, f, null);
        fitPageAction.addTo(menu, f, null);
        menu.addSeparator();
        nextPageAction.addTo(menu, f, null);
        previousPageAction.addTo(menu, f, null);
        firstPageAction.addTo(menu, f, null);
        lastPageAction.addTo(menu, f, null);
        // goToPageAction is left out of the menu and is wired only to the page text field. The
        // menu gets its own go-to entry.
        goToPageFromMenuAction.addTo(menu, f, null);
        return menu;
    }
    
    public static void showErrorMessageDialog(Component c) {
        JOptionPane.showMessageDialog(c, 
                RESOURCES.getString("errorMessage"), 
                RESOURCES.getString("errorTitle"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Creates a button and assigns the first page action to it.
     * @return the initialized {@link JButton}.
     */
    public JButton createFirstPageButton() {
        return makeNavigationButton(RESOURCES.getString("firstToolTipText"),
                                    RESOURCES.getString("first"), 
                                    "first16.png", 
                                    firstPageAction);                                    
    }

    /**
     * Creates a button and assigns the previous page action to it.
     * @return the initialized {@link JButton}.
     */
    public JButton createPreviousPageButton() {
        return makeNavigationButton(RESOURCES.getString("backToolTipText"),
                                    RESOURCES.getString("back"), 
                                    "previous16.png", 
                                    previousPageAction);
    }

    /**
     * Creates a button and assigns the next page action to it.
     * @return the initialized {@link JButton}.
     */
    public JButton createNextPageButton() {
        return makeNavigationButton(RESOURCES.getString("forwardToolTipText"),
                                    RESOURCES.getString("next"), 
                                    "next16.png", 
                                    nextPageAction);
    }

    /**
     * Creates a button and assigns the last page action to it.
     * @return the initialized {@link JButton}.
     */
    public JButton createLastPageButton() {
        return makeNavigationButton(RESOURCES.getString("lastToolTipText"),
                                    RESOURCES.getString("last"),
                                    "last16.png", 
                                    lastPageAction);
    }

    /**
     * Creates a label with translatable "page" text.
     * @return the initialized {@link JLabel}.
     */
    public JLabel createPagesLabel() {
        return new JLabel(RESOURCES.getString("page") + ":  ");
    }

    /**
     * Creates a button with the given parameters and assigns the action to it.
     * 
     * @param toolTipText the tool tip's text.
     * @param altText alternative text.
     * @param imageName filename of the button's image.
     * @param action the action to assign to the button.
     * @return the initialized {@link JButton}.
     */
    private JButton makeNavigationButton(String toolTipText,
                                         String altText, 
                                         String imageName,
                                         MAction action) {
        // Icons are looked up on the classpath. If one is missing, the button shows the
        // alternative text instead of failing.
        String imgLocation = "/beldetia/icons/marvin/pages/" + imageName;  //$NON-NLS-1$
        URL imageURL = PagesActions.class.getResource(imgLocation);
        JButton button = new JButton(action);

        ImageIcon imageIcon = null;
        if (imageURL != null) {
            imageIcon = new ImageIcon(imageURL, altText);
            button.setIcon(imageIcon);
            // The text is emptied after the icon is set, because a JButton built from an action
            // takes the action's name as its text.
            button.setText(""); //$NON-NLS-1$
        } else { //no image found
            button.setText(altText);
        }

        button.setToolTipText(toolTipText);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.setRolloverEnabled(true);
        button.setMaximumSize(new Dimension(25, 20));
        return button;
    }

    /**
     * Creates a text field and assigns the go to page action to it.
     * 
     * @return the initialized {@link JTextField}.
     */
    public JTextField createPageField() {
        JTextField field = new JTextField(5);
        field.setAction(goToPageAction);
        // Starts as five blanks so the field shows no page number yet. The column count also sets
        // its preferred width.
        field.setText("     "); //$NON-NLS-1$
        field.setColumns(5);
        field.setMaximumSize(new Dimension(50, 25));
        return field;
    }
    
    /**
     * Callbacks the page actions invoke. The implementer moves the pages and resizes the view for
     * the fit actions.
     */
    public static interface Listener {
        void doFitPageWidth();
        void doFitPageHeight();
        void doFitPage();
        void doNextPage();
        void doPreviousPage();
        void doFirstPage();
        void doLastPage();
        void doGoToPageFromMenu();
        void doGoToPage();
    }
}

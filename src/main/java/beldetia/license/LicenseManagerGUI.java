/*
 * Builds a Swing user interface for viewing and installing licenses: a tree on the left and a
 * CardLayout panel on the right. createContentPanel builds the tree, then the cards, then the
 * title-to-card map; contentTreeValueChanged looks up each selected node's title in that map to
 * choose a card. Help cards load HTML pages when they are selected. Product and plugin leaves
 * refill one shared license-detail table. The installer card previews a chosen license file, and
 * its Install button runs LicenseManagerTool and shows the result on a new card. Static helpers
 * create the frame or dialog and the warning panels for expiring licenses or license exceptions.
 */
package beldetia.license;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.util.Environment;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * The graphical user interface of the LicenseManager.
 */
public class LicenseManagerGUI {
    /**
     * Constants for the strings displayed by the GUI.
     */
    private static final String mainTitle = "BeldeTia License Manager";
    /**
     * Node titles double as lookup keys, since cardMap and the TreeRenderer's iconMap are keyed by
     * these exact strings, so changing one changes both the tree label and how its node is routed.
     */
    private static final String beldetiaLicensingTitle = "BeldeTia licensing";
    private static final String beldetiaProductsTitle = "BeldeTia products";
    private static final String getHelpTitle = "Getting help";
    private static final String faqTitle = "Frequently asked questions";
    private static final String installTitle = "Installing licenses";
    private static final String requestLicenseTitle = "Request license";
    private static final String productLicenseTitle = "Product license details";
    private static final String pluginsTitle = "Calculator Plugins";
    private static final String helpTitle = "Help";
    private static final String overviewTitle = "License overview";
    private static final String installOverviewTitle = "Installation overview";
    private static final String licenseInstallerTitle = "Install license file";
    private static final String licenseInstallerText = "Please enter the location of the license file or press the Browse button to select path from the file system.\n\nAfter specifying the path, press the Install button.";
    private static final String licenseInstallerText2 = "If your e-mail client supports drag and drop of attachments, you can drag the license file you received by e-mail to this dialog.";
    private static final String licenseInstallerText3 = "The following licenses will be installed by pressing the Install button:";
    // Message about licenses that are about to expire
    private static final String aboutToExpireText = "The licenses below are about to expire:";
    private static final String licensePathText = "Licenses are read from: ";
    /**
     * Prefix for the search-rate label; createLicenseOverviewPanel appends either the handler's
     * number or the word Unlimited.
     */
    private static final String jchemSearchPerMinText = "Maximum Search per Minute: ";
    /**
     * Html documents displayed by the GUI.
     */
    private static final String LICENSE_DESCRIPTION_DOC = "/help/licensedoc/licensing.html";
    /**
     * These paths start with a slash; createURL resolves them against this class locally, or
     * against the codebase in applet mode after removing the slash.
     */
    private static final String REQUEST_LICENSE_DOC = "/help/licensedoc/request.html";
    private static final String GETHELP_DOC = "/help/licensedoc/gethelp.html";
    private static final String INSTALL_LICENSE_DOC = "/help/licensedoc/install.html";
    private static final String LICENSE_FAQ_DOC = "/help/licensedoc/licenseFAQ.html";
    private static final String PRODUCTS_DOC = "/help/licensedoc/products.html";
    private static final String HELP_DOC = "/help/licensedoc/index.html";
    /**
     * Resources used by the GUI.
     */
    private static final String LICENSE_ICON = "/beldetia/icons/marvin/licensekey16.png";
    /**
     * Loaded through createIcon, which gives an empty icon instead of failing when a path does not
     * resolve.
     */
    private static final String INFO_ICON = "/beldetia/icons/marvin/info16.png";
    private static final String YES_ICON = "/beldetia/icons/marvin/yes16.png";
    private static final String INSTALL_ICON = "/beldetia/icons/marvin/execute16.png";
    private static final String TABLE_ICON = "/beldetia/license/table16.png";
    private static final String OPEN_ICON = "/beldetia/icons/marvin/open16.png";
    private static final String CLOCK_ICON = "/beldetia/icons/marvin/clock16.png";
    /**
     * Names of the cards of the card panel.
     */
    private final String PRODUCT_LICENSE_CARD = "card0";
    /**
     * Card names are only identifiers for CardLayout; card6, card7 and ioCard are used as literals
     * elsewhere, so any new card name must differ from those too.
     */
    private final String BELDETIA_LICENSING_CARD = "card1";
    private final String BELDETIA_PRODUCTS_CARD = "card2";
    private final String GETHELP_CARD = "card3";
    private final String REQUEST_LICENSE_CARD = "card4";
    private final String LICENSE_INSTALLER_CARD = "card5";
    private final String FAQ_CARD = "card8";
    private final String HELP_CARD = "card9";
    private final String INSTALL_CARD = "card10";
    /**
     * titleFont is applied to each panel title through setTitleFont; baseFont is handed to the
     * description factory and used for body text and buttons.
     */
    private Font titleFont = new Font("Tahoma", Font.PLAIN, 16);
    private Font baseFont = new Font("Tahoma", Font.PLAIN, 11);
    private Font uiFont = new Font("Tahoma", Font.PLAIN, 7);
    /**
     * The main panel of the GUI. Consists of a JTree and a card panel.
     */
    private JPanel contentPanel;
    /**
     * The panel holding the cards.
     */
    private JPanel cardPanel;
    /**
     * The cards.
     */
    private JPanel ilfPanel;
    /**
     * Each card field is assigned by its create method inside createCardPanel before cardPanel.add
     * uses it; licPanel and overviewPanel are built once and then refreshed in place.
     */
    private JPanel cldPanel;
    private JPanel rlfPanel;
    private JPanel prodPanel;
    private JPanel overviewPanel;
    private JPanel licPanel;
    private JPanel helpPanel;
    private JPanel installPanel;
    private JPanel faqPanel;
    private JPanel emptyPanel;
    /**
     * Generated panels.
     */
    private JPanel installOverviewPanel;
    /**
     * helpOverviewPanel backs the Help node's card; installOverviewPanel is rebuilt by every
     * Install press and added under the name ioCard.
     */
    private JPanel helpOverviewPanel;
    /**
     * Components.
     */
    private JFileChooser licenseFileChooser;
    /**
     * Holds the path that the Install button passes to LicenseManagerTool; Browse and
     * createFrame's argument both write it through setLicenseFileLocation.
     */
    private JTextField licenseFilePath;
    /**
     * licensePathLabel and jchemSPMLabel exist only after constructLicenseOverviewPanel has run,
     * and only the refresh branch of createLicenseOverviewPanel writes their full text.
     */
    private JLabel licensePathLabel;
    private JLabel jchemSPMLabel;
    /**
     * Preview table on the installer card, refilled by setLicenseFileLocation with whatever
     * licenses the chosen file contains.
     */
    private JTable licenseContentsTable;
    /**
     * Utility variables.
     */
    CellConstraints cc = new CellConstraints();
    /**
     * Builds the license tables and later refreshes them; the refresh calls in createLicensePanel
     * and createLicenseOverviewPanel pass no table, so they rely on this same instance that
     * created the tables.
     */
    LicenseDescriptionGUIFactory pdf = new LicenseDescriptionGUIFactory(
            baseFont);
    // Left panel
    JTree contentTree = new JTree();
    // Maps the selected node's name to the card to be shown
    HashMap<String, String> cardMap = new HashMap<String, String>();

    /**
     * Constructor.
     */
    public LicenseManagerGUI() {
        // Only the file chooser is prepared here; the tree and cards are built later by
        // createContentPanel, so a bare instance has no visible content yet.
        licenseFileChooser = new JFileChooser();
        // Single selection matches setLicenseFileLocation, which takes one path from
        // getSelectedFile.
        licenseFileChooser.setMultiSelectionEnabled(false);
        // One filter is added per extension; the chooser's own all-files filter stays available
        // alongside them.
        this.addFileFilter(licenseFileChooser, "dat",
                "Old BeldeTia License Files (*.dat)");
        this.addFileFilter(licenseFileChooser, "cxl",
                "BeldeTia License Files (*.cxl)");
    }

    /**
     * Creates an icon from the file path.
     * 
     * @param path
     * @return
     */
    private static ImageIcon createIcon(String path) {
        // Returns a non-null icon in every case: if getResource finds nothing and building the
        // icon from that result throws NullPointerException, an empty ImageIcon is returned so
        // buttons and renderers still receive an icon.
        ImageIcon icon = null;
        try {
            URL url = LicenseManagerGUI.class.getResource(path);
            icon = new ImageIcon(url);
        } catch (NullPointerException npe) {
            icon = new ImageIcon();
        }
        return icon;
    }

    /**
     * Creates the content panel.
     * 
     * @return
     */
    public static JPanel createLicenseManagerPanel() {
        // Each call builds a fresh instance, so the returned panel has its own tree, cards, map
        // and license tables.
        LicenseManagerGUI lmg = new LicenseManagerGUI();
        return lmg.createContentPanel();
    }

    /**
     * Returns a panel with an explanatory message containing the licenses 
     * about to expire. Returns null if no license is about to expire.
     * 
     * @return panel
     */
    public static JPanel getLicenseCheckPanel() {
        // Checks licensed products only
        ArrayList<String> products = LicenseHandler.getInstance()
                .getProductList(true);
        // Products come from getProductList(true); every one for which isAboutToExpire holds is
        // kept, in list order.
        ArrayList<String> expires = new ArrayList<String>();
        for (int i = 0; i < products.size(); i++) {
            if (LicenseHandler.getInstance().isAboutToExpire(products.get(i))) {
                expires.add(products.get(i));
            }
        }
        // A null return for an empty list is the signal doLicenseCheck uses to skip the dialog
        // entirely.
        if (expires.size() == 0) {
            return null;
        }
        JPanel panel = new JPanel();
        JLabel warningLabel = new JLabel(aboutToExpireText);
        // A 15 pixel bottom padding separates the heading from the product list below it.
        warningLabel.setBorder(new EmptyBorder(0, 0, 15, 0));
        panel.setLayout(new BorderLayout());
        panel.add(warningLabel, BorderLayout.NORTH);
        JTextPane licensePane = new JTextPane();
        StyledDocument doc = licensePane.getStyledDocument();
        Style baseStyle = doc.addStyle("base", null);
        StyleConstants.setFontFamily(baseStyle, "Tahoma");
        StyleConstants.setFontSize(baseStyle, 11);
        // One line per expiring product is appended at the end; getLength is always a valid insert
        // offset, so the BadLocationException catch is not reached in normal use.
        for (int i = 0; i < expires.size(); i++) {
            try {
                doc.insertString(doc.getLength(), expires.get(i) + "\n", doc
                        .getStyle("bold"));
            } catch (BadLocationException ex) {
            }
        }
        // Read-only and transparent so the list reads as part of the message rather than as an
        // input field.
        licensePane.setEditable(false);
        licensePane.setOpaque(false);
        panel.add(licensePane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Checks if there are licenses about to expire. If yes, then displays a 
     * dialog containing the message from getLicenseCheckPanel().
     * 
     * @param parent
     */
    public static void doLicenseCheck(Component parent) {
        // With two expiring products, a warning dialog lists both names; with none, the panel is
        // null and the method returns without showing anything.
        JPanel panel = LicenseManagerGUI.getLicenseCheckPanel();
        if (panel == null) {
            return;
        }
        // showMessageDialog is modal, so the caller waits here until the user closes the warning.
        JOptionPane.showMessageDialog(parent, panel, "Warning",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Creates a panel that contains all the components that will be added to
     * the main frame of the licence manager.
     * 
     * @return
     */
    public JPanel createContentPanel() {
        // Order matters: the tree's selection listener reads cardPanel and cardMap, so both are
        // built before the panel is returned and can be shown.
        this.createContentTree();
        this.createCardPanel();
        this.createCardMap();
        // Construct the panel
        contentPanel = new JPanel();
        JSplitPane splitPane = new JSplitPane();
        JScrollPane treeScrollPane = new JScrollPane();
        contentPanel.setLayout(new BorderLayout());
        splitPane.setContinuousLayout(true);
        // The divider starts 220 pixels from the left edge; continuous layout redraws both sides
        // while the user drags it.
        splitPane.setDividerLocation(220);
        // Add components to panel
        treeScrollPane.setViewportView(contentTree);
        // The minimum size keeps the divider from shrinking the tree below 100 by 100 pixels.
        treeScrollPane.setMinimumSize(new Dimension(100, 100));
        splitPane.setLeftComponent(treeScrollPane);
        splitPane.setRightComponent(cardPanel);
        contentPanel.add(splitPane, BorderLayout.CENTER);
        return contentPanel;
    }

    /**
     * Creates the JTree, to be added to the left of the content panel.
     * 
     * @return
     */
    public JTree createContentTree() {
        // The node set is read only once here, from the handler's product and plugin lists; later
        // refreshes elsewhere revalidate or repaint the tree but do not rebuild this model.
        contentTree.setModel(new DefaultTreeModel(
                new DefaultMutableTreeNode(mainTitle) {
                    {
                        add(new DefaultMutableTreeNode(licenseInstallerTitle));
                        // Top-level order is installer, overview, products, help; the expandRow(2)
                        // call below depends on this order.
                        add(new DefaultMutableTreeNode(overviewTitle));
                        // Create products node
                        DefaultMutableTreeNode productsNode = new DefaultMutableTreeNode(
                                productLicenseTitle);
                        // Passes false here, whereas getLicenseCheckPanel passes true; the
                        // renderer gives any listed product that is not licensed a blank icon.
                        ArrayList products = LicenseHandler.getInstance()
                                .getProductList(false);
                        ArrayList plugins = LicenseHandler.getInstance()
                                .getPluginList();
                        for (int i = 0; i < products.size(); i++) {
                            productsNode.add(new DefaultMutableTreeNode(
                                    products.get(i)));
                        }
                        // Add plugins node
                        DefaultMutableTreeNode pluginsNode = new DefaultMutableTreeNode(
                                pluginsTitle);
                        for (int i = 0; i < plugins.size(); i++) {
                            pluginsNode.add(new DefaultMutableTreeNode(
                                    plugins.get(i)));
                        }
                        // Plugins hang under the products node as a child group, and each plugin
                        // leaf is routed like a product name.
                        productsNode.add(pluginsNode);
                        add(productsNode);
                        // Create help node
                        DefaultMutableTreeNode helpNode = new DefaultMutableTreeNode(
                                helpTitle);
                        helpNode.add(new DefaultMutableTreeNode(
                                beldetiaLicensingTitle));
                        helpNode.add(new DefaultMutableTreeNode(
                                beldetiaProductsTitle));
                        helpNode.add(new DefaultMutableTreeNode(
                                requestLicenseTitle));
                        helpNode.add(new DefaultMutableTreeNode(getHelpTitle));
                        helpNode
                                .add(new DefaultMutableTreeNode(installTitle));
                        helpNode.add(new DefaultMutableTreeNode(faqTitle));
                        add(helpNode);
                    }
                }));
        // Set contentTree properties and add listeners and renderers
        contentTree.setRootVisible(false);
        contentTree.setShowsRootHandles(true);
        contentTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                contentTreeValueChanged(e);
            }
        });
        // The custom renderer picks each leaf's icon either from its title or from the product's
        // license state.
        contentTree.setCellRenderer(new TreeRenderer());
        // Row 2 is the product license node once the root is hidden (installer, overview,
        // products), so this expands it to show the product list; adding or reordering top-level
        // nodes shifts this index.
        contentTree.expandRow(2);
        contentTree.setFont(baseFont);
        return contentTree;
    }

    /**
     * Creates a HashMap that maps the strings of the tree nodes to the
     * appropriate card in the card panel.
     * 
     */
    private void createCardMap() {
        // Keys are node titles; product and plugin leaves and the overview title are absent, so
        // contentTreeValueChanged falls through to its own branches for them.
        cardMap.put(beldetiaLicensingTitle, BELDETIA_LICENSING_CARD);
        cardMap.put(beldetiaProductsTitle, BELDETIA_PRODUCTS_CARD);
        cardMap.put(getHelpTitle, GETHELP_CARD);
        cardMap.put(faqTitle, FAQ_CARD);
        cardMap.put(installTitle, INSTALL_CARD);
        cardMap.put(requestLicenseTitle, REQUEST_LICENSE_CARD);
        cardMap.put(licenseInstallerTitle, LICENSE_INSTALLER_CARD);
        // Both grouping nodes map to PRODUCT_LICENSE_CARD, which holds emptyPanel, so selecting a
        // group heading shows a blank card.
        cardMap.put(productLicenseTitle, PRODUCT_LICENSE_CARD);
        cardMap.put(pluginsTitle, PRODUCT_LICENSE_CARD);
        cardMap.put(helpTitle, HELP_CARD);
    }

    /**
     * If the tree nodes changes, this method is called and the appropriate
     * card is shown.
     * 
     * @param e
     */
    private void contentTreeValueChanged(TreeSelectionEvent e) {
        // The result is null when the selection is cleared; the current card then stays on screen.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) contentTree
                .getLastSelectedPathComponent();
        if (node == null) {
            return;
        }
        CardLayout cl = (CardLayout) cardPanel.getLayout();
        // The lookup uses the node's display string: for example Getting help gives card3, while a
        // product name gives null.
        String card = cardMap.get(node.getUserObject().toString());
        // HTML for help cards is loaded at selection time rather than at build time, so each visit
        // loads the page again into a new editor.
        if (HELP_CARD.equals(card)) {
            setHtmlContent(helpOverviewPanel, HELP_DOC);
        } else if (BELDETIA_LICENSING_CARD.equals(card)) {
            setHtmlContent(cldPanel, LICENSE_DESCRIPTION_DOC);
        } else if (BELDETIA_PRODUCTS_CARD.equals(card)) {
            setHtmlContent(prodPanel, PRODUCTS_DOC);
        } else if (GETHELP_CARD.equals(card)) {
            setHtmlContent(helpPanel, GETHELP_DOC);
        } else if (FAQ_CARD.equals(card)) {
            setHtmlContent(faqPanel, LICENSE_FAQ_DOC);
        } else if (INSTALL_CARD.equals(card)) {
            setHtmlContent(installPanel, INSTALL_LICENSE_DOC);
        } else if (REQUEST_LICENSE_CARD.equals(card)) {
            setHtmlContent(rlfPanel, REQUEST_LICENSE_DOC);
        }
        // A product leaf has no map entry and is not the overview title, so createLicensePanel is
        // given its name, the detail table is refilled and card6 is shown.
        if (card != null) {
            cl.show(cardPanel, card);
        } else if (node.getUserObject().equals(overviewTitle)) {
            createLicenseOverviewPanel();
            cl.show(cardPanel, "card7");
        } else {
            createLicensePanel(node.getUserObject().toString());
            cl.show(cardPanel, "card6");
        }
    }

    /**
     * Creates the card panel, which will represent the document of a JTree
     * node.
     * 
     * @return
     */
    public JPanel createCardPanel() {
        // emptyPanel is what PRODUCT_LICENSE_CARD shows for the products and plugins headings.
        emptyPanel = new JPanel();
        // Create card panels
        this.createHelpOverviewPanel();
        this.createLicenseDescriptionPanel();
        this.createProductsPanel();
        this.createGetHelpPanel();
        this.createInstallPanel();
        this.createFaqPanel();
        this.createRequestLicensePanel();
        this.createLicenseInstallerPanel();
        // Called with null here, so the first detail table is built without a product; later
        // selections refill it for a named product.
        this.createLicensePanel(null);
        this.createLicenseOverviewPanel();
        // cardPanel created, its the main GUI of cards.
        // cardPanel constitutes the right panel of contentPanel.
        cardPanel = new JPanel();
        // The minimum size stops the split pane from squeezing the cards below 300 by 208 pixels.
        cardPanel.setMinimumSize(new Dimension(300, 208));
        // Add panels to the cardPanel
        cardPanel.setLayout(new CardLayout(1, 1));
        cardPanel.add(emptyPanel, PRODUCT_LICENSE_CARD);
        cardPanel.add(cldPanel, BELDETIA_LICENSING_CARD);
        cardPanel.add(prodPanel, BELDETIA_PRODUCTS_CARD);
        cardPanel.add(helpPanel, GETHELP_CARD);
        cardPanel.add(rlfPanel, REQUEST_LICENSE_CARD);
        cardPanel.add(ilfPanel, LICENSE_INSTALLER_CARD);
        cardPanel.add(licPanel, "card6");
        cardPanel.add(overviewPanel, "card7");
        cardPanel.add(faqPanel, FAQ_CARD);
        cardPanel.add(helpOverviewPanel, HELP_CARD);
        cardPanel.add(installPanel, INSTALL_CARD);
        // Set cardPanel properties
        CardLayout cl = (CardLayout) cardPanel.getLayout();
        // Starts on the installer card even though no tree node is selected yet.
        cl.show(cardPanel, LICENSE_INSTALLER_CARD);
        return cardPanel;
    }

    /**
     * Used by all the panels that display html documents representing a JTree
     * node.
     * 
     * @param panel
     * @param url
     */
    private void setHtmlContent(JPanel panel, String url) {
        // Sets a BorderLayout on the panel and adds a scroll pane holding a fresh read-only
        // editor; if the page cannot be resolved or loaded, the error is only reported and the
        // editor stays empty.
        panel.setPreferredSize(new java.awt.Dimension(630, 400));
        panel.setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setPreferredSize(new java.awt.Dimension(630, 400));
        scrollPane.setAutoscrolls(true);
        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        // Activated links go through setURL, which keeps local pages inside this pane and hands
        // other addresses to the external browser.
        editorPane
                .addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
                    public void hyperlinkUpdate(
                            javax.swing.event.HyperlinkEvent e) {
                        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                            JEditorPane pane = (JEditorPane) e.getSource();
                            URL url = e.getURL();
                            if (url != null) {
                                setURL(pane, url);
                            } else {
                                System.err.println("No URL is specified.");
                            }
                        }
                    }
                });
        URL helpURL = null;
        try {
            helpURL = createURL(url);
        } catch (MalformedURLException muex) {
            System.err.println("Cannot create URL from " + url + ":"
                    + muex.getMessage());
        }
        // The content type is set before setPage so the editor handles the loaded document as
        // HTML.
        if (helpURL != null) {
            try {
                editorPane.setContentType("text/html");
                editorPane.setPage(helpURL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("Couldn't find file: " + url);
        }
        // The editor is 612 pixels wide, which leaves 18 of the scroll pane's 630 pixels for the
        // vertical bar that is always shown.
        editorPane.setPreferredSize(new java.awt.Dimension(612, 398));
        editorPane.setMinimumSize(new java.awt.Dimension(612, 398));
        scrollPane.setViewportView(editorPane);
        panel.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Used by setHtmlContent.
     * 
     * @param pane
     * @param url
     */
    private void setURL(JEditorPane pane, URL url) {
        // file: and jar: links load in place; for other schemes a link loads in place only when
        // its text begins with the codebase text, and otherwise BrowserLauncher opens it. Any
        // failure, including one from the launcher, only prints the URL.
        String urlstr = url.toString();
        try {
            if (urlstr.startsWith("file:") || urlstr.startsWith("jar:")) {
                pane.setContentType("text/html");
                pane.setPage(url);
            } else {
                URL codebase = Environment.getCodeBase();
                // The null check covers runs where no codebase is known; such links always go to
                // the external browser.
                if (codebase != null && urlstr.startsWith(codebase.toString())) {
                    pane.setContentType("text/html");
                    pane.setPage(url);
                } else {
                    BrowserLauncher.openURL(urlstr);
                }
            }
        } catch (Exception ex) {
            System.err.println("Attempted to read a bad URL: " + urlstr);
        }
    }

    /**
     * Used by setHtmlContent.
     * 
     * @param filename
     * @return
     * @throws java.net.MalformedURLException
     */
    private URL createURL(String filename) throws MalformedURLException {
        // In applet mode the leading slash is removed, because URL resolution treats a path
        // starting with a slash as relative to the host root and would skip the codebase
        // directory. For example, /help/licensedoc/index.html becomes help/licensedoc/index.html
        // under the codebase.
        URL url = null;
        if (Environment.APPLET) {
            // Applet IDE, applet codebase
            URL codebase = Environment.getCodeBase();
            String s = filename.startsWith("/") ? filename.substring(1)
                    : filename;
            url = new URL(codebase, s);
        } else {
            // Outside applet mode, Environment.getLocalURL resolves the path relative to this
            // class.
            url = Environment.getLocalURL(this.getClass(), filename);
        }
        return url;
    }

    /**
     * A panel listing the possible help options.
     * 
     * @return
     */
    public JPanel createHelpOverviewPanel() {
        // Returns an empty panel; setHtmlContent fills it when the Help node is selected, and the
        // other help-card creators below work the same way.
        helpOverviewPanel = new JPanel();
        return helpOverviewPanel;
    }

    /**
     * A panel describing the licensing policy used by BeldeTia.
     * 
     * @return
     */
    public JPanel createLicenseDescriptionPanel() {
        // Empty until the licensing node is selected and setHtmlContent loads its page.
        cldPanel = new JPanel();
        return cldPanel;
    }

    /**
     * A panel for requesting license.
     * 
     * @return
     */
    public JPanel createRequestLicensePanel() {
        // Empty until the request-license node is selected.
        rlfPanel = new JPanel();
        return rlfPanel;
    }

    /**
     * A panel with possible getting help options.
     * 
     * @return
     */
    public JPanel createGetHelpPanel() {
        helpPanel = new JPanel();
        return helpPanel;
    }

    /**
     * Install helplet to panel.
     * 
     * @return
     */
    public JPanel createInstallPanel() {
        installPanel = new JPanel();
        return installPanel;
    }

    /**
     * The description of the BeldeTia products.
     * 
     * @return
     */
    public JPanel createProductsPanel() {
        prodPanel = new JPanel();
        return prodPanel;
    }

    /**
     * FAQ about BeldeTia licensing.
     * 
     * @return
     */
    public JPanel createFaqPanel() {
        faqPanel = new JPanel();
        return faqPanel;
    }

    /**
     * Contains a main table listing the registered licenses.
     * 
     * @param product optional parameter (may be null). Panel will be created 
     * for the given product only.
     * @return
     */
    public JPanel createLicensePanel(String product) {
        // The first call constructs the panel and table; later calls keep the same panel, already
        // registered as card6, and only refill its table for the given product.
        if (licPanel == null) {
            licPanel = this.constructLicensePanel(product);
        } else {
            pdf.updateLicenseTable(product);
        }
        return licPanel;
    }

    /**
     * A list of all licensed BeldeTia products.
     * 
     * @return
     */
    public JPanel createLicenseOverviewPanel() {
        // The first call only constructs the panel; each later call refills the table and rewrites
        // the path and search-rate labels created by that construction.
        if (overviewPanel == null) {
            overviewPanel = this.constructLicenseOverviewPanel();
        } else {
            pdf.updateLicenseOverviewTable();
            licensePathLabel.setText(licensePathText
                    + LicenseReader.getInstance().getLastLicensePath());
            int spm = LicenseHandler.getInstance().getJChemSearchPerMin();
            // Integer.MAX_VALUE is shown as Unlimited; any other value, such as 120, is shown as
            // its decimal number.
            String spms = (spm == Integer.MAX_VALUE) ? "Unlimited" : ""+spm;
            jchemSPMLabel.setText(jchemSearchPerMinText + spms);
        }
        return overviewPanel;
    }

    /**
     * The licensing panel is used for viewing the details of a particular
     * license.
     * 
     * @param product
     * @return
     */
    public JPanel constructLicensePanel(String product) {
        // Two columns are used: a 7 dialog-unit indent and a growing content column. The title
        // spans both, and the table sits in column 2 of row 3, below an unrelated-gap row.
        licPanel = new JPanel();
        licPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        licPanel.setLayout(new FormLayout(new ColumnSpec[] {
                new ColumnSpec(ColumnSpec.LEFT, Sizes.DLUX7, 0),
                new ColumnSpec(ColumnSpec.DEFAULT, Sizes.DEFAULT, 1) }, new RowSpec[] {
                FormFactory.PREF_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.DEFAULT, Sizes.DEFAULT, 1) }));
        // Add components to licPanel
        JLabel titleLabel = new JLabel(productLicenseTitle);
        this.setTitleFont(titleLabel);
        licPanel.add(titleLabel, cc.xywh(1, 1, 2, 1));
        // Create and add licenseTable
        JTable licenseTable = pdf.createLicenseTable(product);
        // With auto-resize off, the table keeps the factory's column widths and the scroll pane
        // scrolls horizontally when the table is wider than the view.
        licenseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(licenseTable);
        // Preferred size of 350 by 150 pixels sets the table's initial viewport.
        scrollPane.setPreferredSize(new java.awt.Dimension(350, 150));
        licPanel.add(scrollPane, cc.xy(2, 3));
        return licPanel;
    }

    /**
     * Constructs the license overview panel.
     * 
     * @return
     */
    public JPanel constructLicenseOverviewPanel() {
        // Rows 1, 3, 5 and 7 hold the title, the license path label, the search-rate label and the
        // table; the last row fills and grows into the remaining height.
        overviewPanel = new JPanel();
        overviewPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        overviewPanel
                .setLayout(new FormLayout(new ColumnSpec[] {
                        new ColumnSpec(Sizes.DLUX7),
                        new ColumnSpec("max(pref;150dlu):grow") },
                        new RowSpec[] { FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                				FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                				FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                				new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1) }));
        JLabel titleLabel = new JLabel();
        titleLabel.setText(overviewTitle);
        this.setTitleFont(titleLabel);
        overviewPanel.add(titleLabel, cc.xywh(1, 1, 2, 1));
        // The label is created with only its prefix; the actual rate and the path are written only
        // by the refresh branch of createLicenseOverviewPanel, that is, when the overview node is
        // selected.
        jchemSPMLabel = new JLabel();
        jchemSPMLabel.setText(jchemSearchPerMinText);
        overviewPanel.add(jchemSPMLabel, cc.xy(2, 5));
        licensePathLabel = new JLabel();
        overviewPanel.add(licensePathLabel, cc.xy(2, 3));
        JTable licenseOverviewTable = pdf.createLicenseOverviewTable();
        licenseOverviewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setViewportView(licenseOverviewTable);
        overviewPanel.add(scrollPane, cc.xy(2, 7));
        return overviewPanel;
    }

    /**
     * Constructs the license installer panel.
     * 
     * @return
     */
    public JPanel createLicenseInstallerPanel() {
        // Columns: indent, label, gap, growing path field, gap, Browse, gap, Install. Odd rows
        // hold the title, description, file row, drag hint, table heading and table, and only the
        // last row grows.
        ilfPanel = new JPanel();
        ilfPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        JLabel titleLabel = new JLabel(licenseInstallerTitle);
        JTextArea descriptionArea = new JTextArea();
        JTextArea dragDropArea = new JTextArea();
        JLabel fileLabel = new JLabel();
        fileLabel.setFont(baseFont);
        fileLabel.setText("License file:");
        licenseFilePath = new JTextField();
        JButton browseButton = new JButton();
        JButton installButton = new JButton();
        ilfPanel
                .setLayout(new FormLayout(new ColumnSpec[] {
                        new ColumnSpec(Sizes.DLUX7),
                        new ColumnSpec("max(pref;45dlu)"),
                        FormFactory.RELATED_GAP_COLSPEC,
                        new ColumnSpec("max(pref;60dlu):grow"),
                        FormFactory.RELATED_GAP_COLSPEC,
                        new ColumnSpec("max(pref;50dlu)"),
                        FormFactory.RELATED_GAP_COLSPEC,
                        new ColumnSpec("max(pref;50dlu)") },
                        new RowSpec[] {
                                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                                FormFactory.UNRELATED_GAP_ROWSPEC,
                                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                                FormFactory.UNRELATED_GAP_ROWSPEC,
                                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                                FormFactory.UNRELATED_GAP_ROWSPEC,
                                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                                FormFactory.UNRELATED_GAP_ROWSPEC,
                                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                                FormFactory.RELATED_GAP_ROWSPEC,
                                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 1) }));
        this.setTitleFont(titleLabel);
        // The title spans all eight columns, from the indent to the Install button.
        ilfPanel.add(titleLabel, cc.xywh(1, 1, 8, 1));
        descriptionArea.setFocusable(false);
        descriptionArea.setEditable(false);
        descriptionArea.setFont(fileLabel.getFont());
        descriptionArea.setText(licenseInstallerText);
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.setLineWrap(true);
        descriptionArea.setOpaque(false);
        descriptionArea.setFont(baseFont);
        dragDropArea.setFocusable(false);
        dragDropArea.setEditable(false);
        dragDropArea.setFont(fileLabel.getFont());
        dragDropArea.setText(licenseInstallerText2);
        dragDropArea.setWrapStyleWord(true);
        dragDropArea.setLineWrap(true);
        dragDropArea.setOpaque(false);
        dragDropArea.setFont(baseFont);
        // The description and drag hint span columns 2 to 8, so they wrap across the width of the
        // field and buttons.
        ilfPanel.add(descriptionArea, cc.xywh(2, 3, 7, 1));
        ilfPanel.add(fileLabel, cc.xy(2, 5));
        ilfPanel.add(licenseFilePath, cc.xywh(4, 5, 1, 1,
                CellConstraints.DEFAULT, CellConstraints.CENTER));
        // browseButton
        browseButton.setText("Browse...");
        browseButton.setIcon(this.createIcon(OPEN_ICON));
        browseButton.setFont(baseFont);
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Only an approved choice updates the path and preview; cancelling leaves both the
                // field and the table unchanged.
                if (licenseFileChooser.showOpenDialog(ilfPanel) == JFileChooser.APPROVE_OPTION) {
                    setLicenseFileLocation(licenseFileChooser.getSelectedFile()
                            .getPath());
                }
            }
        });
        ilfPanel.add(browseButton, cc.xywh(6, 5, 1, 1,
                CellConstraints.DEFAULT, CellConstraints.CENTER));
        // installButton
        installButton.setText("Install");
        installButton.setIcon(this.createIcon(INSTALL_ICON));
        installButton.setFont(baseFont);
        installButton.setRolloverEnabled(true);
        installButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // This triggers the licence manager tool's main routine,
                // which installs the given license files and makes them
                // visible in the GUI.
                try {
                    // The tool receives the current text of the path field, which may differ from
                    // the previewed file if the user edited the field afterwards.
                    LicenseManagerTool.main(new String[] { licenseFilePath
                            .getText() });
                    // The handler is refreshed first so that the fallback list below and later
                    // panels include what was just installed.
                    LicenseHandler.getInstance().refresh();
                    // When the tool reports newly installed licenses, those are listed; if its
                    // list is empty, all licenses from getLicenses(null, null) are shown instead.
                    ArrayList<License> licenses = LicenseManagerTool.newLicenses
                            .size() > 0 ? LicenseManagerTool.newLicenses
                            : LicenseHandler.getInstance()
                                    .getLicenses(null, null);
                    installOverviewPanel = constructInstallOverviewPanel(licenses);
                    CardLayout cl = (CardLayout) cardPanel.getLayout();
                    // The new overview is added under ioCard and shown; the tree is only
                    // revalidated, and its nodes are not rebuilt.
                    cardPanel.add(installOverviewPanel, "ioCard");
                    cl.show(cardPanel, "ioCard");
                    contentTree.revalidate();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        ilfPanel.add(installButton, cc.xywh(8, 5, 1, 1,
                CellConstraints.DEFAULT, CellConstraints.CENTER));
        ilfPanel.add(dragDropArea, cc.xywh(2, 7, 7, 1));
        // Add description
        JLabel installLabel = new JLabel();
        installLabel.setFont(baseFont);
        installLabel.setText(licenseInstallerText3);
        ilfPanel.add(installLabel, cc.xywh(2, 9, 7, 1));
        // Create licence contents table
        ArrayList<License> lics = new ArrayList<License>();
        // Built from an empty list, so the preview table has no rows until a file is chosen.
        licenseContentsTable = pdf.createInstallOverviewTable(lics);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setViewportView(licenseContentsTable);
        // 550 by 150 pixels is the preview's preferred size; it spans the same columns as the
        // description above it.
        scrollPane.setPreferredSize(new java.awt.Dimension(550, 150));
        licenseContentsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        ilfPanel.add(scrollPane, cc.xywh(2, 11, 7, 1));
        return ilfPanel;
    }

    /**
     * Selects the location of a license file and updates everything associated
     * with ilf.
     * 
     * @param s
     *            The new location.
     */
    private void setLicenseFileLocation(String s) {
        // Writes the path and then reads the file; on a LicenseProcessingException an error dialog
        // shows the message, and the table is refilled with an empty list, clearing any earlier
        // preview.
        licenseFilePath.setText(s);
        // If the new path given by the user leads to a legal license file, the
        // contents of the file are shown in this panel.
        ArrayList<License> licenses = new ArrayList<License>();
        try {
            licenses = LicenseReader.getInstance().readLicensesFromFile(s);
        } catch (LicenseProcessingException ex) {
            JOptionPane.showMessageDialog(ilfPanel, ex.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
        pdf.updateLicenseOverviewTable(licenses, licenseContentsTable);
    }

    /**
     * Constructs the installation overview panel.
     * 
     * @return
     */
    public JPanel constructInstallOverviewPanel(ArrayList<License> installedLicenses) {
        // The title sits at column 3, row 3 and spans two columns; the table fills column 4 of row
        // 5, the only row that grows.
        installOverviewPanel = new JPanel();
        installOverviewPanel
                .setLayout(new FormLayout(
                        new ColumnSpec[] { new ColumnSpec(Sizes.DLUX7),
                                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                                new ColumnSpec(Sizes.DLUX7),
                                new ColumnSpec("max(pref;150dlu):grow"),
                                FormFactory.DEFAULT_COLSPEC },
                        new RowSpec[] { new RowSpec(Sizes.DLUY7),
                                FormFactory.LINE_GAP_ROWSPEC,
                                FormFactory.DEFAULT_ROWSPEC,
                                FormFactory.UNRELATED_GAP_ROWSPEC,
                                new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1) }));
        // Add components to installOverviewPanel
        JLabel titleLabel = new JLabel();
        titleLabel.setText(installOverviewTitle);
        this.setTitleFont(titleLabel);
        installOverviewPanel.add(titleLabel, cc.xywh(3, 3, 2, 1));
        JTable installOverviewTable = pdf.createInstallOverviewTable(installedLicenses);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setViewportView(installOverviewTable);
        installOverviewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        installOverviewPanel.add(scrollPane, cc.xy(4, 5));
        return installOverviewPanel;
    }

    /**
     * Adds a file filter to chooser.
     * 
     * @param chooser
     *            The JFileChooser object to be set.
     * @param ext
     *            The extension filtered by the new filter.
     * @param desc
     *            A description of the extension.
     */
    private void addFileFilter(JFileChooser chooser, final String ext,
            final String desc) {
        // Directories always pass so the user can browse into them. Files pass when their
        // lower-cased name ends with ext, so ext must be lower case; for example, LIC.CXL matches
        // cxl. A null file is rejected.
        chooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File f) {
                if (f != null) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    String fileName = f.getName().toLowerCase();
                    if (fileName.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }

            public String getDescription() {
                return desc;
            }
        });
    }

    /**
     * Sets the font of the JLabel label to a specific Tahoma.
     * 
     * @param label
     */
    private void setTitleFont(JLabel label) {
        // All panel titles share this one 16-point font instance.
        label.setFont(titleFont);
    }

    /**
     * Creates the JFrame and its content.
     * 
     * @param arg
     *            the filepath to display
     * @return
     */
    public static JFrame createFrame(String arg) {
        JFrame frame = new JFrame();
        // DISPOSE_ON_CLOSE releases this window when it is closed instead of exiting the program.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle(mainTitle);
        setIconImage(frame);
        LicenseManagerGUI lmg = new LicenseManagerGUI();
        // This is the content
        frame.getContentPane().add(lmg.createContentPanel());
        // pack sizes the frame from its content's preferred sizes, so it follows the add and comes
        // before centering.
        frame.pack();
        frame.setLocationRelativeTo(null); // center the frame on the screen
        // A given path is previewed on the installer card, which is the card shown at start.
        if (arg != null) {
            lmg.setLicenseFileLocation(arg);
        }
        return frame;
    }

    /**
     * Builds the same frame with no file preselected.
     */
    public static JFrame createFrame() {
        return createFrame(null);
    }

    /**
     * Creates a dialog that contains the same contents as the createFrame().
     * 
     * @param parent
     *            the parent component of the dialog 
     * @return the createDialog object.
     */
    public static JDialog createDialog(Component parent) {
        // The owner is the nearest dialog or frame ancestor of parent, if any.
        JDialog dialog = null;
        Dialog ownerDialog = (Dialog) SwingUtilities.getAncestorOfClass(
                Dialog.class, parent);
        if (ownerDialog != null) {
            dialog = new JDialog(ownerDialog);
        } else {
            Frame ownerFrame = (Frame) SwingUtilities.getAncestorOfClass(
                    Frame.class, parent);
            if (ownerFrame != null) {
                dialog = new JDialog(ownerFrame);
            } else {
                dialog = new JDialog();
            }
        }
        // The dialog is returned hidden, so the caller must show it; unlike main, no
        // expiring-license check runs.
        dialog.setTitle(mainTitle);
        LicenseManagerGUI lmg = new LicenseManagerGUI();
        // This is the content
        dialog.getContentPane().add(lmg.createContentPanel());
        dialog.pack();
        // Centered over parent; a null parent centers it on the screen.
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    /**
     * Sets the icon of frame to LMG icon.
     * 
     * @param frame
     */
    public static void setIconImage(JFrame frame) {
        try {
            // The resource content is cast to ImageProducer to build the image; if the resource is
            // missing, or any exception occurs, the frame keeps its default icon.
            URL url = LicenseManagerGUI.class.getResource(LICENSE_ICON);
            if (url != null) {
                Image img = Toolkit.getDefaultToolkit().createImage(
                        (ImageProducer) url.getContent());
                frame.setIconImage(img);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Main method.
     * 
     * @param args
     */
    public static void main(String[] args) {
        // With no arguments the frame opens without a preselected file; otherwise only the first
        // argument is used as the path to preview.
        String arg = args.length == 0 ? null : args[0];
        JFrame mainFrame = createFrame(arg);
        mainFrame.setVisible(true);
        // The check runs after the frame is visible, so the warning dialog has a shown parent to
        // appear over.
        doLicenseCheck(mainFrame);
    }

    /**
     * This is the sole renderer used for the JTree of the left pane.
     */
    class TreeRenderer extends DefaultTreeCellRenderer {
        /**
         * Icons are loaded once per renderer and reused for every row that is painted.
         */
        ImageIcon clock;
        ImageIcon info;
        ImageIcon yes;
        ImageIcon install;
        ImageIcon table;
        ImageIcon empty;
        HashMap<String, ImageIcon> iconMap = new HashMap<String, ImageIcon>();

        public TreeRenderer() {
            clock = LicenseManagerGUI.createIcon(CLOCK_ICON);
            info = LicenseManagerGUI.createIcon(INFO_ICON);
            yes = LicenseManagerGUI.createIcon(YES_ICON);
            install = LicenseManagerGUI.createIcon(INSTALL_ICON);
            table = LicenseManagerGUI.createIcon(TABLE_ICON);
            // A transparent 16 by 16 image keeps leaf text aligned with rows that show a real
            // icon.
            empty = new ImageIcon(new BufferedImage(16, 16,
                    BufferedImage.TYPE_4BYTE_ABGR));
            // Help and installer titles get fixed icons; product and plugin names are not keys
            // here, so their icon is decided at each render from the license state.
            iconMap.put(beldetiaLicensingTitle, info);
            iconMap.put(beldetiaProductsTitle, info);
            iconMap.put(getHelpTitle, info);
            iconMap.put(installTitle, info);
            iconMap.put(faqTitle, info);
            iconMap.put(requestLicenseTitle, info);
            iconMap.put(licenseInstallerTitle, install);
            iconMap.put(overviewTitle, table);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            // The superclass call sets text, colors and default icons first; this method then
            // replaces only the icon of leaves.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Non-leaf rows keep the default folder icons chosen by the superclass call.
            if (!leaf) {
                return this;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            ImageIcon icon = iconMap.get(node.getUserObject().toString());
            if (icon != null) {
                this.setIcon(icon);
            } else {
                // If the name of this product's license is about to expire,
                // a clock icon is shown. If the license is not about to expire 
                // the icon is a sign showing that the product is licensed. 
                if (LicenseHandler.getInstance().isAboutToExpire(node.getUserObject().toString())) {
                    this.setIcon(clock);
                } else if (LicenseHandler.getInstance().isLicensed(
                        node.getUserObject().toString())) {
                    this.setIcon(yes);
                } else {
                    this.setIcon(empty);
                }
            }
            return this;
        }
    }
    // addHyperlinkListener

	static void addHyperlinkListener(JEditorPane editorPane) {
			// Every activated link, mailto links included, goes to BrowserLauncher; any failure,
			// including a link that yields no URL, is printed and otherwise ignored.
			editorPane.addHyperlinkListener(
					new HyperlinkListener(){
						public void hyperlinkUpdate(HyperlinkEvent e) {
							if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
								try {
									BrowserLauncher.openURL(e.getURL().toString());
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
			);
	}

	
	    /**
	     * Builds an HTML message from LicenseExceptionHandler's current problem text, the product
	     * name in bold and LicenseHandler's last license path.
	     */
	    public static JPanel getLicenseExceptionPanel(String productName) {

	        JPanel panel = new JPanel();
	        panel.setLayout(new BorderLayout());

	        JEditorPane editorPane1 = new JEditorPane();
	        // An explicit HTMLEditorKit makes setText parse the markup instead of showing it as
	        // plain text.
	        editorPane1.setEditorKit(new HTMLEditorKit());
	        // Transparent and read-only so the message blends into the dialog that contains it.
	        editorPane1.setOpaque(false);
	        editorPane1.setEditable(false);

	        String description1 = "<html>\n"+
	        	LicenseExceptionHandler.getInstance().getProblemMessage()+ " for <b>" + productName + "</b>.<br>\n" +
                "License path: <em>"+LicenseHandler.getInstance().getLastLicensePath()+"</em><br>\n" +
	        	"Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n" +
	        	"Students and academic researchers are entitled of free use through our Academic Package, for more information\n" +
	        	"please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n" +
	        	"</html>"	;        
	        
	        editorPane1.setText(description1);

	        // Links in this message always open in the external browser, unlike help pages, which
	        // may load in place.
	        addHyperlinkListener(editorPane1);
	        // A preferred size of 400 by 200 pixels bounds the message area inside its dialog.
	        editorPane1.setPreferredSize(new Dimension(400, 200));
	        panel.add(editorPane1, BorderLayout.CENTER);

			return panel;
		}

	/**
	 * Uses only the exception's product name; the problem text still comes from
	 * LicenseExceptionHandler, not from lex.
	 */
	public static JPanel getLicenseExceptionPanel(LicenseException lex ) { 
		return getLicenseExceptionPanel(lex.getProduct());
	}

	/**
	 * Same layout as the exception panel, with an added bold line saying the product will run in
	 * evaluation mode.
	 */
	public static JPanel getLicenseEvaluationPanel(String productName) {

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JEditorPane editorPane1 = new JEditorPane();
		editorPane1.setEditorKit(new HTMLEditorKit());
		editorPane1.setOpaque(false);
		editorPane1.setEditable(false);

		String description1 = "<html>\n"+
		LicenseExceptionHandler.getInstance().getProblemMessage()+ " for <b>" + productName + "</b>.<br>\n" +
		"<br><b>"+"The product will run in Evaluation Mode."+"</b><br><br>\n"+
		"To disable this dialog please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n" +
		"Students and academic researchers are entitled of free use through our Academic Package, for more information\n" +
		"please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n" +
		"</html>"	;        

		editorPane1.setText(description1);

		// The same browser-only link handling as the exception panel.
		addHyperlinkListener(editorPane1);
		editorPane1.setPreferredSize(new Dimension(400, 200));
		panel.add(editorPane1, BorderLayout.CENTER);

		return panel;
	}	
	
}

package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.CustomizeGUIModel;
import beldetia.marvin.uif.dialog.model.SchemeManagerModel;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.shortcut.ShortcutScheme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * The customization dialog's tabs: menus, toolbars, popups and keyboard shortcuts.
 */
public class CustomizeView {

    private final CustomizeGUIModel model;

    private final ResourceBundle bundle;

    public CustomizeView(CustomizeGUIModel model) {
        this.model = model;
        this.bundle = BundleUtil.getBundle(CustomizeView.class.getPackage().getName() + ".View",
                CustomizeView.class);
    }

    public JComponent getComponent() {
        JTabbedPane result = new JTabbedPane();
        result.addTab(bundle.getString("menus.tab"), new MenuView(model.getMenuManagerModel()).getComponent());
        result.addTab(bundle.getString("toolbars.tab"),
                new ToolBarView(model.getToolBarManagerModel()).getComponent());
        result.addTab(bundle.getString("popups.tab"), new PopupView(model.getPopupManagerModel()).getComponent());
        result.addTab(bundle.getString("shortcuts.tab"), buildShortcutPanel(model.getSchemeManagerModel()));
        return result;
    }

    private JComponent buildShortcutPanel(SchemeManagerModel schemes) {
        JList schemeList = createList(schemes.getSchemesList(), schemes.getSchemeSelection());
        schemeList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList l, Object value, int index,
                                                          boolean selected, boolean focus) {
                ShortcutScheme scheme = (ShortcutScheme) value;
                super.getListCellRendererComponent(l, scheme.getName() != null ? scheme.getName()
                        : scheme.getID(), index, selected, focus);
                if (scheme.isActive()) {
                    setFont(getFont().deriveFont(Font.BOLD));
                }
                return this;
            }
        });
        JPanel schemeButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        schemeButtons.add(new JButton(schemes.getActivateAction()));
        schemeButtons.add(new JButton(schemes.getDuplicateAction()));
        schemeButtons.add(new JButton(schemes.getRemoveAction()));
        JPanel north = new JPanel(new BorderLayout(0, 4));
        north.add(new JScrollPane(schemeList), BorderLayout.CENTER);
        north.add(schemeButtons, BorderLayout.SOUTH);

        JList actions = createList(schemes.getActionsList(), schemes.getActionSelection());
        actions.setCellRenderer(new CategoriesView.ActionRenderer());
        JPanel lists = new JPanel(new GridLayout(1, 3, 8, 0));
        lists.add(new JScrollPane(createList(schemes.getCategoriesList(), schemes.getCategorySelection())));
        lists.add(new JScrollPane(actions));
        lists.add(new JScrollPane(createList(schemes.getShortcutsList(), schemes.getShortcutsSelection())));
        JPanel shortcutButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        shortcutButtons.add(new JButton(schemes.getAddShortcutAction()));
        shortcutButtons.add(new JButton(schemes.getRemoveShortcutAction()));

        JPanel result = new JPanel(new BorderLayout(0, 8));
        result.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        result.add(north, BorderLayout.NORTH);
        result.add(lists, BorderLayout.CENTER);
        result.add(shortcutButtons, BorderLayout.SOUTH);
        schemes.setComponent(result);
        return result;
    }

    private static JList createList(ListModel listModel, ListSelectionModel selection) {
        JList result = new JList(listModel);
        result.setSelectionModel(selection);
        result.setVisibleRowCount(8);
        return result;
    }
}

package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.MenuManagerModel;
import beldetia.marvin.uif.resource.BundleUtil;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The editor of the menu bar.
 */
public class MenuView {

    private final MenuManagerModel model;

    public MenuView(MenuManagerModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        if (model.getMenuBarModel() == null) {
            return new JLabel(BundleUtil.getBundle(MenuView.class.getPackage().getName() + ".View",
                    MenuView.class).getString("noMenuBar.text"));
        }
        return new ItemMoveView(model.getMenuBarModel()).getComponent();
    }
}

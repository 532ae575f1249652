/*
 * Provides a collection of common edit and window actions plus factory methods for standard menus,
 * all reading labels from one resource bundle. The add methods build copy, cut and paste,
 * select-all or window-close actions over listeners supplied by the caller. They register each
 * action through add and store it so the matching getter can return it. Each getter returns null
 * until its add method has run. The static menu factories pass a fixed key to
 * SwingUtil.createMenu, and the file and recent-files menus also receive that key as their
 * component name.
 */
package beldetia.marvin.swing;

import beldetia.marvin.swing.action.CopyAction;
import beldetia.marvin.swing.action.CutAction;
import beldetia.marvin.swing.action.PasteAction;
import beldetia.marvin.swing.action.SelectAllAction;
import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.LocaleUtil;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JMenu;

public class BasicActions extends Collaction {

   /**
    * While this initializer runs, RESOURCES is still null, so getResourceBundle skips the LOCALES
    * lookup and passes null locales for this first bundle.
    */
   public static final ResourceBundle RESOURCES = getResourceBundle(BasicActions.class.getName());

        private MAction copyAction;
        private MAction cutAction;
        private MAction pasteAction;
        private MAction selectAllAction;
        private MAction closeWindowAction;

        public static final String FILE_MENU_NAME = "file";
        public static final String RECENT_FILE_MENU_NAME = "recentfiles";


        public void addCCCPActions(CCCPListener l) {
                // The same listener object is handed to all three actions, and each field is set
                // only when its add method runs.
                add(copyAction = new CopyAction(RESOURCES, l));
                add(cutAction = new CutAction(RESOURCES, l));
                add(pasteAction = new PasteAction(RESOURCES, l));
        }

        public void addSelectAllAction(SelectAllListener  l) {
                add(selectAllAction = new SelectAllAction(RESOURCES, l));
        }


        public void addWindowCloseAction(Window w, WindowListener l) {
                // The window, its listener and the shared bundle all go to the action's
                // constructor.
                add(closeWindowAction = new WindowCloseAction(RESOURCES, w, l));
        }


   
    public MAction getCopyAction() {
        return copyAction;
    }

    public MAction getCutAction() {
        return cutAction;
    }

    public MAction getPasteAction() {
        return pasteAction;
    }
    
    public MAction getSelectAllAction() {
        return selectAllAction;
    }
    
    public MAction getWindowCloseAction() {
        return closeWindowAction;
    }



    
    public static JMenu createFileMenu() {
        JMenu filemenu = SwingUtil.createMenu(RESOURCES, FILE_MENU_NAME);
        // The component name is the same key used to look up the menu's resources.
        filemenu.setName(FILE_MENU_NAME);
        return filemenu;
    }

    public static JMenu createEditMenu(boolean mnemo) {
        return SwingUtil.createMenu(RESOURCES, "edit", mnemo);
    }

    public static JMenu createViewMenu() {
        return SwingUtil.createMenu(RESOURCES, "view");
    }

    public static JMenu createNewMenu() {
        return SwingUtil.createMenu(RESOURCES, "new");
    }

    public static JMenu createRecentFileListMenu() {
                JMenu menu = SwingUtil.createMenu(RESOURCES, RECENT_FILE_MENU_NAME);
                menu.setName(RECENT_FILE_MENU_NAME);
                return menu;
        }


    public static ResourceBundle getResourceBundle(String name) {
        String locales = null;
        // Bundles loaded after RESOURCES exists use its LOCALES entry; a missing entry is
        // swallowed and leaves locales null.
        if (RESOURCES != null) {
            try {
                locales = RESOURCES.getString("LOCALES");
            } catch (MissingResourceException ex) {}
        }
        return LocaleUtil.getResourceBundle(name, locales);
    }


    

    public interface CCCPListener  {

        public void doCopy();
        public void doCut();
        public void doPaste();

    }
    
    public interface SelectAllListener  {
        public void doSelectAll();
    }



}

/*
 * Holds shortcut schemes, keyboard shortcuts and the active scheme id in serialisable form, either
 * built from configuration or captured from a live ShortcutManager. installShortcuts writes the
 * data back: schemes first so that shortcuts can find them, then each shortcut, then the active
 * scheme. Entries that cannot be applied are printed to standard error and skipped instead of
 * stopping the install.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.shortcut.ShortcutUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;

public class ShortcutsInfo implements Serializable {

    private List schemes;

    private List shortcuts;
    
    /**
     * Id of the scheme to activate; null leaves the manager's current active scheme unchanged.
     */
    private String active;

    public ShortcutsInfo() {
        schemes = new ArrayList(3);
        shortcuts = new ArrayList(10);
    }

    /**
     * Takes a snapshot of a manager. Every scheme becomes a non-deleted SchemeInfo, but only
     * overridden shortcuts that are KeyboardShortcut instances are recorded, each with the command
     * id its scheme reports; other shortcut kinds are dropped.
     */
    public ShortcutsInfo(ShortcutManager mgr) {
        this();

        ShortcutScheme[] schemes = mgr.getShortcutSchemes();

        for (int i = 0; i < schemes.length; i++) {
            addScheme(new SchemeInfo(schemes[i].getID(), schemes[i].getParentID(), schemes[i].getName()));
        }

        // All schemes are recorded in the first loop before any shortcut is read.
        for (int i = 0; i < schemes.length; i++) {
            Shortcut[] shortcuts = schemes[i].getOverridenShortcuts();
            for (int j = 0; j < shortcuts.length; j++) {
                if (shortcuts[j] instanceof KeyboardShortcut) {
                    KeyboardShortcut shortcut = (KeyboardShortcut)shortcuts[j];
                    addShortcut(new ShortcutInfo(ShortcutUtil.keyToString(shortcut.getKeyStroke()), schemes[i].getCommandID(shortcuts[j]), schemes[i].getID()));
                }
            }
        }

        setActive(mgr.getActive());
    }

    /**
     * Appends the other instance's schemes and shortcuts without checking for duplicates; its
     * active scheme id is not copied.
     */
    public void add(ShortcutsInfo info) {
        SchemeInfo[] schemes = info.getSchemes();
        for (int i = 0; i < schemes.length; i++) {
            addScheme(schemes[i]);
        }
        ShortcutInfo[] shortcuts = info.getShortcuts();
        for (int i = 0; i < shortcuts.length; i++) {
            addShortcut(shortcuts[i]);
        }
    }

    public SchemeInfo[] getSchemes() {
        return (SchemeInfo[])schemes.toArray(new SchemeInfo[schemes.size()]);
    }

    public void addScheme(SchemeInfo info) {
        schemes.add(info);
    }

    public ShortcutInfo[] getShortcuts() {
        return (ShortcutInfo[])shortcuts.toArray(new ShortcutInfo[shortcuts.size()]);
    }

    public void addShortcut(ShortcutInfo info) {
        shortcuts.add(info);
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void installShortcuts(ShortcutManager manager) {
        // Schemes are processed in list order, so a child whose parent appears later in the list
        // and is not yet in the manager is reported and skipped.
        for (Iterator it = schemes.iterator(); it.hasNext();) {
            SchemeInfo scheme = (SchemeInfo)it.next();
            if (scheme.isDeleted()) {
                manager.removeShortcutSchema(scheme.getId());
                continue;
            }
            ShortcutScheme parent = null;
            if (scheme.getParentID() != null) {
                parent = manager.getShortcutScheme(scheme.getParentID());
                if (parent == null) {
                    System.err.println("Missing parent scheme for " + scheme.getId());
                    continue;
                }
            }
            // An existing scheme keeps its parent and shortcuts; only a non-null display name is
            // applied to it.
            if (!manager.hasShortcutSchema(scheme.getId())) {
                manager.addShortcutScheme(new ShortcutScheme(parent, scheme.getId(), scheme.getDisplayName()));
            } else {
                if (scheme.getDisplayName() != null) {
                    manager.getShortcutScheme(scheme.getId()).setName(scheme.getDisplayName());
                }
            }
        }

        for (Iterator it = shortcuts.iterator(); it.hasNext();) {
            ShortcutInfo info = (ShortcutInfo)it.next();
            KeyStroke keyStroke = ShortcutUtil.stringToKey(info.getKeyStroke());
            // A keystroke string that stringToKey turns into null is reported, and that shortcut
            // is skipped.
            if (keyStroke == null) {
                System.err.println("Invalid shortcut keystroke: " + info.getKeyStroke());
                continue;
            }

            ShortcutScheme scheme = manager.getShortcutScheme(info.getSchemeID());
            // A scheme id that the manager does not know, including one skipped above for a
            // missing parent, causes the shortcut to be reported and skipped.
            if (scheme == null) {
                System.err.println("Missing scheme " + info.getSchemeID() + " for key " + info.getKeyStroke());
                continue;
            }

            scheme.addShortcut(info.getCommandID(), new KeyboardShortcut(keyStroke));
        }
        
        // Activation runs last, after the schemes it may name have been added.
        if (active != null) {
            manager.setActive(active);
        }
    }

}

/*
 * Keeps a registry of commands and folders in parallel Vectors, where the same index in each
 * command Vector, and in each folder Vector, describes one entry in insertion order. Labels are
 * looked up when an entry is added, from the resource bundle named after the registering class and
 * the locales set by init, so init should come before any add call. Folder names are paths whose
 * first character is the separator, and every parent path must be added before its child. Commands
 * may point to an already added folder by name. Serialization uses a hand-written format, so every
 * list is marked transient.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.util.text.LocaleUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Command plugger class. A command plugger has folders and commands.
 * Commands and folders are identified with strings (keys).
 * Both folders and commands have labels, read from the resource bundle of
 * the plugger class that added them; commands may also have icons.
 * A command may belong to a previously added folder.
 */
public class CommandPlugger implements Serializable {
    
    private static final long serialVersionUID = 2693596825215818164L;
    
    // plugger locale strings (serialized manually)
    private transient String defaultLocales;

    /**
     * commands, commandModNames, commandFolders, commandLabels, commandIcons and
     * commandPluggerClasses must stay the same length, as one index addresses all six.
     */
    private transient Vector commands;
    private transient Vector commandModNames;
    private transient Vector commandFolders;
    private transient Vector commandLabels;
    private transient Vector commandIcons;
    private transient Vector commandPluggerClasses;
    private transient Vector folders;
    private transient Vector folderLabels;
    private transient Vector folderPluggerClasses;

    public CommandPlugger() {
        // Creates all the empty lists; a subclass can call clear again to drop every entry.
        clear();
    }

    public void init(String locales) {
        this.defaultLocales = locales;
    }

    protected final void clear() {
        folders = new Vector();
        folderLabels = new Vector();
        folderPluggerClasses = new Vector();
        commands = new Vector();
        commandModNames = new Vector();
        commandFolders = new Vector();
        commandLabels = new Vector();
        commandIcons = new Vector();
        commandPluggerClasses = new Vector();
    }

    protected final void addCommand(String cmd, String modname, Object icon,
                                    String folder, Class cl) {
        // Command keys are unique across all folders; adding the same key twice throws before any
        // list changes.
        if (commands.contains(cmd))
            throw new IllegalArgumentException("Command \"" + cmd + "\" already added");

        // A folder string of length 0 or 1 is stored as "", meaning no folder; a longer one must
        // match a name already passed to addFolder, not a label.
        if (folder.length() > 1) {
            // uses the folder name for folder access, not label
            if (!folders.contains(folder))
                throw new IllegalArgumentException("Cannot add command to unknown folder \"" + folder + "\"");
            else commandFolders.addElement(folder);
        } else commandFolders.addElement("");

        commands.addElement(cmd);
        commandModNames.addElement(modname);
        
        ResourceBundle rc = getResourceBundle(cl.getName(), defaultLocales);
        // getString throws MissingResourceException when the registering class's bundle has no key
        // equal to the command string.
        commandLabels.addElement(rc.getString(cmd));
        
        // A null icon is stored as Boolean.FALSE, and getCommandIcon turns any Boolean back into
        // null.
        commandIcons.addElement(icon != null ? icon : Boolean.FALSE);
        commandPluggerClasses.addElement(cl);
    }

    protected final void addFolder(String name, Class cl)
        throws IllegalArgumentException {
        // check that all the parent folders were added before;
        // the first character of the name is the path separator

        char sep = name.charAt(0);
        for (int i = 1; i < name.length(); i++) {
            if (name.charAt(i) == sep) {
                String s = name.substring(0, i);
                if (!folders.contains(s))
                    throw new IllegalArgumentException("Cannot add unnamed folder \"" + name + "\"");
            }
        }

        // Adding an existing folder again is silently ignored, and the first label and class stay
        // in place.
        if (!folders.contains(name)) {
            folders.addElement(name);
            
            ResourceBundle rc = getResourceBundle(cl.getName(), defaultLocales);
            folderLabels.addElement(rc.getString(name));
            
            folderPluggerClasses.addElement(cl);
        }
    }

    public final int getCommandCount() {
        return commands.size();
    }

    public final String getCommand(int i) {
        return (String)commands.elementAt(i);
    }

    public final String getCommandLabel(int i) {
        return (String)commandLabels.elementAt(i);
    }

    public final Object getCommandIcon(int i) {
        Object icon = commandIcons.elementAt(i);
        
        // not icon if just Boolean
        return icon instanceof Boolean ? null : icon;
    }

    /**
     * Lookups by key give null for an unknown command or folder, while lookups by index throw for
     * an index out of range.
     */
    public final String getCommandFolder(String cmd) {
        int i = commands.indexOf(cmd);
        return i >= 0 ? (String)commandFolders.elementAt(i) : null;
    }

    public final Class getCommandPluggerClass(int i) {
        return (Class)commandPluggerClasses.elementAt(i);
    }

    public final int getFolderCount() {
        return folders.size();
    }

    public final String getFolderName(int i) {
        return (String)folders.elementAt(i);
    }

    public final String getFolderLabel(int i) {
        return (String)folderLabels.elementAt(i);
    }

    public final String getFolderLabel(String folder) {
        int i = folders.indexOf(folder);
        return i >= 0 ? getFolderLabel(i) : null;
    }

    public final Class getFolderPluggerClass(int i) {
        return (Class)folderPluggerClasses.elementAt(i);
    }

    /**
     * The bundle is looked up again on each call from the stored class and the current locales,
     * not cached.
     */
    public final ResourceBundle getFolderPluggerRC(int i) {
        Class cl = getFolderPluggerClass(i);
        return getResourceBundle(cl.getName(), defaultLocales);
    }

    public final ResourceBundle getFolderPluggerRC(String name) {
        int i = folders.indexOf(name);
        return i >= 0 ? getFolderPluggerRC(i) : null;
    }

    public final ResourceBundle getCommandPluggerRC(int i) {
        Class cl = getCommandPluggerClass(i);
        return getResourceBundle(cl.getName(), defaultLocales);
    }

    public final String getModuleName(String cmd) {
        int i = commands.indexOf(cmd);
        return i >= 0 ? (String)commandModNames.elementAt(i) : null;
    }

    public static ResourceBundle getResourceBundle(String name, String locales) {
    	return LocaleUtil.getResourceBundle(name, locales);
    }

    // --- serialization utility ---
    
    private static void serializeVec(Vector v, ObjectOutputStream oos)
        throws IOException {
        oos.writeInt(v.size());
        for (int i = 0; i < v.size(); i++)
            oos.writeObject(v.elementAt(i));
    }

    private static Vector deserializeVec(ObjectInputStream ois)
        throws IOException, ClassNotFoundException {
        int n = ois.readInt();
        Vector v = new Vector();
        for (int i = 0; i < n; i++)
            v.addElement(ois.readObject());
        return v;
    }
   
    private void writeObject(ObjectOutputStream oos)
        throws IOException {
        // The version byte 0 is checked by readObject, which rejects any larger value.
        oos.writeByte(0); // version

        // Bit 0 of this flag word records whether a locale string follows.
        int f = defaultLocales != null ? 1 : 0;
        oos.writeInt(f);
        if ((f & 0x1) != 0) oos.writeObject(defaultLocales);
 
        // The lists are written in a fixed order that differs from the field declarations;
        // readObject must read them back in exactly this order.
        serializeVec(folders, oos);
        serializeVec(folderLabels, oos);
        serializeVec(folderPluggerClasses, oos);
        serializeVec(commands, oos);
        serializeVec(commandLabels, oos);
        serializeVec(commandIcons, oos);
        serializeVec(commandPluggerClasses, oos);
        serializeVec(commandFolders, oos);
        serializeVec(commandModNames, oos);
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Only version 0 is accepted; a stream from a higher version fails with an IOException
        // before any field is read.
        if (version > 0)
            throw new IOException("Cannot deserialize plugger with future version (" +
                                  Integer.toString(version) + ")");

        int f = ois.readInt();
        if ((f & 0x1) != 0) defaultLocales = (String)ois.readObject();

        folders = deserializeVec(ois);
        folderLabels = deserializeVec(ois);
        folderPluggerClasses = deserializeVec(ois);
        commands = deserializeVec(ois);
        commandLabels = deserializeVec(ois);
        commandIcons = deserializeVec(ois);
        commandPluggerClasses = deserializeVec(ois);
        commandFolders = deserializeVec(ois);
        commandModNames = deserializeVec(ois);
    }
}

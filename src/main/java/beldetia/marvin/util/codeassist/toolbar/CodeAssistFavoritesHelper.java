/*
 * Keeps an in-memory list of favorite completion items and stores it in a tab-separated dotfile.
 * The constructor loads the file, callers add or remove items, and writeFavorites() overwrites the
 * file with the current list. Each line holds the item's text and a type tag (plugin, userdefined
 * or function), plus a third column with the macro for user-defined items. readFavorites()
 * rebuilds items through CompletableFactory according to that tag. Line breaks and tabs inside
 * text are written as backslash-n and backslash-t, so one item stays on one line and the columns
 * stay split by tabs.
 */
package beldetia.marvin.util.codeassist.toolbar;

import beldetia.marvin.util.codeassist.Completable;
import beldetia.marvin.util.codeassist.CompletableFactory;
import beldetia.marvin.util.codeassist.UserDefinedCompletable;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for reading and writing list of favorites.
 *
 */

public class CodeAssistFavoritesHelper {
    
    /**
     * Resolved once when the class loads, so every instance reads and writes the same file.
     */
    private static final String FAVORITES_PATH =
            DotfileUtil.getDotFile("/alchemist/.chemterm_favorites").getAbsolutePath();
    
    /**
     * Kept in insertion order; addToFavorites does not check for duplicates.
     */
    private List<Completable> favorites = new LinkedList<Completable>();

    public CodeAssistFavoritesHelper() {
        readFavorites();
    }
    
    /**
     * Returns an unmodifiable copy of the favorites list.
     */
    public List<Completable> getFavorites() {
        // Copies the items into a new list, so later adds or removes on this helper do not change
        // a list a caller already holds.
        List<Completable> list = new ArrayList<Completable>();
        Iterator<Completable> it = favorites.iterator();
        while(it.hasNext()) {
            list.add(it.next());
        }
        return Collections.unmodifiableList(list);
    }
    
    public void addToFavorites(Completable item) {
        favorites.add(item);
    }

    public void removeFromFavorites(Completable item) {
        favorites.remove(item);
    }

    /**
     * Write the accepted items in the favorites file.
     */
    public void writeFavorites() {
        Writer dos = null;
        try {
            final File file = new File(FAVORITES_PATH);
            // Creates missing parent directories so FileWriter can open the file the first time
            // favorites are saved.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // FileWriter truncates the file, so it is rewritten from scratch with only the current
            // list.
            dos = new FileWriter(file);
            for (Completable item : favorites) {
                String name = item.toString();
                // Each line-break variant becomes a literal backslash followed by n, e.g. "a"
                // newline "b" is written as a\nb on one line.
                name = name.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n");
                name = name.replaceAll("\t", "\\\\t");
                StringBuffer buffer = new StringBuffer(name);
                if(item.getType() == Completable.CompletableType.PLUG_IN) {
                    buffer.append("\tplugin");
                }
                else if(item.getType() == Completable.CompletableType.USER_DEFINED) {
                    buffer.append("\tuserdefined");
                    buffer.append("\t");
                    String desc;
                    // For user-defined items the third column carries the macro text when the item
                    // provides one, otherwise its description.
                    if(item instanceof UserDefinedCompletable) {
                        desc = ((UserDefinedCompletable)item).getMacro();
                    }
                    else {
                        desc = item.getDescription();
                    }
                    desc = desc.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n");
                    desc = desc.replaceAll("\t", "\\\\t");
                    buffer.append(desc);
                }
                else {
                    buffer.append("\tfunction");
                }
                // One newline per item lets readFavorites get exactly one item from each readLine
                // call.
                buffer.append("\n");
                dos.write(buffer.toString());
            }
        } catch (IOException e) {
            // The error is printed but not rethrown, so callers get no signal that saving failed.
            e.printStackTrace();
        }
        finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    //pass
                }
            }
        }
    }
    
    public void readFavorites() {
        // Clearing first makes a read replace the in-memory list rather than merge into it; if the
        // file cannot be opened, the list stays empty.
        favorites.clear();
        BufferedReader dis = null;
        try {
            dis = new BufferedReader(new FileReader(FAVORITES_PATH));
            String line = dis.readLine();
            while(line != null) {
                Completable item = null;
                // Columns are split on tabs, e.g. "foo<TAB>function" gives ["foo", "function"];
                // escaped tabs inside text are not split.
                String[] data = line.split("\t");
                if(data.length > 1) {
                    // Tags are compared ignoring case.
                    if(data[1].equalsIgnoreCase("plugin")) {
                        item = CompletableFactory.parseAsPlugIn(data[0]);
                    }
                    else if(data[1].equalsIgnoreCase("function")){
                        item = CompletableFactory.parseAsFunction(data[0]);
                    }
                    else if(data[1].equalsIgnoreCase("userdefined") && data.length > 2) {
                        // The name and macro columns are joined back with tabs, plus a trailing
                        // tab and space, before being handed to parseAsMacro.
                        String macro = data[0] + "\t" + data[2] + "\t ";
                        item = CompletableFactory.parseAsMacro(macro);
                    }
                }
                else {
                    // no type column: read as a plug-in
                    item = CompletableFactory.parseAsPlugIn(data[0]);
                }
                // Lines for which no item was built are skipped, so one bad line does not stop the
                // rest from loading.
                if(item != null) {
                    favorites.add(item);
                }
                line = dis.readLine();
            }
        } catch (IOException e) {
            //pass
        }
        finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    //pass
                }
            }
        }
    }

    
}

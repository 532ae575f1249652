package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;

/**
 * The formats still possible during recognition. Each format name is an entry with its
 * recognizer priority (a lower number is preferred) and its recognizer. Entries are grouped in
 * levels by priority (level = priority / 10); the recognizers of a level are created when the
 * level is made, and higher levels are consulted only when the lower ones need no more lines.
 */
public class RecognizerList {

    private static class Entry {
        final String name;
        final MFileFormat format;
        final int priority;
        Recognizer recognizer;

        Entry(String name, MFileFormat format, int priority) {
            this.name = name;
            this.format = format;
            this.priority = priority;
        }
    }

    /** All entries. */
    private List<Entry> entries = new ArrayList<Entry>();
    /** Entries with a recognizer, by level. */
    private List<List<Entry>> levels = new ArrayList<List<Entry>>();
    private List<Boolean> levelMade = new ArrayList<Boolean>();

    /**
     * Creates the list of all names of the formats and makes level 0.
     */
    public RecognizerList(MFileFormat[] formats) throws MolFormatException {
        for (int i = 0; i < formats.length; i++) {
            MFileFormat f = formats[i];
            String[] names = f.getNames();
            for (int j = 0; j < names.length; j++) {
                int p;
                try {
                    p = f.getPriority(names[j]);
                } catch (IllegalArgumentException ex) {
                    p = 10;
                }
                Entry e = new Entry(names[j], f, p);
                entries.add(e);
                if (f.isFlagSet(MFileFormat.F_RECOGNIZER)) {
                    int level = p / 10;
                    while (levels.size() <= level) {
                        levels.add(new ArrayList<Entry>());
                        levelMade.add(Boolean.FALSE);
                    }
                    levels.get(level).add(e);
                }
            }
        }
        if (levels.size() > 0) {
            makeLevel(0);
        }
    }

    private RecognizerList(List<Entry> l) {
        entries = l;
    }

    public int getLevelCount() {
        return levels.size();
    }

    public boolean isLevelMade(int level) {
        return levelMade.get(level).booleanValue();
    }

    /** Creates the recognizers of a level. */
    public void makeLevel(int level) throws MolFormatException {
        List<Entry> l = levels.get(level);
        for (int i = 0; i < l.size(); i++) {
            Entry e = l.get(i);
            if (e.recognizer == null) {
                e.recognizer = e.format.createRecognizer(e.name);
            }
        }
        levelMade.set(level, Boolean.TRUE);
    }

    /** The number of recognizers at a level. */
    public int size(int level) {
        return level < levels.size() ? levels.get(level).size() : 0;
    }

    public Recognizer getRecognizer(int level, int i) {
        return levels.get(level).get(i).recognizer;
    }

    /** The number of format names in the list. */
    public int size() {
        return entries.size();
    }

    public String getName(int i) {
        return entries.get(i).name;
    }

    /** Removes a format name. */
    public void remove(String name) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.name.equals(name)) {
                remove(e);
            }
        }
    }

    /** Removes every format name except the given one. */
    public void removeAllExcept(String name) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (!e.name.equals(name)) {
                remove(e);
            }
        }
    }

    /**
     * Removes the formats whose flags do not match <code>flags</code> under <code>mask</code>.
     */
    public void removeAllExcept(long flags, long mask) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if ((e.format.getFlags() & mask) != (flags & mask)) {
                remove(e);
            }
        }
    }

    private void remove(Entry e) {
        entries.remove(e);
        for (int i = 0; i < levels.size(); i++) {
            levels.get(i).remove(e);
        }
    }

    /**
     * The formats having the extension of the file name.
     */
    public RecognizerList selectByExtension(String fname) {
        List<Entry> l = new ArrayList<Entry>();
        int i = fname.lastIndexOf('.');
        if (i >= 0 && fname.lastIndexOf('/') < i && fname.lastIndexOf('\\') < i) {
            String ext = fname.substring(i + 1);
            for (int j = 0; j < entries.size(); j++) {
                Entry e = entries.get(j);
                String[] exts = e.format.getExtensions();
                for (int k = 0; k < exts.length; k++) {
                    if (exts[k].equalsIgnoreCase(ext)) {
                        l.add(e);
                        break;
                    }
                }
            }
        }
        return new RecognizerList(l);
    }

    /** The formats of the highest priority (lowest priority number). */
    public RecognizerList selectHighestPriority() {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            min = Math.min(min, entries.get(i).priority);
        }
        List<Entry> l = new ArrayList<Entry>();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).priority == min) {
                l.add(entries.get(i));
            }
        }
        return new RecognizerList(l);
    }

    /** The format names separated by commas. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(entries.get(i).name);
        }
        return sb.toString();
    }
}

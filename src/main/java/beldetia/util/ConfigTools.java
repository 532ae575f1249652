package beldetia.util;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Helpers of the command line tools and of their configuration files:
 * reading structures given as strings or files, reading and writing
 * molecules with error handling, and simple text and XML processing.
 * <p>A structure reference has a type: "string" is a molecule string (a file
 * of that name is read if the string cannot be parsed), "path" is a file
 * name, and no type means a file if one exists, else a string. Relative file
 * names are taken relative to the given directory.
 */
public class ConfigTools {

    /**
     * The property of the molecules returned by readMol for a record that
     * could not be read; its value is the error message.
     */
    private static final String READ_ERROR_PROPERTY = "ConfigTools.readError";

    /**
     * The separator of the items of an action list.
     */
    private static final String ITEM_SEPARATOR = "..";

    private ConfigTools() {
    }

    /**
     * Returns the whole text of the reader; lines are joined with '\n'.
     */
    public static String getContent(BufferedReader br) throws IOException {
        StringBuffer sb = new StringBuffer();
        String line;
        boolean first = true;
        while ((line = br.readLine()) != null) {
            if (!first) {
                sb.append('\n');
            }
            sb.append(line);
            first = false;
        }
        br.close();
        return sb.toString();
    }

    /**
     * Splits an action list at ".." into its (trimmed, non-empty) items.
     */
    public static String[] getItems(String str) {
        List items = new ArrayList();
        int start = 0;
        while (true) {
            int i = str.indexOf(ITEM_SEPARATOR, start);
            String item = (i < 0 ? str.substring(start) : str.substring(start, i)).trim();
            if (item.length() > 0) {
                items.add(item);
            }
            if (i < 0) {
                break;
            }
            start = i + ITEM_SEPARATOR.length();
        }
        return (String[]) items.toArray(new String[items.size()]);
    }

    /**
     * Splits the string at any of the delimiter characters into its
     * (trimmed, non-empty) items.
     */
    public static String[] getItems(String str, String delimiters) {
        List items = new ArrayList();
        java.util.StringTokenizer st = new java.util.StringTokenizer(str, delimiters);
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return (String[]) items.toArray(new String[items.size()]);
    }

    /**
     * Whether the string is an XML document with the given root element.
     */
    public static boolean isXML(String str, String root) {
        String s = str.trim();
        int i = 0;
        while ((i = s.indexOf('<', i)) >= 0) {
            if (i + 1 < s.length() && (s.charAt(i + 1) == '?' || s.charAt(i + 1) == '!')) {
                i++;
                continue;
            }
            int j = i + 1;
            while (j < s.length() && !Character.isWhitespace(s.charAt(j))
                   && s.charAt(j) != '>' && s.charAt(j) != '/') {
                j++;
            }
            return s.startsWith("<") && s.substring(i + 1, j).equals(root);
        }
        return false;
    }

    /**
     * Returns the first element of the given name in the XML document
     * (the root included) as XML text, or null if there is none.
     */
    public static String extractSection(Reader reader, String name) throws IOException {
        Document doc = readXML(reader);
        Element e = findElement(doc.getRootElement(), name);
        return e == null ? null : e.asXML();
    }

    private static Document readXML(Reader reader) throws IOException {
        try {
            return new SAXReader().read(reader);
        } catch (DocumentException e) {
            IOException ioe = new IOException("Bad XML: " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    private static Element findElement(Element e, String name) {
        if (e.getName().equals(name)) {
            return e;
        }
        for (Iterator it = e.elementIterator(); it.hasNext();) {
            Element found = findElement((Element) it.next(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads a configuration file and returns its text with the structure
     * files it refers to built in: in an XML configuration every
     * "Structure" attribute that names an existing file (relative to the
     * directory of the configuration) gets the content of that file, and its
     * "Type" becomes "string". Other files are returned as they are.
     */
    public static String convertStructures(File file) throws IOException {
        String content = getContent(new BufferedReader(new FileReader(file)));
        if (!content.trim().startsWith("<")) {
            return content;
        }
        Document doc = readXML(new StringReader(content));
        convertStructures(doc.getRootElement(), file.getParent());
        return doc.asXML();
    }

    private static void convertStructures(Element e, String dir) throws IOException {
        Attribute structure = e.attribute("Structure");
        if (structure != null && !"string".equals(e.attributeValue("Type"))) {
            File f = resolve(structure.getValue(), dir);
            if (f.isFile()) {
                structure.setValue(getContent(new BufferedReader(new FileReader(f))));
                e.addAttribute("Type", "string");
            }
        }
        for (Iterator it = e.elementIterator(); it.hasNext();) {
            convertStructures((Element) it.next(), dir);
        }
    }

    private static File resolve(String name, String dir) {
        File f = new File(name);
        return (f.isAbsolute() || dir == null) ? f : new File(dir, name);
    }

    private static MolImporter importer(String s, String type, String dir, boolean query)
            throws IOException {
        File f = resolve(s, dir);
        MolImporter mi;
        if ("path".equals(type) || (type == null && f.isFile())) {
            mi = new MolImporter(f, null);
        } else {
            mi = new MolImporter(new ByteArrayInputStream(s.getBytes()));
        }
        mi.setQueryMode(query);
        return mi;
    }

    private static Molecule[] readAll(MolImporter mi) throws IOException {
        List mols = new ArrayList();
        try {
            Molecule m;
            while ((m = mi.read()) != null) {
                mols.add(m);
            }
        } finally {
            mi.close();
        }
        return (Molecule[]) mols.toArray(new Molecule[mols.size()]);
    }

    /**
     * Reads the molecules of a structure reference in query mode.
     */
    public static Molecule[] getQueryMolecules(String s, String type, String dir) throws IOException {
        try {
            return readAll(importer(s, type, dir, true));
        } catch (MolFormatException e) {
            File f = resolve(s, dir);
            if ("string".equals(type) && f.isFile()) {
                return readAll(importer(s, "path", dir, true));
            }
            throw e;
        }
    }

    /**
     * Reads the first molecule of a structure reference in query mode.
     * @throws MolFormatException if there is no molecule
     */
    public static Molecule getQueryMolecule(String s, String type, String dir) throws IOException {
        Molecule[] mols = getQueryMolecules(s, type, dir);
        if (mols.length == 0) {
            throw new MolFormatException("No molecule in " + s);
        }
        return mols[0];
    }

    /**
     * Returns an importer in query mode for a file, or for a molecule
     * string if no such file exists.
     */
    public static MolImporter getQueryMolImporter(String s) throws IOException {
        return importer(s, null, null, true);
    }

    /**
     * Returns an importer for a file, or for a molecule string if no such
     * file exists.
     */
    public static MolImporter getTargetMolImporter(String s) throws IOException {
        return importer(s, null, null, false);
    }

    /**
     * Returns the importers of the arguments that no option took (files or
     * molecule strings); the standard input if there are none.
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        List list = new ArrayList();
        String s;
        while ((s = clq.notUsed()) != null) {
            list.add(getTargetMolImporter(s));
        }
        if (list.isEmpty()) {
            list.add(new MolImporter(System.in));
        }
        return (MolImporter[]) list.toArray(new MolImporter[list.size()]);
    }

    /**
     * Reads the first molecule of a file or molecule string.
     * @throws MolFormatException if there is no molecule
     */
    public static Molecule getTargetMolecule(String s) throws IOException {
        MolImporter mi = getTargetMolImporter(s);
        try {
            Molecule m = mi.read();
            if (m == null) {
                throw new MolFormatException("No molecule in " + s);
            }
            return m;
        } finally {
            mi.close();
        }
    }

    /**
     * Reads the next molecule. A record that cannot be read throws, or with
     * <code>ignoreError</code> gives an empty molecule for which
     * isReadErrorMol is true.
     * @return the molecule, or null at the end of the input
     */
    public static Molecule readMol(MolImporter mi, boolean ignoreError) throws IOException {
        try {
            return mi.read();
        } catch (MolFormatException e) {
            if (!ignoreError) {
                throw e;
            }
            Molecule m = new Molecule();
            m.setProperty(READ_ERROR_PROPERTY, String.valueOf(e.getMessage()));
            return m;
        }
    }

    /**
     * Whether the molecule stands for a record that readMol could not read.
     */
    public static boolean isReadErrorMol(Molecule m) {
        return m.getProperty(READ_ERROR_PROPERTY) != null;
    }

    /**
     * Returns the error of a record that readMol could not read, or null.
     */
    public static String getReadErrorMessage(Molecule m) {
        return m.getProperty(READ_ERROR_PROPERTY);
    }

    /**
     * Writes the molecule. An error throws, or with <code>ignoreError</code>
     * is printed to the standard error and the molecule is skipped.
     */
    public static void writeMol(Molecule m, MolExporter exporter, boolean ignoreError)
            throws IOException {
        try {
            exporter.write(m);
        } catch (IOException e) {
            if (!ignoreError) {
                throw e;
            }
            System.err.println("Cannot write molecule: " + e.getMessage());
        }
    }
}

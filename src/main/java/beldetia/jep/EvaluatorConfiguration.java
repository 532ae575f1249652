package beldetia.jep;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommandI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The functions and variables of an evaluator, read from an XML configuration:
 * <pre>
 * &lt;Evaluator&gt;
 *   &lt;Functions&gt;
 *     &lt;Function ID="formalCharge" Class="beldetia.jep.function.FormalCharge"&gt;
 *       &lt;Param Name="..." Value="..."/&gt;                    (settings of the function)
 *       &lt;ReturnType&gt;..&lt;/ReturnType&gt; &lt;Description&gt;..&lt;/Description&gt;
 *       &lt;Parameters&gt;..&lt;/Parameters&gt; &lt;Example&gt;..&lt;/Example&gt;
 *       &lt;MoleculeContextExample&gt;..&lt;/MoleculeContextExample&gt;
 *       &lt;ReactionContextExample&gt;..&lt;/ReactionContextExample&gt;
 *       &lt;Categories&gt;cat1,cat2&lt;/Categories&gt;
 *       &lt;UserParam Name=".." Type=".." Mandatory="true" Multiple="false" Default=".."/&gt;
 *     &lt;/Function&gt;
 *   &lt;/Functions&gt;
 *   &lt;Plugins&gt;
 *     &lt;Plugin ID="charge" Class="plugin class" JAR="plugin jar"&gt; (same children) &lt;/Plugin&gt;
 *   &lt;/Plugins&gt;
 *   &lt;Matching ID="match" Class="function class" Type="0"/&gt;   (0: boolean, 1, 2: count)
 *   &lt;Dissimilarity ID="dissimilarity" Class="function class" Descriptors="CF,PF"/&gt;
 *   &lt;Variables&gt; &lt;Variable ID="x" Value="..."/&gt; &lt;/Variables&gt;
 * &lt;/Evaluator&gt;
 * </pre>
 * Plugin functions are made by the class beldetia.jep.function.Plugin, the others by their
 * Class. A function whose class is not available is reported and left out. A variable value
 * that is a number is stored as a Double, other values as strings.
 */
public class EvaluatorConfiguration {

    private static final String PLUGIN_FUNCTION_CLASS = "beldetia.jep.function.Plugin";

    private Hashtable vartab = new Hashtable();
    private Hashtable funtab = new Hashtable();
    private Hashtable functionParameterData = new Hashtable();
    private Hashtable<String, CTFunctionData> functionData = new Hashtable<String, CTFunctionData>();
    private HashSet pluginIDs = new HashSet();

    public EvaluatorConfiguration(InputStream is, Standardizer standardizer)
            throws ParseException {
        this(parse(is), null, standardizer);
    }

    public EvaluatorConfiguration(File f, Standardizer standardizer) throws ParseException {
        this(parse(f), f.getParent(), standardizer);
    }

    public EvaluatorConfiguration(String configString, String baseDir,
            Standardizer standardizer) throws ParseException {
        this(parse(new ByteArrayInputStream(configString.getBytes())), baseDir, standardizer);
    }

    /**
     * @param baseDir the directory of the configuration file; the configuration refers to no
     * other files, so it is not needed
     */
    public EvaluatorConfiguration(Element root, String baseDir, Standardizer standardizer)
            throws ParseException {
        for (Element e : children(root, "Functions", "Function")) {
            addFunction(e, e.getAttribute("Class"), null, CTFunctionData.FUNCTION, standardizer);
        }
        for (Element e : children(root, "Plugins", "Plugin")) {
            addFunction(e, PLUGIN_FUNCTION_CLASS, e, CTFunctionData.PLUGIN_FUNCTION, standardizer);
        }
        NodeList l = root.getElementsByTagName("Matching");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            addFunction(e, e.getAttribute("Class"), null, CTFunctionData.FUNCTION, standardizer);
        }
        l = root.getElementsByTagName("Dissimilarity");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            addFunction(e, e.getAttribute("Class"), null, CTFunctionData.FUNCTION, standardizer);
        }
        for (Element e : children(root, "Variables", "Variable")) {
            String value = e.getAttribute("Value");
            try {
                vartab.put(e.getAttribute("ID"), new Double(value));
            } catch (NumberFormatException ex) {
                vartab.put(e.getAttribute("ID"), value);
            }
        }
    }

    public Hashtable getVartab() {
        return vartab;
    }

    public Hashtable getFuntab() {
        return funtab;
    }

    /** Function ID to the text of its Parameters element. */
    public Hashtable getFunctionParameterData() {
        return new Hashtable(functionParameterData);
    }

    public HashSet getPluginIDs() {
        return new HashSet(pluginIDs);
    }

    public Hashtable<String, CTFunctionData> getFunctionData() {
        return new Hashtable<String, CTFunctionData>(functionData);
    }

    public void setFingerprintGenerator(FingerprintGenerator fg) {
        for (Iterator it = funtab.values().iterator(); it.hasNext();) {
            Object f = it.next();
            if (f instanceof MatchFunction) {
                ((MatchFunction) f).setFingerprintGenerator(fg);
            }
        }
    }

    public void setLicenseEnvironment(String env) {
        for (Iterator it = funtab.values().iterator(); it.hasNext();) {
            Object f = it.next();
            try {
                f.getClass().getMethod("setLicenseEnvironment", String.class).invoke(f, env);
            } catch (NoSuchMethodException e) {
                // not a licensed function
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void addFunction(Element e, String cl, Element plugin, int functionType,
            Standardizer standardizer) throws ParseException {
        String id = e.getAttribute("ID");
        Properties params = new Properties();
        for (Element p : children(e, "Param")) {
            params.setProperty(p.getAttribute("Name"), p.getAttribute("Value"));
        }
        PostfixMathCommandI function;
        try {
            Class c = Class.forName(cl);
            if (plugin != null) {
                function = (PostfixMathCommandI) c.getConstructor(String.class, String.class,
                        String.class, Properties.class).newInstance(id,
                        attribute(plugin, "Class"), attribute(plugin, "JAR"), params);
                pluginIDs.add(id);
            } else if (e.getNodeName().equals("Matching")) {
                String type = attribute(e, "Type");
                function = (PostfixMathCommandI) c.getConstructor(int.class,
                        beldetia.util.SearchAttributes.class).newInstance(
                        type != null ? Integer.parseInt(type) : 0, null);
            } else {
                function = (PostfixMathCommandI) c.newInstance();
            }
        } catch (ClassNotFoundException ex) {
            System.err.println("Chemical Terms function " + id + " is not available: class "
                    + ex.getMessage() + " not found.");
            return;
        } catch (LinkageError ex) {
            System.err.println("Chemical Terms function " + id + " is not available: " + ex);
            return;
        } catch (Exception ex) {
            throw new ParseException("Cannot create function " + id + ": " + ex);
        }
        if (function instanceof ChemFunction && plugin == null) {
            ((ChemFunction) function).setParameters(params);
        }
        if (function instanceof MatchFunction && standardizer != null) {
            ((MatchFunction) function).setStandardizer(standardizer);
        }
        if (function instanceof DissimilarityFunction) {
            String d = attribute(e, "Descriptors");
            ((DissimilarityFunction) function).descriptors = d != null ? d.split(",") : null;
        }
        funtab.put(id, function);

        String parameters = text(e, "Parameters");
        if (parameters != null) {
            functionParameterData.put(id, parameters);
        }
        ArrayList<UserParam> ups = new ArrayList<UserParam>();
        for (Element u : children(e, "UserParam")) {
            ups.add(new UserParam(u.getAttribute("Name"), u.getAttribute("Type"),
                    !"false".equals(u.getAttribute("Mandatory")),
                    "true".equals(u.getAttribute("Multiple")), attribute(u, "Default")));
        }
        String cats = text(e, "Categories");
        functionData.put(id, new CTFunctionData(functionType, text(e, "ReturnType"),
                text(e, "Description"), parameters, ups.toArray(new UserParam[ups.size()]),
                text(e, "Example"), text(e, "MoleculeContextExample"),
                text(e, "ReactionContextExample"),
                cats != null ? cats.split(",") : new String[0]));
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static String text(Element e, String name) {
        ArrayList<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0).getTextContent().trim();
    }

    /** The child elements of the given name. */
    private static ArrayList<Element> children(Element e, String name) {
        ArrayList<Element> l = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                l.add((Element) n);
            }
        }
        return l;
    }

    /** The elements at parent/name under root. */
    private static ArrayList<Element> children(Element root, String parent, String name) {
        ArrayList<Element> l = new ArrayList<Element>();
        for (Element p : children(root, parent)) {
            l.addAll(children(p, name));
        }
        return l;
    }

    private static Element parse(InputStream is) throws ParseException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            return doc.getDocumentElement();
        } catch (Exception e) {
            throw new ParseException("Cannot read evaluator configuration: " + e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    private static Element parse(File f) throws ParseException {
        try {
            return parse(new FileInputStream(f));
        } catch (IOException e) {
            throw new ParseException("Cannot read evaluator configuration: " + e);
        }
    }
}

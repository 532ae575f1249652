/*
 * Reads the XML file named by the system property beldetia.threadman.configfile and builds a
 * WorkUnitConfig, holding a name and a thread count, for each workunittype element. It then maps
 * each assignment element's class attribute to its matching config. getWorkUnitConfigs drives the
 * process, calling parseWorkUnitConfigs first because parseAssignments looks up configs by name in
 * the list it returns. The result is null when the property is unset or reading the file fails
 * with an IOException.
 */
package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.util.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkUnitConfig {
    private static Logger logger = Logger.getLogger(WorkUnitConfig.class.getName());
    
    private String name;
    /**
     * Parsed from the threadCount attribute and set only by parseWorkUnitConfigs.
     */
    private int threadCount;

    /**
     * Returns the <code>WorkUnitType</code> - <code>WorklUnit</code> class
     * name map described in the configuration file. The name of the
     * configuration file can be specified through the system property
     * "beldetia.threadman.configfile".
     */
    public static ConcurrentHashMap getWorkUnitConfigs() throws Exception {
        String tmConfigFilePath = System.getProperty(
                "beldetia.threadman.configfile");
        // With no property set there is no configuration, so callers get null rather than an empty
        // map.
        if (tmConfigFilePath == null) return null;
        ConcurrentHashMap assignments = new ConcurrentHashMap();

        try {
            FileInputStream finstream = new FileInputStream(tmConfigFilePath);
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // Turning off external entities and entity expansion keeps the parser from pulling
                // in content from outside the file.
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(finstream);
                Element root = doc.getDocumentElement();
                
                // getElementsByTagName matches descendants at any depth, not only direct children
                // of the root.
                NodeList poolNodes = root.getElementsByTagName("workunittype");
                NodeList assignmentNodes = root.getElementsByTagName("assignment");

                List poolCfgList = parseWorkUnitConfigs(poolNodes);
                parseAssignments(assignments, assignmentNodes, poolCfgList);
                return assignments;
            } finally {
                // Closes the stream after both a successful parse and a failed one.
                finstream.close();
            }
        } catch (IOException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Problem reading config file: " + LogUtil.stackTrace(e));
            }
        }
        return null;
    }

    private static List parseWorkUnitConfigs(NodeList poolNodes) {
        List conflist = new ArrayList();
        for (int ix = 0; ix < poolNodes.getLength(); ix++) {
            Element element = (Element) poolNodes.item(ix);
            String name = element.getAttribute("name");
            String threadCount = element.getAttribute("threadCount");
            WorkUnitConfig tpc = new WorkUnitConfig();
            tpc.name = name;
            // A threadCount that is not an integer makes parseInt throw NumberFormatException,
            // which escapes getWorkUnitConfigs.
            tpc.threadCount = Integer.parseInt(threadCount);
            conflist.add(tpc);
        }
        return conflist;
    }
    
    private static void parseAssignments(ConcurrentHashMap assignments,
                                         NodeList assignmentNodes,
                                         List poolCfgList) {
        for (int ix = 0; ix < assignmentNodes.getLength(); ix++) {
            Element element = (Element) assignmentNodes.item(ix);
            String className = element.getAttribute("class");
            String poolName = element.getAttribute("workunittype");
            
            WorkUnitConfig cfg = getWorkUnitConfig(poolName, poolCfgList);
            // The map holds two kinds of value. An unknown type name maps the class to the name
            // String, while a known one maps it to its WorkUnitConfig. For example, class A
            // assigned to "io" with no io type gives A -> "io". A repeated class attribute
            // overwrites the earlier entry.
            if (cfg == null) {
                assignments.put(className, poolName);
            } else {
                assignments.put(className, cfg);
            }
        }

    }
    
    /**
     * Linear search that returns the first config with the given name, so among duplicate names
     * the earlier workunittype element wins. Returns null when no config matches.
     */
    private static WorkUnitConfig getWorkUnitConfig(String name, List poolCfgList) {
        Iterator iter = poolCfgList.iterator();
        while (iter.hasNext()) {
            WorkUnitConfig cfg = (WorkUnitConfig) iter.next();
            if (cfg.name.equals(name)) {
                return cfg;
            }            
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getThreadCount() {
        return threadCount;
    }
}

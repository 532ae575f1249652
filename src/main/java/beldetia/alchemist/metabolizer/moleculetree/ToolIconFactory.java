package beldetia.alchemist.metabolizer.moleculetree;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Utility class to get the icons used in the tools panel.
 * 
 */
public class ToolIconFactory {

    /** Map containing the pregenerated icons */
    private static Map<String, ImageIcon> iconMap = new HashMap<String, ImageIcon>();
    
    /**
     * Loads the given icon and puts it in the iconMap.
     * @param s the resource path of the icon
     * @return the ImageIcon for that id
     */
    private static synchronized ImageIcon loadPregeneratedIcon(String s){
        // Loaded once per resource path and cached for the life of the class. The method is
        // synchronized, so concurrent callers never create the icon twice. A path that does not
        // resolve yields a null resource URL.
        if (!iconMap.containsKey(s)) {
            iconMap.put(s, new ImageIcon(ToolIconFactory.class.getResource(s)));
        }
        return iconMap.get(s);
    }
    
    /**
     * Returns the ImageIcon with the given id.
     * @param id the resource path
     * @return the ImageIcon for that id 
     */
    public static ImageIcon getToolIcon(String id){
        ImageIcon result = loadPregeneratedIcon(id);
        return result;
    }
    
}

package beldetia.marvin.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Vector;

/**
 * Bean information of the properties that every Marvin pane has; the bean
 * information of each pane adds its own ones.
 */
public class MarvinPaneBeanInfo extends SimpleBeanInfo {

    /** Property name, display name and description of the common properties. */
    private static final String[][] PROPERTIES = {
        {"params", "Parameters", "Parameters as in an applet (name=value lines)"},
        {"molbg", "Molecule background", "Background color of the molecule"},
        {"atomsize", "Atom size", "Atom label size in units of C-C bond length"},
        {"bondSpacing", "Bond spacing", "Double bond spacing in units of C-C bond length"},
        {"colorScheme", "Color scheme", "Atom coloring: mono, cpk, shapely or group"},
        {"rendering", "Rendering style", "wireframe, wireknobs, sticks, ballstick or spacefill"},
        {"implicitH", "Implicit hydrogens", "off, hetero, heteroterm or all"},
        {"explicitH", "Explicit hydrogens", "Explicit hydrogens are shown if true"},
        {"atomSymbolsVisible", "Atom symbols", "Atom symbols are shown if true"},
        {"atomNumbersVisible", "Atom numbers", "Atom numbers are shown if true"},
        {"dispQuality", "Display quality", "0: low, 1: high"},
    };

    /**
     * Adds the descriptors of the common properties.
     * @param self the bean class
     * @param v receives the descriptors
     * @throws IntrospectionException if the bean lacks a property's methods
     */
    protected void getPropertyDescriptors(Class self, Vector v) throws IntrospectionException {
        for (int i = 0; i < PROPERTIES.length; i++) {
            PropertyDescriptor pd = new PropertyDescriptor(PROPERTIES[i][0], self);
            pd.setDisplayName(PROPERTIES[i][1]);
            pd.setShortDescription(PROPERTIES[i][2]);
            v.addElement(pd);
        }
    }
}

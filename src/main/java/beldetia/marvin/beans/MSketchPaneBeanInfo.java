/*
 * Describes MSketchPane's bean properties and icons to builder tools. getPropertyDescriptors first
 * collects the shared pane descriptors through the superclass helper, then appends nine
 * sketch-specific ones with display names and short descriptions. getIcon maps the 16x16 and 32x32
 * color icon kinds to image file names.
 */
package beldetia.marvin.beans;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Vector;

public class MSketchPaneBeanInfo extends beldetia.marvin.beans.MarvinPaneBeanInfo {

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
	Vector v = new Vector();
	try {
	    Class self = null;
	    // The class is looked up by name, and a failure is ignored, leaving self null.
	    try {self = Class.forName("beldetia.marvin.beans.MSketchPane");}
	    catch (ClassNotFoundException ce) { }
	    // The superclass adds the shared pane properties to v first, so they come before the
	    // sketch-specific ones.
	    super.getPropertyDescriptors(self,v);
	    PropertyDescriptor pd;
	    
	    // Each descriptor needs accessors that follow bean naming on the pane. If introspection
	    // fails, an IntrospectionException is thrown.
	    v.addElement(pd = new PropertyDescriptor("scale", self)); 
	    pd.setDisplayName("Magnification");
	    pd.setShortDescription("Magnification");
		    
	    v.addElement(pd = new PropertyDescriptor("stickdst", self)); 
	    pd.setDisplayName("Sticking distance");
	    pd.setShortDescription("Sticking distance");
	    	    
  	    v.addElement(pd = new PropertyDescriptor("mergedst", self)); 
	    pd.setDisplayName("Merge distance");
	    pd.setShortDescription("Merge distance");
	    
	    v.addElement(pd = new PropertyDescriptor("undo", self)); 
	    pd.setDisplayName("Undo depth");
	    pd.setShortDescription("Undo depth");

	    v.addElement(pd = new PropertyDescriptor("reactionSupport", self));
	    pd.setDisplayName("Reaction support");
	    pd.setShortDescription("Reactions can be drawn if true.");
	    
	    v.addElement(pd = new PropertyDescriptor("bondDraggedAlong", self));
	    pd.setDisplayName("Drag bond along");
	    pd.setShortDescription("Bond in hand is hidden in case of false value");
	    
	    v.addElement(pd = new PropertyDescriptor("debug", self));
	    pd.setDisplayName("Debug");
	    pd.setShortDescription("Print debugging messages");
	    
	    v.addElement(pd = new PropertyDescriptor("valenceErrorVisible", self));
	    pd.setDisplayName("Valence errors visible");
	    pd.setShortDescription("Underline valence errors");
	    
	    v.addElement(pd = new PropertyDescriptor("reactionErrorVisible", self));
	    pd.setDisplayName("Reaction errors visible");
	    pd.setShortDescription("Highlighte reaction arrow at reaction errors");

	}
	catch ( IntrospectionException ex ) { 
	    // After an introspection error the remaining descriptors are skipped, but those already in
	    // v are still returned.
	    System.out.println("Introspection error "+ex.getMessage());
	}
        
	// Returning null tells the Introspector to fall back to automatic analysis of the bean.
	if (v.size() > 0) {
	    PropertyDescriptor pds[] = new PropertyDescriptor[v.size()];
	    v.copyInto(pds);
	    return pds;	
	} else {
	    return null;
	}
    }

    @Override
    public Image getIcon(int iconKind) {
	String s = null;

	switch ( iconKind ) {
	    case ICON_COLOR_16x16:
		s = "msketch16.gif";
		break;
	    case ICON_COLOR_32x32:
		s = "msketch32.gif";
		break;
       
	    // Monochrome and any other icon kinds get no icon.
	    default:
		return null;

	}
	
	return loadImage(s);
    }
	
    
}

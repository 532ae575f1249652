package beldetia.marvin.util;

import java.awt.Graphics;
import java.awt.Shape;

public class U11 implements CallbackIface {
    
    
    /**
     * setClip
     * <pre>
     *		arg is {Graphics, Shape}; returns the previous clip g.getClip()
     * </pre>
     */  
    public Object callback(String method, Object arg) {
	// Any other method name returns null without touching the graphics.
	if (method.equals("setClip")) {
	    // setClip
	    Object[] args = (Object[]) arg;

	    Graphics g = (Graphics) args[0];
	    Shape clip = (Shape) args[1];
	    Shape oldclip = g.getClip();
	    g.setClip(clip);
	    // Callers restore the clip by calling setClip again with this returned shape.
	    return oldclip;
	}
	return null;
    }
    
    
    
}

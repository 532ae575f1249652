/*
 * Holds a molecule image's pixel width, height and scale in public fields, all zero by default.
 */
package beldetia.marvin.util;

import java.io.Serializable;

/**
 * This structure is used for storing molecule image size parameters.
 */
public class MolImageSize implements Cloneable, Serializable {
    private static final long serialVersionUID = -5798208351774983109L;
	
    public int width;
    public int height;
    public double scale;

    /** Creates a new instance of MolImageSize */
    public MolImageSize() {
        width = 0;
        height = 0;
        scale = 0.0;
    }

    public MolImageSize(int w, int h, double s) {
        width = w;
        height = h;
        scale = s;
    }

    public MolImageSize(MolImageSize other) {
        width = other.width;
        height = other.height;
        scale = other.scale;
    }

    /**
     * Example output: w200,h100,scale1.5.
     */
    public String toString() {
        return "w" + width + ",h" + height + ",scale" + scale;
    }

    /**
     * Builds a new instance from the three values instead of calling Object.clone.
     */
    public Object clone() {
        return new MolImageSize(width, height, scale); 
    }
}

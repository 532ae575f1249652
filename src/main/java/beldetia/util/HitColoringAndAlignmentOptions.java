package beldetia.util;

import java.awt.Color;

/**
 * Options for {@link beldetia.sss.search.MolSearch} to {@link HitDisplayUtil}.
 * Default values are used if this object is initialized with 
 * <CODE>new HitColoringAndAlignmentOptions()</CODE> constructor.
 */
public class HitColoringAndAlignmentOptions {
    /**
     * Disable alignment.
     */
    public static final int ALIGNMENT_OFF = 0;

    /**
     * Align molecules keeping all structure parts.
     */
    public static final int ALIGNMENT_ROTATE = 1;

    /**
     * Align molecules by a partial clean of the hit structure.
     */
    public static final int ALIGNMENT_PARTIAL_CLEAN = 2;
    
    /**
     * Enable matching part of structure coloring.
     */
    public boolean coloring = false;
    /**
     * If set to <CODE>true</CODE>, every hit of a Markush structure is
     * expanded and returned separately.
     */
    public boolean enumerateMarkush = false;

    /**
     * Enable hit matching aligning mode.
     */
    public int alignmentMode = ALIGNMENT_OFF;
    /**
     * Color for 2D matching hit when coloring is enabled.
     */
    public Color hitColor = Color.BLUE;
    /**
     * Color for 2D non-matching hit when coloring is enabled.
     */
    public Color nonHitColor = Color.BLACK;
    /**
     * Color for 3D non-matching hit when coloring is enabled.
     */
    public Color nonHitColor3D = Color.GRAY;
}

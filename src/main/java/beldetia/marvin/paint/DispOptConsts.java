/*
 * Packs a molecule view's display options into one int, with each option group owning a fixed bit
 * field. Each field's OFFSET places it just past the previous group, and its MASK covers the
 * field's width, with one-bit flags in between. A value is read by ANDing with the mask. The
 * string arrays list each group's names in order of the field's codes after shifting down by the
 * offset, so a name's index equals its code. The fields in use run from bit 0 up to bit 29, all
 * within a positive int.
 */
package beldetia.marvin.paint;

public interface DispOptConsts {
    //implicith state masks
    public static final int IMPLICITH_MASK = 3;
    /**
     * The implicit-H level takes bits 0-1 unshifted, so each value doubles as its index in
     * IMPLICITH_LEVELS; EXPLICITH_FLAG sits just above at bit 2.
     */
    public static final int IMPLICITH_OFF = 0;
    public static final int IMPLICITH_HETERO = 1;
    public static final int IMPLICITH_HETEROTERM = 2;
    public static final int IMPLICITH_ALL = 3;
    public static final String IMPLICITH_OFF_S = "off";
    public static final String IMPLICITH_HETERO_S = "hetero";
    public static final String IMPLICITH_HETEROTERM_S = "heteroterm";
    public static final String IMPLICITH_ALL_S = "all";
    public static final String[] IMPLICITH_LEVELS = {
        IMPLICITH_OFF_S,
        IMPLICITH_HETERO_S,
        IMPLICITH_HETEROTERM_S,
        IMPLICITH_ALL_S,
    };

    //explicith flag
    public static final int EXPLICITH_FLAG = 1 << 2;

    //mouse modes
    public static final String[] MM_MODES = {
        "translate",
        "zoom",
        "rotZ",
        "rot3d",
        "zoomrot",
    };
    /**
     * The mouse mode takes bits 3-5 (MM_MASK is 56). Translate is the zero code and so has no
     * constant of its own, and MM_ROT3D >> MM_OFFSET gives 3, the index of "rot3d" in MM_MODES.
     */
    public static final int MM_OFFSET = 3;
    public static final int MM_MASK = 7 << MM_OFFSET;
    public static final int MM_ZOOM = 1 << MM_OFFSET;
    public static final int MM_ROTZ = 2 << MM_OFFSET;
    public static final int MM_ROT3D = 3 << MM_OFFSET;
    public static final int MM_ZOOMROT = 4 << MM_OFFSET;

    //color schemes
    public static final int COLORS_OFFSET = MM_OFFSET + 3;
    /**
     * The color scheme takes bits 6-7 (mask 192); MONO_SCHEME is zero, so a cleared field means
     * mono.
     */
    public static final int COLORS_MASK = 3 << COLORS_OFFSET;
    public static final int MONO_SCHEME = 0 << COLORS_OFFSET;
    public static final int CPK_SCHEME = 1 << COLORS_OFFSET;
    public static final int SHAPELY_SCHEME = 2 << COLORS_OFFSET;
    public static final int GROUP_SCHEME = 3 << COLORS_OFFSET;

    public static final String MONO_SCHEME_S = "mono";
    public static final String CPK_SCHEME_S = "cpk";
    public static final String SHAPELY_SCHEME_S = "shapely";
    public static final String GROUP_SCHEME_S = "group";

    public static final String[] COLOR_SCHEMES = {
        MONO_SCHEME_S,
        CPK_SCHEME_S,
        SHAPELY_SCHEME_S,
        GROUP_SCHEME_S,
    };

    //boolean options
    public static final int SET_SCHEME_FLAG = 1 << (COLORS_OFFSET + 2);
    /**
     * Together with SET_SCHEME_FLAG at bit 8 just above, these flags take bits 9 to 13; for
     * example, ATNUM_FLAG is 1 << 11 = 2048.
     */
    public static final int GRINV_FLAG = 1 << (COLORS_OFFSET + 3);
    public static final int ATSYM_FLAG = 1 << (COLORS_OFFSET + 4);
    public static final int ATNUM_FLAG = 1 << (COLORS_OFFSET + 5);
    public static final int ATMAP_FLAG = 1 << (COLORS_OFFSET + 6);
    public static final int BONDLEN_FLAG = 1 << (COLORS_OFFSET + 7);

    //stereoparity options
    public static final int RS_OFFSET = COLORS_OFFSET + 8;
    /**
     * Stereo-parity mode takes bits 14-15; only three of the four codes are named, matching the
     * three entries of RS_OPTIONS.
     */
    public static final int RS_MASK = 3 << RS_OFFSET;
    public static final int RS_OFF = 0 << RS_OFFSET;
    public static final int RS_SELECTED = 1 << RS_OFFSET;
    public static final int RS_ALL = 2 << RS_OFFSET;
    public static final String RS_OFF_S = "off";
    public static final String RS_SELECTED_S = "selected";
    public static final String RS_ALL_S = "all";
    public static final String[] RS_OPTIONS = {
        RS_OFF_S,
        RS_SELECTED_S,
        RS_ALL_S,
    };

    //EZ label flag
    public static final int EZ_FLAG = 1 << RS_OFFSET + 2;

    //styles and types
    public static final int RENDERING_OFFSET = RS_OFFSET + 3;
    /**
     * Because + binds tighter than <<, EZ_FLAG above is 1 << 16, which keeps it between the stereo
     * field and this 3-bit rendering field at bits 17-19. The five styles use codes 0 to 4 in the
     * order of RENDERING_STYLES, so styles compare numerically; for example, style <= STICKS
     * selects wireframe, wireknobs and sticks.
     */
    public static final int RENDERING_MASK = 7 << RENDERING_OFFSET;
    public static final int WIREFRAME = 0 << RENDERING_OFFSET;
    public static final int WIREKNOBS = 1 << RENDERING_OFFSET;
    public static final int STICKS = 2 << RENDERING_OFFSET;
    public static final int BALLSTICK = 3 << RENDERING_OFFSET;
    public static final int SPACEFILL = 4 << RENDERING_OFFSET;

    public static final String WIREFRAME_RENDERING_S = "wireframe";
    public static final String WIREKNOBS_RENDERING_S = "wireknobs";
    public static final String STICKS_RENDERING_S = "sticks";
    public static final String BALLSTICK_RENDERING_S = "ballstick";
    public static final String SPACEFILL_RENDERING_S = "spacefill";

    public static final String[] RENDERING_STYLES = {
        WIREFRAME_RENDERING_S,
        WIREKNOBS_RENDERING_S,
        STICKS_RENDERING_S,
        BALLSTICK_RENDERING_S,
        SPACEFILL_RENDERING_S,
    };

    //wedge mode
    public static final int DOWNWEDGE_OFFSET = RENDERING_OFFSET + 3;
    /**
     * The wedge mode is the single bit 20: clear means mdl and set means daylight, matching the
     * two entries of DOWNWEDGE_MODES.
     */
    public static final int DAYLIGHT_DOWNWEDGE_FLAG = 1 << DOWNWEDGE_OFFSET;
    public static final String MDL_DOWNWEDGE_S = "mdl";
    public static final String DAYLIGHT_DOWNWEDGE_S = "daylight";
    public static final String[] DOWNWEDGE_MODES = {
        MDL_DOWNWEDGE_S,
        DAYLIGHT_DOWNWEDGE_S,
    };

    public static final int ANYBOND_OFFSET = DOWNWEDGE_OFFSET + 1;
    /**
     * The any-bond style takes bits 21-22, with auto as the zero code.
     */
    public static final int ANYBOND_MASK = 3 << ANYBOND_OFFSET;
    public static final int ANYBOND_AUTO = 0 << ANYBOND_OFFSET;
    public static final int ANYBOND_DASHED = 1 << ANYBOND_OFFSET;
    public static final int ANYBOND_SOLID = 2 << ANYBOND_OFFSET;
    public static final String ANYBOND_AUTO_S = "auto";
    public static final String ANYBOND_DASHED_S = "dashed";
    public static final String ANYBOND_SOLID_S = "solid";
    public static final String[] ANYBOND_STYLES = {
        ANYBOND_AUTO_S,
        ANYBOND_DASHED_S,
        ANYBOND_SOLID_S,
    };

    public static final int QUALITY_OFFSET = ANYBOND_OFFSET + 2;
    /**
     * QUALITY_MASK is a one-bit field at bit 23. The flags below take bits 24 to 27, again relying
     * on + binding before <<.
     */
    public static final int QUALITY_MASK = 1 << QUALITY_OFFSET;
    //boolean options
    public static final int LP_FLAG = 1 << QUALITY_OFFSET + 1;
    public static final int ABS_FLAG = 1 << QUALITY_OFFSET + 2;
    public static final int RGROUPS_FLAG = 1 << QUALITY_OFFSET + 3;
    public static final int LP_AUTO_FLAG = 1 << QUALITY_OFFSET + 4;

    //carbon visibility
    public static final int CARBON_VIS_OFFSET = QUALITY_OFFSET + 5;
    /**
     * Carbon visibility takes bits 28-29, the highest field in use, with "inChain" as code 1
     * between off and on.
     */
    public static final int CARBON_VIS_MASK = 3 << CARBON_VIS_OFFSET;
    public static final int CARBON_VIS_OFF = 0 << CARBON_VIS_OFFSET;
    public static final int CARBON_VIS_INCHAIN = 1 << CARBON_VIS_OFFSET;
    public static final int CARBON_VIS_ON = 2 << CARBON_VIS_OFFSET;

    public static final String CARBON_VIS_OFF_S = "off";
    public static final String CARBON_VIS_INCHAIN_S = "inChain";
    public static final String CARBON_VIS_ON_S = "on";

    public static final String[] CARBON_VIS_STYLES = {
        CARBON_VIS_OFF_S,
        CARBON_VIS_INCHAIN_S,
        CARBON_VIS_ON_S,
    };
}

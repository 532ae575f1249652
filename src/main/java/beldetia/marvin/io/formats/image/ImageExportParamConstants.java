/*
 * Option keywords that ImageExport matches in the export option string. Names ending in an
 * underscore take a value written directly after the keyword, as in scale0.5 or atsiz0.3. Others
 * are whole words or are checked by their prefix.
 */
package beldetia.marvin.io.formats.image;

public interface ImageExportParamConstants {

    String H_OFF_S      = "H_off";

    String H_HETERO_S   = "H_hetero";

    String H_HETEROTERM_S = "H_heteroterm";

    String H_ALL_S  = "H_all";

    String CHIRAL_OFF_S = "chiral_off";

    String CHIRAL_SELECTED_S = "chiral_selected";
    
    String CHIRAL_ALL_S = "chiral_all";

    /**
     * Only this first character is compared, and digits follow directly: w400 and h300.
     */
    String WIDTH_S_ = "w";

    String HEIGHT_S_ = "h";

    String SCALE_S_ = "scale";

	String MAXSCALE_S = "maxscale";

	String ATSIZ_S_ = "atsiz";

	String BONDW_S_ = "bondw";

	String WIRETHICKNESS_S_ = "wireThickness";

	String STICKTHICKNESS_S_ = "stickThickness";

	String BALLRADIUS_S_ = "ballRadius";

	String MONO_S = "mono";

    String CPK_S = "cpk";

	String SHAPELY_S = "shapely";

    String GROUP_S = "group";

    /**
     * Used alone to enable set coloring, or followed by a colon and set/color pairs.
     */
    String SETCOLORS_S = "setcolors";

    String WIREFRAME_S  = "wireframe";

	String WIREKNOBS_S = "wireknobs";

	String STICK_S = "sticks";

	String BALLSTICK_S = "ballstick";

	String SPACEFILL_S = "spacefill";

    String NOANTIALIAS_S = "noantialias";

    String TRANSBG_S = "transbg";

    String AMAP_S = "amap";

    String ANUM_S = "anum";

	String LP_S = "lp";

	String LPEXPL_S = "lpexpl";

	/**
	 * Parsed as the prefix downwedge_ followed by mdl or daylight; any other suffix throws.
	 */
	String DOWNWEDGE_MDL_S = "downwedge_mdl";

	String DOWNWEDGE_DAYLIGHT_S = "downwedge_daylight";

	String ANYBOND_AUTO_S = "anybond_auto";

	String ANYBOND_DASHED_S = "anybond_dashed";

	String ANYBOND_SOLID_S = "anybond_solid";

    String NOATSYM_S = "noatsym";

	String EZ_S = "ez";

	String CV_ON_S = "cv_on";

	String CV_OFF_S = "cv_off";

	String CV_INCHAIN_S = "cv_inChain";
}

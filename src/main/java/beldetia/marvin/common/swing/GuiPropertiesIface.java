package beldetia.marvin.common.swing;

/**
 * String keys naming GUI settings. Each trailing comment gives the type of the value passed with
 * that key. Changing a literal changes the key itself, so keep the values stable and distinct.
 */
interface GuiPropertiesIface {
    /**
     * Unlike the other keys, this one asks for the current settings to be written into the given
     * properties object rather than setting a single value.
     */
    public final static String SAVEPROPERTIES_ID = "saveproperties";  // save these properties in a properties object; param: properties
    public final static String SETCOLORINGENABLED_ID = "setColoringEnabled"; // param: boolean
    public final static String ATOMNUMBERSVISIBLE_ID = "atomNumbersVisible"; // param: boolean
    public final static String ATOMMAPPINGVISIBLE_ID = "atomMappingVisible"; // param: boolean
    public final static String GRINVVISIBLE_ID = "grinvVisible"; // param: boolean
    /**
     * There are two separate explicit-hydrogen keys: this one controls the view flag, and the next
     * carries a hint.
     */
    public final static String VIEWEXPLICITH_ID = "viewExplicitH"; // param: boolean
    public final static String EXPLICITH_ID = "explicitH"; // to set exp hydrogens view hint; param: boolean
    public final static String EZVISIBLE_ID = "ezVisible"; // param: boolean
    public final static String BONDLENGTHVISIBLE_ID = "bondLengthVisible"; //param: boolean
    public final static String BONDDRAGGEDALONG_ID = "bondDraggedAlong"; //param: boolean
    public final static String VALENCEERRORVISIBLE_ID = "valenceErrorVisible"; // param: boolean
    public final static String VALENCEERRORVISIBLEINVIEW_ID = "valenceErrorVisibleInView"; // param: boolean
    public final static String REACTIONERRORVISIBLE_ID = "reactionErrorVisible"; // param: boolean
    public final static String MOLBG_ID = "molbg"; // param: Color
    public final static String DISPQUALITY_ID = "dispQuality"; // param: byte
    public final static String CHIRALITYSUPPORT_ID = "chiralitySupport"; // param: boolean
    public final static String INVISIBLESETS_ID = "invisibleSets"; // param: MdlBitSet
    public final static String ATOMSIZE_ID = "atomsize"; // param: float
    public final static String BONDSPACING_ID = "bondSpacing"; // param: float
    public final static String WIRETHICKNESS_ID = "wireThickness"; // param: float
    public final static String STICKTHICKNESS_ID = "stickThickness"; // param: float
    public final static String BALLRADIUS_ID = "ballRadius"; // param: float
    public final static String RENDERING_ID = "rendering"; // param: integer value corresponding to rendering constants
    public final static String ATOMFONT_ID = "atomFont"; // param: Font 
    public final static String DOWNWEDGE_ID = "downWedge"; // param: boolean
    public final static String ANYBOND_ID = "anybond"; // param: boolean
    public final static String SKETCHCARBON_VIS_ID = "sketchCarbonVisibility"; // param: boolean
    public final static String VIEWCARBON_VIS_ID = "viewCarbonVisibility"; // param: boolean
    public final static String ATOMSYMBOLVISIBLE3D_ID = "atomSymbolVisible3D"; // param: boolean
    public final static String IMPLICITH_ID = "implicitH"; // param: boolean
    public final static String LONEPAIRSVISIBLE_ID = "lonePairsVisible"; // param: boolean
    public final static String LONEPAIRAUTOCALC_ID = "lonePairAutoCalc"; // param: boolean
    public final static String RGROUPSVISIBLE_ID = "rgroupsVisible"; // param: boolean
    /**
     * Navigation mode is kept separately for 2D and 3D, each as an integer.
     */
    public final static String VIEWNAVMODE2D_ID = "viewNavMode2d"; // param: integer
    public final static String VIEWNAVMODE3D_ID = "viewNavMode3d"; // param: integer
    public final static String AUTOSCALE_ID = "autoScale"; // param: boolean
    public final static String ABSLABELVISIBLE_ID = "absLabelVisible"; // param: boolean
    /**
     * No parameter type is stated for this key.
     */
    public final static String COLORSCHEME_ID = "colorScheme";
}

/*
 * Integer codes for the reaction method and the output type, which InteropReactor compares against
 * the settings of its cached reaction data.
 */
package beldetia.jchem.cartridge.servlets.react;

public interface InteropReactorConsts
{
    public static final int METHOD_NORMAL          = 0;
    public static final int METHOD_FUSEREACTANTS   = 1;
    public static final int METHOD_COMBINED_PRODUCTSET = 2;

    public static final int OUTPUT_TYPE_PRODUCTS  = 0;
    public static final int OUTPUT_TYPE_REACTION  = 1;
}

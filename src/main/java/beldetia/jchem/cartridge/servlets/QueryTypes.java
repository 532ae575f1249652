/*
 * Three int codes, 0 to 2, for the query type: DEFAULT, ALWAYS_SMILES and ALWAYS_SMARTS.
 */
package beldetia.jchem.cartridge.servlets;

public class QueryTypes
{
    public static final int DEFAULT = 0;
    public static final int ALWAYS_SMILES = 1;
    public static final int ALWAYS_SMARTS = 2;
}

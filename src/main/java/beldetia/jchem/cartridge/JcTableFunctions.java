/*
 * Builds JcTableInfo requests to create, drop or list JChem tables and hands each one to the RMI
 * tunnel inherited from JFunctions. Each request carries the real user of the current database
 * session. Creation turns the fingerprint counts into properties before sending them. Listing
 * splits the string reply on a separator and returns the pieces as a database array.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.util.ArrayList;

import oracle.sql.ARRAY;

public class JcTableFunctions extends JFunctions {

    public static void createJChemTable(String tableName, String jcPropTable,
                                        int numberOfInts, int numberOfOnes,
                                        int numberOfEdges, String colDefs,
                                        String standardizerConfig,
                                        int absStereo, String options) throws Exception {
        // A null column definition list is sent as an empty string.
        if (colDefs == null) {
          colDefs = "";
        }
        // Any nonzero absStereo counts as true, so 0 is the only value meaning false.
        boolean absoluteStereo = (absStereo == 0) ? false : true;
        // The first property is the fingerprint length in bits, 32 per int: 16 ints give 512 bits,
        // while the ones and edges counts pass through unchanged.
        int fpProps[] = new int[] { numberOfInts * 32, numberOfOnes, numberOfEdges };
        // A value of -1 in any of the three counts sends no fingerprint properties at all.
        if ((numberOfEdges == -1) || (numberOfOnes == -1) || (numberOfInts == -1)) {
          fpProps = null;
        }

        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.jcPropTableName = jcPropTable;
        jcTableInfo.tableName = tableName;
        jcTableInfo.fpProps = fpProps;
        jcTableInfo.colDefs = colDefs;
        jcTableInfo.standardizerConfig = standardizerConfig;
        jcTableInfo.absoluteStereo = absoluteStereo;
        jcTableInfo.options = options;
        jcTableInfo.userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
        jcTableInfo.operation = JcTableInfo.CREATE; // create

        getRmiTunnel().process(jcTableInfo);
    }

    public static void dropJChemTable(String tableName, String jcPropTable) throws Exception {
        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.jcPropTableName = jcPropTable;
        jcTableInfo.tableName = tableName;
        jcTableInfo.userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
        jcTableInfo.operation = JcTableInfo.DROP; // drop

        getRmiTunnel().process(jcTableInfo);
    }

    public static ARRAY listJChemTablesArr(String jcPropTable) throws Exception {
        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.jcPropTableName = jcPropTable;

        jcTableInfo.userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
        jcTableInfo.operation = JcTableInfo.LIST; // list

        String resp = (String)getRmiTunnel().process(jcTableInfo);

        ArrayList list = new ArrayList();
        String sep = "{sep}";
        int idxStart = 0;
        // Each entry must end with "{sep}": "A{sep}B{sep}" yields A and B, while text after the
        // last separator is not added.
        int idxEnd = resp.indexOf("{sep}", idxStart);
        while (idxEnd != -1) {
            list.add(resp.substring(idxStart, idxEnd));
            idxStart = idxEnd + sep.length();
            idxEnd = resp.indexOf("{sep}", idxStart);
        }
        Object[] objArray = new Object[list.size()];
        objArray = list.toArray(objArray);
        String installSchema = DbContext.getCartOwnerSchema();
        // The array type is looked up in the cartridge owner's schema.
        return convertToARRAY(objArray, installSchema + ".CHAR_ARRAY");
    }
}

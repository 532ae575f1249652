package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.resultset.EarlyCdIdResultSet;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.tunnel.SearchInfo;

/**
 * Perfect search run in the caller's transaction: the targets are read through the session's own
 * connection, so rows not yet committed are found too.
 */
public class JCartSearch {

    static JCCartResultSet perfectSearchInTx(SearchInfo searchInfo) throws Exception {
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
                searchInfo.getIndexSchemaName(), searchInfo.getIndexName(),
                searchInfo.getIndexPartition(), searchInfo.getBaseSchemaName(),
                searchInfo.getBaseTableName(), searchInfo.getIndexedColumn());

        // The query gets the same canonical form and hash as the stored targets.
        InsertReqData reqData = new InsertReqData();
        reqData.structure = searchInfo.getQuery();
        reqData.haltOnBadFormat = true;
        JCartDml.fillInCommonRequestData(idxDescriptor, reqData);
        InsertRespData respData = JCartDml.getMolProps(idxDescriptor, reqData);

        return new EarlyCdIdResultSet(searchInfo, respData.structure,
                respData.smilesOrSmarts, Integer.MAX_VALUE, respData.genericTautomer,
                JFunctions.getTermTime(searchInfo.getSearchOptions()), respData.hashCode);
    }
}

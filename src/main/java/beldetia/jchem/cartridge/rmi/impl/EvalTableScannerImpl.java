package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scans the structures of an indexed table: a chemical term with its predicate (EvalChemTermInfo)
 * or a user defined operator (UserDefFuncInfo) tells which rows are hits.
 */
public class EvalTableScannerImpl implements EvalTableScanner {

    private static final Log log = LogFactory.getLog(EvalTableScannerImpl.class);

    public TableScanResult scan(TableScanInfo scanInfo, int blockSize) throws RemoteException {
        try {
            return (TableScanResult) RmiImplUtil.export(scanUc(scanInfo, blockSize));
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    public int getHitCount(EvalChemTermInfo evalInfo) throws RemoteException {
        try {
            TableScanResultImpl result = scanUc(evalInfo, Integer.MAX_VALUE);
            try {
                int[] hits = result.getNextHitsUc();
                return hits == null ? 0 : hits.length;
            } finally {
                result.dispose();
            }
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return 0;
        }
    }

    private TableScanResultImpl scanUc(TableScanInfo scanInfo, int blockSize) throws Exception {
        return scan(RmiTunnelImpl.getConnectionHandler(scanInfo), scanInfo, blockSize);
    }

    /** Starts the scan on the connection, which the result closes when it is disposed. */
    static TableScanResultImpl scan(ConnectionHandler ch, TableScanInfo scanInfo, int blockSize) throws Exception {
        try {
            return new TableScanResultImpl(ch, getScanSql(scanInfo), createCalculator(ch, scanInfo), blockSize);
        } catch (Exception e) {
            ch.close();
            throw e;
        }
    }

    /**
     * The chemical term is evaluated on the structure standardized as the table's structures are.
     */
    private static ScannerCalculator createCalculator(ConnectionHandler ch, TableScanInfo scanInfo) throws Exception {
        if (scanInfo instanceof UserDefFuncInfo) {
            return new UserDefFuncCalculator((UserDefFuncInfo) scanInfo);
        }
        String table = TableInfo.getTableNameWithSchema(ch.getConnection(), scanInfo.getIndexTableQName());
        return new EvalChemTermCalculator(((EvalChemTermInfo) scanInfo).getEvalOptions(),
                scanInfo.getPredicateInfo(),
                TableInfo.getStandardizerConfig(ch, table, !scanInfo.isJchemTable()));
    }

    /**
     * Selects cd_id and the structure of each row: cd_structure of a jchem table, or the indexed
     * column of the base table row that the index table row refers to.
     */
    private static String getScanSql(TableScanInfo scanInfo) {
        String idxTable = scanInfo.getIndexTableQName();
        if (scanInfo.isJchemTable()) {
            return "SELECT cd_id, cd_structure FROM " + idxTable;
        }
        String baseTable = scanInfo.getBaseSchemaName() + "." + scanInfo.getBaseTableName();
        return "SELECT " + idxTable + ".cd_id, " + baseTable + "." + scanInfo.getIndexedColumn() + " FROM "
                + baseTable + ", " + idxTable + " WHERE " + baseTable + ".ROWID = " + idxTable + ".rid";
    }
}

package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntArray;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The hits of a table scan: reads the rows (cd_id, structure) of the scan's query and hands out
 * the cd_ids of the rows whose structure the calculator finds a hit, at most blockSize at a time;
 * null when the table is done.
 */
public class TableScanResultImpl implements TableScanResult {

    private static final Log log = LogFactory.getLog(TableScanResultImpl.class);

    private final ConnectionHandler ch;
    private final ScannerCalculator calculator;
    private final int blockSize;
    private final PreparedStatement ps;
    private final ResultSet rs;

    public TableScanResultImpl(ConnectionHandler ch, String sql, ScannerCalculator calculator,
                               int blockSize) throws Exception {
        this.ch = ch;
        this.calculator = calculator;
        this.blockSize = blockSize;
        ps = ch.getConnection().prepareStatement(sql);
        rs = ps.executeQuery();
    }

    public int[] getNextHits() throws RemoteException {
        try {
            return getNextHitsUc();
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    int[] getNextHitsUc() throws Exception {
        IntArray hits = new IntArray();
        while (hits.size() < blockSize && rs.next()) {
            String structure = DatabaseTools.readString(rs, 2);
            if (structure != null && calculator.yieldsHit(structure)) {
                hits.add(rs.getInt(1));
            }
        }
        return hits.size() == 0 ? null : hits.toArray();
    }

    public void dispose() throws RemoteException {
        RmiImplUtil.unexport(this);
        try {
            rs.close();
            ps.close();
            ch.close();
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
        }
    }
}

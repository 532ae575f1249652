package beldetia.jchem.cartridge.rmi.impl;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.interop.core.InteropMiscellanious;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DmlImpl implements Dml {
    private static final Log log = LogFactory.getLog(DmlImpl.class);

    /**
     * Handlers that make the row data of a table, keyed by {@link #key}: set up from the table's
     * settings in the database the way CalculateOnlyHandler sets up its handler, then used
     * without the connection. A new validity time stamp of the table sets up new ones.
     */
    static final CachedPools handlers = new CachedPools() {
        protected Object createPoolItem(Object key) throws Exception {
            List k = (List) key;
            String tableName = (String) k.get(2);
            ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(
                    (String) k.get(0), (String) k.get(1), true);
            try {
                UpdateHandler uh;
                if (((Boolean) k.get(3)).booleanValue()) {
                    uh = new UpdateHandler(ch, UpdateHandler.INSERT_WITH_ID, tableName, "");
                } else {
                    // An index table: the handler reads the index table's settings in cartridge
                    // mode. The indexed table and column serve only its duplicate search, which
                    // making row data does not run, so the index table stands for them.
                    uh = new UpdateHandler(ch, UpdateHandler.INSERT_WITH_ID, tableName, "",
                            tableName, "cd_structure");
                }
                uh.setEmptyStructuresAllowed(true);
                return uh;
            } finally {
                ch.close();
            }
        }
    };

    static List key(InsertReqData req) {
        return Arrays.asList(new Object[] {req.userName, req.propTableName, req.tableName,
                Boolean.valueOf(req.isJChemTable), req.tableTimeStamp});
    }

    public InsertRespData createInsertData(InsertReqData req) throws RemoteException {
        try {
            return createInsertDataUc(req, false)[0];
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    /**
     * One InsertRespData for each record of the structure (e.g. an SDF of several molecules).
     */
    public InsertRespData[] createMultiInsertData(InsertReqData req) throws RemoteException {
        try {
            return createInsertDataUc(req, true);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    /**
     * A format problem is reported as "Bad structure:", which JCartDml looks for to skip the row
     * when haltOnBadFormat is off.
     */
    private InsertRespData[] createInsertDataUc(InsertReqData req, boolean multi)
            throws Exception {
        Object key = key(req);
        UpdateHandler uh = (UpdateHandler) handlers.getCreatePoolItem(key);
        try {
            uh.setSetChiralFlag(OptUtil.isChiralFlagSet(req.flags));
            if (!multi) {
                return new InsertRespData[] {createInsertData(req, uh, req.structure, null)};
            }
            // The record texts lack the SDF fields, so these are read from the molecules.
            ArrayList l = new ArrayList();
            MolImporter mi = new MolImporter(
                    new ByteArrayInputStream(req.structure.getBytes("US-ASCII")));
            for (Molecule mol = mi.read(); mol != null; mol = mi.read()) {
                l.add(createInsertData(req, uh, mi.getGrabbedMoleculeString(), mol));
            }
            return (InsertRespData[]) l.toArray(new InsertRespData[l.size()]);
        } catch (MolFormatException e) {
            throw new Exception("Bad structure: " + req.structure + ": " + e.getMessage(), e);
        } finally {
            handlers.recyclePoolItem(key, uh);
        }
    }

    /**
     * The fields that JCartDml writes into the table; the user defined columns take the fields
     * of fieldsMol, or of the molecule read from the structure if it is null.
     */
    private static InsertRespData createInsertData(InsertReqData req, UpdateHandler uh,
            String structure, Molecule fieldsMol) throws Exception {
        UpdateHandler.RowData rd = uh.createRowData(structure);
        InsertRespData resp = new InsertRespData();
        resp.structure = new String(rd.molString, "US-ASCII");
        resp.smilesOrSmarts = rd.smiles;
        resp.formula = rd.formula;
        resp.mass = rd.molWeight;
        resp.hashCode = rd.hashCode;
        resp.flags = rd.flags;
        resp.fps = rd.fingerprint;
        resp.markushData = rd.markushData;
        resp.xColNamesAndValues = InteropMiscellanious.getXColNamesAndValues(
                req.userDefinedColMap, fieldsMol == null ? rd.molecule : fieldsMol);
        if (rd.chemTermColValues != null) {
            resp.ctColNamesAndValues = new String[rd.chemTermColValues.size()][];
            Iterator it = rd.chemTermColValues.entrySet().iterator();
            for (int i = 0; it.hasNext(); i++) {
                Map.Entry e = (Map.Entry) it.next();
                Object v = e.getValue();
                resp.ctColNamesAndValues[i] = new String[] {(String) e.getKey(),
                        v == null ? null : String.valueOf(v)};
            }
        }
        if (rd.genericTautomer != null) {
            resp.genericTautomer = rd.genericTautomer.toFormat("mrv");
        }
        return resp;
    }
}

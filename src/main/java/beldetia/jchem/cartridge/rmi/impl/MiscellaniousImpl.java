package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.interop.core.InteropMiscellanious;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The miscellaneous cartridge functions, each a call into {@link InteropMiscellanious}. The
 * parameters are named for what the callers (JFunctions, JcSimilarity, JCartIndexDescriptor) pass.
 */
public class MiscellaniousImpl implements Miscellanious {
    private static final Log log = LogFactory.getLog(MiscellaniousImpl.class);

    public String standardize(String structure, String stdrConfig, String outFormat) throws RemoteException {
        try {
            return InteropMiscellanious.standardize(structure, stdrConfig, outFormat);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    public String standardize(String structure, String stdrConfig, boolean stdrOptionals,
            String cleaningTemplate, String outFormat) throws RemoteException {
        try {
            return InteropMiscellanious.standardize(structure, stdrConfig, stdrOptionals,
                    cleaningTemplate, outFormat);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    public double getChemFpSimilarity(int tableType, int[] targetFp, String target,
            boolean targetStdrNeeded, String query, int[] fpProps, String stdrConfig,
            String dissimMetric) throws RemoteException {
        try {
            return InteropMiscellanious.getChemFpSimilarity(tableType, targetFp, target,
                    targetStdrNeeded, query, fpProps, stdrConfig, dissimMetric);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return -1.0;
        }
    }

    public double getMdSimilarity(String query, String stdrConfig, byte[] targetData,
            String mdSettings, String mdScreenConfig) throws RemoteException {
        try {
            return InteropMiscellanious.getMdSimilarity(query, stdrConfig, targetData, mdSettings,
                    mdScreenConfig);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return -1.0;
        }
    }

    public double getReactionSimilarity(int[] targetFp, String target, String query, int[] fpProps,
            String stdrConfig, boolean stdrOptionals, String dissimMetric) throws RemoteException {
        try {
            return InteropMiscellanious.getReactionSimilarity(targetFp, target, query, fpProps,
                    stdrConfig, stdrOptionals, dissimMetric);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return -1.0;
        }
    }

    public double getTanimoto(String target, boolean targetStdrNeeded, int[] targetFp, String query,
            boolean queryStdrNeeded, int[] fpProps, String stdrConfig, boolean stdrOptionals)
            throws RemoteException {
        try {
            return InteropMiscellanious.getTanimoto(target, targetStdrNeeded, targetFp, query,
                    queryStdrNeeded, fpProps, stdrConfig, stdrOptionals);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return -1.0;
        }
    }

    public byte[] molconvertb(byte[] query, String inputFormat, String options) throws RemoteException {
        try {
            return InteropMiscellanious.molconvert(query, inputFormat, options);
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    /**
     * The molecular formula (type "molformula") or the molecular weight (any other type, as
     * JFunctions.calcMolProp reads cd_formula or cd_molweight) of the standardized structure.
     */
    public String getMolProperty(String structure, String stdrConfig, String type) throws RemoteException {
        try {
            Molecule mol = new MolHandler(structure).getMolecule();
            InteropMiscellanious.standardize(mol, stdrConfig, true);
            return type.equals("molformula") ? mol.getFormula() : String.valueOf(mol.getMass());
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return null;
        }
    }

    /**
     * 0 if the index (or JChem) table is of this program's table version, 1 if it holds obsolete
     * data, 2 if newer data: the table version is read from the table's JChem property table.
     */
    public int idxCompatibility(TableOpInfo tableOpInfo, boolean isJChemTable) throws RemoteException {
        try {
            ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(tableOpInfo);
            try {
                return RegenerationChecker.isRegenerationNeeded(tableOpInfo.getIndexTableQName(),
                        new DatabaseProperties(ch, !isJChemTable));
            } finally {
                ch.close();
            }
        } catch (Throwable t) {
            RmiImplUtil.handleError(log, t);
            return -1;
        }
    }
}

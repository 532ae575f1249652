package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;

import java.rmi.RemoteException;

public class MiscellaniousImpl implements Miscellanious {

    public String standardize(String data, String dataFormat, String sopts) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public String standardize(String data, String dataFormat, boolean consider3dWhenCheckingDoubleBond,
            String sopts, String sDoubleBondErrorHandling) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public double getChemFpSimilarity(int similarityMeasure, int[] chemFp1Sections, String chemFp1Options,
            boolean aromatize1, String hashfp1Options, int[] chemFp2Sections, String chemFp2Options,
            String hashfp2Options) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public double getMdSimilarity(String structure1, String structure2, byte[] referenceBytes,
            String descriptorOptions, String algOptions) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public double getReactionSimilarity(int[] reactionFpData1, String hashfp1Options, String reactionFpData2,
            int[] hashfp2Options, String chemfp2Options, boolean aromatize2, String resfpOptions)
            throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public double getTanimoto(String molildstructure1, boolean innerAromatize1, int[] innerVchemFpSections,
            String innerVchemFpOptions, boolean innerAromatize2, int[] vchemfpSections2,
            String vchemfpFpOptions2, boolean innerH) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public byte[] molconvertb(byte[] inputBytes, String srcFormat, String dstFormat) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public String getMolProperty(String data, String property, String format) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public int idxCompatibility(TableOpInfo so, boolean doItRw) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}

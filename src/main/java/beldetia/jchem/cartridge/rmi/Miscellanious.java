/*
 * Declares a remote service that groups unrelated structure operations: standardization, several
 * similarity scores, format conversion, property lookup and an index check. Each call crosses the
 * RMI boundary, so every argument is passed by value as strings, primitives or arrays, and each
 * method can fail with RemoteException.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.TableOpInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Provides several functions.
 */
public interface Miscellanious extends Remote {
    
    public String standardize(String data,
                 String dataFormat,
                      String sopts)
                     throws RemoteException;
    
	/**
	 * This standardize overload adds a boolean and a second options string, in a different
	 * argument order from the three-string form, so callers must match the order exactly.
	 */
	public String standardize(
					String data,
					String dataFormat,
					boolean consider3dWhenCheckingDoubleBond,
					String sopts,
					String sDoubleBondErrorHandling)
				   throws RemoteException;
	
	/**
	 * The first int argument chooses the measure, and each fingerprint comes as an int array of
	 * sections plus option strings.
	 */
	public double getChemFpSimilarity(
					 int similarityMeasure,
					   int[] chemFp1Sections,
					  String chemFp1Options,
					 boolean aromatize1,
					  String hashfp1Options,
					   int[] chemFp2Sections,
					 String chemFp2Options,
					 String hashfp2Options)
					   throws RemoteException;
	
	public double getMdSimilarity(String structure1,
									String structure2,
									byte[] referenceBytes,
									String descriptorOptions,
									String algOptions)
								throws RemoteException;
	
	public double getReactionSimilarity(
					   int[] reactionFpData1,
					  String hashfp1Options,
					  String reactionFpData2,
					   int[] hashfp2Options,
					 String chemfp2Options,
					 boolean aromatize2,
					  String resfpOptions)
					  throws RemoteException;
	
	public double getTanimoto(String molildstructure1,
							  boolean innerAromatize1,
								   int[] innerVchemFpSections,
								  String innerVchemFpOptions,
								 boolean innerAromatize2,
								   int[] vchemfpSections2,
								 String vchemfpFpOptions2,
								 boolean innerH)
				 
					  throws RemoteException;
	
	/**
	 * Works on byte arrays rather than strings, so binary formats cross the remote boundary
	 * unchanged.
	 */
	public byte[] molconvertb(
							byte[] inputBytes,
							String srcFormat,
							String dstFormat)
							throws RemoteException;
	
	public String getMolProperty(String data,
								  String property,
		 		                   String format)
							throws RemoteException;
	
	/**
	 * Takes a TableOpInfo and a boolean flag and answers with an int.
	 */
	public int idxCompatibility(TableOpInfo so,
                                    boolean doItRw)
                                       throws RemoteException;
}

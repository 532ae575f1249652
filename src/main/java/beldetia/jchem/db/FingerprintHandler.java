package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * A utility class that makes saving and loading of the characteristics of a 
 * stored fingerprint data easy.
 * 
 */

public final class FingerprintHandler {

	/**
	 * Gives the number of bits in a fingerprint of the 
	 * specified table.
	 * @param conh database connection the given table is belong to
	 * @param tableName name of the table which contains fingerprint data
	 * @param indexTable tableName param is index table or not 
	 * @return the number of bits in a fingerprint of the 
	 * specified table
	 * @throws SQLException if there is no fingerprint  exists at all or 
	 * it size hasn't been saved properly
	 */
	public static int getNumberOfBits( ConnectionHandler conh,
            String tableName, boolean indexTable ) throws SQLException {
	    DatabaseProperties prop = new DatabaseProperties(conh);
	    boolean error = false;
	    int result = 0;
	    try{
			// Index tables keep their settings under "idxtable.", others under "table.". Example:
			// table T reads table.T.fingerprint.numberOfBits.
			String prefix = indexTable ? "idxtable." : "table.";		
			result=prop.getIntProperty(prefix + tableName + ".fingerprint.numberOfBits");
	    }catch(NumberFormatException e){
		error = true;
	    }
	    // Integer.MIN_VALUE marks a missing property here.
	    if( result == Integer.MIN_VALUE ){
		error = true;
	    }
	    if(error){
			throw new SQLException("The table " + tableName + " doesn't exist "
				+ "or size of fingerprint is not properly set in property table \""
				+ conh.getPropertyTable()+ "\".");
	    }
	    return result;
	}
	
	/**
	 * Gets the number of structural columns of fingerprint in a fingerprint
	 * of the specified table.
	 * @param conh database connection the given table is belong to
	 * @param tableName name of the table which contains fingerprint data
	 * @param indexTable tableName param is index table or not 
	 * @return the number of structural fingerprint columns, 0 if negative
	 * @throws SQLException if it size hasn't been saved properly
	 */
	public static int getNumberOfStructuralFPColumns( ConnectionHandler conh,
            String tableName, boolean indexTable ) throws SQLException {
		DatabaseProperties prop = new DatabaseProperties(conh);
		try{
			String prefix = indexTable ? "idxtable." : "table.";			
			int value = prop.getIntProperty(prefix + tableName + ".fingerprint.numberOfStrucFPCols");
			// A stored negative value is reported as 0.
			if ( value < 0 ) value = 0;
			return value;
		}catch(NumberFormatException e){
			throw new SQLException("The number of structural fingerprint columns is "
				+ "not properly set for table  " + tableName + "in property table \"" +
				conh.getPropertyTable()+ "\".");
		}
	}
	
	/**
	 * Returns the keys of structure properties included in the fingerprint.
	 * @param conh database connection the given table is belong to
	 * @param tableName name of the table which contains fingerprint data
	 * @param indexTable tableName param is index table or not
	 * @return the structural keys used to calculate fingerprint for the given
	 *         table
	 * @throws SQLException
	 */
    public static String getStructuralKeys( ConnectionHandler conh, String tableName, boolean indexTable )
    		throws SQLException {
	    DatabaseProperties prop = new DatabaseProperties( conh );
	    String prefix = indexTable ? "idxtable." : "table.";			
	    return prop.getProperty( prefix + tableName + ".fingerprint.structuralKeys" );
	}

	/**
	 * Gives the length of the fingerprint of the specified table. It
	 * calculates the number of bytes from the size of fingerprint (in bits)
	 * of the given table.
	 * @param conh database connection the given table is belong to
	 * @param tableName name of the table which contains fingerprint data
	 * @param indexTable tableName param is index table or not 
	 * @return the number of bytes in a fingerprint of the 
	 * specified table
	 * @throws SQLException if there is no fingerprint  exists at all or 
	 * it size hasn't been saved properly
	 */
	public static int getNumberOfBytes( ConnectionHandler conh, String tableName, boolean indexTable )
			throws SQLException {
		return translateBitCountToByteCount(
				getNumberOfBits( conh, tableName, indexTable ) );
	}
	
	/**
	 * Gives the length of the fingerprint of the specified table. It
	 * calculates the number of integers from the size of fingerprint (in bits)
	 * of the given table.
     * @param conh database connection the given table is belong to
     * @param tableName name of the table which contains fingerprint data
     * @param indexTable tableName param is index table or not 
	 * @return the number of integers in a fingerprint of the 
	 * specified table
	 * @throws SQLException if there is no fingerprint  exists at all or 
	 * it size hasn't been saved properly
	 */
    public static int getNumberOfInts( ConnectionHandler conh, String tableName, boolean indexTable )
	throws SQLException {
		return translateBitCountToIntCount(
				getNumberOfBits( conh, tableName, indexTable ) );
	}
	
	
	/**
	 * Gets the number of ones in a fingerprint  of a 
	 * specified table.
     * @param conh database connection the given table is belong to
     * @param tableName name of the table which contains fingerprint data
     * @param indexTable tableName param is index table or not 
	 * @return the number of ones in a fingerprint of the specified table
	 * @throws SQLException if the number of ones can not be read
	 */
	public static int getNumberOfOnes( ConnectionHandler conh, String tableName, boolean indexTable )
			throws SQLException {
	    DatabaseProperties prop = new DatabaseProperties(conh);
	    boolean error = false;
	    int result = 0;
	    try{
			String prefix = indexTable ? "idxtable." : "table.";		
			result=prop.getIntProperty(prefix + tableName + ".fingerprint.numberOfOnes");
	    }catch(NumberFormatException e){
	    	error = true;
	    }
	    if( result == Integer.MIN_VALUE ){
	    	error = true;
	    }
	    if(error){
			throw new SQLException("The table " + tableName + " doesn't exist "
				+ "or number of ones in fingerprint is not properly set in "
				+ "property table \"" + conh.getPropertyTable()+ "\".");
	    }
	    return result;
	}

	/**
	 * Gets the number of edges in a fingerprint  of a 
	 * specified table.(Only relevant when the fingerprint is path based.)
     * @param conh database connection the given table is belong to
     * @param tableName name of the table which contains fingerprint data
     * @param indexTable tableName param is index table or not 
	 * @return the number of edges in a fingerprint of the specified table
	 * @throws SQLException if the number of edges can not be read
	 */
	public static int getNumberOfEdges( ConnectionHandler conh, String tableName, boolean indexTable )
			throws SQLException {
		DatabaseProperties prop = new DatabaseProperties( conh );
		boolean error = false;
		int result = 0;
		try {
			String prefix = indexTable ? "idxtable." : "table.";
			// Returns directly, so the MIN_VALUE check below never sees the read value; a missing
			// property can come back as MIN_VALUE.
			return prop.getIntProperty( prefix + tableName + ".fingerprint.numberOfEdges" );
		}catch( NumberFormatException e ){
			error = true;
		}
		if( result == Integer.MIN_VALUE ){
	    	error = true;
	    }
	    if( error ){
			throw new SQLException("The table " + tableName + " doesn't exist "
				+ "or number of edges in fingerprint is not properly set in "
				+ "property table \"" + conh.getPropertyTable()+ "\".");
	    }
	    return result;
	}
	
	
	/**
	 * Saves the characteristics of the fingerprint of the given table.
	 * @param conh database connection the given table is belong to
	 * @param tableName name of the table which contains fingerprint data
	 * @param numberOfBits size of the fingerprint (in bits)
	 * @param numberOfOnes number of ones in a fingerprint of the specified table
	 * @param numberOfEdges maximum size of linear chains if 
	 * 		the fingerprint is path based.	
	 * @param structuralKeyColumnCount the number of columns in the database
	 * used for structural fingerprint
	 * @param structuralKeys the keys used to calculate the fingerprints in the database
	 * @throws SQLException if data saving is failed.
	 */
	public static void save( ConnectionHandler conh, String tableName,
			int numberOfBits, int numberOfOnes, int numberOfEdges,
			int structuralKeyColumnCount, String structuralKeys ) throws SQLException {
		DatabaseProperties prop = new DatabaseProperties( conh );
		String name;
		DatabaseMetaData dbmd = conh.getConnection().getMetaData();

		// The key uses the table name in the case the database stores, so reads must pass the name
		// in that same case. save writes only "table." keys, never "idxtable.".
		if( dbmd.storesUpperCaseIdentifiers() ) {
			name = tableName.toUpperCase();
		}else if ( dbmd.storesLowerCaseIdentifiers() ){
			name = tableName.toLowerCase();
		}else {
			name = tableName;
		}

		prop.setProperty("table." + name +".fingerprint.numberOfBits",
				new Integer(numberOfBits).toString());
		prop.setProperty("table." + name +".fingerprint.numberOfOnes",
				new Integer(numberOfOnes).toString());
		prop.setProperty("table." + name +".fingerprint.numberOfEdges",
				new Integer(numberOfEdges).toString());
	    prop.setProperty("table." + name +".fingerprint.numberOfStrucFPCols",
				new Integer(structuralKeyColumnCount).toString());				
	    prop.setProperty("table." + name + ".fingerprint.structuralKeys", structuralKeys);				
	}
	
	public static int translateBitCountToByteCount( int bitCount ){
		// Rounds up; for example, 33 bits need 5 bytes.
		return ( bitCount % 8 == 0 ? bitCount / 8 : bitCount / 8 + 1 );
	}
	
	public static int translateBitCountToIntCount( int bitCount ){
		// Rounds up; for example, 33 bits need 2 ints.
		return ( bitCount % 32 == 0 ? bitCount / 32 : bitCount / 32 + 1 );
	}
	
	public static int translateIntCountToBitCount( int intCount ){
		// Each int holds 4 bytes of 8 bits; for example, 2 ints give 64 bits.
		return intCount * 8 * 4;
	}
	
	/**
	 * Gets the integer at the given position of a fingerprint stored
	 * as bytes, each integer taking four big-endian bytes.
	 * @param fingerprint the bit-fingerprint interpreted as byte[]
	 * @param position index of the integer in the fingerprint.
	 * @return the integer at the given position of the fingerprint 
	 */
	public static int getFingerprintInInt( byte[] fingerprint, int position ){
		int m, i, j, part;
		byte b;
		part = 0;
		m = 1; // multiplier of the current byte
		for ( j = 3; j >= 0; j-- ) {
			b = fingerprint[ 4 * position + j ];
			// The lower three bytes are unsigned. The top byte at j=0 keeps its sign, so the value
			// comes out as a two's-complement int. Example: bytes FF FF FF FE give -2.
			i = b < 0 && j > 0 ? b + 256 : ( int )b;
			part += i * m; 
			m = m * 256;
		}		
		return part;
	}
	
	/**
	 * Turns the int fingerprint to byte fingerprint, writing each
	 * integer as four big-endian bytes.
	 * @param ints the int fingerprint
	 * @return byte fingerprint, four times as long as the given array
	 */
    public static byte[] getFingerprintInBytes( int[] ints ){
        
        byte[] bytes = new byte[ ints.length * 4 ];
        int j = 0;
        
        for ( int i = 0; i < ints.length; i++ ) {
            int x = ints[ i ];
            bytes[ j++ ] = (byte)( ( x >>> 24 ) & 255 );
            bytes[ j++ ] = (byte)( ( x >>> 16 ) & 255 );
            bytes[ j++ ] = (byte)( ( x >>>  8 ) & 255 );
            bytes[ j++ ] = (byte)( x & 255 );
        }
        
        return bytes;
    }
	
	/**
	 * ors two byte fingerprints into the first parameter. 
	 * @param fp fingerprint to extend
	 * @param fp1 fingerprint to be joined to input
	 */
	public static void or( byte[] fp, byte[] fp1 ){
		// Only the length of fp is used; a shorter fp1 throws, and a longer one is partly ignored.
		for ( int i = 0; i < fp.length; i++ )  
			fp[ i ] |= fp1[ i ];
	}
	
    /**
     * ands two byte fingerprints into the first parameter. 
     * @param fp fingerprint to modify
     * @param fp1 fingerprint to be intersected with input
     */
	public static void and( byte[] fp, byte[] fp1 ) {        		
		for ( int i = 0; i < fp.length; i++ )  
			fp[ i ] &= fp1[ i ];
	}
	
	/**
	 * Determines whether the target fingerprint is containing the given 
	 * query fingerprint.
	 * @param FPQuery query fingerprint
	 * @param FPTarget target fingerprint
	 * @return true if all the ones of the query fingerprint is contained in 
	 * the target fingerprint, otherwise  false
	 */
	public static boolean targetContainsQuery( int[] FPQuery, int[] FPTarget ) {
		int query, target;
		int size = FPQuery.length;
		for ( int x = 0; x < size; x++ ) {
			query = FPQuery[ x ];
			target = FPTarget[ x ];
			// Every query bit must be set in the target. Only the query length is scanned, so a
			// shorter target throws.
			if ( ( query & target ) != query)
				return false;    		
		}     
		return true;
	}
}

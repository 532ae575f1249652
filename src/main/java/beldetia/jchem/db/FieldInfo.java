/*
 * Holds what the code knows about one table column: its name, upper-cased on construction, its
 * type code and type name, an optional other name, an optional value and a ChemTerms flag. The
 * reserved-name check reflects over the class's own public static final String constants, taking
 * those whose names end in "FieldName" or start with "otherNameFor", and upper-cases their values.
 * The is... predicates lower-case the stored name and compare it with the lower-case cd_
 * constants. Equality compares names against either a String or another FieldInfo.
 */
package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores some information about a field.
 * 
 */
public class FieldInfo
{
	/**
	 * otherName stays null until setOtherName is called, unless the four-argument constructor
	 * supplied it.
	 */
	private String name, otherName, typeName;
	private int type;
	
	/* The value of the field */
	private Object value;
	
    /**
     * Only read and written through the synchronized accessors at the end of the class.
     */
    private boolean chemTermBased;
    

	/**
	 * The reflection scan picks up constants by the "FieldName" suffix; fpFieldPrefix lacks it,
	 * which is why isReservedColumnName tests the CD_FP prefix separately.
	 */
	public final static String idFieldName				= "cd_id";
	public final static String structureFieldName		= "cd_structure";
	public final static String markushFieldName			= "cd_markush";
	public final static String fpFieldPrefix				= "cd_fp";
	public final static String smilesFieldName			= "cd_smiles";
	public final static String smartsFieldName			= "cd_smarts";
	public final static String formulaFieldName			= "cd_formula";
	public final static String sortableFormulaFieldName	= "cd_sortable_formula";
	public final static String molWeightFieldName		= "cd_molweight";
	public final static String hashFieldName				= "cd_hash";
	public final static String flagsFieldName			= "cd_flags";
	public final static String dateFieldName				= "cd_timestamp";
	
	
	/* Connection state of a field */
	public static final String notConnected					= "[Not connected]";
	/**
	 * notConnected and autoIncrement match neither naming pattern, so they are not in the reserved
	 * list.
	 */
	public static final String autoIncrement				= "[Auto incrementing]";
	public static final String otherNameForStructureField	= "[Structure]";
	public static final String otherNameForFingerprint		= "[Fingerprint]";
	public static final String otherNameForSmilesField		= "[Smiles]";
	public static final String otherNameForFormulaField		= "[Formula]";
	public static final String otherNameForMolWeightField	= "[Molweight]";
	public static final String otherNameForHashField			= "[Hash code]";
	public final static String otherNameForFlagsField		= "[Flags]";
	public final static String otherNameForDateField			= "[Timestamp]";
	
	public static final int FORMULA_LENGTH					= 100;
	public static final int SORTABLE_FORMULA_LENGTH			= 255;
	public static final int SORTABLE_FORMULA_LENGTH_ORACLE  = 500;
	public static final int FLAGS_LENGTH					= 20;
	
	
	
	/**
	 * Returns whether the given column name is a reserved one or not.
	 * @param name the name of the column
	 * @return whether it's a reserved column name
	 */
	public static boolean isReservedColumnName( String name ) {
		// The reserved list is upper-cased, so the argument is too; for example "cd_fp3" becomes
		// "CD_FP3" and is reserved through the prefix test.
		name = name.toUpperCase();
		return getReservedColumnNames().contains( name ) || name.startsWith( "CD_FP" );
	}
	

	/**
	 * Returns a new list containing all column names that are reserved in a jchem table.
	 * @return a new list containing all column names that are reserved in a jchem table.
	 */
	private static List getReservedColumnNames() {
		List list = new ArrayList();
		Field field;
		// getFields returns every public field, including the int length constants, so the filter
		// below keeps only the String ones.
		Field[] fields = FieldInfo.class.getFields();
		
		for( int i = 0; i < fields.length; i++ ) {
			field = fields[ i ];
			int modifiers = field.getModifiers();
			String fieldName = field.getName();
			if( Modifier.isPublic( modifiers ) &&
					Modifier.isFinal( modifiers ) &&
					Modifier.isStatic( modifiers ) &&
					field.getType().equals( String.class ) && 
					( fieldName.endsWith( "FieldName" ) || fieldName.startsWith( "otherNameFor" ) ) ) {
				try {
					// get(null) is valid because every field that passes the filter is static.
					list.add( ( ( String ) field.get( null ) ).toUpperCase() );
				} catch( IllegalAccessException iae ) {
					throw new RuntimeException( "Error while trying to discover reserved column names: " +
							iae.getMessage() );
				}
			}
		}
		
		return list;
	}
	
	
	public FieldInfo( String name, int type, String typeName )
	{
		// Because of the upper-casing, equals with a String argument only matches upper case:
		// "CD_ID" equals a field built from "cd_id", but "cd_id" does not.
		this.name = name.toUpperCase();
		this.type = type;
		this.typeName = typeName;
		this.otherName = null;
		this.value = null;
	}
	
	public FieldInfo( String name, int type, String typeName, String otherName )
	{
		this.name = name.toUpperCase();
		this.type = type;
		this.typeName = typeName;
		this.otherName = otherName;
		this.value = null;
	}
	
	
	
    @Override
	public final boolean equals( Object other )
    {
		// The check uses the argument's runtime class name, so other must be non-null.
		if( other.getClass().getName().equals( "java.lang.String" ) )
		{
			return ( ( String )other ).equals( this.name );
		}
		else if( other.getClass().getName().equals( this.getClass().getName() ) )
		{
			// A subclass instance is not equal, since the class names must match exactly.
			return ( ( FieldInfo )other ).getName().equals( this.name );
		}
		
		return false;
    }
    
    public final String getName() { return name; }
    
	public final String getOtherName() { return otherName; }
	
	public final int getType() { return type; }
	
	public final String getTypeName() { return typeName; }
	
	public final Object getValue() { return value; }
    
    /**
     * This and isConnected call otherName.equals, so setOtherName, or the four-argument
     * constructor, must have given otherName a value first.
     */
    public final boolean isAutoIncremented() { return otherName.equals( autoIncrement ); }
    
    public final boolean isConnected() { return !otherName.equals( notConnected ); }
			    
    /**
     * A prefix test, so "CD_FP1" becomes "cd_fp1" and counts as a fingerprint.
     */
    public final boolean isFingerprint() { return name.toLowerCase().startsWith( fpFieldPrefix ); }
					    
    public final boolean isId() { return name.toLowerCase().equals( idFieldName ); }
    
    public final boolean isStructure() { return name.toLowerCase().equals( structureFieldName ); }
    
    public final boolean isSmiles() { return name.toLowerCase().equals( smilesFieldName ); }
	    	    
    public final boolean isFormula() { return name.toLowerCase().equals( formulaFieldName ); }
    
    public final boolean isMolWeight() { return name.toLowerCase().equals( molWeightFieldName ); }
    
    public final boolean isHash() { return name.toLowerCase().equals( hashFieldName ); }
    
    public final boolean isFlags() { return name.toLowerCase().equals( flagsFieldName ); }
    
    public final boolean isDate() { return name.toLowerCase().equals( dateFieldName ); }
	    	
    
    public final void setOtherName( String name ) { this.otherName = name; }
    
    
    public final void setValue( Object value ) { this.value = value; }
    
    public final void setValue( String value, int type ) throws SQLException {
    	// The string is converted with the type passed in, not this field's stored type; any
    	// SQLException from the conversion propagates.
    	this.value = TypeConverter.convert( value, type );
    }
    

    @Override
	public String toString() {
    	// Returns the upper-cased name, so lists of fields print as column names.
    	return getName();
    }
    
    
	/**
	 * Returns whether this field is based on ChemTerms.
	 * @return whether this field is based on ChemTerms
	 */
    public synchronized boolean isChemTermBased() {
		return chemTermBased;
	}
	

	/**
	 * Sets whether this field based on ChemTerms.
	 * @param chemTermBased whether this field shall be based on ChemTerms or not
	 */
    public synchronized void setChemTermBased( boolean chemTermBased ) {
		this.chemTermBased = chemTermBased;
	}
}

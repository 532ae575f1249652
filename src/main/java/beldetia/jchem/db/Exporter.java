package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class takes an SQL database (or query result) and exports 
 * it to a file in the specified format.
 * 
 * <p>The exporter does not support progress monitoring. The ProgressSource 
 * interface is also not supported. If you need these methods or want to export 
 * more than one database (or some results from different databases) into the same 
 * file use the {@link beldetia.jchem.db.SQLToFileHandler SQLToFileHandler}.</p>
 *
 * @see beldetia.jchem.db.SQLToFileHandler SQLToFileHandler
 */
public class Exporter implements Transfer {
    /* Properties */
    private String tname = null;
    	// the name of table
    private String fieldList = null;
    	// the list of fields
    private String conditions = null;
    	// an additional WHERE condition
    private OutputStream os = null;
    	// the output stream
    private int format = 0;
    	// the output format
    private boolean defaults = false;
    	// true if only the default fields should be exported
    
    /* Other fields */
    Properties props = new Properties();
    	// a copy of database properties
    SQLToFileHandler handler = null;
    	// handler of database exporting
    TableInfo tableFields = null;
    	// fields of the table
    ConnectionHandler conh = null;
    	// connection to database
    String sysEol = 
	System.getProperty("line.separator");
	// end of line 
    String eol = sysEol;
    	// end of line for export
    String delimiter = "\t";
    	// field separator
    String quotation = "\"";
    	// quotation characters
    boolean jtfWithStructure = true;
    	// true if molecular structure will be exported to JTF
    boolean initialized = false;
    	// true if the object has been initialized
    private int[] idList = null;
	/**
	 * Full SELECT text; when set, init skips table lookup and field selection, so tableFields
	 * reaches the handler as null.
	 */
	private String customSelect = null;
	/**
	 * Output column names from setOutputFieldNames, handed to the handler unchanged.
	 */
	private String[] outputFieldNames = null;    


    /**
     * Sets the {@link ConnectionHandler} used to connect to database.
    */ 
    public void setConnectionHandler(ConnectionHandler conh) {
	this.conh = conh;
    }
    
    /**
     * Gets the {@link ConnectionHandler} used to connect to database.
    */ 
    public ConnectionHandler getConnectionHandler() {
	return conh;
    }
    
    /**
     * Sets the name of the table which will be exported into the file.
     * 
     * @param tname the name of SQL table
     */
    public void setTableName(String tname) {
	this.tname = tname;
    }
    
    /**
     * Gets the name of data source (table or query).
     *
     * @return the name of database
     */
    public String getTableName(){
	return this.tname;
    }
    
    /**
     * Sets the list of exported fields.
     *
     * @param fieldList the list of fields
     */
    public void setFieldList(String fieldList){
	this.fieldList = fieldList;
    }
    
    /**
     * Gets the list of exported fields.
     *
     * @return the list of fields
     */
    public String getFieldList(){
	return this.fieldList;
    }
    
    /**
     * Sets a condition which will be added to the SQL SELECT 
     * statement using the WHERE clause.
     */
    public void setConditions(String conditions){
	this.conditions = conditions;
    }
    
    /**
     * Gets the SQL WHERE condition.
     *
     * @return the SQL WHERE condition
     *
     * @see #setConditions
     */
    public String getConditions(){
	return this.conditions;
    }    
    
    
    /**
     * Record IDs passed straight to the handler; the array is kept by reference, not copied.
     */
    public void setIDList(int[] list) {
    	idList = list;
    }
    
    
    public int[] getIDList() {
    	return idList;
    }
    
    
    /**
     * Sets the stream where the exported records will be written.
     */
    public void setOutputStream(OutputStream os){
	this.os = os;
    }
    
    /**
     * Gets the stream where the exported records will be written.
     */
    public OutputStream getOutputStream(){
	return this.os;
    }
    
    
    /**
     * Sets the output format.
     *
     * @param format output format
     */
    public void setFormat(int format){
	this.format = format;
    }
    
    /**
     * Gets the output format.
     *
     * @return output format
     * @see #setFormat(int format)
     */
    public int getFormat(){
	return this.format;
    }
    
    /**
     * Only the exportable fields.
     */
    public void setDefaults(boolean b) {
    	defaults = b;
    }
    
    /**
     * Only the exportable fields.
     */
    public boolean isDefaults() {
    	return defaults;
    }
    
    
    /**
     * Sets the end of line separator.
     */
    public void setEol(String eol){
	this.eol = eol;
    }
    
    
    public void setSelectStatement(String sql) {
    	customSelect = sql;			
    }
    
    
    /**
     * Splits on whitespace, so "a b  c" gives three names; a null argument throws in the
     * tokenizer.
     */
    public void setOutputFieldNames(String fieldNames) {
    	StringTokenizer st = new StringTokenizer(fieldNames);
    	int count = st.countTokens();
    	outputFieldNames = new String[count];
    	for (int x = 0; x < count; x++) {
    		outputFieldNames[x] = st.nextToken();
    	}
    }
    
    /**
     * Gets the end of line separator.
     */
    public String getEol(){
	return this.eol;
    }    
    
    /**
     * Sets the delimiter of fields.
     */
    public void setDelimiter(String delimiter){
	this.delimiter = delimiter;
    }
    
    /**
     * Gets the delimiter of fields.
     */
    public String getDelimiter(){
	return this.delimiter;
    }    
    
    
    /**
     * Sets the quotation character for SDFile record fields.
     */
    public void setQuotation(String quotation){
	this.quotation = quotation;
    }
    
    /**
     * Gets the quotation character for SDFile record fields.
     */
    public String getQuotation(){
	return this.quotation;
    }
    
    
    
    /**
     * Sets whether the molecular structure will be exported to JTF file or not.
     */
    public void setJtfWithStructure(boolean b){
	this.jtfWithStructure = b;
    }
    
    /**
     * Gets whether the molecular structure will be exported to JTF file or not.
     */
    public  boolean isJtfWithStructure(){
	return this.jtfWithStructure;
    }
    
       
    /**
     * Writes the next record into the file. It retrieves the next
     * record from SQL database and it immediately writes it 
     * into the file in the specified format.
     * It returns true if the operation has been successful and it was able to retrieve 
     * new record from the SQL database.
     */
    public boolean writeNext() throws TransferException{
	// Settings read after the first call are ignored, because init runs only once.
	if(!initialized) init();
	boolean wrote = false;
        try{
	    wrote = handler.writeNext();
	    // close the handler when there are no more records
	    if(!wrote) handler.close();
	    return wrote;
        }catch(Exception e){
	    e.printStackTrace();
	    throw new TransferException(e.getMessage());
	}
    }
    
    /**
     * Writes all the records into the file.
     * It returns number of the records written into the file.
     */
    public int writeAll() throws TransferException{
	if(!initialized) init();
	int counter = 0;
	while(writeNext()) counter++;
	return counter;
    }
    
    
    /**
     * Rebuilds tableFields in table order, keeping names that match flist case-insensitively;
     * duplicates in flist add nothing.
     */
    private static void selectFields(TableInfo tableFields, ArrayList flist) {
    	ArrayList fields = new ArrayList();
    	
    	
		Enumeration fenum = tableFields.elements();
		while(fenum.hasMoreElements()){
		    FieldInfo fi = (FieldInfo) fenum.nextElement();
		    fields.add(fi);
		}
		tableFields.clear();
		
		

		
		for(int x = 0; x < fields.size(); x++) {
		    FieldInfo fi = (FieldInfo) fields.get(x);
		    String fieldName = fi.getName().toUpperCase();
		    boolean needed = false;		    
		    for(int y = 0; y < flist.size(); y++){
		    	String selectedName = flist.get(y).toString().toUpperCase();
				if(selectedName.equals(fieldName)){
				    needed = true;
				    break;
				}
		    }
		    // The structure column is always kept, even when the list leaves it out.
		    if(fieldName.equals("CD_STRUCTURE")){
				needed = true;
		    }
		    if(needed){
		    	tableFields.addElement(fi);
		    }
		}
    }
    
    
    /**
     * Field names in the list are whitespace separated; commas would stay part of a name.
     */
    private static void selectFields(TableInfo tableFields, String fieldList) {
    	ArrayList flist = new ArrayList();
	    StringTokenizer st = new StringTokenizer(fieldList);
	    while(st.hasMoreTokens()){
			String fn = st.nextToken();
		    flist.add(fn);
	    }
	    
	    selectFields(tableFields, flist);
	    
    }
    
    
    /**
     * Drops internal cd_ columns except the id and structure; with format 3, everything but the
     * structure column.
     */
    private static void selectDefaults(TableInfo tableFields, int format) {
    	ArrayList fields = new ArrayList();
    	
		Enumeration fenum = tableFields.elements();
		while(fenum.hasMoreElements()){
		    FieldInfo fi = (FieldInfo) fenum.nextElement();
		    fields.add(fi);
		}
		tableFields.clear();
		
    	for(int x = 0; x < fields.size(); x++) {
		    FieldInfo fi = (FieldInfo) fields.get(x);
		    String name = fi.getName();
		    String lcName = name.toLowerCase();
		    boolean add = true;
		    
		    if(lcName.startsWith("cd_") && !fi.isId() && !fi.isStructure()) {
		    	add = false;
		    }
		    
		    // format 3 keeps only the structure field
		    if ((format == 3)&&(!fi.isStructure())) {
		    	add = false;
		    }
		    
		    if(add) tableFields.addElement(fi);
		}    	
    }
    
    
    
    private void init() throws TransferException{
	try{
	    // Set first so a failed init is not retried; a later writeNext then uses a null handler.
	    initialized = true;
	    
	    String error = null;
	    // The checks are not chained with else; a later failing check overwrites an earlier
	    // message, so only the last one is reported.
	    if(conh == null)
		error = "ConectionHandler not specified.";
	    if(this.tname == null && customSelect == null)
		error = "Name of table not specified.";
	    if(this.os == null)
		error = "OutputStream not specified.";
	    // The format field starts at 0, so this check fails only when -1 is set explicitly.
	    if(this.format == -1)
		error = "Format not specified.";
	    if(error != null) throw new TransferException(error);
	    // now if everything is ok I initialize the parameters
	    if(this.conditions == null) this.conditions = "";
	    if(this.eol == null) this.eol = sysEol;
	    // An empty eol or delimiter falls back to the default, but an empty quotation is kept.
	    if(this.eol.length() == 0) this.eol = sysEol;
	    if(this.delimiter == null) this.delimiter = "\t";
	    if(this.delimiter.length() == 0) this.delimiter = "\t";
	    if(this.quotation == null) this.quotation = "\"";
	    
	    tableFields = null;
	    // I retrieve table info if no customSelect is defined
	    // and get info
	    
	    if (customSelect == null) {
	    	// Replaces tname with the schema-qualified name, so getTableName returns the new form
	    	// afterwards.
	    	tname = TableInfo.getTableNameWithSchema(conh.getConnection(),tname);
			tableFields = TableInfo.getTableInfo(conh,props,tname);
		    tableFields.autoConnectFieldsForExport();
		    
		    if(fieldList != null){
		    	selectFields(tableFields,fieldList);
		    }
		    // An explicit field list takes precedence; defaults apply only without one.
		    if ((fieldList == null)&&(defaults)) {
		    	selectDefaults(tableFields,format);
		    }
	    }

	    
	    handler = new SQLToFileHandler(
		conh.getConnection(),tname,os,tableFields,
		format,conditions, eol, delimiter, quotation, 
		this.jtfWithStructure, idList, customSelect, outputFieldNames);
		
	}catch(Exception e){
	    e.printStackTrace();
	    throw new TransferException(e.getMessage());
	}	
    }
    
}

/*
 * Exports rows of a structure table to an output stream, one record per writeNext call. Each row
 * is turned into a MolRecord whose molecule text is converted for the chosen export format, while
 * the other columns become named fields; ExportFileHandler then writes the record. In streaming
 * mode a single SELECT (or the custom select) ordered by CD_ID is stepped through directly. Batch
 * mode is used when an id list is given or the DBMS is MySQL. In that mode the sorted CD_IDs are
 * collected first, and full rows are fetched later with IN lists of up to 500 ids. firstRow lets
 * only the first rdf or mrv record keep its leading lines. Call writeNext until it returns false,
 * then close.
 */
package beldetia.jchem.db;

import beldetia.formats.MdlCompressor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.file.ExportFileHandler;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

/**
 * This class writes molecule datas from the database table
 * directly to a file.
 */
public class SQLToFileHandler {
	ResultSet rs;
	Statement stmt;
	ExportFileHandler efh;
	TableInfo tableInfo;
	String lineSeparator;
	Connection con;
	String tableName;
	int format;
	private String customSelect = null;
	private String outputFieldNames[] = null;
	String conditions = "";
	/**
	 * Cleared after the first record is written; it is read by the rdf and mrv branches of
	 * dbRowToRecord.
	 */
	boolean firstRow = true;

	private boolean batchMode = false;
	/**
	 * Sorted CD_IDs still to be exported in batch mode; pos is the index of the next id to fetch.
	 */
	private IntVector idsToExport = null;
	private String sql = null;
	private static final int BATCH_SIZE = 500;

	private int pos = 0;


	/**
	 * Constructor.
	 *
	 * @param con a database connection
	 * @param tableName table name
	 * @param os an OutputStream
	 * @param tableInfo a TableInfo object
	 * @param format see constants defined in the ExportFileHandler class
	 * @param conditions the WHERE '...' condition
	 * @param eol the string that is used at the line separation
	 *
	 */
	public SQLToFileHandler(Connection con, String tableName, OutputStream os,
						TableInfo tableInfo, int format, String conditions,
						String eol) throws SQLException {
		this(con, tableName, os, tableInfo, format, conditions, eol, "\t",
				"\"", true, null, null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param con a database connection
	 * @param tableName table name
	 * @param os an OutputStream
	 * @param tableInfo a TableInfo object
	 * @param format see constants defined in the ExportFileHandler class
	 * @param conditions the WHERE '...' condition
	 * @param eol the string that is used at the line separation
	 * @param delimiter delimiter field
	 * @param quotation quotation character
	 * @param customSelect custom select for the SQL query
	 * @param outputFieldNames field names in the output header
	 */
	public SQLToFileHandler(Connection con, String tableName, OutputStream os,
						TableInfo tableInfo, int format, String conditions,
						String eol, String delimiter, String quotation,
						boolean jtfWithStructure, int[] idList, String customSelect,
						String outputFieldNames[])
			throws SQLException {
		this.conditions = conditions;
		this.con = con;
		this.tableName = tableName;
		this.tableInfo = tableInfo;
		this.customSelect = customSelect;
		this.outputFieldNames = outputFieldNames;
		this.lineSeparator = eol;
		efh = new ExportFileHandler(os, format, eol, delimiter, quotation,
				jtfWithStructure);
		this.format = format;

		batchMode = false;
		stmt = con.createStatement();
		// With an id list and no conditions, the table is not queried here and the given ids are
		// used as-is after sorting.
		if ((conditions == "") && (idList != null)) {
			Arrays.sort(idList);
			idsToExport = new IntVector(idList);
			batchMode = true;
		}
		else {
			if (customSelect == null) {
				StringBuffer sb = new StringBuffer("SELECT ");
				// In batch mode only the CD_IDs are selected here; the rows
				// are read later in batches by explicit CD_ID lists.
				batchMode = (idList != null) || (DatabaseOptions.getDBMSType(con) == DatabaseOptions.MYSQL);
				if (!batchMode) {
					for (int i = 0; i < tableInfo.size(); i++) {
						FieldInfo field = tableInfo.fieldAt(i);
						if (i > 0) {
							sb.append(", ");
						}

						sb.append(tableName + ".");
						sb.append(field.getName());
					}
				}
				else {
					sb.append(tableName + ".");
					sb.append("CD_ID");
				}
				sb.append("\nFROM " + tableName);
				sb.append("\n" + conditions);
				if (!batchMode) {
					sb.append("\nORDER BY CD_ID");
				}
				sql = sb.toString();
			}
			else {
				sql = customSelect;
			}
			int dbms = DatabaseOptions.getDBMSType(con);
			// For MySQL, a fetch size of Integer.MIN_VALUE asks the driver to stream rows one at a
			// time instead of buffering the whole result of the custom select.
			if ((customSelect != null) && (dbms == DatabaseOptions.MYSQL)) {
				stmt.setFetchSize(Integer.MIN_VALUE);
			}
			DatabaseOptions.setFetchSize(stmt, 1000, dbms);
			if (batchMode) {
				idsToExport = new IntVector();
				if (idList != null) {
					Arrays.sort(idList);
				}
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					int id = rs.getInt(1);
					// binarySearch relies on the sort just above; ids that match the conditions
					// but are not in idList are dropped, so the export is the intersection of
					// both.
					if ((idList != null) && (Arrays.binarySearch(idList, id) < 0)) {
						continue;
					}
					idsToExport.addElement(id);
				}
				rs.close();
				rs = null;
				// Sorting keeps the batches in ascending CD_ID order.
				idsToExport.sort();
			}
		}
	}

	/**
	 * Builds one record from the current row; the result set must already be positioned on a row.
	 * The molecule text is converted according to format, and the remaining columns are added as
	 * fields.
	 */
	private MolRecord dbRowToRecord(ResultSet rs)
			throws IOException, NumberFormatException, SQLException, MolFormatException , UnsupportedEncodingException {
		MolRecord mRec = new MolRecord("");
		// metadata to get the column names
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
                         
		        // Go through the columns.
		        // The structure column (or the first column of a custom
		        // select) holds the molecule, the others the properties.
		Molecule mol = null;
		String molfile = null;
           	for (int i = 1; i <= cols; i++) {
				String name = rsmd.getColumnName(i);
				FieldInfo fieldInfo = null;
				if (customSelect == null) {
					// With a custom select fieldInfo stays null, so the branches below check
					// customSelect before using it.
					fieldInfo = tableInfo.getFieldByName(name);
				}
               	if (((customSelect != null) && (i == 1)) || name.toLowerCase().equals("cd_structure")){
               		byte[] bytes = DatabaseTools.readBytes(rs, i);
					String formatString = null;
					try {
						formatString = new MolInputStream(new ByteArrayInputStream(bytes)).getFormat();
					} catch (IOException e) {
						// An unreadable structure does not stop the export: it is printed, then
						// replaced by a fixed empty mol-format block and treated as "mol".
						System.err.println("An error occured when trying to read" +
								"the following molecule from the database table:\n\n");
						System.err.println(new String(bytes));
						System.err.println("\n\n");
						System.err.println("Stack trace:\n\n");
						e.printStackTrace();

						bytes = (
							"\n  Empty strycture\n\n" +
							"  0  0  0  0  0  0            999 V2000\n" +
							"M  END"
						).getBytes();
						formatString = "mol";
					}
					// For these formats, mol, csmol and rgf sources are passed through as text,
					// and all formats except 4 are decompressed. Other sources are converted to
					// mol, and reactions are rejected.
					if ((format == 2) ||
							(format == 1) ||
							(format == 4)) {
						if ((formatString.startsWith("mol")) ||
								(formatString.startsWith("csmol")) ||
								(formatString.startsWith("rgf"))) {
							if (format != 4) {
								bytes = MdlCompressor.convert(bytes, MdlCompressor.DECOMPRESS);
							}
							molfile = new String(bytes, "ASCII");
						} else {
							Molecule dbMol = new MolHandler(bytes).getMolecule();
							if (dbMol.isReaction()) {
								throw new MolFormatException("Cannot export reaction to mol / sdf format." +
										" Please try to export into rdf format.");
							}
							if (MolHandler.isDaylightFormat(formatString)) {
								dbMol.clean(2, null);
							}
								molfile = dbMol.toFormat("mol");
						}
					} else if (format == 7) {
						// Only csrxn sources need decompressing; plain rxn is already text.
						if ((formatString.startsWith("rxn")) ||
								(formatString.startsWith("csrxn"))) {
							if (formatString.startsWith("csrxn")) {
								bytes = MdlCompressor.convert(bytes, MdlCompressor.DECOMPRESS);
							}
							molfile = new String(bytes, "ASCII");
						} else {
							Molecule dbMol = new MolHandler(bytes).getMolecule();
							if (!dbMol.isReaction()) {
								throw new MolFormatException("Cannot export structure to rxn format, not a reaction.");
							}
							if (MolHandler.isDaylightFormat(formatString)) {
								dbMol.clean(2, null);
							}
							molfile = dbMol.toFormat("rxn");
						}
					} else if (format == 5) {
						// rdf sources are kept as stored and others are converted. After the first
						// row the leading header lines are removed so that only one header appears
						// in the file.
						molfile = new String(bytes, "ASCII");
						if (!formatString.startsWith("rdf")) {
							MolHandler mh = new MolHandler(bytes);
							if (MolHandler.isDaylightFormat(formatString)) {
								mh.getMolecule().clean(2, null);
							}
							molfile = mh.toFormat("rdf");
						}
						if (!firstRow) {
							molfile = removeRDFHeader(molfile);
						}
					} else if (format == 6) {
						// For format 6, the molecule object is kept and its own properties are
						// cleared. After the column loop, the record's fields are set on it as
						// properties and it is then written as mrv.
						mol = MolImporter.importMol(bytes);
						if (MolHandler.isDaylightFormat(formatString)) {
							mol.clean(2, null);
						}
						mol.clearProperties();
                    } else if (format == 9) {
                        Molecule dbMol = new MolHandler(bytes).getMolecule();
                        if (dbMol.isReaction()) {
                            throw new MolFormatException("Cannot export reaction to InChI format. ");
                        }
						if (MolHandler.isDaylightFormat(formatString)) {
							dbMol.clean(2, null);
						}
                        molfile = dbMol.toFormat("inchi");
                    } else if (format == 8) {
						Molecule dbMol = new MolHandler(bytes).getMolecule();
                        if (dbMol.isReaction()) {
							throw new MolFormatException(
								"Cannot export reaction to mol2 format.");
                        }
						if (MolHandler.isDaylightFormat(formatString)) {
							dbMol.clean(2, null);
						}
						molfile = dbMol.toFormat("mol2");
					} else {
						// SMILES-like sources are copied, dropping one trailing "\n" and then one
						// "\r". For example "CCO\r\n" becomes "CCO\r" and then "CCO". Any other
						// source is converted to smiles.
						if ((formatString.startsWith("smiles")) ||
								(formatString.startsWith("cxsmiles")) ||
								(formatString.startsWith("smarts"))) {
							molfile = new String(bytes, "ASCII");
							if (molfile != null) {
								// Removing a trailing "\n", then a trailing "\r"
								if (molfile.endsWith("\n")) {
									molfile = molfile.substring(0,
											molfile.length() - 1);
								}
								if (molfile.endsWith("\r")) {
									molfile = molfile.substring(0,
											molfile.length() - 1);
								}
							}
						} else {
							MolHandler mh = new MolHandler(bytes);
							molfile = mh.toFormat("smiles");
                        }
                    }
                } else {
                    // With a custom select every non-structure column is exported; otherwise only
                    // fields marked as connected are exported.
                    if ((customSelect != null) || fieldInfo.isConnected()){
                        String value = null;
                        if ((fieldInfo != null) && (fieldInfo.getType() == Types.CLOB)) {
							Clob c = rs.getClob(i);
							// A CLOB is read whole; its length is cast to int.
							value = (c == null) ? null : c.getSubString(1, (int) c.length());
                        } else {
                            value = rs.getString(i);
                        }
                        String fname = null;

                        if (customSelect == null) {
                            if (fieldInfo.isFingerprint()) {
                                fname = fieldInfo.getName();
                            } else {
                                fname = fieldInfo.getOtherName();
                            }
                        } else {
							// Column 1 is the structure, so column i maps to
							// outputFieldNames[i-2]. For example, column 3 uses
							// outputFieldNames[1], and the SQL column name is used when the array
							// is too short.
							if ((outputFieldNames != null) &&
									(outputFieldNames.length >
									(i-2))) {
								fname = outputFieldNames[i-2];
							} else {
								fname = name;
							}
                        }
						// Null values are dropped except for format 4, which keeps the field with
						// a null value.
						if ((value != null) || (format == 4)){
							FieldData field = new FieldData(fname, value);
							mRec.addField(field);
						}
					}
                }
            }            	
		if (format == 6) {
			int fieldNum = mRec.getFieldCount();
			for (int j = 0; j  < fieldNum; j++){
				FieldData field = mRec.getField(j);
				String fName = field.getName();
				String fValue = field.getValue();
				mol.setProperty(fName, fValue);
			}
			molfile = mol.toFormat("mrv");
			
			// After the first record the first two lines of the mrv text are dropped. The last 7
			// characters are cut from every record.
			if (!firstRow) {
				molfile = molfile.substring(molfile.indexOf('\n') + 1);
				molfile = molfile.substring(molfile.indexOf('\n') + 1);
			}
			molfile = molfile.substring(0,molfile.length() - 7);
		}
		// Except for format 3, line ends are unified by convertToUNIXStyle and every "\n" becomes
		// lineSeparator. For format 4, existing backslash-n sequences are first turned into
		// backslash-N, and real newlines then become backslash-n, so the two stay distinct.
		if (format != 3) {
			String newLineSep = lineSeparator;
			if (format == 4) {
				newLineSep = "\\n";
				molfile = StringUtil.replaceString(molfile, "\\n", "\\N");
			}
			molfile = StringUtil.convertToUNIXStyle(molfile);
			molfile = StringUtil.replaceString(molfile, "\n", newLineSep);
		}
		mRec.setMolfile(molfile);
		return mRec;
	}

	/**
	 * Drops the first line, and also the next line when it starts with "$DATM".
	 */
	private String removeRDFHeader(String molfile) {
		int index = molfile.indexOf('\n') + 1;
		if (molfile.substring(index, index + 5).equals("$DATM")) {
			index = molfile.indexOf('\n', index + 1) + 1;
		}
		return molfile.substring(index);
	}

	/**
	 * Writes the next molecule to the output file. The method returns
	 * false if all molecules was processed, true otherwise.
	 *
	 */
	public boolean writeNext() throws IOException, NumberFormatException, SQLException, MolFormatException {
		MolRecord record = null;

		if (!batchMode) {
			if (rs == null) {
				rs = stmt.executeQuery(sql);
			}

			if (!rs.next()) {
				return false;
			}
		}
		else {
			// An empty id list means there is nothing to export.
			if (idsToExport.size() == 0) return false;

			boolean couldRead = false;
			if (rs != null) {
				couldRead = rs.next();
			}
			// A new batch is needed at the start or when the current batch is exhausted while ids
			// remain. Example: 1200 ids are fetched as batches of 500, 500 and 200.
			boolean newRSNeeded =
				(rs == null) ||
				(!couldRead && (pos < idsToExport.size()));
			if (!couldRead && !newRSNeeded) return false;

			if (newRSNeeded) {
				if (rs != null) rs.close();
				StringBuffer sb = new StringBuffer("SELECT ");
				for (int i = 0; i < tableInfo.size(); i++) {
					FieldInfo field = tableInfo.fieldAt(i);
					if (i > 0) {
						sb.append(", ");
					}

					sb.append(tableName + ".");
					sb.append(field.getName());
				}
				sb.append("\nFROM " + tableName);
				sb.append("\nWHERE CD_ID IN(");
				int size = idsToExport.size();
				// pos advances past each id added, so the next batch starts where this one ended.
				for (int x = 0; (x < BATCH_SIZE) && (pos < size); x++) {
					if (x > 0) sb.append(",");
					sb.append(idsToExport.elementAt(pos++));
				}
				sb.append(")");
				sb.append(" ORDER BY CD_ID");
				rs = stmt.executeQuery(sb.toString());
				// Returns false when the new batch yields no row at all.
				if (!rs.next()) return false;
			}
		}

 		record = dbRowToRecord(rs);

		efh.writeRecord(record);
		firstRow = false;
		return true;
	}

	/**
	 * Closes the input and output files.
	 *
	 */
	public void close() throws IOException, SQLException {
        efh.close();
		if (rs != null) {
	        rs.close();
		}
		if (stmt != null) {
	        stmt.close();
		}
	}

	/**
	 * Moves to the last row to read its row number, then rewinds before the first row. It prints
	 * and returns 0 when the result set rejects this.
	 */
	public int getResultSize() {
		try {
			if(rs.last()) {
				int size = rs.getRow();
				rs.beforeFirst();
				return size;
			} else {
				return 0;
			}
		}catch(SQLException ex) {
			System.out.println("SQL error: " + ex);
			return 0;
		}
	}
}

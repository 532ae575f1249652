/*
 * Writes molecule records to an output stream in a text layout picked by an integer format code: 2
 * writes `> <NAME>` property blocks ended by `$$$$`, 3 writes one line per record, and 4 writes a
 * quoted, delimited table. writeRecord drives each record. It writes the molfile text first for
 * every format except 4, then each field through writeField, then the format's trailer and line
 * separator. close must be called at the end, because output is buffered.
 */
package beldetia.jchem.file;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ExportFileHandler{
	private BufferedWriter writer;
	private int format;
	/**
	 * Set by the first writeRecord call in format 4, so the header row is written only once, from
	 * that first record's field names.
	 */
	private boolean wasHeader=false;//fejlec
	private String lineSep=null;
	private String delim=null;
	private String qtm=null;
	private boolean withStructure;
	public ExportFileHandler(OutputStream os, int format,String eol,String delimiter, String quotation,boolean withStructure){

		writer = new BufferedWriter(new OutputStreamWriter(os));
		this.format = format;
		this.lineSep=eol;
		this.delim=delimiter;
		this.qtm=quotation;
		this.withStructure=withStructure;
	}

	/**
	 * In format 4, a null value leaves an empty cell, but the delimiter is still written so the
	 * columns stay aligned. In format 3, null fields write nothing. Otherwise a space goes before
	 * the first field and a tab before each later one, so fields A=x and B=y give " x\ty".
	 */
	private void writeField(FieldData field,boolean first)throws IOException{
		String value= field.getValue();
		//Vad szeretne irni sdf
		if(format==2){
			writer.write("> <" + field.getName() + ">");
			writer.write(lineSep);
			if(value!=null){
				writer.write(value);
			}
			writer.write(lineSep);
			writer.write(lineSep);
		}
		//Vad szeretne irni jtf
		if(format==4){
			if(value!=null){
				// Swapping the quote character inside the value keeps it from closing the quoted
				// cell early.
				writer.write(qtm+replaceQtm(value,qtm)+qtm);
			}
			// The delimiter follows every field, including the last one, which leaves the
			// separator in place for the structure column.
			writer.write(delim);
		}
		//Vad szeretne irni smiles
		if(format ==3){
			if(value!=null){
				if(first){
					writer.write(" ");
				}
				else{
					writer.write("\t");
				}
				writer.write(value);
			}
		}
	}

	private void writeJTFHeader(MolRecord mRec)throws IOException{
		String header=new String();
		for(int i=0;i<mRec.getFieldCount();i++){
			if(i>0){
				header += delim;
			}
			header+=qtm+mRec.getField(i).getName()+qtm;
		}
		//struktura
		if(withStructure) header+=delim+qtm+"CD_STRUCTURE"+qtm;
		writer.write(header +lineSep );
	}

	public void writeRecord(MolRecord mRec) throws IOException{
		//Ha jtf es meg nincs fejlec
		if(format==4 && !wasHeader){
			wasHeader=true;
			writeJTFHeader (mRec);
		}
		//ha molfile es nem jtf
		if(format!=4){
			writer.write(mRec.getMolfile());
		}
		int fieldNum = mRec.getFieldCount();
		for(int i = 0; i<fieldNum; i++){
			writeField(mRec.getField(i),i==0);
			// Gives other threads a chance to run between fields during long exports.
			Thread.yield();
		}
		//For jtf
		if(format==4 && withStructure){
			String molFile=replaceQtm( mRec.getMolfile(),qtm);
			writer.write(qtm+molFile+qtm);
		}
		//for sdf
		if(format==2){
			writer.write("$$$$");
		}
		// Formats 2, 3 and 4 end each record with the line separator; other formats write only the
		// molfile text.
		if(format ==2 || format==3 ||format==4){
			writer.write( lineSep);
		}

	}

	public void close() throws IOException{
		if(format == 6){
			writer.write("</cml>");
		}
		// Closing flushes the buffered writer; without it, the tail of the output may never reach
		// the stream.
		writer.close();
	}

	/*Eliminalja a qtm-et
	 * ha "'", helyette '"'-t ir
	 * ha '"', helyette "'"-t ir
	 */
	private String replaceQtm(String field, String qtm){
		if(field==null)return null;
		if(qtm==null||field.length()==0||qtm.length()==0)return field;
		// Only the first character of qtm counts. A double quote becomes a single quote, so a"b
		// gives a'b; any other quote character is replaced by a double quote.
		char oldQtm = qtm.charAt(0);
		char newQtm='"';
		if(oldQtm=='"')newQtm='\'';
		return field.replace(oldQtm,newQtm);
	}
}

package beldetia.jchem.file;

import beldetia.jchem.db.Transfer;

import java.io.File;
import java.util.Vector;

/**
 * Information of an imported file.
 */
public class FileInfo implements Transfer
{
	/**
	 * Defaults to 2, the code used for SD files.
	 */
	int format=2;
	String formatString=null;
	
        /**
         * This vector stores the property keys collected from the file.
         */
	public Vector fieldNames=new Vector();

	/**
	 * Sets the format of the file.
	 * @param format an integer format constant
	 */
	public void setFormat(int format)
	{
		this.format=format;
	}

	/**
	 * Returns the format of the file.
	 * @return integer format constant
	 */
	public int getFormat()
	{
		return format;
	}
	
	/**
	 * Returns the format constant corresponding to the file extension
	 * @param filename
	 * @return integer format constant, or -1 if the extension is not recognized
	 */
	public static int getFormat(String filename){
		     // Everything after the last dot is taken as the extension; with no dot the whole name
		     // is tested.
		     String s=filename.toLowerCase();
		     String type=s.substring(s.lastIndexOf(".")+1);
		     int format=-1;
		     // Prefix matching means "smiles" and "cxsmiles" both map to 3.
		     if(type.startsWith("smi") || type.startsWith("cxsmi")){
		         format=3;
		     }else if(type.startsWith("mol2")){
                         format=8;
		     }else if(type.startsWith("mol")){
		         format=1;
		     }else if(type.startsWith("jtf")){
		         format=4;
		     }else if(type.startsWith("sd")){
		         format=2;
		     }else if(type.startsWith("rd")){
		         format=5;
		     }else if(type.startsWith("mrv")){
		         format=6;
		     }else if(type.startsWith("rxn")){
		         format=7;
                     }else if(type.startsWith("inchi")){
                         format=9;
                     }
		     return format;
	}
	
	/**
	 * Returns the format constant corresponding to the file extension
	 * @param file
	 * @return integer format constant, or -1 if the extension is not recognized
	 */
	
	public static int getFormat(File file){
		return getFormat(file.getName());
	}
	
	/**
	 * Sets the format of the input file. The format is specified by the extension of the file.
	 * @param inputFormat Supported inputFormat strings are: &quot;sdf&quot;,&quot;mrv&quot;,&quot;rdf&quot;,&quot;smiles&quot;,&quot;mol2&quot;.
         * 
	 */
	public void setFormatString(String inputFormat){
		formatString=inputFormat;
		// The format string is passed through the extension parser, so "sdf" gives 2 and an
		// unknown string gives -1; a null string leaves the format unchanged.
		if(inputFormat!=null) setFormat(getFormat(inputFormat));
	}
	
	public String getFormatString(){
		return formatString;
	}
        
}

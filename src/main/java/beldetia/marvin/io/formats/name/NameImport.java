/*
 * Import module that reads one chemical name per line and builds the molecule with
 * IUPACNameReader. Extra tab-separated columns on a line become molecule properties. They are
 * named by the 'f' options in order, or field_N when no name is given. setOptions only stores the
 * dictionary path and data-mining flag. initMolImport passes them to IUPACNameReader, so options
 * set after it do not reach the reader.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class NameImport extends MolImportModule implements Licensable {
	private MolInputStream istream;
	
  private String licenseEnvironment = "";
	
	/**
	 * Null unless at least one 'f' option was given. Each setOptions call resets it.
	 */
	private ArrayList fieldNames = null;
	
	private String userDictPath = null;
	
	private boolean dataMining = false;
	
	public void initMolImport(MolInputStream is) throws IOException {
		istream = is;
		if(userDictPath != null) {
			// Static calls, so these settings are made on IUPACNameReader itself rather than on
			// this module.
			IUPACNameReader.setUserDefineDictionary(userDictPath);
		}
		IUPACNameReader.setDataMiningMode(dataMining);
	}
	
	public boolean readMol(Molecule m) throws IOException {
		// m is cleared before the end-of-input check, so it is also cleared when false is
		// returned.
		m.clearForImport("name");
		
		String line = istream.readLine();
		if (line == null) return false; //EOF
		
		line = readData(line, m);

		Molecule mol= new Molecule();
    
    try {
        // Format and license exceptions pass through unchanged. Any other failure is wrapped with
        // the name in its message.
        mol = IUPACNameReader.importName(line, licenseEnvironment);
    } catch (MolFormatException e) {
        throw e;
    } catch (LicenseException le) {
        throw le;
    } catch (Exception e) {
        throw new MolFormatException(line + " : error in molecule file: " + e);
    }

		// m gets dimension 0 and the parsed molecule's name, then the parsed atoms are fused in.
		m.setDim(0);
		
    m.setName(mol.getName());
    m.fuse(mol);
		

		return true;
	}
	
	/**
	 * Column i becomes property fieldNames[i-1] when that exists. For "benzene\t42\tx" with field
	 * names ["id"], it sets id=42 and field_2=x and returns "benzene". String.split drops trailing
	 * empty columns, so "benzene\t" sets no properties.
	 */
	private String readData( String line, Molecule m) {

			if(line.indexOf('\t') == -1) {
				return line;
			}

			String[] data = line.split("\t");
			for(int i=1; i<data.length; i++) {
				String fieldName;
				if(fieldNames != null && fieldNames.size() >= i) {
					fieldName = (String) fieldNames.get(i-1);
				}else {
					fieldName = "field_" + i;
				}
				m.setProperty(fieldName, data[i]);
			}
		
		return data[0]; 
	}
	
	public Molecule createMol() {
		return new Molecule();
	}
	
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Name to Structure", licenseEnvironment);
	}
	
	public void setLicenseEnvironment(String env) {
		this.licenseEnvironment = env;
	}
	
	/**
	 * Options are comma-separated. For example, "fid,dict=names.txt,dataMining" names the first
	 * extra column "id", stores the dictionary path and turns on data mining. dataMining is
	 * matched without regard to case, and this method never sets it back to false.
	 */
	public void setOptions(String opts) {
		fieldNames = null;
		if(opts==null)
			return;

		while(opts.length() > 0) {
			// The value runs from the first '=' up to the next comma. The comma is left for the
			// ',' branch to consume.
			if(opts.startsWith("licenseEnvironment=")) {
				int end = opts.indexOf(',');
				if (end == -1) {
					end = opts.length();
				}
				
				licenseEnvironment = opts.substring(opts.indexOf('=')+1, end);
				opts = opts.substring(end);
			}
			else if(opts.startsWith("dict=")) {
				int end = opts.indexOf(',');
				if (end == -1) {
					end = opts.length();
				}
				
				userDictPath = opts.substring(opts.indexOf('=')+1, end);
				opts = opts.substring(end);
			}
			else if(opts.regionMatches(true, 0, "dataMining", 0, "dataMining".length())) {
				int end = opts.indexOf(',');
				if (end == -1) {
					end = opts.length();
				}
				opts = opts.substring(end);
				dataMining = true;
			}
			else {
				char c = opts.charAt(0);
				if (c == ',') {
					opts = opts.substring(1);
				}
				else if (c == 'f'){
					int end = opts.indexOf(',');
					if (end < 0) {
						end = opts.length();
					}
					String fieldName = opts.substring(1, end);
					if(fieldNames == null) {
						fieldNames = new ArrayList();
					}
					fieldNames.add(fieldName);
					opts = opts.substring(end);
				}else {
					// When the remaining text contains "license", the error message leaves it out.
					if(opts.indexOf("license") != -1) {
						opts = "";
					}
					throw new IllegalArgumentException("Unknow name import option: " + opts);
				}
			}
		}
	}
	
}

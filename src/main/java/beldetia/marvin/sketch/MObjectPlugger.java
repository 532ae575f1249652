/*
 * Builds a plugin menu of commands that insert graphics objects, read from an XML resource named
 * by the "xml" key of the class's resource bundle. init finds that resource and passes it to
 * readXML. readXML parses one definitions block of MObject templates into a table, then walks
 * menus, nested menus and items, and registers each item as a command bound to a sketch mode and
 * an optional template. getCommand maps an existing object back to a command name, and
 * serialization stores only a version byte.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.common.MGUIXMLReader;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class MObjectPlugger extends CommandPlugger {
	
	private static final long serialVersionUID = -3008955269420953203L;
	
	public void init(String locales) {
		super.init(locales);
            
        // A missing resource stops initialization with a RuntimeException naming the package, and
        // a read failure is rethrown unchecked.
        ResourceBundle rc = getResourceBundle(getClass().getName(),locales);
        String xml = rc.getString("xml");
		InputStream is = Environment.getResourceAsStream(getClass(),xml);
        if (is == null)
            throw new RuntimeException(xml+": resource not found in "+getClass().getPackage());
        
		try {
            readXML(is);
        }
        catch (IOException ex) {
            throw JavaLangUtil.newRuntimeException(ex);
        }
	}
	

	/**
	 * The checks run in this order and the first match wins: an MEFlow with exactly one electron
	 * maps to insertEFlow1 and any other count to insertEFlow2, and a polyline with exactly two
	 * points maps to insertGraphicsLine. Any other type returns null.
	 */
	public String getCommand(MObject mo) {
		if (mo instanceof MTextBox)
			return "insertText";
		if (mo instanceof MRectangle)
			return "insertGraphicsRectangle";
		if (mo instanceof MEFlow) {
			MEFlow l = (MEFlow)mo;
			return (l.getNumElectrons() == 1) ? "insertEFlow1" : "insertEFlow2";
		}
		if (mo instanceof MPolyline) {
			MPolyline l = (MPolyline)mo;
			return (l.getPointCount() == 2) ? 
					"insertGraphicsLine" : "insertGraphicsPolyline";
		}
		return null;
	}

    protected void readXML(InputStream is) throws IOException {

        // Items look up templates in this table as each one is read, so a definitions block must
        // come before the menus that refer to it; otherwise their objects come back null.
        Hashtable mObjectHash = new Hashtable();
        MGUIXMLReader r = new MGUIXMLReader(is);
        String s;
        boolean defs = false;
        try {
	        while ((s = r.readNextTag(null)) != null) {
	            // A second definitions block aborts parsing.
	            if (s.equalsIgnoreCase("definitions")) {
	                if (defs) {
	                    throw new IOException("only one definitions block is allowed");
	                }
	                readDefinitions(r, mObjectHash);
	                defs = true;
	            } else if (s.equalsIgnoreCase("menu")) {
	                readMenu(r, mObjectHash, 0);
	            }            
	        }
        }
        catch (IOException ex) {
            // Every parse error is rethrown with the reader's line count as a prefix, keeping the
            // original as its cause where possible.
            IOException ex2 = new IOException("" + r.getLineCount() + ": " + ex.getMessage());
            JavaLangUtil.setCauseIfPossible(ex2, ex);
            throw ex2;
        }
    }

	private void readDefinitions(MGUIXMLReader r, Hashtable mObjectHash) throws IOException 
	{
        String s;
        // Reads up to the closing definitions tag; each MObject tag is handed to r.readObject
        // together with mObjectHash, and any other tag is rejected.
        while ((s = r.readNextTag(null)) != null) {
            if (s.equalsIgnoreCase("definitions") && r.isTagClosing()
                    && !r.isTagSingle()) {
                break;
            }
            if (s.equalsIgnoreCase("MObject")) {
                r.readObject("MObject", MObject.class, null, mObjectHash);
            } else {
                throw new IOException("tag \"" + s + "\" not allowed in definitions");
            }
        }
	}
	
	 private void readMenu(MGUIXMLReader r, Hashtable mObjectHash, int level)
     throws IOException
 {
     String s;
     String nameKey = r.getTagProperty("nameKey");
     
     // Only nested menus become folders; the top-level menu at level 0 adds none, yet its nameKey
     // is still passed to its items as their folder name.
     if (level > 0){
         addFolder(nameKey, MObjectPlugger.class);
     }
     
     while ((s = r.readNextTag(null)) != null) {
         // A closing menu tag ends this level and an opening one recurses one level deeper; items
         // are read with this menu's nameKey.
         if (s.equalsIgnoreCase("menu") && !r.isTagSingle()) {
             if (r.isTagClosing()){
            	 	return; //folder reading done
             }
             else {
            	 	readMenu(r, mObjectHash, level + 1);
             }
         }
         if (s.equalsIgnoreCase("item"))
            readItem(r, nameKey, mObjectHash);
     }
 }


	 private void readItem(MGUIXMLReader r, String folderName, Hashtable mObjectHash)
     throws IOException
    {
         String s;
         String nameKey = r.getTagProperty("nameKey");
         String sm = r.getTagProperty("sm");
         String mobjRef = r.getTagProperty("mobjRef");
         
         // Tag properties are read first; the body of a non-single item is then skipped up to its
         // closing item tag.
         if (!r.isTagSingle()) {
             while ((s = r.readNextTag(null)) != null) {
                 if (s.equalsIgnoreCase("item") && r.isTagClosing() &&
                     !r.isTagSingle()){
                     break;
                 }
             }
         }
         // Every item must name a sketch mode, while a missing or unknown mobjRef just gives a
         // null object.
         if (sm == null){
             throw new IOException("SketchMode (sm) unspecified");
         }
         MObject obj = (mobjRef != null) ? (MObject)mObjectHash.get(mobjRef) : null;
         addCommand(nameKey, sm, obj, folderName, MObjectPlugger.class);
     }

	/**
	 * Only version byte 0 is written; readObject rejects any larger version and reads nothing
	 * else.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeByte(0);
	}
	
	private void readObject(ObjectInputStream ois) 
				throws ClassNotFoundException, IOException {
		int version = ois.readByte();
		if (version > 0)
			throw new IOException("Cannot deserialize graphics object plugger with future version ("+
																version+")");
	}
}

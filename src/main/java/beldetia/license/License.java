/*
 * Holds one license as a fixed set of named text fields, a free-form map of restrictions, a
 * signature string and a numeric validation state. A static table maps each field name to its slot
 * in fieldValues, and a reverse array built from it turns slots back into names, so name-based
 * accessors and index-based loops address the same slots. getLicenseData renders the non-null
 * fields and all restrictions as sorted name=value lines, while toString and getRestrictions print
 * them unsorted for display. clone copies the field array and restriction map so a copy can be
 * changed independently, and equals compares fields and restrictions but not signature or state.
 */
package beldetia.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class License implements Cloneable {

	/**
	 * Number of slots in fieldValues and fieldNames; it must match the number of entries put into
	 * fields in the static block.
	 */
	private static final int FIELD_COUNT = 7;

    public static final String ROOT = "BeldeTia";
    public static final String LICENSE_TAG = "License";
    public static final String NOTE = "PLEASE DO NOT MODIFY THIS FILE"
            + " AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION.";
    
    /**
     * Names of the fixed fields; each one, together with COMMENT, is given a slot in the static
     * block.
     */
    public static final String SOFTWARE = "Software";
    public static final String LICENSE_TERM = "License Term";
    public static final String LICENSEE = "Licensee";
    public static final String LICENSED_UNIT_COUNT = "Number of Users";
    public static final String EXPIRATION_DATE = "Expiration Date";
    public static final String SUPPORT_EXPIRATION_DATE = "Support Expiration Date";

    /**
     * Restriction keys and values stored through setRestriction; the class itself does not check
     * which keys or values are used.
     */
    public static final String RESTRICTION = "Restriction";
    public static final String SINGLE_BATCH_RESTRICTION = "Single/Batch";
    public static final String BSP_RESTRICTION = "B/S/P";
    public static final String BSPE_RESTRICTION = "B/S/P/E";
    public static final String SEARCH_PER_MIN_RESTRICTION = "Search/Min";
    public static final String PASSWORD_ALLOWED = "Password Allowed";
    public static final String PASSWORD_NOT_ALLOWED = "Password Not Allowed";
    public static final String HELD_CONTENT = "Held Content Only";
    public static final String INTEGRATION_NOT_ALLOWED = "Integration Not Allowed";
    public static final String INTEGRATED = "Integrated With";
    public static final String SERVER_USE = "Server Use";
    
    public static final String BASIC = "Basic";
    public static final String STANDARD = "Standard";
    public static final String PROFESSIONAL = "Professional";    
    public static final String ENTERPRISE = "Enterprise";
    
    
    public static final String LICENSE_TERM_ANNUAL = "Annual";
    public static final String LICENSE_TERM_PERPETUAL = "Perpetual";
    public static final String LICENSE_TERM_EVALUATION = "Evaluation";
    public static final String LICENSE_TERM_ACADEMIC_RESEARCH = "Academic Research";    
    public static final String LICENSE_TERM_ACADEMIC = "Academic";    
    
    public static final String COMMENT = "Comment";
    public static final String SIGNATURE = "Signature";
    
	/**
	 * Both 'Unlimited' constants have the same text, so a stored value alone does not show which
	 * one was meant.
	 */
	public static final String DEFAULT_LICENSED_UNIT_COUNT = "Unlimited";    
    public static final String SEARCH_PER_MIN_UNLIMITED = "Unlimited";    
    public static final String NEVER_EXPIRES = "Never";        
    public static final String SERVER_USE_ALLOWED = "Allowed";
    public static final String SERVER_USE_NOT_ALLOWED = "Not Allowed";
    
    public static final String VALIDATION = "Validation";
    public static final String VALID = "Valid";
    public static final String INVALID = "Invalid";
    public static final String EXPIRED = "Expired";
    public static final String ABOUT_TO_EXPIRE = "About to Expire";
    
    /**
     * Numeric states kept in state; getStateText maps them back to the texts above, and any other
     * number, as well as INVALID_ID, reads as Invalid.
     */
    public static final int VALID_ID = 1;
    public static final int INVALID_ID = 2;
    public static final int EXPIRED_ID = 3;
    public static final int ABOUT_TO_EXPIRE_ID = 4;

	private static HashMap<String,Integer> fields = new HashMap<String,Integer>();
	private static String[] fieldNames = new String[FIELD_COUNT];

	static {
		fields.put(SOFTWARE, 0);
		fields.put(LICENSE_TERM, 1);
		fields.put(LICENSEE, 2);
		fields.put(LICENSED_UNIT_COUNT, 3);
		fields.put(EXPIRATION_DATE, 4);
		fields.put(SUPPORT_EXPIRATION_DATE, 5);
		fields.put(COMMENT, 6);

        // Inverts the map into fieldNames so a slot index yields its name; HashMap iteration order
        // does not matter because each name is written to its own index.
        Iterator i = fields.keySet().iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            int idx = fields.get(name).intValue();
            fieldNames[idx] = name;
        }
    }

	/**
	 * Upper bound for every loop over fields; it starts equal to FIELD_COUNT, and fieldValues is
	 * sized from it when the instance is created.
	 */
	private int fieldCount = FIELD_COUNT;

	/* License data */

	private String[] fieldValues = new String[fieldCount];

	/* License restrictions */
	private HashMap<String,String> restrictions = new HashMap<String,String>();

	/* License signature */
	private String signature = null;
	
	/**
	 * New licenses read as Invalid until setState is called.
	 */
	private int state = INVALID_ID;
	
	boolean validated = false;
	long lastStateUpdate = 0;


    @Override
	public License clone() throws CloneNotSupportedException {
        // super.clone copies references only, so the array and map are copied again; the strings
        // inside are shared but cannot change.
        License clone = (License)super.clone();
        clone.fieldValues = fieldValues.clone();
        clone.restrictions = (HashMap<String, String>) restrictions.clone();
        return clone;
    }
    
    /**
     * Each non-null field and each restriction becomes a 'name=value' line. Sorting removes the
     * dependence on HashMap order, so equal contents give the same text. Example: Software=X plus
     * restriction B/S/P=Basic gives 'B/S/P=Basic\nSoftware=X\n'.
     */
    public String getLicenseData() {
        
        ArrayList<String> licenseDataElements = new ArrayList<String>();
        String licenseData = "";
        
        for(int i=0;i<fieldCount;i++) {
            if(fieldValues[i]!=null)
                licenseDataElements.add(fieldNames[i] + "=" + fieldValues[i]);
        }
        
        Iterator ri = restrictions.keySet().iterator();
        while(ri.hasNext()) {
            String r = (String)ri.next();
            licenseDataElements.add(r + "=" + restrictions.get(r));
        }
        
      
        Collections.sort(licenseDataElements);
        
        for(int i=0;i<licenseDataElements.size();i++) {
            licenseData += (licenseDataElements.get(i)+"\n");
        }
        
        return licenseData;
    }
       
    
    /**
     * Same content as getLicenseData with ': ' separators, fields first in slot order and
     * restrictions after in HashMap order, without sorting.
     */
    @Override
    public String toString() {
        
        String licenseData = "";
        
        for(int i=0;i<fieldCount;i++) {
            if(fieldValues[i]!=null)
            licenseData += fieldNames[i] + ": "+ fieldValues[i] +"\n";
        }
        
        Iterator ri = restrictions.keySet().iterator();
        while(ri.hasNext()) {
            String r = (String)ri.next();
            licenseData += (r +": " + restrictions.get(r)+"\n");
        }
        return licenseData;
    }
    
	public int getFieldCount() {
		return fieldCount;
	}

	/**
	 * Changes only the loop bound used by getLicenseData, toString and equals; the storage arrays
	 * keep their size.
	 */
	public void setFieldCount(int fieldCount) {
		this.fieldCount = fieldCount;
	}

	/**
	 * Index-based access follows the slot numbers from the static block; for example, index 2 is
	 * Licensee.
	 */
	public String getFieldName(int i) {
		return fieldNames[i];
	}

	public String getFieldValue(int i) {
		return fieldValues[i];
	}

	public String getFieldValue(String name) {
		return fieldValues[indexOf(name)];
	}

	public void setField(String name, String value) {
		fieldValues[indexOf(name)] = value;
	}
    
	/**
	 * Returns -1 for a name missing from the field table, such as a restriction key.
	 */
	private int indexOf(String fieldName) {
		return fields.containsKey(fieldName) ?
				(fields.get(fieldName)).intValue() : -1;
	}
    
	public String getSoftware() {
		return getFieldValue(SOFTWARE);
	}

	public void setSoftware(String software) {
        setField(SOFTWARE,software);
    }

	public String getLicenseTerm() {
		return getFieldValue(LICENSE_TERM);
	}

	public void setLicenseTerm(String licenseTerm) {
        setField(LICENSE_TERM,licenseTerm);
    }

	public String getLicensee() {
		return getFieldValue(LICENSEE);
	}

	public void setLicensee(String licensee) {
        setField(LICENSEE, licensee);  
    }

	public String getLicensedUnitCount() {
		return getFieldValue(LICENSED_UNIT_COUNT);
	}

	public void setLicensedUnitCount(String licensedUnitCount) {
        setField(LICENSED_UNIT_COUNT,licensedUnitCount);
    }

	public String getExpirationDate() {
		return getFieldValue(EXPIRATION_DATE);
	}

	public void setExpirationDate(String expirationDate) {
        setField(EXPIRATION_DATE,expirationDate);
    }

	public String getSupportExpirationDate() {
		return getFieldValue(SUPPORT_EXPIRATION_DATE);
	}

	public void setSupportExpirationDate(String supportExpirationDate) {
        setField(SUPPORT_EXPIRATION_DATE,supportExpirationDate);
    }


	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}  

    public void setRestriction(String name, String value) {
        restrictions.put(name, value);
    }

    /**
     * Returns the map's live key set, so later setRestriction calls show through it.
     */
    public Set getRestrictionNames() {
        return restrictions.keySet();
    }

    public String getRestriction(String rName) {
        return restrictions.get(rName);
    }
        
    /**
     * Display text with a space before each newline, in HashMap order.
     */
    public String getRestrictions() {
        String res = "";
        Iterator ri = restrictions.keySet().iterator();
        while(ri.hasNext()) {
            String r = (String)ri.next();
            res += (r +": " + restrictions.get(r)+" \n");
        }
        return res;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
    
    public String getStateText() {
        switch (state) {
            case VALID_ID: {
                return VALID;
            }
            case EXPIRED_ID: {
                return EXPIRED;
            }
            case ABOUT_TO_EXPIRE_ID: {
                return ABOUT_TO_EXPIRE;
            }
        }
        return INVALID;
    } 
    
    /**
     * Two licenses are equal when their field counts match, each field set here has the same value
     * there, and both restriction maps hold the same names with equal values. Fields that are null
     * here are not compared, and signature and state are ignored.
     */
    @Override
	public boolean equals(Object obj) {
        if(obj==null || !(obj instanceof License)) 
            return false;

        License lic = (License)obj;

        if(fieldCount!=lic.getFieldCount())
            return false;

        for(int i=0;i<fieldCount;i++) {
            if(fieldValues[i]!=null && !fieldValues[i].equals(lic.getFieldValue(i)))
                return false;
        }

        if(restrictions.keySet().size()!=lic.getRestrictionNames().size()) {
            return false;
        }
        Iterator ri = restrictions.keySet().iterator();
        while(ri.hasNext()) {
            String r = (String)ri.next();
            if(!restrictions.get(r).equals(lic.getRestriction(r)))
                return false;
        }

        return true;
    }
    
    /**
     * Orders strings through compareString, placing null before any string.
     */
    private class StringComparator implements Comparator {
        
        public int compare(Object arg1, Object arg2) {
            String s1 = (String)arg1;
            String s2 = (String)arg2;
            return compareString(s1,s2);
        }        
    }
    
    /**
     * Two nulls compare equal, a null sorts before any string, and otherwise natural String order
     * applies.
     */
    private static int compareString(String name1, String name2) {
        if (name1 == null && name2 == null) {
            return 0;
        }
        else if (name1 == null) {
            return -1;
        }
        else if (name2 == null) {
            return 1;
        }
        else {
            return name1.compareTo(name2);
        }
    }
}

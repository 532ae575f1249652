/*
 * Serializable request for a table operation chosen by operation, one of the five constants 0 to
 * 4. It carries the names, fingerprint properties, column definitions, standardizer configuration,
 * options and user info as public fields.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

public class JcTableInfo implements Serializable {

	public static final int CREATE_JCPROPTABLE = 0;
	public static final int CREATE = 1;
	public static final int REGENERATE = 2;
	public static final int DROP = 3;
	public static final int LIST = 4;
	
	public String jcPropTableName;
	public String tableName;
	public int[] fpProps;
	public String colDefs;
	public String standardizerConfig;
	public boolean absoluteStereo;
	public String options;
	
	public UserInfo userInfo;
	/**
	 * One of the operation constants above.
	 */
	public int operation;
}

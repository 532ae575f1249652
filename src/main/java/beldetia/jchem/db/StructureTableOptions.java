/*
 * Plain public settings used to create a structure table. Fingerprint sizes start at the first
 * entries of the default arrays in TableTypeConstants, absoluteStereo starts true,
 * chemTermColsConfig starts as an empty map, and every other field starts null, false or 0.
 */
package beldetia.jchem.db;

import beldetia.sss.screen.StrucFPConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * A class used for storing informations needed to create
 * a structure table.
 *
 */
public class StructureTableOptions implements TableTypeConstants {
	public String name = null;
	public int fp_numberOfInts = FP_DEFAULT_LENGTH_IN_INTS[0];
	public int fp_numberOfOnes = FP_DEFAULT_BITS_PER_PATTERN[0];
	public int fp_numberOfEdges = FP_DEFAULT_PATTERN_LENGTH[0];
	public String standardizerConfig = null;
	public boolean absoluteStereo = true;
	public StrucFPConfig structuralKeyConfig = null;
	public Map chemTermColsConfig = new HashMap<>();
	public int tableType = 0;
	public boolean tautomerDuplicateChecking = false;
	public String extraColumnDefinitions = null;
	public int structureColumnType = 0;
	public boolean cartridgeIndexTable = false;
	public int mysqlTableType = 0;
}

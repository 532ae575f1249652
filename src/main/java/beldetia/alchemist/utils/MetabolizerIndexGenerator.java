package beldetia.alchemist.utils;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Regenerates the Metabolizer index file from a Metabolizer data (sdf) file.
 */
public class MetabolizerIndexGenerator {
	
	private static final String INVALID_FILE = "Not a valid Metabolizer data file"; 

	/**
	 * Rebuilds the index file.
	 * 
	 * @param sdFileName
	 *            the data (sdf) file
	 * @param indexFileName
	 *            the index file to create
	 * @param monitor
	 *            a monitor used to monitor the indexing
	 * @return true if index file was built, false on an I/O error
	 * @throws MolFormatException
	 *             thrown when the sdf file does not conform the required
	 *             format, usually there is a problem with the property block
	 */
	public static boolean rebuildIndexFile(String sdFileName,
			String indexFileName, AlchemistProgressMonitor monitor)
			throws MolFormatException {
		// The task length is the sd file size in bytes; progress is later reported as the
		// importer's file position, so both use the same unit.
		if (monitor != null) {
			monitor.setTaskLength(new File(sdFileName).length());
			monitor.setCanceled(false);
			monitor.setDone(false);
		}
		MolImporter molecules = null;
		BufferedWriter indexWriter = null;
		// keeps record of the already filled up tree structure
		Map levels = new HashMap();
		try {
			molecules = new MolImporter(sdFileName);
			// get the parent of the last record
			int i = 0;
			// Counts the records so the last one can be read; on an empty file i stays 0 and
			// seekRecord(-1) is requested.
			while (molecules.skipRecord()) {
				i++;
			}
			molecules.seekRecord(i - 1, null);
			Molecule oneMolecule = molecules.read();
			// The parent code of the last record marks the point from which the next new depth
			// closes the "found" phase.
			String lastParent = oneMolecule
					.getProperty("METABOLIZER_PARENTSYNTHESISCODE");
			// set file at start
			molecules.seekRecord(0, null);
			// Rewinds to the first record for the main pass; both passes open the file only once.
			oneMolecule = molecules.read();
			// index count
			int index = -1;
			// index numbers to be written out to the index file
			List indices = new ArrayList();
			// dependencies counted
			List dependencies = new ArrayList();
			String lastRecordedParent = null;
			// current values
			int currentSynthesis = 0;
			int rowlevel = 0;
			int currentLevel = -1;
			boolean found = false;
			// already found level was written out
			boolean done = false;
			// iterate through the sd file and create a "levels" map
			while (oneMolecule != null) {
				// count indexes
				index++;
				if (monitor != null) {
					monitor.setTaskValue(molecules.tell());
				}
				// get the two synthesis code for current molecule
				String syn = oneMolecule.getProperty("SYNTHESIS_CODE");
				String parentSyn = oneMolecule
						.getProperty("METABOLIZER_PARENTSYNTHESISCODE");
				// avoid null string values
				if ((parentSyn != null) && (parentSyn.equalsIgnoreCase("")))
					parentSyn = null;
				// Both an empty string and the literal text "null" (ignoring case) mean the record
				// has no parent.
				if ((parentSyn != null) && (parentSyn.equalsIgnoreCase("null")))
					parentSyn = null;
				// A record with no SYNTHESIS_CODE, or one whose code is already in the levels map,
				// makes the file invalid.
				if ((syn != null) && (!levels.containsKey(syn))) {
					// if it is already a synthesis so not found in levels then
					// build the levels map
					// calculate the current level (indicate level of tree
					// structure
					if ((!found) && (syn.equals(lastParent))) {
						found = true;
					}
					int currentDepth = 0;
					// if current molecule has no parent set the level to zero
					if (parentSyn == null) {
						currentDepth = 0;
					} else {
						// else get parent depth and increase this by one
						Integer parentDepth = (Integer) levels
								.get(parentSyn);
						
						// If the parent was already taken out of levels, the depth continues from
						// the depth last recorded for a removed parent.
						if (parentDepth == null) {
							currentDepth = currentLevel+1;
						} else {
							currentDepth = parentDepth.intValue() + 1;
						}
					}
					// if current is a new level of depth then record parent for
					// index and change the current level (rowlevel) to the new
					// level
					if (currentDepth != rowlevel) {
						// if level wasn't filled up for this depth of level
						// structure then fill it up
						if (!done)
							levels.put(syn, currentDepth);
						// if upper levels wasn't set then record parents index
						// (this is now the current index)
						if ((found) && (!done)) {
							// An index is recorded on every depth change; the first change after
							// "found" also sets done, which stops further additions to levels.
							indices.add(index);
							done = true;
						} else {
							indices.add(index);
						}
					} else {
						// if current record is on the same depth as the
						// previous then fill up the level now before
						// it is too late
						if (!done)
							levels.put(syn, new Integer(currentDepth));
					}
					// record current level
					rowlevel = currentDepth;
					// ensure that there is parent of current record, then check
					// if it was in list, if not then this file is bad and
					// cannot be indexed!!
					if (parentSyn != null) {
						// A parent is removed from levels when its first child is reached, so
						// whatever is left in levels after the loop is a record that never had
						// children.
						if (levels.containsKey(parentSyn)) {
							// remember the depth of the current parent
							currentLevel = ((Integer) levels.get(parentSyn))
									.intValue();
							
							
							
							// forget this parent to know current parent from
							// old children (from parent of current)
							levels.remove(parentSyn);
							// count current parent (have children so count one)
							dependencies.add(parentSyn + "\t" + (index + 1));
							lastRecordedParent = parentSyn;
						} else {
							// A parent code missing from levels is allowed only when it is the
							// parent just recorded, meaning a further child of the same parent.
							if ((!parentSyn.equals(lastRecordedParent))) {
								// this can not indexed (wrong infos)
								if (monitor != null)
									monitor.setCanceled(true);
								throw new MolFormatException(INVALID_FILE);
							}
						}
					}
					oneMolecule = molecules.read();
				} else {
					if (monitor != null)
						monitor.setCanceled(true);
					throw new MolFormatException(INVALID_FILE);
				}
			}
			// filter out indices of incomplete parents (if record have parent
			// that is not found it will be incomplete and needs to be filtered
			// out
			for (Iterator it = levels.values().iterator(); it.hasNext();) {
				// Each remaining level value is treated as a position in indices, and every index
				// from there on is lowered by one. For example, a value of 1 with indices [3, 7]
				// gives [3, 6].
				int value = ((Integer) it.next()).intValue();
				// decrease every index from the remaining level on
				for (int j = value; j < indices.size(); j++) {
					indices.set(j, (Integer) indices.get(j) - 1);
				}
			}
			// writing out indices
			indexWriter = new BufferedWriter(new FileWriter(indexFileName));
			for (Iterator it = indices.iterator(); it.hasNext();) {
				int n = ((Integer) it.next()).intValue();
				indexWriter.write(String.valueOf(n) + "\n");
			}
			// A blank line separates the index list from the tab-separated "parent, first child
			// index" dependency lines.
			indexWriter.write("\n");
			for (Iterator it = dependencies.iterator(); it.hasNext();) {
				String s = (String) it.next();
				indexWriter.write(s + "\n");
			}
		} catch (MolFormatException e) {
			if (monitor != null)
				monitor.setCanceled(true);
			throw e;
		} catch (IOException e) {
			if (monitor != null)
				monitor.setCanceled(true);
			// An I/O error is reported as false, while a format error is rethrown; in both cases
			// the monitor is marked canceled.
			return false;
		} finally { // cleanup

			// Close failures are ignored so that the writer is still closed after a failure
			// closing the importer.
			try {
				if (molecules != null)
					molecules.close();
			} catch (Exception e) {
			}
			;
			try {
				if (indexWriter != null)
					indexWriter.close();
			} catch (Exception e) {
			}
			;
		}
		if (monitor != null)
			monitor.setDone(true);
		return true;
	}

	public static void main(String[] args) {
		try {
			// Expects the sd file and the index file as the two arguments; a false result for an
			// I/O error is not reported.
			MetabolizerIndexGenerator.rebuildIndexFile(args[0], args[1], null);
		} catch (MolFormatException e) {
			e.printStackTrace();
		} 
	}

}

/*
 * Adds multi-molecule insert settings to the insert processor and stores them as protected fields.
 * Its only override repeats the parent's chunk roll-over step.
 */
package beldetia.jchem.cartridge.batch;

public class MultiMolInsertProcessor extends BatchInsertProcessor {
	protected String jcpTableName;
	protected String absoluteStereo;
	protected String stdrConfig;
	protected String dupChk;
	protected String hod;
	protected boolean haltOnBadFormat;
	

	public MultiMolInsertProcessor(String tblSchema, String tblName, boolean blob, int fpCount, String flags,
			String jcpTableName,
			String absoluteStereo,
			String stdrConfig,
			String dupChk,
			String hod,
			boolean haltOnBadFormat) {
		super(tblSchema, tblName, blob, fpCount, flags);
		this.jcpTableName = jcpTableName;
		this.absoluteStereo = absoluteStereo;
		this.stdrConfig = stdrConfig;
		this.dupChk = dupChk;
		this.hod = hod;
		this.haltOnBadFormat = haltOnBadFormat;
	}
	

    /**
     * Behaves the same as the parent. When arrayIx reaches ARRAY_SIZE, the full chunk joins
     * arrayList and counting restarts at zero in a new chunk, which getCdIdArray later
     * concatenates.
     */
    protected void processJCEntry(String[] molProps) throws Exception {
        /* Store the full array, allocate a new one. */
        if (arrayIx == ARRAY_SIZE) {
            arrayList.add(intArray);
            intArray = new int[ARRAY_SIZE];
            arrayIx = 0;
        }
    }
}

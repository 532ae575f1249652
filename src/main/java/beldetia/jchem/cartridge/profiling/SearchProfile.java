/*
 * Serializable profiling record of one search: table and size, operation and query text, screening
 * and hit counts, plus long timestamps for each stage from leaving Oracle through searching,
 * cd_id-to-rowid mapping and fetching.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class SearchProfile implements Serializable {
    public int id;
    public int sessionId;
    public String tableName;
    public int tableSize;
    public String opType;
    public String queryStructure;
    public String queryParams;
    public long startTime;
    public long sentFromOracle;
    public long receivedFromOracle;
    public long startSearch;
    public long endSearch;
    public long screeningTime;
    public int screenedCount;
    public int hitCount;
    public long sentToOracle;
    public long receivedByOracle;
    public long startCdid2Rowid;
    public long endCdid2Rowid;
    public long startFetch;
    public long endFetch;
    public long endTime;
}

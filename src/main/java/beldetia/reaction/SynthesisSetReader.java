package beldetia.reaction;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SynthesisHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is used to retrieve compounds from a product set
 * of the synthesis synthesisName via ConnectionHandler ch.
 * The number of retrieved compounds is returned by getSetSize()
 * if prefetchResults is set to true.
 * In case prefetchResults is set to false the number of compounds fetched
 * is determined by the ResultSet size.
 * 
 * The class can also pick up compounds randomly from
 * the structures matching the molecules given via
 * setScreenMols ( Molecule[] mols ) using the nextRandomScreened(i) method.
 */
public class SynthesisSetReader
{
    /**
     * Value holder for one prefetched row: the parsed structure, its compound_id and the per-atom
     * origin codes.
     */
    public class SetInfo
    {
        public Molecule mol;
        int id;
        int[] originCodes;
    }

    private ConnectionHandler ch = null;
    private String tableName = null;
    private String dataTableName = null;
    private Connection con = null;
    private String set = null;
    
    private Statement stmt = null;
    private ResultSet rs = null;
    private PreparedStatement ps = null;
    private int lastID = 0;
    private int[] lastOriginCodes = null;
    
    private boolean prefetchResults = true;
    private IntVector idList = null;
    private int counter;
    private int batchSize = 500;
    
    private SetInfo[] setBuffer = null;
    private int bufferPos = 0;
    private int bufferCapacity = 0;
    private boolean firstBuffer = true;
    
    /**
     *  Instantiates a reader, fetching 500 compounds of
     *  the set at once
     * @param ch handler to a valid database connection.  
     *        The connection must not be closed while the returned molecules
     *        are needed.
     *  @param synthesisName the name of the synthesis
     *  @param set  set ID. Only those records which have this SET_ID will be chosen.
     * 
     */
    public SynthesisSetReader ( ConnectionHandler ch,
        String synthesisName,
        String set) throws SQLException
    {
        this(ch, synthesisName, set, true, 500);
    }
    
    /**
     *  This constructor instantiates a reader, which
     *  will retrieve compounds from the database as specified
     *  by the prefetchResults parameter. 
     *  @see SynthesisSetReader(ConnectionHandler ch, String synthesisName, String set)
     */
    public SynthesisSetReader(ConnectionHandler ch,
        String synthesisName,
        String set,
        boolean prefetchResults,
        int batchSize) throws SQLException
    {
        this.ch = ch;
        this.set = set;
        this.prefetchResults = prefetchResults;
        
        // A batch size below 1 is raised to 1, so the buffer and the IN list always have at least
        // one slot.
        if(batchSize<1) batchSize = 1;
        // The buffer exists only in prefetch mode; nextWithPrefetch writes up to batchSize rows
        // into it per round trip.
        if(this.prefetchResults){
            setBuffer = new SetInfo[batchSize];
        }
        this.batchSize = batchSize;
        
        tableName = SynthesisHandler.getStructureTableName(synthesisName);
        dataTableName = SynthesisHandler.getDataTableName(synthesisName);
        
        con = ch.getConnection();
                
        // Both names are resolved through the connection's schema so the SQL built later can use
        // them unqualified by the caller.
        tableName = TableInfo.getTableNameWithSchema(con, tableName);
        dataTableName = TableInfo.getTableNameWithSchema(con, dataTableName);
    }
    
    /**
     * @return next molecule. Returns null if there are no more. 
     */
    public Molecule next()
        throws SynthesisSetReaderException
    {
        try{
            // In prefetch mode the streaming ResultSet below is never opened; rows come from the
            // ID list in batches instead.
            if(prefetchResults) return nextWithPrefetch();
        
            // The streaming query is built lazily on the first call and then reused by every
            // following call until reset() or close().
            if ( rs == null )
            {    
                String sql = 
                "SELECT "+dataTableName+".compound_id, "+dataTableName+".origin_code, "
                +tableName+".cd_structure"+ 
                " FROM "+tableName+","+dataTableName+
                " WHERE "+dataTableName+".SET_ID=?"
                +" AND "+dataTableName+".CD_ID="+tableName+".CD_ID";
                PreparedStatement setStmt = con.prepareStatement(sql);
                setStmt.setString(1, set);
                stmt = setStmt;
                rs = setStmt.executeQuery();
                // Rows are pulled from the driver 1000 at a time, however many the caller reads.
                rs.setFetchSize(1000);
            }
            if(rs.next())
            {
               lastID = rs.getInt(1);
               // The origin_code column holds ASCII text that is turned back into one int per
               // atom.
               lastOriginCodes = 
                  OriginCodeHandler.getOriginCodes(new String(DatabaseTools.readBytes(rs,2),"ASCII"));
               byte[] structure = DatabaseTools.readBytes(rs,3);
            
               Molecule mol = getMol(structure);
            
               return mol;
            }else{
                // lastID is cleared at the end of the set, so getID() returns 0 after next() has
                // returned null.
                lastID = 0;
                return null;
            }
        }catch(Exception e){
            e.printStackTrace();
            // Resources are released before rethrowing so a failed read leaves no open cursor; any
            // error while closing is dropped.
            try{this.close();}catch(SQLException sqle){}
            throw new SynthesisSetReaderException(e.getMessage());
        }
    }
    
    /**
     * 
     * @return the ID (primary key of data table) associated with the 
     *          last compound fetched
     */
    public int getID(){ return lastID; }
    
    /**
     * 
     * @return the origin codes describing origins of each atom
     *         of the last compound fetched
     */
    public int[] getOriginCodes(){ return lastOriginCodes; };

    /**
     * Resets the statement and/or ResultSet to fetch
     * the compounds from the beginning.
     */
    public void reset() throws SQLException
    {
        // close() leaves the fields set, so they are nulled here to make next() and
        // nextRandomScreened() prepare fresh statements.
        close();
        if(prefetchResults){
            counter = 0;
            bufferPos = 0;
            // If the first buffer was never loaded, bufferCapacity is already 0 and the cached ID
            // list is kept for the next pass.
            if(!firstBuffer){
                bufferCapacity = 0;
            }
            firstBuffer = true;
        }
        rs = null;
        ps = null;
        stmt = null;
        
        psmtGetMax = null;
        psmtGetOne = null;
        
        // Clearing the bans lets every screened hit be drawn again; the screened hit lists and
        // maxID are kept.
        if(banned!=null){
	        for(int x=0;x<banned.length;x++){
	            banned[x].fill(0);
	            bannedNum[x] = 0;
	        }
	    }
        // Resetting the counter makes the next nextRandomScreened call query MAX(cd_id) again.
        randomCalls = 0;
    }
    
    /**
     * Closes all allocated resources.
     * To be called if reader is no more needed.
     */
    public void close() throws SQLException
    {
        if(rs!=null) rs.close();
        if(ps!=null) ps.close();
        if(stmt!=null) stmt.close();
        if(psmtGetMax!=null) psmtGetMax.close();
        if(psmtGetOne!=null) psmtGetOne.close();
    }
    
    private Molecule getMol(byte[] structure)
        throws SynthesisSetReaderException
    {
        Molecule mol = null;
        
        try{
            mol = MolImporter.importMol(structure);
        }
        catch(MolFormatException e){
            e.printStackTrace();
            throw new SynthesisSetReaderException(e.getMessage());
        }
        // Coordinates are dropped by marking the molecule as 0-dimensional, whatever dimension was
        // stored.
        if(mol.getDim()!=0) mol.setDim(0);  
        
        return mol;
    }
    
    /**
     * The SQL ends with a bare COMPOUND_ID so callers can append either "= id" or an IN list.
     */
    private String getFetchSQL()
    {
        String sql = "SELECT "+dataTableName+".compound_id, "+dataTableName+".origin_code, "
            +tableName+".cd_structure"+ 
            " FROM "+tableName+","+dataTableName+
            " WHERE "+dataTableName+".CD_ID="+tableName+".CD_ID AND "+dataTableName+".COMPOUND_ID ";
        
        return sql;
    }
    
    /**
     * Builds an IN list with one placeholder per batch slot, e.g. batchSize 3 gives "IN (?,?,?)".
     */
    private String getPrepSQLForBatch(int batchSize)
    {
        String sql = getFetchSQL()+" IN (";
        for(int x=0;x<batchSize;x++){
            if(x>0) sql += ",";
            sql += "?";
        }
        sql += ")";
        return sql;
    }
    
    /**
     * Can be used only if prefetchResults was set to true!
     * Fetches the list of IDs of the set if not yet done,
     * so it can be run before the first call to next().
     * @return the number of compounds in the set, 0 if prefetchResults is false
     * @see getElement
     */
    public int getSetSize()
        throws SQLException
    {
        if(!prefetchResults) return 0;
        
        // The ID list is loaded once and cached; later calls only read its size.
        fetchIDsIfNeeded();
        
        return idList.size();
    }
    
    /**
     * Can be used only if prefetchResults was set to true!
     * Fetches the x-th compound of the set with a separate query.
     * @return the x-th compound, null if it is not found or
     *         prefetchResults is false
     * @see getSetSize
     */
    public Molecule getElement(int x)
        throws SynthesisSetReaderException
    {
        if(!prefetchResults) return null;
        
        try{
            fetchIDsIfNeeded();
            
            Statement stmt = con.createStatement();
            // x is a position in the cached ID list, not a compound_id; a value outside 0..size-1
            // ends up as a SynthesisSetReaderException.
            String sql = getFetchSQL()+" = "+idList.elementAt(x);
            ResultSet rs = stmt.executeQuery(sql);
        
            Molecule mol = null;
            if(rs.next())
            {
               lastID = rs.getInt(1);
               lastOriginCodes = 
                  OriginCodeHandler.getOriginCodes(new String(DatabaseTools.readBytes(rs,2),"ASCII"));
               byte[] structure = DatabaseTools.readBytes(rs,3);
            
               mol = getMol(structure);
            }
            rs.close();
            stmt.close();
            return mol;
            
        }catch(Exception e){
            e.printStackTrace();
            throw new SynthesisSetReaderException(e.getMessage());
        }
    }
    
    private IntVector[] screened = null;
    private int maxID = 0;
    private IntVector[] banned = null;
    private int[] bannedNum = null;
    private JChemSearch[] searchers = null;
    private Molecule[] molecules = null;
    private int lastIndex = 0;
    private int randomCalls = 0;

    /**
     * sets the search parameters for  nextRandomScreened(i) method.
     * Parameter array may consist of a single element. 
     * A JChemSearch object will be 
     * instantiated for each of the elements of parameter array.
     */
    public void setScreenMols ( Molecule[] mols )
    { 
        int count = mols.length;
        screened = new IntVector[count];
        banned = new IntVector[count];
        bannedNum = new int[count];
        searchers = new JChemSearch[count];
        maxID = 0;
        molecules = mols;
        
        for(int x=0;x<count;x++){
            screened[x] = new IntVector();
            banned[x] = new IntVector();
        }
    }
    
    /**
     * a pattern match fails on the molecule at position index
     */
    public void ban(int molIndex,int index)
    {
        banned[molIndex].setElementAt(1,index);
        bannedNum[molIndex]++;
    }
    
    /**
     * @return the index in the pattern match vector of the last
     * fetched compound
     */
    public int getLastIndex(){ return lastIndex; }
    
    private PreparedStatement psmtGetMax = null;
    private PreparedStatement psmtGetOne = null;

    /**
     * Returns a random, not yet banned structure matching screen molecule idx, or null once all
     * hits are banned. setScreenMols must have been called first.
     */
    public Molecule nextRandomScreened ( int idx )
        throws SynthesisSetReaderException
    {
        try{
            
            ResultSet rs = null;
            // refresh the screened hits for new structures every 2000 calls
            if (randomCalls++%2000 == 0){
             
                if(psmtGetMax==null){
                    String sql = "SELECT MAX(cd_id) FROM "+tableName;
                    psmtGetMax = con.prepareStatement(sql);
                }
                rs = psmtGetMax.executeQuery();
                if(rs.next()){
                    int max = rs.getInt(1);
                    rs.close();
                    
                    if(max>maxID){
                        for(int x=0;x<screened.length;x++){
                            updateScreened(x,maxID,max);
                            searchers[x].cleanResults();
                        }
                        maxID = max;
                    }
                }else{
                    return null;
                }
            }
            
            // When every hit is banned, or there are no hits, return at once; otherwise the retry
            // loop below would never end.
            if(screened[idx].size() == bannedNum[idx]){ return null; }
            int cd_id = 0;
            
            int pos = 0;
            // Draws uniformly over all hits and retries until an unbanned one is found.
            do{
                pos = (int)(Math.random()*screened[idx].size());
            }while(banned[idx].elementAt(pos)==1);
            lastIndex = pos;
            
            cd_id = screened[idx].elementAt(pos);
            
            // The same cd_id is bound to both tables so the data row joins to the drawn structure.
            if(psmtGetOne==null){            
                String sql = "SELECT "+dataTableName+".compound_id, "+dataTableName+".origin_code, "
                    +tableName+".cd_structure"+ 
                    " FROM "+tableName+","+dataTableName+
                    " WHERE "+tableName+".CD_ID=?"
                    +" AND "+dataTableName+".CD_ID=?";
                psmtGetOne = con.prepareStatement(sql);
            }
            
            psmtGetOne.setInt(1,cd_id);
            psmtGetOne.setInt(2,cd_id);
            rs = psmtGetOne.executeQuery();
            
            Molecule mol = null;
            if(rs.next())
            {
               lastID = rs.getInt(1);
               lastOriginCodes = 
                  OriginCodeHandler.getOriginCodes(new String(DatabaseTools.readBytes(rs,2),"ASCII"));
               byte[] structure = DatabaseTools.readBytes(rs,3);
            
               mol = getMol(structure);
            }
            rs.close();
            
            return mol;
            
        }catch(Exception e){
            e.printStackTrace();
            throw new SynthesisSetReaderException(e.getMessage());
        }
    }
    
    /**
     * Searches only cd_id values in (min, max], so each refresh adds just the new hits; each gets
     * a matching ban flag of 0.
     */
    private void updateScreened(int idx,int min,int max) throws Exception
    {
        
        JChemSearch searcher = searchers[idx];
        
        if(searcher==null){
            searcher = new JChemSearch();
            searchers[idx] = searcher;
            searcher.setConnectionHandler(ch);
            searcher.setStructureTable(tableName);
            searcher.setInfoToStdError(false);
            // The searcher is created once per screen molecule and reused; later refreshes only
            // change the filter query.
            searcher.setSearchType(2);
            searcher.setQueryStructure(molecules[idx]);
            searcher.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
            searcher.setRegCode(35322713L);
        }
        
        String filterSQL = "SELECT cd_id FROM "+tableName+
            " WHERE cd_id>"+min+" AND cd_id<="+max;
        searcher.setFilterQuery(filterSQL);
        searcher.run();
        int[] results = searcher.getResults();
        for(int x=0;x<results.length;x++){
            screened[idx].addElement(results[x]);
            banned[idx].addElement(0);
        }
    }
    
    /**
     * Loads every compound_id of the set once. Resetting the buffer state makes the first batch be
     * fetched from this new list.
     */
    private void fetchIDsIfNeeded()
        throws SQLException
    {
        if(idList==null)
        {
            String sql = "SELECT compound_id "+
                " FROM "+dataTableName+
                " WHERE SET_ID=? ";
            PreparedStatement stmt = con.prepareStatement(sql);
            stmt.setString(1, set);
            ResultSet rs = stmt.executeQuery();
            rs.setFetchSize(1000);
            idList = new IntVector();
            while(rs.next())
            {
                int id = rs.getInt(1);
                idList.addElement(id);
            }
            
            rs.close();
            stmt.close();
            
            firstBuffer = true;
            bufferCapacity = 0;
        }    
    }
    
    private Molecule nextWithPrefetch()
        throws SQLException
    {
        fetchIDsIfNeeded();
    
        if(idList.size()==0)
            return null;
    
        if(counter==idList.size())
            return null;
        
        // An empty buffer means the next batch must be read from the database.
        if(bufferPos==bufferCapacity)
        {
            firstBuffer = false;
            bufferPos = 0;
            bufferCapacity = 0;
            
            // Full batches use the cached prepared statement; the final short batch builds its own
            // IN list with literal ids.
            if(idList.size()>=counter+batchSize)
            {
                if(ps==null)
                {
                    String sql = getPrepSQLForBatch(batchSize);
                    ps = con.prepareStatement(sql);
                }
                // Every slot is bound to idList.elementAt(counter), with counter not advanced
                // inside the loop.
                for(int x=0;x<batchSize;x++){
                    ps.setInt(x+1, idList.elementAt(counter));
                }
                rs = ps.executeQuery();
                
            }else{
                
                int remainder = idList.size() - counter;
                String sql = getFetchSQL() + " IN ( ";
                for(int x=0;x<remainder;x++){
                    if(x>0) sql += " ,";
                    sql += idList.elementAt(counter);
                }
                sql += ")";
                
                stmt = con.createStatement();
                rs = stmt.executeQuery(sql);
            }
            
            // A failing row is printed and rethrown as an SQLException.
            try{
                byte[] structure = null;
                int id = 0;
                while(rs.next())
                {
                    SetInfo setInfo = new SetInfo(); 
                    id = rs.getInt(1);
                
                    int[] originCodes = 
                        OriginCodeHandler.getOriginCodes(new String(DatabaseTools.readBytes(rs,2),"ASCII"));
                  
                    structure = DatabaseTools.readBytes(rs,3);
                    
                    setInfo.id = id;
                    setInfo.originCodes = originCodes;
                    setInfo.mol = getMol(structure);
                
                    setBuffer[bufferCapacity++] = setInfo;
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }finally{
                // counter moves on by one per batch fetched, not by the number of rows read.
                counter++;
                rs.close();
                
                if(stmt!=null) stmt.close();
                if(counter==idList.size() && ps!=null) ps.close();
            }
            // A batch without rows is skipped; the next batch is read.
            if(bufferCapacity==0) return nextWithPrefetch();
        }
        
        // Hands out buffered rows in order and records their id and origin codes for getID() and
        // getOriginCodes().
        SetInfo setInfo = setBuffer[bufferPos++];
        Molecule mol = setInfo.mol;
        lastID = setInfo.id;
        lastOriginCodes = setInfo.originCodes;
        
        return mol;
    }
}

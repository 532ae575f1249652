package beldetia.reaction;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.SynthesisHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.marvin.io.formats.smiles.CxsmilesExport;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is used to insert new structures into the product database.
 * duplicateFiltering can be turned on in the constructor.
 */
public class SynthesisSetWriter
{
    private ConnectionHandler ch = null;
    private UpdateHandler uh = null;
    private String tableName = null;
    private Connection con = null;
    private boolean duplicateFiltering = false;
    
    private PreparedStatement fetchDuplicatePstmt = null;
    private MolSearch molSearch = null;
    
    private PreparedStatement dataInsertPstmt = null;
    private String dataTableName = null;
    private int dbms = 0;
    /**
     * -1 means not yet initialised; the constructor replaces it with the current MAX(compound_id),
     * and put() adds 1 before each insert.
     */
    private int compound_id = -1;
    
    private CxsmilesExport smilesExport = new CxsmilesExport();
    
    public SynthesisSetWriter( ConnectionHandler ch, String synthesisName )
        throws SQLException
    {
        this(ch,synthesisName,false);
    }
    
    /**
     * constructor. 
     *   @param ch ConnectionHandler object containing information on connection
     *               to the database
     *    @param synthesisName the name of the synthesis
     *    @param duplicateFiltering whether duplicate structures are filtered
     */
    public SynthesisSetWriter( ConnectionHandler ch,
                        String synthesisName,
                        boolean duplicateFiltering) throws SQLException
    {
        this.ch = ch;
        this.duplicateFiltering = duplicateFiltering;
        tableName = SynthesisHandler.getStructureTableName(synthesisName);
        dataTableName = SynthesisHandler.getDataTableName(synthesisName);
        
        con = ch.getConnection();
        tableName = TableInfo.getTableNameWithSchema(con, tableName);
        dbms = DatabaseOptions.getDBMSType(con);
        
        // Starting from the highest stored id means a new writer never reuses an existing
        // compound_id.
        if(compound_id==-1)
        {
            String sql = "SELECT MAX(compound_id) FROM "+dataTableName;
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            try{
                rs.next();
                compound_id = rs.getInt(1);
            }finally{
                rs.close();
                stmt.close();
            }
        }
    }
    
    /**
     * method to insert molecules into the structure table of the synthesis.
     * calls put(mol,set,new int[mol.getAtomCount()],0,duplicateFiltering)
     * @param mol structure to be inserted
     * @param set set ID of the structure to be inserted.
     * @return compound_id under which mapping information has been stored,
     *         -1 if the duplicate structure was not stored
     */
    public int put ( Molecule mol, String set )
        throws Exception
    {
        return put(mol,set,new int[mol.getAtomCount()],0,duplicateFiltering);
    }
    
    /**
     * method to insert molecules into the structure table of the synthesis.
     * @param mol structure to be inserted
     * @param set set ID of the structure to be inserted.
     * @param originCodes  holds information on synthesis origin of the atoms of the structure
     *                     just inserted
     * @param defCode  default value of origin code. It may represent the index of the reaction
     *                 used to generate the structure
     * @param doNotStoreDuplicates if true, nothing is stored for a duplicate structure
     * @return compound_id under which mapping information has been stored,
     *         -1 if the duplicate structure was not stored
     */
    public int put ( Molecule mol,
                     String set,
                     int[] originCodes,
                     int defCode,
                     boolean doNotStoreDuplicates)
        throws SynthesisSetWriterException
    {
        try{
            // The id is taken even if the insert later fails or the duplicate is dropped, so ids
            // can have gaps.
            compound_id++;
            
            if(uh==null)
            {
                uh = new UpdateHandler(ch,1,
                                       tableName,"");
                uh.setStandardizationEnabled(false);
                uh.setDuplicateFiltering(duplicateFiltering);
            }
            
            String newMolString = null;
            int[] oldIndexes = null;
            // Structures that CXSMILES can describe are stored as SMILES. The atom order it writes
            // is kept so origin codes can follow that order.
            boolean isSmiles = CxsmilesExport.canBeDescribedByCxsmiles(mol);
            if (isSmiles){
               newMolString = (String) smilesExport.convert(mol);
               // The last character of the converted text is cut off before storing.
               newMolString = newMolString.substring(0, newMolString.length() - 1);
               oldIndexes = smilesExport.getOriginalAtomIndexes();
            } else {
               // Other structures get 2D coordinates and are stored as a molfile, keeping the
               // input atom order.
               mol.clean(2, null);
               newMolString = mol.toFormat("mol");
            }
            
            uh.setInputMolecule(mol);
            uh.setStructure(newMolString);
            int cd_id = uh.execute(true);
            
            // a negative cd_id refers to an already stored duplicate
            if(cd_id<0)
            {
                if(doNotStoreDuplicates){ return -1; }
                // The sign is flipped to get the cd_id of the structure already stored.
                cd_id = -cd_id;

                if(fetchDuplicatePstmt==null){
                    String sql = "SELECT cd_smiles FROM "+tableName
                        +" WHERE cd_id=?";
                    fetchDuplicatePstmt = con.prepareStatement(sql);
                }
                fetchDuplicatePstmt.setInt(1,cd_id);
                ResultSet rs = fetchDuplicatePstmt.executeQuery();
                
                String molfile = null;
                
                if(!rs.next()){
                    rs.close();
                    close();
                    throw new SynthesisSetWriterException("Structure not found. cd_id: "+cd_id);
                }
                
                molfile = rs.getString(1);
                rs.close();
                
                // fall back to cd_structure if cd_smiles is null
                if(molfile==null){
                    String sql = "SELECT cd_structure FROM "+tableName
                    +" WHERE cd_id="+cd_id;
                    Statement stmt = con.createStatement();
                    rs = stmt.executeQuery(sql);
                    try{
                        rs.next();
                        byte[] data = DatabaseTools.readBytes(rs, 1);
                        if(data!=null){
                            molfile = new String(data,"ASCII");
                        }else{
                            throw new SynthesisSetWriterException
                                    ("cd_structure for cd_id: "+cd_id+" is null.");
                        }
                    }finally{
                        rs.close();
                        stmt.close();
                    }
                }
                
                Molecule dbMol = new MolHandler(molfile).getMolecule();
                
                if(molSearch==null){
                    molSearch = new MolSearch();
                    molSearch.setSearchType(5);
                }
                
                // Matching the stored structure against the new one maps each stored atom to an
                // input atom, so origin codes can be put in the stored order.
                molSearch.setQuery(dbMol);
                molSearch.setTarget(mol);
                int hit[] = molSearch.findFirst();
                
                if ( hit == null )
                {
                    throw new SynthesisSetWriterException("Bad Search result ?? cd_id: "+cd_id);
                }
                
                originCodes = OriginCodeHandler.getRearrangedOriginCodes(originCodes, hit, defCode);
                // The codes are now in stored order, so the SMILES reordering below must not be
                // applied as well.
                oldIndexes = null;
            }

            // Origin codes are stored as semicolon-terminated ASCII numbers, e.g. {0,2,1} becomes
            // "0;2;1;".
            String originString = "";
            if(oldIndexes!=null){
                for(int x=0;x<oldIndexes.length;x++)
                {
                    int originCode = originCodes[oldIndexes[x]];
                    originString+=originCode+";";
                }
            }else{
                for(int x=0;x<originCodes.length;x++)
                {
                    originString+=originCodes[x]+";";
                }
            }
            
            if(dataInsertPstmt==null){
                String sql = "INSERT INTO "+dataTableName
                            +" ( COMPOUND_ID,    CD_ID,"
                            +" SET_ID, ORIGIN_CODE) VALUES ( ?, ?, ?, ?)";
                dataInsertPstmt = con.prepareStatement(sql);
            }
            
            byte[] data = originString.getBytes("ASCII");
            dataInsertPstmt.setInt(1, compound_id);
            dataInsertPstmt.setInt(2, cd_id);
            dataInsertPstmt.setString(3, set);
            // DBMS type 7 takes the bytes directly; every other type gets them as a stream of
            // known length.
            if(dbms==7)
            {
                dataInsertPstmt.setBytes(4,data);
            }else{
                dataInsertPstmt.setBinaryStream(4,new ByteArrayInputStream(data),data.length);
            }
            dataInsertPstmt.execute();
            
        }catch(Exception e){
            e.printStackTrace();
            throw new SynthesisSetWriterException(e.getMessage());
        }
        
        return compound_id;
    }
    
    public void close() throws SQLException
    {
        if ( uh != null ) 
            uh.close();
        if( fetchDuplicatePstmt != null ) 
            fetchDuplicatePstmt.close();
        if ( dataInsertPstmt != null ) 
            dataInsertPstmt.close();
    }
}

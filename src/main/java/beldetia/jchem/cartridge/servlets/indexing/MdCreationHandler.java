/*
 * A StructHandler that passes each indexed structure to an MDDBWriter set up in insert mode for
 * one index table and a fixed list of descriptor names. The writer receives the connection handler
 * only in setupUpdateHandler, and close commits or rolls back on that same handler before closing
 * the writer.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.descriptors.MDDBWriter;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

public class MdCreationHandler implements StructHandler
{

    private ConnectionHandler ch;
    private MDDBWriter writer = new MDDBWriter();
    private int cdId;
    private byte[] structure;
    
    public MdCreationHandler(String idxTableName, String[] mdNames)
    {
        writer.setStructureTable(idxTableName);
        writer.setMDNames(mdNames);
        writer.setUpdateMode(false);
    }
    
    protected void setupUpdateHandler()
    {
        writer.setConnectionHandler(ch);
    }

    public void close(boolean commit) throws Exception
    {
        // A failed commit closes the writer and rethrows the error wrapped in an Exception. A
        // failed rollback is printed and ignored, and the writer is closed afterwards.
        try
        {
            if(commit)
                ch.getConnection().commit();
            else
                ch.getConnection().rollback();
        }
        catch(Throwable tbl)
        {
            tbl.printStackTrace();
            if(commit)
            {
                writer.close();
                throw new Exception(tbl);
            }
        }
        writer.close();
    }

    public boolean handleException(Exception exception) throws Exception
    {
        exception.printStackTrace();
        return false;
    }

    public boolean index(String rowid, byte[] structure) throws Exception
    {
        // rowid is not used; each structure is parsed by MolHandler and written under the current
        // cdId value.
        writer.put(new MolHandler(structure).getMolecule(), cdId);
        return true;
    }

}

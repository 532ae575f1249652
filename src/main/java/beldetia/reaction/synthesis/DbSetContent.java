/*
 * Exposes a database-stored synthesis set through the SetHandler interface. Reading goes through
 * SynthesisSetReader instances wrapped in DbMolIterator, and writing goes through one shared
 * SynthesisSetWriter. Each iterator() call opens a new reader for the same connection, reaction
 * tree name and set name, so several iterators can read the set while the writer stays separate.
 * Checked exceptions from the reader or writer are rethrown as ReactionException, which keeps SQL
 * types out of the MolIterator and SetHandler contracts.
 */
package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.reaction.SynthesisSetReader;
import beldetia.reaction.SynthesisSetReaderException;
import beldetia.reaction.SynthesisSetWriter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

public class DbSetContent implements SetHandler
{
    /**
     * Thin delegate over one SynthesisSetReader: every call is forwarded to it, so positional
     * access, screened random picks and bans all follow the reader's own state.
     */
    static class DbMolIterator implements MolIterator
    {
        private SynthesisSetReader reader = null;

        public DbMolIterator(
            ConnectionHandler conn, String name, String set) throws ReactionException
        {
            try
            {
                // The reader is built in the constructor, so a failed SQL setup fails here rather
                // than leaving later methods with a null reader.
                reader = new SynthesisSetReader(conn, name, set);
            }
            catch (SQLException e)
                { throw new ReactionException(e); }
        }

        public void setScreenMols(Molecule[] screenMols) {
            // Screen molecules go straight to the reader; DbSetContent.iterator(Molecule[]) calls
            // this right after construction, before any read.
            reader.setScreenMols(screenMols);
        }

        public int size() throws ReactionException
        {
            try
                { return reader.getSetSize(); }
            catch (SQLException e)
                { throw new ReactionException(e); }
        }

        public Molecule get(int i) throws ReactionException
        {
            try
                { return reader.getElement(i); }
            catch (SynthesisSetReaderException e)
                { throw new ReactionException(e); }
        }

        /**
         * Any Exception is caught, not just one type, so runtime failures from the reader also
         * arrive as ReactionException.
         */
        public Molecule next() throws ReactionException
        {
            try
                { return reader.next(); }
            catch (Exception e)
                { throw new ReactionException(e); }
        }

        public int getID() {
            return reader.getID();
        }

        public int[] getOriginCodes() {
            return reader.getOriginCodes();
        }

        public void reset() throws ReactionException
        {
            try
                { reader.reset(); }
            catch (Exception e)
                { throw new ReactionException(e); }
        }

        public void close() throws ReactionException
        {
            try
                { reader.close(); }
            catch (Exception e)
                { throw new ReactionException(e); }
        }

        @Override
        public Molecule getRandom(int screenMolIndex) throws ReactionException {
            try {
                // screenMolIndex is passed unchanged to the reader's screened random pick.
                return reader.nextRandomScreened(screenMolIndex);
            } catch (Exception e) {
                throw new ReactionException(e);
            }
        }

        public int getLastIndex() {
            return reader.getLastIndex();
        }

        public void ban(int molIndex, int index) {
            reader.ban(molIndex, index);
        }
    }

    private String set = null;
        // the name of the set for this table

    private ConnectionHandler conn = null;
        // we can query or write into the database
        // through this handler

    private String name = null;
        // the name of the reaction tree

    private SynthesisSetWriter writer = null;
        // for writing the iterated set

    public DbSetContent(
                SynthesisSetWriter writer,
                ConnectionHandler conn,
                    String name,
                    String set) throws ReactionException
    {
        this.writer = writer;
        this.conn = conn;
        this.name = name;
        this.set = set;
    }

    public MolIterator iterator(Molecule[] screenMols) throws ReactionException
    {
        // A new reader is opened on each call, and setScreenMols has to follow construction
        // because the DbMolIterator constructor takes no screen molecules.
        DbMolIterator it = new DbMolIterator(conn, name, set);
        it.setScreenMols(screenMols);
        return it;
    }

    public MolIterator iterator() throws ReactionException
    {
        return new DbMolIterator(conn, name, set);
    }

    public int add(Molecule mol) throws ReactionException
    {
        // The writer's return value is passed back unchanged.
        try
            { return writer.put(mol, set); }
        catch (Exception e)
        { throw new ReactionException(e); }
    }

    public int add(
            Molecule mol,
            int[] codes,
            int defcode,
            boolean doNotStoreDuplicates) throws ReactionException
    {
        // codes, defcode and doNotStoreDuplicates go to the writer as they are, together with this
        // handler's set name.
        try
            { return writer.put(mol, set, codes, defcode, doNotStoreDuplicates); }
        catch (Exception e)
            { throw new ReactionException(e); }
    }

    /**
     * Closes only the writer; iterators opened earlier keep their own readers and must be closed
     * separately.
     */
    public void close() throws ReactionException
    {
        try
            { writer.close(); }
        catch (Exception e)
            { throw new ReactionException(e); }
    }
}

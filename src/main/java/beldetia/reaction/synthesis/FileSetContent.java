/*
 * Keeps a synthesis set in a file. add() appends molecules with their origin codes, either one
 * line each or in another molecule format, and FileMolIterator reads them back in order with
 * MolImporter. The writer opens lazily and is closed by iterator(), so everything written is
 * flushed before reading starts. size counts the added molecules, and each iterator captures that
 * count when it is created.
 */
package beldetia.reaction.synthesis;

import beldetia.formats.MolImporter;
import beldetia.reaction.OriginCodeHandler;
import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileSetContent implements SetHandler
{
    /**
     * Sequential reader over the file; random access is emulated by rereading from the start.
     */
    class FileMolIterator implements MolIterator
    {
        private MolImporter importer = null;
        private int[] lastOriginCodes = null;

        /**
         * Captured when the iterator is created, so this iterator does not count molecules added
         * later.
         */
        private int itsize = size;
        private int index = 0;

        public FileMolIterator()
        { ; }

        public int size() throws ReactionException
            { return itsize; }

        public Molecule get(int i) throws ReactionException
        {
            // Asking for the next position reads on directly; any other index reopens the file and
            // skips i molecules. Example: after five reads, get(2) resets, skips two molecules and
            // returns the third.
            if (i != index)
            {
                reset();
                Molecule mol = null;
                for (int j = 0; j < i; j++)
                    next();
            }
            return next();
        }

        public Molecule next() throws ReactionException
        {
            try
            {
                if (importer == null)
                {
                    // The importer opens on the first read, and an empty or absent file yields
                    // null instead of an error.
                    if (new File(filename).length() <= 0) return null;
                    importer = new MolImporter(
                                    new BufferedInputStream(
                                        new FileInputStream(filename)));
                    index = 0;
                }
                Molecule mol = importer.read();
                // Origin codes are updated only when a molecule is actually read, so at end of
                // file the codes of the last molecule remain.
                if (mol != null)
                    lastOriginCodes = OriginCodeHandler.getOriginCodesFromMolecule(mol);
                index++;
                return mol;
            }
            catch (IOException e)
                { throw new ReactionException(e); }
        }

        /**
         * File entries have no database ID, so 0 is returned for every molecule.
         */
        public int getID() { return 0; }

        public int[] getOriginCodes()
            { return lastOriginCodes; }

        /**
         * Closing is enough to rewind, because the next read reopens the file from the start.
         */
        public void reset() throws ReactionException
            { close(); }

        public void close() throws ReactionException
        {
            if (importer != null)
            {
                try
                    { importer.close(); }
                catch (IOException e)
                    { throw new ReactionException(e); }
                importer = null;
                index = 0;
            }
        }

        public Molecule getRandom(int screenMolIndex) throws ReactionException
        {
            // Screened random picks are not supported for file sets, so null is always returned.
            return null;
        }

    }

    private String filename = null;

    private BufferedWriter writer = null;
    private String format = "cxsmiles";
    private boolean smiles = true;

    private OriginCodeHandler och = null;
    private int size = 0;

    public FileSetContent(String filename, String format)
        throws ReactionException
    {
        this(filename, format, false);
    }

    public FileSetContent(String filename, String format, boolean temporary)
        throws ReactionException
    {
        this.filename = filename;
        // null maps to cxsmiles, and any name starting with "mol" in any case maps to sdf; other
        // formats are used as given.
        this.format = format == null
        		? "cxsmiles"
        		: (format.toLowerCase().startsWith("mol")
        				? "sdf"
        				: format);
        // Formats for which isDaylightFormat is true are written one line per molecule with codes
        // added by OriginCodeHandler; the rest go through Molecule.toFormat.
        smiles = MolHandler.isDaylightFormat(this.format);
        File file = new File(filename);
        try
        {
            // createNewFile fails when the file already exists, so a new handler never writes into
            // an existing file.
            boolean success = file.createNewFile();
            if (!success)
                throw new IOException("File " + filename + " cannot be created: already exists.");
        }
        catch (IOException e)
            { throw new ReactionException(e); }
        if( temporary )
            file.deleteOnExit();
        och = new OriginCodeHandler();
    }

    public MolIterator iterator() throws ReactionException
    {
        close();
        return new FileMolIterator();
    }

    public MolIterator iterator(Molecule[] screenMols) throws ReactionException
    {
        return iterator();
    }

    public int add(Molecule mol) throws ReactionException
    {
        // Without codes, every atom gets origin code 0 through a zero array sized to the atom
        // count.
        return add(mol, new int[mol.getAtomCount()], 0, true);
    }

    public int add(
            Molecule mol,
            int[] codes,
            int defcode,
            boolean doNotStoreDuplicates) throws ReactionException
    {
        try
        {
            // The file is opened in append mode, so writes after an iterator() call, which closes
            // the writer, continue the file.
            if (writer == null)
                writer = new BufferedWriter(new FileWriter(filename, true));
            if (smiles)
            {
                String s = och.getCxsmilesWithOriginCodes(mol, codes);
                writer.write(s);
                writer.newLine();
            }
            else
            {
                // In the other formats, clean(2, null) is applied and the codes are set in the
                // molecule itself before conversion.
                mol.clean(2, null);
                OriginCodeHandler.setOriginCodesInMolecule(mol, codes);
                String s = mol.toFormat(format);
                writer.write(s);
            }
        }
        catch (IOException e)
            { throw new ReactionException(e); }

        // size counts every successful write; the return value is always 0.
        size += 1;

        return 0;
    }

    public void close() throws ReactionException
    {
        try
        {
            // Flushing and closing lets readers opened afterwards see every written molecule, and
            // writer is set to null so that add reopens it.
            if (writer != null)
            {
                writer.flush();
                writer.close();
                writer = null;
            }
        }
        catch (IOException e)
            { throw new ReactionException(e); }
    }
}

/*
 * Reads molecules from a sequence of importers as a single stream. It drains one importer before
 * moving to the next and treats a null read as the end of that importer. hasNext pre-reads a
 * molecule into a one-slot buffer, and getNext hands out the buffer and then empties it.
 * IOExceptions are rethrown as ExecutionException.
 */
package beldetia.util.concurrent.marvin;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.InputProducer;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class MolInputProducer implements InputProducer {

    private MolImporter[] importers = null;
    /**
     * Position of the importer currently being read; it only moves forward.
     */
    private int index = 0;
    /**
     * Molecule read ahead by hasNext and not yet returned; null when the buffer is empty.
     */
    private Molecule next = null;

    public MolInputProducer() throws ExecutionException {
        try {
            // The no-argument form reads molecules from standard input.
            importers = new MolImporter[]{new MolImporter(System.in)};
        } catch( IOException ex ) {
            throw new ExecutionException( ex );
        }
    }

    public MolInputProducer( MolImporter importer ) {
        this( new MolImporter[]{importer} );
    }

    public MolInputProducer( MolImporter[] importers ) {
        this.importers = importers;
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        setNext();
        return ( next != null );
    }

    /**
     * Once every importer is exhausted this returns null instead of throwing.
     */
    public Object getNext() throws InterruptedException, ExecutionException {
        try {
            setNext();
            return next;
        } finally {
            // Emptying the buffer in finally makes the next call read a fresh molecule, even if
            // this call failed.
            next = null;
        }
    }

    private void setNext() throws ExecutionException {
        try {
            // Example: importer A holds 2 molecules and B holds 1. After A's second molecule, A
            // reads null, so index moves to 1 and B's molecule is read.
            while( next == null && index < importers.length ) {
                next = read( importers[index] );
                if( next == null ) {
                    index++;
                }
            }
        } catch( IOException ex ) {
            throw new ExecutionException( ex );
        }
    }

    /**
     * Subclasses can override this to change how one molecule is read.
     */
    protected Molecule read( MolImporter importer ) throws IOException {
        return importer.read();
    }

    public void close() throws ExecutionException {
        try {
            for( int i = 0; i < importers.length; i++ ) {
                importers[i].close();
            }
        } catch( IOException ex ) {
            throw new ExecutionException( ex );
        }
    }

}

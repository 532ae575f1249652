package beldetia.util.iterator;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;
import beldetia.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Molecule iterator that caches the molecules of the wrapped iterator in memory,
 * or in a temporary file when memory runs low, so the iteration can be restarted.
 */
public class CachedMoleculeIterator implements MoleculeIterator{

    private static final String fileSep = System.getProperty("file.separator");
    private static String cacheFileName = "molcache"; // name of the temporary cache file

    private MoleculeIterator it;
    private String format;
    private double reserveMemorySize = 32; // At least 32 MB memory should be available
    private String cacheFilePath = null;
    private File cacheFile = null;
    private int index = 0;
    private int cacheSize = 0;
    private boolean restarted = false;
    private ArrayList<Molecule> memCache = null; // Cache with the molecules
    private boolean memoryCacheAvailable = true; // False if not enough memory left
    private MolExporter diskCacheWriter = null;
    private MolImporter diskCacheReader = null;
    private Throwable throwable = null;
    private Runtime runtime = null;

    /**
     * reserveMemorySize is in megabytes. Molecules go to memory until free heap falls to it, then
     * to a temporary file written in the given format.
     */
    public CachedMoleculeIterator(final MoleculeIterator it, final String format, double reserveMemorySize){
        this.it = it;
        this.format = format;
        this.reserveMemorySize = reserveMemorySize;
        this.index = 0;
        this.memCache = new ArrayList<Molecule>();
        runtime = Runtime.getRuntime();
    }

    /**
     * Restart the iterator using the cache and temporary file
     */
    public void restart() {
        // Replay reads the memory cache first, then the file from its start; dropping the reader
        // makes the next file read open it anew. Replay only yields molecules after hasNext has
        // reported the end of the first pass, because cacheSize is set only then.
        index = 0;
        restarted = true;
        throwable = null;
        if (diskCacheReader != null){
           diskCacheReader = null; 
        }
    }

    /**
     * Returns the next molecule from the wrapped iterator and caches it. If the iteration
     * has been restarted, it returns the next molecule from the cache.
     */
    public Molecule next(){
        if (!hasNext()){
            return null;
        }
        Molecule next = null;
        // First iteration and saving molecules
        if (!restarted) {
            next = it.next();
            // Once the memory check fails it never passes again. Memory therefore holds a prefix
            // of the molecules and the file holds the rest, in order, and replay depends on this
            // split.
            if (isMemoryCacheAvailable()) {
                memCache.add(next);
            }
            else {
                if (diskCacheWriter == null){
                    try {
                        cacheFilePath = FileUtil.createWorkDir("tmp", true) +
                                fileSep + cacheFileName;
                        cacheFile = new File(cacheFilePath);
                        // The temporary file is removed when the JVM exits.
                        cacheFile.deleteOnExit();
                        diskCacheWriter = new MolExporter(new BufferedOutputStream(new FileOutputStream(cacheFile)), format);
                    } catch (MolExportException meex){
                        throwable = meex;
                        return null;
                    } catch (IOException ioex) {
                        throwable = ioex;
                        return null;
                    }
                }
                try {
                    diskCacheWriter.write(next);
                }
                catch (MolExportException meex) {
                    throwable = meex;
                    return null;
                }
                catch (IOException ioex) {
                    throwable = ioex;
                    return null;
                }
            }
            index ++;
        } 
        // iteration restarted, read the molecules from the memory cache or the temporary file
        else {
            // Indices below the memory cache size come from memory; later ones are read in
            // sequence from the file.
            if (index < memCache.size()){
                next = memCache.get(index);
            } 
            else {
                if (diskCacheReader == null){
                    try {
                        diskCacheReader = new MolImporter(cacheFilePath);
                    }
                    catch (MolFormatException mfex) {
                        throwable = mfex;
                        return null;
                    }
                    catch (IOException ioex) {
                        throwable = ioex;
                        return null;
                    }
                }
                try {
                    next = diskCacheReader.read();
                }
                catch (IOException ioex){
                    throwable = ioex;
                    return null;
                }
            }
            index ++;
        }
        return next;
    }

    /**
     * Checks if there is enough memory to store the compounds
     */
    private boolean isMemoryCacheAvailable(){
        if (memoryCacheAvailable) {
            // Memory is measured only when the cache size is a multiple of 100, including zero, to
            // keep the check cheap.
            if (memCache.size() % 100 == 0) {
                // Counts the free part of the current heap plus the room the heap may still grow.
                // Example: max 512 MB, total 256 MB and free 20 MB give 276 MB. The long division
                // truncates to whole megabytes.
                double totalFreeMemory = (runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory())) / (1024*1024);
                if (totalFreeMemory < reserveMemorySize) {
                    // Garbage collection is tried only when below the reserve, then memory is
                    // measured again.
                    runtime.gc();
                    totalFreeMemory = (runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory())) / (1024*1024);
                }
                memoryCacheAvailable = totalFreeMemory > reserveMemorySize;
            }
        }
        return memoryCacheAvailable;
    }

    /**
     * Checks if there are more molecules in the iterator or cache
     */
    public boolean hasNext() {
        boolean hasNext = true;

        // First iteration
        if (!restarted){
            hasNext = it.hasNext();
            if (!hasNext){
                // On a failure of the wrapped iterator cacheSize stays 0, so a later replay
                // returns nothing.
                if (it.getThrowable() != null){
                    throwable = it.getThrowable();
                    return false;
                }
                else {
                    if (diskCacheWriter != null){
                        try {
                            // Closing flushes the buffered output so the file holds every written
                            // molecule before replay reads it.
                            diskCacheWriter.close();
                        }
                        catch (MolExportException meex){
                            throwable = meex;
                            return false; 
                        }
                        catch (IOException ioex){
                            throwable = ioex;
                            return false;    
                        }
                    }
                    cacheSize = index;
                }
            }
        }
        // Iteration restarted, check if we are at the end of the cache
        else {
            hasNext = (index < cacheSize);
        }
        return hasNext;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public double estimateProgress() {
        if (!restarted) {
            return it.estimateProgress();
        }
        else {
            // With an empty cache this is 0.0/0.0, which is NaN.
            return ((double)index / (double)cacheSize);
        }
    }
}

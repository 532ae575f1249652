/*
 * Reads every molecule from an importer into a new stretching entity store, one entity per
 * molecule. Each entity gets the molecule's name when it is non-empty and each molecule property
 * as a string property keyed RAWPROPPREFIX plus the property key. It also gets a clone of the
 * molecule, with its properties cleared, as an object property. A store property is added the
 * first time a key appears, and later molecules reuse its index. getInputStream separately opens a
 * source named by a string.
 */
package beldetia.clustering.backend;

import beldetia.clustering.scaffolding.logging.LogTrace;
import beldetia.clustering.scaffolding.logging.NoLevelLog;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.ProgressMonitorInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for storing ASCII molecule files (SDF, SMILES, ..) into
 * a Store.
 */
public class StoreIO {
    private StretchingEntityStore s =  null;
    private Log log = LogFactory.getLog(StoreIO.class);
    private NoLevelLog logt = new LogTrace(log);

    /**
     * Name of prop where parsed source mol will be stored.
     */
    public static final String MOLPROP = "MOLECULE";
    /**
     * Name of prop where molname is stored (if present)
     */
    public static final String MOLNAME = "MOLNAME";
    /**
     * Prefixed to each molecule property key to form the store property name, so key "ID" becomes
     * "RAWPROPID".
     */
    public static final String RAWPROPPREFIX = "RAWPROP";

    public StoreIO(String s) throws IOException {
        // The string is the molecule data itself, turned into bytes with the platform default
        // charset.
        this(new MolImporter(new ByteArrayInputStream(s.getBytes())));
    }

    public StoreIO(InputStream s) throws IOException {
        this(new MolImporter(s));
    }

    public StoreIO(MolImporter mi) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Construct StoreIO");
        }
        s = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, 2);
        int molprop = s.addObjectProperties(new String[] {MOLPROP})[0];
        int mnameprop = s.addStringProperties(new String[] {MOLNAME})[0];
        // One Molecule instance is reused for every read, so storing a clone keeps each entity's
        // object independent of later reads.
        Molecule m = new Molecule();
        while (mi.read(m)) {
            if (log.isTraceEnabled()) {
                log.trace("New structure read. SMILES: " + m.toFormat("smiles"));
            }
            Entity e = s.add();
            if (m.getName() != null && m.getName().length() > 0) {
                if (log.isTraceEnabled()) {
                    log.trace("..Name: " + m.getName());
                }
                e.flatProperties().setStringProperty(mnameprop, m.getName());
            }
            for (int i=0; i < m.getPropertyCount(); i++) {
                String pk = m.getPropertyKey(i);
                String pv = m.getProperty(pk);
                String spk = RAWPROPPREFIX + pk;
                // A negative index means no store property has this name yet, and it is created
                // below.
                int spi = s.getPropertyIndex(spk);
                if (log.isTraceEnabled()) {
                    log.trace("..Property " + i + " pk=" + pk + " pv=" + pv + " spk=" + spk + " spi=" + spi);
                }
                if (spi < 0) {
                    spi = s.addStringProperties(new String[] {spk})[0];
                    if (log.isTraceEnabled()) {
                        log.trace("....Property added. spi=" + spi);
                    }
                }

                e.flatProperties().setStringProperty(spi, pv);
            }
            // Clearing before cloning keeps the properties, already copied as strings, out of the
            // stored molecule.
            m.properties().clear();
            Molecule ms = m.cloneMolecule();
            e.flatProperties().setObjectProperty(molprop, ms);
        }
        if (log.isTraceEnabled()) {
            log.trace("All done. size: " + s.size());
        }
    }

    public static boolean isURL(String path) {
        // Only the scheme prefix is checked; names that match none of these prefixes go to the
        // file lookups.
        return path.startsWith("http:/") ||
                path.startsWith("https:/") ||
                path.startsWith("ftp:/") ||
                path.startsWith("file:/");
    }

    /**
     * Opens s as standard input ("-"), URL, file, file relative to the code base,
     * or resource; otherwise s itself is read as data. Gzip and zip inputs are
     * unpacked by file name suffix.
     */
    public static InputStream getInputStream(String s, boolean monitorProgress) throws IOException {
        InputStream is;
        if (s.equals("-")) {
            is = System.in;
        } else if (isURL(s)) {
            // The content length reported by the connection is passed on for progress tracking and
            // can be -1 when the server does not send it.
            URLConnection conn = new URL(s).openConnection();
            is = conn.getInputStream();
            is = new MonitorableInputStream(is, conn.getContentLength());
        } else {
            File f = new File(s);
            if (f.exists()) {
                is = new FileInputStream(f);
            } else {
                // The second lookup resolves the name relative to the code base directory.
                File f2 = new File(FindCodeBase.getCodeBaseDir() + File.separator + s);
                if (f2.exists()) {
                    is = new FileInputStream(f2);
                } else {
                    is = Environment.getResourceAsStream(StoreIO.class, "/" + s);
                    // When no file or resource matches, the string itself becomes the content, so
                    // a name that matches nothing is read as literal data without an error.
                    if (is == null) {
                        is = new ByteArrayInputStream(s.getBytes());
                    }
                }
            }
        }
        is = new BufferedInputStream(monitorProgress ? new ProgressMonitorInputStream(null, "Reading " + s, is) : is);
        // Decompression is chosen only from the name's suffix and wraps the buffered, optionally
        // monitored stream, so a URL ending in .gz is also unpacked.
        if(s.endsWith(".gz")) {
            return new GZIPInputStream(is);
        } else if (s.endsWith(".zip")) {
            System.out.println("zipped");
            // Selects the first entry before returning the ZipInputStream, so reading starts at
            // that entry.
            ZipInputStream zis = new ZipInputStream(is);
            // Only the first zip entry is read through the returned stream.
            zis.getNextEntry();
            return zis;
        }
        return is;
    }

    public EntityStore getStore() {
        return s;
    }
}

package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * The main documents of the records currently shown by a view: a block of
 * consecutive records, as fetched from the document storage.
 */
public class VisibleDocuments {

    private final int recordIndex;
    private final MDocument[] docs;

    /**
     * Creates a block.
     * @param irec the index of the first record
     * @param docs the main documents of the records
     */
    public VisibleDocuments(int irec, MDocument[] docs) {
        recordIndex = irec;
        this.docs = docs;
    }

    /**
     * The index of the first record.
     * @return the index
     */
    public int getRecordIndex() {
        return recordIndex;
    }

    /**
     * The number of records of the block.
     * @return the number
     */
    public int getNumDocuments() {
        return docs.length;
    }

    /**
     * The main document of a record.
     * @param k the record index (not relative to the block)
     * @return the document, or {@code null} if the record is outside the block
     */
    public synchronized MDocument getMainDocument(int k) {
        int i = k - recordIndex;
        return i >= 0 && i < docs.length ? docs[i] : null;
    }

    /**
     * Replaces the main document of a record of the block.
     * @param k the record index
     * @param doc the document
     */
    public synchronized void store(int k, MDocument doc) {
        int i = k - recordIndex;
        if (i >= 0 && i < docs.length) {
            docs[i] = doc;
        }
    }
}

package beldetia.marvin.common;

import beldetia.struc.MDocument;

import java.util.EventListener;

/**
 * Listener of documents pasted into a molecule panel.
 */
public interface MDocPasteListener extends EventListener {

    /**
     * Called after documents were pasted.
     * @param docs the pasted documents
     * @param irec the index of the cell (record) pasted into
     */
    void mdocsPasted(MDocument[] docs, int irec);
}

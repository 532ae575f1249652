package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.struc.Molecule;

/**
 * A product consumer receives the synthesized products, e.g. inserts them
 * into a table or submits them into a queue.
 *
 */
public interface ProductConsumer {

    /**
     * Uses the products (may insert them into a db table, submit them into a queue, etc.)
     * @param products the products
     * @throws Exception if the consuming of the products fails
     */
    void consume(Molecule[] products) throws Exception;
    
    /**
     * Cleans up the object after use, when the consumer does not
     * expect more elements.
     * @throws Exception if the cleaning up fails
     */
    void cleanup() throws Exception;
    
}

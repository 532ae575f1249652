package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

/**
 * Inserts the synthesized molecules into database tables.
 * Each product is inserted together with its product ID.
 *
 */
public abstract class DbInsertConsumer implements ProductConsumer {


    /**
     * The user ID.
     */
    protected String userId;

    /**
     * The name of the table to insert the product into.
     */
    protected String tableName;

    /* the output format to insert the molecules into the table */
    protected String outFormat;

    /** provides the product IDs of the products
     */
    protected SynthCodeInfo synthCodeInfo;

    /* the name of the table column intended to hold the product ID */
    protected String productIdColName;

    /**
     * Left unset here; each subclass opens it in its constructor and releases it in cleanup().
     */
    protected ConnectionHandler ch;

    public DbInsertConsumer(String userId, String tableName,
            String outFormat, String productIdColName,
            SynthCodeInfo synthCodeInfo) throws Exception {
        this.userId = userId;
        this.tableName = tableName;
        this.outFormat = outFormat;
        this.productIdColName = productIdColName;
        this.synthCodeInfo = synthCodeInfo;
    }

    /**
     * Inserts the products into a table, one by one, each with its product ID.
     * @param products the molecules to be inserted in the table
     */
    public void consume(Molecule[] products) throws Exception {

        // The IDs are matched to products by array index, so getProductIds must return at least
        // products.length entries. Products are inserted in array order, and an exception stops
        // the loop with the earlier rows already inserted.
        String[] productIds = synthCodeInfo.getProductIds(products);
        for (int i = 0; i < products.length; i++) {
            insertProduct(products[i], productIds[i]);
        }         
    }


    /**
     * Called once per product, in array order, from consume().
     */
    public abstract void insertProduct(Molecule product, String productId) throws Exception;
}

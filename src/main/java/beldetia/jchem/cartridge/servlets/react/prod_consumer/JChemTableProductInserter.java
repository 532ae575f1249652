/*
 * Writes each product as a row into a JChem table through one UpdateHandler that stays open for
 * the object's lifetime. The constructor opens a connection handler for jcpTableName and builds an
 * INSERT handler over tableName, with the product ID column as its only extra column.
 * insertProduct fills and executes that handler once per molecule. cleanup closes the handler,
 * commits, closes the connection, and then rethrows any close or commit failure as a
 * RuntimeException.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inserts structures into a JChem molecule table using UpdateHandler.
 *
 */
public class JChemTableProductInserter extends DbInsertConsumer {

	private static final Log log = LogFactory
	.getLog(JChemTableProductInserter.class);

	private String jcpTableName;

	private UpdateHandler uh;
	
	
	
	public JChemTableProductInserter( String userId,
                                     String tableName, String outFormat, 
                                     String jcpTableName,
                                     String productIdColName,
                                     SynthCodeInfo synthCodeInfo
                                    ) throws Exception {
		super(userId, tableName, outFormat, productIdColName, synthCodeInfo);
		this.jcpTableName = jcpTableName;
		// turnOn has to run after the fields are set, because it reads userId, jcpTableName,
		// tableName and productIdColName.
		turnOn();
	}

	public void cleanup() throws Exception {

		// Keeps the last failure so the commit is still tried even when closing the handler
		// failed.
		Throwable error = null;
		try {
			try {
				if (uh != null) {
					uh.close();
					uh = null;
				}
			} catch (Throwable tbl) {
				error = tbl;
				tbl.printStackTrace();
			}
			try {
				if (ch != null)
					ch.getConnection().commit();
			} catch (Throwable tbl) {
				error = tbl;
				tbl.printStackTrace();
			}
			// The connection is closed even if the commit failed, and setting ch to null makes a
			// second cleanup call skip this step.
			if (ch != null) {
				ch.close();
				ch = null;
				if (log.isDebugEnabled())
					log.debug("Connection(Handler) closed");
			}
		} finally {
			if (error != null)
				throw new RuntimeException(error);
		}
	}

	protected void turnOn() throws Exception {
		ch = JCartConnectionManager.getInstance().createConnectionHandler(
                                                               userId, 
                                                               jcpTableName, 
                                                               true);
		createUpdateHandler();
	}

	private void createUpdateHandler() throws Exception {
		// When there is no ID column, an empty name is passed instead of null, and insertProduct
		// then skips the ID value because its length is zero.
		if (productIdColName == null)
			productIdColName = "";
		uh = new UpdateHandler(ch, UpdateHandler.INSERT, tableName, productIdColName);
	}

	@Override
	public void insertProduct(Molecule product, String productId) throws Exception {
        uh.setStructure(product.toFormat(outFormat));
        // Index 1 is the first additional column, which is the ID column named when the handler
        // was built.
        if (productIdColName != null && productIdColName.length() > 0) {
                uh.setValueForAdditionalColumn(1, productId);
        }
        uh.execute();
	}

}

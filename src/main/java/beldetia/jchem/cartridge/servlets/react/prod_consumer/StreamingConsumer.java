package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.util.concurrent.LinkedBlockingQueue;

/**
 *
 * StreamingConsumer submits the products into the producer/consumer queue
 */
public class StreamingConsumer implements ProductConsumer {
    
    private SynthCodeInfo synthCodeInfo;

    private boolean separateOutMols;

    private String outFormat;

    /**
     * Null when the queue-less constructor is used. The dot-separated path then throws a
     * NullPointerException at put.
     */
    private LinkedBlockingQueue lbq;
    
    /**
     * When true, products are always written as SMILES, and both outFormat and separateOutMols are
     * ignored.
     */
    private boolean dotSeparatedSmilesProducts; 

    
    /**
     * Constructs a product consumer without a queue. Use the
     * StreamingConsumer(LinkedBlockingQueue, SynthCodeInfo, boolean, String, boolean)
     * constructor to submit the synthesized molecules into a queue.
     * 
     */
    public StreamingConsumer(SynthCodeInfo synthCodeInfo, boolean separateOutMol,
            String outFormat, boolean dotSeparatedSmilesProducts) {
        this.synthCodeInfo = synthCodeInfo;
        this.separateOutMols = separateOutMol;
        this.outFormat = outFormat;     
        this.dotSeparatedSmilesProducts = dotSeparatedSmilesProducts;
    }
    
    
    /**
     * Constructs a product consumer that submits the synthesized molecules into the lbq. 
     * 
     */
    public StreamingConsumer(LinkedBlockingQueue lbq, SynthCodeInfo synthCodeInfo, 
            boolean separateOutMol, String outFormat, boolean dotSeparatedSmilesProducts) {
        this(synthCodeInfo, separateOutMol, outFormat, dotSeparatedSmilesProducts);
        this.lbq = lbq;
    }
    
    // do nothing
    public void cleanup() {
    
    }
    
    
    /** Submits the products into the lbq queue. If the "dotSeparatedSmilesProducts" parameter of the constructor
     * is true, it joins the products into a single SMILES string, where the products are
     * dot separated, and the separateOutMols parameter is ignored.
     * Otherwise it delivers a single result string or an array
     * of results depending on the separateOutMols parameter of the constructor.
     * @param products the molecules resulted by the synthesis  
     */
    public void consume(Molecule[] products) throws Exception {
        String[] productIds = null;
        // IDs are needed only when each molecule is delivered separately; otherwise null is passed
        // to exportProducts.
        if (separateOutMols && !dotSeparatedSmilesProducts) {
            productIds = synthCodeInfo.getProductIds(products);
        }
        // All products become one queue element. For example, products "CCO" and "O" give "CCO.O",
        // and an empty array puts an empty string.
        if (dotSeparatedSmilesProducts) { // that is then SMILES
            StringBuffer buff = new StringBuffer("");
            for (int i=0; i<products.length; i++) {
                Molecule molecule = products[i];
                String prod = molecule.toFormat("smiles");             
                if (buff.length() > 0) {
                    buff.append(".");
                }                
                buff.append(prod);              
            }
            lbq.put(buff.toString());
        } else {        
            JcUtil.exportProducts(lbq, products, outFormat, separateOutMols, productIds);
        }     
    }
    



}

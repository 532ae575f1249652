/*
 * Holds the molecule property names (tags) that link reactants and products to their ids, plus the
 * reaction id settings read from CxOptions. Reactant tags come from an option or are generated on
 * demand, per position, as property names the molecule does not yet use. Product tags come from an
 * option or default to the single tag "myproductid". The tags are handed to a Reactor, optionally
 * after merging all reactant tags into one unified tag. A reaction id may be given directly or
 * read from a molecule property named by a tag, but not both.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.util.JCartUtil;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.util.Random;

/**
 * Auxiliary operations for the reactants - products linkage
 */
public class SynthCodeInfo {
    
    private String reactionId;
    private String reactionIdTag;
    private int reactantCount;
    private String[] reactantIdTags;
    private String unifiedReactantIdTag;
    private String[] myProductIdTags;
    private String[] productIdTags;
    /**
     * Seeded from the clock; adds random suffixes so generated tag names differ.
     */
    private Random random = new Random(System.currentTimeMillis());
    
    public SynthCodeInfo(CxOptions opts, int reactantCount) {
        this.reactantCount = reactantCount;
        reactionId = getReactionId(opts);
        reactionIdTag = getReactionIdTag(opts);
        setReactantIdTags(opts);
        initProductIdTags(opts);

        // The both-given check runs only after every field has been initialised from the options.
        if (reactionId != null && reactionIdTag != null) {
            throw new IllegalArgumentException("Specify either " + JCartReactOption.REACTION_ID.getName() +
                    " or " + JCartReactOption.REACTION_ID_TAG.getName() + ", not both.");
        }        
    }
    
    private void initProductIdTags(CxOptions opts) {
        productIdTags = JCartUtil.parseStringList(JCartReactOption.PRODUCT_ID_TAG.getStringValue(opts), ",");
        // myProductIdTags is always null here. Parsing "pid1,pid2" gives two tags; no parsed list
        // gives just "myproductid".
        if (myProductIdTags == null) {
            if (productIdTags == null) {
                myProductIdTags = new String[1];
                myProductIdTags[0] = "myproductid";
            }
            else {
                myProductIdTags = new String[productIdTags.length];
                for (int i = 0; i < productIdTags.length; i++) {
                    String productIdTag = productIdTags[i];
                    myProductIdTags[i] = productIdTag;
                }
            }
        }
    }
    
    public synchronized void setReactantIdTags(CxOptions jcOptions) {
        String newReactantIdTagList = JCartReactOption.REACTANT_ID_TAGS.getStringValue(jcOptions);
        
        // A non-empty option replaces the tags outright, and its length need not equal
        // reactantCount. An empty or absent option keeps the existing tags, or creates
        // reactantCount unset slots if there are none.
        if ((newReactantIdTagList != null) && (newReactantIdTagList.length() != 0)) {
            reactantIdTags = JCartUtil.parseStringList(newReactantIdTagList, ",");
            return;
        }
        else if (reactantIdTags == null) {
            reactantIdTags = new String[reactantCount];
        }
    }
    
    public void setReactantIdsAsTags(Molecule[] reactants, String[] reactantIds) throws Exception {
        if (reactantIds != null) {
            // The molecule array must be at least as long as the id list, because ids are matched
            // to molecules by position.
            for (int ix = 0; ix < reactantIds.length; ix++) {
                Molecule mol = reactants[ix];
                getCreateReactantIdTag(ix, mol);
                mol.setProperty(reactantIdTags[ix], reactantIds[ix]);
            }
        }
    }
        
    public String getCreateReactantIdTag(int rtantIndex, Molecule reactant) throws Exception {
        if (reactantIdTags[rtantIndex] != null) {
            return(reactantIdTags[rtantIndex]);
        }
        
        // The first candidate is "__genreactanttagid_" plus the current millis. Each clash with an
        // existing property adds "_" plus a random number below 100000, and the method gives up
        // after 1001 such retries.
        String myStamp = String.valueOf(System.currentTimeMillis());
        String tag = "__genreactanttagid_" + myStamp;
        String prop = reactant.getProperty(tag);
        
        int count = 0;        
        while(prop != null) {
          if (count++ > 1000) {
              throw new Exception("No free mol property for reactant id tag after the 1000th trial.");            
          }
          tag = "__genreactanttagid_" + myStamp + "_" + random.nextInt(100000);
          prop = reactant.getProperty(tag);
        }
        
        // The generated tag is cached, so later molecules at this position use the same tag.
        reactantIdTags[rtantIndex] = tag;
        return(tag);
    }
    
    /**
     * On output the reactants are propagated
     * Since we have possibly more reactants, we should have one tag for them.
     */
    private void unifyReactantIdTags(Molecule[] reactants) {
        String tmpIdTag = null;
        // If the first tag is unset, the method returns and leaves the unified tag as it was,
        // possibly null.
        if (reactantIdTags[0] == null) {
            return;
        }
        for (int i = 0; i < reactantIdTags.length; i++) {
            String rtantIdTag = reactantIdTags[i];
            if (i == 0) {
                tmpIdTag = rtantIdTag;
            }
            else {
                // Any tag that differs, ignoring case, or is unset at a later position, forces a
                // generated unified tag.
                if (!tmpIdTag.equalsIgnoreCase(rtantIdTag)) {
                    tmpIdTag = null;
                    break;
                }                
            }
        }
        
        if (tmpIdTag != null) {
            unifiedReactantIdTag = tmpIdTag;
        }
        
        // A candidate that clashes on the first reactant is lengthened by repeating its stamp. A
        // clash on a later reactant discards the candidate and a new stamp is drawn.
        while(tmpIdTag == null) {
            String myStamp = System.currentTimeMillis() + "" + random.nextInt(100000);            
            tmpIdTag = "__genunifiedRtantIdTag" + myStamp;
            for (int i = 0; i < reactants.length && tmpIdTag != null; i++) {
                Molecule rtant = reactants[i];
                while (rtant.getProperty(tmpIdTag) != null) {
                    if (i > 0) {
                        tmpIdTag = null;
                        break;
                    }
                    tmpIdTag = tmpIdTag + myStamp;
                }
            }
        }
        
        unifiedReactantIdTag = tmpIdTag;
        // Each reactant's id is copied under the unified tag; a reactant without an id gets null.
        for (int i = 0; i < reactants.length; i++) {
            Molecule rtant = reactants[i];
            String rtantId = rtant.getProperty(reactantIdTags[i]);
            rtant.setProperty(unifiedReactantIdTag, rtantId);
        }
    }
    
    public String[] getProductIds(Molecule[] products) {
        String[] productIds = new String[products.length];
        for (int i = 0; i < products.length; i++) {
            Molecule product = products[i];
            // A single tag is shared by all products; with several tags, product i uses tag i. For
            // example, tags a and b with two products read a and b, so products must not outnumber
            // tags.
            String productIdTag = myProductIdTags[0];
            if (myProductIdTags.length > 1) {
                productIdTag = myProductIdTags[i];
            }
            productIds[i] = product.getProperty(productIdTag);
        }
        return(productIds);
    }
    
    public void setComponentIDPropertyNames(Reactor reactor) {
        reactor.setComponentIDPropertyNames(reactantIdTags, myProductIdTags);    
    }

    public void setComponentIDPropertyNamesUnified(Reactor reactor, Molecule[] reactants) {
        // The unified tag must be settled before it is handed over as the only reactant tag.
        unifyReactantIdTags(reactants);
        reactor.setComponentIDPropertyNames(new String[] {unifiedReactantIdTag }, myProductIdTags);    
    }
    
    public synchronized String getReactionId() {
        return reactionId;
    }
    
    public synchronized String getReactionIdTag() {
        return reactionIdTag;
    }
    
    private static String getReactionId(CxOptions options) {
        return JCartReactOption.REACTION_ID.getStringValue(options);
    }
    
    private static String getReactionIdTag(CxOptions options) {
        return JCartReactOption.REACTION_ID_TAG.getStringValue(options);
    }
        
    public static String getReactionId(Molecule mol, CxOptions options) {
        String reactionId = getReactionId(options);
        String reactionIdTag = getReactionIdTag(options);
        // The tag takes precedence: with tag "rxn", the id is the molecule's rxn property, or null
        // if the molecule lacks it. The direct reaction id option is used only when no tag is set
        // or no molecule is given.
        if ((reactionIdTag != null) && (mol != null)) {
           reactionId = mol.getProperty(reactionIdTag);
        }
        return(reactionId);
    }
}

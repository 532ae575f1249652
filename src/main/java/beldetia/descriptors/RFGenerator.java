/*
 * Builds a reaction fingerprint by filling one byte buffer with chemical fingerprints of parts of
 * a reaction and then loading that buffer into the ReactionFingerprint passed in. The first half
 * ORs together the fingerprints of all reactants and of all products. The second half is filled
 * only when the automatic atom mapper returns stop cause 2; it holds fingerprints of the changing
 * atoms and bonds on each side and of those cores widened by one and two bonds. Whether that
 * mapping step succeeded is kept in a field that RFParameters reads after each call, and
 * calcFreqCount tallies set bits per position for statistics.
 */
package beldetia.descriptors;

import beldetia.marvin.modules.Aromata;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.HashSet;
import java.util.Iterator;

public class RFGenerator
        extends MDGenerator {

    /**
     * Set to true at the start of every generate call and cleared only when the mapper returns
     * stop cause 2, so it describes just the most recent call.
     */
    private boolean reactionMappingIncomplete;

    static int count = 0;


    /**
     * Fills a buffer of length/8 bytes in eight fixed slices; for the default 2048 bits (256
     * bytes) they are 0–63 reactants, 64–127 products, 128–143 reactant core, 144–159 product
     * core, 160–175 and 176–191 cores widened by one bond, 192–223 and 224–255 cores widened by
     * two bonds. Always returns null; the result is delivered through d.
     */
    public String[] generate(Molecule m, MolecularDescriptor d)
            throws MDGeneratorException {
        reactionMappingIncomplete = true;
        // The parameters must be RFParameters and d a ReactionFingerprint, otherwise these casts
        // throw ClassCastException.
        RFParameters params = (RFParameters)d.getParameters();
        ReactionFingerprint rf = (ReactionFingerprint)d;
        byte[] fingerprint = new byte[params.getLength()/8];
        rf.clear();

        CFParameters cfp = new CFParameters();
        // Whole-molecule fingerprints use a quarter of the reaction fingerprint length, matching
        // the quarter-sized reactant and product slices; bond count and bit count pass through
        // unchanged.
        cfp.setLength(params.getLength()/4);
        cfp.setBondCount(params.getBondCount());
        cfp.setBitCount(params.getBitCount());
        ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
        if(!m.isReaction()) {
            throw new MDGeneratorException("Not a reaction: " +
                                           m.toFormat("smiles"));
        }
        RxnMolecule rxnmol = RxnMolecule.getReaction(m);
        Aromata ar = new Aromata();
        ar.setMol(rxnmol);
        ar.aromatize(true, true, 0, 0, 2, false);
        Molecule mol = null;
        for(int r=0;r<rxnmol.getReactantCount();r++) {
            mol = rxnmol.getReactant(r);
            cf.generate(mol);
            byte[] cfingerprint = cf.toData();
            // Every reactant is ORed into the first quarter, so the slice is the union of their
            // bits, bytes 0–63 for a 256-byte buffer.
            for(int i=0;i<fingerprint.length/4;i++) {
                fingerprint[i] |= cfingerprint[i];
            }
        }

        for(int p=0;p<rxnmol.getProductCount();p++) {
            mol = rxnmol.getProduct(p);
            cf.generate(mol);
            byte[] cfingerprint = cf.toData();
            // Products are ORed the same way into the second quarter, bytes 64–127 for a 256-byte
            // buffer.
            for(int i=0;i<fingerprint.length/4;i++) {
                fingerprint[fingerprint.length/4+i] |= cfingerprint[i];
            }
        }

        // mapping the reaction and setting the reaction info
        AutoMapper mapper = new AutoMapper();
        mapper.setMappingStyle(2);
        mapper.setIgnoreH(true);
        int stopCause = -1;
        try {
            // Only stop cause 2 enables the second half of the fingerprint.
            stopCause = mapper.map(rxnmol, false);
        } catch(AutoMapperException e) {
            // On a mapping exception the fingerprint is still stored with only its first half
            // filled, statistics are still updated and reactionMappingIncomplete stays true.
            rf.fromData(fingerprint);
            if(createStatistics) {
                updateStatistics(d);
            }
            System.err.println("Unable to map reaction:: "+rxnmol.toFormat("smiles"));
            return null;
        }

        Reaction reaction = new Reaction();
        try {
            reaction.setReaction(rxnmol);
        } catch(ReactionException e) {
            // Nothing partial is kept when the reaction cannot be set up; the descriptor is
            // cleared before the exception propagates.
            rf.clear();
            throw new MDGeneratorException("Not a reaction: " +
                                           rxnmol.toFormat("smiles"));
        }

        // Any other stop cause skips this block, so bytes from fingerprint.length/2 onward stay
        // zero while the first half is still stored below.
        if(stopCause == 2) {
            reactionMappingIncomplete = false;

            // create reactant part
            int[] changingReactantAtoms = reaction.getChangingAtoms(false, 1);
            int[] changingProductAtoms = reaction.getChangingAtoms(false, 2);
            reaction.getChangingAtoms(false, 0);
            // Each row holds a reactant edge index in column 0 and a product edge index in column
            // 3, with -1 where that side has no such bond.
            int[][] changingBondData = reaction.getChangingBondData(false);

            HashSet raset = new HashSet();
            HashSet rbset = new HashSet();
            SelectionMolecule rselmol = new SelectionMolecule();
            // raset records which reactant atoms are already selected, so the widening passes
            // below can tell new neighbors from selected ones.
            for(int i=0;i<changingReactantAtoms.length;i++) {
                rselmol.add(rxnmol.getAtom(changingReactantAtoms[i]));
                raset.add(rxnmol.getAtom(changingReactantAtoms[i]));
            }
            for(int i=0;i<changingBondData.length;i++) {
                if(changingBondData[i][0]!=-1) {
                    CEdge edge = rxnmol.getEdge(changingBondData[i][0]);
                    rselmol.add(edge);
                    rbset.add(edge);
                }
            }
            Molecule smol = new Molecule();
            smol.fuse((SelectionMolecule)rselmol.clone());
            // The reactant core uses length/16 bits and is copied by assignment, not OR, into
            // bytes 128–143 of a 256-byte buffer.
            cfp.setLength(params.getLength()/16);
            cf = new ChemicalFingerprint(cfp);
            cf.generate(smol);
            byte[] cfingerprint = cf.toData();
            for(int i=0;i<fingerprint.length/16;i++) {
                fingerprint[fingerprint.length/2+i] = cfingerprint[i];
            }
            // create product part
            HashSet paset = new HashSet();
            HashSet pbset = new HashSet();
            SelectionMolecule pselmol = new SelectionMolecule();
            for(int i=0;i<changingProductAtoms.length;i++) {
                pselmol.add(rxnmol.getAtom(changingProductAtoms[i]));
                paset.add(rxnmol.getAtom(changingProductAtoms[i]));
            }
            for(int i=0;i<changingBondData.length;i++) {
                if(changingBondData[i][3]!=-1) {
                    CEdge edge = rxnmol.getEdge(changingBondData[i][3]);
                    pselmol.add(edge);
                    pbset.add(edge);
                }
            }
            smol = new Molecule();
            smol.fuse((SelectionMolecule)pselmol.clone());
            // The product core uses length/8 bits, and cf keeps this size for all widened parts
            // below; only fingerprint.length/16 bytes are copied here, bytes 144–159 for a
            // 256-byte buffer.
            cfp.setLength(params.getLength()/8);
            cf = new ChemicalFingerprint(cfp);
            cf.generate(smol);
            cfingerprint = cf.toData();
            for(int i=0;i<fingerprint.length/16;i++) {
                fingerprint[(9*fingerprint.length)/16+i] = cfingerprint[i];
            }

            // short part 1.1
            HashSet rnodes = (HashSet)raset.clone(); // rnodes won't change but raset will
            Iterator rit = rnodes.iterator();
            while(rit.hasNext()) {
                CNode a = (CNode)rit.next();
                for(int l=0;l<a.getEdgeCount();l++) {
                    CNode rcnode = a.getLigand(l);
                    // A new neighbor is added with its bond; a neighbor already selected only
                    // gains the connecting bond if it is missing, which keeps ring-closing bonds
                    // between selected atoms.
                    if(!raset.contains(rcnode)) { // add neighbor
                        rselmol.add(rcnode);
                        raset.add(rcnode);
                        rselmol.add(a.getEdge(l));
                        rbset.add(a.getEdge(l));
                    } else if(raset.contains(rcnode) && !rbset.contains(a.getEdgeTo(rcnode))) {
                        rselmol.add(a.getEdge(l));
                        rbset.add(a.getEdge(l));
                    }
                }
            }
            smol = new Molecule();
            smol.fuse((SelectionMolecule)rselmol.clone());
            cf.generate(smol);
            cfingerprint = cf.toData();
            for(int i=0;i<fingerprint.length/16;i++) {
                // The one-bond widened reactant part lands in bytes 160–175 of a 256-byte buffer.
                fingerprint[(10*fingerprint.length)/16+i] = cfingerprint[i];
            }

            // short part 3.1
            HashSet pnodes = (HashSet)paset.clone(); // pnodes won't change but paset will
            Iterator pit = pnodes.iterator();
            while(pit.hasNext()) {
                CNode a = (CNode)pit.next();
                for(int l=0;l<a.getEdgeCount();l++) {
                    CNode pcnode = a.getLigand(l);
                    if(!paset.contains(pcnode)) { // add neighbor
                        pselmol.add(pcnode);
                        paset.add(pcnode);
                        pselmol.add(a.getEdge(l));
                        pbset.add(a.getEdge(l));
                    } else if(paset.contains(pcnode) && !pbset.contains(a.getEdgeTo(pcnode))) {
                        pselmol.add(a.getEdge(l));
                        pbset.add(a.getEdge(l));
                    }
                }
            }
            smol = new Molecule();
            smol.fuse((SelectionMolecule)pselmol.clone());
            cf.generate(smol);
            cfingerprint = cf.toData();
            for(int i=0;i<fingerprint.length/16;i++) {
                // The one-bond widened product part lands in bytes 176–191 of a 256-byte buffer.
                fingerprint[(11*fingerprint.length)/16+i] = cfingerprint[i];
            }

            // short part 2.1
            rnodes = (HashSet)raset.clone(); // rnodes won't change but raset will
            rit = rnodes.iterator();
            while(rit.hasNext()) {
                CNode a = (CNode)rit.next();
                for(int l=0;l<a.getEdgeCount();l++) {
                    CNode rcnode = a.getLigand(l);
                    if(!raset.contains(rcnode)) { // add neighbor
                        rselmol.add(rcnode);
                        raset.add(rcnode);
                        rselmol.add(a.getEdge(l));
                        rbset.add(a.getEdge(l));
                    } else if(raset.contains(rcnode) && !rbset.contains(a.getEdgeTo(rcnode))) {
                        rselmol.add(a.getEdge(l));
                        rbset.add(a.getEdge(l));
                    }
                }
            }
            smol = new Molecule();
            smol.fuse((SelectionMolecule)rselmol.clone());
            cf.generate(smol);
            cfingerprint = cf.toData();
            for(int i=0;i<fingerprint.length/8;i++) {
                fingerprint[(6*fingerprint.length)/8+i] = cfingerprint[i];
            }

            // short part 2.2
            pnodes = (HashSet)paset.clone(); // pnodes won't change but paset will
            pit = pnodes.iterator();
            while(pit.hasNext()) {
                CNode a = (CNode)pit.next();
                for(int l=0;l<a.getEdgeCount();l++) {
                    CNode pcnode = a.getLigand(l);
                    if(!paset.contains(pcnode)) { // add neighbor
                        pselmol.add(pcnode);
                        paset.add(pcnode);
                        pselmol.add(a.getEdge(l));
                        pbset.add(a.getEdge(l));
                    } else if(paset.contains(pcnode) && !pbset.contains(a.getEdgeTo(pcnode))) {
                        pselmol.add(a.getEdge(l));
                        pbset.add(a.getEdge(l));
                    }
                }
            }
            smol = new Molecule();
            smol.fuse((SelectionMolecule)pselmol.clone());
            cf.generate(smol);
            cfingerprint = cf.toData();
            for(int i=0;i<fingerprint.length/8;i++) {
                // The two-bond product part fills bytes 224–255, so the slices end exactly at the
                // end of the buffer.
                fingerprint[(7*fingerprint.length)/8+i] = cfingerprint[i];
            }
        }

        // copy byte array into fingerprint object
        rf.fromData(fingerprint);


        if(createStatistics) {
            updateStatistics(d);
        }
        return null;
    }

    boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }

    /**
     * Tests each element of rf.fp as 32 bits and increments freqCount[32*i+b], where the lowest
     * bit maps to b=31 and the highest to b=0; for example fp[0]=1 increments freqCount[31] only.
     * Counts accumulate across calls, and the return value is the fingerprint's getBrightness.
     */
    protected int calcFreqCount(MolecularDescriptor d) {
        ReactionFingerprint rf = (ReactionFingerprint)d;
        for(int i=0; i<rf.fp.length; i++) {
            int bi = 1;
            for(int b=31; b>=0; b--) {
                if((rf.fp[i]&bi)!=0)
                    freqCount[32*i+b]++;
                bi <<= 1;
            }
        }
        return rf.getBrightness();
    }

}

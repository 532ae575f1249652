/*
 * Extends the MM diagnostic observer so tunes can be switched off by id. When collection is
 * enabled, it also records each queried tune id and the parameter pairs seen with it, and
 * fillCollected copies that record into molecule properties. doCollectAssociatedTunes must be
 * called before the queries, or nothing is recorded.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.mm.MMDiagnosticObserver;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.HashMap;

/**
 * Observer that can disable given mm tunes and collect the tunes queried,
 * so that they can be stored as molecule properties.
 */
public class MMDiagnosticObserverImpl extends MMDiagnosticObserver {

    /**
     * While null, the superclass decides; once any tune is disabled, every tune not in this set
     * counts as enabled.
     */
    BitSet disabledTunes=null;
    BitSet collectAssociatedTune=null;
    /**
     * Maps a tune id to its colon-joined parameter pairs; queries (5,1,2) and then (5,3,4) leave
     * "1:2:3:4".
     */
    HashMap collectedTuneInfo=null;


    /** disables the given tune. */
    public void disableTune(int tuneID) {
        if (disabledTunes==null) {
            disabledTunes=new BitSet();
        }
        disabledTunes.set(tuneID);
    }

    public void doCollectAssociatedTunes() {
        if (collectAssociatedTune==null) collectAssociatedTune=new BitSet();
    }
    

    @Override
    public boolean isTuneEnabled(int tuneID) {
        if (collectAssociatedTune!=null) {
            collectAssociatedTune.set(tuneID);
        }
        if (disabledTunes!=null) {
            return !disabledTunes.get(tuneID);
        } else {
            return super.isTuneEnabled(tuneID);
        }
    }

    @Override
    public boolean isTuneEnabled(int tuneID,int iParam1,int iParam2) {
        if (collectAssociatedTune!=null) {
            if (collectedTuneInfo==null) {
                collectedTuneInfo=new HashMap();
            }
            String s = iParam1+":"+iParam2;
            Integer k = new Integer(tuneID);
            if (collectedTuneInfo.containsKey(k)) {
                String kp =(String) collectedTuneInfo.get(k);
                s=kp+":"+s;
                collectedTuneInfo.put(k,s);
            } else {
                collectedTuneInfo.put(new Integer(tuneID),s);
            }
        }
        // Delegates to the single-argument form so the tune id is also marked in the collected set
        // and checked against the disabled set.
        return isTuneEnabled(tuneID);
    }
    
    /**
     * fills the given Molecule's property table with the collected tunes.
     */
    public void fillCollected(Molecule m) {
        if (collectAssociatedTune==null) return;
        // length() is one past the highest set bit, so looping up to it inclusive covers every
        // recorded id. A tune queried only without parameters is given the value "SET".
        final int max=collectAssociatedTune.length();
        for (int i=0;i<=max;i++) {
            if (collectAssociatedTune.get(i)) {
                String value="SET";
                if (collectedTuneInfo!=null) { 
                    Integer k = new Integer(i);
                    if (collectedTuneInfo.containsKey(k)) {
                        value=(String) collectedTuneInfo.get(k);
                    }
                }
                m.setProperty("CLEAN3D.MMTUNE."+MMDiagnosticObserver.getTuneShortName(i),value);
            }
        }
    }
}

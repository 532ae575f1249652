/*
 * Holds one configured Reactor together with the settings read from the reaction options, so
 * ReactDataCache can pool it and hand it out again for the same reaction string and options. The
 * stored key is the pool entry that ReactDataCache.pushReactData returns the item to. The
 * accessors for the ignore-errors, remove-duplicate-references and output-type settings are
 * synchronized on the instance; the others are not.
 */
package beldetia.jchem.cartridge.servlets.react.cache;

import beldetia.jchem.cartridge.servlets.react.InteropReactorConsts;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.reaction.Reactor;

public class CachedReactData implements InteropReactorConsts {

    private Reactor reactor;

    /**
     * One of the METHOD_* constants, as chosen by ReactDataCache.getMethod from the METHOD option.
     */
    private int method;

    private boolean permuteReactants;

    private SynthCodeInfo synthCodeInfo;

    private boolean removeDuplProdRefs;

    private int outputType;

    private boolean ignoreErrors;
    
    /**
     * Pool key set by ReactDataCache.popReactData when the item is first built. pushReactData
     * recycles the item under this value, so it must not change while the item is in use.
     */
    private String key;

    public Reactor getReactor() {
        return reactor;
    }

    public void setReactor(Reactor reactor) {
        this.reactor = reactor;
    }

    public SynthCodeInfo getSynthCodeInfo() {
        return synthCodeInfo;
    }

    public void setSynthCodeInfo(SynthCodeInfo tagInfo) {
        this.synthCodeInfo = tagInfo;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isPermuteReactants() {
        return permuteReactants;
    }

    public void setPermuteReactants(boolean permuteReactants) {
        this.permuteReactants = permuteReactants;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public synchronized boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public synchronized void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    public synchronized boolean isRemoveDuplProdRefs() {
        return removeDuplProdRefs;
    }

    public synchronized void setRemoveDuplProdRefs(boolean removeDuplProdRefs) {
        this.removeDuplProdRefs = removeDuplProdRefs;
    }

    public synchronized int getOutputType() {
        return outputType;
    }

    public synchronized void setOutputType(int outputType) {
        this.outputType = outputType;
    }    
}

/*
 * Contract for deciding whether a single structure string counts as a hit.
 */
package beldetia.jchem.cartridge.rmi.impl;

public interface ScannerCalculator {
    public boolean yieldsHit(String currentStructure) throws Exception;
}

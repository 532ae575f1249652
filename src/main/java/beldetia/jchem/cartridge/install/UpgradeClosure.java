/*
 * Declares an empty package-private class with no members or behaviour.
 */
package beldetia.jchem.cartridge.install;

class UpgradeClosure {}

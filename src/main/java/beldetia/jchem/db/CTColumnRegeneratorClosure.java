/*
 * Declares an empty package-private class with no members.
 */
package beldetia.jchem.db;

class CTColumnRegeneratorClosure { }

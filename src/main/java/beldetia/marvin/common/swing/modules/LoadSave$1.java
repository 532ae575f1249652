/*
 * Declares an empty package-private class with no members or behavior.
 */
package beldetia.marvin.common.swing.modules;

class LoadSave$1 {}

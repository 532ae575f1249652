/*
 * Declares an empty package-private class with no members.
 */
package beldetia.marvin.view;

class MDocStorageClosure {}

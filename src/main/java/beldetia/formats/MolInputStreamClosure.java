/*
 * Declares an empty package-private class with no members.
 */
package beldetia.formats;

class MolInputStreamClosure {}

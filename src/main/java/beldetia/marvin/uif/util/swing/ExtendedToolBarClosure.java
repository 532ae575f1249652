/*
 * Declares an empty package-private class with no fields or methods.
 */
package beldetia.marvin.uif.util.swing;

class ExtendedToolBarClosure {
}

/*
 * Declares an empty package-private class with no fields or methods.
 */
package beldetia.marvin.alignment;

class GaussClosure {}

/*
 * Declares an empty package-private class with no members.
 */
package beldetia.jchem.cartridge.servlets.react;

class JCartReactorClosure {
}

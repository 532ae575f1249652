/*
 * Declares an empty package-private class that has no members or behavior.
 */
package beldetia.marvin.uif.module.support;

class ShortcutBindingClosure {
}

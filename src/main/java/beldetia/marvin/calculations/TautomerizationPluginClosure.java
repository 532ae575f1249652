/*
 * Declares a package-private class with no fields or methods.
 */
package beldetia.marvin.calculations;

class TautomerizationPluginClosure
{
}

/*
 * Declares an empty package-private class with no members.
 */
package beldetia.util.concurrent.util;

class WorkerThreadBalancerClosure {}

/*
 * Supplies work-unit inputs one at a time through hasNext and getNext.
 */
package beldetia.util.concurrent;

import beldetia.util.concurrent.util.ConcurrentIterator;

public interface InputProducer extends ConcurrentIterator {
}

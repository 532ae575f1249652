/*
 * Keeps an ordered list of constraints and answers for all of them at once: their total energy,
 * whether every one is met, and a reset of their cached distances.
 */
package beldetia.marvin.alignment;

import java.util.Iterator;
import java.util.Vector;

class ConstraintList<T extends Constraint> implements Iterable<T> {

    Vector<T> cl;

    public ConstraintList() {
        cl=new Vector<T>();
    }

    /**
     * An empty list counts as matched.
     */
    public boolean isMatch() {
        for (Constraint constraint : cl) {
            if (!constraint.isMatch()) return false;
        }
        return true;
    }
    
    /**
     * Each Constraint caches its distance, so this must run after coordinates move; otherwise
     * getEnergy and isMatch use stale values.
     */
    public void resetDist() {
    	for (Constraint constraint : cl) {
    		constraint.resetDist();
    	}
    }

    public Iterator<T> iterator() {
        return cl.iterator();
    }

    public int size() {
        return cl.size();
    }

    public void remove(int i) {
        cl.removeElementAt(i);
    }

    public void add(T c) {
        cl.add(c);
    }

    public void removeAllElements() {
        cl.removeAllElements();
    }

    public T get(int i) {
        return cl.elementAt(i);
    }

    /**
     * Returns the backing vector itself, so changes made through it change this list.
     */
    public Vector getVector() {
        return cl;
    }
    
    public void addAll(ConstraintList<T> c) {
        cl.addAll(c.getVector());
    }

    public double getEnergy() {
        double e = 0;
        for (Constraint constraint:this) {
            e+=constraint.getEnergy();
        }
        return e;
    }
    
    public void print() {
        for (Constraint constraint:this) {
            System.err.println(constraint);
        }
    }

}

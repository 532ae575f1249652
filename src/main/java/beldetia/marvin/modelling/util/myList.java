/*
 * Growable object list stored as a chain of blocks: each block has basesize item slots plus a last
 * slot linking to the next block, so index n sits in block n / basesize at slot n % basesize. With
 * basesize 10, index 23 is reached by following two links and reading slot 3. Blocks are created
 * only when add reaches them and are never released.
 */
package beldetia.marvin.modelling.util;

public class myList {
    private Object[] array = null;
    private int items      = 0;
    private int basesize   = 0;

    public myList(int n) {
        if (n<10) n = 10;
        basesize = n;
        array = new Object[basesize+1];
        for (int i=0;i<array.length;i++) {
            array[i] = null;
        }
    }

    /**
     * Only the count is reset; blocks and stored references stay, and later adds overwrite them
     * from index 0.
     */
    public void empty() {
        items = 0;
    }

    public int add(Object o) {
            Object[] temp = array;
            int n = items;
            int jumps = n / basesize;
            while (jumps>0) {
                    if (temp[basesize]==null) {
                        temp[basesize] = new Object[basesize+1];
                    }
                    temp = (Object[]) temp[basesize];
                    jumps--;
            }
            temp[n%basesize] = o;
            items++;
            return n;
    }

    /**
     * n is not compared with size(), so entries left after empty() are still returned, and null
     * comes back when the chain ends before block n / basesize.
     */
    public Object get(int n) {
        if (n<0) return null;
        Object[] temp = array;
        int jumps = n / basesize;
        while (jumps>0) {
                if (temp!=null) {
                    temp = (Object[]) temp[basesize];
                }
                jumps--;
        }
        if (temp!=null) {
            return temp[n%basesize];
        }
       return null;
    }

    public void swap(int n, int m) {
        Object o1, o2;
        o1 = get(n);
        o2 = get(m);
        replace(n, o2);
        replace(m, o1);
    }

    /**
     * Like get, n is not checked against size(); an error is printed only when the needed block
     * was never created.
     */
    public void replace(int n, Object o) {
        if (n<0) {
            System.err.println("Replace non existing");
            return;
        }
        Object[] temp = array;
        int jumps = n / basesize;
        while (jumps>0) {
                if (temp!=null) {
                        temp = (Object[]) temp[basesize];
                }
                jumps--;
        }
        if (temp!=null) {
            temp[n%basesize] = o;
        } else {
                System.err.println("Replace non existing");
        }
    }

    public int size() {
        return items;
    }

}

/*
 * Holds one scored pairing of an atom in one molecule with an atom in another.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;
import java.text.NumberFormat;

class BackTrackableElement implements Comparable {
    double score;
    int index0,index1; // atom indices
    int mol0, mol1;


    public BackTrackableElement(double score, int mol0,int atom0,int mol1,int atom1) {
        this.score = score;
        index0=atom0;
        index1=atom1;
        this.mol0 = mol0;
        this.mol1 = mol1;
    }

    /**
     * Prints both atom indices and the score rounded to two decimals; for example, 0.849 prints as
     * 0.85.
     */
    public String toString() {
        NumberFormat f = new DecimalFormat("0.00");
        return index0+" "+index1+" "+f.format(score);
    }

    public int getIndex1() {
        return index1;
    }

    public int getIndex0() {
        return index0;
    }

    public double getScore() {
        return score;
    }




    /**
     * Orders by descending score, so sorting puts the best pairing first: 0.8 against 0.5 gives
     * -1, leaving 0.8 ahead.
     */
    public int compareTo(Object o) {
        BackTrackableElement b  = (BackTrackableElement) o;
        if (getScore()<b.getScore()) return 1;
        if (getScore()>b.getScore()) return -1;
        return 0;
    }

    public int getMol0() {
        return mol0;
    }

    public int getMol1() {
        return mol1;
    }
}

package beldetia.clustering.chemistry;

/**
 * A compound of a data set, known by its id. Compounds are ordered by id.
 */
public class Compound implements Comparable {

    private int id;

    public Compound(int id) {
        this.id = id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int compareTo(Object o) {
        int oid = ((Compound)o).id;
        return id < oid ? -1 : (id == oid ? 0 : 1);
    }

    public String toString() {
        return Integer.toString(id);
    }
}

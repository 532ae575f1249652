/*
 * Declares the in-process search operations that a remote worker delegates to.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.struc.Molecule;

public interface LocalJcSearchWorker {

    void setQuery(Molecule query);
    void setSearchType(int searchType);
    boolean isMatching(String structure);
}

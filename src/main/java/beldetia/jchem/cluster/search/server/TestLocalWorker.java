package beldetia.jchem.cluster.search.server;

import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;

/**
 * The default local worker: matches each structure against the query with MolSearch in this VM.
 */
public class TestLocalWorker implements LocalJcSearchWorker {

    private final MolSearch search = new MolSearch();

    public void setQuery(Molecule query) {
        search.setQuery(query);
    }

    public void setSearchType(int searchType) {
        search.setSearchType(searchType);
    }

    /**
     * @throws IllegalArgumentException if the structure cannot be read or searched
     */
    public boolean isMatching(String structure) {
        try {
            search.setTarget(MolImporter.importMol(structure));
            return search.isMatching();
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}

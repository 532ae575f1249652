package beldetia.sss.search;

/**
 * The molecule search with its query and target standardized (see
 * {@link MolSearch#setStandardizer}), under the name the search tool uses.
 */
public class StandardizedMolSearch extends MolSearch {
}

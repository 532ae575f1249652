/*
 * Evolutionary search holding the fragment database; setFragmentdb also registers it as a strategy
 * object and links it back to this search.
 */
package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.EvolutionarySearch;

public class FragmentBasedSearch extends EvolutionarySearch implements FragmentBasedStrategyObject
{
    private FragmentDB fragmentdb;

    public FragmentDB getFragmentdb()
    {
        return fragmentdb;
    }

    public void setFragmentdb(FragmentDB fragmentdb)
    {
        this.fragmentdb = fragmentdb;
        strategyObjects.addElement(fragmentdb);
        fragmentdb.setSearch(this);
    }

}

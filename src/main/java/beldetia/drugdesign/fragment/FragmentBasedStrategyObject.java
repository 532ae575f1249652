/*
 * Marker interface for fragment-based strategy objects, sharing a fragmentation identifier.
 */
package beldetia.drugdesign.fragment;

public interface FragmentBasedStrategyObject
{
    public String FRAGMENTATION_ID = "Fragmentation";

}

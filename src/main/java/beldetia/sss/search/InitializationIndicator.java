/*
 * Holds independent boolean flags, each false by default, that record which kinds of data a search
 * needs prepared. Flags from several indicators are merged with fill, which can only turn flags
 * on, so clear is the only way to turn them back off. isAnythingNeeded reports whether any flag is
 * set.
 */
package beldetia.sss.search;

public class InitializationIndicator {
    public boolean isAromaticityNeeded = false;
    public boolean isChiralityNeeded = false;
    public boolean isMapNeeded = false;
    public boolean isHydrogenCountNeeded = false;
    public boolean isRingMembershipNeeded = false;
    public boolean isRingCountNeeded = false;
    public boolean isRingBondCountNeeded = false;
    public boolean isExplicitConnectionsNeeded = false;
    public boolean isValenceNeeded = false;
    public boolean isConnectionNeeded = false;
    public boolean isRingSizeNeeded = false;
    public boolean isAllHydrogensNeeded = false;
    public boolean isDoubleBondStereoNeeded = false;
    public boolean isComponentNumberNeeded = false;

    /**
     * True when at least one of the fourteen flags is set. A fresh or cleared indicator gives
     * false.
     */
    public boolean isAnythingNeeded() {
        return isAromaticityNeeded || isChiralityNeeded
            || isMapNeeded || isHydrogenCountNeeded
            || isRingMembershipNeeded || isRingCountNeeded
            || isRingBondCountNeeded || isExplicitConnectionsNeeded
            || isValenceNeeded || isConnectionNeeded
            || isRingSizeNeeded || isAllHydrogensNeeded
            || isDoubleBondStereoNeeded || isComponentNumberNeeded;
    }

    /**
     * Merges by logical OR, so a flag that is already true here stays true even if the argument's
     * flag is false. For example, true here and false in indicator gives true. The argument is
     * only read, and passing null throws a NullPointerException at the first access.
     */
    public void fill(InitializationIndicator indicator) {
        isAromaticityNeeded |= indicator.isAromaticityNeeded;
        isChiralityNeeded |= indicator.isChiralityNeeded;
        isConnectionNeeded |= indicator.isConnectionNeeded;
        isExplicitConnectionsNeeded |=
            indicator.isExplicitConnectionsNeeded;
        isHydrogenCountNeeded |= indicator.isHydrogenCountNeeded;
        isMapNeeded |= indicator.isMapNeeded;
        isRingCountNeeded |= indicator.isRingCountNeeded;
        isRingBondCountNeeded |= indicator.isRingBondCountNeeded;
        isRingMembershipNeeded |= indicator.isRingMembershipNeeded;
        isRingSizeNeeded |= indicator.isRingSizeNeeded;
        isValenceNeeded |= indicator.isValenceNeeded;
        isAllHydrogensNeeded |= indicator.isAllHydrogensNeeded;
        isDoubleBondStereoNeeded |= indicator.isDoubleBondStereoNeeded;
        isComponentNumberNeeded |= indicator.isComponentNumberNeeded;
    }

    /**
     * Resets all fourteen flags to false, returning the indicator to its constructed state so it
     * can be reused for a new merge.
     */
    public void clear() {
        isAromaticityNeeded = false;
        isChiralityNeeded = false;
        isConnectionNeeded = false;
        isExplicitConnectionsNeeded = false;
        isHydrogenCountNeeded = false;
        isMapNeeded = false;
        isRingCountNeeded = false;
        isRingBondCountNeeded = false;
        isRingMembershipNeeded = false;
        isRingSizeNeeded = false;
        isValenceNeeded = false;
        isAllHydrogensNeeded = false;
        isDoubleBondStereoNeeded = false;
        isComponentNumberNeeded = false;
    }
}

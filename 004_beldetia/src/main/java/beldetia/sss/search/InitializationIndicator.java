/*
 * Records, as public boolean flags, which molecule properties a search needs computed, such as
 * aromaticity, chirality, ring data, valence and hydrogens. All thirteen flags start false. fill
 * merges another indicator by OR-ing each flag, so requirements from several sources accumulate,
 * and clear resets all of them. toString lists every flag through Guava's MoreObjects helper.
 */
package beldetia.sss.search;

import com.google.common.base.MoreObjects;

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

    /**
     * Because of the OR, fill can only turn flags on, and a null argument leaves this indicator
     * unchanged. Example: if this has isMapNeeded true and ii has isMapNeeded false with
     * isValenceNeeded true, both flags are true afterwards.
     */
    public void fill(InitializationIndicator ii) {
        if (ii == null) {
            return;
        }
        isAromaticityNeeded |= ii.isAromaticityNeeded;
        isChiralityNeeded |= ii.isChiralityNeeded;
        isConnectionNeeded |= ii.isConnectionNeeded;
        isExplicitConnectionsNeeded |= ii.isExplicitConnectionsNeeded;
        isHydrogenCountNeeded |= ii.isHydrogenCountNeeded;
        isMapNeeded |= ii.isMapNeeded;
        isRingCountNeeded |= ii.isRingCountNeeded;
        isRingBondCountNeeded |= ii.isRingBondCountNeeded;
        isRingMembershipNeeded |= ii.isRingMembershipNeeded;
        isRingSizeNeeded |= ii.isRingSizeNeeded;
        isValenceNeeded |= ii.isValenceNeeded;
        isAllHydrogensNeeded |= ii.isAllHydrogensNeeded;
        isDoubleBondStereoNeeded |= ii.isDoubleBondStereoNeeded;
    }
    
    /**
     * This is the only method here that turns flags off, so call it before reusing an indicator
     * for a new set of requirements.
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
    }
    
    @Override
    public String toString() {
        // The fields are listed in declaration order, which differs from the order used by fill
        // and clear.
        return MoreObjects.toStringHelper(this)
                .add("isAromaticityNeeded", isAromaticityNeeded)
                .add("isChiralityNeeded", isChiralityNeeded)
                .add("isMapNeeded", isMapNeeded)
                .add("isHydrogenCountNeeded", isHydrogenCountNeeded)
                .add("isRingMembershipNeeded", isRingMembershipNeeded)
                .add("isRingCountNeeded", isRingCountNeeded)
                .add("isRingBondCountNeeded", isRingBondCountNeeded)
                .add("isExplicitConnectionsNeeded", isExplicitConnectionsNeeded)
                .add("isValenceNeeded", isValenceNeeded)
                .add("isConnectionNeeded", isConnectionNeeded)
                .add("isRingSizeNeeded", isRingSizeNeeded)
                .add("isAllHydrogensNeeded", isAllHydrogensNeeded)
                .add("isDoubleBondStereoNeeded", isDoubleBondStereoNeeded)
                .toString();
    }

}

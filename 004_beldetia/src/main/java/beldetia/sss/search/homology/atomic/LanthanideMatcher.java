package beldetia.sss.search.homology.atomic;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class LanthanideMatcher extends AtomicMatcher {

    /**
     * Constructor
     * @param hgIdx <code>int</code>
     * @param searchObj <code>HomologySGSearch</code>
     * @param isQuery <code>boolean</code>
     */
    public LanthanideMatcher(int hgIdx, HomologySGSearch searchObj, boolean isQuery) {
        super(hgIdx, searchObj, isQuery);
        // Stored as an enum ordinal, so reordering the HomologyGroup constants changes this value.
        this.homologyType = HomologyGroup.LANTHANIDE.ordinal();
    }

    /**
     * Checks whether matching can be initiated on the given atom
     * @param atomNum <code>int</code> the atomic number of the given atom
     * @param atomIdx <code>int</code> the index of the given atom
     * @return boolean
     */
    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx) {
      // Atomic number 131 may start a match but is not accepted for mapping, since
      // isAcceptedAtomType checks only for lanthanides.
      return isAcceptedAtomType(atomNum) || atomNum == 131;
    }

    /**
     * Checks whether the given atom can be mapped onto another atom in the other molecule (query or target). Only
     * those atoms  are mappable which are a lanthanide metal.
     * @param atomNum <code>int</code> the atomic number of the given atom
     * @return boolean
     */
    public static final boolean isAcceptedAtomType(int atomNum) {
        // Static, so callers can test an atomic number without a matcher instance.
        return (PeriodicSystem.isLanthanideMetal(atomNum));
    }

    

}

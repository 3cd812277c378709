package beldetia.sss.search.homology.atomic;

import beldetia.common.util.ArrayTools;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

public class MetalMatcher extends AtomicMatcher {

    /**
     * Constructor
     * @param hgIdx <code>int</code>
     * @param searchObj <code>HomologySGSearch</code>
     * @param isQuery <code>boolean</code>
     */
    public MetalMatcher(int hgIdx, HomologySGSearch searchObj, boolean isQuery) {
        super(hgIdx, searchObj, isQuery);
        this.homologyType = HomologyGroup.METAL.ordinal();
    }

    /**
     * Checks whether matching can be initiated on the given atom
     * @param atomNum <code>int</code> the atomic number of the given atom
     * @param atomIdx <code>int</code> the index of the given atom
     * @return boolean
     */
    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        // Unlike the other atomic matchers, this start rule needs the atom index, because alias
        // strings are looked up per atom.
        return isAcceptedAtomType(atomNum, atomIdx);
    }

    /**
     * Aliases are lower-cased before lookup, so the comparison ignores case.
     */
    private static final String[] ACCEPTED_STRINGS = new String[]{"mh","m","ah","qh"};
    public final boolean isAcceptedAtomType(int atomNum, int atomIndex) {
        String aliasstr = homologySGSearch.getSearchData(!isQuery).getAliasStr(atomIndex);
        // && binds tighter than ||, so the alias check applies only to atomic number 136. Atomic
        // numbers 131 and 132 are accepted without any alias.
        return PeriodicSystem.isMetal(atomNum)
                || atomNum == 131
                || atomNum == 132
                || atomNum == 136 && ArrayTools.contains(ACCEPTED_STRINGS,aliasstr.toLowerCase());
    }

    public final static boolean isAcceptedAtomType(int atomNum, MolAtom atom) {
        // A null atom or a null alias makes 136 fail instead of throwing. The other accepted
        // numbers need no alias.
        String aliasstr = (atom != null) ? atom.getAliasstr() : null;
        return PeriodicSystem.isMetal(atomNum)
                || atomNum == 131
                || atomNum == 132
                || atomNum == 136 && aliasstr != null
                        && ArrayTools.contains(ACCEPTED_STRINGS, aliasstr.toLowerCase());
    }
}

package com.beldetia.search.sss;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.BondTypeClassifier;
import com.beldetia.search.util.GenericQueryAtom;
import com.beldetia.search.util.GenericQueryAtomHandler;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Atom and bond matcher for substructure search, driven by {@link SssSearchOptions}.
 * <p/>
 * <p>When exact query setting is not enabled, query atoms and bonds are matched through the sets
 * of atom types and bond types they represent.</p>
 */
public final class Matcher {

    /**
     * Whitelist enforced by checkUnsupportedQueryFeatures. Query atoms with any other property are
     * rejected when the Matcher is built. Keep this list in sync with the properties that
     * matchQueryProperties evaluates.
     */
    private static final List<String> SUPPORTED_QUERY_PROPERTIES =
            Arrays.asList("v", "X", "s", "D", "H", "h", "A", "a");

    /**
     * Per-molecule data precomputed once and indexed by atom or bond index (indexOf). Each array
     * is null when its matching mode does not need it. Readers must only touch an array under the
     * same option conditions that caused it to be built.
     */
    private static final class MoleculeData {
        /**
         * Each bond type owns one bit, so two masks match when their AND is non-zero.
         * BOND_TYPE_ANY leaves out the conjugated, coordinate and hydrogen bits, so bond type 0
         * never overlaps types 8, 9 or 10.
         */
        private static final byte BOND_TYPE_SINGLE = 1 << 0;
        private static final byte BOND_TYPE_DOUBLE = 1 << 1;
        private static final byte BOND_TYPE_TRIPLE = 1 << 2;
        private static final byte BOND_TYPE_AROMATIC = 1 << 3;
        private static final byte BOND_TYPE_CONJUGATED = 1 << 4;
        private static final byte BOND_TYPE_COORDINATE = 1 << 5;
        private static final byte BOND_TYPE_HYDROGEN = 1 << 6;
        private static final byte BOND_TYPE_ANY = BOND_TYPE_SINGLE | BOND_TYPE_DOUBLE | BOND_TYPE_TRIPLE
                | BOND_TYPE_AROMATIC;

        BitSet[] atomRepr;
        byte[] bondRepr;
        byte[] atomReactionRole;

        MoleculeData(Molecule mol, SssSearchOptions opts, boolean reactionMatching) {
            // Rejected up front because the atom and bond representations below have no handling
            // for R-group definitions.
            if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
                throw new IllegalArgumentException("Markush structures are not supported.");
            }

            // Atom and bond representations are only needed for non-exact atom and bond type
            // matching.
            atomRepr = computeAtomRepresentations(mol, opts);
            // Null when bond type matching is off or exact. matchWithoutAtoms reads it only when
            // matching is on, not exact, and at least one bond is non-chemical.
            bondRepr = computeBondRepresentations(mol, opts);

            // Reaction roles are only computed for reaction matching.
            atomReactionRole = computeReactionRoles(mol, reactionMatching);
        }

        /**
         * Returns null under the same conditions in which matchAtomTypes never reads atomRepr.
         * Individual entries are null for chemical atoms and for atoms that must be matched
         * exactly.
         */
        private static BitSet[] computeAtomRepresentations(Molecule mol, SssSearchOptions opts) {
            if (!opts.isAtomTypeMatching() || opts.isExactQueryAtomMatching()) {
                return null;
            }

            // Atom representation
            BitSet[] atomRepr = new BitSet[mol.getAtomCount()];
            for (int i = 0; i < atomRepr.length; i++) {
                atomRepr[i] = computeAtomRepr(mol.getAtom(i));
            }
            return atomRepr;
        }

        private static byte[] computeBondRepresentations(Molecule mol, SssSearchOptions opts) {
            if (!opts.isBondTypeMatching() || opts.isExactQueryBondMatching()) {
                return null;
            }

            // Bond representation
            byte[] bondRepr = new byte[mol.getBondCount()];
            for (int j = 0; j < bondRepr.length; j++) {
                bondRepr[j] = computeBondRepr(mol.getBond(j));
            }
            return bondRepr;
        }

        /**
         * Role per reaction atom index: 1, 2 or 3 as assigned below. Atoms in none of the three
         * lists keep 0. An atom listed in more than one group ends with the role of the last loop.
         */
        private static byte[] computeReactionRoles(Molecule mol, boolean reactionMatching) {
            if (!reactionMatching || !mol.isReaction()) {
                return null;
            }

            RxnMolecule rxnMol = RxnMolecule.getReaction(mol);

            // Atom roles: 1 reactant, 2 agent, 3 product
            byte[] result = new byte[rxnMol.getAtomCount()];
            for (Molecule m : rxnMol.getReactants()) {
                for (MolAtom atom : m.getAtomArray()) {
                    result[rxnMol.indexOf(atom)] = 1;
                }
            }
            for (Molecule m : rxnMol.getAgents()) {
                for (MolAtom atom : m.getAtomArray()) {
                    result[rxnMol.indexOf(atom)] = 2;
                }
            }
            for (Molecule m : rxnMol.getProducts()) {
                for (MolAtom atom : m.getAtomArray()) {
                    result[rxnMol.indexOf(atom)] = 3;
                }
            }
            return result;
        }

        /**
         * Bit index is the atomic number, from 1 to 118, and bit 0 is never set. A null result
         * tells matchAtomTypes to use the exact comparison when both atoms are non-chemical. When
         * the other atom is chemical, null means no match.
         */
        private static BitSet computeAtomRepr(MolAtom atom) {
            int atno = atom.getAtno();
            if (AtomTypeClassifier.isChemicalAtom(atno)) {
                // If this is a chemical atom, rather delegate the atomtype matching to the fast
                // chemical atomtype matching mode.
                return null;
            }
            if (atno == 130 || atno == 137
                    || atno == 138 || atno == 133) {
                // These atom types have no representation; they are matched exactly.
                return null;
            } else {
                // This is a fuzzy query atom.
                BitSet result = new BitSet(119);
                switch (atno) {
                    case 128:
                        for (int z : atom.getList()) {
                            // For 128 only the listed atomic numbers are represented. For 129 all
                            // elements except the listed ones are. Example: a list of {6, 7} under
                            // 129 represents 8 but not 6.
                            result.set(z);
                        }
                        return result;
                    case 129:
                        for (int z = 1; z <= 118; z++) {
                            result.set(z);
                        }
                        for (int z : atom.getList()) {
                            result.set(z, false);
                        }
                        return result;
                    case 131:
                    case 132:
                    case 136:
                    {
                        GenericQueryAtom qa = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
                        // An unknown symbol yields no representation, so the atom is compared
                        // exactly.
                        if (qa != null) {
                            for (int z = 1; z <= 118; z++) {
                                result.set(z, qa.isRepresentedAtomType(z));
                            }
                            return result;
                        }
                        // No generic query atom for this symbol, thus no representation.
                        return null;
                    }
                    case 134:
                        for (int z = 1; z <= 118; z++) {
                            result.set(z);
                        }
                        return result;
                    case 135:
                        return null;
                    default:
                        // Thrown while the MoleculeData is being built, so an unsupported atom
                        // fails in the constructor or in setTarget, not during matching.
                        throw new IllegalArgumentException("Unsupported atom type: " + atno + ".");
                }
            }
        }

        private static byte computeBondRepr(MolBond bond) {
            // Types 5, 6 and 7 map to two-bit masks, so each one overlaps either of its component
            // types.
            switch (bond.getType()) {
                case 0:
                    return BOND_TYPE_ANY;
                case 1:
                    return BOND_TYPE_SINGLE;
                case 2:
                    return BOND_TYPE_DOUBLE;
                case 3:
                    return BOND_TYPE_TRIPLE;
                case 4:
                    return BOND_TYPE_AROMATIC;
                case 5:
                    return BOND_TYPE_SINGLE | BOND_TYPE_DOUBLE;
                case 6:
                    return BOND_TYPE_SINGLE | BOND_TYPE_AROMATIC;
                case 7:
                    return BOND_TYPE_DOUBLE | BOND_TYPE_AROMATIC;
                case 8:
                    return BOND_TYPE_CONJUGATED;
                case 9:
                    return BOND_TYPE_COORDINATE;
                case 10:
                    return BOND_TYPE_HYDROGEN;
                default:
                    throw new IllegalArgumentException(
                            "Unsupported bond type: " + bond.getType() + "."
                    );
            }
        }
    }

    private final Molecule queryMol;

    private final MoleculeData queryData;

    private Molecule targetMol;

    private MoleculeData targetData;

    private final SssSearchOptions searchOpts;

    private CustomMatcher customMatcher;

    private final boolean[] queryAtomHasQProp;

    private boolean reactionMatching;

    public Matcher(Molecule queryMol, Molecule targetMol, SssSearchOptions searchOpts) {
        this(queryMol, searchOpts);
        setTarget(targetMol);
    }

    /**
     * Query-only constructor. setTarget must run before any match call, because targetMol,
     * targetData and customMatcher are set only there.
     */
    public Matcher(Molecule queryMol, SssSearchOptions searchOpts) {
        this.queryMol = queryMol;
        this.searchOpts = searchOpts;

        // For molecule data, set reaction matching enabled for initialization. The final value is
        // decided only when both the query and the target are set.
        this.reactionMatching = queryMol.isReaction();

        // Pre-process the query (computes internal representations for matching)
        queryData = new MoleculeData(queryMol, searchOpts, reactionMatching);

        // Check query for supported features and flag query atoms having query properties
        // (valence or other query properties).
        if (searchOpts.isQueryPropertyMatching()) {
            queryAtomHasQProp = new boolean[queryMol.getAtomCount()];
            for (int i = 0; i < queryMol.getAtomCount(); i++) {
                MolAtom qAtom = queryMol.getAtom(i);
                // A valence property of -1 means none is set. Atoms with no properties skip every
                // check in matchQueryProperties.
                queryAtomHasQProp[i] = qAtom.hasQProps() || qAtom.getValenceProp() != -1;
                checkUnsupportedQueryFeatures(qAtom);
            }
        } else {
            queryAtomHasQProp = null;
        }
    }

    /**
     * Can be called repeatedly to reuse the query data across targets. Each call rebuilds the
     * target data and asks the factory for a new custom matcher for this query and target pair.
     */
    public void setTarget(Molecule targetMol) {
        this.targetMol = targetMol;

        // The reaction matching is only reset to be enabled if also the target is a reaction. For
        // the initial value of this flag take a look on the constructor.
        reactionMatching = queryMol.isReaction() && targetMol.isReaction();

        // The target also needs to be pre-processed (computes internal representations for matching).
        this.targetData = new MoleculeData(targetMol, searchOpts, reactionMatching);

        if (searchOpts.getCustomMatching() != null) {
            customMatcher = searchOpts.getCustomMatching().create(queryMol, targetMol);
        } else {
            customMatcher = null;
        }
    }

    /**
     * Throws IllegalArgumentException instead of silently ignoring query features that
     * matchQueryProperties cannot evaluate. A value of -2 for "s" is rejected separately from the
     * whitelist.
     */
    private static void checkUnsupportedQueryFeatures(MolAtom qAtom) {
        if (qAtom.getQueryString() != null) {
            throw new IllegalArgumentException(
                    "Unsupported query string: \"" + qAtom.getQueryString() + "\"."
            );
        }
        for (String qPropName : qAtom.getQPropNames()) {
            if (!SUPPORTED_QUERY_PROPERTIES.contains(qPropName)) {
                throw new IllegalArgumentException(
                        "Unsupported query property: \"" + qPropName + "\"."
                );
            }
            if (qAtom.getQPropAsInt("s") == -2) {
                throw new IllegalArgumentException(
                        "Unsupported query property: \"s*\". Only \"s0\", \"s1\", "
                                + "\"s2\", etc. are supported."
                );
            }
        }
    }

    public Molecule getQuery() {
        return queryMol;
    }

    public Molecule getTarget() {
        return targetMol;
    }

    public SssSearchOptions getSearchOptions() {
        return searchOpts;
    }

    /**
     * Checks run in a fixed order and the first failure returns false. The custom matcher runs
     * last, so it only sees pairs that pass every enabled built-in check. With every option off
     * and no custom matcher, any two atoms match.
     */
    public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
        // Atom types
        if (searchOpts.isAtomTypeMatching()) {
            if (!matchAtomTypes(queryAtom, targetAtom)) {
                return false;
            }
        }

        // Atom charge
        if (searchOpts.isChargeMatching()) {
            if (queryAtom.getCharge() != targetAtom.getCharge()) {
                return false;
            }
        }

        // Atom radical
        if (searchOpts.isRadicalMatching()) {
            if (queryAtom.getRadicalValue() != targetAtom.getRadicalValue()) {
                return false;
            }
        }

        // Atom maps
        if (searchOpts.isAtomMapMatching()) {
            if (queryAtom.getAtomMap() != targetAtom.getAtomMap()) {
                return false;
            }
        }

        // Atom query properties
        if (searchOpts.isQueryPropertyMatching()) {
            if (!matchQueryProperties(queryAtom, targetAtom)) {
                return false;
            }
        }

        /* atom property matching */
        if (searchOpts.isAtomPropertyMatching() && !matchAtomProperties(queryAtom, targetAtom)) {
            return false;
        }
        // Reaction matching
        if (reactionMatching && !matchReactionRoles(queryAtom, targetAtom)) {
            return false;
        }

        // Custom matching
        if (customMatcher != null && !customMatcher.match(queryAtom, targetAtom)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the atom type of the query atom matches the atom type of the target atom.
     * Chemical atoms are compared directly, query atoms through the sets of atom types they
     * represent, or exactly if they have no such representation.
     *
     * @param queryAtom  query atom
     * @param targetAtom target atom
     * @return {@code true} if atom types in given query- and target-atoms match.
     */
    private boolean matchAtomTypes(MolAtom queryAtom, MolAtom targetAtom) {
        // Exact mode compares the atom type and its data directly. Non-exact mode compares
        // chemical atoms by element and query atoms by their represented element sets.
        if (searchOpts.isExactQueryAtomMatching()) {
            if (!matchExactAtomTypes(queryAtom, targetAtom)) {
                return false;
            }
        } else {
            // Check the atom types.
            int qAtno = queryAtom.getAtno();
            int tAtno = targetAtom.getAtno();

            // Look for special case. First, check it, if both atoms are chemical atoms.
            boolean qChemicalAtom = AtomTypeClassifier.isChemicalAtom(qAtno);
            boolean tChemicalAtom = AtomTypeClassifier.isChemicalAtom(tAtno);
            if (qChemicalAtom && tChemicalAtom) {
                // This is the quick and dirty case. These atoms match only if they are the same.
                if (qAtno != tAtno) {
                    return false;
                }

                // If the isotope matching is set, then we need to check quickly. This also a quick
                // and dirty check, too.
                if (searchOpts.isIsotopeMatching() && queryAtom.getMassno() != targetAtom.getMassno()) {
                    return false;
                }
            }

            // This is the other case. One of the atoms is a chemical atom, the other is a
            // query atom.
            else if (qChemicalAtom) {
                BitSet tRepr = targetData.atomRepr[targetMol.indexOf(targetAtom)];
                if (tRepr == null || !tRepr.get(qAtno)) {
                    // The element of the query is not represented by the target atom.
                    return false;
                }
            } else if (tChemicalAtom) {
                BitSet qRepr = queryData.atomRepr[queryMol.indexOf(queryAtom)];
                if (qRepr == null || !qRepr.get(tAtno)) {
                    // The element of the target is not represented by the query atom.
                    return false;
                }
            } else {
                // Looks like the atoms are fuzzy, thus we are looking at their representable atom
                // lists if they exist.
                BitSet qRepr = queryData.atomRepr[queryMol.indexOf(queryAtom)];
                BitSet tRepr = targetData.atomRepr[targetMol.indexOf(targetAtom)];
                // Two fuzzy atoms match when they share at least one element. Example: 128 with
                // {6} against 129 with {7} intersects, because 6 is in the second set.
                if (qRepr != null && tRepr != null) {
                    // The atom lists exist and are both fuzzy atom lists.
                    if (!qRepr.intersects(tRepr)) {
                        // After the intersection of the atomic numbers it get no hit.
                        return false;
                    }
                } else {
                    // At least one of the atoms has no representation. Fall back to the exact
                    // matching mode.
                    if (!matchExactAtomTypes(queryAtom, targetAtom)) {
                        return false;
                    }
                }
            }
        }

        // If all conditions were fulfilled then it is all right. Then this pair of atom can be
        // interpreted as matching counterparts.
        return true;
    }

    /**
     * Equal atom types are required. Isotopes are compared only for chemical atoms, and list,
     * alias, symbol and getRgroup data only for the types checked below. Other non-chemical types
     * match on atom type alone.
     */
    private boolean matchExactAtomTypes(MolAtom queryAtom, MolAtom targetAtom) {
        int qAtno = queryAtom.getAtno();
        int tAtno = targetAtom.getAtno();
        if (qAtno != tAtno) {
            return false;
        }

        if (AtomTypeClassifier.isChemicalAtom(qAtno)) {
            // Same element: only the isotopes can differ.
            if (searchOpts.isIsotopeMatching() && queryAtom.getMassno() != targetAtom.getMassno()) {
                return false;
            }
        } else {
            // Same query atom type: compare its specific data.
            if ((qAtno == 128 || qAtno == 129)
                    && !ArrayTools.compareArrays(queryAtom.getList(), targetAtom.getList())) {
                return false;
            } else if (qAtno == 136
                    && !equalAliasStrings(queryAtom.getAliasstr(), targetAtom.getAliasstr())) {
                return false;
            } else if (qAtno == 135
                    && !Objects.equal(queryAtom.getSymbol(), targetAtom.getSymbol())) {
                return false;
            } else if (qAtno == 134
                    && queryAtom.getRgroup() != targetAtom.getRgroup()) {
                return false;
            } else if (qAtno == 138
                    && queryAtom.getRgroupAttachmentPointOrder()
                    != targetAtom.getRgroupAttachmentPointOrder()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether two alias strings are the same or not.
     *
     * @param alias1 The first alias string.
     * @param alias2 The second alias string.
     * @return {@code true} if given alias strings representing the same alias; otherwise {@code
     * false}.
     */
    private static boolean equalAliasStrings(String alias1, String alias2) {
        // Null aliases are equal only to each other. Non-null aliases are compared
        // case-insensitively.
        if (alias1 == null || alias2 == null) {
            return alias1 == alias2;
        }
        return alias1.equalsIgnoreCase(alias2);
    }

    /**
     * Checks valence "v", connection count "X", heavy atom connection count "D"/"s",
     * total hydrogen count "H", implicit hydrogen count "h" and aromaticity "a"/"A" query
     * properties.
     *
     * @param queryAtom  query atom
     * @param targetAtom target atom
     * @return {@code true} if all query properties match.
     */
    private boolean matchQueryProperties(MolAtom queryAtom, MolAtom targetAtom) {
        // Relies on queryAtomHasQProp, which exists only when query property matching is on. That
        // is the only case in which match() calls this method. A property value of -1 means it is
        // unset.
        int qi = queryMol.indexOf(queryAtom);
        if (queryAtomHasQProp[qi]) {
            // Valence query property ('v')
            int valenceProp = queryAtom.getValenceProp();
            if (valenceProp != -1 && targetAtom.getValence() != valenceProp) {
                return false;
            }

            // Total connections ('X')
            int connProp = queryAtom.getQPropAsInt("X");
            // Total connections count the explicit bonds plus the implicit hydrogens.
            if (connProp != -1 && (targetAtom.getBondCount() + targetAtom.getImplicitHcount()) != connProp) {
                return false;
            }

            // Heavy atom connections ('D' or 's')
            int sProp = Math.max(queryAtom.getQPropAsInt("D"), queryAtom.getQPropAsInt("s"));
            if (sProp >= 0) {
                if (targetAtom.getBondCount() - targetAtom.getExplicitHcount() != sProp) {
                    return false;
                }
            }

            // Total hydrogen count ('H')
            int totalHProp = queryAtom.getQPropAsInt("H");
            if (totalHProp != -1 && (targetAtom.getImplicitHcount() + targetAtom.getExplicitHcount()) != totalHProp) {
                return false;
            }

            // Implicit hydrogen count ('h')
            int implHProp = queryAtom.getQPropAsInt("h");
            if (implHProp != -1 && targetAtom.getImplicitHcount() != implHProp) {
                return false;
            }

            // Aromaticity ('a'), note that only the aromatic bonds of the target atom are inspected.
            int aromProp = queryAtom.getQueryAromaticity();
            // getAromaticity reports 1 only when the target has a bond of type 4. Bonds of types 6
            // and 7 do not count.
            if ((aromProp == 1 || aromProp == 2) && getAromaticity(targetAtom) != aromProp) {
                // An aromatic ("a") or an aliphatic ("A") query property is set for the query.
                return false;
            }
        }

        return true;
    }

    private static int getAromaticity(MolAtom atom) {
        for (int j = 0; j < atom.getBondCount(); j++) {
            if (atom.getBond(j).getType() == 4) {
                return 1;
            }
        }
        return 2;
    }

    private boolean matchAtomProperties(MolAtom queryAtom, MolAtom targetAtom) {
        /* atom property matching */
        final int qPropCount = queryAtom.propertyCount();
        final int tPropCount = targetAtom.propertyCount();
        // Two atoms without properties match. Otherwise the key sets and every value must be
        // equal, and values are compared with Objects.equal, so two nulls are equal.
        if (qPropCount == 0 && tPropCount == 0) {
            return true;
        }
        if (qPropCount != tPropCount) {
            return false;
        }
        if (!queryAtom.propertyKeySet().equals(targetAtom.propertyKeySet())) {
            return false;
        }
        for (String propKey : queryAtom.propertyKeySet()) {
            if (!Objects.equal(queryAtom.getProperty(propKey), targetAtom.getProperty(propKey))) {
                return false;
            }
        }
        return true;
    }

    private boolean matchReactionRoles(MolAtom queryAtom, MolAtom targetAtom) {
        // Only valid while reactionMatching is true; otherwise atomReactionRole may be null.
        // Unassigned atoms have role 0, and they match only other unassigned atoms.
        byte queryRole = queryData.atomReactionRole[queryMol.indexOf(queryAtom)];
        byte targetRole = targetData.atomReactionRole[targetMol.indexOf(targetAtom)];
        return queryRole == targetRole;
    }

    /**
     * Tell if query bond matches with target bond, including its end atoms in either orientation.
     */
    public boolean match(MolBond queryBond, MolBond targetBond) {
        // Bonds are undirected, so both atom orientations are tried. Each atom test runs the
        // custom matcher, so it can be called up to four times for one bond pair.
        if (!matchWithoutAtoms(queryBond, targetBond)) {
            // Bond matching has failed.
            return false;
        }

        // Then compare the ATOMS
        if (match(queryBond.getAtom1(), targetBond.getAtom1())
                && match(queryBond.getAtom2(), targetBond.getAtom2())) {
            return true;
        }
        return match(queryBond.getAtom1(), targetBond.getAtom2())
                && match(queryBond.getAtom2(), targetBond.getAtom1());
    }

    /**
     * Similar to {@link #match(MolBond, MolBond)} but does not check atoms of bonds.
     *
     * @param queryBond  query bond
     * @param targetBond target bond
     * @return {@code true} if the bond types and the custom matching match.
     */
    public boolean matchWithoutAtoms(MolBond queryBond, MolBond targetBond) {

        // Bond types can be matched in two way:
        // 1. On bitwise purpose by comparing one byte to an other byte.
        // 2. By fast equal check for very specific cases (they are the
        // same chemical bonds) or comparing their type flags.
        if (searchOpts.isBondTypeMatching()) {
            int qBondType = queryBond.getType();
            int tBondType = targetBond.getType();
            if (searchOpts.isExactQueryBondMatching()) {
                if (qBondType != tBondType) {
                    return false;
                }
            } else {
                boolean qChemicalBond = BondTypeClassifier.isChemicalBond(qBondType);
                boolean tChemicalBond = BondTypeClassifier.isChemicalBond(tBondType);
                if (qChemicalBond && tChemicalBond) {
                    if (qBondType != tBondType) {
                        return false;
                    }
                } else {
                    // Mask overlap. Example: query type 5 (SINGLE|DOUBLE = 3) against target type
                    // 2 (DOUBLE = 2) gives 3 & 2 = 2, a match. Against target type 4 (AROMATIC =
                    // 8) it gives 0, no match.
                    if ((queryData.bondRepr[queryMol.indexOf(queryBond)]
                            & targetData.bondRepr[targetMol.indexOf(targetBond)]) == 0) {
                        return false;
                    }
                }
            }
        }
        // The custom bond check runs even when bond type matching is disabled.
        if (customMatcher != null && !customMatcher.match(queryBond, targetBond)) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the given query molecule contains features that might be not representable by
     * atom type comparison or bond type comparison, respectively, if the given search options has
     * any kind of atom/bond type matching.
     */
    public static boolean hasQueryFeatures(Molecule mol, SssSearchOptions searchOpts) {
        // Lists exactly the atom types and bond types whose representation covers more than one
        // element or bond bit. Types matched only exactly are left out.
        if (searchOpts.isAtomTypeMatching() && !searchOpts.isExactQueryAtomMatching()) {
            for (MolAtom atom : mol.getAtomArray()) {
                int atno = atom.getAtno();
                if (atno == 128 || atno == 129
                        || atno == 131 || atno == 132
                        || atno == 136 || atno == 134) {
                    return true;
                }
            }
        }

        if (searchOpts.isBondTypeMatching() && !searchOpts.isExactQueryBondMatching()) {
            for (MolBond bond : mol.getBondArray()) {
                int type = bond.getType();
                if (type == 5 || type == 6
                        || type == 7 || type == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Covers only the fields that match() compares, so atoms equal in every enabled field get
     * equal hashes. Query atoms that match a different atom type through their representation can
     * hash differently. Int overflow wraps.
     */
    public int getHashCode(MolAtom atom) {
        int hashFactor = 691;
        int h = 0;
        if (searchOpts.isAtomTypeMatching()) {
            h *= hashFactor;
            h ^= atom.getAtno();
        }
        if (searchOpts.isChargeMatching()) {
            h *= hashFactor;
            h ^= atom.getCharge();
        }
        if (searchOpts.isIsotopeMatching()) {
            h *= hashFactor;
            h ^= atom.getMassno();
        }
        if (searchOpts.isRadicalMatching()) {
            h *= hashFactor;
            h ^= atom.getRadicalValue().getIntValue();
        }
        if (searchOpts.isAtomMapMatching()) {
            h *= hashFactor;
            h ^= atom.getAtomMap();
        }
        return h;
    }

    public int getHashCode(MolBond bond) {
        // note: state of hydrogen COUNTS are not part of the hash.
        int hashFactor = 691;
        // XOR of the endpoint hashes is symmetric, so the hash does not depend on atom order, just
        // as the bond match accepts either orientation.
        int ah = getHashCode(bond.getAtom1()) ^ getHashCode(bond.getAtom2());
        if (searchOpts.isBondTypeMatching()) {
            int bondHash = bond.getType();
            return (ah * hashFactor) ^ bondHash;
        }
        return ah;
    }
}

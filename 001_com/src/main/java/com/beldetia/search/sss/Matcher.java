package com.beldetia.search.sss;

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

/**
 * A class for comparing molecule components (atoms and bonds) based on the assigned {@link SssSearchOptions}.
 * <p/>
 * Atom comparison takes the following aspects into account:
 * <ul>
 * <li>Atom type, if enabled.
 * <li>Mass number, if enabled.
 * <li>Charge, if enabled.
 * <li>Radical, if enabled.
 * <li>Atom mapping, if enabled.
 * <li>Query properties of the query atoms, if enabled.
 * <li>Reaction roles, if both molecules are reactions.
 * <li>Custom matching, if set.
 * </ul>
 * Bond comparison takes the following aspects into account:
 * <ul>
 * <li>End atoms, comparison based on the enabled atom properties.
 * <li>Bond type, if enabled.
 * <li>Custom matching, if set.
 * </ul>
 *
 * The comparison methods of this class return {@code false} if the target does not match the query based on the
 * properties specified by the {@link SssSearchOptions} used to initialize this matcher instance.
 *
 */
public final class Matcher {

    // Molecules to match:
    private final Molecule query;
    private final Molecule target;
    // Search configuration:
    private final SssSearchOptions options;
    private final CustomMatcher customMatcher;
    // Precalculated molecule data used during the matching process:
    private final MoleculeData queryData;
    private final MoleculeData targetData;
    private final boolean bothReactions;
    private final boolean[] queryPropertyFlags;

    /**
     * Per-molecule lookups indexed by atom or bond index. Each array is null when the options make
     * it unnecessary, so every reader must be gated by the same option check that built it.
     */
    private static final class MoleculeData {

        private static final byte BOND_TYPE_SINGLE = 1;
        private static final byte BOND_TYPE_DOUBLE = 2;
        private static final byte BOND_TYPE_TRIPLE = 4;
        private static final byte BOND_TYPE_AROMATIC = 8;
        private static final byte BOND_TYPE_CONJUGATED = 16;
        private static final byte BOND_TYPE_COORDINATE = 32;
        private static final byte BOND_TYPE_HYDROGEN = 64;
        /**
         * BOND_TYPE_ANY covers only the first four bits, so a type 0 bond shares no bit with the
         * conjugated, coordinate or hydrogen masks and never matches those bonds in the mask
         * comparison.
         */
        private static final byte BOND_TYPE_ANY = BOND_TYPE_SINGLE | BOND_TYPE_DOUBLE | BOND_TYPE_TRIPLE | BOND_TYPE_AROMATIC;

        BitSet[] atomSets;
        byte[] bondMasks;
        byte[] reactionRoles;

        MoleculeData(final Molecule molecule, final SssSearchOptions options, final boolean reactions) {
            // Rejected before any array is built, so no partly initialized data is left behind.
            if (molecule instanceof RgMolecule && ((RgMolecule) molecule).getRgroupCount() > 0) {
                throw new IllegalArgumentException("Markush structures are not supported");
            }
            atomSets = computeAtomRepresentations(molecule, options);
            bondMasks = computeBondRepresentations(molecule, options);
            reactionRoles = computeReactionRoles(molecule, reactions);
        }

        /**
         * Built under exactly the condition that guards the generic branch of matchAtomTypes,
         * which is why that branch can index atomSets without a null check on the array itself.
         */
        static private BitSet[] computeAtomRepresentations(final Molecule molecule, final SssSearchOptions options) {
            if (options.isAtomTypeMatching() && !options.isExactQueryAtomMatching()) {
                // Atom types are taken into account, so special query atoms are represented:
                final BitSet[] sets = new BitSet[molecule.getAtomCount()];
                for (int i = 0; i < sets.length; ++i) {
                    sets[i] = computeAtomRepr(molecule.getAtom(i));
                }
                return sets;
            } else {
                // Either not atom type dependent or exact query atom match is enabled (where no precomputation is
                // necessary).
                return null;
            }
        }

        static private byte[] computeBondRepresentations(final Molecule molecule, final SssSearchOptions options) {
            if (options.isBondTypeMatching() && !options.isExactQueryBondMatching()) {
                // Need to take type properties:
                final byte[] bondReprs = new byte[molecule.getBondCount()];
                for (int i = 0; i < bondReprs.length; ++i) {
                    bondReprs[i] = computeBondRepr(molecule.getBond(i));
                }
                return bondReprs;
            } else {
                // Either not bond type dependent or exact query bond match is enabled (where no precomputation is
                // necessary).
                return null;
            }
        }

        /**
         * A null result marks an atom without a set: chemical atoms, the types excluded below,
         * type 135 and generic symbols the handler does not know. Callers treat null as "compare
         * exactly" or "no match", never as "matches nothing".
         */
        static private BitSet computeAtomRepr(final MolAtom atom) {
            final int atno = atom.getAtno();
            if (AtomTypeClassifier.isChemicalAtom(atno)) {
                return null;
            } else {

                if (atno == 130
                        || atno == 137
                        || atno == 138
                        || atno == 133) {
                    // These atom types get no bit representation:
                    return null;
                }
                // Sized for bits 0 to 109. The ranges below start at 1, so bit 0 is never set by
                // them.
                final BitSet set = new BitSet(109 + 1);
                switch (atno) {
                    case 128:
                        // Only the listed elements:
                        for (final int i : atom.getList()) {
                            set.set(i);
                        }
                        return set;
                    case 129:
                        // All elements except the listed ones:
                        set.set(1, 109 + 1);
                        for (final int i : atom.getList()) {
                            set.clear(i);
                        }
                        return set;
                    case 131:
                    case 132:
                    case 136:
                        // Should be one of the query atoms handled by GenericQueryAtomHandler.
                        final GenericQueryAtom gAtom = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
                        if (gAtom != null) {
                            for (int i = 1; i <= 109; ++i) {
                                set.set(i, gAtom.isRepresentedAtomType(i));
                            }
                            return set;
                        } else {
                            // Unknown symbol, so this atom is omitted during the precalculation:
                            return null;
                        }
                    case 134:
                        // Any element:
                        set.set(1, 109 + 1);
                        return set;
                    case 135:
                        return null;
                    default:
                        throw new IllegalArgumentException("Unsupported atom type: " + atno);
                }
            }
        }

        /**
         * Each type becomes a bit mask, and two bonds share a type when their masks overlap. For
         * example, type 5 gives 1|2 = 3 and type 7 gives 2|8 = 10; 3 & 10 = 2, so they match. Type
         * 1 (mask 1) and type 4 (mask 8) give 0 and do not.
         */
        static private byte computeBondRepr(final MolBond bond) {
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
                    throw new IllegalArgumentException("Unknown bond type: " + bond.getType());
            }
        }

        /**
         * Roles are 1, 2 and 3 for atoms of reactants, agents and products. An atom in none of
         * them keeps 0.
         */
        static private byte[] computeReactionRoles(final Molecule molecule, final boolean reactions) {
            if (reactions) {
                // Both query and target are reactions, so atoms are labeled based on their roles.
                final RxnMolecule rxn = RxnMolecule.getReaction(molecule);
                // Indexed by the reaction's own atom index, which is also what Matcher uses for
                // lookups. If an atom is found in more than one group, the later loop overwrites
                // it, so products win over agents and agents over reactants.
                final byte[] roles = new byte[rxn.getAtomCount()];

                // Reactants:
                for (final Molecule mol : rxn.getReactants()) {
                    final MolAtom[] atoms = mol.getAtomArray();
                    for (int i = 0, n = atoms.length; i < n; ++i) {
                        final MolAtom atom = atoms[i];
                        roles[rxn.indexOf(atom)] = 1;
                    }
                }
                // Agents:
                for (final Molecule mol : rxn.getAgents()) {
                    final MolAtom[] atoms = mol.getAtomArray();
                    for (int i = 0, n = atoms.length; i < n; ++i) {
                        final MolAtom atom = atoms[i];
                        roles[rxn.indexOf(atom)] = 2;
                    }
                }
                // Products:
                for (final Molecule mol : rxn.getProducts()) {
                    final MolAtom[] atoms = mol.getAtomArray();
                    for (int i = 0, n = atoms.length; i < n; ++i) {
                        final MolAtom atom = atoms[i];
                        roles[rxn.indexOf(atom)] = 3;
                    }
                }
                return roles;
            } else {
                // Reaction roles are not compared:
                return null;
            }
        }

    }

    /**
     * Initializes a molecule matcher class based on the specified {@code query} and {@code target} molecules,
     * with the specified {@code options}.
     * Note: The molecules and the {@code options} must not be changed while this class is used. If they change,
     * then this {@link Matcher} instance must be re-initialized to work properly.
     * <p/>
     *
     * @param query   the query molecule, must not be {@code null}
     * @param target  the target molecule, must not be {@code null}
     * @param options the search configuration describing matching properties, must not be {@code null}.
     * @throws IllegalArgumentException if a molecule is a Markush structure with R-groups.
     * @throws NullPointerException     if any of the specified arguments is {@code null}
     * @see #match(beldetia.struc.MolAtom, beldetia.struc.MolAtom) for the actual comparison of the atoms
     * @see #match(beldetia.struc.MolBond, beldetia.struc.MolBond)
     * @see #matchWithoutAtoms(beldetia.struc.MolBond, beldetia.struc.MolBond)
     */
    public Matcher(final Molecule query, final Molecule target, final SssSearchOptions options) {
        // The molecules are kept because the per-atom and per-bond lookups rely on their indexOf.
        // Any atom or bond passed to the match methods must belong to these two molecules.
        this.query = query;
        this.target = target;
        this.options = options;
        if (options.getCustomMatching() != null) {
            // The custom matcher is created once for this query and target pair and reused for
            // every atom and bond comparison.
            customMatcher = options.getCustomMatching().create(query, target);
        } else {
            customMatcher = null;
        }

        // Must be computed before MoleculeData, which uses it to decide whether reaction roles are
        // built. A reaction is compared to a non-reaction without roles.
        bothReactions = query.isReaction() && target.isReaction();
        queryData = new MoleculeData(query, options, bothReactions);
        targetData = new MoleculeData(target, options, bothReactions);
        if (options.isQueryPropertyMatching()) {
            // Query property matching is enabled, so we mark the atoms that have the properties for later use:
            queryPropertyFlags = new boolean[query.getAtomCount()];
            // Atoms without properties are flagged false, so matchQueryProperties can skip all
            // property lookups for them.
            for (int i = 0; i < query.getAtomCount(); ++i) {
                final MolAtom atom = query.getAtom(i);
                if (atom.getQPropNames().length > 0 || atom.getValenceProp() != -1) {
                    queryPropertyFlags[i] = true;
                }
            }
        } else {
            queryPropertyFlags = null;
        }
    }

    public Molecule getQuery() {
        return query;
    }

    public Molecule getTarget() {
        return target;
    }

    /**
     * Returns the search options of this {@code Matcher} instance.
     * <p/>
     *
     * @return the search configuration describing matching properties.
     */
    public SssSearchOptions getSearchOptions() {
        return options;
    }

    /**
     * Returns {@code true} if the specified query and target atoms match, based on the
     * {@link SssSearchOptions} set in the initialization of this {@code Matcher} instance.
     * <p/>
     * Atom comparison takes the following aspects into account:
     * <ul>
     * <li>Atom type, if enabled. Two chemical atoms must have equal atomic numbers (and mass numbers if isotope
     * matching is enabled). A chemical atom matches a query atom if it is among the elements the query atom
     * represents. Two query atoms match if they represent a common element, or else if they are exactly equal.
     * <li>Charge, if enabled.
     * <li>Radical, if enabled.
     * <li>Atom mapping, if enabled.
     * <li>Query properties of the query atom, if enabled: valence, connection count, hydrogen counts.
     * <li>Reaction role, if both molecules are reactions.
     * <li>Custom matching, if set.
     * </ul>
     * <p/>
     *
     * @param query  the atom of the query molecule, must not be {@code null}
     * @param target the atom of the target molecule, must not be {@code null}
     * @return {@code true} if atoms match, {@code false} if they do not match.
     * @throws NullPointerException if any of the parameters is {@code null}
     */
    public boolean match(final MolAtom query, final MolAtom target) {
        // The checks return on the first failure, so the custom matcher only sees pairs that
        // passed every enabled built-in check.
        if (options.isAtomTypeMatching() && !matchAtomTypes(query, target)) {
            return false;
        }
        if (options.isChargeMatching() && query.getCharge() != target.getCharge()) {
            return false;
        }
        if (options.isRadicalMatching() && query.getRadical() != target.getRadical()) {
            return false;
        }
        if (options.isAtomMapMatching() && query.getAtomMap() != target.getAtomMap()) {
            return false;
        }
        if (options.isQueryPropertyMatching() && !matchQueryProperties(query, target)) {
            return false;
        }
        // Atoms must have the same role in the reactions:
        if (bothReactions && !matchReactionRoles(query, target)) {
            return false;
        }
        // Custom matching is checked last:
        if (customMatcher != null && !customMatcher.match(query, target)) {
            return false;
        }
        return true;
    }

    /**
     * Parameters shadow the fields; this.query and this.target are the molecules, used to find the
     * index of the precomputed sets.
     */
    private boolean matchAtomTypes(final MolAtom query, final MolAtom target) {
        if (options.isExactQueryAtomMatching()) {
            if (!matchExactAtoms(query, target)) {
                return false;
            }
        } else {
            final int queryAtno = query.getAtno();
            final int targetAtno = target.getAtno();

            final boolean queryChem = AtomTypeClassifier.isChemicalAtom(queryAtno);
            final boolean targetChem = AtomTypeClassifier.isChemicalAtom(targetAtno);

            if (queryChem && targetChem) {

                if (queryAtno != targetAtno) {
                    return false;
                }
                if (options.isIsotopeMatching() && query.getMassno() != target.getMassno()) {
                    return false;
                }
            } else /* generic atom types */{

                if (queryChem) {
                    // target may be a generic atom:
                    final BitSet bits = targetData.atomSets[this.target.indexOf(target)];
                    if (bits == null || !bits.get(queryAtno)) {
                        return false;
                    }
                } else if (targetChem) {
                    // query may be a generic atom:
                    final BitSet bits = queryData.atomSets[this.query.indexOf(query)];
                    // A query set is tested against the target element. When the query atom has no
                    // set, the pair does not match.
                    if (bits == null || !bits.get(targetAtno)) {
                        return false;
                    }
                } else /* generic query and target */ {
                    final BitSet qr = queryData.atomSets[this.query.indexOf(query)];
                    final BitSet tr = targetData.atomSets[this.target.indexOf(target)];
                    // When both sides have sets, sharing any element is enough; exact comparison
                    // is used only when one side has no set.
                    if (qr != null && tr != null) {
                        // Both atoms are represented, look for common atoms among the two sets:
                        if (!qr.intersects(tr)) {
                            return false;
                        }
                    } else {
                        // At least one atom has no bit representation, so we fall back to the exact atom
                        // features matching:
                        if (!matchExactAtoms(query, target)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Used both when exact query atom matching is enabled and as the fallback for generic atoms
     * that have no set.
     */
    private boolean matchExactAtoms(final MolAtom query, final MolAtom target) {
        final int atno = query.getAtno();
        if (atno != target.getAtno()) {
            return false;
        }

        if (AtomTypeClassifier.isChemicalAtom(atno)) {
            // Exact isotope matching:
            if (options.isIsotopeMatching() && query.getMassno() != target.getMassno()) {
                return false;
            }
        } else {
            // Lists are compared as sets of elements regardless of order. The length check rejects
            // quickly before sorting.
            if (atno == 128 || atno == 129) {
                final int[] qList = query.getList();
                final int[] tList = target.getList();
                if (qList.length != tList.length) {
                    return false;
                }
                Arrays.sort(qList);
                Arrays.sort(tList);
                if (!Arrays.equals(qList, tList)) {
                    return false;
                }
            }
            if (atno == 136 && !Objects.equal(query.getAliasstr(), target.getAliasstr())) {
                return false;
            }
            if (atno == 135 && !Objects.equal(query.getSymbol(), target.getSymbol())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only called when query property matching is enabled, which is when queryPropertyFlags is
     * allocated. A value of -1 means the property is not set and is skipped.
     */
    private boolean matchQueryProperties(final MolAtom query, final MolAtom target) {
        final int queryIndex = this.query.indexOf(query);
        if (queryPropertyFlags[queryIndex]) {
            final int valence = query.getValenceProp();
            if (valence != -1) {
                if (target.getValence() != valence) {
                    return false;
                }
            }
            final int totalCount = query.getQPropAsInt("X");
            if (totalCount != -1) {
                // For example, a target atom with 3 bonds and 1 implicit hydrogen counts as 4.
                if (target.getBondCount() + target.getImplicitHcount() != totalCount) {
                    return false;
                }
            }
            final int totalHCount = query.getQPropAsInt("H");
            if (totalHCount != -1) {
                // Implicit and explicit hydrogens are summed. The "h" property below checks
                // implicit hydrogens alone.
                if (target.getImplicitHcount() + target.getExplicitHcount() != totalHCount) {
                    return false;
                }
            }
            final int totalHydrogen = query.getQPropAsInt("h");
            if (totalHydrogen != -1) {
                if (totalHydrogen != target.getImplicitHcount()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Both arrays exist here because this is only called when bothReactions is true, the same flag
     * that built them.
     */
    private boolean matchReactionRoles(final MolAtom query, final MolAtom target) {
        final byte qr = queryData.reactionRoles[this.query.indexOf(query)];
        final byte tr = targetData.reactionRoles[this.target.indexOf(target)];
        return qr == tr;
    }


    /**
     * Returns {@code true} if the specified {@code queryBond} and the {@code targetBond} do match, which are assumed
     * to be the two bonds of the {@code query} and {@code target} molecules, respectively.
     * <p/>
     * Bond comparison takes the following aspects into account:
     * <ul>
     * <li>End atoms, comparison is based on the enabled atom properties. If the atoms cannot be mapped one-to-one, then
     * reverse mapping is tried as well.
     * <li>Bond type, if enabled. If both bonds are chemical bonds, then bond type must match. Otherwise they must
     * have at least one common bond type, e.g. single or double (-,=) and double or aromatic (=,:) match, but single
     * and aromatic do not.
     * <li>Custom matching, if set.
     * </ul>
     *
     * @param queryBond  the bond of the query molecule
     * @param targetBond the bond of the target molecule
     * @return {@code true} if the given bonds match.
     */
    public boolean match(final MolBond queryBond, final MolBond targetBond) {
        // Bond properties are checked first, before any atom comparison. The reversed end-atom
        // mapping is only tried when the direct mapping fails, so bond direction does not matter.
        if (!matchWithoutAtoms(queryBond, targetBond)) {
            return false;
        }
        // Check query and target atoms:
        return (match(queryBond.getAtom1(), targetBond.getAtom1())
                && match(queryBond.getAtom2(), targetBond.getAtom2()))
                || (match(queryBond.getAtom1(), targetBond.getAtom2())
                && match(queryBond.getAtom2(), targetBond.getAtom1()));
    }

    /**
     * Compares the specified bonds the same way as
     * {@link #match(beldetia.struc.MolBond, beldetia.struc.MolBond)} method does, but without checking
     * the bond atoms.
     *
     * @param queryBond  the bond of the query molecule
     * @param targetBond the bond of the target molecule
     * @return {@code true} if the given bonds match.
     */
    public boolean matchWithoutAtoms(final MolBond queryBond, final MolBond targetBond) {
        // With bond type matching disabled, only the custom matcher can reject a bond pair.
        if (options.isBondTypeMatching()) {
            final int queryType = queryBond.getType();
            final int targetType = targetBond.getType();

            if (options.isExactQueryBondMatching()) {
                if (queryType != targetType) {
                    return false;
                }
            } else {
                final boolean queryChem = BondTypeClassifier.isChemicalBond(queryType);
                final boolean targetChem = BondTypeClassifier.isChemicalBond(targetType);
                if (queryChem && targetChem) {
                    if (queryType != targetType) {
                        return false;
                    }
                } else {
                    // Reached only when bond type matching is on and exact matching is off, the
                    // condition under which bondMasks is built. One chemical bond with one query
                    // bond is also compared here through their masks.
                    final byte qb = queryData.bondMasks[query.indexOf(queryBond)];
                    final byte tb = targetData.bondMasks[target.indexOf(targetBond)];
                    if ((qb & tb) == 0) {
                        // No common bond.
                        return false;
                    }
                }
            }
        }
        // Custom matching is checked last:
        if (customMatcher != null && !customMatcher.match(queryBond, targetBond)) {
            return false;
        }
        return true;
    }


    /**
     * Returns {@code true} if the molecule contains query features, such as query atoms or query bonds, that are
     * relevant for the specified options.
     * Note: atom lists are considered as query features.
     *
     * @param molecule the molecule to check
     * @param options  the search configuration
     * @return {@code true} when molecule needs query atom / bond comparison.
     */
    public static boolean hasQueryFeatures(final Molecule molecule, final SssSearchOptions options) {
        // The gates mirror the ones that build the atom sets and bond masks. The atom types listed
        // are the ones computeAtomRepr can build a set for, and the bond types are those whose
        // mask has more than one bit.
        if (options.isAtomTypeMatching() && !options.isExactQueryAtomMatching()) {
            for (final MolAtom atom : molecule.getAtomArray()) {
                final int atno = atom.getAtno();
                if (atno == 128 || atno == 129 || atno == 131 || atno == 132 || atno == 136 || atno == 134) {
                    return true;
                }
            }
        }
        if (options.isBondTypeMatching() && !options.isExactQueryBondMatching()) {
            for (final MolBond bond : molecule.getBondArray()) {
                final int type = bond.getType();
                if (type == 5 || type == 6 || type == 7 || type == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the hash code of the specified atom, which is based only on the {@link SssSearchOptions} of this
     * {@code Matcher} instance. Hence the atom identity is completely neglected.
     * <p/>
     *
     * @param atom to calculate the hash value, must not be {@code null}.
     * @return the hash code of the atom field.
     */
    public int getHashCode(final MolAtom atom) {
        // Only the options-enabled fields are mixed in, in a fixed order. For example, with only
        // atom type and charge matching, an atom with number 6 and charge 0 gives (6 * 691) ^ 0 =
        // 4146. Integer hash codes equal the value.
        final int prime = 691;
        int hash = 0;
        if (options.isAtomTypeMatching()) {
            hash = (hash * prime) ^ Integer.valueOf(atom.getAtno()).hashCode();
        }
        if (options.isChargeMatching()) {
            hash = (hash * prime) ^ Integer.valueOf(atom.getCharge()).hashCode();
        }
        if (options.isIsotopeMatching()) {
            hash = (hash * prime) ^ Integer.valueOf(atom.getMassno()).hashCode();
        }
        if (options.isRadicalMatching()) {
            hash = (hash * prime) ^ Integer.valueOf(atom.getRadical()).hashCode();
        }
        if (options.isAtomMapMatching()) {
            hash = (hash * prime) ^ Integer.valueOf(atom.getAtomMap()).hashCode();
        }
        return hash;
    }

    /**
     * Returns the hash code of the specified bond, which is based only on the {@link SssSearchOptions} of this
     * {@code Matcher} instance. Hence the bond identity is completely neglected.
     * <p/>
     *
     * @param bond to calculate the hash value, must not be {@code null}.
     * @return the hash code of the bond field.
     */
    public int getHashCode(final MolBond bond) {
        final int prime = 691;
        // XOR of the end atoms is order-independent, so a bond hashes the same whichever end is
        // atom 1, in line with the reversed mapping tried in match.
        int hash = getHashCode(bond.getAtom1()) ^ getHashCode(bond.getAtom2());
        if (options.isBondTypeMatching()) {
            hash = (hash * prime) ^ Integer.valueOf(bond.getType()).hashCode();
        }
        return hash;
    }

}

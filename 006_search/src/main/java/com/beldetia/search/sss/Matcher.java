/*
 * Decides whether one query atom or bond may be mapped onto one target atom or bond during
 * substructure search, according to SssSearchOptions. The constructor builds a MoleculeData for
 * both molecules: element bit sets for fuzzy atom types, bit masks for fuzzy bond types and
 * per-atom reaction roles. The match methods can then test membership or overlap by atom or bond
 * index instead of deriving it again. Atom matching runs the enabled checks in a fixed order and
 * ends with the optional CustomMatcher, while bond matching checks the bond itself and then both
 * atom orientations. The getHashCode methods fold the same compared properties into integers.
 */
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
 * The class is only used inside the search routines.
 */
public final class Matcher {

    /**
     * Per-molecule data built once in the Matcher constructor with the same options for query and
     * target, so arrays from both sides can be indexed and compared in the same way.
     */
    private static final class MoleculeData {

        /**
         * Each plain bond type owns one bit, so a query bond type allowing several types is the OR
         * of their bits, and two bonds can match exactly when their masks share at least one bit.
         */
        private static final byte BOND_TYPE_SINGLE = 1; // bits: 0001
        private static final byte BOND_TYPE_DOUBLE = 2; // bits: 0010
        private static final byte BOND_TYPE_TRIPLE = 4; // bits: 0100
        private static final byte BOND_TYPE_AROMATIC = 8; // bits: 1000

        private static final byte BOND_TYPE_CONJUGATED = 16; // bits: 00010000
        private static final byte BOND_TYPE_COORDINATE = 32; // bits: 00100000
        private static final byte BOND_TYPE_HYDROGEN = 64; // bits: 01000000

        /**
         * Covers only the four low bits, so bond type 0 overlaps single, double, triple and
         * aromatic but not the conjugated, coordinate or hydrogen bits.
         */
        private static final byte BOND_TYPE_ANY = 15; // bits: 1111

        /**
         * Null unless atom-type matching is on and not exact, which is the only case in which
         * matchAtomTypes reads it; individual entries are null for chemical atoms and for the
         * types left to direct comparison.
         */
        BitSet[] atomRepr;
        /**
         * Indexed by bond index; null under the same conditions as atomRepr but for bond-type
         * options, matching the only branch of matchWithoutAtoms that reads it.
         */
        byte[] bondRepr;
        /**
         * Null unless both molecules are reactions; indexed by the reaction's atom index.
         */
        byte[] atomReactionRole;

        MoleculeData(final Molecule mol, final SssSearchOptions opts, boolean reactionMatching) {
            // Rejects any structure carrying R-groups before any array is built, so constructing a
            // Matcher on either molecule fails with IllegalArgumentException.
            if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
                throw new IllegalArgumentException("Markush structures are not supported");
            }
            atomRepr = computeAtomRepresentations(mol, opts);
            bondRepr = computeBondRepresentations(mol, opts);
            atomReactionRole = computeReactionRoles(mol, reactionMatching);
        }

        private static BitSet[] computeAtomRepresentations(final Molecule mol, final SssSearchOptions opts) {
            BitSet[] result = null;
            // Skipped in exact mode because matchExactAtomTypes compares atom numbers and
            // attributes directly and never reads the bit sets.
            if (opts.isAtomTypeMatching() && !opts.isExactQueryAtomMatching()) {
                result = new BitSet[mol.getAtomCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = computeAtomRepr(mol.getAtom(i));
                }
            }
            return result;
        }

        private static byte[] computeBondRepresentations(final Molecule mol, final SssSearchOptions opts) {
            byte[] result = null;
            if (opts.isBondTypeMatching() && !opts.isExactQueryBondMatching()) {
                result = new byte[mol.getBondCount()];
                for (int j = 0; j < result.length; j++) {
                    result[j] = computeBondRepr(mol.getBond(j));
                }
            }
            return result;
        }

        /**
         *
         * @param atom the atom to represent
         * @return {@code BitSet} encoding atom representation (where element symbols and control codes are represented
         * by bits with the same index to allow easy intersections).
         */
        private static BitSet computeAtomRepr(final MolAtom atom) {
            final int atno = atom.getAtno();
            if (AtomTypeClassifier.isChemicalAtom(atno)) {
                return null; // chemical atoms are handled using direct comparisons
            }
            // A null result sends these types down the direct-comparison path in matchAtomTypes
            // when both atoms are pseudo-atoms; against a chemical atom a null set means no match.
            if (atno == 130 || atno == 137 || atno == 138 || atno == 133) {
                return null; // complicated, handled using direct comparisons
            }
            BitSet result = new BitSet(110); // indices 1..109 are used for representing elements
            switch (atno) {
                case 128: // elements in the list
                    // Bits are set at the element numbers from the atom's list; for example a list
                    // of 7 and 8 gives a set that accepts a chemical nitrogen or oxygen and
                    // nothing else.
                    for (int z : atom.getList()) {
                        result.set(z);
                    }
                    return result;
                case 129: // all elements except for elements in the list
                    // Starts from every element 1..109 and clears the listed ones, so a list
                    // holding 6 accepts every element except carbon.
                    for (int z = 1; z <= 109; ++z) {
                        result.set(z);
                    }
                    for (int z : atom.getList()) {
                        result.set(z, false);
                    }
                    return result;
                case 131:
                case 132:
                case 136: // generic query atoms resolved by their symbol
                    GenericQueryAtom qa = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
                    // When the symbol does not resolve, the switch breaks and the method returns
                    // null, so the atom falls back to direct comparison.
                    if (qa != null) {
                        for (int z = 1; z <= 109; ++z) {
                            result.set(z, qa.isRepresentedAtomType(z));
                        }
                        return result;
                    }
                    break;
                case 134: // all elements
                    for (int z = 1; z <= 109; ++z) {
                        result.set(z);
                    }
                    return result;
                case 135: // handled using direct comparisons
                    return null;
                default:
                    // Any atom number not handled above stops construction of the Matcher rather
                    // than being matched loosely.
                    throw new IllegalArgumentException("Unsupported atom type: " + atno);
            }
            return null;
        }

        private static byte computeBondRepr(final MolBond bond) {
            switch (bond.getType()) {
                case 0: return BOND_TYPE_ANY;
                case 1: return BOND_TYPE_SINGLE;
                case 2: return BOND_TYPE_DOUBLE;
                case 3: return BOND_TYPE_TRIPLE;
                case 4: return BOND_TYPE_AROMATIC;
                // Combined types are ORed masks: type 5 gives 0011, which overlaps a target single
                // (0001) or double (0010) bond but not an aromatic one (1000).
                case 5: return BOND_TYPE_SINGLE | BOND_TYPE_DOUBLE;
                case 6: return BOND_TYPE_SINGLE | BOND_TYPE_AROMATIC;
                case 7: return BOND_TYPE_DOUBLE | BOND_TYPE_AROMATIC;
                case 8: return BOND_TYPE_CONJUGATED;
                case 9: return BOND_TYPE_COORDINATE;
                case 10: return BOND_TYPE_HYDROGEN;
                // Unknown bond types raise an exception while the constructor runs, before any
                // matching starts.
                default: throw new IllegalArgumentException("Unknown bond type: " + bond.getType());
            }
        }

        private static byte[] computeReactionRoles(final Molecule mol, final boolean reactionMatching) {
            if (!reactionMatching) {
                return null;
            }
            // Atoms in no reactant, agent or product keep role 0, so such atoms only match each
            // other in matchReactionRoles.
            final RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
            // role codes: 1 = reactant, 2 = agent, 3 = product
            final byte[] result = new byte[rxnMol.getAtomCount()];
            for (final Molecule m : rxnMol.getReactants()) {
                for (final MolAtom atom : m.getAtomArray()) {
                    result[rxnMol.indexOf(atom)] = 1;
                }
            }
            for (final Molecule m : rxnMol.getAgents()) {
                for (final MolAtom atom : m.getAtomArray()) {
                    result[rxnMol.indexOf(atom)] = 2;
                }
            }
            for (final Molecule m : rxnMol.getProducts()) {
                for (final MolAtom atom : m.getAtomArray()) {
                    result[rxnMol.indexOf(atom)] = 3;
                }
            }
            return result;
        }
    }

    private final Molecule queryMol;
    private final Molecule targetMol;
    private final SssSearchOptions searchOpts;
    /**
     * Created once per Matcher, so one CustomMatcher instance serves every atom and bond
     * comparison of this query and target pair.
     */
    private final CustomMatcher customMatcher;

    private final MoleculeData queryData;
    private final MoleculeData targetData;

    private final boolean reactionMatching;

    /**
     * Null when query property matching is off; otherwise true for query atoms carrying any query
     * property name or a valence property, and only those atoms get checked in
     * matchQueryProperties.
     */
    private final boolean[] queryAtomHasQProp;

    /**
     * Default creator.
     */
    public Matcher(final Molecule queryMol, final Molecule targetMol, final SssSearchOptions searchOpts) {
        this.queryMol = queryMol;
        this.targetMol = targetMol;
        this.searchOpts = searchOpts;
        if (searchOpts.getCustomMatching() != null) {
            // The factory is called once here with both molecules, and the options object is asked
            // for it twice.
            this.customMatcher = searchOpts.getCustomMatching().create(queryMol, targetMol);
        } else {
            this.customMatcher = null;
        }
        // "if both the query and the target is a reaction" logic
        this.reactionMatching = queryMol.isReaction() && targetMol.isReaction();

        // Both sides must be built with the same reactionMatching flag, because matchReactionRoles
        // reads role arrays from both and they are null when the flag is false.
        this.queryData = new MoleculeData(queryMol, searchOpts, reactionMatching);
        this.targetData = new MoleculeData(targetMol, searchOpts, reactionMatching);

        if (searchOpts.isQueryPropertyMatching()) {
            this.queryAtomHasQProp = new boolean[queryMol.getAtomCount()];
            for (int i = 0; i < queryMol.getAtomCount(); i++) {
                MolAtom qAtom = queryMol.getAtom(i);
                // A valence property of -1 means none is set.
                if (qAtom.getQPropNames().length > 0 || qAtom.getValenceProp() != -1) {
                    queryAtomHasQProp[i] = true;
                }
                // Runs for every query atom, so an unsupported query string or property name makes
                // the constructor throw instead of being ignored during matching.
                checkUnsupportedQueryProps(qAtom);
            }
        } else {
            this.queryAtomHasQProp = null;
        }
    }

    private void checkUnsupportedQueryProps(MolAtom qAtom) {
        if (qAtom.getQueryString() != null) {
            throw new IllegalArgumentException("Unsupported query string: " + qAtom.getQueryString() + ".");
        }

        // These names are the only ones accepted; any other name on a query atom makes the
        // constructor throw.
        List<String> acceptedQProps = Arrays.asList("v", "X", "H", "h", "a", "A");

        for (String qPropName : qAtom.getQPropNames()) {
            if (!acceptedQProps.contains(qPropName)) {
                throw new IllegalArgumentException("Unsupported query property: '" + qPropName + "'.");
            }
        }
    }

    /**
     * Gets the compound with query structure (as given to the constructor).
     */
    public Molecule getQuery() {
        return queryMol;
    }

    /**
     * Gets the compound with target structure (passed to the constructor).
     */
    public Molecule getTarget() {
        return targetMol;
    }

    /**
     * Gets the search option (as given to the constructor).
     */
    public SssSearchOptions getSearchOptions() {
        return searchOpts;
    }

    /**
     *
     * Match atom properties.
     *
     * @param queryAtom Query atom
     * @param targetAtom Target atom
     */
    public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
        /* atom type matching */ 
        if (searchOpts.isAtomTypeMatching() && !matchAtomTypes(queryAtom, targetAtom)) {
            return false;
        }
         /* charge matching */
        if (searchOpts.isChargeMatching() && queryAtom.getCharge() != targetAtom.getCharge()) {
            return false;
        }
        /* radical matching */
        if (searchOpts.isRadicalMatching() && queryAtom.getRadicalValue() != targetAtom.getRadicalValue()) {
            return false;
        }
        /* atom mapping matching */
        if (searchOpts.isAtomMapMatching() && queryAtom.getAtomMap() != targetAtom.getAtomMap()) {
            return false;
        }
        /* query property matching */
        if (searchOpts.isQueryPropertyMatching() && !matchQueryProperties(queryAtom, targetAtom)) {
            return false;
        }
        /* atom property matching */
        if (searchOpts.isAtomPropertyMatching() && !matchAtomProperties(queryAtom, targetAtom)) {
            return false;
        }
        /* reaction role matching */
        if (reactionMatching && !matchReactionRoles(queryAtom, targetAtom)) {
            return false;
        }

        /* custom matching */
        if (customMatcher != null && !customMatcher.match(queryAtom, targetAtom)) {
            return false;
        }

        return true; // nothing else to check and atoms have everything in common
    }

    /**
     * Handles four cases: both atoms chemical compare atom numbers and, if enabled, mass numbers;
     * one chemical atom is tested for membership in the other's bit set; two pseudo-atoms are
     * intersected, or compared exactly when either set is null.
     */
    private boolean matchAtomTypes(MolAtom queryAtom, MolAtom targetAtom) {
        if (searchOpts.isExactQueryAtomMatching()) {
            if (!matchExactAtomTypes(queryAtom, targetAtom)) {
                return false;
            }
        } else {
            final int qAtno = queryAtom.getAtno();
            final int tAtno = targetAtom.getAtno();
            final boolean qChemicalAtom = AtomTypeClassifier.isChemicalAtom(qAtno);
            final boolean tChemicalAtom = AtomTypeClassifier.isChemicalAtom(tAtno);
            if (qChemicalAtom && tChemicalAtom) { /* optimized comparison for simple chemical elements */
                if (qAtno != tAtno) {
                    return false;
                }
                if (searchOpts.isIsotopeMatching() && queryAtom.getMassno() != targetAtom.getMassno()) {
                    return false;
                }
            } else if (qChemicalAtom) {
                /* check for membership */
                BitSet tRepr = targetData.atomRepr[targetMol.indexOf(targetAtom)];
                if (tRepr == null || !tRepr.get(qAtno)) {
                    return false;
                }
            } else if (tChemicalAtom) {
                /* check for membership */
                BitSet qRepr = queryData.atomRepr[queryMol.indexOf(queryAtom)];
                if (qRepr == null || !qRepr.get(tAtno)) {
                    return false;
                }
            } else { /* both are pseudo-atoms */
                BitSet qRepr = queryData.atomRepr[queryMol.indexOf(queryAtom)];
                BitSet tRepr = targetData.atomRepr[targetMol.indexOf(targetAtom)];
                // Null sets come from the types computeAtomRepr leaves to direct comparison, so
                // both atoms must then have equal atom numbers and equal type-specific attributes.
                if (qRepr == null || tRepr == null) { // complicated case handled by direct testing
                    if (!matchExactAtomTypes(queryAtom, targetAtom)) {
                        return false;
                    }
                } else if (!qRepr.intersects(tRepr)) { // trivial intersection check
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires identical atom numbers, then compares the attribute that makes each type specific:
     * mass number for chemical atoms when isotope matching is on, list, alias string, symbol,
     * R-group number or attachment point order for the pseudo-atom types tested here.
     */
    private boolean matchExactAtomTypes(MolAtom queryAtom, MolAtom targetAtom) {
        final int qAtno = queryAtom.getAtno();
        final int tAtno = targetAtom.getAtno();
        if (qAtno != tAtno) {
            return false;
        }
        if (AtomTypeClassifier.isChemicalAtom(qAtno)) {
            if (searchOpts.isIsotopeMatching() && queryAtom.getMassno() != targetAtom.getMassno()) {
                return false;
            }
        } else {
            if ((qAtno == 128 || qAtno == 129)
                    && !ArrayTools.compareArrays(queryAtom.getList(), targetAtom.getList())) {
                return false;
            }
            if (qAtno == 136 && !Objects.equal(queryAtom.getAliasstr(), targetAtom.getAliasstr())) {
                return false;
            }
            if (qAtno == 135 && !Objects.equal(queryAtom.getSymbol(), targetAtom.getSymbol())) {
                return false;
            }
            if (qAtno == 134 && queryAtom.getRgroup() != targetAtom.getRgroup()) {
                return false;
            }
            if (qAtno == 138 && queryAtom.getRgroupAttachmentPointOrder() != targetAtom.getRgroupAttachmentPointOrder()) {
                return false;
            }
        }
        return true;
    }

    private boolean matchQueryProperties(MolAtom queryAtom, MolAtom targetAtom) {
        // Safe to index because this method is only called when query property matching is on,
        // which is when the constructor filled queryAtomHasQProp.
        int qi = queryMol.indexOf(queryAtom);
        if (queryAtomHasQProp[qi]) {
            final int valenceProp = queryAtom.getValenceProp();
            if (valenceProp != -1) {
                if (targetAtom.getValence() != valenceProp) {
                    return false;
                }
            }

            // A property value of -1 means the property is absent and the check is skipped; the
            // connection count here is bonds plus implicit hydrogens on the target.
            final int connProp = queryAtom.getQPropAsInt("X");
            if (connProp != -1) {
                if (targetAtom.getBondCount() + targetAtom.getImplicitHcount() != connProp) {
                    return false;
                }
            }

            final int totalHProp = queryAtom.getQPropAsInt("H");
            if (totalHProp != -1) {

                // Total hydrogens count both implicit and explicit hydrogens of the target atom.
                if (targetAtom.getImplicitHcount() + targetAtom.getExplicitHcount() != totalHProp) {
                    return false;
                }
            }

            final int implHProp = queryAtom.getQPropAsInt("h");
            if (implHProp != -1) {
                if (targetAtom.getImplicitHcount() != implHProp) {
                    return false;
                }
            }

            final int aromProp = queryAtom.getQueryAromaticity();
            // Only the values 1 and 2 constrain the target; any other value leaves aromaticity
            // unchecked.
            if (aromProp == 1 || aromProp == 2) {
                if (getAromaticity(targetAtom) != aromProp) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns 1 if the atom has an aromatic bond, 2 otherwise.
     */
    private static int getAromaticity(MolAtom atom) {
        // An atom counts as aromatic as soon as one of its bonds has type 4, the type mapped to
        // the aromatic bit above; an atom with no bonds returns 2.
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
        // Two atoms without properties match at once; otherwise count, key set and every value
        // must be equal, with values compared by Objects.equal so two null values count as equal.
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
        // Both arrays exist here because this method is only called when reactionMatching is true.
        byte queryRole = queryData.atomReactionRole[queryMol.indexOf(queryAtom)];
        byte targetRole = targetData.atomReactionRole[targetMol.indexOf(targetAtom)];
        return queryRole == targetRole;
    }

    /**
     *
     * Match bond properties.
     *
     * @param queryBond Query bond
     * @param targetBond Target bond
     */
    public boolean match(MolBond queryBond, MolBond targetBond) {

        // Bond-level checks, including the custom bond check, run before any atom comparison, so
        // atoms are compared only for bonds that already agree.
        if (!matchWithoutAtoms(queryBond, targetBond)) {
            return false;
        }

        // Match atoms in direct order or switched order
        return match(queryBond.getAtom1(), targetBond.getAtom1()) && match(queryBond.getAtom2(), targetBond.getAtom2())
                || match(queryBond.getAtom1(), targetBond.getAtom2()) && match(queryBond.getAtom2(), targetBond.getAtom1());
    }

    /**
     * Compares only bond type and the custom bond check; callers that match end atoms separately
     * can use it alone.
     */
    public boolean matchWithoutAtoms(MolBond queryBond, MolBond targetBond) {
        if (searchOpts.isBondTypeMatching()) {
            /* bond type matching */
            final int qBondType = queryBond.getType();
            final int tBondType = targetBond.getType();
            if (searchOpts.isExactQueryBondMatching()) {
                if (qBondType != tBondType) {
                    return false;
                }
            } else {
                final boolean qChemicalBond = BondTypeClassifier.isChemicalBond(qBondType);
                final boolean tChemicalBond = BondTypeClassifier.isChemicalBond(tBondType);
                if (qChemicalBond && tChemicalBond) { /* optimization for simple chemical bonds */
                    if (qBondType != tBondType) {
                        return false;
                    }
                } else {
                    byte qBondRepr = queryData.bondRepr[queryMol.indexOf(queryBond)];
                    byte tBondRepr = targetData.bondRepr[targetMol.indexOf(targetBond)];
                    // Example: a query type 6 bond (1001) against a target aromatic bond (1000)
                    // shares bit 1000 and matches, while a type 5 bond (0011) does not.
                    if ((qBondRepr & tBondRepr) == 0) {
                        return false;
                    }
                }
            }
        }

        /* custom matching */
        if (customMatcher != null && !customMatcher.match(queryBond, targetBond)) {
            return false;
        }

        return true;
    }

    /**
     * Reports true only for the atom and bond types that computeAtomRepr and computeBondRepr turn
     * into multi-member sets, and only when the matching options would compare them loosely rather
     * than exactly.
     */
    public static boolean hasQueryFeatures(final Molecule mol, final SssSearchOptions searchOpts) {
        if (searchOpts.isAtomTypeMatching() && !searchOpts.isExactQueryAtomMatching()) {
            for (final MolAtom atom : mol.getAtomArray()) {
                final int atno = atom.getAtno();
                if (atno == 128 || atno == 129 || atno == 131 || atno == 132 || atno == 136
                        || atno == 134) {
                    return true;
                }
            }
        }
        if (searchOpts.isBondTypeMatching() && !searchOpts.isExactQueryBondMatching()) {
            for (final MolBond bond : mol.getBondArray()) {
                final int type = bond.getType();
                // These four bond types are the ones mapped to more than one bit.
                if (type == 5 || type == 6 || type == 7 || type == 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Each enabled property is folded in as h times 691 XOR the value, with int overflow wrapping;
     * with only atom-type matching a carbon gives 0 * 691 ^ 6 = 6, and adding charge -1 gives 4146
     * ^ -1 = -4147.
     */
    public int getHashCode(MolAtom atom) {
        final int hashFactor = 691;

        int h = 0;
        if(searchOpts.isAtomTypeMatching()) {
            h = h * hashFactor ^ atom.getAtno();
        }
        if(searchOpts.isChargeMatching()) {
            h = h * hashFactor ^ atom.getCharge();
        }
        if(searchOpts.isIsotopeMatching()) {
            h = h * hashFactor ^ atom.getMassno();
        }
        if(searchOpts.isRadicalMatching()) {
            h = h * hashFactor ^ atom.getRadicalValue().getIntValue();
        }
        if(searchOpts.isAtomMapMatching()) {
            h = h * hashFactor ^ atom.getAtomMap();
        }
        return h;
    }
    
    public int getHashCode(MolBond bond) {
        final int hashFactor = 691;

        // XOR of the two atom hashes does not depend on atom order, in line with match trying both
        // orientations; two atoms with equal hashes give 0.
        int ah = getHashCode(bond.getAtom1()) ^ getHashCode(bond.getAtom2());
        
        if(searchOpts.isBondTypeMatching()) {
            int bondHash = bond.getType();
            // Example with atom-type matching only: a bond between atoms 6 and 8 has ah = 6 ^ 8 =
            // 14, and bond type 2 gives 14 * 691 ^ 2 = 9674 ^ 2 = 9672.
            return ah * hashFactor ^ bondHash;
        }
        return ah;
    }
}

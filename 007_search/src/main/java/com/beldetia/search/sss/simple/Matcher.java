package com.beldetia.search.sss.simple;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.BondTypeClassifier;
import com.beldetia.search.util.GenericQueryAtomHandler;

import com.beldetia.search.mcs.McsSearchOptions;

/**
 * This class can be used to check if a query atom/bond can be mapped
 * to a target atom/bond based on their atomic/bond type and their
 * properties related to matching. This class should only be used
 * if Search and MCS classes are not really flexible.
 * <p>
 * Neither the query molecule nor the target molecule should be changed
 * while this class is used.
 */
public final class Matcher {

    private final SssSearchOptions searchOpts;
    private final Molecule queryMol;
    private final Molecule targetMol;
    private final boolean[] queryAtomHasQProp;
    private final boolean isReactionMatcher;
    private final byte[] queryAtomReactionRole;
    private final byte[] targetAtomReactionRole;
    private final BondTypeClassifier bondClassifier = new BondTypeClassifier(true);
    

    /**
     * Creates a {@code Matcher} using the provided molecules and 
     * {@link SssSearchOptions}.
     * <p>
     * In case of query atom/bond types at least one of the input 
     * molecules should not contain any of these features. 
     * 
     * @param query The molecule to be used as query.
     * @param target The molecule to be used as target.
     * @param opts the {@code SssSearchOptions} used to match atoms/bonds.
     * 
     * @throws IllegalArgumentException query atom or bond type is found
     *          in more than one of the input molecules, or a molecule
     *          contains unsupported features.
     */
    public Matcher(Molecule query, Molecule target, SssSearchOptions opts) {
        // Both molecules are validated before the query-feature test, so an unsupported feature is
        // reported as such and not as a query-feature conflict.
        checkMol(query);
        checkMol(target);
        // Only one side may hold query atoms or bonds under the given options. match() relies on
        // this and throws if it meets a query feature on both sides.
        if (hasQueryFeatures(query, opts) && hasQueryFeatures(target, opts)) {
            throw new IllegalArgumentException("" +
                "Only one of the input molecules can contain query features, " +
                "unless atom/bond type matching is set to false or " +
                "exact query atom/bond matching is set to true");
        }
        
        queryMol = query;
        targetMol = target;
        searchOpts = opts;
        
        // This array exists only when query property matching was set at construction. match()
        // reads it only under the same option.
        if (searchOpts.isQueryPropertyMatching()) {            
            queryAtomHasQProp = new boolean[queryMol.getAtomCount()];
            for (int i = 0; i < queryMol.getAtomCount(); ++i) {                
                MolAtom qAtom = queryMol.getAtom(i);
                // An atom needs the per-atom property checks in match() if it has any named query
                // property or a valence property other than -1.
                if (qAtom.getQPropNames().length > 0 || qAtom.getValenceProp()!= -1) {
                    queryAtomHasQProp[i] = true;
                }
            }
        } else {
            queryAtomHasQProp = null;
        }
        
        // Reaction roles are compared only when both molecules are reactions. If either one is
        // not, roles are ignored.
        isReactionMatcher = queryMol.isReaction() && targetMol.isReaction();
        if (isReactionMatcher) {
            queryAtomReactionRole  = computeReactionRoles(RxnMolecule.getReaction(queryMol));
            targetAtomReactionRole = computeReactionRoles(RxnMolecule.getReaction(targetMol));
        } else {
            queryAtomReactionRole  = null;
            targetAtomReactionRole = null;
        }     
    }

    
    /**
     * Creates a {@code Matcher} using the provided molecules and 
     * {@link McsSearchOptions}. The {@link SssSearchOptions} used by this 
     * constructor is the implied search option of the McsSearchOptions.
     * 
     * @param query The molecule to be used as query.
     * @param target The molecule to be used as target.
     * @param opts the {@code McsSearchOptions} used to match atoms/bonds.
     * 
     * @throws IllegalArgumentException query atom or bond type is found
     *          in more than one of the input molecules, or a molecule
     *          contains unsupported features.
     */
    public Matcher(Molecule query, Molecule target, McsSearchOptions opts) {
        // The converted options are the ones this object keeps and returns from
        // getSearchOptions().
        this(query, target, new SssSearchOptions.Builder(opts).build());
    }
    
    
    // Role of each atom: 1 = reactant, 2 = agent, 3 = product
    private static byte[] computeReactionRoles(RxnMolecule rxnMol) {
        // Atoms in none of the three lists keep role 0. Agents overwrite reactants and products
        // overwrite both, so the last list an atom appears in decides its role.
        byte [] result = new byte[rxnMol.getAtomCount()];
        for (Molecule mol: rxnMol.getReactants()) {
            for (MolAtom atom: mol.getAtomArray()) {
                result[rxnMol.indexOf(atom)] = 1;
            }
        }
        for (Molecule mol: rxnMol.getAgents()) {
            for (MolAtom atom: mol.getAtomArray()) {
                result[rxnMol.indexOf(atom)] = 2;
            }
        }
        for (Molecule mol: rxnMol.getProducts()) {
            for (MolAtom atom: mol.getAtomArray()) {
                result[rxnMol.indexOf(atom)] = 3;
            }
        }
        
        return result;
    }

    
    /**
     * Returns the query molecule provided during the construction of
     * this object. This query molecule should contain only the 
     * atom/bond types described by {@link #checkMol(beldetia.struc.Molecule) }.
     */
    public Molecule getQuery() {
        return queryMol;
    }

    
    /**
     * Returns the target molecule provided during the construction of
     * this object. This target molecule should contain only the 
     * atom/bond types described by {@link #checkMol(beldetia.struc.Molecule) }.
     */
    public Molecule getTarget() {
        return targetMol;
    }

    
    /** Returns the {@link SssSearchOptions} used by this object. */
    public SssSearchOptions getSearchOptions() {
        return searchOpts;
    }

    
    /**
     * Returns {@code true} if the queryAtom and targetAtom are equivalent
     * considering their atomic type and the {@link SssSearchOptions} specified
     * in the constructor.
     * 
     * @param queryAtom Atom in the query molecule.
     * @param targetAtom Atom in the target molecule.
     * @return {@code true} if the queryAtom and targetAtom are equivalent.
     */
    public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
        // The type checks below only return false or throw. When atom type matching is off, no
        // atom number is compared at all.
        if (searchOpts.isAtomTypeMatching()) {
            int qAtno = queryAtom.getAtno();
            int tAtno = targetAtom.getAtno();

            if (searchOpts.isExactQueryAtomMatching()) {
                if (qAtno != tAtno) {
                    return false;
                }
                // In exact mode two atoms with number 136 also need equal alias strings.
                if (  qAtno == 136
                        && tAtno == 136
                        && !queryAtom.getAliasstr().equals(targetAtom.getAliasstr())) {
                    return false;
                }
            } else {
                boolean qChemicalAtom = AtomTypeClassifier.isChemicalAtom(qAtno);
                boolean tChemicalAtom = AtomTypeClassifier.isChemicalAtom(tAtno);
                // Two chemical atoms must have the same atom number. With isotope matching on,
                // their mass numbers must also be equal.
                if (qChemicalAtom && tChemicalAtom) {
                    if (qAtno != tAtno) {
                        return false;
                    }
                    if (searchOpts.isIsotopeMatching() && (queryAtom.getMassno() != targetAtom.getMassno())) {
                        return false;
                    }
                } else if (!qChemicalAtom && tChemicalAtom) {
                    // The non-chemical side must not be one of the special numbers from
                    // isNonQuerySpecialAtom. After that only a definite FALSE from the classifier
                    // rejects the pair; any other answer accepts it.
                    if (isNonQuerySpecialAtom(qAtno)) {
                        return false;
                    }
                    if (AtomTypeClassifier.isSpecifiedAtom(queryAtom, tAtno) == TernaryBoolean.FALSE) {
                        return false;
                    }
                } else if (qChemicalAtom && !tChemicalAtom) {
                    if (isNonQuerySpecialAtom(tAtno)) {
                        return false;
                    }
                    if (AtomTypeClassifier.isSpecifiedAtom(targetAtom, qAtno) == TernaryBoolean.FALSE) {
                        return false;
                    }
                } else {
                    // When neither atom is chemical, at least one must be a special non-query
                    // atom. Otherwise both molecules carry query atoms, which this class does not
                    // support.
                    if (!isNonQuerySpecialAtom(qAtno) && !isNonQuerySpecialAtom(tAtno)) {
                        throw new IllegalArgumentException("" +
                                "Query atoms are supported only in one of the molecules, " +
                                "unless atom type matching search option is set to false or " +
                                "exact query atom matching search option is set to true.");
                    }
                    if (qAtno != tAtno) {
                         return false;
                    }
                }
            }
        }
        if (searchOpts.isChargeMatching()) {
            if (queryAtom.getCharge() != targetAtom.getCharge()) {
                return false;
            }
        }

        if (searchOpts.isRadicalMatching()) {
            if (queryAtom.getRadical() != targetAtom.getRadical()) {
                return false;
            }
        }

        if (searchOpts.isAtomMapMatching()) {
            if (queryAtom.getAtomMap() != targetAtom.getAtomMap()) {
                return false;
            }
        }
        
        if (   searchOpts.isQueryPropertyMatching()){
            // queryAtom must belong to the query molecule, because its index selects the flag
            // computed in the constructor.
            int qi = queryMol.indexOf(queryAtom);
            if (queryAtomHasQProp[qi]) {                
                int value;
                // v
                value = queryAtom.getValenceProp();
                if (value != -1) {
                    if (targetAtom.getValence() != value) return false;
                } 
                // X
                value = queryAtom.getQPropAsInt("X");
                if (value != -1) {                    
                    // X is compared with the explicit bond count plus the implicit hydrogens. For
                    // example, 2 bonds and 1 implicit H give 3.
                    if (targetAtom.getBondCount()+targetAtom.getImplicitHcount()!= value) return false;
                } 
                // H
                value = queryAtom.getQPropAsInt("H");
                if (value != -1) {                    
                    // H counts implicit and explicit hydrogens together. h below counts implicit
                    // hydrogens only.
                    if (targetAtom.getImplicitHcount()+targetAtom.getExplicitHcount()!= value) return false;
                } 
                // h
                value = queryAtom.getQPropAsInt("h");
                if (value != -1) {                    
                    if (value != targetAtom.getImplicitHcount()) return false;                    
                }
            }
        }

        if(isReactionMatcher) {           
            // Both atoms must belong to the molecules given at construction, since the role arrays
            // are indexed by atom position.
            byte queryRole =  queryAtomReactionRole[queryMol.indexOf(queryAtom)];
            byte targetRole =  targetAtomReactionRole[targetMol.indexOf(targetAtom)];
            if (queryRole != targetRole) {
                return false;
            }
        }

        return true;
    }
    
    
    /**
     * Returns {@code true} if the queryBond and targetBond are equivalent
     * considering the bonded atoms and the {@link SssSearchOptions} 
     * specified in the constructor.
     * 
     * @param queryBond Bond in the query molecule.
     * @param targetBond Bond in the target molecule.
     * @return {@code true} if the queryBond and targetBond are equivalent.
     */
    public boolean match(MolBond queryBond, MolBond targetBond) {
        // The bond-only test runs first. It is cheaper, and a bond mismatch makes the atom checks
        // unnecessary.
        if (!matchWithoutAtoms(queryBond, targetBond)) {
            return false;
        }
        // Both orientations are tried, so a bond matches if either pairing of its end atoms
        // matches.
        return (   match(queryBond.getAtom1(), targetBond.getAtom1()) 
                && match(queryBond.getAtom2(), targetBond.getAtom2()) 
                || match(queryBond.getAtom1(), targetBond.getAtom2()) 
                && match(queryBond.getAtom2(), targetBond.getAtom1()));
    }


    /**
     * This is nearly the same as {@link #match(beldetia.struc.MolBond, beldetia.struc.MolBond) }
     * but the atoms of the bonds are not taken into account. The caller
     * should make sure that corresponding atoms of the queryBond and 
     * targetBond are equivalent.
     * 
     * @param queryBond Bond in the query molecule.
     * @param targetBond Bond in the target molecule.
     * @return {@code true} if the queryBond and targetBond are equivalent,
     *          {@code false} otherwise.
     */
    public boolean matchWithoutAtoms(MolBond queryBond, MolBond targetBond) {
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
                } else if (!qChemicalBond && tChemicalBond) {
                    if (isNonQuerySpecialBond(qBondType)) {
                        return false;
                    }
                    // As with atoms, only a definite FALSE from the classifier rejects the pair.
                    if (bondClassifier.isSpecifiedBond(queryBond, tBondType) == TernaryBoolean.FALSE) {
                        return false;
                    }
                } else if (qChemicalBond && !tChemicalBond) {
                    if (isNonQuerySpecialBond(tBondType)) {
                        return false;
                    }
                    if (bondClassifier.isSpecifiedBond(targetBond, qBondType) == TernaryBoolean.FALSE) {
                        return false;
                    }
                } else // !qChemicalBond && !tChemicalBond
                {
                    // When neither bond is chemical, at least one must be type 8 or 9. Otherwise
                    // both molecules carry query bonds.
                    if (!isNonQuerySpecialBond(qBondType) && !isNonQuerySpecialBond(tBondType)) {
                        throw new IllegalArgumentException("" +
                                "Query bonds are supported only in one of the molecules, " +
                                "unless bond type matching search option is set to false or " +
                                "exact query bond matching search option is set to true");
                    }
                    if (qBondType != tBondType) {
                        return false;
                    }
                }
            }
        }
        
        return true;
    }

    
    /**
     * checkMol accepts these numbers, but a query-side atom never matches a chemical atom with
     * them, and they only match an identical number.
     */
    private static boolean isNonQuerySpecialAtom(int atno) {
        return    atno == 130 
               || atno == 137
               || atno == 138
               || atno == 133;
    }
    
    
    private static boolean isNonQuerySpecialBond(int bondType) {
        return bondType == 9 || bondType == 8;
    }
        

    /**
     * Checks if the input molecule contains features not supported by
     * {@link Matcher}.
     * 
     * @param mol The molecule to be checked.
     * 
     * @throws IllegalArgumentException Some features were detected to be 
     *          unsupported.
     */
    public static void checkMol(Molecule mol) {
        // An RgMolecule is rejected only when it actually has R-groups.
        if (mol instanceof RgMolecule && ((RgMolecule)mol).getRgroupCount() > 0) {
            throw new IllegalArgumentException("Markush structures are not supported");
        }
        
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            // The non-chemical numbers accepted here, together with 134 and 136, must stay the
            // same set that hasQueryFeatures treats as query atoms.
            if (   AtomTypeClassifier.isChemicalAtom(atno)
                || atno == 128
                || atno == 129
                || atno == 131
                || atno == 132
            ) {
                continue;
            } 

            if (atno == 136) {
                String sym = atom.getSymbol();
                // An atom with number 136 is accepted only if its symbol is known to
                // GenericQueryAtomHandler.
                if (GenericQueryAtomHandler.fromSymbol(sym) == null) {
                    throw new IllegalArgumentException("Unsupported pseudo atom: "+sym);
                }
            } else if (atno == 134) {
                continue;
            } else if (!isNonQuerySpecialAtom(atno)) {
                throw new IllegalArgumentException("Unsupported atom type: "+atno);
            }
        }
        
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond bond = mol.getBond(i);
            int type = bond.getType();
            // Bond types 0, 5, 6 and 7 must stay in step with the list in hasQueryFeatures. Types
            // 8 and 9 are accepted below.
            if (   BondTypeClassifier.isChemicalBond(type)
                || type == 6
                || type == 5
                || type == 0
                || type == 7) {               
                continue;
            }
            
            if (  !isNonQuerySpecialBond(type)) {
                throw new IllegalArgumentException("Unknown bond type: "+type);
            }
        }        
    }

    
    /**
     * Checks if the input molecule contains features that make the atom/bond
     * type matching of this molecule behave like a query molecule.
     *
     * @param mol The molecule to check for the presence of query features.
     * @param searchOpts The search options that describe the atom/bond
     *          matching conditions.
     * @return {@code true} if {@code mol} is a query molecule, {@code false}
     *          otherwise.
     */
    public static boolean hasQueryFeatures(Molecule mol, SssSearchOptions searchOpts) {
        // With atom type matching off, or exact query matching on, the atom numbers are compared
        // as plain values, so none of them counts as a query feature.
        if (   searchOpts.isAtomTypeMatching()
            && !searchOpts.isExactQueryAtomMatching()
        ) {
            for (MolAtom atom: mol.getAtomArray()) {
                int atno = atom.getAtno();
                if (   atno == 128
                    || atno == 129
                    || atno == 131
                    || atno == 132
                    || atno == 136
                    || atno == 134) {
                    return true;
                }
            }
        }
        
        // The same rule applies to bonds.
        if (    searchOpts.isBondTypeMatching()
            && !searchOpts.isExactQueryBondMatching()
        ) {
            for (MolBond bond: mol.getBondArray()) {
                int type = bond.getType();
                if (   type == 6 
                    || type == 5
                    || type == 0
                    || type == 7) {
                    return true;
                }
            }
        }
        
        return false;
    }

    
    /**
     * Checks if the input molecule contains features that make the atom/bond
     * type matching of this molecule behave like a query molecule.
     *
     * @param mol The molecule to check for the presence of query features.
     * @param searchOpts The search options that describe the atom/bond
     *          matching conditions.
     * @return {@code true} if {@code mol} is a query molecule, {@code false}
     *          otherwise.
     */
    public static boolean hasQueryFeatures(Molecule mol, McsSearchOptions searchOpts) {
        // Uses the same option conversion as the McsSearchOptions constructor, so both give the
        // same answer.
        return hasQueryFeatures(mol, new SssSearchOptions.Builder(searchOpts).build());
    }
    
}

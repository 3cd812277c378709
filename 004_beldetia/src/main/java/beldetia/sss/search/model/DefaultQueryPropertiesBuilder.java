/*
 * Turns the query properties of a rearranged query molecule into a DefaultQueryProperties. The
 * expected sequence is prepareForAtomCount, then visitAtom for each atom, then
 * prepareForEdgeCount, then visitEdge for each edge, then build. Atom visits read the X, R, r, rb,
 * H and h properties and the valence into per-atom vectors and bit sets, resolving special codes
 * on the way. Hydrogen counts can be combined with explicit hydrogens depending on the search
 * semantics and the conversion flag.
 */
package beldetia.sss.search.model;

import beldetia.core.calculations.BondClassifier;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.options.semantics.SearchSemantics;
import beldetia.sss.search.util.LazyIntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class DefaultQueryPropertiesBuilder extends QueryPropertiesBuilder {

    /**
     * Code shared by the R and r properties for plain ring membership with no count or size.
     */
    private final static int IS_IN_RING = 256;

    /**
     * An R value equal to this code means the atom must not be in any ring.
     */
    private final static int IS_NOT_IN_RING = 0;

    /**
     * An rb value equal to this code asks for the ring bond count the atom has in the query as
     * drawn.
     */
    private final static int AS_DRAWN = -2;

    private final MolSearchOptions searchOptions;

    private final boolean isExactQueryAtomMatching;

    private final boolean convertExplHToHCount;

    private BondClassifier bondClassifier;

    private LazyIntVector connectionCounts;

    private BitSet isInRings;

    private BitSet isNotInRings;

    private LazyIntVector ringCounts;

    private LazyIntVector smallestRingSizes;

    private LazyIntVector ringBondCounts;

    private BitSet hasRingBondCountAsDrawn;

    private LazyIntVector hydrogens;

    private LazyIntVector hydrogenGreaterRelations;

    private LazyIntVector implicitHs;

    private LazyIntVector valences;

    private LazyIntVector bondTopology;

    private SearchSemantics semantics;

    public DefaultQueryPropertiesBuilder(
            Molecule rearrangedQuery,
            MolSearchOptions searchOptions,
            SearchSemantics semantics,
            boolean isExactQueryAtomMatching,
            boolean convertExplHToHCount,
            boolean hasTautomerComparator
    ) {
        super(rearrangedQuery, hasTautomerComparator);
        this.searchOptions = searchOptions;
        this.semantics = semantics;
        this.isExactQueryAtomMatching = isExactQueryAtomMatching;
        this.convertExplHToHCount = convertExplHToHCount;
    }
    
    @Override
    public void prepareForAtomCount(int atomCount) {
        // Every per-atom vector uses -1 as its fill value, the same value the hydrogen code checks
        // for when it means no constraint.
        connectionCounts = new LazyIntVector(atomCount, -1); // X
        ringCounts = new LazyIntVector(atomCount, -1); // R
        isInRings = new BitSet(atomCount); //r & R
        isNotInRings = new BitSet(atomCount); //r & R
        smallestRingSizes = new LazyIntVector(atomCount, -1); // r
        ringBondCounts = new LazyIntVector(atomCount, -1); // rb
        hasRingBondCountAsDrawn = new BitSet(atomCount); // rb as drawn
        hydrogens = new LazyIntVector(atomCount, -1); // H
        hydrogenGreaterRelations = new LazyIntVector(atomCount, -1);
        implicitHs = new LazyIntVector(atomCount, -1); // h
        valences = new LazyIntVector(atomCount, -1); // v
        implicitHCountUnDeterminable = new BitSet(atomCount); // (h|H)?
    }
    
    @Override
    public void visitAtom(int atomIndex, MolAtom atom) {
        connectionCounts.set(atomIndex, atom.getQPropAsInt("X"));

        // R splits three ways: 0 sets the not-in-ring bit, IS_IN_RING sets the in-ring bit, and
        // any other value, including -1, is stored as the ring count.
        int ringCount = atom.getQPropAsInt("R");
        if (ringCount == IS_NOT_IN_RING) {
            isNotInRings.set(atomIndex, true);
        } else if (ringCount == IS_IN_RING) {
            isInRings.set(atomIndex, true);
        } else {
            ringCounts.set(atomIndex, ringCount);
        }

        int smallestRingSize = atom.getQPropAsInt("r");
        // IS_IN_RING on r gives the same in-ring bit as R; any other r value is stored as the
        // smallest ring size.
        if (smallestRingSize == IS_IN_RING) {
            // treated as "is in ring"
            isInRings.set(atomIndex, true);
        } else {
            smallestRingSizes.set(atomIndex, smallestRingSize);
        }
        calculateRingBondCount(atomIndex, atom);
        calculateHydrogenCount(atomIndex, atom);
        int hCount = atom.getQPropAsInt("h");
        // The h constraint is stored only when the property returns something other than -1.
        if (hCount != -1) {
            implicitHs.set(atomIndex, hCount);
        }
        calculateValence(atomIndex, atom);
        // An atom with an H, h or X property is always marked determinable; only atoms with none
        // of the three go through the bond and tautomer check.
        if (atom.getQProp("H") == null && atom.getQProp("h") == null && atom.getQProp("X") == null) {
            implicitHCountUnDeterminable.set(atomIndex, !isImplicitHCountDeterminable(atom));
        } else {
            implicitHCountUnDeterminable.set(atomIndex, false);
        }
    }

    private void calculateValence(int atomIndex, MolAtom atom) {
        // With valence matching off, valences keep their fill value, so whether valence counts as
        // present is left to hasRealData.
        if (searchOptions.isValenceMatching()) {
            this.valences.set(atomIndex, atom.getValenceProp());
        }
    }

    private void calculateRingBondCount(int atomIndex, MolAtom atom) {

        if (atom == null) {
            return;
        }

        int ringBondCount = atom.getQPropAsInt("rb");

        // The as-drawn code is replaced by the count found in the query itself and flagged;
        // explicit counts above 4 are capped, so rb6 is stored as 4, while an as-drawn result is
        // stored uncapped.
        if (ringBondCount == AS_DRAWN) {
            BondClassifier qbc = getBondClassifier();
            ringBondCount = SearchUtil.getActualQueryRingBondCount(qbc, atom, rearrangedMol);
            hasRingBondCountAsDrawn.set(atomIndex);
        }
        else if (ringBondCount > 4) {
            ringBondCount = 4;
        }
        ringBondCounts.set(atomIndex, ringBondCount);
    }

    private BondClassifier getBondClassifier() {
        // The classifier is built and run once on the rearranged query, on first need, and reused
        // for every later atom.
        if (bondClassifier == null) {
            bondClassifier = new BondClassifier();
            bondClassifier.classify(rearrangedMol);
        }
        return bondClassifier;
    }

    private void calculateHydrogenCount(int atomIndex, MolAtom atom) {

        int bigHCount = atom.getQPropAsInt("H");
        // The raw H value is kept apart from the modified one, because the relation choice below
        // depends on whether the query itself had an H constraint.
        int modifiedBigHCount = modifyHCountWithExplicitH(atom, bigHCount);

        // Nothing is stored when the count is still -1, that is, when there was no H constraint
        // and no explicit hydrogen was added to it.
        if (modifiedBigHCount != -1) {
            hydrogens.set(atomIndex, modifiedBigHCount);
            boolean hPropOpEq = semantics.isHPropCompareWithEquals();
            boolean haveHPropConstraint = bigHCount != -1;

            // Under equals semantics, code 61 is used when the query gives an H constraint and 62
            // when the count came only from explicit hydrogens; otherwise only H0 gets 61.
            if (hPropOpEq) {
                if (haveHPropConstraint) {
                    hydrogenGreaterRelations.set(atomIndex, 61);
                } else {
                    // query atom does not have explicit H property.
                    hydrogenGreaterRelations.set(atomIndex, 62);
                }
            } else {
                // implicit H mode.
                if (bigHCount == 0) {
                    // H0 => exact match.
                    hydrogenGreaterRelations.set(atomIndex, 61);
                } else {
                    hydrogenGreaterRelations.set(atomIndex, 62);
                }
            }

            // explicit H atoms are added only in implicit H compare semantics when they are not converted
            if (!hPropOpEq && !convertExplHToHCount) {
                hydrogens.set(atomIndex, hydrogens.get(atomIndex) + atom.getExplicitHcount());
            }
        }
    }

    private int modifyHCountWithExplicitH(MolAtom atom, int qProp) {
        // Conversion runs only when query atoms are not matched exactly and explicit hydrogens are
        // to be folded in; atomic numbers 137 and 138 are left unchanged.
        if (!isExactQueryAtomMatching && convertExplHToHCount) {
            final int atno = atom.getAtno();
            if (atno == 137 || atno == 138) {
                return qProp; // these special atom types are left unchanged
            }

            final int hCount = atom.getExplicitHcount();
            if (hCount > 0) {
                // Example: with no H constraint and two explicit hydrogens the result is 2; with
                // H1 it is 3 for non-Daylight input and stays 1 for Daylight input.
                if (qProp == -1) {
                    return hCount;
                }
                boolean addE = !MoleculePropertiesUtil.isDaylightFormat(rearrangedMol.getInputFormat());
                if (addE) {
                    return hCount + qProp;
                }
            }
        }
        return qProp;
    }

    @Override
    public void prepareForEdgeCount(int edgeCount) {
        // Bond topology uses 0 as its fill value, unlike the per-atom vectors.
        this.bondTopology = new LazyIntVector(edgeCount, 0);
    }

    @Override
    public void visitEdge(int edgeIndex, DirectedEdge edge) {
        bondTopology.set(edgeIndex, edge.getTopology());
    }

    @Override
    public QueryProperties build() {
        // The same valences vector is passed as both minimum and maximum, so each atom's valence
        // range holds a single value.
        return new DefaultQueryProperties(
            connectionCounts,
            bondTopology,
            ringCounts,
            isInRings,
            isNotInRings,
            smallestRingSizes,
            ringBondCounts,
            hasRingBondCountAsDrawn,
            hydrogens,
            hydrogenGreaterRelations,
            implicitHs,
            valences,
            valences,
            implicitHCountUnDeterminable
        );
    }

}

/*
 * Computes, for the atoms and edges of a rearranged target molecule, the values a query may test:
 * connection, ring, ring-bond, hydrogen and valence counts, ring membership, smallest ring size
 * and bond topology. Most values are computed only when the query's properties contain them or the
 * target initialization indicator asks for them; otherwise the vector keeps its initial contents.
 * Callers run prepareForAtomCount, then visitAtom per atom, prepareForEdgeCount, then visitEdge
 * per edge, and finally build, which wraps the vectors in a DefaultQueryProperties. Atom positions
 * are inner positions, translated through the mapper into the rearranged indexes the ring data
 * uses.
 */
package beldetia.sss.search.model;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.sss.search.InitializationIndicator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.util.InitializedLazyIntVector;
import beldetia.sss.search.util.LazyIntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolAtomUtil;
import beldetia.struc.Molecule;

import com.google.common.base.Optional;

import java.util.BitSet;

public class TargetQueryPropertiesBuilder extends QueryPropertiesBuilder {

    private final InitializationIndicator targetInitializationIndicator;
    private final MolSearchOptions searchOptions;
    /**
     * Translates inner atom positions to rearranged indexes. A result of -1 makes the ring
     * calculations skip that atom, and makes an edge count as non-ring.
     */
    private final SearchDataAtomMapper innerToRearrangedMapper;
    /**
     * The query's properties; their contains checks, together with targetInitializationIndicator,
     * decide which values get computed.
     */
    private final QueryProperties queryProperties;
    /**
     * Created and classified on first use by getRingClassifier, then shared by all later atom and
     * edge visits.
     */
    private RingClassifier ringClassifier;
    private LazyIntVector connectionCounts;
    private LazyIntVector ringCounts;
    private LazyIntVector smallestRingSizes;
    private BitSet isInRings;
    private BitSet isNotInRings;
    private LazyIntVector ringBondCounts;
    private LazyIntVector hydrogenCounts;
    private LazyIntVector implicitHydrogenCounts;
    private LazyIntVector valencesMin;
    private LazyIntVector valencesMax;
    private LazyIntVector bondTopology;


    public TargetQueryPropertiesBuilder(Molecule rearrangedTarget, SearchDataAtomMapper innerToRearrangedMapper, QueryProperties queryProperties, InitializationIndicator targetInitializationIndicator, MolSearchOptions searchOptions, boolean hasTautomerComparator) {
        super(rearrangedTarget, hasTautomerComparator);
        this.innerToRearrangedMapper = innerToRearrangedMapper;
        this.queryProperties = queryProperties;
        this.targetInitializationIndicator = targetInitializationIndicator;
        this.searchOptions = searchOptions;
    }


    @Override
    public void prepareForAtomCount(int atomCount) {
        // Connection counts and both valence vectors are InitializedLazyIntVector, the rest
        // LazyIntVector, and every vector and bit set is sized by atomCount.
        this.connectionCounts = new InitializedLazyIntVector(atomCount, 1);
        this.ringCounts = new LazyIntVector(atomCount, 0);
        this.smallestRingSizes = new LazyIntVector(atomCount, 0);
        this.isInRings = new BitSet(atomCount);
        this.isNotInRings = new BitSet(atomCount);
        this.ringBondCounts = new LazyIntVector(atomCount, 0);
        this.hydrogenCounts = new LazyIntVector(atomCount, 0);
        this.implicitHydrogenCounts = new LazyIntVector(atomCount, 0);
        this.valencesMin = new InitializedLazyIntVector(atomCount, 1);
        this.valencesMax = new InitializedLazyIntVector(atomCount, 1);
        // implicitHCountUnDeterminable is inherited, yet it is allocated here alongside the other
        // per-atom data.
        this.implicitHCountUnDeterminable = new BitSet(atomCount);
    }

    @Override
    public void visitAtom(int atomPosition, MolAtom atom) {
        calculateConnectionCount(atomPosition, atom);
        calculateRingCount(atomPosition, atom);
        calculateSmallestRingSize(atomPosition, atom);
        calculateRingMembership(atomPosition, atom);
        calculateRingBondCount(atomPosition, atom);
        calculateHydrogenAndImplicitHydrogenCount(atomPosition, atom);
        calculateValence(atomPosition, atom);
        // Unlike the other values, this flag is written for every visited atom whatever the query
        // or indicator needs.
        implicitHCountUnDeterminable.set(atomPosition, !isImplicitHCountDeterminable(atom));
    }


    /**
     * Both bounds are stored together, and only when the query tests valence or the indicator
     * needs it.
     */
    private void calculateValence(int atomPosition, MolAtom atom) {
        if (queryProperties.containsValence() || targetInitializationIndicator.isValenceNeeded) {
            valencesMin.set(atomPosition, getValenceMin(atomPosition, atom));
            valencesMax.set(atomPosition, getValenceMax(atomPosition, atom));
        }
    }

    /**
     * Overridable hook; the default ignores atomPosition and asks MolAtomUtil.
     */
    protected int getValenceMin(int atomPosition, MolAtom atom) {
        return MolAtomUtil.getValenceMin(atom);
    }

    protected int getValenceMax(int atomPosition, MolAtom atom) {
        return MolAtomUtil.getValenceMax(atom);
    }


    @Override
    public void prepareForEdgeCount(int edgeCount) {
        // Without this call bondTopology stays null, and build passes null in its place.
        this.bondTopology = new LazyIntVector(edgeCount, 0);
    }

    @Override
    public void visitEdge(int edgePosition, DirectedEdge edge) {
        calculateBondTopology(edgePosition, edge);
    }

    @Override
    public QueryProperties build() {

        QueryProperties targetQueryProperties = new DefaultQueryProperties(
                connectionCounts,
                bondTopology,
                ringCounts,
                isInRings,
                isNotInRings,
                smallestRingSizes,
                ringBondCounts,

                null,
                hydrogenCounts,
                null,
                implicitHydrogenCounts,
                valencesMin,
                valencesMax,
                implicitHCountUnDeterminable

        );

        return targetQueryProperties;
    }


    /**
     * Skips when neither the query nor the indicator needs ring-bond counts, and a null atom also
     * keeps the initial 0.
     */
    private void calculateRingBondCount(int atomPosition, MolAtom atom) {
        if (!queryProperties.containsRingBondCount() && !targetInitializationIndicator.isRingBondCountNeeded) {
            return;
        }
        if (atom == null) {
            return;
        }
        int bondCount = atom.getBondCount();
        int ringBondCount = 0;
        // Counts bonds whose two ends the classifier marks as a ring bond, taking indexes from
        // rearrangedMol.indexOf rather than the mapper. For example, a benzene carbon with one
        // substituent has three bonds, two of them ring bonds, giving 2.
        for (int l = 0; l < bondCount; l++) {
            int atomidx = rearrangedMol.indexOf(atom);
            int neighidx = rearrangedMol.indexOf(atom.getLigand(l));
            if (getRingClassifier().isRingBond(atomidx, neighidx)) {
                ringBondCount++;
            }
        }

        ringBondCounts.set(atomPosition, ringBondCount);
    }

    private void calculateBondTopology(int edgePosition, DirectedEdge edge) {
        // Runs when the query tests bond topology or the indicator needs ring membership; no
        // separate topology flag is checked.
        if (!queryProperties.containsBondTopology() && !targetInitializationIndicator.isRingMembershipNeeded) {
            return;
        }

        RingClassifier ringClassifier = getRingClassifier();
        int rearrangedFrom = innerToRearrangedMapper.getInnerToRearrangedMap(edge.from());
        int rearrangedTo = innerToRearrangedMapper.getInnerToRearrangedMap(edge.to());

        // Ring bonds get 1024 and every other edge gets 2048, including edges with an end that has
        // no rearranged index.
        if (rearrangedFrom != -1 && rearrangedTo != -1) {

            if (ringClassifier.isRingBond(rearrangedFrom, rearrangedTo)) {
                bondTopology.set(edgePosition, 1024);
            } else {
                bondTopology.set(edgePosition, 2048);
            }

        } else {
            //not calculated by the ring classifier
            bondTopology.set(edgePosition, 2048);
        }
    }

    private void calculateHydrogenAndImplicitHydrogenCount(int atomPosition, MolAtom atom) {
        if (queryProperties.containsHydrogenCount() || targetInitializationIndicator.isHydrogenCountNeeded) {
            // Total count is implicit plus explicit; for example, 2 implicit and 1 explicit give
            // 3.
            hydrogenCounts.set(atomPosition, atom.getImplicitHcount() + atom.getExplicitHcount());
        }

        // Implicit counts are stored only when the query tests them; the indicator is not
        // consulted.
        if (queryProperties.containsImplicitHydrogenCount()) {
            implicitHydrogenCounts.set(atomPosition, atom.getImplicitHcount());
        }
    }

    private void calculateRingMembership(int atomPosition, MolAtom atom) {
        // Skips only when none of the four conditions needs membership; bond topology is one of
        // them.
        if (!queryProperties.containsIsInRing() && !queryProperties.containsIsNotInRing() && !targetInitializationIndicator.isRingMembershipNeeded && !queryProperties.containsBondTopology()) {
            return;
        }

        // The classifier is fetched before the -1 check, so the first call classifies the molecule
        // even when this atom is unmapped.
        RingClassifier localRingClassifier = getRingClassifier();

        int rearrangedIndex = innerToRearrangedMapper.getInnerToRearrangedMap(atomPosition);
        if (rearrangedIndex == -1) {
            return;
        }

        // A mapped atom lands in exactly one of the two bit sets, and an unmapped atom in neither.
        if (localRingClassifier.isRingAtom(rearrangedIndex)) {
            isInRings.set(atomPosition);
        } else {
            isNotInRings.set(atomPosition);
        }
    }

    private void calculateSmallestRingSize(int atomPosition, MolAtom atom) {
        if (!queryProperties.containsSmallestRingSize() && !targetInitializationIndicator.isRingSizeNeeded) {
            return;
        }
        int rearrangedIndex = innerToRearrangedMapper.getInnerToRearrangedMap(atomPosition);
        if (rearrangedIndex == -1) {
            return;
        }
        // An absent ring list leaves the size at 0.
        Optional<int[][]> optionalRings = getRings();
        if (!optionalRings.isPresent()) {
            return;
        }

        int[][] rings = optionalRings.get();
        // The break leaves only the inner loop, and the == 0 check stops later rings from
        // overwriting. The stored value is therefore the length of the first ring in list order
        // that contains the atom. For example, rings {0,1,2,3,4,5} then {4,5,6,7,8} give atom 4
        // the size 6.
        for (int k = 0; k < rings.length; k++) {
            for (int m = 0; m < rings[k].length; m++) {
                if (rings[k][m] == rearrangedIndex) {
                    if (smallestRingSizes.get(atomPosition) == 0) {
                        smallestRingSizes.set(atomPosition, rings[k].length);
                        break;
                    }
                }
            }
        }

    }

    private void calculateRingCount(int atomPosition, MolAtom atom) {
        if (!queryProperties.containsRingCount() && !targetInitializationIndicator.isRingCountNeeded) {
            return;
        }
        int rearrangedIndex = innerToRearrangedMapper.getInnerToRearrangedMap(atomPosition);
        if (rearrangedIndex == -1) {
            return;
        }

        Optional<int[][]> optionalRings = getRings();
        if (!optionalRings.isPresent()) {
            return;
        }

        int[][] rings = optionalRings.get();
        // Adds one per ring containing the atom, and the break keeps one ring from counting it
        // twice. An atom shared by two fused rings therefore gets 2.
        for (int k = 0; k < rings.length; k++) {
            for (int m = 0; m < rings[k].length; m++) {
                if (rings[k][m] == rearrangedIndex) {
                    ringCounts.set(atomPosition, ringCounts.get(atomPosition) + 1);
                    break;
                }
            }
        }

    }

    private void calculateConnectionCount(int atomPosition, MolAtom atom) {
        if (!queryProperties.containsConnectionCount() && !targetInitializationIndicator.isConnectionNeeded) {
            return;
        }
        // Bond count plus implicit hydrogens; for example, 2 bonds and 2 implicit hydrogens give
        // 4. A null atom keeps the initial value.
        if (atom != null) {
            connectionCounts.set(atomPosition, atom.getBondCount() + atom.getImplicitHcount());
        }
    }


    protected Optional<int[][]> getRings() {
        int[][] result;
        // CSSR reads getCSSR, while SSSR and every other type read getSSSR.
        switch (searchOptions.getSSRType()) {
            case CSSR:
                result = rearrangedMol.getCSSR();
                break;
            case SSSR:
                result = rearrangedMol.getSSSR();
                break;
            default:
                result = rearrangedMol.getSSSR();
                break;
        }

        // A null ring array becomes an absent Optional, and the ring callers then record nothing.
        return Optional.fromNullable(result);
    }


    private RingClassifier getRingClassifier() {
        if (ringClassifier == null) {
            ringClassifier = createBondClassifier();
            ringClassifier.classify(rearrangedMol);
        }
        return ringClassifier;
    }

    /**
     * Overridable factory used once by getRingClassifier; the default is a BondClassifier.
     */
    protected RingClassifier createBondClassifier() {
        return new BondClassifier();
    }
}

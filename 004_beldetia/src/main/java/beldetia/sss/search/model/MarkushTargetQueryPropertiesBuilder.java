/*
 * Adapts target query property building to a supergraph target. It supplies a supergraph bond
 * classifier and reports ring data only in query homology mode, leaving it absent otherwise. Both
 * valence bounds for an atom come from the supergraph's valence for that index, so each range
 * holds a single value and the MolAtom argument is not used.
 */
package beldetia.sss.search.model;

import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.util.SupergraphBondClassifier;
import beldetia.sss.search.InitializationIndicator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;

import com.google.common.base.Optional;

public class MarkushTargetQueryPropertiesBuilder extends TargetQueryPropertiesBuilder {

    private final Supergraph supergraph;

    private final boolean isQueryHomologyMode;


    public MarkushTargetQueryPropertiesBuilder(
            Supergraph supergraph,
            SearchDataAtomMapper innerToRearrangedMapper,
            QueryProperties queryProperties,
            InitializationIndicator targetInitializationIndicator,
            MolSearchOptions searchOptions,
            boolean hasTautomerComparator,
            boolean isQueryHomologyMode) {
        super(supergraph, innerToRearrangedMapper, queryProperties, targetInitializationIndicator, searchOptions, hasTautomerComparator);

        this.supergraph = supergraph;
        this.isQueryHomologyMode = isQueryHomologyMode;

    }

    @Override
    protected RingClassifier createBondClassifier() {
        return new SupergraphBondClassifier();
    }

    /**
     * Outside query homology mode the rings are reported as absent rather than computed by the
     * parent.
     */
    @Override
    protected Optional<int[][]> getRings() {
        if (isQueryHomologyMode) {
            return super.getRings();
        } else {
            return Optional.absent();
        }
    }

    /**
     * The MolAtom is not read; the valence comes only from the supergraph, and the maximum below
     * returns the same value, so min equals max.
     */
    @Override
    protected int getValenceMin(int atomIndex, MolAtom atom) {
        return supergraph.getValence(atomIndex);
    }

    @Override
    protected int getValenceMax(int atomIndex, MolAtom atom) {
        return supergraph.getValence(atomIndex);
    }

}

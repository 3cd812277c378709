package beldetia.markush;

import beldetia.common.util.IntRange;
import beldetia.markush.graph.ExpansionGraph;
import beldetia.markush.graph.ExpansionGraphParameters;
import beldetia.markush.graph.FeatureNode;
import beldetia.markush.graph.StructureNode;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * AdditivePropertyAssembler is responsible for calculating additive properties of Markush
 * <br> To have a multithreaded version of the assembler, one should make a separate instance for each thread.
 * The calculator and aggregator implementation should be thread safe and stateless. See also in {@link PropertyCalculator#calculate(CalculatorDataProvider)}
 *
 * @param <T> The property type
 */
public class AdditivePropertyAssembler<T> {

    /**
     * Calculator to calculate property values of ExpansionGraphs
     */
    private PropertyCalculator<T> calculator = null;

    /**
     * Aggregator to assemble property values of ExpansionGraphs together
     */
    private PropertyAggregator<T> aggregator = null;

    /**
     * Expansion Graph of the processed Markush
     */
    private ExpansionGraph graph = null;

    /**
     * Provides access to Markush atom data
     */
    private MarkushDataProvider mdp = null;

    /**
     * Stores the calculated values of FeatureNode
     */
    private Hashtable<FeatureNode, T> featurenode2value = new Hashtable<FeatureNode, T>();

    /**
     * Constructor. The AdditivePropertyAssembler cannot be used before calling the {@link  #calculate} method.
     *
     * @param calculator
     * @param aggregator
     */
    public AdditivePropertyAssembler(
            final PropertyCalculator<T> calculator, final PropertyAggregator<T> aggregator) {
        this(calculator, aggregator, new ExpansionGraph());
    }

    /**
     * Constructor. The AdditivePropertyAssembler cannot be used before calling the {@link  #calculate} method.
     *
     * @param calculator
     * @param aggregator
     * @param params
     */
    public AdditivePropertyAssembler(
            final PropertyCalculator<T> calculator, final PropertyAggregator<T> aggregator,
            final ExpansionGraphParameters params) {
        this(calculator, aggregator, new ExpansionGraph(params));
    }

    /**
     * Constructor. The AdditivePropertyAssembler cannot be used before calling the {@link  #calculate} method.
     *
     * @param calculator
     * @param aggregator
     * @param graph
     */
    public AdditivePropertyAssembler(
            final PropertyCalculator<T> calculator, final PropertyAggregator<T> aggregator,
            final ExpansionGraph graph) {
        this.calculator = calculator;
        this.aggregator = aggregator;
        this.graph = graph;
    }

    /**
     * Setting the markush may throw UnsupportedMarkushException before any value is computed.
     */
    public final T calculate(Molecule markush) throws UnsupportedMarkushException {
        graph.setMarkush(markush);
        return calculate();
    }

    /**
     * Starts the calculation using the ExpansionGraph given in the constructor.
     *
     * @return the result
     */
    private T calculate() {
        // Cached feature values belong to the previous markush and must not be reused; getRange
        // reads the standardized markush through mdp, so it is rebuilt here.
        featurenode2value.clear();
        mdp = new MarkushDataProvider(graph.getMarkush(), graph.getStandardizedMarkush());
        return calculate(graph.getRoot());
    }

    /**
     * Calculates the value of a structure node. If this structure node has descendants, both the
     * subtree of the node and the subtree of its descendant nodes are evaluated, and assembled.
     *
     * @param node the structure to calculate
     * @return the result
     */
    public T calculate(StructureNode node) {
        // The value is the fixed part ANDed with every feature node. Atoms already counted by an
        // earlier feature node of this structure are removed from later ones for the time of their
        // evaluation, so a shared atom is counted once.
        T result;
        result = calculator.calculate(new CalculatorDataProvider(node.getFixedPart()));
        int count = node.getFeatureNodeCount();

        Set<MolAtom> countedAtoms = new HashSet<MolAtom>();
        Set<MarkushFeature> countedFeatures = new HashSet<MarkushFeature>();

        for (int i = 0; i < count; i++) {
            FeatureNode fnode = node.getFeatureNode(i);
            Set<MolAtom> newAtoms;
            // A feature seen before contributes no new atoms, so none of its atoms are removed and
            // its full value is ANDed again.
            if (countedFeatures.contains(fnode.getFeature())) {
                newAtoms = Collections.<MolAtom>emptySet();
            } else {
                newAtoms = getCountedAtoms(fnode);
            }
            // This is a live view of countedAtoms, so it is used up in removeAtoms before
            // countedAtoms grows below.
            Set<MolAtom> duplicateAtoms = Sets.intersection(newAtoms, countedAtoms);

            //remove atoms, and flag if there is a change in the FeatureNode
            boolean changed = removeAtoms(fnode, duplicateAtoms);

            // The value must be computed after the removal and before the revert, so it reflects
            // the reduced fixed parts.
            T featureResult = calculate(fnode);

            result = aggregator.and(result, featureResult);

            //set the original atoms back to the fixedPart
            if (changed) {
                // Restores the fixed parts so other parents of the same feature node see the full
                // atom set.
                resetOriginalSelectionMolecules(fnode);
            }

            countedFeatures.add(fnode.getFeature());
            countedAtoms.addAll(newAtoms);
        }

        return result;
    }

    /**
     * Sets back the original {@link beldetia.struc.SelectionMolecule} (the fixed part) of the
     * {@link beldetia.markush.graph.StructureNode}s its child {@link beldetia.markush.graph.FeatureNode}s.
     *
     * @param fnode
     */
    private void resetOriginalSelectionMolecules(FeatureNode fnode) {
        int structureCount = fnode.getStructureNodeCount();
        for (int i = 0; i < structureCount; i++) {
            fnode.getStructureNode(i).revertAtomToFixedPart();
        }
    }

    /**
     * If the list of atoms to be deleted is not empty, then deletes these atoms from the fixed part,
     * and also clear its stored value that may be already set, that would become invalid after the
     * removal.
     *
     * @param fnode The FeatureNode from which the atoms must be removed
     * @param atomSet The atoms to be removed
     * @return true if the FeatureNode has been changed, otherwise false
     */
    private boolean removeAtoms(FeatureNode fnode, Set<MolAtom> atomSet) {
        boolean changed = false;
        if (atomSet.size() > 0) {
            int size = fnode.getStructureNodeCount();
            for (int i = 0; i < size; i++) {
                for (MolAtom duplicateAtom : atomSet) {
                    changed = true;
                    fnode.getStructureNode(i).deleteAtomFromFixedPart(duplicateAtom);
                }
            }
            // A value cached for the full fixed part no longer applies once atoms are removed.
            featurenode2value.remove(fnode);
        }
        return changed;
    }

    /**
     * Gets and collects the atoms that have been counted in the child StructureNodes of
     * {@code featureNode}. Collected from all StructureNodes.
     *
     * @param featureNode The atoms from this node will be collected
     * @return the set of atoms that has been counted in the child StructureNodes of
     * {@code featureNode}
     */
    private Set<MolAtom> getCountedAtoms(FeatureNode featureNode) {
        Set<MolAtom> countedAtoms = new HashSet<MolAtom>();
        int count = featureNode.getStructureNodeCount();
        for (int i = 0; i < count; i++) {
            StructureNode snode = featureNode.getStructureNode(i);
            Set<MolAtom> newAtoms = getCountedAtoms(snode);
            countedAtoms.addAll(newAtoms);
        }
        return countedAtoms;
    }

    /**
     * Gets and collects the atoms that have been counted in the fixed part of {@code
     * structureNode}.
     *
     * @param structureNode The atoms from this node will be collected
     * @return the set of atoms that has been counted in the fixed part of {@code structureNode}.
     */
    private Set<MolAtom> getCountedAtoms(StructureNode structureNode) {
        Set<MolAtom> countedAtoms = new HashSet<MolAtom>();
        for (MolAtom atom : structureNode.getFixedPart().atoms()) {
            countedAtoms.add(atom);
        }
        return countedAtoms;
    }

    /**
     * Calculates the value of a featureNode.
     *
     * @param node
     * @return the result
     */
    public T calculate(FeatureNode node) {
        // Values are cached per node. The calculator and aggregator must not return null, because
        // Hashtable rejects null values and a null here reads as not cached.
        T result = featurenode2value.get(node);
        if (result != null) {
            return result;
        }
        int count = node.getStructureNodeCount();

        // Alternative structures are ORed together; the first one seeds the result.
        for (int i = 0; i < count; i++) {
            StructureNode snode = node.getStructureNode(i);
            if (result == null) {
                result = calculate(snode);
            } else {
                T subResult = calculate(snode);
                result = aggregator.or(result, subResult);
            }
        }
        MarkushFeature feature = node.getFeature();
        IntRange range = getRange(feature, mdp.getStandardizedMarkush());
        if (range != null) {
            // Repetition is applied after the alternatives are combined, so a repeated feature may
            // choose differently in each copy only as far as the aggregator models it.
            result = assemble(result, range);
        }
        featurenode2value.put(node, result);
        return result;
    }

    /**
     * Assembles the value as many times as it is specified by the {@code range}.
     *
     * @param value The value to assemble {@code range} times
     * @param range The range
     * @return the result
     */
    private T assemble(T value, IntRange range) {
        // Each count is built by extending the previous product, so counts must not decrease.
        // Example: range 1-3 gives v, then v AND v, then v AND v AND v, all ORed together. A count
        // of 0 replaces whatever result holds with the value of an empty selection, so it must
        // come first.
        T result = null;
        T subresult = value;
        int prev = 1;
        while (range.hasNext()) {
            int next = range.next();
            if (next == 0) {
                result = calculator.calculate(new CalculatorDataProvider(new SelectionMolecule()));
                continue;
            }

            for (int i = prev; i < next; i++) {
                subresult = aggregator.and(subresult, value);
            }
            if (result == null) {
                result = subresult;
            } else {
                result = aggregator.or(result, subresult);
            }
            prev = next;
        }
        return result;
    }

    /**
     * Extracts the range of a {@code feature} that is multiple, otherwise returns null.
     *
     * @param feature
     * @param mol
     * @return The range of {@code feature}, or null if {@code feature} is a single feature
     */
    private static IntRange getRange(MarkushFeature feature, Molecule mol) {
        switch (feature.getType()) {
            case MarkushFeature.LINKNODE: {
                int index = feature.getData();
                MolAtom atom = mol.getAtom(index);
                // A link node is repeated between its minimum and maximum repetitions.
                return new IntRange(atom.getMinRepetitions(), atom.getMaxRepetitions());
            }
            case MarkushFeature.REPUNIT: {
                int index = feature.getData();
                Sgroup repunit = mol.getSgroup(index);
                int x = repunit.findCrossingBonds().length;
                // Only a unit with more than one crossing bond is repeated by its subscript; with
                // at most one crossing bond it counts once.
                if (x > 1) {
                    IntRange range = new IntRange(repunit.getSubscript());
                    //limit the repetition range that is assembled
                    range.setMaxCount(10);
                    return range;
                }
                return new IntRange("1");
            }
            default: {
                // For other features, a null range leaves the value unrepeated.
                return null;
            }
        }
    }

}

/*
 * Estimates how many electrons the bonds of a region could still hold, given the valence left on
 * their atoms, and decides whether a region bond may be fixed. The constructor builds a graph with
 * one node per atom index and one edge per region bond. fixRegionBond removes an edge once both of
 * its atoms have valence left. getMaxRemainingElectronCount resets every node's remaining degree
 * from current valences, works inward from chain ends, and then adds a bound for the bonds still
 * unassigned. Node degrees and edge bond estimates are shared, mutable scratch state that each
 * estimate overwrites.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.common.util.Pair;
import beldetia.core.calculations.BondClassifier;
import beldetia.sss.search.matcher.BondAromaticityMarker;
import beldetia.sss.search.matcher.RegionMatchingLogger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.graphs.SimpleGraph;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The same atom index is used to read originalGenericTautomer, kekuleOrigMol and the evolving
 * tautomer, so all three must share atom numbering.
 */
public class ValenceChecker {

    /**
     * Graph node for one atom, keyed by its index in the molecules.
     */
    static class RegionNode {

        final int origGraphIndex;
        /**
         * Valence units still free on the atom; stays -1 until resetRegionGraph fills it, then
         * drops as bond orders are assigned, and is set to 0 once the node is closed.
         */
        int remainingRegionDegree = -1;

        RegionNode(int origGraphIndex) {
            this.origGraphIndex = origGraphIndex;
        }

        @Override
        public String toString() {
            return String.format(" o-%d d-%d", origGraphIndex, remainingRegionDegree);
        }

        @Override
        public int hashCode() {
            return this.origGraphIndex;
        }
    };

    /**
     * Graph edge for one region bond, keyed by that bond's index in the generic tautomer.
     */
    public static class RegionEdge {

        private final int origBondIdx;
        /**
         * Bond order estimated in the current pass; 0 means not yet assigned, and only edges still
         * at 0 feed the edge-count bound.
         */
        int estimatedBondType = 0;

        public RegionEdge(int bIdx) {
            this.origBondIdx = bIdx;
        }

        @Override
        public int hashCode() {
            return this.origBondIdx;
        }

        @Override
        public String toString() {
            return origBondIdx + " e-" + estimatedBondType;
        }

    }

    private final EvolvingGenericTautomer evolvingGenericTautomerObj;
    /**
     * Shrinks as fixRegionBond removes edges and isolated nodes; it is never rebuilt after
     * construction.
     */
    private final RegionGraph<RegionNode, RegionEdge> remainingRegionGraph = RegionGraphCreatorFactory.INSTANCE.createRegionGraph();
    /**
     * Looks up the edge for a bond index; fixRegionBond does not remove entries, so the map keeps
     * edges that are no longer in the graph.
     */
    private Map<Integer, RegionEdge> bondIdx2Edge;
    /**
     * Supplies the atom valence and atomic number used for the valence arithmetic and the
     * carbon/nitrogen test.
     */
    private final Molecule kekuleOrigMol;

    /**
     * Ring-bond tests are asked with pairs of atom indexes, against the evolving tautomer's
     * molecule classified in the constructor.
     */
    private final beldetia.core.calculations.BondClassifier classifier;

    private final Molecule originalGenericTautomer;
    /**
     * Bonds the marker flags as aromatic in the generic tautomer; these count as aromatic even
     * when their bond type does not say so.
     */
    private final Set<MolBond> markedAromaticBonds;
    private final RegionMatcher regionMatcher;

    public ValenceChecker(HashSet<Regionalized.BondEndPoints> regionBondIndexes, final Molecule targetValenceGraph, Molecule kekuleOrigMol, EvolvingGenericTautomer evolvingGenericTautomerObj, RegionMatcher regionMatcher) {
        this.originalGenericTautomer = targetValenceGraph;
        this.markedAromaticBonds = BondAromaticityMarker.AROMATIC.getMarkedBonds(this.originalGenericTautomer);
        this.kekuleOrigMol = kekuleOrigMol;

        this.evolvingGenericTautomerObj = evolvingGenericTautomerObj;

        this.regionMatcher = regionMatcher;
        this.classifier = new BondClassifier();
        this.classifier.classify(evolvingGenericTautomerObj.getMol());

        this.initRegionGraph(regionBondIndexes);
    }

    /**
     * Creates the region graph and initiate nodes
     *
     * @param regionBondIndexes
     */
    private void initRegionGraph(HashSet<Regionalized.BondEndPoints> regionBondIndexes) {

        // Two passes are needed: every endpoint must have its single shared node before any edge
        // can be attached to it.
        final Map<Integer, RegionNode> orig2RegionNode = new HashMap<>();

        for (final Regionalized.BondEndPoints bondEndp : regionBondIndexes) {

            // An atom shared by several bonds gets one node only, so its region edges all meet
            // there.
            for (int origRegionIndex : new int[]{bondEndp.smaller, bondEndp.larger}) {
                if (orig2RegionNode.get(origRegionIndex) == null) {

                    final RegionNode newNode = new RegionNode(origRegionIndex);
                    orig2RegionNode.put(origRegionIndex, newNode);
                    this.remainingRegionGraph.addVertex(newNode);
                }
            }

        }

        this.bondIdx2Edge = new HashMap<>();

        for (final Regionalized.BondEndPoints bondEndp : regionBondIndexes) {
            final RegionEdge newEdge = new RegionEdge(bondEndp.bIdx);

            // If two entries share a bond index, the map keeps only the later edge.
            this.remainingRegionGraph.addEdge(newEdge, orig2RegionNode.get(bondEndp.smaller), orig2RegionNode.get(bondEndp.larger));
            this.bondIdx2Edge.put(bondEndp.bIdx, newEdge);
        }
    }

    /**
     * Returns false, leaving the graph untouched, when either end atom already has negative
     * remaining valence; otherwise it drops the bond's edge, logs the removal and removes any
     * endpoint left with no edges.
     */
    public boolean fixRegionBond(final int tBondIdx, final int fixedType) {

        final MolBond genTautBond = this.originalGenericTautomer.getBond(tBondIdx);

        // Valence is recomputed from the evolving tautomer, so a bond already set there counts
        // against its atoms.
        for (MolAtom endPoint : new MolAtom[]{genTautBond.getAtom1(), genTautBond.getAtom2()}) {
            final int remainingValence = this.calcRemainingValenceCountForAtom(this.originalGenericTautomer.indexOf(endPoint));
            if (remainingValence < 0) {
                // atom is burnt out
                return false;

            }
        }

        final RegionEdge valenceGraphEdge = this.bondIdx2Edge.get(tBondIdx);

        // Endpoints are read before removal because the edge can no longer be resolved afterwards,
        // and the logger needs both.
        final RegionNode node1 = this.remainingRegionGraph.getOriginOfEdgeHavingContent(valenceGraphEdge);
        final RegionNode node2 = this.remainingRegionGraph.getDestinationOfEdgeHavingContent(valenceGraphEdge);
        this.remainingRegionGraph.removeEdgeHavingContent(valenceGraphEdge);
        RegionMatchingLogger r = this.regionMatcher.getLogOut();
        r.addChange(RegionMatchingLogger.createEdgeRemovalChange(this.remainingRegionGraph, valenceGraphEdge, node1, node2));

        // Isolated nodes are dropped so they are not seen as terminal or summed into later
        // estimates.
        if (this.remainingRegionGraph.getAllEdgeContentsOf(node1).isEmpty()) {
            this.remainingRegionGraph.removeVertex(node1);
        }

        if (this.remainingRegionGraph.getAllEdgeContentsOf(node2).isEmpty()) {
            this.remainingRegionGraph.removeVertex(node2);
        }

        return true;
    }

    /**
     * Recomputes all node degrees from scratch, so it can be called again after each
     * fixRegionBond. Each assigned bond order adds two electrons; for example, a double bond adds
     * 4.
     */
    public int getMaxRemainingElectronCount() {

        this.resetRegionGraph();

        int eCount = 0;

        // Nodes with exactly one incident edge are chain ends; the list is used as a stack,
        // because removeLast takes the newest entry.
        final LinkedList<RegionNode> terminalNodes = this.initTerminalNodes();

        while (!terminalNodes.isEmpty()) {
            final RegionNode node = terminalNodes.removeLast();
            // A limit of 2 is enough to tell one open neighbour from several.
            final List<Pair<RegionNode, RegionEdge>> neighbours = getNonProcessedNeighbours(node, 2);

            if (neighbours.size() == 1) {

                final Pair<RegionNode, RegionEdge> neighbour = neighbours.get(0);
                final RegionEdge neighbourEdge = neighbour.right();
                final RegionNode neighbourNode = neighbour.left();

                // Bond order is picked greedily at the chain end, and the neighbour's degree is
                // lowered by it so later bonds see the reduced valence.
                final int bondTypeOfTerminalBond = this.calculateBondTypeOfTerminalBond(node, neighbourNode, neighbourEdge);
                neighbourEdge.estimatedBondType = bondTypeOfTerminalBond;
                eCount += bondTypeOfTerminalBond * 2;

                node.remainingRegionDegree = 0;
                neighbourNode.remainingRegionDegree -= bondTypeOfTerminalBond;
                // The neighbour becomes the new chain end when only one open neighbour remains; an
                // earlier node that fell to 0 no longer counts.
                if (this.getNonProcessedNeighbourCount(neighbourNode, 2) == 1) {
                    terminalNodes.add(neighbourNode);
                }
            } else {
                // A node with no open neighbour, or with more than one, is just closed.
                node.remainingRegionDegree = 0;
            }

            // Ring atoms are tried only after the chain-end stack drains inside the loop; the
            // nodes they free refill the stack.
            if (terminalNodes.isEmpty()) {
                eCount = this.addRingAtomsWithOnlySingleBonds(eCount, terminalNodes);
            }
        }

        // Edges still unassigned, mostly ring bonds, are covered by a bound instead of an
        // assignment.
        eCount += this.getRemainingCyclicECount();
        return eCount;
    }

    private int calculateBondTypeOfTerminalBond(RegionNode terminalNode, RegionNode neighbour, RegionEdge edgeToNeighbour) {

        // Aromatic ring bonds always get order 2; other ring bonds are capped at 2 and dropped to
        // 1 when they would form a second double ring bond on a carbon or nitrogen.
        if (this.classifier.isRingBond(terminalNode.origGraphIndex, neighbour.origGraphIndex)) {

            // aromatic bonds!
            if (this.isAromaticBond(this.originalGenericTautomer.getBond(edgeToNeighbour.origBondIdx))) {
                return 2;
            }

            int bondTypeOfTerminalBond = this.calculateBasicBondTypeOfTerminalBond(terminalNode, neighbour);
            bondTypeOfTerminalBond = Math.min(bondTypeOfTerminalBond, 2); // at most double bond if ring

            final boolean cumulated2 = this.isCumulatedDoubleRingBond(terminalNode, edgeToNeighbour, bondTypeOfTerminalBond);
            if (cumulated2) {
                bondTypeOfTerminalBond = 1;
            }

            return bondTypeOfTerminalBond;

        } else {
            return this.calculateBasicBondTypeOfTerminalBond(terminalNode, neighbour);
        }
    }

    private int calculateBasicBondTypeOfTerminalBond(RegionNode terminalNode, RegionNode neighbour) {

        // bond can be the maxim degree
        final int neighbourConnCount = this.getNonProcessedNeighbourCount(neighbour, neighbour.remainingRegionDegree + 1);
        // One unit of the neighbour's valence is kept for each of its other open neighbours.
        // Example: terminal degree 3, neighbour degree 3 with two open neighbours (the terminal
        // included) gives min(3, 3 - 1) = 2.
        int bondTypeOfTerminalBond = Math.min(terminalNode.remainingRegionDegree, neighbour.remainingRegionDegree - (neighbourConnCount - 1));
        return bondTypeOfTerminalBond;
    }

    private boolean isCumulatedDoubleRingBond(RegionNode terminalNode, RegionEdge edgeToNeighbour, int bondTypeOfTerminalBond) {

        if (bondTypeOfTerminalBond > 1) {
            // Applies only when a double or higher bond is proposed; it checks edges of this atom
            // already estimated above 1 and returns true if one of them is a ring bond.
            MolAtom origTerminalAtom = this.kekuleOrigMol.getAtom(terminalNode.origGraphIndex);

            // only carbon and nitrogen are checked
            if (origTerminalAtom.getAtno() <= 7 && origTerminalAtom.getAtno() >= 6) {
                for (RegionEdge edgeOfNode : this.remainingRegionGraph.getAllEdgeContentsOf(terminalNode)) {
                    if (edgeOfNode != edgeToNeighbour && edgeOfNode.estimatedBondType > 1) {
                        RegionNode node1 = this.remainingRegionGraph.getOriginOfEdgeHavingContent(edgeOfNode);
                        RegionNode node2 = this.remainingRegionGraph.getDestinationOfEdgeHavingContent(edgeOfNode);

                        RegionNode edgeOtherEnd = node1 == terminalNode ? node2 : node1;

                        if (this.classifier.isRingBond(terminalNode.origGraphIndex, edgeOtherEnd.origGraphIndex)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Closes any node whose remaining degree equals its count of open neighbours by giving each of
     * them a single bond. The limit of degree + 1 lets the size check tell "exactly equal" apart
     * from "more". Example: degree 2 with two open neighbours adds 4 electrons.
     */
    private int addRingAtomsWithOnlySingleBonds(int eCount, LinkedList<RegionNode> terminalNodes) {

        for (RegionNode nodeRing : this.remainingRegionGraph.getVertices()) {

            final List<Pair<RegionNode, RegionEdge>> ringNeighbours = this.getNonProcessedNeighbours(nodeRing, nodeRing.remainingRegionDegree + 1);
            if (ringNeighbours.size() == nodeRing.remainingRegionDegree) {
                //one single bond for each
                eCount += nodeRing.remainingRegionDegree * 2;

                nodeRing.remainingRegionDegree = 0;
                for (Pair<RegionNode, RegionEdge> ringNeighbour : ringNeighbours) {

                    RegionNode node = ringNeighbour.left();
                    // Each neighbour spends one unit on its single bond and is queued as a chain
                    // end if at most one open neighbour remains.
                    node.remainingRegionDegree--;

                    int connCount = this.getNonProcessedNeighbourCount(node, 2);
                    if (connCount <= 1) {
                        terminalNodes.add(node);
                    }
                }
            }
        }
        return eCount;
    }

    private LinkedList<RegionNode> initTerminalNodes() {
        final LinkedList<RegionNode> terminalNodes = new LinkedList<>();

        for (RegionNode node : this.remainingRegionGraph.getVertices()) {

            Collection<RegionEdge> incidentEdges = this.remainingRegionGraph.getAllEdgeContentsOf(node);
            if (incidentEdges.size() == 1) {
                terminalNodes.add(node);
            }
        }

        return terminalNodes;
    }

    /**
     * The smaller of the two bounds is used, so neither can overstate the result.
     */
    private int getRemainingCyclicECount() {

        final int nodeDegreeEstimate = this.getNodeDegreeBasedEstimate();
        final int edgeCountBasedEstimate = this.getEdgeCountBasedEstimate();

        return Math.min(edgeCountBasedEstimate, nodeDegreeEstimate);
    }

    private int getEdgeCountBasedEstimate() {
        int cyclicEdgeCount = 0;
        int acyclicEdgeCount = 0;

        for (SimpleGraph.Edge<RegionNode, RegionEdge> edge : this.remainingRegionGraph.getEdges()) {

            // Only edges left at order 0 by the earlier passes are counted.
            if (((RegionEdge) edge.getContent()).estimatedBondType == 0) {
                int origSourceIndex = ((RegionNode) edge.getOrigin()).origGraphIndex;
                int origTargetIndex = ((RegionNode) edge.getDestination()).origGraphIndex;

                if (this.classifier.isRingBond(origSourceIndex, origTargetIndex)) {
                    ++cyclicEdgeCount;
                } else {
                    ++acyclicEdgeCount;
                }
            }
        }
        // Ring edges give 2 electrons each plus 2 per pair, and acyclic edges give 4 each.
        // Example: 6 ring edges and 1 acyclic edge give 12 + 6 + 4 = 22; the integer division
        // already floors the pair count.
        final int edgeCountBasedEstimate = (int) (cyclicEdgeCount * 2 + Math.floor(cyclicEdgeCount / 2) * 2 + (acyclicEdgeCount * 4));

        return edgeCountBasedEstimate;
    }

    /**
     * Sums the leftover degree of every node still in the graph, closed nodes included, since they
     * contribute 0.
     */
    private int getNodeDegreeBasedEstimate() {
        int nodeDegreeEstimate = 0;
        for (RegionNode node : this.remainingRegionGraph.getVertices()) {
            nodeDegreeEstimate += node.remainingRegionDegree;
        }


        return nodeDegreeEstimate;
    }

    /**
     * Gives every node its current remaining valence and clears every edge estimate, so no state
     * carries over from an earlier pass.
     */
    private void resetRegionGraph() {

        for (RegionNode node : this.remainingRegionGraph.getVertices()) {
            node.remainingRegionDegree = this.calcRemainingValenceCountForAtom(node.origGraphIndex);
        }

        for (SimpleGraph.Edge<RegionNode, RegionEdge> edge : this.remainingRegionGraph.getEdges()) {
            ((RegionEdge) edge.getContent()).estimatedBondType = 0;
        }
    }

    /**
     * Aromatic atoms return a fixed 5, so fixRegionBond never rejects them. Other atoms take the
     * Kekulé valence minus the orders of their non-hydrogen bonds in the evolving tautomer.
     * Example: a valence of 4 with one double bond and one single bond leaves 1.
     */
    private int calcRemainingValenceCountForAtom(int atomIndex) {
        // Already when aromatic atom comes here, it cannot be removed from region graph again

        if (this.originalAtomHasAromaticBond(atomIndex)) {
            return 5;
        } else {
            int valence = this.kekuleOrigMol.getAtom(atomIndex).getValence();

            final MolAtom atom = this.evolvingGenericTautomerObj.getAtom(atomIndex);
            for (final MolBond bond : atom.getBondArray()) {

                if (bond.getOtherAtom(atom).getAtno() != 1) {
                    // Bond types of 4 or more count as a single unit.
                    if (bond.getType() < 4) {
                        valence -= bond.getType();
                    } else {
                        valence--;
                    }

                }
            }

            return valence;
        }
    }

    /**
     * True if any bond of the atom in the generic tautomer is aromatic by type or by marker.
     */
    private boolean originalAtomHasAromaticBond(int atomIndex) {
        for (MolBond origBond : this.originalGenericTautomer.getAtom(atomIndex).getBondArray()) {
            if (this.isAromaticBond(origBond)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAromaticBond(MolBond origBond) {
        return origBond.getType() == MolBond.AROMATIC || this.markedAromaticBonds.contains(origBond);
    }

    /**
     * Collects the neighbours that still have remaining degree, stopping once upperLimit is reached.
     *
     * @param node
     * @param upperLimit
     * @return
     */
    private List<Pair<RegionNode, RegionEdge>> getNonProcessedNeighbours(RegionNode node, int upperLimit) {
        final List<Pair<RegionNode, RegionEdge>> neighbours = new LinkedList<>();

        for (RegionEdge edge : this.remainingRegionGraph.getAllEdgeContentsOf(node)) {

            RegionNode node1 = this.remainingRegionGraph.getOriginOfEdgeHavingContent(edge);
            RegionNode node2 = this.remainingRegionGraph.getDestinationOfEdgeHavingContent(edge);

            if (node1 == node) {
                if (node2.remainingRegionDegree > 0) {
                    neighbours.add(new Pair(node2, edge));
                }
            } else {
                if (node1.remainingRegionDegree > 0) {
                    neighbours.add(new Pair(node1, edge));
                }
            }

            // stop early once the limit is reached
            if (neighbours.size() >= upperLimit) {
                return neighbours;
            }
        }

        return neighbours;
    }

    /**
     * Counts the same neighbours that getNonProcessedNeighbours collects, and stops once the count
     * reaches upperLimit.
     */
    private int getNonProcessedNeighbourCount(RegionNode node, int upperLimit) {
        int count = 0;

        for (RegionEdge edge : this.remainingRegionGraph.getAllEdgeContentsOf(node)) {
            RegionNode node1 = this.remainingRegionGraph.getOriginOfEdgeHavingContent(edge);
            RegionNode node2 = this.remainingRegionGraph.getDestinationOfEdgeHavingContent(edge);

            if (node1 == node) {
                if (node2.remainingRegionDegree > 0) {
                    count++;
                }
            } else {
                if (node1.remainingRegionDegree > 0) {
                    count++;
                }
            }

            if (count >= upperLimit) {
                return count;
            }
        }

        return count;
    }

    /**
     * Exposes the live graph itself, not a copy, so callers see every later removal.
     */
    RegionGraph<RegionNode, RegionEdge> getRemainingRegionGraph() {
        return remainingRegionGraph;
    }

}

package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Helper class converting Generic molecule from Markush structure to Graph
 * to perform the enumeration.
 */
public class ExpansionHelper {

    protected static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    protected static final String REPEATINGUNIT = "REPEATINGUNIT";

    /**
     * These are setseq values for helper atoms and bonds. HELPER_REPEATINGUNIT marks repeating
     * unit helpers and their bonds to member atoms.
     */
    protected static final int HELPER_ROOT = 3;
    protected static final int HELPER_BOND = 2;
    protected static final int HELPER_RGROUP = 1;
    protected static final int HELPER_LINKNODE = 5;
    protected static final int HELPER_MULTIBOND = 4;
    protected static final int HELPER_REPEATINGUNIT = 6;


    /**
     * Maps each expandable repeating unit Sgroup to its helper atom, and maps member atoms to the
     * helper chosen in initExpansionGraph. It is filled before any expansion is added and cleared
     * by finishExpansionGraph, so lookups only work while the graph is being built.
     */
    protected Hashtable<Object, MolAtom> helperTable = new Hashtable<Object, MolAtom>();
    protected Molecule mol = null;
    protected MoleculeGraph union = null;
    protected RgMolecule rgmol = null;
    protected MulticenterSgroup[] multicenterSgroups = null;

    //link node expansion order graph state
    private MoleculeGraph orderGraph = null;
    private MolAtom orderAtom = null;
    private MolAtom orderOuter0Atom = null;
    private MolAtom orderOuter1Atom = null;
    private HashSet<MolAtom> orderVisited = null;

    public ExpansionHelper() {

    }

    public ExpansionHelper(Molecule mol) {
        setMolecule(mol);
    }

    /**
     * Sets the format independent structure representation.
     *
     * @param mol the structure for enumeration
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
        }
        // setMolecule must run before findExpansionSequence or createExpansionGraph, because both
        // read union, mol and multicenterSgroups.
        union = mol.getGraphUnion();
        multicenterSgroups = ExpansionUtil.getMulticenterSgroups(mol);
    }

    /**
     * Returns the format independent structure representation currently used in
     * the enumeration.
     *
     * @return the structure for enumeration
     */
    public Molecule getMolecule() {
        return mol;
    }

    private enum Containment {
        SMALLEST, WRAPPER, LARGEST
    }

    /**
     * This is a hook. Returning false here skips every bond and multicenter bond expansion branch.
     */
    protected boolean areBondsIncluded() {
        return false;
    }

    /**
     * Finds such an order of the atoms of the expanded structure
     * that guarantees a final transferring of non-branching repetitions crossing link nodes.
     * <p>
     * When enumeration, a repeating unit is tried to be expanded in this order.
     *
     * @see #createExpansionGraph()
     * @see #findExpansionSequence(MoleculeGraph, MoleculeGraph)
     */
    public int[] findExpansionSequence() throws ExpansionException {
        MoleculeGraph graph = createExpansionGraph();
        return findExpansionSequence(graph, union);
    }

    /**
     * Finds an ordering of {@code graph}'s vertices that allows to expand the vertices
     * of {@code graph} in the same order. Returned order contains indices of {@code imol}.
     *
     * @param graph the graph created from the expanded repetitions
     *
     * @throws ExpansionException if the graph contains a dependency cycle
     *
     * @see #createExpansionGraph()
     */
    public int[] findExpansionSequence(MoleculeGraph graph, MoleculeGraph imol)
    throws ExpansionException {
        // This is a topological sort, with each bond ordering its atom1 before its atom2. For a
        // graph with no atoms it returns an empty array.
        int count = graph.getAtomCount();
        int[] predCounts = new int[count];
        IntVector[] successors = new IntVector[count];

        for (int i = graph.getBondCount() - 1; i >= 0; i--) {
            MolBond edge = graph.getBond(i);
            int a1 = graph.indexOf(edge.getAtom1());
            int a2 = graph.indexOf(edge.getAtom2());

            if (successors[a1] == null) {
                successors[a1] = new IntVector();
            }
            successors[a1].add(a2);
            predCounts[a2]++;
        }
        int[] sequence = new int[count];
        // Each pass scans all vertices and emits every vertex whose predecessor count is zero when
        // it is reached. A vertex freed by an earlier vertex in the same pass is taken in that
        // pass.
        for (int k = 0; k < count;) {
            int p = k;

            for (int i = 0; i < count; i++) {
                if (predCounts[i] == 0) {
                    // Helper atoms are not in imol, so they are numbered after its atoms by their
                    // Sgroup index. For example, with 10 atoms in imol, the helper of Sgroup 2
                    // gets 12.
                    int index = imol.indexOf(graph.getAtom(i));
                    if (index == -1) {
                        RepeatingUnitSgroup sgroup =
                                (RepeatingUnitSgroup) graph.getAtom(i).getProperty(REPEATINGUNIT);
                        index = getSgroupIndex(sgroup, mol);
                        assert index != -1;
                        index += imol.getAtomCount();
                    }
                    sequence[k++] = index;
                    if (k == count) {
                        break;
                    }
                    if (successors[i] != null) {
                        for (int j = successors[i].size() - 1; j >= 0; j--) {
                            predCounts[successors[i].get(j)]--;
                        }
                    }
                    // Marking the vertex as -1 keeps later passes from emitting it again. It also
                    // keeps findCycle from starting at it.
                    predCounts[i] = -1;
                }
            }
            // If a whole pass emits nothing, every remaining vertex still has an unemitted
            // predecessor, which means there is a dependency cycle.
            if (p == k) {
                MolAtom[] cycle = findCycle(graph, predCounts, successors);
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < cycle.length; i++) {
                    // Indexes in the message are 1-based. Helper atoms, which are absent from
                    // imol, print as 0.
                    b.append(" "+(imol.indexOf(cycle[i])+1));
                }
                throw new ExpansionException(
                        "Circular dependency in order graph.\nCycle atom indexes:"+new String(b));
            }
        }
        return sequence;
    }

    /**
     * Finds one of the dependency circles from {@code graph} runned in reverse order.
     *
     * @param graph the graph created from the expanded repetitions
     * @param predCounts an array that indicates the number of incoming edges of the vertices
     * @param successors the adjacency list of {@code graph}'s vertices
     */
    private static MolAtom[] findCycle(
            MoleculeGraph graph, int[] predCounts, IntVector[] successors) {
        //finds a vertex with non-zero incoming degree
        int k = -1;
        // Walks backwards from a vertex that still has predecessors, each time moving to a vertex
        // whose successor list contains the current one. The scan restarts after each step and
        // stops at the first repeated vertex.
        for (int i = 0; i < predCounts.length; i++) {
            if (predCounts[i] > 0) {
                k = i;
                break;
            }
        }
        List<MolAtom> list = new ArrayList<MolAtom>();
        list.add(graph.getAtom(k));

        for (int i = 0; i < predCounts.length; i++) {
            if (predCounts[i] > 0) {
                if ((successors[i] != null) && successors[i].contains(k)) {
                    k = i;
                    MolAtom atom = graph.getAtom(k);
                    if (list.contains(atom)) {
                        // The walked path is reversed, so consecutive entries follow edge
                        // direction.
                        MolAtom[] cycle = new MolAtom[list.size()];
                        for (int j = 0; j < cycle.length; j++) {
                            cycle[j] = list.get(cycle.length - 1 - j);
                        }
                        return cycle;
                    }
                    list.add(atom);
                    i = -1;
                }
            }
        }
        return null;
    }

    /**
     * Compares Sgroups by identity and returns -1 if the Sgroup is not found.
     */
    private static int getSgroupIndex(Sgroup sgroup, Molecule mol) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if (mol.getSgroup(i) == sgroup) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This method creates a graph for the expanded repeating units containing all link nodes, bonds and atoms
     * needed to be expanded. This graph is used to determine in which order the repeating union should
     * be expanded.
     */
    public MoleculeGraph createExpansionGraph() throws ExpansionException {
        SelectionMolecule graph = new SelectionMolecule();
        // Valence checking is turned off, so the dependency bonds added to the graph are not
        // checked against valence rules.
        graph.setValenceCheckEnabled(false);
        initExpansionGraph(graph);

        // The count is taken once, so only atoms present after initialisation are visited.
        int count = graph.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = graph.getAtom(i);

            if (atom.containsPropertyKey(REPEATINGUNIT)) {
                addRepeatingUnitExpansion(graph, atom);

            } else { //not a repeating unit

                if (atom.isLinkNode()) {
                    addLinkNodeExpansion(graph, atom);
                }
                if ((atom.getAtno() == 134) && (rgmol != null)) {
                    addRgroupExpansion(graph, atom);
                }
            }
        }
        // This clears helperTable, so helper lookups are only valid during this call.
        finishExpansionGraph(graph);
        return graph;
    }

    /**
     * Inits the graph with expanded atoms.
     *
     * @see #createExpansionGraph()
     */
    protected void initExpansionGraph(MoleculeGraph graph) throws ExpansionException {
        int count = union.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = union.getAtom(i);

            if (isExpandable(atom)) {
                graph.add(atom);
            }
        }
        
        count = mol.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = mol.getSgroup(i);

            if ((sgroup instanceof RepeatingUnitSgroup)
                    && isExpandable((RepeatingUnitSgroup) sgroup)) {
                MolAtom helper = createHelperAtom(HELPER_REPEATINGUNIT);
                helper.putProperty(REPEATINGUNIT, sgroup);
                // The label carries the Sgroup's index in mol.
                helper.setExtraLabel("sgroup: " + i);
                graph.add(helper);

                helperTable.put(sgroup, helper);

                for (int j = sgroup.getAtomCount() - 1; j >= 0; j--) {
                    MolAtom atom = sgroup.getAtom(j);
                    MolAtom sgHelper = helperTable.get(atom);

                    if (sgHelper != null) {
                        Sgroup outer = (Sgroup) sgHelper.getProperty(REPEATINGUNIT);

                        // A member atom keeps the helper of the smallest expandable repeating unit
                        // containing it. Units are compared by atom count. On equal counts the
                        // Sgroup with the lower index keeps the atom.
                        if (outer.getAtomCount() > sgroup.getAtomCount()) {
                            helperTable.put(atom, helper);
                        }
                    } else {
                        helperTable.put(atom, helper);
                    }
                }
            }
        }
    }

    /**
     * SMALLEST gives the first repeating unit starting at sgroup itself. WRAPPER gives the nearest
     * repeating unit strictly above sgroup, or null. LARGEST gives the outermost one in the parent
     * chain, or null if there is none.
     */
    private static Sgroup getOuterRepeatingUnit(Sgroup sgroup, Containment type) {
        Sgroup outer = null;
        Sgroup parent = sgroup;
        do {
            if (parent instanceof RepeatingUnitSgroup) {
                outer = parent;
                if (type == Containment.SMALLEST) {
                    return outer;
                } else if (type == Containment.WRAPPER) {
                    if (outer != sgroup) {
                        return outer;
                    }
                }
            }
            parent = parent.getParentSgroup();
        } while (parent != null);
        return type == Containment.WRAPPER ? null : outer;
    }


    /**
     * Closes, finishes the setup of the expansion graph.
     *
     * @see #createExpansionGraph()
     */
    protected void finishExpansionGraph(MoleculeGraph graph) {
        helperTable.clear();
    }

    /**
     * Informs the enumerator that the count computed by it may be approximate.
     */
    protected void setApproximateCount(boolean approx) {

    }

    /**
     * Each expandable atom of the Repeating unit is taken into the graph with a connection to the
     * representing helper atom.
     * <p>Not expanded Structures:
     * <ul><li> Embedded polymers
     * <li> Repeating unit with more than 4 crossing bonds
     * </ul>
     * Bonds are only expanded if {@link #areBondsIncluded()} returns true.
     */
    protected void addRepeatingUnitExpansion(MoleculeGraph graph, MolAtom atom)
    throws ExpansionException {
        Sgroup sgroup = (Sgroup) atom.getProperty(REPEATINGUNIT);

        // Expanding crossing bonds marks the count as approximate.
        if (areBondsIncluded()) {
            MolBond[] xbonds = sgroup.findCrossingBonds();

            for (int i = 0; i < xbonds.length; i++) {
                if (isExpandable(xbonds[i])) {
                    addBondListExpansion(graph, atom, xbonds[i]);
                    setApproximateCount(true);
                }
            }
            MoleculeGraph sgroupGraph = sgroup.getSgroupGraph();

            for (int i = sgroupGraph.getBondCount() - 1; i >= 0; i--) {
                MolBond bond = sgroupGraph.getBond(i);

                if (isExpandable(bond)) {
                    addBondListExpansion(graph, atom, bond);
                }
                if (isExpandableMultiBond(bond)) {
                    addMultiBondExpansion(graph, atom, bond);
                }
            }
        }

        // Member atoms that are not expandable get no edge from the helper.
        for (int i = sgroup.getAtomCount() - 1; i >= 0; i--) {
            MolAtom sgatom = sgroup.getAtom(i);

            if (isExpandable(sgatom)) {
                connect(graph, atom, sgatom, HELPER_REPEATINGUNIT);
            }
        }

        //link helper atom with the inner and the outer sgroup
        Sgroup outer = getOuterRepeatingUnit(sgroup, Containment.WRAPPER);
        MolAtom outerHelper = (outer != null) ? helperTable.get(outer) : null;
        if (outerHelper != null) {
            connect(graph, outerHelper, helperTable.get(sgroup));
        }
    }


    /**
     * Only concatenations handled. (Link nodes located at the ends of the fragment again.)
     *
     * <p>Bonds are expanded too if {@link #areBondsIncluded()} returns true.
     */    
    protected void addLinkNodeExpansion(MoleculeGraph graph, MolAtom atom)
    throws ExpansionException {
        int idx0 = atom.getLinkNodeOuterAtom(0);
        int idx1 = atom.getLinkNodeOuterAtom(1);

        MolBond outer0Bond = (idx0 != -1) ? atom.getBond(idx0) : null;
        MolBond outer1Bond = (idx1 != -1) ? atom.getBond(idx1) : null;
        MolAtom outer0Atom = (idx0 != -1) ? outer0Bond.getOtherAtom(atom) : null;
        MolAtom outer1Atom = (idx1 != -1) ? outer1Bond.getOtherAtom(atom) : null;

        if (areBondsIncluded()) {
            // The linker bond is outer0Bond unless it is missing or outer1Bond has a lower type.
            // With no outer bonds, no bond expansion is added.
            MolBond linkerBond = outer0Bond;
            if ((linkerBond == null) || ((outer1Bond != null) &&
                    (linkerBond.getType() > outer1Bond.getType())) ) {
                linkerBond = outer1Bond;
            }
            if ((linkerBond != null) && isExpandable(linkerBond)) {
                addBondListExpansion(graph, atom, linkerBond);
            }
        }

        orderGraph = graph;
        orderAtom = atom;
        orderOuter0Atom = outer0Atom;
        orderOuter1Atom = outer1Atom;
        if (orderVisited == null) {
            orderVisited = new HashSet<MolAtom>();
        }

        // The link node itself must not carry R-group attachment points.
        if (MolImportUtil.countAttachments(atom) != 0) {
            throw new ExpansionException(
                    "Link node adjacent to attachment atom.\n"+
                    "Union atom indexes:\n"+
                    "link node: "+(union.indexOf(atom)+1)+"\n"+
                    "R-group attachment point: "+(union.indexOf(atom)+1));
        }
        orderVisited.add(atom);

        // Every neighbour except the two outer atoms starts the repeated fragment. Each expandable
        // atom reached in it gets an edge from the link node.
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if ((ligand != orderOuter0Atom)&&(ligand != orderOuter1Atom)) {
                addExpansion(ligand, atom.getBond(i));
            }
        }
        orderVisited.clear();
    }

    /**
     * Recursive part of addLinkNodeExpansion().
     *
     * @param atom added expansion of this structural element
     * @see #addLinkNodeExpansion(MoleculeGraph, MolAtom)
     */
    private void addLinkNodeExpansion(MolAtom atom)
    throws ExpansionException {
        // Any R-group attachment point inside the repeated fragment stops the expansion.
        if (MolImportUtil.countAttachments(atom) != 0) {
            throw new ExpansionException(
                    "R-group attachment point within link node fragment.\n"+
                    "Union atom indexes:\n"+
                    "link node: "+(union.indexOf(orderAtom)+1)+"\n"+
                    "R-group attachment point: "+(union.indexOf(atom)+1));
        }
        orderVisited.add(atom);

        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            // Reaching an outer atom from inside the fragment means the fragment closes back on
            // the outside of the link node, which is reported as a cycle.
            if ((ligand == orderOuter0Atom)||(ligand == orderOuter1Atom)) {
                throw new ExpansionException(
                        "Circular dependency for link node.\n"+
                        "Union atom index: "+(union.indexOf(orderAtom)+1));
            }
            if (!orderVisited.contains(ligand)) {
                addExpansion(ligand, atom.getBond(i));
            }
        }

        // Atoms with atno 137 are looked up as central atoms of multicenter Sgroups, and all atoms
        // of that Sgroup join the fragment. Any other atom pulls in the central atoms of every
        // multicenter Sgroup containing it.
        if (atom.getAtno() == 137) {
            Sgroup sg = getMulticenterSgroup(atom);
            for (int i = sg.getAtomCount()-1; i >= 0; i--) {
                addExpansion(sg.getAtom(i));
            }

        } else { //not multicenter
            MolAtom[] multicenters = getMulticenters(atom);
            for (int i = 0; i < multicenters.length; i++) {
                addExpansion(multicenters[i]);
            }
        }

        MolAtom sgroupHelper = helperTable.get(atom);

        if (sgroupHelper != null) {
            Sgroup sgroup = (Sgroup) sgroupHelper.getProperty(REPEATINGUNIT);
            //find the outher-most containing repunit whose outer atom graph
            //doesn't contain the edge
            MolAtom helper = null;

            // Walks outward from the smallest containing unit while the unit's graph contains
            // neither outer atom. The helper of the last such unit is linked to the link node. If
            // even the smallest unit contains an outer atom, nothing is linked.
            while (true) {
                if ((sgroup.getSgroupGraph().contains(orderOuter0Atom))||
                    (sgroup.getSgroupGraph().contains(orderOuter1Atom))) {
                    break;
                }
                helper = helperTable.get(sgroup);
                sgroup = getOuterRepeatingUnit(sgroup, Containment.WRAPPER);
                if (sgroup == null) {
                    break;
                }
            }
            //connection check for outermost repetition wrapping the link node 

            if (helper != null) {
                addExpansion(helper);
            }
        }
    }
    private void addExpansion(MolAtom ligand)
    throws ExpansionException {
        if ((ligand == orderOuter0Atom)||(ligand == orderOuter1Atom)) {
            throw new ExpansionException(
                    "Circular dependency for link node.\n"+
                    "Union atom index: "+(union.indexOf(orderAtom)+1));
        }
        if (!orderVisited.contains(ligand)) {
            if (isExpandable(ligand)) {
                connect(orderGraph, orderAtom, ligand);
            }
            addLinkNodeExpansion(ligand);
        }
    }

    /**
     * This overload does not check the visited set or the outer atoms for ligand itself. The
     * recursive call checks the outer atoms among ligand's neighbours.
     */
    private void addExpansion(MolAtom ligand, MolBond bond)
    throws ExpansionException {
        if (isExpandable(ligand)) {
            connect(orderGraph, orderAtom, ligand);
        }
        if (areBondsIncluded()) {
            if (isExpandable(bond)) {
                addBondListExpansion(orderGraph, orderAtom, bond);
            }
            if (isExpandableMultiBond(bond)) {
                addMultiBondExpansion(orderGraph, orderAtom, bond);
            }
        }
        addLinkNodeExpansion(ligand);
    }
    /**
     * Connects the R-group atom to the expandable parts of each R-group member,
     * checking the attachment points of the members.
     * <p>The list of the member molecules is processed in reverse order.
     */
    private void addRgroupExpansion(MoleculeGraph graph, MolAtom atom)
    throws ExpansionException {
        int rgindex = rgmol.findRgroupIndex(atom.getRgroup());

        // An R atom whose R-group index is not found gets no edges.
        if (rgindex != -1) {
            for (int i = rgmol.getRgroupMemberCount(rgindex) - 1; i >= 0; i--) {
                Molecule rgroup = rgmol.getRgroupMember(rgindex, i);
                int innerCount = MolImportUtil.countAttachments(rgroup);
                int outerCount = atom.getBondCount();

                // Attachment checks apply only when the member has more than one atom beyond its
                // attachment count and the R atom has bonds. For example, an R atom with 2 bonds
                // fails against a member with 1 attachment point.
                if ((rgroup.getAtomCount() - innerCount > 1) &&
                        (outerCount != 0)) { //non-M=N R-group?
                    if (innerCount == 0) {
                        throw new ExpansionException(
                                "No R-group attachment point for atom: R" + atom.getRgroup());
                    }
                    if (innerCount < outerCount) {
                        throw new ExpansionException(
                                "Inconsistent R-group attachment data for atom: R" +
                                atom.getRgroup() + " innerCount=" + innerCount +
                                " outerCount=" + outerCount);
                    }
                }
                // Every member is connected, including members that skipped the attachment checks.
                addRgroupMemberExpansion(graph, atom, rgroup, i);
            }
        }
    }

    /**
     * Connect the PseudoAtom to all atoms of the R-group member
     *
     * @param graph the graph to be built :)
     * @param atom the pseudo atom we try to expand
     * @param rgroup the currently considered Rgroup member
     * @param index the number of the currently Rgroup member
     */
    protected void addRgroupMemberExpansion(
            MoleculeGraph graph, MolAtom atom, Molecule rgroup, int index)
    throws ExpansionException {
        for (int i = rgroup.getAtomCount() - 1; i >= 0; i--) {
            MolAtom depatom = rgroup.getAtom(i);
            if (isExpandable(depatom)) {
                connect(graph, atom, depatom);
            }
        }
        // Only Sgroups that have a helper, meaning expandable repeating units, get an edge.
        for (int i = rgroup.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sgroup = rgroup.getSgroup(i);
            MolAtom sgroupHelper = helperTable.get(sgroup);

            if (sgroupHelper != null) {
                connect(graph, atom, sgroupHelper);
            }
        }
        if (areBondsIncluded()) {
            for (int i = rgroup.getBondCount() - 1; i >= 0; i--) {
                MolBond depbond = rgroup.getBond(i);

                if (isExpandable(depbond)) {
                    addBondListExpansion(graph, atom, depbond);
                }
                if (isExpandableMultiBond(depbond)) {
                    addMultiBondExpansion(graph, atom, depbond);
                }
            }
        }
    }

    /**
     * Hook for the expansion of a bond list; does nothing here.
     *
     * @param graph the graph to be built
     * @param atom the pseudo atom we try to expand
     * @param bond the bond we want to expand (a queryBond or polymer conntected bond)
     */
    protected void addBondListExpansion(MoleculeGraph graph, MolAtom atom, MolBond bond) {
    }

    /**
     * Hook for the multicenter expansion; does nothing here.
     */
    protected void addMultiBondExpansion(MoleculeGraph graph, MolAtom atom, MolBond bond)
    throws ExpansionException {
    }

    /**
     * Do the final connection between two graph nodes (helper, molatom).
     *
     * @param graph the graph to be built
     * @param atom a pseudo atom we try to expand
     * @param depatom a real atom inside the selected Sgroup
     *
     * @see #connect(MoleculeGraph, MolAtom, MolAtom, int)
     */
    protected static void connect(MoleculeGraph graph, MolAtom atom, MolAtom depatom) {
        // The bond runs from atom to depatom, and findExpansionSequence places atom1 of every bond
        // before atom2, so the argument order fixes which node is expanded first.
        graph.add(new MolBond(atom, depatom));
    }

    /**
     * Do the final connection between two graph nodes (helper, molatom) and set them.
     *
     * @param graph the graph to be built :)
     * @param atom a pseudo atom we try to expand
     * @param depatom a real atom inside the selected Sgroup
     * @param set the value to be set
     *
     * @see #connect(MoleculeGraph, MolAtom, MolAtom)
     */
    protected static void connect(MoleculeGraph graph, MolAtom atom, MolAtom depatom, int set) {
        MolBond b =  new MolBond(atom, depatom);
        b.setSetSeq(set);
        graph.add(b);
    }

    /**
     * Returns true if an atom has an expandable structural element like
     * Markush / Polymer / Link node / Homology group object.
     */
    public boolean isExpandable(MolAtom atom) {
        int atno = atom.getAtno();

        // Atoms with atno 134 count only when the molecule is an RgMolecule. Atoms with atno 128
        // always count. Atoms with atno 136 count only when HomologyUtil handles or converts their
        // alias.
        return (((atno == 134) && (rgmol != null)) ||
                (atno == 128) ||
                atom.isLinkNode() ||
                atom.containsPropertyKey(REPEATINGUNIT) ||
                ((atno == 136) && (
                    HomologyUtil.isHandledHomology(atom.getAliasstr()) ||
                    HomologyUtil.isConvertibleHomology(atom.getAliasstr()))));
    }

    /**
     * Returns true if the corresponding bond is expandable.
     */
    public boolean isExpandable(MolBond bond) {
        return bond.isQuery();
    }

    /**
     * Returns true if the repeating unit is not a polymer and has at most 4 crossing bonds.
     */
    public boolean isExpandable(RepeatingUnitSgroup sgroup) {
        // A unit with 5 or more crossing bonds is not expandable. It gets no helper, and its atoms
        // map to no helper.
        return PolymerUtil.isPolymerSgroup(sgroup) == false &&
           sgroup.findCrossingBonds().length <= 4;
    }

    public boolean isExpandableMultiBond(MolBond bond) {
        // Bonds of type 9 are excluded.
        return bond.getType() != 9 &&
               (bond.getAtom1().getAtno() == 137 ||
                bond.getAtom2().getAtno() == 137);
    }

    /**
     * Returns a new helper atom with default setseq value.
     */
    public static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom();
    }

    /**
     * Returns a new helper atom with the given setseq value.
     */
    public static MolAtom createHelperAtom(int set) {
        return ExpansionUtil.createHelperAtom(set);
    }

    /**
     * Returns true if the atom is a helper atom.
     */
    public static boolean isHelperAtom(MolAtom atom) {
        return ExpansionUtil.isHelperAtom(atom);
    }

    /**
     * Returns null when no multicenter Sgroup has this central atom.
     */
    private Sgroup getMulticenterSgroup(MolAtom centralAtom) {
        for (int i = 0; i < multicenterSgroups.length; i++) {
            if (multicenterSgroups[i].getCentralAtom() == centralAtom) {
                return multicenterSgroups[i];
            }
        }
        return null;
    }

    /**
     * An atom in several multicenter Sgroups yields one central atom per Sgroup.
     */
    private MolAtom[] getMulticenters(MolAtom sgroupAtom) {
        List<MolAtom> multicenters = new ArrayList<MolAtom>();
        for (int i = 0; i < multicenterSgroups.length; i++) {
            if (multicenterSgroups[i].getSgroupGraph().contains(sgroupAtom)) {
                multicenters.add(multicenterSgroups[i].getCentralAtom());
            }
        }

        MolAtom[] res = new MolAtom[multicenters.size()];
        multicenters.toArray(res);
        return res;
    }

    /**
     * <p>Checks if a bond of a selected multicenter atom connects atoms of the same fragment
     * and throws an ExpansionException in that case.
     * Only atoms selected according to {@link SelectionUtil#isSelected} are checked.
     *
     * @param mol molecule to check
     * @throws ExpansionException
     */
    public static void checkPositionVariation(Molecule mol)
    throws ExpansionException {
        // Only multicenter Sgroups with a selected central atom are checked. A bond to another
        // atno 137 atom is checked only when that atom is the central atom of an earlier Sgroup,
        // so a bond between two central atoms is checked once, from the later Sgroup.
        MulticenterSgroup[] multiCenterSgroups = ExpansionUtil.getMulticenterSgroups(mol);
        for (int multicenterSGIndex=0; multicenterSGIndex<multiCenterSgroups.length; multicenterSGIndex++) {
            MulticenterSgroup multicenterSgroup = multiCenterSgroups[multicenterSGIndex];
            MolAtom centralAtom = multicenterSgroup.getCentralAtom();
            //substituents of the multicenter sgroup
            if (SelectionUtil.isSelected(centralAtom)) {
                for (MolBond bond : centralAtom.getBondArray()) {
                    MolAtom otherAtom = bond.getOtherAtom(centralAtom);
                    if (otherAtom.getAtno() == 137) {
                        for (int k=0; k<multicenterSGIndex; k++) {
                            MulticenterSgroup otherMulticenterSgroup = multiCenterSgroups[k];
                            if (otherMulticenterSgroup.getCentralAtom() == otherAtom) {
                                checkPositionVariation(bond);
                                break;
                            }
                        }
                    } else {
                        checkPositionVariation(bond);
                    }
                }
            }
        }
    }

    /**
     * Checks if a given position variation bond connects atoms of the same fragment.
     *
     * @param bond bond to check
     * @throws ExpansionException
     */
    public static void checkPositionVariation(MolBond bond)
    throws ExpansionException {
        // Bonds of type 9 are never checked.
        if (bond.getType() == 9) {
            return;
        }
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        // Only bonds with both ends selected are checked.
        if (SelectionUtil.isSelected(atom1) &&
            SelectionUtil.isSelected(atom2)) {

            Molecule parent = (Molecule) atom1.getParent();
            int atomIndex1 = parent.indexOf(atom1);
            int atomIndex2 = parent.indexOf(atom2);
            int bondIndex = parent.indexOf(bond);

            // The bond is removed on a clone and every non-multicenter Sgroup is ungrouped there.
            // If both ends still fall into one fragment, another path joins them and the exception
            // is thrown.
            Molecule parentClone = parent.clone();
            parentClone.removeBond(bondIndex);
            for (int i=parentClone.getSgroupCount()-1; i>=0; i--) {
                Sgroup sg = parentClone.getSgroup(i);
                if (!(sg instanceof MulticenterSgroup)) {
                    parentClone.ungroupSgroup(sg, 0);
                }
            }
            int[] fragIds = parentClone.getFragIds(1);
            if (fragIds[atomIndex1] == fragIds[atomIndex2]) {
                // Atom indexes in the message are 1-based.
                throw new ExpansionException("Position variation bond connects atoms in same fragment. " +
                                             "Atoms: " + (parent.indexOf(atom1)+1) +
                                             ", " + (parent.indexOf(atom2)+1));
            }
        }
    }

}

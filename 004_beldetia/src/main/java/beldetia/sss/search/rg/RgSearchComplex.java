/*
 * Matches a query made of a root structure and R-group nodes against a target molecule, returning
 * one complete hit per findNext call. Each member of each defined R-group is searched on its own
 * once per target. Then, for every hit of the root part, depth-first backtracking picks for each
 * R-node either one valid member hit or an empty "dummy" hit. Conflict tables, a set of covered
 * target bonds and occurrence counters are built per root hit and shared by the backtracking and
 * by the final RestH, chirality, exact-graph, S* and occurrence checks. The current root hit and
 * the chosen combination persist between calls, so repeated findNext calls resume where the last
 * one stopped, and setTarget resets all of it.
 */
package beldetia.sss.search.rg;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.ArrayTools;
import beldetia.core.util.BondTable;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchTimeoutException;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.timeout.TimeLimit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;
import com.beldetia.search.util.rgmol.OccurrenceParser;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles complex R-groups connections.
 */
public class RgSearchComplex implements RgSearcher {

    /**
     * Supplies the root, the R-group definitions looked up by group ID minus one, the R-nodes and
     * the chirality and S* data that every check reads.
     */
    private RgSearchQuery query;

    /**
     * Runs each R-group member's search molecule against the target; it gets its target lazily in
     * searchForSubstituents, not in setTarget.
     */
    private SimpleSearcher memberSearch = null;
    /**
     * Enumerates hits of the query root; each of its hits starts one backtracking run over the
     * R-nodes.
     */
    private SimpleSearcher rootSearch = null;

    /**
     * Caller's options; its dirty flag decides whether the two searchers are rebuilt with a new
     * options object that has order-sensitive search turned on.
     */
    private MolSearchOptions searchOptions;

    /**
     * False after construction and after each setTarget, so the first findNext on a target reruns
     * every member search.
     */
    private boolean substituentSearchReady = false;
    /**
     * True while target is the explicit-H copy, which makes findNext translate hit indexes that
     * lie past the input atom count.
     */
    private boolean targetHydrogenized = false;
    /**
     * Molecule actually searched, either inputTarget or targetWithH as chosen by
     * initHydrogenizeTarget.
     */
    private Molecule target = null;
    /**
     * Target as given by the caller; its atom count is the limit at and above which hit indexes
     * are treated as added hydrogens.
     */
    private Molecule inputTarget = null;
    /**
     * Cached explicit-H clone of inputTarget, built at most once per target and cleared by
     * setTarget.
     */
    private Molecule targetWithH = null;

    /**
     * For each R-node, the index of its selected valid hit, or -1 while the node is not placed in
     * the current combination.
     */
    int[] hitCombination;
    /**
     * For each R-node, whether its selected hit is the empty dummy hit, which is stored after all
     * real valid hits.
     */
    boolean[] isDummy;
    /**
     * Backtracking order: the R-node ID placed at each level, -1 for levels not reached yet.
     */
    int[] rgNodeIdInCombination;
    /**
     * Never zero, because the constructor rejects queries without R-nodes, so level 0 always
     * exists.
     */
    int rgNodeCount;
    /**
     * Array positions are the node IDs used by hitCombination, isDummy, conflicts and the negative
     * node references in the query data.
     */
    private final RgNode[] rgnodes;
    /**
     * Per R-group, keyed by group ID minus one: whether an empty dummy hit may stand for its
     * nodes; false makes preCheckOccurrence drop their dummy hits.
     */
    private Map<Integer, Boolean> emptyHitCanSatisfyRGroup;
    /**
     * Per R-group, the number of R-nodes in the query that belong to it, which is the highest
     * occurrence count a combination can give it.
     */
    private Map<Integer, Integer> rGroupMaximumOccurrenceCount;
    /**
     * Marks the R-groups that at least one other R-group names as its dependency.
     */
    private Map<Integer, Boolean> rGroupDepended;
    /**
     * True when some R-group may be empty or takes part in a dependency, so occurrence bounds are
     * also tested on partial combinations during backtracking.
     */
    private boolean needsOccurenceAndDependencyCalculationDuringBackTrack;

    /**
     * Root hit currently being extended; null makes findNext fetch the next root hit.
     */
    SearchHit lastHit = null;
    /**
     * Whether the valid hits, conflict table and backtracking arrays already belong to lastHit; if
     * true the backtracking resumes at the deepest level.
     */
    boolean lastHitInitialized = false;
    /**
     * conflicts[i][j][h1][h2], allocated only for i < j, is true when valid hit h1 of node i
     * cannot be combined with valid hit h2 of node j.
     */
    boolean[][][][] conflicts = null;
    /**
     * Target bonds covered by the root match plus the connecting bonds of the member hits placed
     * so far, kept in step with the backtracking for the RestH check.
     */
    Set<Integer> hitBondIndexes = null;
    /**
     * Target atoms handed on to both searchers as excluded; may be null.
     */
    private int[] excludedTargetAtoms;
    /**
     * Tested before each attempt in findNext; null means the search never times out.
     */
    private TimeLimit timeLimit;

    /**
     * Stores the inputs, copies the query's R-nodes into a fixed array and builds both searchers;
     * hydrogenizing the first target happens inside initSearcher.
     */
    public RgSearchComplex(MolSearchOptions seachOptions, String licenseEnvironment, final RgSearchQuery query, final Molecule target, int[] excludedTargetAtoms, TimeLimit timeLimit) throws SearchException {
        this.searchOptions = seachOptions;
        this.target = target;
        this.inputTarget = target;
        this.excludedTargetAtoms = excludedTargetAtoms;
        this.query = query;
        this.timeLimit = timeLimit;

        this.rgnodes = query.getRgnodes().toArray(new RgNode[0]);
        this.rgNodeCount = rgnodes.length;
        // A query without R-nodes leaves nothing to backtrack over, so it is refused with
        // IllegalArgumentException.
        if (rgNodeCount == 0) {
            throw new IllegalArgumentException("Rg molecule with only unused definitions is not supported by rgroup complex search.");
        }
        initSearcher();
    }

    /**
     * Switches to a new target: every per-target cache and the current root hit are dropped, so
     * the next findNext repeats the member searches and starts again from the first root hit.
     */
    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        this.excludedTargetAtoms = excludedTargetAtoms;
        this.inputTarget = target;
        this.target = target;
        this.targetWithH = null;
        this.substituentSearchReady = false;
        this.lastHit = null;
        this.lastHitInitialized = false;
        // Runs before the root searcher is updated so that, for queries with explicit hydrogens,
        // it receives the hydrogenized copy.
        initHydrogenizeTarget();
        if (rootSearch != null) {
            rootSearch.setTarget(this.target, excludedTargetAtoms);
        }
    }

    /**
     * Runs every member of every defined R-group against the target and stores each hit together
     * with its stereo matching directions, so stereo list entry k belongs to base hit k.
     */
    private void searchForSubstituents() throws SearchException {
        memberSearch.setTarget(target, excludedTargetAtoms);

        // Hits from any earlier target are cleared for every member in a pass of its own before
        // any new search runs.
        for (RgGroup rg : query.getRgroups().values()) {
            if (rg != null) {
                for (int memberIndex = 0; memberIndex < rg.getMemberCount(); memberIndex++) {
                    RgMember rm = rg.getMember(memberIndex);
                    rm.clearSearchHits();
                }
            }
        }

        for (RgGroup rg : query.getRgroups().values()) {
            if (rg != null) {
                for (int memberIndex = 0; memberIndex < rg.getMemberCount(); memberIndex++) {
                    RgMember rm = rg.getMember(memberIndex);
                    Molecule mol = rm.getSearchMolecule();

                    memberSearch.setQuery(mol);
                    SearchHit hit = null;
                    // Filled in step with the hits found below, one map per hit in the same order;
                    // later code finds a hit's stereo map by its index.
                    List<Hashtable<String, Boolean>> stereoList = new ArrayList<Hashtable<String, Boolean>>();
                    while ((hit = memberSearch.findNextHit()) != null) {
                        rm.addSearchHit(hit);
                        Hashtable<String, Boolean> stereoMatching = getStereoMatchingDirections(memberSearch, hit.getSingleHit());
                        stereoList.add(stereoMatching);
                    }
                    rm.setStereoList(stereoList);
                }
            }
        }
    }

    /**
     * Returns the next complete R-group hit, or null once the root searcher has no more hits. For
     * each root hit it asks calculateNextCombinationForRootHit for the next compatible member
     * combination; when none remains the root hit is dropped and the next one fetched. The time
     * limit is checked before every attempt, and SearchTimeoutException is thrown once it has
     * expired.
     */
    @Override
    public SearchHit findNext() throws SearchException {
        // Member hits do not depend on the root hit, so they are computed lazily, once per target.
        if (!substituentSearchReady) {
            searchForSubstituents();
            substituentSearchReady = true;
        }

        while (timeLimit == null || !timeLimit.isExpired()) {
            if (lastHit == null) {
                // A new root hit resets lastHitInitialized, so its valid hits and conflicts are
                // rebuilt before backtracking.
                lastHit = rootSearch.findNextHit();
                lastHitInitialized = false;
                if (lastHit == null) {
                    return null;
                }
            }

            int[][] groupHitOld = lastHit.getGroupHit();
            // Sized as the root hit plus one slot per R-node; copyRootHitToFinalHit and
            // copyMemberHitToRAtomHit fill it by original query atom index.
            int[][] groupHitNew = new int[groupHitOld.length + rgNodeCount][];

            // Computed on every attempt, including resumed ones, because the combination checks
            // compare member stereo against it.
            Hashtable<String, Boolean> hitStereo = getStereoMatchingDirections(rootSearch, lastHit.getSingleHit());
            // lastHit stays set after a success, so the next call continues this root hit with its
            // following combination.
            if (calculateNextCombinationForRootHit(lastHit, hitStereo)) {
                copyRootHitToFinalHit(groupHitOld, groupHitNew);
                copyMemberHitToRAtomHit(groupHitNew);
                correctAddedTargetHydrogenHitIndexes(groupHitNew);
                return new SearchHit(groupHitNew);
            } else {
                // No combination is left for this root hit, so the next pass of the loop fetches a
                // new one.
                lastHit = null;
            }
        }
        throw new SearchTimeoutException();
    }

    /**
     * Runs after root and member indexes are in place, and only when explicit hydrogens were added
     * to the target.
     */
    private void correctAddedTargetHydrogenHitIndexes(int[][] groupHit) {
        if (!targetHydrogenized) {
            return;
        }
        for (int i = 0; i < groupHit.length; i++) {
            translateTargetHydrogenIndexes(groupHit[i]);
        }
    }

    /**
     * Replaces every index at or past the input atom count with the negated index of that atom's
     * first ligand, since the added hydrogens do not exist in the caller's molecule. A hydrogen on
     * atom 0 becomes Integer.MIN_VALUE because -0 would read as atom 0 itself. Example: with 10
     * input atoms, entry 12 whose first ligand is atom 3 becomes -3.
     */
    private void translateTargetHydrogenIndexes(int[] array) {
        if (array == null) {
            return;
        }
        int max = inputTarget.getAtomCount();
        for (int i = 0; i < array.length; i++) {
            if (array[i] >= max) {
                MolAtom hAtom = target.getAtom(array[i]);
                int ownerIndex = target.indexOf(hAtom.getLigand(0));
                if (ownerIndex == 0) {
                    array[i] = Integer.MIN_VALUE;
                } else {
                    array[i] = -ownerIndex;
                }
            }
        }
    }

    /**
     * Each R-node's slot receives all target atoms of its selected valid hit, concatenated group
     * by group into one array, at that R-atom's index in the original query.
     */
    private void copyMemberHitToRAtomHit(int[][] groupHitNew) {
        for (int rnIndex = 0; rnIndex < rgNodeCount; rnIndex++) {
            RgNode rgNode = rgnodes[rnIndex];
            RgNodeSearchHit nodeHit = rgNode.getValidHit(hitCombination[rnIndex]);
            groupHitNew[rgNode.atomIndex] = Ints.concat(nodeHit.searchHit.getGroupHit());
        }
    }

    /**
     * Root hit groups run consecutively over the non-R atoms of the original query, so hitIndex
     * advances only on those. Example: original query C, R, N with root groups {a},{b} gives slot
     * 0 = {a} and slot 2 = {b}; slot 1 is filled by copyMemberHitToRAtomHit.
     */
    private void copyRootHitToFinalHit(int[][] groupHitOld, int[][] groupHitNew) {
        Molecule originalQuery = query.getOriginalQuery();
        int atomCount = originalQuery.getAtomCount();
        int hitIndex = 0;
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            // R-atoms (atomic number 134) are not part of the root hit
            if (originalQuery.getAtom(atomIndex).getAtno() != 134) {
                groupHitNew[atomIndex] = groupHitOld[hitIndex];
                hitIndex++;
            }
        }
    }

    /**
     * Same as setTarget(target, null), with no excluded atoms.
     */
    public void setTarget(Molecule target) {
        setTarget(target, null);
    }

    /*
     * Called once, from the constructor.
     */
    private void initSearcher() throws SearchException {
        // The R-group counters and the hydrogenized target must exist before the root searcher
        // gets its target at the end of this method.
        initRGroupLogicChecker();
        initHydrogenizeTarget();
        // rootSearch is only assigned in this method, so here it is created and the options are
        // flagged dirty, which makes the next block apply order-sensitive options to it.
        if (rootSearch == null) {
            rootSearch = SimpleSearcherFactory.createSearcherWithoutAromatization();
            searchOptions.setDirty(true);
        }

        if (searchOptions.isDirty()) {
            // Order-sensitive search is switched on in this new options object only, not in
            // searchOptions.
            MolSearchOptions mso = new MolSearchOptions(2);
            searchOptions.clonecopyOptions(mso);
            mso.setOrderSensitiveSearch(true);
            rootSearch = SimpleSearcherFactory.createSearcherWithoutAromatization(rootSearch, mso);
        }

        if (memberSearch == null) {
            memberSearch = SimpleSearcherFactory.createSearcherWithoutAromatization();
            searchOptions.setDirty(true);
        }
        if (searchOptions.isDirty()) {
            MolSearchOptions mso = new MolSearchOptions(2);
            searchOptions.clonecopyOptions(mso);
            mso.setOrderSensitiveSearch(true);
            memberSearch = SimpleSearcherFactory.createSearcherWithoutAromatization(memberSearch, mso);
        }
        // Cleared after both searchers are built so the flag does not carry over.
        searchOptions.setDirty(false);

        // Only the root searcher gets its target here; the member searcher gets it in
        // searchForSubstituents.
        rootSearch.setTarget(target, excludedTargetAtoms);
        rootSearch.setQuery(query.getRoot());
    }

    /**
     * Fills the per-group tables read by preCheckOccurrence and the backtracking. A group that has
     * no dependency and that no group depends on may be left empty only if its occurrence text
     * accepts the range from zero to its R-node count; an empty occurrence text forbids empty hits
     * for it. Every group with a dependency or a dependent may be empty and turns on occurrence
     * checking during backtracking.
     */
    private void initRGroupLogicChecker() {
        // calculate some counters to be able to decide during search
        /*
         * Logic is following:
         * - we allow hits for empty R-groups (an empty R-group is a RPen atom without sub-structure).
         * - we allow hits for R-groups having occurence definition allowing at least zero
         * occurence of the given R-group.
         * - if the empty group can not satisfy occurence then the non empty hits also can not stand.
         *
         */

        needsOccurenceAndDependencyCalculationDuringBackTrack = false;
        emptyHitCanSatisfyRGroup = Maps.newHashMap();
        rGroupMaximumOccurrenceCount = Maps.newHashMap();
        rGroupDepended = Maps.newHashMap();

        for (RgNode rgNode : rgnodes) {
            // R-group maps use group ID minus one as key, the same key the query's R-group map is
            // read with.
            int rGroupid = rgNode.groupID - 1;
            // After this loop each key holds its group's R-node count. Example: R1 placed on three
            // atoms gives key 0 -> 3.
            modifyCountByNumber(rGroupMaximumOccurrenceCount, rGroupid, 1);
            RgGroup rgGroup = query.getRgroups().get(rGroupid);
            boolean isDependedRgroup = rgGroup != null && rgGroup.getDependency() != 0;
            if (isDependedRgroup) { // it is a depended R-group
                // Dependency values are 1-based group IDs, so the depended-on group is stored
                // under dependency minus one.
                rGroupDepended.put(rgGroup.getDependency() - 1, true);
            }
        }

        for (Integer rgroupId : query.getRgroups().keySet()) {
            RgGroup rgGroup = query.getRgroups().get(rgroupId);
            String occurrence = rgGroup.getOccurrence();
            // Groups outside every dependency can settle their empty-hit permission now, from
            // their own occurrence text alone.
            if (rgGroup.getDependency() == 0 && !getValue(rGroupDepended, rgroupId)) {
                // no one depend on this so we don't need to keep track of occurence backtrack and dependencies
                if ("".equals(occurrence)) { //in this case we can not have empty r-groups, otherwise all of them becomes empty
                    emptyHitCanSatisfyRGroup.put(rgroupId, false);
                    continue;
                }
                OccurrenceParser op = new OccurrenceParser(occurrence);
                if (op.testInterval(0, getCount(rGroupMaximumOccurrenceCount, rgroupId))) {
                    // null for current rgroup would satisfy...so initialize.
                    emptyHitCanSatisfyRGroup.put(rgroupId, true);
                    needsOccurenceAndDependencyCalculationDuringBackTrack = true;
                } else {
                    // we can not spoil our match with null becouse we can not reach the interval start
                    emptyHitCanSatisfyRGroup.put(rgroupId, false);
                }
            } else {
                // explicitly say such R-group can be null
                emptyHitCanSatisfyRGroup.put(rgroupId, true);
                needsOccurenceAndDependencyCalculationDuringBackTrack = true;
            }
        }
    }

    /**
     * Adds change to the counter, treating an absent key as zero, so the first call stores change
     * itself.
     */
    private void modifyCountByNumber(Map<Integer, Integer> counterMap, int rgroupId, int change) {
        Integer actualCount  = counterMap.get(rgroupId);
        if (actualCount == null) counterMap.put(rgroupId, change);
        else counterMap.put(rgroupId, actualCount + change);
    }

    /**
     * Absent keys read as zero here and as false in getValue, so groups with no R-node or no entry
     * need no special case.
     */
    private int getCount(Map<Integer, Integer> counterMap, int rgroupId) {
        Integer count  = counterMap.get(rgroupId);
        if (count == null) return 0;
        return count;
    }

    private boolean getValue(Map<Integer, Boolean> map, int rgIdx) {
        Boolean ret = map.get(rgIdx);
        if (ret == null) return false;
        return ret;
    }

    /**
     * Advances the backtracking to the next combination of valid hits for rootHit that passes
     * checkCurrentCombination and returns true, or returns false when none is left. A new root hit
     * starts at level 0 after initMemberHitBacktrack; after a returned hit the search resumes at
     * the deepest level, so the last placed node tries its next hit. Levels below rgNodeCount
     * place one node each; level rgNodeCount means every node is placed and the full checks run.
     */
    private boolean calculateNextCombinationForRootHit(SearchHit rootHit, Hashtable<String, Boolean> rootStereo) throws SearchException {

        int level = lastHitInitialized ? rgNodeCount - 1 : 0;

        if (!initMemberHitBacktrack(rootHit, rootStereo)) {
            return false;
        }
        while (level != -1) {
            if (level < rgNodeCount) {
                int selectedNodeId = rgNodeIdInCombination[level];
                int selectedIndex = hitCombination[selectedNodeId];
                // Hits remain for this node, dummy included, so the next compatible one is tried;
                // the returned level is one deeper on success or unchanged otherwise, and then the
                // node sits on its last hit and falls into the else branch on the next pass.
                if (hitCombination[selectedNodeId] + 1 < rgnodes[selectedNodeId].getValidHitCount()) {
                    level = findNextSuitableRgNodeHitCombination(level, selectedNodeId, selectedIndex);
                } else {
                    // Exhausted: the node's connecting bonds leave the covered set, the node is
                    // unplaced and control returns to the previous level, whose node then tries
                    // its next hit.
                    if (selectedIndex > -1) {
                        removeHitBondIndexes(rgnodes[selectedNodeId].getValidHit(selectedIndex));
                    }
                    hitCombination[selectedNodeId] = -1;
                    rgNodeIdInCombination[level] = -1;
                    isDummy[selectedNodeId] = false;
                    level--;
                }
            } else {
                if (checkCurrentCombination(rootHit, rootStereo)) {
                    return true;
                } else {
                    // The complete combination failed; stepping back one level makes the last
                    // placed node try its next hit.
                    level--;
                }
            }
        }

        return false;
    }

    /**
     * Builds all per-root-hit state once, guarded by lastHitInitialized, which calculateValidHits
     * sets. calculateConflicts must come first because it allocates the table that
     * checkRRConnections and checkRRCT write into; preCheckOccurrence runs after it, so the table
     * stays sized to include dummy hits. Returns false when some R-node is left with no valid hit.
     */
    private boolean initMemberHitBacktrack(SearchHit rootHit, Hashtable<String, Boolean> rootStereo) throws SearchException {
        if (!lastHitInitialized) {
            calculateValidHits(rootStereo, rootHit);

            calculateConflicts();

            if (!preCheckOccurrence()) {
                return false;
            }

            checkRRConnections();
            checkRRCT(rootHit.getSingleHit());
            // The covered bond set starts with the root match alone; member connecting bonds are
            // added and removed as nodes are placed and unplaced.
            hitBondIndexes = getTargetHitBondIndexes(query.getRoot(), target, rootHit);

            hitCombination = new int[rgNodeCount];
            isDummy = new boolean[rgNodeCount];
            rgNodeIdInCombination = new int[rgNodeCount];

            Arrays.fill(hitCombination, -1);
            Arrays.fill(rgNodeIdInCombination, -1);
            // Only level 0 gets its node now; each deeper level receives one when the level above
            // it is filled.
            rgNodeIdInCombination[0] = getNextRgNodeId();
        }
        return true;
    }

    /**
     * For groups whose occurrence cannot be met by empty hits, the dummy hit of each of their
     * nodes is removed; a node left with no hit makes this root hit fail at once.
     */
    private boolean preCheckOccurrence() {
        for (RgNode rgNode: rgnodes) {
            int rgGroupid = rgNode.groupID - 1;
            if (!getValue(emptyHitCanSatisfyRGroup, rgGroupid)) { // then remove dummy hits
                rgNode.removeDummyHit();
                if (rgNode.getValidHitCount() == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the checks that need a complete combination, in this order: RestH coverage, chirality
     * unless the stereo search type is 1, exact graph coverage for search types 4 and 5, S*
     * neighbour counts, then occurrence and dependencies.
     */
    private boolean checkCurrentCombination(SearchHit rootHit, Hashtable<String, Boolean> rootStereo) {
        if (!checkRestH(rootHit)) {
            return false;
        }

        if (searchOptions.getStereoSearchType() != 1
                && !checkChirality(rootStereo, rootHit.getSingleHit())) {
            return false;
        }

        if ((searchOptions.getSearchType() == 4
                || searchOptions.getSearchType() == 5)
                && !checkExactGraph(rootHit)
                ) {
            return false;
        }

        final Map<Integer, Integer> rHits = Maps.newHashMap();
        final ArrayList<MolAtom> attPointsInTarget = new ArrayList<MolAtom>();

        countHitNumbersAndAttachmentPointsInTarget(rHits, attPointsInTarget);


        if (!checkSstarProperty(rootHit.getSingleHit(), false, attPointsInTarget)) {
            return false;
        }

        // With every node placed the counts are exact, so the same map serves as both the lower
        // and the upper bound.
        if (!checkOccurrenceAndDependencies(rHits, rHits)) {
            return false;
        }

        return true;
    }

    /**
     * Counts, per R-group, the nodes holding a real hit and collects the target atoms those hits
     * use as inner attachment atoms; dummy nodes add nothing. Both outputs are only appended to,
     * so callers pass fresh collections.
     */
    public void countHitNumbersAndAttachmentPointsInTarget(final Map<Integer, Integer> rHits, final ArrayList<MolAtom> attPointsInTarget) {
        for (int rnIndex = 0; rnIndex < rgNodeCount; rnIndex++) {
            if (!isDummy[rnIndex]) {
                RgNode node = rgnodes[rnIndex];
                modifyCountByNumber(rHits, node.groupID - 1, 1);
                int[] attPoints = node.getValidHit(hitCombination[rnIndex]).innerAtomIndexesInTarget;
                for (int conIndex = 0; conIndex < node.connectionCount; conIndex++) {
                    int idxTarget = attPoints[conIndex];
                    MolAtom atom = target.getAtom(idxTarget);

                    attPointsInTarget.add(atom);
                }
            }
        }
    }

    /**
     * Moves node selectedNodeId to its next valid hit that conflicts with no placed node and, when
     * occurrence tracking is on, still lets every R-group's count meet its occurrence rule. On
     * success the hit's connecting bonds join hitBondIndexes, the level goes one deeper and the
     * next node is chosen; otherwise the level comes back unchanged.
     */
    public int findNextSuitableRgNodeHitCombination(int level, int selectedNodeId, int selectedIndex) {
        // The hit being replaced gives back its connecting bonds before any other hit is tried.
        if (selectedIndex > -1) {
            removeHitBondIndexes(rgnodes[selectedNodeId].getValidHit(selectedIndex));
        }
        boolean compatible = false;

        while (hitCombination[selectedNodeId] + 1 < rgnodes[selectedNodeId].getValidHitCount() && !compatible) {
            compatible = true;
            hitCombination[selectedNodeId]++;
            // Valid hits are stored real ones first, then the dummy, so an index at or past the
            // non-dummy count is the dummy.
            isDummy[selectedNodeId] = hitCombination[selectedNodeId] >= rgnodes[selectedNodeId].getNonDummyValidHitCount();

            for (int prevLevelNodeId = 0; prevLevelNodeId < rgNodeCount; prevLevelNodeId++) {
                if (prevLevelNodeId != selectedNodeId && hitCombination[prevLevelNodeId] != -1) {
                    boolean conflict;
                    // Only the i < j half of the table exists, so the pair is looked up with the
                    // lower node ID first.
                    if (prevLevelNodeId < selectedNodeId) {
                        conflict = conflicts[prevLevelNodeId][selectedNodeId][hitCombination[prevLevelNodeId]][hitCombination[selectedNodeId]];
                    } else {
                        conflict = conflicts[selectedNodeId][prevLevelNodeId][hitCombination[selectedNodeId]][hitCombination[prevLevelNodeId]];
                    }

                    if (conflict) {
                        compatible = false;
                    }
                }
            }

            if (compatible) {
                // The lower bound counts placed nodes with real hits; the upper bound is all nodes
                // of the group minus placed dummies, since unplaced nodes may still get either.
                // Example: R1 with three nodes, one placed real and one placed dummy, gives min 1
                // and max 2.
                Map<Integer, Integer> minOccurrenceCount = Maps.newHashMap();
                Map<Integer, Integer> maxOccurrenceCount = Maps.newHashMap();

                for (Integer rgroupId : query.getRgroups().keySet()) {
                    minOccurrenceCount.put(rgroupId, 0);
                    maxOccurrenceCount.put(rgroupId, getCount(rGroupMaximumOccurrenceCount, rgroupId));
                }

                for (int i = 0; i < rgNodeCount; i++) {
                    if (hitCombination[i] != -1) {
                        RgNode node = rgnodes[i];
                        int rGroupid = node.groupID - 1;
                        if (!isDummy[i]) {
                            modifyCountByNumber(minOccurrenceCount, rGroupid, 1);
                        } else {
                            modifyCountByNumber(maxOccurrenceCount, rGroupid, -1);
                        }
                    }
                }

                if (needsOccurenceAndDependencyCalculationDuringBackTrack) {
                    compatible = checkOccurrenceAndDependencies(minOccurrenceCount, maxOccurrenceCount);
                }
            }
        }

        if (compatible) { //next level
            selectedIndex = hitCombination[selectedNodeId];
            addHitBondIndexes(rgnodes[selectedNodeId].getValidHit(selectedIndex));

            level++;
            if (level < rgNodeCount) {
                // Skipped at the last level, where every node is placed and getNextRgNodeId would
                // return -1.
                rgNodeIdInCombination[level] = getNextRgNodeId();
            }
        }
        return level;
    }

    /**
     * isDummy is reset to false whenever a node is unplaced and only set for placed nodes, so
     * isLessComplex never prefers a later candidate here and this returns the lowest-index
     * unplaced node, or -1 when all are placed.
     */
    private int getNextRgNodeId() {
        int best = -1;
        for (int i = 0; i < rgNodeCount; i++) {
            if (hitCombination[i] != -1) {
                continue;
            }
            if (best == -1) {
                best = i;
            } else if (isLessComplex(i, best)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Ranks a node not marked dummy ahead of one marked dummy; every other pairing counts as a tie
     * and returns false.
     */
    private boolean isLessComplex(int nodeIdTested, int nodeIdBest) {
        if (isDummy[nodeIdTested] && !isDummy[nodeIdBest]) {
            return false;
        } else if (!isDummy[nodeIdTested] && isDummy[nodeIdBest]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the target bonds that join this hit to its outer atoms, one per connection.
     */
    private void addHitBondIndexes(RgNodeSearchHit rgNodeHit) {
        for (int bondIndex : rgNodeHit.connectingBondIndexesInTarget) {
            hitBondIndexes.add(bondIndex);
        }
    }

    private void removeHitBondIndexes(RgNodeSearchHit rgNodeHit) {
        for (int bondIndex : rgNodeHit.connectingBondIndexesInTarget) {
            hitBondIndexes.remove(bondIndex);
        }
    }

    /**
     * Determines which bonds of the target graph are in the match.
     * The match is defined as a searchHit objet that maps atoms of the query to atoms of the target.
     * @param query   query molecule
     * @param target  target molecule
     * @param searchHit  hit mapping query atoms to target atoms
     * @return a set of target bonds in the match
     */
    public static Set<Integer> getTargetHitBondIndexes(MoleculeGraph query, MoleculeGraph target, SearchHit searchHit) {
        // Maps each target atom to the index of the hit group holding it; negative hit entries are
        // skipped and unmatched atoms stay -1.
        int[] reverseMap = ArrayTools.createArray(target.getAtomCount(), -1);
        final int[][] groupHit = searchHit.getGroupHit();
        for (int i = 0; i < groupHit.length; i++) {
            for (int targetAtomIdx : groupHit[i]) {
                if (targetAtomIdx >= 0) {
                    reverseMap[targetAtomIdx] = i;
                }
            }
        }
        Set<Integer> targetHitBondIndexes = new HashSet<Integer>();
        BondTable queryBondTable = query.getBondTable();
        for (int k = 0; k < target.getBondCount(); k++) {
            MolBond targetBond = target.getBond(k);
            int qAtomIndex1 = reverseMap[target.indexOf(targetBond.getAtom1())];
            int qAtomIndex2 = reverseMap[target.indexOf(targetBond.getAtom2())];
            // A bond counts when both ends are matched and they lie in the same group, or the
            // query bonds the two atoms whose indexes equal those group indexes. Example: target
            // atoms in groups 0 and 2 give a counted bond only if query atoms 0 and 2 are bonded.
            if (qAtomIndex1 > -1 && qAtomIndex2 > -1 && (qAtomIndex1 == qAtomIndex2 || queryBondTable.getBondIndex(qAtomIndex1, qAtomIndex2) > -1)) {
                targetHitBondIndexes.add(k);
            }
        }
        return targetHitBondIndexes;
    }

    /**
     * Builds the conflict table for every node pair with the lower ID first. Two valid hits
     * conflict when their atoms overlap by RgSearchUtil.areConflictingHits or when
     * checkRREnhancedStereo rejects them. Rows and columns cover all valid hits including the
     * dummy, but only real hits are compared here, so dummy entries stay false. A node without any
     * conflicting hit then drops its dummy when it has more than one valid hit.
     */
    public void calculateConflicts() {
        conflicts = new boolean[rgNodeCount][rgNodeCount][][];
        boolean[] isConflicted = new boolean[rgNodeCount]; // indicates whether any valid hit of the rgNode has a conflict
        for (int rn1Index = 0; rn1Index < rgNodeCount - 1; rn1Index++) {
            RgNode rgNode1 = rgnodes[rn1Index];
            for (int rn2Index = rn1Index + 1; rn2Index < rgNodeCount; rn2Index++) {
                RgNode rgNode2 = rgnodes[rn2Index];
                conflicts[rn1Index][rn2Index] = new boolean[rgNode1.getValidHitCount()][rgNode2.getValidHitCount()];
                int hit1Count = rgNode1.getNonDummyValidHitCount();
                for (int hit1Index = 0; hit1Index < hit1Count; hit1Index++) {
                    int[][] groupHit1 = rgNode1.getValidHit(hit1Index).searchHit.getGroupHit();
                    int hit2Count = rgNode2.getNonDummyValidHitCount();
                    for (int hit2Index = 0; hit2Index < hit2Count; hit2Index++) {
                        int[][] groupHit2 = rgNode2.getValidHit(hit2Index).searchHit.getGroupHit();
                        if (RgSearchUtil.areConflictingHits(groupHit1, groupHit2) || !checkRREnhancedStereo(rgNode1, hit1Index, rgNode2, hit2Index)) {
                            conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                            isConflicted[rn1Index] = true;
                            isConflicted[rn2Index] = true;
                        }
                    }
                }
            }
        }
        for (int rgIndex = 0; rgIndex < rgNodeCount; rgIndex++) {
            RgNode rgNode = rgnodes[rgIndex];
            // A node whose only valid hit is the dummy keeps it, so it still has one hit to
            // choose.
            if (!isConflicted[rgIndex] && rgNode.getValidHitCount() > 1) {
                rgNode.removeDummyHit();
            }
        }
    }

    /**
     * Rebuilds every R-node's valid hits for this root hit; lastHitInitialized is set at the start
     * and stays set even if an exception stops the loop.
     */
    private void calculateValidHits(Hashtable<String, Boolean> rootStereo, SearchHit rootHit) throws SearchException {
        lastHitInitialized = true;
        for (int rgnodeIndex = 0; rgnodeIndex < rgNodeCount; rgnodeIndex++) {
            RgNode rgnode = rgnodes[rgnodeIndex];
            RgGroup rg = query.getRgroups().get(rgnode.groupID - 1);

            if (rg == null) {
                throw new UnsupportedQueryException("Undefined R-group: " + ("R" + rgnode.groupID));
            }

            final int[][] outerAtomGroupHits = calculateOuterAtomGroupHits(rootHit, rgnode);

            calculateValidHitsOfRgNode(rootHit, rootStereo, rgnode, outerAtomGroupHits);
        }
    }

    /**
     * Collects, per connection of the node, the target atoms the root hit gives its outer atom. A
     * positive ID is a root atom ID whose group hit is copied; 0 means an unset attachment and
     * fails; a negative ID names another R-node and is stored alone, so its first entry stays
     * negative and the root-atom test in calculateValidHitsOfRgNode is skipped for it.
     */
    private int[][] calculateOuterAtomGroupHits(SearchHit rootHit, RgNode rgnode) throws SearchException {
        int[][] outerAtomGroupHits = new int[rgnode.connectionCount][];
        for (int connectionIndex = 0; connectionIndex < rgnode.connectionCount; connectionIndex++) {
            int id = rgnode.outerAtomID[connectionIndex];
            if (id > 0) { // "normal" attachment atom
                int indexInRoot = RgSearchUtil.getAtomIndexFromID(query.getRoot(), id);
                outerAtomGroupHits[connectionIndex] = rootHit.getGroupHit()[indexInRoot].clone();
            } else if (id == 0) { // attachment point not set
                throw new SearchException(connectionIndex == 0 ? "Primary attachment point not set." : "Secondary attachment point not set.");
            } else { // rg --> rn
                outerAtomGroupHits[connectionIndex] = new int[]{id};
            }
        }
        return outerAtomGroupHits;
    }

    /**
     * Collects the member hits that can hang off this R-node for the current root hit, then
     * appends the dummy hit. A member hit is kept only if its atoms miss the root hit, its stereo
     * map holds every root stereo entry, and each connection finds an inner atom bonded to the
     * matching outer atom with a matching bond type and root stereo.
     */
    private void calculateValidHitsOfRgNode(SearchHit rootHit, Hashtable<String, Boolean> rootStereo, RgNode rgnode, int[][] outerRootAtomGroupHits) throws SearchException {
        assert outerRootAtomGroupHits.length == rgnode.connectionCount;
        RgGroup rgroup = query.getRgroups().get(rgnode.groupID - 1);
        BondTable targetBondTable = target.getBondTable();

        rgnode.clearValidHits();

        for (int memberIndex = 0; memberIndex < rgroup.getMemberCount(); memberIndex++) {
            RgMember member = rgroup.getMember(memberIndex);
            int memberHitCount = member.getBaseSearchHits().size();
            memberHitCheck:
            for (int memberHitIndex = 0; memberHitIndex < memberHitCount; memberHitIndex++) {
                SearchHit baseSearchHit = member.getBaseSearchHits().get(memberHitIndex);
                // Extended hits are stored parallel to base hits, so the same index gives the
                // matching extended hit.
                int[][] extendedGroupHit = member.getExtendedSearchHits().get(memberHitIndex).getGroupHit();
                // if some of the atoms in the base intersect with hit atoms in the root --> skip this member hit
                if (RgSearchUtil.areConflictingHits(rootHit.getGroupHit(), baseSearchHit.getGroupHit())) {
                    continue;
                }

                // check for enhanced stereo configuration
                if (searchOptions.getStereoSearchType() != 1) {
                    Hashtable<String, Boolean> memberStereo = member.getStereoList().get(memberHitIndex);
                    if (!checkEnhancedStereo(rootStereo, memberStereo)) {
                        continue memberHitCheck;
                    }
                }

                RgNodeSearchHit validHit = new RgNodeSearchHit(baseSearchHit, rgnode.connectionCount);
                validHit.rgMember = member;
                for (int connectionIndex = 0; connectionIndex < rgnode.connectionCount; connectionIndex++) {
                    int innerAtomIndexInMember = member.getAttachmentInnerAtomIndexes()[connectionIndex];
                    int outerAtomIndexInMember = member.getAttachmentOuterAtomIndexes()[connectionIndex];
                    if (innerAtomIndexInMember == -1 || outerAtomIndexInMember == -1) {
                        throw new SearchException("An attachment point is not connected.");
                    }
                    // The member's outer atom must map to exactly one target atom; any other count
                    // is rejected as an invalid member hit.
                    if (extendedGroupHit[outerAtomIndexInMember].length != 1) {
                        // more than one outer atom in the structure
                        throw new SearchException("Invalid group hit for outer atom in R-group member.");
                    }
                    int outerAtomIndexInTarget = extendedGroupHit[outerAtomIndexInMember][0];

                    // if the outer root atom is already in the hit, and not the one in the hit --> continue
                    if (outerAtomIndexInTarget < 0
                            || (outerRootAtomGroupHits[connectionIndex][0] >= 0
                                && !ArrayTools.contains(outerRootAtomGroupHits[connectionIndex], outerAtomIndexInTarget))) {
                        continue memberHitCheck;
                    }

                    // find the inner atom of the hit ...
                    int innerAtomIndexInTarget = getConnectingAtom(outerAtomIndexInTarget, extendedGroupHit[innerAtomIndexInMember], targetBondTable);
                    if (innerAtomIndexInTarget < 0) {
                        continue memberHitCheck;
                    }

                    // check for bond type
                    int targetBondIndex = targetBondTable.getBondIndex(outerAtomIndexInTarget, innerAtomIndexInTarget);
                    int targetBondType = target.getBond(targetBondIndex).getType();
                    int queryBondType = rgnode.connectingBondType[connectionIndex];
                    if (!areMatchingBondTypes(queryBondType, targetBondType, searchOptions.isExactBondMatching())) {
                        continue memberHitCheck;
                    }
                    // check for stereo
                    if (searchOptions.getStereoSearchType() != 1) {
                        // Each rootCT entry holds an expected value in slot 0 and three root atom
                        // IDs; the stereo computed from the inner atom and those three target
                        // atoms must match it, with stereo search type 2 passed as a flag.
                        for (int l = 0; l < rgnode.rootCT.get(connectionIndex).size(); l++) {
                            int[] ct = rgnode.rootCT.get(connectionIndex).get(l);
                            // the 4 atoms defining the stereo configuration around the attachment
                            final int[] singleRootHit = rootHit.getSingleHit();
                            int node1 = innerAtomIndexInTarget;
                            int node2 = singleRootHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[1])];
                            int node3 = singleRootHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[2])];
                            int node4 = singleRootHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[3])];
                            int cT = target.getStereo2(node1, node2, node3, node4);
                            if (!RgSearchUtil.isMatchingCT(ct[0], cT, searchOptions.getStereoSearchType() == 2)) {
                                continue memberHitCheck;
                            }
                        }
                    }
                    // Recorded only after every test of this connection passes; a later failing
                    // connection discards the whole validHit.
                    validHit.innerAtomIndexesInTarget[connectionIndex] = innerAtomIndexInTarget;
                    validHit.outerAtomIndexesInTarget[connectionIndex] = outerAtomIndexInTarget;
                    validHit.connectingBondIndexesInTarget[connectionIndex] = targetBondIndex;
                } // end of connectionIndex
                // all test were successful, so a valid hit of this rgnode is found
                rgnode.addValidHit(validHit);
            } // memberHitIndex
        } // memberIndex

        // Added after every real hit, which is why dummy indexes come last.
        rgnode.addDummyHit();
    }

    /**
     * Gets the index of the atom connecting to the given atom by the criteria of being in the given set defined by an array.
     * @param targetAtom  target atom
     * @param groupHit  set of target atoms that are selected for connecting
     * @param targetBondTable  connectivity table of the target molecule
     * @return  index of the connected atom, or -1 if not found
     */
    static int getConnectingAtom(int targetAtom, int[] groupHit, BondTable targetBondTable) {
        // Indexes outside the bond table are never looked up: a bad targetAtom returns -1 and bad
        // group entries are skipped. The first bonded entry wins.
        int maxIndex = targetBondTable.getAtomCount() - 1;
        if (targetAtom < 0 || targetAtom > maxIndex) {
            return -1;
        }
        for (int idx : groupHit) {
            if (idx >= 0 && idx <= maxIndex && targetBondTable.getBondIndex(targetAtom, idx) >= 0) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * For each root atom with a nonzero S* count, with the count array indexed by atom ID minus
     * one, the target atom's non-hydrogen neighbours that are not inner attachment atoms of a
     * selected R-group hit must equal that count exactly. A true fail argument skips every test
     * and returns true. Example: count 2 at position 4 means root atom ID 5 needs exactly two such
     * neighbours.
     */
    private boolean checkSstarProperty(int[] rootHit, boolean fail, ArrayList<MolAtom> attPointsInTarget) {
        for (int sIndex = 0; sIndex < query.getSCounts().length && !fail; sIndex++) {
            int count = query.getSCounts()[sIndex];
            if (count == 0) {
                continue;
            }
            int indexInQuery = RgSearchUtil.getAtomIndexFromID(query.getRoot(), sIndex + 1);
            int tIndex = rootHit[indexInQuery];
            MolAtom atom = target.getAtom(tIndex);

            int sCount = 0;
            int ligands = atom.getBondCount();
            for(int y=0;y<ligands;y++) {
                MolAtom ligand = atom.getLigand(y);
                if (ligand.getAtno() != 1) {
                    if (!attPointsInTarget.contains(ligand)) {
                        sCount++;
                    }
                }
            }
            if (count != sCount) {
                return false;
            }
        }
        return true;
    }

    /*
     * if in the query there is a xxRestH R-group,
     * then the target's corresponding atoms must have all their bonds
     * [substructurally] covered
     */
    private boolean checkRestH(SearchHit rootHit) {
        // Coverage is judged against hitBondIndexes, so only root-match bonds and the connecting
        // bonds of the currently selected hits count as covered.
        for (int rnIndex = 0; rnIndex < rgNodeCount; rnIndex++) {
            RgNode rgnode = rgnodes[rnIndex];
            RgGroup rggroup = query.getRgroups().get(rgnode.groupID - 1);

            if (rggroup.isRestH()) {
                // in this case, all bonds of the atom has to be covered
                // with explicit query groups
                MolAtom queryRAtom = query.getQuery().getAtom(rgnode.atomIndex);
                int qBondCount = queryRAtom.getBondCount();
                for (int attIndex = 0; attIndex < qBondCount; attIndex++) {
                    int neighborAtomIndexInQuery = query.getQuery().indexOf(queryRAtom.getLigand(attIndex));
                    int neighborAtomIndexInRoot = query.getQuery2RootMap()[neighborAtomIndexInQuery];
                    if (neighborAtomIndexInRoot >= 0) { // it is a real outer atom in the root --> it is also in hit (actual hit is checked)
                        int[] targetOuterAtomIndexes = rootHit.getGroupHit()[neighborAtomIndexInRoot];
                        for (int targetOuterAtomIndex : targetOuterAtomIndexes) {
                            if (!checkAllBondsToHeavyAtomsAreCovered(targetOuterAtomIndex)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Bonds to hydrogens are ignored; every other bond of the atom must be in hitBondIndexes. An
     * atom with only hydrogen neighbours passes.
     */
    private boolean checkAllBondsToHeavyAtomsAreCovered(int targetAtomIndex) {
        MolAtom targetAtom = target.getAtom(targetAtomIndex);
        int bondCount = targetAtom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            MolAtom ligand = targetAtom.getLigand(i);
            if (ligand.getAtno() == 1) {
                continue;
            }
            int bondIndex = target.indexOf(targetAtom.getBond(i));
            if (!hitBondIndexes.contains(bondIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks each root chirality center with checkChiralityCenter, which also collects one
     * matched-or-inverted flag per enhanced stereo group key. The collected map must then be
     * contained in the root hit's stereo map and in the map of every selected real member hit.
     */
    private boolean checkChirality(Hashtable<String, Boolean> rootStereo, int[] rootHit) {
        final Hashtable<String, Boolean> enhStereoList = new Hashtable<String, Boolean>();

        // testing local tetrahedral chirality in the root

        for (int chiralityCenterIndex = 0; chiralityCenterIndex < query.getChirality().size(); chiralityCenterIndex++) {
            if (!checkChiralityCenter(rootHit, enhStereoList, chiralityCenterIndex)) {
                return false;
            }
        }

        if (!checkEnhancedStereo(enhStereoList, rootStereo)) {
            return false;
        }

        // checking local tetrahedral chirality in member hits
        for (int rgnodeIndex = 0; rgnodeIndex < rgNodeCount; rgnodeIndex++) {
            RgNode rgnode = rgnodes[rgnodeIndex];
            if (!isDummy[rgnodeIndex]) {
                RgNodeSearchHit validHit = rgnode.getValidHit(hitCombination[rgnodeIndex]);
                int[] rgHit = validHit.searchHit.getSingleHit();
                RgMember member = validHit.rgMember;
                int[][] hitList = member.getSingleBaseHits();

                // A member's stereo list is indexed like its base hits, so the selected hit is
                // first located among the member's single base hits.
                int hitIndex = RgSearchUtil.getIndexIn2DArray(rgHit, hitList);

                Hashtable<String, Boolean> memberStereo;
                memberStereo = member.getStereoList().get(hitIndex);

                if (!checkEnhancedStereo(enhStereoList, memberStereo)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Tests query chirality center k against the target. Layout used: ch[0] center ID, ch[1..4]
     * neighbour references, ch[5] and ch[6] passed to compareChiralities, ch[7] query atom stereo,
     * ch[8] stereo group type, ch[9] group number. Returns false on a mismatch and, for
     * non-absolute groups, records under the group's key whether the center matched.
     */
    private boolean checkChiralityCenter(final int[] localHit, Hashtable<String, Boolean> enhStereoList, int k) {
        final int[] ch = query.getChirality().get(k);
        int rootCenter = RgSearchUtil.getAtomIndexFromID(query.getRoot(), ch[0]);

        // get central atom from hit
        int cent = localHit[rootCenter];

        MolAtom targetAtom = target.getAtom(cent);

        // getting the relative stereo type s
        int rst = ch[8];
        int tst = targetAtom.getStereoGroupType();
        // A target atom with no stereo group type counts as type 1 when the options or the target
        // itself declare absolute stereo.
        if (tst == 0 && (searchOptions.isTargetAbsoluteStereo() || target.isAbsStereo())) {
            tst = 1;
        }

        // A type 1 query accepts only type 1; type 2 accepts type 1 or 2; any other query type
        // accepts every target type.
        if (rst != tst) {
            if (rst == 1) { // abs-only search, but not an abs target
                return false;
            }
            if (rst == 2) { // OR-only search, with a rel or & atom
                if (tst != 1) {
                    return false;
                }
            }
            // otherwise: anything can match &|rel groups
        }

        // getting atom-valued hit vector
        final int[] i = new int[4];
        for (int l = 0; l < 4; l++) {
            int idx = ch[l + 1];
            // Integer.MAX_VALUE and 0 go to paritySign unchanged; positive values are root atom
            // IDs mapped through the hit.
            if (idx == Integer.MAX_VALUE || idx == 0) {
                i[l] = idx;
            } else if (idx > 0) {
                i[l] = localHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), idx)];
            } else {
                // Negative values name an R-node: -n is node n-1, and values at or below -1000 use
                // the secondary attachment. Example: -1002 becomes -2, so node 1 at attachment
                // index 1.
                int prisec = 0;
                if (idx <= -1000) {
                    prisec = 1;
                    idx += 1000;
                }
                // When that node holds its first valid hit, index 0, the center is accepted
                // without comparing parities.
                if (hitCombination[-idx - 1] == 0) {
                    return true; // -> ambig chirality
                }
                RgNode rn = rgnodes[-idx - 1];
                int[] atts = rn.getValidHit(hitCombination[-idx - 1]).innerAtomIndexesInTarget;
                i[l] = atts[prisec];
            }
        }

        // now, calculating parity
        int parSign = MolAtom.paritySign(i[0], i[1], i[2], i[3]);

        // we should use the enhanced stereo code here.
        // that is, we use the code returned from parity calculation routine
        // to get the atom's stereo flag.
        int par = target.getLocalParity(cent);

        // The target's local parity drives both the parity passed to compareChiralities and the
        // atom stereo value from getAtomStereo.
        int tAtomStereo = getAtomStereo(target.getAtom(cent), par);
        int qAtomStereo = ch[7];

        // compare parities and local enhanced stereo status
        int chirality = RgSearchUtil.compareChiralities(ch[5], par, ch[6],
                parSign, qAtomStereo, tAtomStereo,
                searchOptions.getStereoSearchType() != 1
        );
        if (chirality == 2) { // stereochemistry ignored
            return true;
        }
        if (chirality == 0) { // stereochemistry mismatch
            return false;
        }

        // now, when there is a relative enhanced stereo group defined supposing
        // matching for the local tetrahedral stereo, we test global
        // relative stereo matching conditions

        if (rst == 1) {
            if (chirality != 1) { // if local parity's don't match
                return false;
            }
        } else {
            // The key is "rel" for type 0, and "|" or "&" followed by ch[9] for types 2 and 3.
            // Example: type 3 in group 1 gives "&1".
            String key = "rel";
            switch (rst) {
            case 0:
                key = "rel";
                break;
            case 2:
                key = "|";
                break;
            case 3:
                key = "&";
                break;
            }
            if (rst != 0) {
                key += ch[9];
            }
            boolean value = chirality == 1;
            // All centers under one key must agree: if a first "&1" center matched and a second is
            // inverted, put returns true against false and the check fails.
            Object prev = enhStereoList.put(key, value);
            if (prev != null && !prev.equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether counts between min and max can meet every R-group's occurrence text under
     * the dependency rules. A group passes outright if it is undefined, has an empty occurrence
     * text or passes its interval test. A failing group fails the whole check when it has no
     * dependency and no dependents, or when some group depending on it already passes in full; any
     * other failing group is let through.
     */
    private boolean checkOccurrenceAndDependencies(Map<Integer, Integer> minOccurrenceCount, Map<Integer, Integer> maxOccurrenceCount) {
        assert minOccurrenceCount.size() == maxOccurrenceCount.size();

        Map<Integer, Boolean> canPass = Maps.newHashMap();
        Map<Integer, Boolean> alreadyPassed = Maps.newHashMap();
        Map<Integer, OccurrenceParser> op = Maps.newHashMap();
        // initialize occurrence check map
        for (Integer rgIdx : query.getRgroups().keySet()) {
            RgGroup rg = query.getRgroups().get(rgIdx);
            if (rg == null) {// there is no r-group for this
                canPass.put(rgIdx, true);
                alreadyPassed.put(rgIdx, true);
                continue;
            }
            String ost = rg.getOccurrence();
            if ("".equals(ost)) {
                canPass.put(rgIdx, true);
                alreadyPassed.put(rgIdx, true);
                continue;
            }
            OccurrenceParser parser = new OccurrenceParser(ost);
            op.put(rgIdx, parser);
            canPass.put(rgIdx, parser.testInterval(getCount(minOccurrenceCount, rgIdx), getCount(maxOccurrenceCount, rgIdx)));
        }
        // test occurence which is not yet tested
        for (Integer rgIdx : query.getRgroups().keySet()) {
            if (canPass.get(rgIdx)) {//i.e. it is already ok
                continue;
            }
            RgGroup rgGroup = query.getRgroups().get(rgIdx);
            boolean isDependent = getValue(rGroupDepended, rgIdx);
            if (isDependent) { // if there is another R-group depending on this:
                //check against that R-group's occurence
                for (Integer rgroupIndex : query.getRgroups().keySet()) {
                    RgGroup r = query.getRgroups().get(rgroupIndex);
                    if (r == null) {
                        continue;
                    }
                    if (r.getDependency() == rgIdx + 1) {
                        if (alreadyPassed.get(rgroupIndex) == null) {
                            // A dependent's full-interval result is computed at most once per call
                            // and cached; dependents with an empty occurrence text were preset as
                            // passed.
                            alreadyPassed.put(rgroupIndex, op.get(rgroupIndex).testFullInterval(getCount(minOccurrenceCount, rgroupIndex), getCount(maxOccurrenceCount, rgroupIndex)));
                        }
                        if (alreadyPassed.get(rgroupIndex)) {//if not we have to branch, so return false
                            return false;
                        }
                    }
                }
                // now if everyone of them was successful, we pass
            }
            int dep = rgGroup.getDependency();
            // so there is nobody depending on this, so we should test substructurally against this group:
            if (!isDependent && dep == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every key and value of list1 also appears in list2; an empty list1 always passes,
     * and the test runs in one direction only.
     */
    private boolean checkEnhancedStereo(Hashtable<String, Boolean> list1, Hashtable<String, Boolean> list2) {
        return list2.entrySet().containsAll(list1.entrySet());
    }

    /**
     * For exact-graph search types, every non-hydrogen target atom must be covered by the root hit
     * or by a selected real member hit; hydrogens may stay unmatched.
     */
    private boolean checkExactGraph(SearchHit rootHit) {
        final Set<Integer> coveredTargetAtoms = new HashSet<Integer>();
        for (int[] x : rootHit.getGroupHit()) {
            coveredTargetAtoms.addAll(Ints.asList(x));
        }
        for (int rgnodeIndex = 0; rgnodeIndex < rgnodes.length; rgnodeIndex++) {
            RgNode rn = rgnodes[rgnodeIndex];
            if (!isDummy[rgnodeIndex]) {
                final int[][] groupHit = rn.getValidHit(hitCombination[rgnodeIndex]).searchHit.getGroupHit();
                for (int[] x : groupHit) {
                    coveredTargetAtoms.addAll(Ints.asList(x));
                }
            }
        }
        final int count = target.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = target.getAtom(i);
            if (atom.getAtno() != 1 && !coveredTargetAtoms.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds conflicts for stereo defined across two R-nodes and two root atoms. Each rNodeCT entry
     * holds an expected value in ct[0], root atom IDs in ct[1] and ct[2], the other node as a
     * 1-based number in ct[3] and its attachment index in ct[4]. A pair of real hits whose four
     * target atoms give a non-matching stereo is marked as conflicting. Does nothing when the
     * stereo search type is 1.
     */
    private void checkRRCT(int[] hit) {
        if (searchOptions.getStereoSearchType() == 1) {
            return;
        }
        for (int rn1Index = 0; rn1Index < rgnodes.length; rn1Index++) {
            RgNode rgnode1 = rgnodes[rn1Index];
            int hit1Count = rgnode1.getNonDummyValidHitCount();
            for (int hit1Index = 0; hit1Index < hit1Count; hit1Index++) {
                for (int conIndex = 0; conIndex < rgnode1.connectionCount; conIndex++) {
                    for (int ctRelIndex = 0; ctRelIndex < rgnode1.rNodeCT.get(conIndex).size(); ctRelIndex++) {
                        int[] ct = rgnode1.rNodeCT.get(conIndex).get(ctRelIndex);
                        int node1 = rgnode1.getValidHit(hit1Index).innerAtomIndexesInTarget[conIndex];
                        int node2 = hit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[1])];
                        int node3 = hit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[2])];
                        int rn2Index = ct[3] - 1;
                        RgNode rgnode2 = rgnodes[rn2Index];
                        int hit2Count = rgnode2.getNonDummyValidHitCount();
                        for (int hit2Index = 0; hit2Index < hit2Count; hit2Index++) {
                            int otherPriSec = ct[4];
                            int node4 = rgnode2.getValidHit(hit2Index).innerAtomIndexesInTarget[otherPriSec];
                            int cT = target.getStereo2(node1, node2, node3, node4);
                            if (!RgSearchUtil.isMatchingCT(ct[0], cT, searchOptions.getStereoSearchType() == 2)) {
                                // Stored with the lower node ID first, the order in which
                                // findNextSuitableRgNodeHitCombination reads the table.
                                if (rn1Index < rn2Index) {
                                    conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                } else {
                                    conflicts[rn2Index][rn1Index][hit2Index][hit1Index] = true; // opposite ordering
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * For R-nodes joined directly to each other, where outer atom ID -n names node n-1, a pair of
     * real hits is allowed only if both use the same target bond from opposite ends. Each pair is
     * handled once, from the lower-index node. Example: a node 0 hit with inner 7 and outer 9 fits
     * only node 1 hits with inner 9 and outer 7.
     */
    private void checkRRConnections() {
        for (int rn1Index = 0; rn1Index < rgnodes.length; rn1Index++) {
            RgNode rgnode1 = rgnodes[rn1Index];
            for (int conn1Index = 0; conn1Index < rgnode1.connectionCount; conn1Index++) {
                if (rgnode1.outerAtomID[conn1Index] < 0) {
                    int rn2Index = -rgnode1.outerAtomID[conn1Index] - 1;
                    RgNode rgnode2 = rgnodes[rn2Index];
                    if (rn2Index > rn1Index) {
                        int hit1Count = rgnode1.getNonDummyValidHitCount();
                        for (int hit1Index = 0; hit1Index < hit1Count; hit1Index++) {
                            RgNodeSearchHit validHit1 = rgnode1.getValidHit(hit1Index);
                            int innerAtom1 = validHit1.innerAtomIndexesInTarget[conn1Index];
                            int outerAtom1 = validHit1.outerAtomIndexesInTarget[conn1Index];
                            for (int conn2Index = 0; conn2Index < rgnode2.connectionCount; conn2Index++) {
                                if (-rgnode2.outerAtomID[conn2Index] - 1 == rn1Index) {
                                    int hit2Count = rgnode2.getNonDummyValidHitCount();
                                    for (int hit2Index = 0; hit2Index < hit2Count; hit2Index++) {
                                        RgNodeSearchHit validHit2 = rgnode2.getValidHit(hit2Index);
                                        int innerAtom2 = validHit2.innerAtomIndexesInTarget[conn2Index];
                                        int outerAtom2 = validHit2.outerAtomIndexesInTarget[conn2Index];

                                        if (innerAtom1 != outerAtom2 || outerAtom1 != innerAtom2) {
                                            conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds each hit's stereo map by locating its single hit among its member's base hits, and
     * passes when the first map is contained in the second. Always true when the stereo search
     * type is 1.
     */
    private boolean checkRREnhancedStereo(RgNode rgnode1, int hit1Index, RgNode rgnode2, int hit2Index) {
        if (searchOptions.getStereoSearchType() == 1) {
            return true;
        }
        int[] hit1 = rgnode1.getValidHit(hit1Index).searchHit.getSingleHit();
        RgMember rgmember1 = rgnode1.getValidHit(hit1Index).rgMember;
        int index1 = RgSearchUtil.getIndexIn2DArray(hit1, rgmember1.getSingleBaseHits());
        Hashtable<String, Boolean> stereo1 = rgmember1.getStereoList().get(index1);

        int[] hit2 = rgnode2.getValidHit(hit2Index).searchHit.getSingleHit();
        RgMember rgmember2 = rgnode2.getValidHit(hit2Index).rgMember;
        int index2 = RgSearchUtil.getIndexIn2DArray(hit2, rgmember2.getSingleBaseHits());
        Hashtable<String, Boolean> stereo2 = rgmember2.getStereoList().get(index2);

        return checkEnhancedStereo(stereo1, stereo2);
    }

    /**
     * With exact matching the types must be equal, even for query type 0. Otherwise 0 matches any
     * bond, each of the three query OR-types accepts either of its two parts, and every other type
     * must be equal.
     */
    protected static boolean areMatchingBondTypes(int q, int t, boolean exactMatch) {
        if (exactMatch) {
            return t == q;
        }
        if (q == 0) { // any bond
            return true;
        }

        switch (q) {
        case MolBond.SINGLE_OR_DOUBLE:
            return t == MolBond.SINGLE || t == MolBond.DOUBLE;
        case MolBond.SINGLE_OR_AROMATIC:
            return t == MolBond.SINGLE || t == MolBond.AROMATIC;
        case MolBond.DOUBLE_OR_AROMATIC:
            return t == MolBond.DOUBLE || t == MolBond.AROMATIC;
        default:
            return q == t;
        }
    }

    /**
     * Turns a local parity into the atom stereo value compared by compareChiralities; for parity 3
     * the result depends on whether any bond of the atom reports stereo 48 from this atom's side.
     */
    protected static int getAtomStereo(MolAtom atom, int parity) {
        switch (parity) {
        case 1:
        case 2:
        case 5:
        case 6:
            return 32;

        case 3: {
            int i = 0;
            int c = atom.getBondCount();
            while (i < c && atom.getBond(i).getStereo1(atom) != 48) {
                i++;
            }
            if (i == c) { // fail
                return 0;
            } else { // stereo  bond close
                return 64;
            }
        }
        default:
            return 0;
        }
    }

    /**
     * With explicit hydrogens in the query, searches run on a clone of the caller's target with
     * implicit hydrogens made explicit, built once and reused until setTarget clears it; otherwise
     * the caller's molecule is searched directly.
     */
    private void initHydrogenizeTarget() {
        if (query.hasExplicitH()) {
            if (targetWithH == null) {
                targetWithH = inputTarget.clone();
                Hydrogenize.convertImplicitHToExplicit(targetWithH, null, 16384);
            }
            target = targetWithH;
            this.targetHydrogenized = true;
        } else {
            target = inputTarget;
            this.targetHydrogenized = false;
        }
    }

    /**
     * Only BaseMolSearch searchers can report stereo matching directions; any other SimpleSearcher
     * makes this throw IllegalArgumentException.
     */
    private Hashtable<String, Boolean> getStereoMatchingDirections(SimpleSearcher ms, int[] hit) {
        if (ms instanceof BaseMolSearch) {
            return ((BaseMolSearch)ms).getStereoMatchingDirections(hit);
        } else {
            throw new IllegalArgumentException("Getting stereo matching directions is not implemented for " + ms.getClass().getName());
        }
    }

}

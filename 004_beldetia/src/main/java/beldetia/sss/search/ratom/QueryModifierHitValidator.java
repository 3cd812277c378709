package beldetia.sss.search.ratom;

import beldetia.common.util.IntVector;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BackTrack;
import beldetia.util.EmptyArrays;
import beldetia.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to store valid GroupHits fond in an mappable SMARTS query.
 * As this algorithm is very time consuming in case of "dense" queries,
 * it had to be optimized extremely. In this class much more was done
 * for optimization purposes than for "clean coding" issues.
 * TODO: refactor, DRY
 *
 */
public class QueryModifierHitValidator {

    private static final Logger logger =
            Logger.getLogger(QueryModifierHitValidator.class.getName());

    private static final int MAX_GROUPHIT_COUNT = 5000;

    private int undefinedRAtom = 2;
    private int[] queryOrigToModified;
    private Molecule target;
    private int[] targetExclude;
    private Molecule origQuery;
    private boolean bridgingRAllowed;
    private boolean keepGroupOrder;
    private boolean hasQueryProps;
    private int[][] hit2D;
    private GroupHitHandler groupHitHandler;

    private int[] targetToCompId;
    private int[] queryOrigToCompId;


    /**
     * Constructur for a QueryModifierHitValidator instance
     *
     * @param undefinedRAtom  fast access to undefinedRAtom, to avoid invoking
     *                        queryMod.getUndefinedRAtom()
     * @param queryOrigToModified map fetched from queryMod
     * @param target  the target in original format
     * @param targetExclude   the array containing the indices of excluded
     *                        target ligands (because of bond bridge) in
     *                        ascending order
     * @param origQuery  the original mappable SMARTS query
     * @param groupHitHandler manages result collection, external possibility for
     *                        further filtering and group order storing
     * @param hit2D           reference to the actual 2D hit reference
     */
    public QueryModifierHitValidator(int undefinedRAtom,
                                     int[] queryOrigToModified,
                                     Molecule target,
                                     int[] targetExclude,
                                     Molecule origQuery,
                                     boolean bridgingRAllowed,
                                     boolean keepGroupOrder,
                                     boolean hasQueryProps,
                                     GroupHitHandler groupHitHandler,
                                     int[][] hit2D) {
        this.undefinedRAtom = undefinedRAtom;
        this.queryOrigToModified = queryOrigToModified;
        this.target = target;
        this.targetExclude = targetExclude;
        this.origQuery = origQuery;
        this.bridgingRAllowed = bridgingRAllowed;
        this.keepGroupOrder = keepGroupOrder;
        this.hasQueryProps = hasQueryProps;
        this.groupHitHandler = groupHitHandler;
        this.hit2D = hit2D;

    }

    /**
     * Extends the received query modified hit to got a valid group hit in
     * the original semantics. The resulted group hits are pushed into the result
     * sorter which guarantees the correct ordering of result hits.
     *
     * @param result sorter for valid group hits
     * @return true on success (at least one valid grouphit found)
     * @throws SearchException
     */
    public boolean extendHitToGroups(HeavyMatchFirstSorter result)
            throws SearchException {

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("-------------> HIT: " +  QueryModifierUtil.arrayTo1BasedString(hit2D, ",", " "));
            logger.fine("queryOrigToModified: " + StringUtil.arrayToString(queryOrigToModified, 1, " "));
            logger.fine("ORIG HIT: " + getOrigHitString());
        }

        // Component ids are built only over target atoms that neither the hit nor targetExclude
        // covers.
        int[] inds = QueryModifierUtil.getUncoveredAtomIndexes(hit2D, targetExclude,target.getAtomCount());

        targetToCompId = QueryModifierUtil.findTargetToCompId(target, inds);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("targetToCompId: " + StringUtil.arrayToString(targetToCompId, " "));
        }

        ComponentCollector componentCollector =
                new ComponentCollector(target, targetToCompId);

        IntVector isolatedCompIds = componentCollector.getIsolatedCompIds();
        IntVector connectedCompIds = componentCollector.getConnectedCompIds();
        IntVector explicitHCompIds = componentCollector.getExplicitHCompIds();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("isolatedCompIds: " + isolatedCompIds);
            logger.fine("connectedCompIds: " + connectedCompIds);
            logger.fine("explicitHCompIds: " + explicitHCompIds);
        }

        int[][] queryOrigToCompIds = findQueryOrigToCompIds(isolatedCompIds);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("queryOrigToCompIds: " +
                    QueryModifierUtil.getCompIdString(queryOrigToCompIds));
        }

        // This is an early exit before the enumeration, which can be large for dense queries.
        if (!QueryModifierUtil.fullFragmentMatchPossible(queryOrigToCompIds,
                connectedCompIds)) {
            logger.fine("fullFragmentMatchPossible() failed");
            return false;
        }

        int k = 0;

        queryOrigToCompId = new int[queryOrigToCompIds.length];

        // Each element picks one candidate per query atom (row i, column index[i]), so the loop
        // walks every combination of candidates. Only accepted hits raise k, so at most
        // MAX_GROUPHIT_COUNT group hits are pushed, however many combinations are rejected.
        for (BackTrack indexEnumerator = new BackTrack(queryOrigToCompIds);
             indexEnumerator.hasMoreElements() && k < MAX_GROUPHIT_COUNT; ) {

            int[] index = indexEnumerator.nextElement();
            for (int i = 0; i < index.length; ++i) {
                // queryOrigToCompId is one shared field, overwritten for each combination. The
                // checks below and getGroupHit read it, so they must run inside this iteration and
                // after this fill.
                queryOrigToCompId[i] = queryOrigToCompIds[i][index[i]];
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Processing queryOrigToCompId: " +
                        QueryModifierUtil.getCompIdString(queryOrigToCompId));
            }

            // The cheaper checks run first. getGroupHit allocates arrays, so it runs only after
            // all three have passed.
            if (!QueryModifierUtil.checkQueryCompIdMaps(queryOrigToCompId,
                    connectedCompIds, bridgingRAllowed)) {
                logger.fine("checkQueryCompIdMaps() failed");
                continue;
            }

            if (!checkExtraGroupConnections()) {
                logger.fine("checkExtraGroupConnections() failed");
                continue;
            }

            if (!checkRNeighborhoods(explicitHCompIds)) {
                logger.fine("checkRNeighborhoods() failed");
                continue;
            }

            int[][] groupHit = getGroupHit();

            if (groupHitHandler.isValidGroupHit(groupHit, hasQueryProps)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("A VALID GROUP HIT HAS BEEN FOUND\n");
                    logger.fine(QueryModifierUtil.getGroupHitString(groupHit) + "\n");
                }

                // Reordering happens before push, so the sorter receives the groups in their final
                // order.
                if (!keepGroupOrder) {
                    groupHitHandler.reorderGroups(groupHit);
                }
                result.push(groupHit);

                ++k;
            }
            else {
                logger.fine("groupHitHandler.isValidGroupHit() failed");
            }
        }

        // This is false when no combination passed. Reaching the cap still returns true, even if
        // more valid hits remained.
        return k > 0;
    }

    private String getOrigHitString() {
        int[][] origHit2D = new int[queryOrigToModified.length][];
        for (int i = 0; i < queryOrigToModified.length; i++) {
            // Unmapped query atoms have no row in hit2D and are shown with a placeholder value.
            // This string is only used for logging.
            origHit2D[i] = queryOrigToModified[i] != -1 ?
                    hit2D[queryOrigToModified[i]] : new int[]{-2147483647};
        }
        return QueryModifierUtil.arrayTo1BasedString(origHit2D, ",", " ");
    }

    /**
     * Finds for each query atom (not just R) the indexes of the unmatched
     * components that are candidates to be associated with queries vertices.
     */
    private int[][] findQueryOrigToCompIds(IntVector isolatedCompIds) {
        IntVector global = new IntVector();
        IntVector local = new IntVector();
        IntVector localH = new IntVector();
        IntVector localAll = new IntVector();

        int[][] queryOrigToCompIds = new int[origQuery.getAtomCount()][];
        for (int i = 0; i < queryOrigToCompIds.length; ++i) {

            // For an unmapped query atom, its candidate components are the intersection of the
            // candidates found through each of its bonds. A component must be reachable from every
            // mapped neighbour.
            if (queryOrigToModified[i] == -1) { // query atom is not matched (undefR or Ratom)
                global.clear();
                MolAtom queryAtom = origQuery.getAtom(i);
                int queryBondCount = queryAtom.getBondCount();
                for (int j = 0; j < queryBondCount; ++j) {
                    local.clear();
                    localH.clear();
                    MolBond queryBond = queryAtom.getBond(j);
                    MolAtom queryLigand = queryBond.getOtherAtom(queryAtom);
                    int modifiedQueryLigandIndex =
                            queryOrigToModified[origQuery.indexOf(queryLigand)];
                    // Only the first entry of the neighbour's hit row is used below. The assert
                    // requires that row to be a single atom, or to hold exactly one non-R group.
                    assert (hit2D[modifiedQueryLigandIndex].length == 1 ||
                            QueryModifierUtil.getNumberOfNonRGroups(target, hit2D[modifiedQueryLigandIndex])
                                    == 1);
                    int ligandIndexInTarget = hit2D[modifiedQueryLigandIndex][0];
                    if (ligandIndexInTarget < 0) {
                        // ligand match is an implicit H or this is a bridging R
                        if (SearchUtil.areMatchingBondTypes(queryBond.getType(),
                                MolBond.SINGLE)) {
                            // Implicit hydrogens are encoded as the negated index of the heavy
                            // atom carrying them. Index 0 cannot be negated, so it is stored as
                            // Integer.MIN_VALUE. For example, atom 5 becomes -5 and atom 0 becomes
                            // Integer.MIN_VALUE. This line reverses that encoding.
                            int heavyTargetAtomIndex = ligandIndexInTarget == Integer.MIN_VALUE ?
                                    0 : -ligandIndexInTarget;
                            int compId = targetToCompId[heavyTargetAtomIndex];
                            if (compId >= 0) {
                                local.add(compId);
                            }
                        }
                    }
                    else {
                        // ligand match is a target heavy atom or an explicitH
                        localAll.clear();
                        // Candidates here are the components of the matched target atom's
                        // neighbours, whose bond type matches the query bond.
                        MolAtom targetLigand = target.getAtom(ligandIndexInTarget);
                        for (int k = targetLigand.getBondCount() - 1; k >= 0; --k) {
                            MolBond targetBond = targetLigand.getBond(k);
                            MolAtom targetAtom = targetBond.getOtherAtom(targetLigand);
                            int indexInTarget = target.indexOf(targetAtom);
                            // Neighbours whose index falls outside targetToCompId have no
                            // component and are skipped.
                            if (indexInTarget < targetToCompId.length) {
                                int compId = targetToCompId[indexInTarget];
                                // localAll keeps a component from being counted twice when several
                                // neighbours of the same target atom belong to it.
                                if (compId >= 0 && !localAll.contains(compId)) {
                                    localAll.add(compId);
                                    if (SearchUtil.areMatchingBondTypes(queryBond.getType(),
                                            targetBond.getType())) {
                                        // bond types are matching
                                        if (!QueryModifierUtil.isH(targetAtom)) {
                                            local.add(compId);
                                        }
                                        else {
                                            // Hydrogen-only candidates are collected only when
                                            // undefinedRAtom is not 2.
                                            if (undefinedRAtom != 2) {
                                                localH.add(compId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Hydrogen candidates are appended after the heavy ones, so heavy components
                    // come first in each candidate row.
                    local.addAll(localH);

                    // calculate intersection of global and local
                    if (j == 0) {
                        global.addAll(local);
                    }
                    else {
                        // The loop runs backwards so that remove(k) does not shift elements that
                        // have not been visited yet.
                        for (int k = global.size() - 1; k >= 0; --k) {
                            if (!local.contains(global.get(k))) {
                                global.remove(k);
                            }
                        }
                    }

                    // break if empty
                    if (global.isEmpty()) {
                        // Once the intersection is empty, no further bond can add candidates back.
                        break;
                    }
                }

                // With no bonds the loop above never ran, so global is still empty here.
                if (queryBondCount == 0) { // isolated query atoms can match any unmatched component
                    global.addAll(isolatedCompIds);
                }

                if (undefinedRAtom != 2) {
                    int implHMatch = getImplicitHMatch(queryAtom);
                    if (implHMatch != -1) {
                        // This uses the same implicit-hydrogen encoding as above, with index 0
                        // becoming Integer.MIN_VALUE.
                        global.add(implHMatch == 0 ? Integer.MIN_VALUE : -implHMatch);
                    }
                    if (undefinedRAtom == 4
                            && queryAtom.getBondCount() <= 1) {
                        // This marker is later skipped by checkRNeighborhoods and turned into an
                        // empty row by getGroupHit. It is added only when undefinedRAtom is 4 and
                        // the atom has at most one bond.
                        global.add(-2147483643);
                    }
                }
                queryOrigToCompIds[i] = global.toArray();
            }
            else {
                // add dummy element for mapped query atoms
                queryOrigToCompIds[i] = new int[]{-2147483642};
            }
        }

        return queryOrigToCompIds;
    }

    /**
     * Finds the pseudo id of the implicitH on the heavy target atom which
     * potentially can match the explicifH atom belonging to the current
     * query atom.
     *
     * @param queryAtom current query atom
     * @return -1 if there is no matching possiblity, otherwise the heavy
     *         target atom index that match be matched by the implicitH
     */
    private int getImplicitHMatch(MolAtom queryAtom) {
        // The query atom qualifies only when it has exactly one non-hydrogen ligand on a bond
        // matching SINGLE. With none or several, -1 is returned.
        MolAtom heavyQueryLigand = null;
        // find the heavy ligand first, abort if greater than 1
        for (int j = queryAtom.getBondCount() - 1; j >= 0; --j) {
            MolBond queryBond = queryAtom.getBond(j);
            MolAtom queryLigand = queryBond.getOtherAtom(queryAtom);
            if (queryLigand.getAtno() != 1 &&
                    SearchUtil.areMatchingBondTypes(queryBond.getType(), MolBond.SINGLE)) {
                if (heavyQueryLigand != null) {
                    return -1;
                }
                heavyQueryLigand = queryLigand;
            }
        }

        if (heavyQueryLigand == null) {
            return -1;
        }

        // find the matcho of heavy query ligand
        int modifiedHeavyQueryLigandIndex =
                queryOrigToModified[origQuery.indexOf(heavyQueryLigand)];
        assert (hit2D[modifiedHeavyQueryLigandIndex].length == 1 ||
                QueryModifierUtil.getNumberOfNonRGroups(target,
                        hit2D[modifiedHeavyQueryLigandIndex]) == 1);
        int heavyLigandIndexInTarget = hit2D[modifiedHeavyQueryLigandIndex][0];

        // check whether a free explicitH can be available
        MolAtom heavyTargetLigand = target.getAtom(heavyLigandIndexInTarget);
        // A positive result means only that the heavy target atom has at least one implicit
        // hydrogen. How many R atoms claim it is checked later in checkRNeighborhoods.
        return heavyTargetLigand.getImplicitHcount() > 0 ?
                heavyLigandIndexInTarget : -1;
    }


    /**
     * Mapped atoms reuse their hit2D rows, so the group hit shares those arrays rather than
     * copying them.
     */
    private int[][] getGroupHit() {
        int[][] groupHit = new int[queryOrigToCompId.length][];
        for (int i = 0; i < groupHit.length; ++i) {
            int m = queryOrigToModified[i];
            if (m >= 0) { // mapped query atom
                groupHit[i] = hit2D[m];
            }
            else {  // unmapped query atom
                int compId = queryOrigToCompId[i];
                if (compId >= 0) {
                    // A component assignment expands to every target atom carrying that component
                    // id.
                    groupHit[i] = QueryModifierUtil.getIndexesMappedTo(targetToCompId, compId);
                }
                else {
                    groupHit[i] = compId == -2147483643 ?
                            EmptyArrays.INT :        // isolated group with zero bond matching R
                            new int[]{compId};
                }
            }
        }
        return groupHit;
    }

    /**
     * In case of queries containing defined R-groups check whether the
     * number of inter-group connections matches.
     *
     * @return true on success or if query has no defined R-groups
     */
    private boolean checkExtraGroupConnections() {
        if (!QueryModifierUtil.hasDefinedRgroup(origQuery)) {
            return true;
        }

        // The number of target bonds crossing between different component ids must equal the total
        // bond count of query atoms assigned to a component. Unequal counts reject the
        // combination.
        int c1 = getTargetTransitionCount();
        int c2 = getQueryTransitionCount();

        if (logger.isLoggable(Level.FINE) && c1 != c2) {
            logger.fine("target transition count: " + c1 + "\nquery transition count: " + c2);
        }

        return c1 == c2;
    }

    private int getTargetTransitionCount() {
        int c = 0;
        for (MolBond bond : target.bonds()) {
            int i1 = target.indexOf(bond.getAtom1());
            int i2 = target.indexOf(bond.getAtom2());
            // Atoms without a component still have an id in targetToCompId, so bonds between them
            // and a component are counted too.
            if (targetToCompId[i1] != targetToCompId[i2]) {
                ++c;
            }
        }
        return c;
    }

    private int getQueryTransitionCount() {
        int k = 0;
        for (int i = 0; i < queryOrigToCompId.length; ++i) {
            if (queryOrigToCompId[i] >= 0) {
                k += origQuery.getAtom(i).getBondCount();
            }
        }
        return k;
    }

    /**
     * Checks the matching of R-points on the shell of matched atoms (i.e.
     * those R-atoms in the query that have at least one neighbor mapped
     * to a target atom)
     *
     * @param explicitHCompIds indexes of isolated component of explcitHs only
     * @return true if there are enough component/ligands to cover all the
     *         R-points
     */
    private boolean checkRNeighborhoods(IntVector explicitHCompIds) {

        // The shell check runs only when undefinedRAtom is not 2. The bridging check below always
        // runs.
        if (undefinedRAtom != 2) {
            // we iterate over all R atoms on the shells
            for (int i = origQuery.getAtomCount() - 1; i >= 0; --i) {
                int modifiedQueryAtomIndex = queryOrigToModified[i];
                if (modifiedQueryAtomIndex != -1) {
                    MolAtom queryAtom = origQuery.getAtom(i);
                    if (hasRLigand(queryAtom)) {
                        assert (hit2D[modifiedQueryAtomIndex].length == 1 ||
                                QueryModifierUtil.getNumberOfNonRGroups(target, hit2D[modifiedQueryAtomIndex])
                                        == 1);
                        // Only a match on a target heavy atom is checked. Implicit-hydrogen
                        // matches are encoded as negative values and are skipped.
                        int targetAtomIndex = hit2D[modifiedQueryAtomIndex][0];
                        if (targetAtomIndex >= 0) { // R-atom is matched onto a target heavy atom
                            MolAtom targetAtom = target.getAtom(targetAtomIndex);

                            int heavyMatchCount = 0;
                            int implHMatchCount = 0;

                            for (MolAtom queryLigand : queryAtom.ligands()) { // the loop is O(atom_bond_count)
                                int queryLigandIndex = origQuery.indexOf(queryLigand);
                                if (isUndefR(queryLigand)) {
                                    int compId = queryOrigToCompId[queryLigandIndex];
                                    if (compId == -2147483643) {
                                        continue;
                                    }
                                    else if (compId >= 0) {
                                        // Components made only of explicit hydrogens do not use up
                                        // a heavy bond of the target atom.
                                        if (!explicitHCompIds.contains(compId)) {
                                            ++heavyMatchCount;
                                        }
                                    }
                                    else { // implicitH match
                                        ++implHMatchCount;
                                    }
                                }
                                else {
                                    int modifiedQueryLigandIndex =
                                            queryOrigToModified[queryLigandIndex];
                                    // An empty hit row contributes neither a heavy nor a hydrogen
                                    // match.
                                    if (hit2D[modifiedQueryLigandIndex].length == 0) {
                                        continue;
                                    }
                                    else if (hit2D[modifiedQueryLigandIndex].length == 1) {
                                        int targetLigandIndex = hit2D[modifiedQueryLigandIndex][0];
                                        if (targetLigandIndex < 0) { // matched onto a target implicitH
                                            ++implHMatchCount;
                                        }
                                        else {
                                            if (!QueryModifierUtil.isH(target.getAtom(targetLigandIndex))) {
                                                // this is an atom ligand, not explicitH
                                                ++heavyMatchCount;
                                            }
                                        }
                                    }
                                    else {
                                        // Rows with several entries count as a single heavy match.
                                        ++heavyMatchCount;
                                    }
                                }
                            }
                            // The combination is rejected if it needs more implicit hydrogens than
                            // the target atom has, or more heavy neighbours than its
                            // non-explicit-H bonds provide.
                            if (targetAtom.getImplicitHcount() < implHMatchCount) {
                                return false;
                            }
                            if (targetAtom.getBondCount() - QueryModifierUtil.getExplicitHcount(targetAtom)
                                    < heavyMatchCount) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // check for bridging R atoms
        for (int i = 0; i < queryOrigToModified.length; ++i) {
            if (queryOrigToModified[i] == -1) {
                MolAtom r = origQuery.getAtom(i);
                for (int j = r.getBondCount() - 1; j >= 0; --j) {
                    MolBond queryBond = r.getBond(j);
                    MolAtom queryAtom = queryBond.getOtherAtom(r);
                    int modifiedQueryAtomIndex =
                            queryOrigToModified[origQuery.indexOf(queryAtom)];
                    assert (hit2D[modifiedQueryAtomIndex].length == 1 ||
                            QueryModifierUtil.getNumberOfNonRGroups(target, hit2D[modifiedQueryAtomIndex])
                                    == 1);
                    int targetAtomIndex = hit2D[modifiedQueryAtomIndex][0];
                    // Only neighbours matched onto target heavy atoms are checked. Neighbours
                    // matched onto implicit hydrogens are skipped.
                    if (targetAtomIndex >= 0) { // bridging R is matched onto a target heavy atom
                        MolAtom targetAtom = target.getAtom(targetAtomIndex);
                        if (!checkConnections(queryAtom, targetAtom)) {
                            logger.fine("checkConnections() failed");
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks for a certain fully mapped Query atom if it has enough matching ligands
     * in the target. The allowed substitutions are: H -> H, H -> implH, C -> C, C->R.
     * All other substitutions are prohibited e.g. : C -> implH, implH -> H.
     */
    private boolean checkConnections(MolAtom queryAtom, MolAtom targetAtom) {
        // compIds lists the components of the heavy neighbours of the target atom. Each R ligand
        // must take one of them, and none may be left over.
        IntVector compIds = new IntVector();
        for (MolAtom targetLigand : targetAtom.ligands()) {
            if (!QueryModifierUtil.isH(targetLigand)) { // skip explicitHs 
                int targetLigandIndex = target.indexOf(targetLigand);
                if (targetToCompId[targetLigandIndex] != -1) { // -1 means that it is not an R-point
                    compIds.add(targetToCompId[targetLigandIndex]);
                }
            }
        }

        int maxHMatchCount = QueryModifierUtil.getExplicitHcount(targetAtom);
        int h = 0; // explicitH match count
        int s = 0; // atom ligand match count
        for (MolAtom queryLigand : queryAtom.ligands()) {
            int queryLigandIndex = origQuery.indexOf(queryLigand);
            int modifiedQueryLigandIndex = queryOrigToModified[queryLigandIndex];
            if (modifiedQueryLigandIndex >= 0) { // ligand is not an R-atom
                for (int targetLigandIndex : hit2D[modifiedQueryLigandIndex]) {
                    if (targetLigandIndex >= 0) { // matches an explicit target atom
                        MolAtom targetLigand = target.getAtom(targetLigandIndex);
                        if (targetLigand.isBoundTo(targetAtom)) {
                            if (QueryModifierUtil.isH(targetLigand)) {
                                ++h;
                            }
                            else {
                                ++s;
                            }
                        }
                    }
                }
            }
            else {  // target ligand is an R-atom
                int compId = queryOrigToCompId[queryLigandIndex];
                if (compId >= 0) {
                    // While explicit hydrogens remain unclaimed, the R ligand's component may be a
                    // hydrogen neighbour. After that it has to be heavy.
                    if (h < maxHMatchCount) {
                        // ligand is a target H or impl H if query ligand
                        for (MolAtom targetLigand : targetAtom.ligands()) {
                            int targetLigandIndex = target.indexOf(targetLigand);
                            if (targetToCompId[targetLigandIndex] == compId) {
                                if (QueryModifierUtil.isH(targetLigand)) {
                                    ++h;
                                    break;  // this is a H match
                                }
                                else {
                                    ++s;
                                    // A component taken a second time is no longer in compIds, so
                                    // the check fails.
                                    if (!compIds.removeElement(compId)) { // equivalent coords
                                        return false;
                                    }
                                    break;  // new match since compId isunique in compIds
                                }
                            }
                        }
                    }
                    else {  // has to be a heavy atom ligand
                        ++s;
                        if (!compIds.removeElement(compId)) { // equivalent coords
                            return false;
                        }
                    }
                }
            }
        }
        // Every non-explicit-H bond of the target atom must be matched exactly once.
        int heavyTargetLigandCount = targetAtom.getBondCount() - maxHMatchCount;
        return s == heavyTargetLigandCount && compIds.isEmpty();
    }

    /**
     *
     * @param atom a query atom from orig query indexing scheme
     * @return  true if at least one of the ligand is a non-mapped R-atom
     */
    private boolean hasRLigand(MolAtom atom) {
        for (MolAtom ligand : atom.ligands()) {
            if (isUndefR(ligand)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param atom a query atom from orig query indexing scheme
     * @return true if this is a non-mapped R-atom (a bridging R)
     */
    private boolean isUndefR(MolAtom atom) {
        // Only atoms with atomic number 134 that have no counterpart in the modified query
        // qualify.
        if (atom.getAtno() == 134 &&
                queryOrigToModified[origQuery.indexOf(atom)] == -1) {
            return true;
        }
        return false;
    }
}

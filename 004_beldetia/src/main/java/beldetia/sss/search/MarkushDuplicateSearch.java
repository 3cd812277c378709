/*
 * Decides whether a query and a target Markush structure are duplicates, as a specialised
 * structure search. Setting each side's mol stack deconverts homologies and converts multicenter
 * atoms into explicit bonds. It also ungroups superatoms and pushes a molecule built from the
 * graph union as the searcher input layer. The diagram fields set there are shared state: the
 * extra atom comparator, the large-structure path and the hit checks all read them, so the stack
 * setup must run first. Ordinary matching adds per-atom checks of R-group membership,
 * repeating-unit S-groups, repetition ranges and attachment orders. Hits are then filtered by link
 * node outer atoms and by R-atom attachment order.
 */
package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyProperties;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class MarkushDuplicateSearch extends StructureSearch {

    /** This mass duplicate search requires more specific comparators on atom level. */
    private class MarkushPerfectComparator extends MolComparator {

        /**
         * Rgroup numbers for query
         */
        int[] qRgNo = null;
        /**
         * Rgroup numbers for target
         */
        int[] tRgNo = null;
        /**
         * Sgroup properties for query
         */
        String[] qSg = null;
        /**
         * Sgroup properties for target
         */
        String[] tSg = null;

        /**
         * Attachment order for query. arr[i] contains the attachment orders of atom i.
         */
        int[][] qAtt = (int[][]) null;
        /**
         * Attachment order for target. arr[i] contains the attachment orders of atom i.
         */
        int[][] tAtt = (int[][]) null;

        /**
         * Checks if atom properties are the same.
         */
        @Override
        public boolean compareAtoms(int qi, int ti) {
            // getOrigQueryAtom and getOrigTargetAtom give the indices under which the per-atom
            // arrays were filled in setQuery and setTarget.
            int oqi = getOrigQueryAtom(qi);
            int oti = getOrigTargetAtom(ti);
            // All five conditions must hold. The S-group strings are compared ignoring case, and
            // the repetition ranges must be equal at both ends, not just overlap.
            return qRgNo[oqi] == tRgNo[oti] &&
                   qSg[oqi].equalsIgnoreCase(tSg[oti]) &&
                   querySearchData.getMaxRepetitions(qi) == targetSearchData.getMaxRepetitions(ti) &&
                   querySearchData.getMinRepetitions(qi) == targetSearchData.getMinRepetitions(ti) &&
                   compareSubArrays(qAtt, tAtt, oqi, oti);
        }

        /**
         * Two null tables count as equal and one null table as different. Otherwise rows q and t
         * are compared element by element, and Arrays.equals treats two null rows as equal.
         */
        private boolean compareSubArrays(int[][] qArrayArray, int[][] tArrayArray, int q, int t) {
            if ((qArrayArray == null) || (tArrayArray == null)) {
                return (qArrayArray == tArrayArray);
            }
            return Arrays.equals(qArrayArray[q], tArrayArray[t]);
        }

        /**
         * Set query molecule, additional info needed:
         * Rgroup numbers, S-group properties and attachment orders of all atoms.
         */
        @Override
        public void setQuery(Molecule q) {
            // Setting the same molecule object again keeps the arrays already built instead of
            // recomputing them.
            if (q == query) {
                return;
            }
            super.setQuery(q);
            // All three arrays are sized by the atom count of query, so the Markush diagram must
            // supply at least that many atoms. The S-group strings come from the unconverted copy.
            qRgNo = getRgroupNumbers(queryMarkushDiagram, query.getAtomCount());
            qSg = getSgroupProperties(queryMarkushDiagramNonConv, q.getAtomCount());
            qAtt = getAttachmentNumbers(queryMarkushDiagram, query.getAtomCount()); //not clone here!
        }

        /**
         * Set target molecule, additional info needed:
         * Rgroup numbers, S-group properties and attachment orders of all atoms.
         */
        @Override
        public void setTarget(Molecule t) {
            if (t == target) {
                return;
            }
            super.setTarget(t);
            // A null target returns before the target arrays are rebuilt, so the previous arrays
            // stay in place.
            if (target == null) {
                return;
            }
            tRgNo = getRgroupNumbers(targetMarkushDiagram, target.getAtomCount());
            tSg = getSgroupProperties(targetMarkushDiagramNonConv, t.getAtomCount());
            tAtt = getAttachmentNumbers(targetMarkushDiagram, target.getAtomCount());
        }

        /**
         * The parameter shadows the field of the same name and is also passed the query diagram.
         * Row i holds whatever MolImportUtil reports for atom i.
         */
        private int[][] getAttachmentNumbers(Molecule targetMarkushDiagram,
                int atomCount) {
            int[][] att = new int[atomCount][];
            for (int i = 0; i < atomCount; i++) {
                att[i] = MolImportUtil.getAttachmentOrders(targetMarkushDiagram.getAtom(i));
            }
            return att;
        }

        /**
         * Root atoms get -2 and each R-group member's atoms get that group's id, laid out
         * consecutively. Example: a 5-atom root plus two members of R-group 1 with 2 and 3 atoms
         * gives five entries of -2 followed by five entries of 1. atomCount must cover the root
         * plus all members, or setMolRno writes past the array.
         */
        private int[] getRgroupNumbers(Molecule m, int atomCount) {
            int[] rgNums = new int[atomCount];

            int ac = 0; //starting atomIndex
            Molecule root;
            if (m instanceof RgMolecule) {
                root = ((RgMolecule) m).getRoot();
            } else {
                root = m;
            }
            // ac always holds the next free index; the root always starts at 0.
            ac += setMolRno(rgNums, root, 0, -2); //rgroup number for root: -2

            if (m instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule) m;
                int rgroupCount = rgm.getRgroupCount();
                for (int i = 0; i < rgroupCount; i++) {
                    int id = rgm.getRgroupId(i);
                    int rgroupMemberCount = rgm.getRgroupMemberCount(i);
                    for (int j = 0; j < rgroupMemberCount; j++) {
                        Molecule rdef = rgm.getRgroupMember(i, j);

                        ac += setMolRno(rgNums, rdef, ac, id);
                    }
                }
            }
            return rgNums;
        }

        /**
         * Returns the molecule's atom count so the caller can advance its offset.
         */
        private int setMolRno(int[] rgNums, Molecule m, int startIdx, int rgNo) {
            int ac = m.getAtomCount();
            for (int j = 0; j < ac; j++) {
                rgNums[startIdx + j] = rgNo;
            }
            return ac;
        }

        /**
         * Returns the S-group properties of each atom extracted from a non-converted molecule.
         *
         * @param aCount number of atoms to process.
         * @param m      - the source molecule of extracting S-group-properties.
         *               This must be a non-converted block.
         */
        private String[] getSgroupProperties(Molecule m, int aCount) {
            String[] ret = new String[aCount];

            //m is like a block, it was not processed.
            ArrayList<Sgroup> sgl = new ArrayList<Sgroup>();
            // Only repeating-unit S-groups that PolymerUtil does not class as polymer S-groups are
            // collected.
            for (int i = 0; i < m.getSgroupCount(); i++) {
                Sgroup sg = m.getSgroup(i);
                if (sg instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sg)) {
                    sgl.add(m.getSgroup(i));
                }
            }
            Sgroup[] sg = new Sgroup[sgl.size()];
            sgl.toArray(sg);


            // For each atom, every kept S-group containing it adds subscript plus connectivity.
            // The pieces are sorted so the S-group order does not matter, joined, and followed by
            // their count. For example, pieces "b1" and "a2" give "a2b12". Atoms in no such
            // S-group get an empty string.
            for (int j = 0; j < aCount; j++) {
                MolAtom ma = m.getAtom(j);
                ArrayList<String> al = new ArrayList<String>();
                for (int i = 0; i < sg.length; i++) {
                    if (sg[i].hasAtom(ma)) {
                        al.add(sg[i].getSubscript() + sg[i].getConnectivity());
                    }
                }
                ret[j] = "";
                if (al.size() > 0) {
                    Collections.sort(al);
                    for (int i = 0; i < al.size(); i++) {
                        ret[j] += al.get(i);
                    }
                    ret[j] += al.size();
                }
            }
            return ret;
        }
    }

    /**
     * Holds the target diagram after homology deconversion, multiposition conversion and superatom
     * ungrouping.
     */
    private Molecule targetMarkushDiagram = null;
    /**
     * Holds a copy taken before multiposition conversion and superatom ungrouping, or the same
     * object as the diagram when nothing was converted. It supplies the S-group strings.
     */
    private Molecule targetMarkushDiagramNonConv = null;
    /**
     * Supplies the searcher input and the large-molecule test in isLargeSearch.
     */
    private MoleculeGraph targetOrigUnion;
    private Molecule queryMarkushDiagram = null;
    private Molecule queryMarkushDiagramNonConv = null;
    private MoleculeGraph queryOrigUnion;
    Logger logger = Logger.getLogger(MarkushDuplicateSearch.class.getName());
    //pseudo for multicenter-coordinate bond
    final String MULTIPOS_PSEUDO = "multipos_multicenter";

    /**
     * Prepares the target for the search: deconverts homologies, converts multiposition bonds,
     * ungroups superatoms and adds the graph union as the searcher input layer of the stack.
     */
    @Override
    protected void reallySetTargetMolStack(MolStack targetMolStack) {
        Molecule mol = targetMolStack.peekMol().asMolecule();
        if (mol != null) {
            // Deconversion happens before the diagram is stored, so every later step sees the
            // deconverted form.
            HomologyConversionUtil.deconvertHomologies(mol, true);
        }
        targetMarkushDiagram = mol;

        // Must follow the assignment above, since convertMultipositionBonds reads the field and
        // clones it before changing it.
        convertMultipositionBonds(false);

        Molecule newTargetMol;
        if (mol != null) {
            // The unconverted copy is taken before this step, so it keeps its superatom S-groups.
            targetMarkushDiagram.ungroupSgroups(EnumSet.of(SgroupType.SUPERATOM));
            targetOrigUnion = mol.getGraphUnion();
            newTargetMol = makeMolecule(targetOrigUnion);
        } else {
            newTargetMol = null;
        }
        // The layer is added even for a null target, so the stack always gains a searcher input
        // layer.
        targetMolStack.addLayer(MolStack.LayerName.SEARCHER_INPUT, newTargetMol);

        super.reallySetTargetMolStack(targetMolStack);
    }

    @Override
    protected boolean comparePseudoAtoms(String queryAlias, String targetAlias, int queryAtom, int targetAtom) {
        // Passes if the superclass accepts the aliases, or if their standard homology names match
        // ignoring case.
        if (!super.comparePseudoAtoms(queryAlias, targetAlias, queryAtom, targetAtom)
                && !HomologyUtil.getStandardHomologyName(queryAlias).equalsIgnoreCase(HomologyUtil.getStandardHomologyName(targetAlias))) {
            return false;
        }
        // Under search type 5, even matching aliases must also have equal HomologyProperties on
        // both atoms.
        if (searchOptionsAlgOnly.getSearchType() == 5) {
            HomologyProperties qProp = new HomologyProperties(querySearchData.getAtom(queryAtom));
            HomologyProperties tProp = new HomologyProperties(targetSearchData.getAtom(targetAtom));
            return qProp.equals(tProp);
        }
        return true;
    }

    private Molecule makeMolecule(MoleculeGraph oldUnion) {
        Molecule newUnion = new Molecule();
        // Fills a fresh Molecule from the union through clonecopy.
        oldUnion.clonecopy(newUnion);
        return newUnion;
    }

    /**
     * See {@link #reallySetTargetMolStack(MolStack)} for an explanation.
     */
    @Override
    protected void reallySetQueryMolStack(MolStack queryMolStack) {
        Molecule mol = queryMolStack.peekMol().asMolecule();
        if (mol != null) {
            HomologyConversionUtil.deconvertHomologies(mol, true);
        }

        // The same steps in the same order as for the target. Here the result is also stored
        // directly in queryMol.
        queryMarkushDiagram = mol;
        convertMultipositionBonds(true);

        queryMarkushDiagram.ungroupSgroups(EnumSet.of(SgroupType.SUPERATOM));

        queryOrigUnion = mol.getGraphUnion();

        Molecule newMol = makeMolecule(queryOrigUnion);
        queryMolStack.addLayer(MolStack.LayerName.SEARCHER_INPUT, newMol);
        queryMol = newMol;
        super.reallySetQueryMolStack(queryMolStack);
    }

    @Override
    protected HydrogenInitModes selectInitMode(boolean isAllHydrogensNeeded) {
        // Both sides get the same mode whatever the argument says.
        final HydrogenInitMode im = HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY;
        return new HydrogenInitModes(im, im);
    }

    @Override
    protected void selectStereoModel() {
        // stereo model 3 is replaced by stereo model 0
        MolSearchOptions mso = getSearchOptions();
        if (mso.getStereoModel() == 3) {
            mso.setStereoModel(0);
        }
    }

    @Override
    protected void createMolComparators() {
        super.createMolComparators();
        // Added after the superclass's comparators, so it works alongside them.
        addComparator(new MarkushPerfectComparator());
    }

    @Override
    protected void initSearch() throws SearchException {
        // Set before the superclass initialisation runs.
        searchOptionsAlgOnly.setKeepQueryOrder(true);
        super.initSearch();
    }

    /**
     * Clones the chosen diagram into the NonConv field and then converts the diagram in place. If
     * nothing changes, the NonConv field is pointed back at the diagram itself and the clone is
     * dropped. A null target leaves NonConv null.
     */
    private void convertMultipositionBonds(boolean processQuery) {
        if (processQuery) {
            queryMarkushDiagramNonConv = queryMarkushDiagram.clone();
        } else {
            if (targetMarkushDiagram == null) {
                targetMarkushDiagramNonConv = null;
                return;
            }
            targetMarkushDiagramNonConv = targetMarkushDiagram.clone();
        }

        Molecule molToProc = processQuery ? queryMarkushDiagram : targetMarkushDiagram;
        boolean hasChanged = false;
        if (molToProc instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) molToProc;
            // The |= operator makes every sub-molecule get converted; a short-circuit || would
            // skip the rest once one had changed.
            hasChanged |= convertMultiposInMol(rgMol.getRoot());
            for (int r = 0; r < rgMol.getRgroupCount(); r++) {
                for (int rM = 0; rM < rgMol.getRgroupMemberCount(r); rM++) {
                    hasChanged |= convertMultiposInMol(rgMol.getRgroupMember(r, rM));
                }
            }
        } else {
            hasChanged |= convertMultiposInMol(molToProc);
        }
        if (!hasChanged) {
            if (processQuery) {
                queryMarkushDiagramNonConv = queryMarkushDiagram;
            } else {
                targetMarkushDiagramNonConv = targetMarkushDiagram;
            }
        }
    }

    /**
     * bondType starts at 1 and becomes 9 if the atom has a type-9 bond. New bonds then run from
     * bondOtherEnd to every atom of the multicenter S-group that contains the atom. With isCoord,
     * they start from the far end of that type-9 bond and the atom itself is removed. The S-group
     * lookup is used without a null check, so such an atom must belong to one.
     */
    private boolean convertMultiposInMol(Molecule molToProc) {
        boolean hasMultipos = false;
        for (int i = 0; i < molToProc.getAtomCount(); i++) {
            MolAtom multiCenterA = molToProc.getAtom(i);
            // multicenter atom: turned into a pseudo atom bonded to every atom of its multicenter S-group
            if (multiCenterA.getAtno() == 137) {
                int bondType = 1;
                hasMultipos = true;
                multiCenterA.setAtno(136);
                multiCenterA.setAliasstr(MULTIPOS_PSEUDO);
                boolean isCoord = false;
                MolAtom bondOtherEnd = multiCenterA;
                for (int b = 0; b < multiCenterA.getBondCount(); b++) {
                    if (multiCenterA.getBond(b).getType() == 9) {
                        isCoord = true;
                        bondOtherEnd = multiCenterA.getBond(b).getOtherAtom(multiCenterA);
                        bondType = 9;
                    }
                }
                MulticenterSgroup msg = molToProc.findContainingMulticenterSgroup(multiCenterA);
                for (int msgI = 0; msgI < msg.getAtomCount(); msgI++) {
                    MolAtom msgA = msg.getAtom(msgI);
                    MolBond bond = new MolBond(bondOtherEnd, msgA, bondType);
                    molToProc.add(bond);
                }
                if (isCoord) {
                    molToProc.removeAtom(multiCenterA);
                    // The removal shifts later atoms down, so i is stepped back to avoid skipping
                    // the atom that moved into this slot.
                    i--;
                }
            }
        }
        if (hasMultipos) {
            // Valences are rechecked once, after all conversions in this molecule.
            molToProc.valenceCheck();
        }
        return hasMultipos;
    }

    @Override
    protected SearchHit findFirst0() throws SearchException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Markush duplicate search started.");
        }
        // The large path applies only when both diagrams are RgMolecules with at least one
        // R-group, and at least one graph union is large.
        if (isLargeSearch()) {
            return findLargeHit();
        }
        return super.findFirst0();
    }


    /**
     * Compares root with root, then member (i, j) with member (i, j) by position, so members
     * listed in a different order do not match. Only the root hit is returned; member hits are
     * only tested for null.
     */
    private SearchHit findLargeHit() throws SearchException {

        BaseMolSearch largeSearcher = initLargeSearcher();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Large search started.");
        }
        RgMolecule qRgMol = null;
        RgMolecule tRgMol = null;
        if (queryMarkushDiagram instanceof RgMolecule && targetMarkushDiagram instanceof RgMolecule) {
            qRgMol = (RgMolecule) queryMarkushDiagram;
            tRgMol = (RgMolecule) targetMarkushDiagram;
            // Differing R-group layouts fail before any search is run.
            if (!haveSameNumberOfRgroups(qRgMol, tRgMol)) {
                return null;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Checking root hit.");
            }
            // One searcher is reused, with query and target reset for each pair.
            largeSearcher.setQuery(qRgMol.getRoot());
            largeSearcher.setTarget(tRgMol.getRoot());
            SearchHit rootHit = largeSearcher.findFirstHit();
            if (rootHit == null) {
                return null;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Root has been hit.");
            }
            int rgNum = qRgMol.getRgroupCount();
            for (int i = 0; i < rgNum; i++) {
                int rgMemNum = qRgMol.getRgroupMemberCount(i);
                for (int j = 0; j < rgMemNum; j++) {
                    largeSearcher.setQuery(qRgMol.getRgroupMember(i, j));
                    largeSearcher.setTarget(tRgMol.getRgroupMember(i, j));
                    SearchHit memberHit = largeSearcher.findFirstHit();
                    if (memberHit == null) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("rgInd: " + i + " memberInd: " + j + " is not matching.");
                            if (logger.isLoggable(Level.FINEST)) {
                                try {
                                    logger.finest("Query\n: " + MolExporter.exportToFormat(qRgMol.getRgroupMember(i, j), "mrv"));
                                    logger.finest("Target\n: " + MolExporter.exportToFormat(tRgMol.getRgroupMember(i, j), "mrv"));
                                } catch (IOException e) {
                                    logger.finest(e.toString());
                                }
                            }
                        }
                        return null;
                    } else {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("rgInd: " + i + " memberInd: " + j + " is matching.");
                        }
                    }
                }
            }
            return rootHit;
        } else {
            throw new IllegalArgumentException("Search can not handle non Rgroup molecules above size: 1000");
        }
    }

    /**
     * Checks if both molecules have the same R-groups.
     * @return true if qRgMol and tRgMol have the same number of rgroups with the same ids and member counts.
     */
    private boolean haveSameNumberOfRgroups(RgMolecule qRgMol, RgMolecule tRgMol) {
        // Ids and member counts are compared at the same position, so the same R-groups listed in
        // a different order fail.
        if (qRgMol.getRgroupCount() != tRgMol.getRgroupCount()) {
            return false;
        }
        final int n = qRgMol.getRgroupCount();
        for (int i = 0; i < n; i++) {
            if (qRgMol.getRgroupMemberCount(i) != tRgMol.getRgroupMemberCount(i) || qRgMol.getRgroupId(i) != tRgMol.getRgroupId(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Initialize a search object for search. This search object will be used
     * only for large rgroup duplicate check search.
     */
    private BaseMolSearch initLargeSearcher() throws SearchException {
        final MolSearchOptions searchOptions2 = getSearchOptions();
        // Markush handling is switched off on these options before the plain searcher is built
        // from them.
        searchOptions2.setMarkushEnabled(false);
        final BaseMolSearch ms = new BaseMolSearch(searchOptions2);
        return ms;
    }

    private boolean isLargeSearch() {
        // The casts are safe because each one comes after an instanceof test in the same
        // short-circuit chain.
        return (targetMarkushDiagram instanceof RgMolecule && queryMarkushDiagram instanceof RgMolecule
                && ((RgMolecule) (targetMarkushDiagram)).getRgroupCount() != 0
                && ((RgMolecule) (queryMarkushDiagram)).getRgroupCount() != 0
                && (targetOrigUnion.isLargeMolecule() || queryOrigUnion.isLargeMolecule()));
    }

    /**
     * Only the external matchers are used.
     *
     * @see beldetia.sss.search.BaseMolSearch#createMoleculeMatchers()
     */
    @Override
    protected void createMoleculeMatchers() {
        // Replaces the matcher list: only the external matchers are used, and each is given
        // searchOptionsAlgOnly.
        moleculeMatchers = new MatcherList();
        moleculeMatchers.addAll(externalMatchers);
        for (MoleculeMatcher moleculeMatcher : moleculeMatchers) {
            moleculeMatcher.setSearchOptions(searchOptionsAlgOnly);
        }
    }

    /**
     * Also checks the outer atoms of link nodes.
     *
     * @param d depth
     */
    @Override
    protected boolean isCompatibleIdx(int d) {
        // The link node check runs only when the superclass check passes.
        return super.isCompatibleIdx(d) && checkLinkNodeOuterAtoms(d);
    }

    /**
     * Loops over all query atoms with index in (0, d) and returns true (continue validation) if
     * a LinkNode atom and its outer atoms (at least 1) must/may match the atoms of the current
     * target molecule.
     *
     * @param d depth
     * @return false if no given structural repetition unit atom expandable set matches the given
     *         target atom
     */
    private boolean checkLinkNodeOuterAtoms(int d) {
        // Checks indices 0 through d inclusive, but only atoms whose maximum repetition count is
        // not 1 and that are already matched (idx[i] != -1).
        for (int i = 0; i <= d; i++) {
            if (querySearchData.getMaxRepetitions(i) != 1 && (idx[i] != -1) && !checkLinkNodeOuterAtomPair(i, idx[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * If rgroup atom is aligned to attachment point A on target side, then linkNode atom must align to A or B.
     * If rgroup atom is aligned to attachment point B on target side, then linkNode atom must align to A or B.
     *
     * Rule is not applied for expandable linkNode atoms.
     */
    private boolean checkLinkNodeOuterAtomPair(int queryAtomIndex, int targetAtomIndex) {
        final boolean retValueForNegativeIndex = true;

        // If either outer atom is missing on either side (-1), the rule is not applied and the
        // pair passes.
        int queryOuterAtom0 = getLinkNodeOuterAtom(querySearchData, queryAtomIndex, 0);
        if (queryOuterAtom0 == -1) {
            return true;
        }
        int queryOuterAtom1 = getLinkNodeOuterAtom(querySearchData, queryAtomIndex, 1);
        if (queryOuterAtom1 == -1) {
            return true;
        }
        int targetOuterAtom0 = getLinkNodeOuterAtom(targetSearchData, targetAtomIndex, 0);
        if (targetOuterAtom0 == -1) {
            return true;
        }
        int targetOuterAtom1 = getLinkNodeOuterAtom(targetSearchData, targetAtomIndex, 1);
        if (targetOuterAtom1 == -1) {
            return true;
        }
        // Each query outer atom, if matched, must land on one of the two target outer atoms.
        // Example: query outer atoms 3 and 7 with target outer atoms 10 and 12 pass when idx[3] =
        // 12 and idx[7] = -1, and fail when idx[7] = 11.
        return canMatchAnyTargetIndex(queryOuterAtom0, targetOuterAtom0, targetOuterAtom1)
                && canMatchAnyTargetIndex(queryOuterAtom1, targetOuterAtom0, targetOuterAtom1);
    }

    /**
     * Maps the inner index to the rearranged molecule, takes the ligand at the stored outer-atom
     * position, and maps that ligand back to an inner index. It returns -1 when the atom has no
     * rearranged index.
     */
    private static int getLinkNodeOuterAtom(ReadOnlySearchData searchData, int atomIndex, int linkNodeIndex) {
        int rearrangedAtomIndex = searchData.getInnerToRearrangedMap(atomIndex);
        if (rearrangedAtomIndex < 0) {
            return -1;
        }
        Molecule mol = searchData.getMolecule();
        MolAtom atom = mol.getAtom(rearrangedAtomIndex);
        MolAtom ligand = atom.getLigand(searchData.getLinkNodeOuterAtom(atomIndex, linkNodeIndex));
        int ligandIndex = mol.indexOf(ligand);
        return searchData.getRearrangedToInnerMap(ligandIndex);
    }

    private boolean canMatchAnyTargetIndex(int queryAtomIndex, int targetAtomIndex1, int targetAtomIndex2) {
        // idx maps a query atom to its current target atom; -1 means it is not matched yet, which
        // counts as a match.
        int matchedAtomIndex = idx[queryAtomIndex];
        return matchedAtomIndex == -1 || matchedAtomIndex == targetAtomIndex1 || matchedAtomIndex == targetAtomIndex2;
    }

    /**
     * Validates the hit by the superclass, then checks the attachment order of the R-atoms.
     */
    @Override
    protected boolean isValidHitInner(SearchHit hit) throws SearchException {
        if (!super.isValidHit(hit)) {
            return false;
        }
        // The single hit is indexed by query atom and holds target atom indices.
        return checkRatomAttachmentOrder(hit.getSingleHit());
    }

    /**
     * Checks, if attachment order declared on query R-atoms is the same on target side. The order of the attachment points are
     * defined by the ligands of the atom.
     *
     * @return true if attachment order is preserved
     */
    private boolean checkRatomAttachmentOrder(int[] hit) {
        // R-atoms whose R-group id is not defined in the query diagram are not checked.
        final Set<Integer> rgroupIds = getDefinedRgroupIds(queryMarkushDiagram);
        for (int i = 0; i < hit.length; i++) {
            final MolAtom queryAtom = queryMarkushDiagram.getAtom(i);
            // R-atom of a defined R-group
            if (queryAtom != null && queryAtom.getAtno() == 134 && rgroupIds.contains(queryAtom.getRgroup())) {
                MolAtom ligands[] = queryAtom.getLigands();
                // An R-atom with fewer than two ligands has no order to compare.
                if (ligands.length >= 2) {
                    int[] queryIndexes = getLigandIndexesInOrder(ligands, queryMarkushDiagram);
                    int[] targetIndexes = getLigandIndexesInOrder(targetMarkushDiagram.getAtom(hit[i]).getLigands(), targetMarkushDiagram);
                    // Query ligand indices are translated into target indices through the hit,
                    // then must equal the target atom's ligand indices position by position.
                    // Example: query ligands [4, 9] with hit[4] = 2 and hit[9] = 6 give [2, 6],
                    // which fails against target ligands [6, 2].
                    queryIndexes = map(queryIndexes, hit);
                    if (!Arrays.equals(queryIndexes, targetIndexes)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private int[] map(int[] queryIndexes, int[] hit) {
        final int[] mapped = new int[queryIndexes.length];
        for (int i = 0; i < queryIndexes.length; i++) {
            // Negative indices, from ligands that indexOf did not find, pass through unchanged.
            mapped[i] = queryIndexes[i] >= 0 ? hit[queryIndexes[i]] : queryIndexes[i];
        }
        return mapped;
    }

    private Set<Integer> getDefinedRgroupIds(Molecule queryMolecule) {
        final Set<Integer> rgroupIds = Sets.newHashSet();
        // A non-RgMolecule yields an empty set, so no R-atom is checked for it.
        if (queryMolecule instanceof RgMolecule) {
            final RgMolecule rgQueryMolecule = (RgMolecule) queryMolecule;
            for (int i = 0; i < rgQueryMolecule.getRgroupCount(); i++) {
                rgroupIds.add(rgQueryMolecule.getRgroupId(i));
            }
        }
        return rgroupIds;
    }

    private int[] getLigandIndexesInOrder(MolAtom[] ligands, Molecule molecule) {
        final int[] ret = new int[ligands.length];
        for (int j = 0; j < ligands.length; j++) {
            ret[j] = molecule.indexOf(ligands[j]);
        }
        return ret;
    }

}

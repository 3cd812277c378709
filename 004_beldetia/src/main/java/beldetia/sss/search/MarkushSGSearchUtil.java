package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolAtomUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.util.rgmol.RgMolChecker;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MarkushSGSearchUtil {

    private static final Logger LOGGER = Logger.getLogger(MarkushSGSearchUtil.class.getName());
    
    /**
     * Whitelist used by checkQueryFeatures. Any other query property name is rejected, except
     * names starting with "VMN" or "rgsearch", which are skipped before this list is consulted.
     */
    private static String[] supportedQueryFeatures = new String[]{
        "a", "A", "R", "rb", "s", "D", "u", "X", "H", "c"
    };
    
    /**
     * Bit flags that can be OR-ed together. CAN_BE_H_MASK means both are possible, and 0 means
     * neither; getCanBeHNonH can return 0 when an R-group or atom list gives it nothing to go on.
     */
    final static int CAN_BE_H = 0x01;
    final static int CAN_BE_NON_H = 0x02;
    final static int CAN_BE_H_MASK = 0x03;

    /**
     * Returns a fresh two-element pair for each bond type, so callers may modify it. Any bond type
     * not listed here yields {0, 0}.
     */
    static int[] getConnectionUsageValues(int bondType) {
        switch (bondType) {
            case 0:
                return new int[]{0, 2};
            case 2:
                return new int[]{1, 1};
            case 3:
                return new int[]{2, 2};
            case 4:
            case 7:
                return new int[]{0, 1};
            case 5:
            case 6:
                return new int[]{0, 1};
            case 64:
            case 128:
                return new int[]{1, 1};
            default:
                return new int[]{0, 0};
        }
    }

    /**
     * Bond types not listed here yield 0.
     */
    static int getUnsaturatedValue(int bondType) {
        switch (bondType) {
            case 0:
                return 2;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
            case 7:
                return 1;
            case 5:
            case 6:
                return 2;
            case 64:
            case 128:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Qsub matching alternatives are compressed into a glove array.
     *
     * @param columnVList List<int[]>
     * @return int[][]
     */
    static int[][] columnListToGloveArray(List<int[]> columnVList) {
        // The list must not be empty, because column 0 sets the row count. Every column must be at
        // least as long as column 0. Example: columns [3,7] and [5,7] give rows {3,5} and {7}.
        int[][] ret = new int[columnVList.get(0).length][];
                for (int i = 0; i < ret.length; i++) {
                    IntVector row = new IntVector();
                    int firstElement = (columnVList.get(0))[i];
                    for (int colI = 0; colI < columnVList.size(); colI++) {
                        int currElement = (columnVList.get(colI))[i];
                        // Meeting the row's first element again ends the row, because
                        // gloveArray2ColumnList pads short rows with their first element. This
                        // reverses that padding.
                        if (colI != 0 && currElement == firstElement) {
                            break;
                        }
                        row.add(currElement);
                    }
                    ret[i] = row.toArray();
                }
        return ret;
    }

    /**
     * Position 0 is always kept, whatever its value. At later positions only positive entries
     * survive, so zeros and negatives are dropped.
     */
    static int[] eliminateImplHHits(int[] hit) {
        IntVector hitV = new IntVector();
        for (int i = 0; i < hit.length; ++i) {
            if (i == 0 || hit[i] > 0) {
                hitV.add(hit[i]);
            }
        }
        return hitV.toArray();
    }

    /**
     * As a final action the sg hit atom indexes must be converted to the
     * original indexes. If the size of there is any homology atom in the hit
     * atom list they must be converted to negative qatom indices which are the
     * original indexes of the implicit H occurrence of these homology atoms.
     * The negative sg index can be converted to original by subtract sg atom
     * count and it gives the 1's complement of the needed query atom index. In
     * this case the hit atom array has a negative item, the value of which is
     * at least -sg.getAtomCount() - 1
     *
     * @param sg Supergraph
     * @param hit int[]
     * @return int[]
     */
    static int[] sgIndexesToOrigMarkushIndexes(Supergraph sg, int[] hit) {
        int[] convertedHit = new int[hit.length];
        for (int i = 0; i < hit.length; i++) {
            int h = hit[i];
            // Values below -atomCount are passed through unchanged; only values from -atomCount
            // upward are mapped.
            if (h < -sg.getAtomCount()) {
                convertedHit[i] = h;
            } else {
                // Negative values carry the index in ones' complement form. For example, h = -3
                // stands for sg index 2; if that maps to original index 5, the result is -6.
                convertedHit[i] = (h < 0) ? -sg.getOrigAtomIndex(-h - 1) - 1: sg.getOrigAtomIndex(h);
            }
        }
        return convertedHit;
    }

    /**
     * Glove array is transposed to the columns and the column lists are merged
     * to one column list data structure. Each column will contain Qsub indices
     * with the following meaning: -1 means query atom with implicit H 0 .. n-1
     * means root atom candidate alternatives
     *
     * @param int2D int[][]
     * @return List
     */
    static List<int[]> gloveArray2ColumnList(int[][] int2D) {
        ArrayList<int[]> columnVList = new ArrayList<int[]>();
        boolean indexOverLongest = false;
        // Always emits at least one column, even for an empty glove array.
        for (int colInd = 0; !indexOverLongest; colInd++) {
            indexOverLongest = true;
            int[] column = new int[int2D.length];
            for (int i = 0; i < int2D.length; ++i) {

                // is sub a real sub	
                if (int2D[i].length > colInd) {
                    column[i] = int2D[i][colInd];
                    // Another column is needed only while some row still has an element past
                    // colInd. Rows {3,5} and {7} give [3,7] and then [5,7].
                    if (int2D[i].length > colInd + 1) {
                        indexOverLongest = false;
                    }
                } /*
                 * if sub is not real I insert the first element: repetition
                 * doesn't harm anything.
                 */
                else {
                    // Every row must have at least one element, or this index fails.
                    column[i] = int2D[i][0];
                }
            }
            columnVList.add(column);
        }
        return columnVList;
    }

    /**
     * When the expansion is a Markush diagram, this rewrites the non-negative entries of
     * sgHitAtoms in place to indexes of the new Supergraph. The caller's array is changed.
     */
    static Molecule createEnumeratedTarget(Supergraph sg, int[] sgHitAtoms) throws SearchException {

        Molecule expanded = createHitExpansion(sg, sgHitAtoms);

        Molecule enTarget = null;
        // in case of Markush diagram as target create aromatized supergraph 
        // and remap target atomindexes
        if (Supergraph.isMarkushMolecule(expanded)) {
            MarkushAromata ma = new MarkushAromata();
            // Aromatization is done on expanded before the Supergraph is built from it, so the
            // target is constructed from the aromatic form.
            ma.aromatize(expanded);
            try {
                enTarget = new Supergraph(expanded);
            } catch (SupergraphException e) {
                throw new SearchException(e.toString(), e);
            }
            for (int i = 0; i < sgHitAtoms.length; i++) {
                // Negative entries are left as they are; only real atom indexes are remapped.
                if (sgHitAtoms[i] >= 0) {
                    sgHitAtoms[i] = ((Supergraph) enTarget).getAtomIndex(sgHitAtoms[i]);
                }
            }
        } else {
            expanded.aromatize();
            enTarget = expanded;
        }
        return enTarget;
    }

    static Molecule createHitExpansion(Supergraph sg, int[] sgHitAtoms) throws SearchException {
        Molecule expanded = null;
        try {
            boolean expandHomology = true;
            boolean deconvertHomologies = false;
            expanded = sg.expand(sgHitAtoms, expandHomology, deconvertHomologies);

            // The MRV export is built only when FINEST logging is enabled, so its cost is not paid
            // otherwise.
            if (LOGGER.isLoggable(Level.FINEST)) {
                try {
                    LOGGER.finest("Expanded Markush: " + MolExporter.exportToFormat(expanded, "mrv"));
                } catch (IOException e) {
                    LOGGER.warning("Could not write expanded Markush in MRV format.");
                    LOGGER.throwing("MarkushSGSearch", "createEnumeratedTarget", e);
                }
            }
        } catch (SupergraphException e) {
            throw new SearchException(e);
        }
        return expanded;
    }

    /**
     * @param enTarget Molecule
     * @param index int
     * @return int
     */
    static int getValenceMin(Molecule enTarget, int index) {
        // For a Supergraph target the minimum and maximum are the same value, getValence(index).
        return enTarget instanceof Supergraph
                ? ((Supergraph) enTarget).getValence(index)
                : MolAtomUtil.getValenceMin(enTarget.getAtom(index));
    }

    /**
     * @param enTarget Molecule
     * @param index int
     * @return int
     */
    static int getValenceMax(Molecule enTarget, int index) {
        return enTarget instanceof Supergraph
                ? ((Supergraph) enTarget).getValence(index)
                : MolAtomUtil.getValenceMax(enTarget.getAtom(index));
    }

    static boolean isImplHMatch(Molecule mol, int match) {
        // True for values strictly between -atomCount and 0, or for Integer.MIN_VALUE. With 10
        // atoms, -1 to -9 qualify and -10 does not.
        return (match < 0 && match > -mol.getAtomCount()) || match == Integer.MIN_VALUE;
    }

    static void logCheckByEnumeration(String msg, Molecule msQuery, Molecule enTarget) {
        // Each export failure is logged separately and never propagates, so logging cannot abort
        // the check.
        try {
            LOGGER.finer(msg + " Query: " + MolExporter.exportToFormat(msQuery, "smarts"));
        } catch (IOException e) {
            LOGGER.warning(msg + " Could not write query in SMARTS format");
            LOGGER.throwing("MarkushSGSearch", "checkAmbigAromaticityByEnumeration", e);
        }
        try {
            LOGGER.finest(msg + " Target:\n" + MolExporter.exportToFormat(enTarget, "mrv"));
        } catch (IOException e) {
            LOGGER.warning(msg + " Could not write target in MRV format");
            LOGGER.throwing("MarkushSGSearch", "logCheckByEnumeration", e);
        }
    }

    static boolean isQueryAromaticType(int qbt) {
        return qbt == 4 
            || qbt == 6
            || qbt == 7;
    }

    /**
     * Because of AROMATIC atom property is eliminated in case of search or
     * enumeration the SMARTS query gets the wrong meaning, as eg. 'a' and 'A'
     * SMARTS queries are represented by aromatic atoms and not by AAM. So I
     * must updates these atoms by AAM for correct SMARTS toString.
     *
     * @param queryToPrint Molecule
     * @param hasAmbigArom boolean
     * @return Molecule
     */
    @Deprecated
	static Molecule addAmbig(Molecule queryToPrint, boolean hasAmbigArom) {
        // Only when hasAmbigArom is set is a clone returned and modified. Otherwise the very same
        // instance comes back, so callers must not assume they got a copy.
        if (hasAmbigArom) {
            Molecule m = queryToPrint.clone();
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom ma = m.getAtom(i);
                String k = AromUtil.getFirstAmbigAromRingMarker(ma);
                if (k != null) {
                    ma.setQProp("R", AromUtil.getAmbigAromRingMarkerIndex(k));
                }
            }
            return m;
        }
        return queryToPrint;
    }

    /**
     * Checks those S$T query properties which are not supported by MarkushDBs the
     * description of the whole tree including the node itself.
     *
     * @param node
     * @return error message if any or null
     */
    static String checkSmartsAtomTree(SimpleNode node) {
        switch (node.getId()) {
            case 5:
                switch (node.getValue().charAt(0)) {
                    case 'r':
                    case 'h':
                    case 'c':
                    case 'u':
                    case 'v':
                    case 'H':
                    case 'S':
                    case 'D':
                    case 'X':
                        return "unsupported SMARTS atom: " + node.getValue().charAt(0);
                    case 'R':
                        // Whatever follows 'R' is read with Integer.parseInt, so a non-numeric
                        // suffix throws NumberFormatException. A bare "R" or "R0" is accepted.
                        if (node.getValue().length() > 1) {
                            int num = Integer.parseInt(node.getValue().substring(1));
                            if (num > 0) {
                                return "unsupported SMARTS atom " + node.getValue().charAt(0);
                            }
                        }
                        break;
                    default:
                }
                break;
            // Node id 8 is rejected whatever its value.
            case 8:
                return "unsupported SMARTS atom";
            default:
        }

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            // A failure found in a child is reported with this generic message; the child's more
            // specific text is not passed up.
            if (checkSmartsAtomTree((SimpleNode) node.jjtGetChild(i)) != null) {
                return "unsupported SMARTS atom";
            }
        }
        return null;
    }

    /**
     * Check those query atom properties which are not supported for Markush
     * diagram target.
     *
     * @param mol
     * @param searchOptions
     */
    static void checkQueryFeatures(Molecule mol, MolSearchOptions searchOptions) {
        // The R-group and reaction checks use the simplified molecule. The undefined R-atom check
        // and the per-atom checks use mol itself.
        Molecule smol = mol.getSimplifiedMolecule();
        if (searchOptions.isUndefinedRAtomMatchingGroup() && SearchUtil.hasUndefinedRAtom(mol)) {
            throw new UnsupportedQueryException("Undefined R-atom matching group is not supported in case of Markush targets. Please choose \"any atom\" option for undefined R-atom matching.");
        }
        if (smol instanceof RgMolecule && ((RgMolecule) smol).getRgroupCount() > 0
                && RgMolChecker.isComplexQuery(smol)) {
            throw new UnsupportedQueryException("Complex R-group queries are not supported in case of Markush targets.");
        }
        if (smol instanceof RxnMolecule) {
            throw new UnsupportedQueryException("Reaction query is not supported in case of Markush targets.");
        }
        int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; i++) {

            MolAtom ma = mol.getAtom(i);

            // Checks run in a fixed order and the first unsupported feature throws, so only one
            // problem is reported per call.
            if (ma.getAtno() == 130) {
                throw new UnsupportedQueryException("Explicit lone pair in query is not supported in case of Markush targets.");
            }

            String queryStr = ma.getQueryString();
            if (queryStr != null) {

                StringReader sr = new StringReader(queryStr);

                SmartsAtomTreeParser parser = new SmartsAtomTreeParser(sr);

                try {
                    SimpleNode smartsAtomTree = parser.parseSmartsAtomExpression();
                    String treeCheckResult = checkSmartsAtomTree(smartsAtomTree);
                    if (treeCheckResult != null) {
                        throw new UnsupportedQueryException("On atom #" + i
                                + ", the SmartsAtomTreeChecker detected the problem: " + treeCheckResult);
                    }
                } catch (ParseException ex) {
                    // A query string that does not parse is also reported as unsupported, with the
                    // ParseException attached.
                    throw new UnsupportedQueryException("SMARTS ParserException on query on atom #" + i + ".", ex);
                }
            }
            String[] qPropNames = ma.getQPropNames();
            for (int j = 0; j < qPropNames.length; j++) {
                String qProp = qPropNames[j];
                if (qProp.startsWith("VMN") || qProp.startsWith("rgsearch")) {
                    continue;
                }
                if (ArrayTools.indexOf(supportedQueryFeatures, qProp, 0, supportedQueryFeatures.length) == -1) {
                    throw new UnsupportedQueryException("Query property " + qProp + ma.getQPropAsInt(qProp));
                }
            }
        }
    }

    static boolean isSingleHDefinition(Molecule def) {
        // Accepts a lone H, or two atoms where one is H and the other has atno 138, in either
        // order.
        if (def.getAtomCount() == 1 && def.getAtom(0).getAtno() == 1) {
            return true;
        } else if (def.getAtomCount() == 2 && def.getAtom(0).getAtno() == 1
                && def.getAtom(1).getAtno() == 138) {
            return true;
        } else if (def.getAtomCount() == 2 && def.getAtom(1).getAtno() == 1
                && def.getAtom(0).getAtno() == 138) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the given atom can stand for a hydrogen, for a non-hydrogen,
     * or for both.
     *
     * @param markushDiagram
     * @param atom
     * @return a combination of the CAN_BE_H and CAN_BE_NON_H flags
     */
    static int getCanBeHNonH(Molecule markushDiagram, MolAtom atom) {
        int atno = atom.getAtno();
        int type = 0;
        switch (atno) {
            case 1:
                return CAN_BE_H;
            case 134:
                // Only a single-bond 134 atom is resolved through its R-group. This path needs
                // markushDiagram to be an RgMolecule, or the cast throws.
                if (atom.getBondCount() == 1) {
                    RgMolecule markushRgMol = (RgMolecule) markushDiagram;
                    int rgIndex = markushRgMol.findRgroupIndex(atom.getRgroup());
                    // If the R-group is not found, type stays 0 and neither flag is returned.
                    if (rgIndex != -1) {
                        int memberCount = markushRgMol.getRgroupMemberCount(rgIndex);
                        // The scan stops as soon as both flags are set, since more members cannot
                        // change the result.
                        for (int memberIndex = 0; memberIndex < memberCount && (type != CAN_BE_H_MASK); memberIndex++) {
                            Molecule member = markushRgMol.getRgroupMember(rgIndex, memberIndex);
                            if (isSingleHDefinition(member)) {
                                type |= CAN_BE_H;
                            } else if (getSingleAtomDefinition(member) != null) {
                                type |= getCanBeHNonH(markushDiagram, getSingleAtomDefinition(member));
                            } else {
                                type |= CAN_BE_NON_H;
                            }
                        }
                    }
                    return type;
                } else {
                    return CAN_BE_NON_H;
                }
            case 128:
                int[] list = atom.getList();
                // An empty list returns 0. The loop stops once both flags are set.
                for (int listIndex = 0; listIndex < list.length && (type != CAN_BE_H_MASK); listIndex++) {
                    if (list[listIndex] == 1) {
                        type |= CAN_BE_H;
                    } else {
                        type |= CAN_BE_NON_H;
                    }
                }
                return type;
            case 136:
                int specialPseudoIndex = ExpansionUtilHelper.getSpecialPseudoIndex(atom.getAliasstr());
                // If the pseudo atom is compatible with atomic number 1 it can be either kind;
                // otherwise it is non-H only.
                return StructureSearchUtils.areCompatiblePseudoAndSpecific(specialPseudoIndex, 1) ? CAN_BE_H_MASK : CAN_BE_NON_H;
            default:
                return CAN_BE_NON_H;
        }
    }

    private static MolAtom getSingleAtomDefinition(Molecule member) {
        // Returns the lone atom of a one-atom member, or the partner of an atno 138 atom in a
        // two-atom member; any other shape gives null.
        if (member.getAtomCount() > 2 || member.getAtomCount() == 0) {
            return null;
        }
        if (member.getAtomCount() == 1) {
            return member.getAtom(0);
        }
        if (member.getAtom(0).getAtno() == 138) {
            return member.getAtom(1);
        }
        if (member.getAtom(1).getAtno() == 138) {
            return member.getAtom(0);
        }
        return null;
    }

    /**
     * Returns the ring set of the molecule selected by the search options.
     *
     * @param mg
     * @param searchOptions
     * @return the rings as atom index arrays
     */
    static int[][] getSSR(MoleculeGraph mg, MolSearchOptions searchOptions) {
        switch (searchOptions.getSSRType()) {
            case CSSR:
                return mg.getCSSR();
            case SSSR:
                return mg.getSSSR();
            // Any other SSR type falls back to SSSR.
            default:
                return mg.getSSSR();
        }
    }

    /**
     * Returns the current (maybe dummy carbon) atom effective attachedment
     * number.
     *
     * @param qma
     * @param isQuery
     * @return the attachment number without plain H and lone pair neighbours
     */
    static int getAtomAttachNo(MolAtom qma, boolean isQuery) {
        int bondCount = qma.getBondCount();
        // Query atoms count bonds only. Target atoms start from bonds plus attachments, but only
        // bonded ligands are subtracted below. Example: a query carbon bonded to two heavy atoms
        // and one plain H gives 2.
        int attNo = isQuery ? bondCount : MolImportUtil.countBondsAndAttachments(qma);
        for (int i = 0; i < bondCount; i++) {
            MolAtom neighbour = qma.getLigand(i);
            int atno = neighbour.getAtno();
            if (StructureSearchUtils.isPlainH(neighbour)
                    || atno == 130) {
                attNo--;
            }
        }
        return attNo;
    }
}

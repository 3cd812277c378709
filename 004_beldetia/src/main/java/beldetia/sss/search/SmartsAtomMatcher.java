/*
 * Matches SMARTS atom expressions against single target atoms during a substructure search.
 * prepareSMARTSTrees parses each query atom's query string into a tree. analyseTrees walks those
 * trees and records in an InitializationIndicator which target properties must be prepared.
 * evaluateSmartsAtomTree then evaluates one tree against one target atom: AND, OR and negation
 * nodes recurse into their children, and leaf nodes test element, charge, mass, hydrogen count,
 * ring, valence, aromaticity, recursive subqueries and chirality. Recursive subquery hits are
 * cached per subquery string in a map the caller supplies and reuses across calls. Chirality
 * leaves are only decided when isLastAtomMatching is set; before that they return a marker that
 * asks the caller to check again.
 */
package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.BitSet;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * Atom matching helper class, see {@link beldetia.sss.search.SmartsAtomMatcher#evaluateSmartsAtomTree(beldetia.sss.search.model.ReadOnlySearchData , beldetia.marvin.modules.smarts.SimpleNode , int , beldetia.sss.search.model.ReadOnlySearchData , int, beldetia.sss.search.MolSearchOptions , boolean , beldetia.sss.search.ReadOnlySearchMap, java.util.Map   )}
 */
class SmartsAtomMatcher implements SmartsAtomTreeParserTreeConstants, StereoConstants, SearchConstants {

    /**
     * Result of matching a SMARTS atom expression against a target atom.
     * Besides plain true and false it tells whether the isotope matching has
     * already been checked and whether a chirality check is still needed.
     */
    public static enum EvaluationResult {
        /**
         * Returned when the expression does not hold; no other value means a mismatch.
         */
        FALSE,
        TRUE,
        /**
         * The expression matched and an isotope decision was already made inside it, so the caller
         * need not apply its own isotope rule.
         */
        TRUE_ISOTOPE_MATCHING_CHECKED,
        /**
         * The non-chiral part matched, but a chirality leaf was deferred because the atom mapping
         * was not complete yet.
         */
        TRUE_BUT_NEEDS_CHIRAL_CHECK,
        TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK;


        /**
         * Wraps a plain boolean, so leaf tests built on it never carry the isotope or chirality
         * markers.
         */
        public static EvaluationResult getSimpleEvaluationResult(boolean result) {
            if (result) {
                return TRUE;
            } else {
                return FALSE;
            }
        }
    }


    /**
     * Tells whether targetAtom is hit by the recursive SMARTS subQuery. The subquery is searched
     * against the whole target molecule only on the first call for that string. Its BitSet of
     * matching atoms is then stored in recursiveSmartsResults, and later calls with the same
     * string read from that map. The map is keyed by the subquery string alone, so one map must
     * serve only one target molecule, or stale bits are returned.
     */
    static boolean isRecursiveMatching(final int targetAtom, final String subQuery,
                                       final Map<String, BitSet> recursiveSmartsResults, final MolSearchOptions searchOptions, final ReadOnlySearchData targetSearchData) throws SearchException {
     

        // A cached BitSet, even an empty one, means the subquery was already searched, so it is
        // never searched again.
        boolean isSearchNeeded = true;
        BitSet subQueryResult = recursiveSmartsResults.get(subQuery);
        if (subQueryResult != null) {
            isSearchNeeded = false;
        }
        if (isSearchNeeded) {
            // Verbosity is the only setting taken over from the outer search options; the other
            // settings are fixed so every subquery is searched the same way.
            MolSearchOptions recursiveOptions = new MolSearchOptions(2);
            recursiveOptions.setOrderSensitiveSearch(true);
            recursiveOptions.setDistinctFirstAtomMatching(true);//We want all atom matches of the recursive SMARTS
            recursiveOptions.setKeepQueryOrder(true);//In the case of distinctFirstAtomMatching
            recursiveOptions.setVerbose(searchOptions.isVerbose());
            BaseMolSearch recursiveSearch = new BaseMolSearch(recursiveOptions);
            recursiveSearch.setTarget(targetSearchData.getMolecule());
            // A parse or I/O failure leaves as SearchException before the put below, so nothing is
            // cached for a string that cannot be read.
            Molecule mol = readMolecule(subQuery);
            mol.aromatize(2);
            recursiveSearch.setQuery(mol);
            // This set is used for every later lookup of this subquery string against the target.
            subQueryResult = recursiveSearch.getMatchingAtoms(0);
            recursiveSmartsResults.put(subQuery, subQueryResult);

        }
        // Only neighbour 0 is read below, which presumes that an atom mapped to -1 has exactly one
        // bonded atom.
        if (-1 == targetSearchData.getInnerToRearrangedMap(targetAtom)) {
            //Indicates, that the current atom is a hydrogen atom in the original, non-rearranged molecule.
            //We return the matching result of the atom to which this hydrogen atom is bonded to...
            int heavyNeighbour = targetSearchData.getNeighbors(targetAtom)[0];
            int atomCount = targetSearchData.getMolecule().getAtomCount();
            //Translate back the index of the heavy atom to it's original index.
            //Formula: (locationOfAtomInRearrangedMolecule + numberOfAtoms) == locationOfHydrogenInOriginalMolecule!
            int origHeavyIdx = targetSearchData.getInnerToRearrangedMap(heavyNeighbour);
            // For example, with 10 target atoms and the heavy neighbour mapped to index 3, bit 13
            // is read.
            return subQueryResult.get(origHeavyIdx + atomCount);
        } else {
            //Here we check for non hydrogen atoms...
            return subQueryResult.get(targetSearchData.getInnerToRearrangedMap(targetAtom));
        }
    }


    /**
     * Reads a SMARTS string as a query-mode molecule. The three resources are closed in reverse
     * order of opening by the nested finally blocks, even when read fails. Format and I/O errors
     * are rethrown as SearchException with the cause kept.
     */
    private static Molecule readMolecule(String subQuery) throws SearchException {
        
        byte[] bytes = subQuery.getBytes();
        try {
            InputStream is = new ByteArrayInputStream(bytes);
            try {
                // The "smarts" format name makes the stream parse the bytes as SMARTS.
                MolInputStream mis = new MolInputStream(is, "smarts");
                try {
                    MolImporter mi = new MolImporter(mis);
                    try {
                        // Query mode must be set before read so the importer keeps the query
                        // features of the string.
                        mi.setQueryMode(true);
                        Molecule molecule = mi.read();
                        return molecule;
                    } finally {
                        mi.close();
                    }
                } finally {
                    mis.close();
                }
            } finally {
                is.close();
            }
        } catch (MolFormatException ex) {
            throw new SearchException(ex.toString(), ex);
        } catch (IOException ex) {
            throw new SearchException(ex.toString(), ex);
        }
    }


    /**
     * Parses the query string of every atom into an expression tree and returns an array indexed
     * like the molecule's atoms. Entries stay null for null atoms, atoms without a query string,
     * and indices in excludedAtomIndices. The method returns null instead of an array when no atom
     * qualifies. A ParseException from any atom aborts the whole call.
     */
    static SimpleNode[] prepareSMARTSTrees(Molecule molecule, Set<Integer> excludedAtomIndices) throws ParseException {
        
        SmartsAtomTreeParser parser = null;
        SimpleNode[] returnedSmartsAtomTrees = null;

        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom != null) {
                String queryStr = atom.getQueryString();
                if (queryStr != null && !excludedAtomIndices.contains(i)) {
                    // The array is created lazily so a molecule without any query string costs no
                    // allocation and yields null.
                    if (returnedSmartsAtomTrees == null) {
                        returnedSmartsAtomTrees = new SimpleNode[molecule.getAtomCount()];
                    }
                    StringReader sr = new StringReader(queryStr);
                    // A fresh parser is created for each string because each parser is bound to
                    // its own reader.
                    parser = new SmartsAtomTreeParser(sr);
                    returnedSmartsAtomTrees[i] = parser.parseSmartsAtomExpression();
                }
            }
        }

        return returnedSmartsAtomTrees;
    }

    /**
     * Recursively analyzes the passed trees and collects which properties
     * the query needs into the given initialization indicator.
     *
     * @param smartsAtomTrees array of smarts atom trees to be analyzed
     * @return true if the trees contain query properties
     */
    public static boolean analyseTrees(SimpleNode[] smartsAtomTrees, InitializationIndicator initIndicator) {
        // A null array throws NullPointerException here, so the null that prepareSMARTSTrees
        // returns for molecules without query strings must be checked first.
        boolean hasQueryProperty = false;
        for (int i = 0; i < smartsAtomTrees.length; i++) {
            if (smartsAtomTrees[i] != null) {
                collectInitializationIndicator(smartsAtomTrees[i], initIndicator);
                // Any single non-null tree is enough to make the result true; empty trees still
                // count.
                hasQueryProperty = true;
            }
        }
        return hasQueryProperty;
    }

    /**
     * Collects initialization indicator info in the given SMARTS query atom tree root.
     * Recursively called. Unsupported chiral specifications only produce a warning.
     *
     * @param initIndicator object to store init indicators in
     */
    private static void collectInitializationIndicator(SimpleNode node, InitializationIndicator initIndicator) {
        // Node ids follow the parser's tree constants. The code treats 5 as a property primitive,
        // 6 as an atom symbol, 7 as chirality, 8 as a recursive subquery and 9 as an atom map.
        switch (node.getId()) {
            case 5: {
                // Only the first character selects the property, so "R2" and "R" share a branch
                // and are told apart by length below.
                switch (node.getValue().charAt(0)) {
                    case 'a':
                    case 'A':
                        initIndicator.isAromaticityNeeded = true;
                        break;
                    case 'D':
                        initIndicator.isExplicitConnectionsNeeded = true;
                        break;
                    case 'H':
                        initIndicator.isHydrogenCountNeeded = true;
                        break;
                    case 'R':
                        // "R" and "R0" only need to know whether an atom is in a ring, while "R2"
                        // needs the number of rings.
                        if (node.getValue().length() == 1 || "R0".equals(node.getValue())) {
                            initIndicator.isRingMembershipNeeded = true;
                        } else {
                            initIndicator.isRingCountNeeded = true;
                        }
                        break;
                    case 'X':
                        initIndicator.isConnectionNeeded = true;
                        break;
                    case 'r':
                        // A bare "r" is ring membership; "r6" needs the smallest ring size.
                        if (node.getValue().length() == 1) {
                            initIndicator.isRingMembershipNeeded = true;
                        } else {
                            initIndicator.isRingSizeNeeded = true;
                        }
                        break;
                    // Ring bond counts are evaluated together with ring membership, so both are
                    // requested.
                    case 'x':
                        initIndicator.isRingBondCountNeeded = true;
                        initIndicator.isRingMembershipNeeded = true;
                        break;
                    case 'v':
                        initIndicator.isValenceNeeded = true;
                        break;
                }
                break;
            }
            // A letter symbol such as "c" or "C" depends on aromaticity; "#6" and "*" do not.
            case 6: {
                char first = node.getValue().charAt(0);
                if (Character.isLowerCase(first) || Character.isUpperCase(first)) {
                    initIndicator.isAromaticityNeeded = true;
                }
                // Matching a hydrogen query needs the hydrogens present as atoms, not only as
                // counts.
                if (node.getValue().equals("#1") || node.getValue().equals("H")) {
                    initIndicator.isAllHydrogensNeeded = true;
                }
                break;
            }
            case 7: {
                String value = node.getValue();
                // The four listed forms are the only ones evaluateSmartsAtomTree decides; other
                // forms only produce this warning there and still match.
                if (!(value.equals("@") || value.equals("@@") || value.equals("@?") || value.equals("@@?"))) {
                    System.err.println("Warning: unsupported chiral specification:" + node.getValue());
                    System.err.println("Will always be accepted.");
                }
                // Chirality is requested for every chirality node, including the unsupported
                // forms.
                initIndicator.isChiralityNeeded = true;
                break;
            }
            case 9:
                initIndicator.isMapNeeded = true;
                break;
            // The subquery text is scanned, not parsed, for a hydrogen reference; this is the last
            // case, so no break is needed.
            case 8: {
                String s = node.getValue();
                if (containsHydrogenReference(s)) {
                    initIndicator.isAllHydrogensNeeded = true;
                }
            }
        }
        // Children are always visited, so a primitive nested under AND, OR or negation is still
        // recorded.
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collectInitializationIndicator((SimpleNode) node.jjtGetChild(i), initIndicator);
        }
    }

    /**
     * Tells if query expression contains Hydrogen reference.
     *
     * @param expr atom expression with no brackets, as in smarts
     * @return true if expression contains '[H' or a '#1' which is not followed by a digit
     */
    static boolean containsHydrogenReference(String expr) {
        // "[H" counts as a hydrogen reference anywhere in the string.
        if (expr.indexOf("[H") != -1) {
            return true;
        }
        // Each "#1" found is checked so that "#15" or "#17" is not mistaken for hydrogen.
        int pos = expr.indexOf("#1");
        while (pos != -1) {
            // For example, in "[#15]#1" the first hit at position 1 is followed by '5' and is
            // skipped; the next hit at position 5 ends the string and returns true.
            if (pos + 2 == expr.length() || !Character.isDigit(expr.charAt(pos + 2))) {
                return true;
            }
            // The search resumes after the digit pair, so overlapping hits cannot loop forever.
            pos = expr.indexOf("#1", pos + 2);
        }
        return false;
    }

    
    /**
     * Evaluates the tree under node for queryAtom against targetAtom, recursing through logical
     * nodes down to leaf tests. querySearchData, queryAtom and map are only needed by chirality
     * leaves, which compare neighbour order once isLastAtomMatching is true.
     * recursiveSmartsResults is passed through to recursive subqueries and filled as they run.
     * Unknown node ids or primitive letters throw SearchException.
     */
    public static EvaluationResult evaluateSmartsAtomTree(ReadOnlySearchData querySearchData,
                                                          SimpleNode node, int queryAtom,
                                                          final ReadOnlySearchData targetSearchData,
                                                          final int targetAtom, final MolSearchOptions searchOptions, boolean isLastAtomMatching,
                                                          ReadOnlySearchMap map, final Map<String, BitSet> recursiveSmartsResults) throws SearchException {
        // Charge sign, set to -1 only by the '-' branch, which then falls into the '+' branch.
        int sign = 1;
        switch (node.getId()) {
            // An AND node starts from TRUE and returns FALSE at the first FALSE child without
            // evaluating the rest. Other child results can only add the isotope and chiral-check
            // markers; once set, a marker is never cleared.
            case 1: {
//              evaluate children in AND groups
                EvaluationResult currentEvaluationResult = EvaluationResult.TRUE;
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    EvaluationResult evaluationResult = evaluateSmartsAtomTree(querySearchData,
                            (SimpleNode) node.jjtGetChild(i),
                            queryAtom, targetSearchData, targetAtom, searchOptions, isLastAtomMatching,
                            map, recursiveSmartsResults);
                    switch (evaluationResult) {
                        case FALSE:
                            return EvaluationResult.FALSE;
                        case TRUE_BUT_NEEDS_CHIRAL_CHECK:
                            if (currentEvaluationResult == EvaluationResult.TRUE) {
                                currentEvaluationResult = EvaluationResult.TRUE_BUT_NEEDS_CHIRAL_CHECK;
                            } else if (currentEvaluationResult == EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED) {
                                currentEvaluationResult = EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK;
                            }
                            //Falling through
                        case TRUE_ISOTOPE_MATCHING_CHECKED:
                            if (currentEvaluationResult == EvaluationResult.TRUE) {
                                currentEvaluationResult = EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED;
                            } else if (currentEvaluationResult == EvaluationResult.TRUE_BUT_NEEDS_CHIRAL_CHECK) {
                                currentEvaluationResult = EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK;
                            }
                            continue;
                        case TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK:
                            break;
                        default:
                            continue;
                    }
                    currentEvaluationResult = EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK;
                }
                return currentEvaluationResult;
            }
            // An OR node starts from FALSE, and FALSE children leave it unchanged. A
            // TRUE_ISOTOPE_MATCHING_CHECKED child ends the loop with that result, and the other
            // results raise the value, so the result is FALSE only when every child, or no child
            // at all, is present.
            case 2: {
//              evaluate children in OR groups
                EvaluationResult currentEvaluationResult = EvaluationResult.FALSE;
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    EvaluationResult evaluationResult = evaluateSmartsAtomTree(querySearchData,
                            (SimpleNode) node.jjtGetChild(i),
                            queryAtom, targetSearchData, targetAtom, searchOptions, isLastAtomMatching,
                            map, recursiveSmartsResults);
                    switch (evaluationResult) {
                        case TRUE:
                            if (currentEvaluationResult == EvaluationResult.FALSE) {
                                currentEvaluationResult = EvaluationResult.TRUE;
                            } else if (currentEvaluationResult == EvaluationResult.TRUE_BUT_NEEDS_CHIRAL_CHECK) {
                                currentEvaluationResult = EvaluationResult.TRUE; //finally if chiral check is required
                                //we have got needed match
                            }
                            break;
                        case TRUE_BUT_NEEDS_CHIRAL_CHECK:
                            if (currentEvaluationResult == EvaluationResult.FALSE) {
                                currentEvaluationResult = EvaluationResult.TRUE_BUT_NEEDS_CHIRAL_CHECK;
                            }
                            //Falling through
                        case TRUE_ISOTOPE_MATCHING_CHECKED:
                            return EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED;
                        case TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK:
                            if (currentEvaluationResult == EvaluationResult.FALSE) {
                                currentEvaluationResult = EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK;
                            } else if (currentEvaluationResult == EvaluationResult.TRUE_BUT_NEEDS_CHIRAL_CHECK) {
                                currentEvaluationResult = EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK;
                                //At this point it is still not matching yet, only need chiral check
                            }
                    }
                }
                // A deferred chiral check can still be returned here when no child gave a full
                // match.
                return currentEvaluationResult;
            }
            // This is negation. A chirality child cannot be decided before the last atom is
            // matched, so the decision is deferred. Otherwise the child's result is inverted:
            // FALSE becomes plain TRUE and every TRUE variant becomes FALSE, so a negated result
            // carries no marker.
            case 4: {
                if (!isLastAtomMatching && ((SimpleNode) node.jjtGetChild(0)).getId() == 7) {
                    return EvaluationResult.TRUE_BUT_NEEDS_CHIRAL_CHECK;
                }
                EvaluationResult evaluationResult = evaluateSmartsAtomTree(querySearchData,
                        (SimpleNode) node.jjtGetChild(0),
                        queryAtom, targetSearchData, targetAtom, searchOptions, isLastAtomMatching, map, recursiveSmartsResults);
                return EvaluationResult.getSimpleEvaluationResult(evaluationResult == EvaluationResult.FALSE);
            }
            // The node value is the subquery text, which also serves as its cache key.
            case 8: {
                return EvaluationResult.getSimpleEvaluationResult(isRecursiveMatching(targetAtom, node.getValue(),
                        recursiveSmartsResults, searchOptions, targetSearchData));
            }
            case 6: {
                String qAtom = node.getValue();
                int qAtomNo = -1;
                // "*" accepts any target atom except a plain hydrogen.
                if (qAtom.equals("*")) {
                    return EvaluationResult.getSimpleEvaluationResult(!StructureSearchUtils.isPlainH(targetSearchData, targetAtom));
                } else {
                    // A "#n" symbol gives the atomic number directly and skips the aromaticity
                    // test; for example, "#7" accepts aromatic and aliphatic nitrogen alike.
                    if (qAtom.charAt(0) == '#') {
                        qAtomNo = Integer.parseInt(qAtom.substring(1));
                    } else {
                        // A lowercase symbol requires an aromatic value of 1 on the target, and an
                        // uppercase symbol requires 2; for example, "c" rejects a target carbon
                        // whose value is 2.
                        int qAromaticity = Character.isLowerCase(qAtom.charAt(0)) ? 1 : 2;
                        if (targetSearchData.getAromatic(targetAtom) != qAromaticity) {
                            return EvaluationResult.FALSE;
                        }
                        qAtomNo = PeriodicSystem.findAtomicNumber(qAtom);
                    }
                }
                // A query atomic number of 0 is matched only by target atoms whose atno is 131.
                if (qAtomNo == 0) {
                    return EvaluationResult.getSimpleEvaluationResult(targetSearchData.getAtno(targetAtom) == 131);
                }
                if (targetSearchData.getAtno(targetAtom) != qAtomNo) {
                    return EvaluationResult.FALSE;
                }
                // When the isotope option equals 1 and no sibling in the same AND group states a
                // mass, the target must have mass number 0. A sibling such as "13" leaves the mass
                // check to its own branch.
                if (searchOptions.getIsotopeMatching() == 1) {
                    if (hasNotIsotopeSibling(node)) {
                        if (targetSearchData.getMassno(targetAtom) != 0) {
                            return EvaluationResult.FALSE;
                        }
                    }
                }
                // A non-negated symbol reports that isotopes were handled here. Under negation
                // plain TRUE is returned, since the parent inverts it anyway.
                if (!negated(node)) {
                    return EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED;
                }
                return EvaluationResult.TRUE;
            }
            case 9: {
                return EvaluationResult.TRUE; //atom maps are not checked here
            }
            // Property primitive: the first character picks the property and any digits after it
            // give the required value.
            case 5: {

                char label = node.getValue().charAt(0);
                switch (label) {
                    case '-':
                        sign = -1;
                    case '+': {
                        int qCharge = sign;
                        // Charge matching option 2 accepts every charge without reading the value.
                        if (searchOptions.getChargeMatching() == 2) {
                            return EvaluationResult.TRUE;
                        }
                        if (node.getValue().length() != 1) {
                            // Repeated signs count by length: "++" gives 2 and "---" gives -3.
                            // Digits give the magnitude: "-2" gives -2, and a bare "+" stays 1.
                            if ("+-".indexOf(node.getValue().charAt(1)) != -1) {
                                qCharge *= node.getValue().length();
                            } else {
                                qCharge *= Integer.parseInt(node.getValue().substring(1));
                            }
                        }
                        return EvaluationResult.getSimpleEvaluationResult(qCharge == targetSearchData.getCharge(targetAtom));
                    }
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9': {
                        // Isotope option 2 accepts every mass, so no isotope decision is reported.
                        if (searchOptions.getIsotopeMatching() == 2) {
                            return EvaluationResult.TRUE;
                        }
                        // The whole value is the mass number; "13" requires target mass number 13,
                        // and "0" requires a target without a stated mass.
                        int qMass = Integer.parseInt(node.getValue());
                        if (targetSearchData.getMassno(targetAtom) != qMass) {
                            return EvaluationResult.FALSE;
                        } else {
                            if (!negated(node)) {
                                return EvaluationResult.TRUE_ISOTOPE_MATCHING_CHECKED;
                            }
                            return EvaluationResult.TRUE;
                        }
                    }
                    // "H" compares the total hydrogen count from the query properties; a bare "H"
                    // means 1. When the count cannot be determined, the test passes, so such atoms
                    // are never rejected on this primitive.
                    case 'H': {
                        int qHCount;
                        if (node.getValue().length() == 1) {
                            qHCount = 1;
                        } else {
                            qHCount = Integer.parseInt(node.getValue().substring(1));
                        }
                        return EvaluationResult.getSimpleEvaluationResult(!targetSearchData.getQueryProperties().isImplicitHCountDeterminable(targetAtom)
                                || targetSearchData.getQueryProperties().getHydrogenCount(targetAtom) == qHCount);
                    }
                    // "h" compares the implicit hydrogen count instead, with the same default of 1
                    // and the same pass when the count cannot be determined.
                    case 'h': {
                        int qHCount;
                        if (node.getValue().length() == 1) {
                            qHCount = 1;
                        } else {
                            qHCount = Integer.parseInt(node.getValue().substring(1));
                        }
                        return EvaluationResult.getSimpleEvaluationResult(!targetSearchData.getQueryProperties().isImplicitHCountDeterminable(targetAtom)
                                || targetSearchData.getImplicitHcount(targetAtom) == qHCount);
                    }
                    // "D" compares the substitution count taken from the neighbours; a bare "D"
                    // means 1.
                    case 'D':
                        int qD;
                        if (node.getValue().length() == 1) {
                            qD = 1;
                        } else {
                            qD = Integer.parseInt(node.getValue().substring(1));
                        }
                        int atomsIdx = targetSearchData.getInnerToRearrangedMap(targetAtom);
                        // A target atom that maps to a negative index has one bond, so it matches
                        // only D1.
                        if (atomsIdx < 0) {
                            // if targetAtom is an H and qD == 1
                            return EvaluationResult.getSimpleEvaluationResult(qD == 1);
                        }
                        int edgeCount = StructureSearchUtils.getSubstitutionCountFromNeighbors(targetSearchData, targetAtom);
                        return EvaluationResult.getSimpleEvaluationResult(qD == edgeCount);
                    // A bare "r" asks for ring membership and "r6" for a smallest ring size of 6.
                    // An unmapped atom, found by a negative index, is never in a ring.
                    case 'r':
                        if (node.getValue().length() == 1) {
                            atomsIdx = targetSearchData.getInnerToRearrangedMap(targetAtom);
                            if (atomsIdx < 0) {
                                return EvaluationResult.FALSE;
                            }
                            return EvaluationResult.getSimpleEvaluationResult(targetSearchData.getQueryProperties().isInRing(targetAtom));
                        } else {
                            int qRSize = Integer.parseInt(node.getValue().substring(1));
                            return EvaluationResult.getSimpleEvaluationResult(targetSearchData.getQueryProperties().getSmallestRingSize(targetAtom) == qRSize);
                        }
                    // A bare "R" asks for ring membership, "R0" for non-membership and "R2" for
                    // membership in exactly two rings. An atom mapped to -1 fails "R" and passes
                    // "R0".
                    case 'R':
                        if (node.getValue().length() == 1) {
                            atomsIdx = targetSearchData.getInnerToRearrangedMap(targetAtom);
                            if (-1 == atomsIdx) {
                                return EvaluationResult.FALSE;
                            }
                            return EvaluationResult.getSimpleEvaluationResult(targetSearchData.getQueryProperties().isInRing(targetAtom));
                        } else if ("R0".equals(node.getValue())) {
                            atomsIdx = targetSearchData.getInnerToRearrangedMap(targetAtom);
                            if (-1 == atomsIdx) {
                                return EvaluationResult.TRUE;
                            }
                            return EvaluationResult.getSimpleEvaluationResult(!targetSearchData.getQueryProperties().isInRing(targetAtom));
                        } else {
                            int qRcount = Integer.parseInt(node.getValue().substring(1));
                            return EvaluationResult.getSimpleEvaluationResult(targetSearchData.getQueryProperties().getRingCount(targetAtom) == qRcount);
                        }
                    // "X" compares the connection count from the query properties; a bare "X"
                    // means 1.
                    case 'X':
                        int qX;
                        if (node.getValue().length() == 1) {
                            qX = 1;
                        } else {
                            qX = Integer.parseInt(node.getValue().substring(1));
                        }
                        return EvaluationResult.getSimpleEvaluationResult(qX == targetSearchData.getQueryProperties().getConnectionCount(targetAtom));
                    // With valence matching switched off, every valence is accepted.
                    case 'v': {
                        if (!searchOptions.isValenceMatching()) {
                            return EvaluationResult.TRUE;
                        } else {
                            int qV;
                            if (node.getValue().length() == 1) {
                                qV = 1;
                            } else {
                                qV = Integer.parseInt(node.getValue().substring(1));
                            }
                            int valenceMin = targetSearchData.getQueryProperties().getValenceMin(targetAtom);
                            int valenceMax = targetSearchData.getQueryProperties().getValenceMax(targetAtom);
                            // The target gives a valence range, and the query value must fall
                            // inside it; for example, v4 matches a target whose range is 3 to 5.
                            return EvaluationResult.getSimpleEvaluationResult(qV >= valenceMin && qV <= valenceMax);
                        }
                    }
                    // A bare "x" only needs at least one ring bond; "x2" needs exactly two.
                    case 'x':
                        if (node.getValue().length() == 1) {
                            return EvaluationResult.getSimpleEvaluationResult(targetSearchData.getQueryProperties().getRingBondCount(targetAtom) > 0);
                        } else {
                            int qRBondCount = Integer.parseInt(node.getValue().substring(1));
                            return EvaluationResult.getSimpleEvaluationResult(targetSearchData.getQueryProperties().getRingBondCount(targetAtom) == qRBondCount);
                        }
                    // "a" requires an aromatic value of 1 and "A" requires 2, the same values used
                    // for atom symbols.
                    case 'a':
                    case 'A':
                        int qAromaticity = (label == 'a') ? 1 : 2;
                        return EvaluationResult.getSimpleEvaluationResult(targetSearchData.getAromatic(targetAtom) == qAromaticity);
                    default:
                        throw new SearchException("Invalid query treenode value:\"" + node + "\"");
                }
            }

            // Chirality is decided only when the last atom is matched and the map holds the
            // neighbours; before that, the caller is told to check again.
            case 7: {
                if (!isLastAtomMatching) {
                    return EvaluationResult.TRUE_BUT_NEEDS_CHIRAL_CHECK;
                }

                int qParityCode;
                // Each of the four supported forms gets its own parity code; any other form is
                // accepted without a check, as the warning in collectInitializationIndicator says.
                String qValue = node.getValue();
                if (qValue.equals("@")) {
                    qParityCode = 2;
                } else if (qValue.equals("@@")) {
                    qParityCode = 1;
                } else if (qValue.equals("@?")) {
                    qParityCode = 6;
                } else if (qValue.equals("@@?")) {
                    qParityCode = 5;
                } else {
                    return EvaluationResult.TRUE;
                }

                // Neighbour keys are in query order, with plain hydrogens and missing slots set to
                // Integer.MAX_VALUE so they take the same place in the parity computation.
                final int[] neighbourKeys = new int[4];
                final int[] neighbors = querySearchData.getNeighbors(queryAtom);
                int i = 0;
                for (; i < neighbors.length; i++) {
                    final int neighborIndex = neighbors[i];
                    final boolean isPlainH = querySearchData.getAtno(neighborIndex) == 1 &&
                            querySearchData.getMassno(neighborIndex) == 0;
                    neighbourKeys[i] = isPlainH ? Integer.MAX_VALUE : neighborIndex;
                }

                // A query atom with three neighbours, for example, gets one MAX_VALUE key in slot
                // 3 for its implicit fourth neighbour.
                if (i < 4) {
                    for (; i < 4; i++) {
                        neighbourKeys[i] = Integer.MAX_VALUE;
                    }
                }

                final int parityClass = MolAtom.paritySign(
                        neighbourKeys[0], neighbourKeys[1], neighbourKeys[2], neighbourKeys[3]);
                // When the query neighbour order has the opposite parity sign, codes 1 and 2 are
                // swapped so the code refers to the order the comparison uses; codes 5 and 6 are
                // left as they are.
                if (parityClass == -1) {
                    if (qParityCode == 1) {
                        qParityCode = 2;
                    } else if (qParityCode == 2) {
                        qParityCode = 1;
                    }
                }

                // The stereo search type chooses which query and target parities are allowed to
                // match.
                ParityMatchTable parityMatchTable = ParityMatchTable.get(searchOptions.getStereoSearchType());
                Parity[] qParity = new Parity[]{
                        Parity.fromParityInfo(qParityCode, true)
                };
                // The target parity is corrected for the neighbour order given by the atom map
                // before it is compared.
                Parity tParity = getSwitchedTParity(querySearchData, queryAtom, targetSearchData, targetAtom, map, searchOptions);
                Parity[] tParities = new Parity[]{
                        tParity
                };

                // canMatchLocal takes arrays, so the single query and target parities are each
                // wrapped in a one-element array.
                return EvaluationResult.getSimpleEvaluationResult(parityMatchTable.canMatchLocal(qParity, tParities));
            }

            default: {
                throw new SearchException("Invalid treenode type: " + node);
            }
        }
    }

    /**
     * Returns the tetrahedral parity of the target atom, switched to the opposite
     * if the matched target neighbors are not in the same parity class as the
     * neighbors of the query atom. Missing neighbors count as Integer.MAX_VALUE.
     *
     * @param map first set of atom mapping in the sorted order of neighbors
     */
    protected static Parity getSwitchedTParity(ReadOnlySearchData querySearchData, int queryAtom, ReadOnlySearchData targetSearchData, int targetAtom, ReadOnlySearchMap map, MolSearchOptions searchOptions) {
        // Both neighbour arrays are cloned because getOrigIndexes and the matching step work on
        // their arguments, and the search data's arrays must stay as they are.
        int[] tNeighboursCopy = targetSearchData.getNeighbors(targetAtom).clone();
        int[] qNeighbours = querySearchData.getNeighbors(queryAtom).clone();
        // tNeighbours is built from both neighbour lists and the map, and is compared slot by slot
        // with qNeighbours below.
        int[] tNeighbours = SearchUtil.getMatchingTargetIndexes(qNeighbours, tNeighboursCopy, map);

        //transform the atom indexes for matched query atoms:
        getOrigIndexes(qNeighbours, querySearchData);
        // Both arrays are padded to four entries so that atoms with implicit neighbours can be
        // compared; the padding value is Integer.MAX_VALUE in each.
        qNeighbours = extendToLength4(qNeighbours);
        tNeighbours = extendToLength4(tNeighbours);

        //get the target atom parity
        int tParityInt = StructureSearchUtils.getTetrahedralParity(targetSearchData.getMolecule(),
                targetSearchData.getInnerToRearrangedMap(targetAtom), searchOptions);
        // The parity is computed on the target molecule at the atom's mapped index, not at the
        // search-data index.
        Parity tParity = Parity.fromParityInfo(tParityInt, true);
        //compare two parity classes with two tetrahedral classes.
        if (!MolAtom.isSameParityClass(
                qNeighbours[0], qNeighbours[1], qNeighbours[2], qNeighbours[3],
                tNeighbours[0], tNeighbours[1], tNeighbours[2], tNeighbours[3])) {
            // A differing parity class means the two neighbour orders differ by an odd
            // permutation, so the target parity is flipped to be read in the query's order.
            tParity = tParity.getOpposite();
        }

        return tParity;
    }

    /**
     * Replaces the (search-)data based atom indexes with the original atom indexes.
     * An atom that is not present in the original molecule is replaced by
     * Integer.MAX_VALUE.
     */
    private static void getOrigIndexes(int[] atoms, ReadOnlySearchData searchData) {
        // The array is rewritten in place. For example, [3, 7] with 7 unmapped becomes [mapped
        // index of 3, Integer.MAX_VALUE].
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = searchData.getInnerToRearrangedMap(atoms[i]);
            if (atoms[i] == -1) { //this neighbor atom is not presented in the original molecule
                atoms[i] = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * extend the vector of neighbors to 4 elements. Add max_int to missing hydrogen neighbors
     * to qNeighbors.
     */
    protected static int[] extendToLength4(int[] qNeighbours) {
        // Returns a new array. For example, [2, 5] becomes [2, 5, MAX_VALUE, MAX_VALUE]; an array
        // of four or more entries keeps its length and values.
        IntVector qVect = new IntVector(qNeighbours);
        for (int i = qVect.size(); i < 4; i++) {
            qVect.add(Integer.MAX_VALUE);
        }
        qNeighbours = qVect.toArray();
        return qNeighbours;
    }

    /**
     * Only the direct parent is checked; a node inside an AND that sits under a negation does not
     * count as negated here.
     */
    private static boolean negated(SimpleNode node) {
        SimpleNode parent = (SimpleNode) node.jjtGetParent();
        return parent != null && parent.getId() == 4;
    }

    /**
     * Returns false only when the node sits in an AND group with a sibling whose value starts with
     * a digit, such as "13". That sibling decides the isotope, so the symbol branch skips its own
     * mass check.
     */
    private static boolean hasNotIsotopeSibling(SimpleNode node) {
        SimpleNode parent = (SimpleNode) node.jjtGetParent();
        // Outside an AND group no sibling can state a mass, so the isotope rule of the symbol
        // branch applies.
        if (parent == null || parent.getId() != 1) {
            return true;
        }
        for (int n = parent.jjtGetNumChildren(), i = 0; i < n; i++) {
            SimpleNode sibling = (SimpleNode) parent.jjtGetChild(i);
            // Only property primitives carry mass values, so other sibling kinds are skipped even
            // if their text starts with a digit.
            if (sibling.getId() == 5) {
                if (Character.isDigit(sibling.getValue().charAt(0))) {
                    return false;
                }
            }
        }
        return true;
    }
}

package beldetia.sss.search;

import beldetia.core.calculations.BondClassifier;
import beldetia.formats.MolExporter;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.model.ChemicalStructure;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search helpers.
 */
public final class SearchUtil {

    /** The plain bond types (single, double, triple, aromatic, coordination, hydrogen) each bond type stands for, as bits. */
    private static final int[] BOND_TYPE_SETS = {
        0b11110, 0b10, 0b100, 0b1000, 0b10000, 0b110, 0b10010, 0b10100, 0b10110, 1 << 9, 1 << 10
    };

    private SearchUtil() {
    }

    /** True when the two bond types (plain or query) can stand for the same plain bond type. */
    public static boolean areMatchingBondTypes(int type1, int type2) {
        return areMatchingBondTypes(type1, type2, false);
    }

    /** As above; with exact set, only equal types match. */
    public static boolean areMatchingBondTypes(int type1, int type2, boolean exact) {
        if (exact || type1 < 0 || type2 < 0 || type1 >= BOND_TYPE_SETS.length || type2 >= BOND_TYPE_SETS.length) {
            return type1 == type2;
        }
        return (BOND_TYPE_SETS[type1] & BOND_TYPE_SETS[type2]) != 0;
    }

    /**
     * The stereo of an atom with the given parity: the parity (1 odd, 2 even) when defined; for
     * parity 3 (either) 3 when a wavy bond starts at the atom, else 0 (not given).
     */
    public static int getAtomStereo(MolAtom atom, int parity) {
        if (parity == 1 || parity == 2) {
            return parity;
        }
        for (MolBond bond : atom.getBondArray()) {
            if (bond.getAtom1() == atom && (bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY) {
                return 3;
            }
        }
        return 0;
    }

    /** The code's own error for a missing query. */
    public static void checkNotNullQuery(Molecule query) {
        if (query == null) {
            throw new IllegalArgumentException("Query molecule is null.");
        }
    }

    public static void checkNotNullQuery(ChemicalStructure query) {
        if (query == null) {
            throw new IllegalArgumentException("Query molecule is null.");
        }
    }

    public static void checkNotNullTarget(ChemicalStructure target) {
        if (target == null) {
            throw new IllegalArgumentException("Target molecule is null.");
        }
    }

    /**
     * Runs a search step; search and licence errors pass as they are, any other failure becomes a
     * {@link SearchException} naming the query and the target.
     */
    public static <T> T invokeSearchWithExceptionWrapping(Callable<T> search, ChemicalStructure query,
            ChemicalStructure target, SearchSettings settings) throws SearchException {
        try {
            return search.call();
        } catch (SearchException | beldetia.license.LicenseException | IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            Molecule q = query == null ? null : query.asMolecule();
            Molecule t = target == null ? null : target.asMolecule();
            throw new SearchException(getSearchErrorMessageWithShortQueryTarget(String.valueOf(e), q, t), e);
        }
    }

    /** The message followed by the query and the target as SMILES, each cut to 100 characters. */
    public static String getSearchErrorMessageWithShortQueryTarget(String message, Molecule query, Molecule target) {
        return message + "\nQuery: " + shortSmiles(query) + "\nTarget: " + shortSmiles(target);
    }

    private static String shortSmiles(Molecule m) {
        if (m == null) {
            return "null";
        }
        String s;
        try {
            s = MolExporter.exportToFormat(m, "smiles");
        } catch (Exception e) {
            s = m.getAtomCount() + " atoms";
        }
        return s.length() > 100 ? s.substring(0, 100) + "..." : s;
    }

    public static void logException(Logger logger, String message, Molecule query, Molecule target) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(getSearchErrorMessageWithShortQueryTarget(message, query, target));
        }
    }

    /** Number of ring bonds of a query atom in the query as drawn. */
    public static int getActualQueryRingBondCount(BondClassifier classifier, MolAtom atom, Molecule mol) {
        int count = 0;
        int a = mol.indexOf(atom);
        for (int i = 0; i < atom.getBondCount(); i++) {
            count += classifier.isRingBond(a, mol.indexOf(atom.getLigand(i))) ? 1 : 0;
        }
        return count;
    }

    /**
     * Query enumeration features needed: 2 tautomers; vague bonds by level (the Enumerator's v1, v2, v3):
     * 2 non-aromatic ring bonds or aromatic (64), 3 all non-aromatic bonds or aromatic (192), 4 any bond (320).
     * Levels 1 and 5 (the default) relax no bond type. Query atoms, query bonds and aromatic ambiguity are
     * matched directly by the search, not enumerated.
     */
    public static int getEnumerationOption(boolean exactAtom, boolean exactBond, boolean tautomer, int vagueBondLevel) {
        int vague = exactBond ? 0 : vagueBondLevel == 2 ? 64 : vagueBondLevel == 3 ? 192 : vagueBondLevel == 4 ? 320 : 0;
        return (tautomer ? 2 : 0) | vague;
    }

    /** The target atoms matched to the given query atoms (-1 where the map gives none or several). */
    public static int[] getMatchingTargetIndexes(int[] queryIndexes, int[] targetCandidates, ReadOnlySearchMap map) {
        int[] result = new int[queryIndexes.length];
        for (int i = 0; i < queryIndexes.length; i++) {
            result[i] = -1;
            for (int t : targetCandidates) {
                if (map.getMap(queryIndexes[i], t)) {
                    result[i] = result[i] == -1 ? t : -2;
                }
            }
            result[i] = Math.max(result[i], -1);
        }
        return result;
    }

    /** An undefined R atom: an R-group atom whose R-group has no definition. */
    public static boolean isUndefinedRAtom(MolAtom atom, RgMolecule rgmol) {
        return atom.getAtno() == MolAtom.RGROUP && (rgmol == null || rgmol.findRgroupIndex(atom.getRgroup()) < 0);
    }

    public static boolean hasUndefinedRAtom(Molecule mol) {
        RgMolecule rg = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        Molecule root = rg != null ? rg.getRoot() : mol;
        for (int i = 0; i < root.getAtomCount(); i++) {
            if (isUndefinedRAtom(root.getAtom(i), rg)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmptyQuery(Molecule mol) {
        return mol == null || mol.getAtomCount() == 0;
    }

    public static boolean isEmptyTarget(Molecule mol) {
        return mol == null || mol.getAtomCount() == 0;
    }

    /** Whether a query given as text is read as SMARTS: yes for all but the equality (full, duplicate) searches. */
    public static boolean isSmartsQuery(MolSearchOptions options) {
        return !beldetia.sss.SearchTypeUtils.INSTANCE.isEqualitySearch(options.getSearchType());
    }

    /** The stereo model to use: the set one, or for "default" (3) local for Markush and global otherwise. */
    public static int selectStereoModel(MolSearchOptions options, boolean markush) {
        int model = options.getStereoModel();
        return model != 3 ? model : markush ? 0 : 2;
    }

    /** Maps the unmapped atoms of a reaction: each reactant atom gets a map number if it has none. */
    public static void calculateReactionMapping(RxnMolecule rxn) {
        int next = 1;
        for (int side = 0; side < 3; side++) {
            for (int c = 0; c < rxn.getComponentCount(side); c++) {
                for (MolAtom a : rxn.getComponent(side, c).getAtomArray()) {
                    next = Math.max(next, a.getAtomMap() + 1);
                }
            }
        }
        for (int c = 0; c < rxn.getReactantCount(); c++) {
            for (MolAtom a : rxn.getReactants()[c].getAtomArray()) {
                if (a.getAtomMap() == 0) {
                    a.setAtomMap(next++);
                }
            }
        }
    }
}

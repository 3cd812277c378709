/*
 * Enumerates search variants of a molecule in two stages. The feature bits are split into Markush
 * and query parts. A Markush enumerator yields structures; when no Markush bit remains, a
 * SimpleEnumerator around the molecule is used instead. When query bits are set, each Markush
 * structure seeds a query enumerator, and that enumerator is drained before the next Markush
 * structure is taken. Each result passes through SelectionUtil.select, and factories are created
 * lazily and cached per thread under their exact feature value.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.rgmol.RgMolChecker;

import java.util.Enumeration;
import java.util.HashMap;

public class SearchEnumerator implements Enumeration<Molecule> {

    private final MolEnumerator markushEnumerator;
    private final int queryFeatures;
    private final boolean markushSearch;
    /**
     * Query enumerator for the latest Markush result; it stays null until the first Markush result
     * is taken with query bits set.
     */
    private QueryMolEnumerator queryEnumerator = null;

    /**
     * Holds one map per thread, so this unsynchronized HashMap is only touched by its own thread.
     */
    private static final ThreadLocal<HashMap<Integer, MarkushEnumeratorFactory>> markushFactoryStore
            = new ThreadLocal<HashMap<Integer, MarkushEnumeratorFactory>>() {
                @Override
                protected HashMap<Integer, MarkushEnumeratorFactory> initialValue() {
                    return new HashMap<Integer, MarkushEnumeratorFactory>();
                }
            };

    private static final ThreadLocal<HashMap<Integer, QueryEnumeratorFactory>> queryFactoryStore
            = new ThreadLocal<HashMap<Integer, QueryEnumeratorFactory>>() {
                @Override
                protected HashMap<Integer, QueryEnumeratorFactory> initialValue() {
                    return new HashMap<Integer, QueryEnumeratorFactory>();
                }
            };

    public SearchEnumerator(int features, Molecule mol) {
        this(features, mol, true, false);
    }


    public SearchEnumerator(int features, Molecule mol, boolean checkComplexRgroups, boolean origNeeded) {
        this(features, mol, checkComplexRgroups, origNeeded, false);
    }

    public SearchEnumerator(int features, Molecule mol, boolean checkComplexRgroups, boolean origNeeded, boolean markushSearch) {
        this.markushSearch = markushSearch;
        int markushFeatures = adjustMarkushFeatures(checkComplexRgroups, getMarkushFeatures(features), mol);
        this.markushEnumerator = markushFeatures != 0 ? createMarkushEnumerator(markushFeatures, mol) : new SimpleEnumerator(mol);
        // This origNeeded flag is copied later onto each query enumerator created in nextElement.
        markushEnumerator.setOrigNeeded(origNeeded);
        this.queryFeatures = getQueryFeatures(features);
    }

    /**
     * Uses the given enumerator and query bits as they are, with no masking; markushSearch is
     * false for enumerators built this way.
     */
    public SearchEnumerator(MolEnumerator markushEnumerator, int queryFeatures) {
        this.markushEnumerator = markushEnumerator;
        this.queryFeatures = queryFeatures;
        this.markushSearch = false;
    }

    @Override
    public boolean hasMoreElements() {
        if (queryEnumerator != null && queryEnumerator.hasMoreElements()) {
            return true;
        }
        return markushEnumerator.hasMoreElements();
    }

    @Override
    public Molecule nextElement() {
        if (queryEnumerator != null && queryEnumerator.hasMoreElements()) {
            return nextElement(queryEnumerator);
        }
        if (markushEnumerator.hasMoreElements()) {
            Molecule m = markushEnumerator.nextElement();
            if (queryFeatures == 0) {
                SelectionUtil.select(m);
                return m;
            } else {
                // A new query enumerator is built for each Markush result, and it takes that
                // enumerator's origNeeded setting and this object's markushSearch setting.
                queryEnumerator = createQueryEnumerator(queryFeatures, m);
                queryEnumerator.setOrigNeeded(markushEnumerator.isOrigNeeded());
                queryEnumerator.setMarkushSearch(markushSearch);
                if (queryEnumerator.hasMoreElements()) {
                    return nextElement(queryEnumerator);
                }
            }
        }
        // Reached when both sides are exhausted, and also when the query enumerator just built
        // yields nothing; in that second case hasMoreElements may still return true.
        return null;
    }

    public final EnumeratedMol nextResult() {
        return new EnumeratedMol(nextElement());
    }

    private static Molecule nextElement(QueryMolEnumerator enumerator) {
        Molecule m = enumerator.nextElement();
        SelectionUtil.select(m);
        return m;
    }

    public static boolean isEnumerable(Molecule molP, int features) {
        return isEnumerable(molP, features, true);
    }

    public static boolean isEnumerable(Molecule molP, int features, boolean checkComplexRgroups) {
        return isEnumerable(molP, null, features, checkComplexRgroups);
    }

    /**
     * Check if selected molecule pattern can be enumerated
     * @param molP molecule to enumerate
     * @param indexes of selected atoms
     * @param features of enumeration
     * @param checkComplexRgroups whether complex R-group queries turn off the corresponding Markush feature
     * @return true if the molecule can be enumerated
     */
    public static boolean isEnumerable(Molecule molP, int[] indexes, int features, boolean checkComplexRgroups) {
        Molecule mol = molP;
        if (indexes != null) {
            // Cloning first means that selecting the indexed atoms leaves the caller's molecule
            // untouched.
            mol = mol.clone();
            SelectionUtil.select(mol, indexes);
        }
        int markushFeatures = adjustMarkushFeatures(checkComplexRgroups, getMarkushFeatures(features), mol);
        int queryFeatures = getQueryFeatures(features);
        boolean enumerable = false;
        // The Markush side is tried first: a non-null first enumerator clone already answers true,
        // and the query side is then not tried.
        if (markushFeatures != 0) {
            MarkushEnumeratorFactory markushFactory = getMarkushFactory(markushFeatures);
            enumerable = markushFactory.getFirstEnumeratorClone(mol, markushFeatures, "FreeMarkushEnumerationForInternalUseLicenseEnvironment") != null;
        }
        if (enumerable) {
            return true;
        }
        if (queryFeatures != 0) {
            QueryEnumeratorFactory queryFactory = getQueryFactory(queryFeatures);
            // Bit 0x200 is removed from the query bits, and the boolean passed here tells whether
            // Markush bit 8 survived adjustMarkushFeatures.
            enumerable = queryFactory.getFirstEnumeratorClone(mol, null, queryFeatures & ~0x200,
                    (markushFeatures & 8) > 0,
                    "FreeMarkushEnumerationForInternalUseLicenseEnvironment") != null;
        }
        return enumerable;
    }

    public static int getMarkushFeatures(int f) {
        // The masks 0x1839 and 0x47c6 share no bits, so each bit goes to at most one side. For
        // example, features 0x0049 give Markush 0x0009 and query 0x0040, and any bits outside both
        // masks are dropped.
        return f & 0x1839;
    }

    public static int getQueryFeatures(int f) {
        return f & 0x47c6;
    }

    public static MolEnumerator createMarkushEnumerator(int markushFeatures, Molecule mol) {
        return getMarkushFactory(markushFeatures).createEnumerator(mol);
    }

    private static int adjustMarkushFeatures(boolean checkComplexRgroups, int markushFeatures, Molecule mol) {
        // Bit 8 is cleared only when checkComplexRgroups is set, mol is an RgMolecule and
        // RgMolChecker reports a complex query; for example, 0x19 becomes 0x11. In every other
        // case the bits come back unchanged.
        if (checkComplexRgroups && mol instanceof RgMolecule && (markushFeatures & 8) != 0) {
            return !RgMolChecker.isComplexQuery(mol) ? markushFeatures : markushFeatures & ~8;
        }
        return markushFeatures;
    }

    public static QueryMolEnumerator createQueryEnumerator(int queryFeatures, Molecule mol) {
        return getQueryFactory(queryFeatures).createEnumerator(mol);
    }

    private static MarkushEnumeratorFactory getMarkushFactory(int features) {
        // Factories are keyed by the exact value, so 0x19 and 0x11 get separate factories. A new
        // factory gets the fixed license environment and keeps selection markers before it is
        // stored.
        if (!markushFactoryStore.get().containsKey(features)) {
            MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory(features);
            factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            factory.setKeepSelectionMarkers(true);
            markushFactoryStore.get().put(features, factory);
        }
        return markushFactoryStore.get().get(features);
    }

    private static QueryEnumeratorFactory getQueryFactory(int features) {
        // Uses the same per-thread caching as getMarkushFactory, but without the selection-marker
        // setting.
        if (!queryFactoryStore.get().containsKey(features)) {
            QueryEnumeratorFactory factory = new QueryEnumeratorFactory(features);
            factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            queryFactoryStore.get().put(features, factory);
        }
        return queryFactoryStore.get().get(features);
    }
}

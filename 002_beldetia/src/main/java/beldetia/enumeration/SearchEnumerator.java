/*
 * Produces search molecules in two stages. An outer MolEnumerator yields molecules: a Markush
 * enumerator from a cached factory, or a SimpleEnumerator when no Markush bits remain. When query
 * bits are set, each outer molecule is expanded by a fresh QueryMolEnumerator, which is drained
 * before the outer one advances. The caller's feature int is split by two disjoint masks into
 * these two roles. Factories are cached per exact feature value in static maps of weak references,
 * under a class-level lock. isEnumerable runs the same split to test whether either factory finds
 * anything to enumerate.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.rgmol.RgMolChecker;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;

public class SearchEnumerator implements Cloneable, Enumeration<Molecule> {

    /**
     * Outer source; each of its molecules is either returned directly or handed to a new
     * queryEnumerator.
     */
    private MolEnumerator molEnumerator = null;
    /**
     * Inner enumerator for the current outer molecule; null until the first expansion, then
     * replaced for each outer molecule.
     */
    private QueryMolEnumerator queryEnumerator = null;
    /**
     * Zero means outer molecules are returned without query expansion.
     */
    private int queryFeatures  = 0;
    /**
     * Copied into each query enumerator when it is created, so changing it later does not affect
     * the current one.
     */
    private boolean markushSearch = false;

    /**
     * Keyed by the exact feature int; a cleared weak reference makes the getter build and store a
     * new factory.
     */
    private static HashMap<Integer,WeakReference<MarkushEnumeratorFactory>> markushFactoryStore = null;
    private static HashMap<Integer,WeakReference<QueryEnumeratorFactory>> queryFactoryStore = null;

    public SearchEnumerator(int features, Molecule mol) {
        this(features, mol, true);
    }

    public SearchEnumerator(int features, Molecule mol, boolean correctFeatures) {
        int markushFeatures = getMarkushFeatures(features);
        // With correction on, bit 8 can be dropped for complex RgMolecule queries, e.g. 0x9
        // becomes 0x1.
        markushFeatures = adjustMarkushFeatures(correctFeatures, markushFeatures, mol);
        molEnumerator = markushFeatures != 0
                ? createMarkushEnumerator(markushFeatures, mol)
                : (MolEnumerator)new SimpleEnumerator(mol);
        queryFeatures = getQueryFeatures(features);
    }

    /**
     * The features are taken as query bits as given; no mask is applied here.
     */
    public SearchEnumerator(MolEnumerator molEnumerator, int features) {
        this.molEnumerator = molEnumerator;
        queryFeatures = features;
    }

    @Override
    public Object clone() {
        Object cl = null;
        try {
            cl = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }

        SearchEnumerator se = (SearchEnumerator)cl;
        // The enumerators are cloned so that the copy advances independently of this instance,
        // while the static factory caches stay shared.
        se.molEnumerator = (MolEnumerator)molEnumerator.clone();
        if(queryEnumerator != null){
            se.queryEnumerator = (QueryMolEnumerator)queryEnumerator.clone();
        }
        se.queryFeatures = queryFeatures;

	    return se;
    }

    public void setMarkushSearch(boolean set){
        markushSearch = set;
    }

    /**
     * nextElement copies this into each new query enumerator, so set it before enumeration starts.
     */
    public void setOrigNeeded(boolean set){
        molEnumerator.setOrigNeeded(set);
    }

    public boolean isOrigNeeded(){
        return molEnumerator.isOrigNeeded();
    }

    @Override
    public boolean hasMoreElements() {
        // True can still be followed by a null from nextElement, when every remaining outer
        // molecule gives an empty query enumerator.
        if(queryEnumerator != null && queryEnumerator.hasMoreElements()) {
            return true;
        }
        return molEnumerator.hasMoreElements();
    }

    @Override
    public Molecule nextElement() {

        if (queryEnumerator != null && queryEnumerator.hasMoreElements()) {
            return nextElement(queryEnumerator);
        }

        while (molEnumerator.hasMoreElements()) {

            Molecule m = molEnumerator.nextElement();
            if(queryFeatures == 0){
                SelectionUtil.select(m);
                return m;
            }
            // If this new enumerator is empty, the loop moves on to the next outer molecule.
            queryEnumerator = createQueryEnumerator(queryFeatures, m);
            queryEnumerator.setOrigNeeded(molEnumerator.isOrigNeeded());
            queryEnumerator.setMarkushSearch(markushSearch);
            if(queryEnumerator.hasMoreElements()){
                return nextElement(queryEnumerator);
            }
        }

        // Null once both levels are exhausted.
        return null;

    }


    public final EnumeratedMol nextResult() {
        // A null from nextElement is wrapped as is.
        return new EnumeratedMol(nextElement());
    }

    private static Molecule nextElement(QueryMolEnumerator qEnum) {
        Molecule m = qEnum.nextElement();
        SelectionUtil.select(m);
        return m;
    }


    /**
     * Whether enumeration is needed for the molecule to retrieve free license search results.
     */

    public static boolean isEnumerable(Molecule mol, int features) {
        return isEnumerable(mol, features, true);
    }

    /**
     * Whether enumeration is needed for the molecule to retrieve free license search results.
     */

    public static boolean isEnumerable(Molecule mol, int features, boolean correctFeatures) {
        return isEnumerable(mol, null, features, correctFeatures);
    }

    /**
     * Whether enumeration is needed for the molecule to retrieve free license search results.
     *
     * @param atomIndices  indices of the explicitly searchable query atoms, null means all
     * @param correctFeatures  must the invokation correct bad features by using a sharable molecule copy
     */
    public static boolean isEnumerable(Molecule mol, int[] atomIndices, int features, boolean correctFeatures) {
        Molecule molToCheck = mol;
        // The clone keeps the selection marks off the caller's molecule.
        if(atomIndices != null){
            molToCheck = molToCheck.cloneMolecule();
            SelectionUtil.select(molToCheck, atomIndices);
        }

        int markushFeatures = getMarkushFeatures(features);
        markushFeatures = adjustMarkushFeatures(correctFeatures, markushFeatures, molToCheck);
        int queryFeatures = getQueryFeatures(features);

        boolean enumerable = false;

        // The Markush check runs first; a hit returns true without the query check.
        if (markushFeatures != 0) {
            MarkushEnumeratorFactory friendFactory = getMarkushFactory(markushFeatures);
            QueryMolEnumerator enumerator = friendFactory.getFirstEnumeratorClone(molToCheck, markushFeatures, "FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            enumerable = enumerator != null;
        }

        if (enumerable) {
            return true;
        }

        if(queryFeatures != 0){
            // The factory is looked up with the unmasked query bits, while the enumerator call
            // below gets them with 0x200 cleared.
            QueryEnumeratorFactory qFriendFactory = getQueryFactory(queryFeatures);
            queryFeatures &= ~0x200;//never check if tautomers can be enumerated

            QueryMolEnumerator enumerator = qFriendFactory.getFirstEnumeratorClone(
                            molToCheck,
                            null,
                            queryFeatures,
                            (markushFeatures & 8) > 0,
                            "FreeMarkushEnumerationForInternalUseLicenseEnvironment");

            enumerable = enumerator != null;
        }
        return enumerable;
    }

    /**
     * The two masks share no bit, so each bit goes to at most one role; bits in neither are
     * ignored. For example, features 0x9 give Markush 0x9 and query 0.
     */
    public static int getMarkushFeatures(int features) {
        return features & 0x1839;
    }

    public static int getQueryFeatures(int features) {
        return features & 0x47c6;
    }

    public static MolEnumerator createMarkushEnumerator(int markushFeatures, Molecule mol){
        return getMarkushFactory(markushFeatures).createEnumerator(mol);
    }

    /**
     * Only clears bit 8, and only when correction is on, the molecule is an RgMolecule, bit 8 is
     * set and RgMolChecker reports a complex query; every other case returns the input unchanged.
     */
    private static int adjustMarkushFeatures(boolean correctFeatures, int markushFeatures, Molecule mol) {
        if(correctFeatures && mol instanceof RgMolecule && (markushFeatures & 8)!= 0){
            if(!RgMolChecker.isComplexQuery(mol)){
                return markushFeatures;
            }
            markushFeatures &= ~8;
        }
        return markushFeatures;
    }

    public static QueryMolEnumerator createQueryEnumerator(int features, Molecule mol) {
        return getQueryFactory(features).createEnumerator(mol);
    }


    /**
     * The map is created lazily under the class lock. A new factory, with license environment and
     * kept selection markers, is built when the key is absent or its referent was collected. The
     * returned strong reference is what keeps it alive.
     */
    private synchronized static MarkushEnumeratorFactory getMarkushFactory(int friendFeatures) {
        if(markushFactoryStore == null){
            markushFactoryStore = new HashMap<Integer, WeakReference<MarkushEnumeratorFactory>>();
        }
        MarkushEnumeratorFactory factory = null;
        if(markushFactoryStore.containsKey(friendFeatures)){
            WeakReference<MarkushEnumeratorFactory> ref = markushFactoryStore.get(friendFeatures);
            if(ref != null){
                factory = ref.get();
            }
        }
        if(factory == null) {
            factory = new MarkushEnumeratorFactory(friendFeatures);
            factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            factory.setKeepSelectionMarkers(true);
            markushFactoryStore.put(friendFeatures, new WeakReference<MarkushEnumeratorFactory>(factory));
        }
        return factory;

    }

    /**
     * Same caching as getMarkushFactory, without setting selection markers.
     */
    private synchronized static QueryEnumeratorFactory getQueryFactory(int friendFeatures) {
        if(queryFactoryStore == null){
            queryFactoryStore = new HashMap<Integer, WeakReference<QueryEnumeratorFactory>>();
        }
        QueryEnumeratorFactory factory = null;
        if(queryFactoryStore.containsKey(friendFeatures)){
            WeakReference<QueryEnumeratorFactory> ref = queryFactoryStore.get(friendFeatures);
            if(ref != null){
                factory = ref.get();
            }
        }
        if(factory == null) {
            factory = new QueryEnumeratorFactory(friendFeatures);
            factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            queryFactoryStore.put(friendFeatures, new WeakReference<QueryEnumeratorFactory>(factory));
        }
        return factory;

    }

}

package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory class responsible for creating all possible enumerators from an input molecule.
 * For every enumerable feature, a prototype enumerator will be created that is cloned after setMol().
 * 
 */
public class QueryEnumeratorFactory {

    private String licenseEnvironment = "";
    private final int features;

    /**
     * Injects this factory in an enumerator and sets its feature list.
     * 
     * @param enumerator a <code>QueryMolEnumerator</code> to configure
     */
    private void configureEnumerator(QueryMolEnumerator enumerator) {

        // Only combination enumerators receive the factory, since they call
        // getFirstEnumeratorClone.
        if (enumerator instanceof QueryCombinationEnumerator) {
            ((QueryCombinationEnumerator) enumerator).setFactory(this);
        }

        enumerator.setFeatures(features);

        configureEnumeratorLicenses(enumerator);
    }

    /**
     * Configures enumerator's licenses.
     * @param enumerator the enumerator to configure
     */
    private void configureEnumeratorLicenses(QueryMolEnumerator enumerator) {
        enumerator.setLicenseEnvironment(licenseEnvironment);
    }

    /**
     * Holds a prototype <code>QueryMolEnumerator</code>.
     * Calls {@link QueryEnumeratorFactory#configureEnumerator} in the constructor.
     */
    class EnumeratorPrototype {

        protected QueryMolEnumerator prototypeEnumerator = null;

        EnumeratorPrototype(QueryMolEnumerator prototypeEnumerator) {
            this.prototypeEnumerator = prototypeEnumerator;
            // Configured once here. Clones inherit licenseEnvironment, origNeeded and
            // markushSearch through QueryMolEnumerator.clone.
            configureEnumerator(prototypeEnumerator);
        }

        protected Class getEnumeratorClass() {
            return prototypeEnumerator.getClass();
        }

        /**
         * Sets the parameter molecule as the input of the prototype enumerator and returns a clone of it.
         * @param mol an input molecule
         * @return a <code>QueryMolEnumerator</code> as a clone of this prototype, or null if no enumeration can be made from <code>mol</code>
         */
        protected QueryMolEnumerator createEnumerator(Molecule mol) {

            // This mutates the shared prototype. The calls in this file come from the synchronized
            // getFirstEnumeratorClone.
            prototypeEnumerator.setMol(mol);

            // The clone is handed out while the prototype keeps the molecule until the next call
            // resets it.
            return prototypeEnumerator.hasMoreElements() ? (QueryMolEnumerator) prototypeEnumerator.clone() : null;
        }
    }

    /**
     * Holds a prototype <code>QueryMolEnumerator</code>.
     * Calls {@link QueryEnumeratorFactory#configureEnumerator} after the prototype is cloned to reconfigure the former input enumerator.
     */
    class SearchEnumeratorPrototype extends EnumeratorPrototype {

        protected boolean markushSearch = false;

        SearchEnumeratorPrototype(QueryMolEnumerator prototypeEnumerator) {
            super(prototypeEnumerator);
        }

        /**
         * Sets the parameter molecule as the input of the prototype enumerator and returns it,
         * keeping a clone of it as the new prototype. Then reconfigures the returned enumerator.
         * 
         * @param mol an input molecule
         * @return the former prototype enumerator of this, or null if no enumeration can be made from <code>mol</code>
         */
        @Override
        protected QueryMolEnumerator createEnumerator(Molecule mol) {

            //(re)set search license
            prototypeEnumerator.setMarkushSearch(markushSearch);

            //if there are more elements pass the molecule
            prototypeEnumerator.setMol(mol);

            if (prototypeEnumerator.hasMoreElements()) {

                //hand out the prepared prototype itself and keep a clone of it as the new prototype
                QueryMolEnumerator firstClonedEnumerator = prototypeEnumerator;

                prototypeEnumerator = (QueryMolEnumerator) prototypeEnumerator.clone();

                // The returned enumerator is reconfigured. The kept clone carries the base flags
                // through QueryMolEnumerator.clone.
                configureEnumerator(firstClonedEnumerator);
                return firstClonedEnumerator;
            }

            return null;
        }
    }

    class PrototypeHolder {

        int featureCode;
        private EnumeratorPrototype prototype = null;

        PrototypeHolder(int featureCode) {
            this.featureCode = featureCode;
        }

        EnumeratorPrototype getPrototype() {
            // Created lazily. clearPrototypes resets this to null, so the next use picks up the
            // current license environment.
            if (prototype == null) {
                prototype = createPrototype();
            }
            return prototype;
        }

        private EnumeratorPrototype createPrototype() {
            QueryMolEnumerator prototypeEnumerator = newEnumeratorForCode(featureCode);
            configureEnumeratorLicenses(prototypeEnumerator);
            // Repeatable features hand out a clone per use. Non-repeating ones hand out the
            // prepared prototype itself.
            return canRepeat(featureCode) ? new EnumeratorPrototype(prototypeEnumerator) : new SearchEnumeratorPrototype(prototypeEnumerator);

        }

        private QueryMolEnumerator newEnumeratorForCode(int code) {
            switch (code) {
                case 2:
                    return new TautomerEnumerator();
                case 4:
                    return new AmbiguousAromaticEnumerator();
                case 64:
                    return new VagueBondEnumerator();
                case 512:
                    return new QueryEnumerator();
                case 1024:
                    return new QueryBondListEnumerator();
            }
            // Every FEATURES entry has a case, so only other codes reach this exception.
            throw new UnsupportedOperationException("Unsupported enumerator code: " + code);
        }
    }
    //enumerated features in the order they are tried in getFirstEnumeratorClone
    private static final int[] FEATURES = {
        1024,
        2, 4,
        64,
        512
        };

    /**
     * Returns true if the enumerator of the parameter feature can repeat (e.g. query bond lists), false if it cannot (e.g. tautomers).
     * 
     * @param feature the feature to check
     * @return true if the enumerator of the parameter feature can repeat, false if it cannot
     */
    private static boolean canRepeat(int feature) {
        // Non-repeating features are applied at most once along one enumeration path, as enforced
        // in getFirstEnumeratorClone.
        switch (feature) {
            case 2:
            case 4:
            case 64:
            case 512:
                return false;
            default:
                return true;
        }
    }

    private PrototypeHolder[] holders = null;

    /**
     * Creates a QueryEnumeratorFactory.
     *
     * @param features a bitset of qualified enumerated features
     */
    public QueryEnumeratorFactory(int features) {
        this.features = features;
        initHolders();
    }

    /**
     * Initializes this factory.
     */
    private void initHolders() {
        // Holders exist only for bits of the constructor's bitset, so call arguments can narrow it
        // but never add to it. For example, factory 512|1024 called with 512 tries only the 512
        // holder.
        ArrayList<PrototypeHolder> holders = new ArrayList<PrototypeHolder>();
        for (int i = 0; i < FEATURES.length; i++) {
            if (isEnumeratedFeature(FEATURES[i])) {
                holders.add(new PrototypeHolder(FEATURES[i]));
            }
        }

        this.holders = new PrototypeHolder[holders.size()];
        holders.toArray(this.holders);
    }

    /**
     * Synchronized with getFirstEnumeratorClone, so prototypes are not dropped while one is in
     * use.
     */
    private synchronized void clearPrototypes() {
        for (PrototypeHolder holder : holders) {
            holder.prototype = null;
        }
    }

    /**
     * Returns the enumerated features as a bitset.
     */
    public int getFeatures() {
        return features;
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
        // Prototypes were configured with the old environment, so they are discarded.
        clearPrototypes();
    }

    public boolean isLicensed() {
        return true;
    }

    /**
     * Positions an enumerator for the new molecule.
     *
     * @param mol a molecule
     * @return the corresponding enumerator
     */
    public QueryMolEnumerator createEnumerator(Molecule mol) {
        QueryMolEnumerator enumerator = new QueryCombinationEnumerator();
        // Configured before setMol, so the factory is set before the combination enumerator first
        // advances.
        configureEnumerator(enumerator);
        enumerator.setMol(mol);
        return enumerator;
    }

    /**
     * Returns the first prototype enumerator clone in the set that works on the parameter molecule, or null if all are exhausted.
     * @param mol a molecule for one of the prototypes (enumerators)
     * @return the first prototype enumerator in the set that works on the parameter molecule, or null if all are exhausted
     */
    public QueryMolEnumerator getFirstEnumeratorClone(Molecule mol) {
        // Without an enumerator stack, non-repeating features are not excluded.
        return getFirstEnumeratorClone(mol, null, this.features, false, "");
    }

    /**
     * Returns the first prototype enumerator clone in the set that works on the parameter molecule, or null if all are exhausted.
     * 
     * @param mol a molecule for one of the prototypes (enumerators)
     * @param enumeratorStack the enumerators already in use, or null
     * @return the first prototype enumerator in the set that works on the parameter molecule, or null if all are exhausted
     */
    public synchronized QueryMolEnumerator getFirstEnumeratorClone(Molecule mol, List<QueryMolEnumerator> enumeratorStack, int features, boolean markushSearch, String licenseEnvironment) {

        // try the holders in order and return the first enumerator that works on the molecule
        for (int i = 0; i < holders.length; i++) {

            if (!isEnumeratedFeature(holders[i].featureCode, features)) {
                continue; //next if this type of feature is not enumerated
            }

            if (!canRepeat(holders[i].featureCode) && enumeratorStack != null) { // if this is a non-repeating enumerator and we also have an enumerator stack
                boolean p = true;
                for (int j = 0; j < enumeratorStack.size(); j++) { // then check if we had this type enumerator on the stack

                    // Compared by exact class, so a subclass counts as a different type.
                    if (holders[i].getPrototype().getEnumeratorClass().equals(enumeratorStack.get(j).getClass())) { // if there was one like that then 
                        p = false; // rule this type (that enumerator prototype) out and 
                        break;
                    }
                }

                if (!p) { // and
                    continue; // go to next holder
                }
            }

            EnumeratorPrototype prototypeEnumeratorHolder = holders[i].getPrototype();

            //(re)set search license
            if (prototypeEnumeratorHolder instanceof SearchEnumeratorPrototype) {
                ((SearchEnumeratorPrototype) prototypeEnumeratorHolder).markushSearch = markushSearch;
            }

            QueryMolEnumerator firstClonedEnumerator = prototypeEnumeratorHolder.createEnumerator(mol);
            if (firstClonedEnumerator != null) {
                // Call arguments override the values set through configureEnumerator.
                firstClonedEnumerator.setLicenseEnvironment(licenseEnvironment);
                firstClonedEnumerator.setMarkushSearch(markushSearch);
                return firstClonedEnumerator;
            }
        }

        return null;
    }

    /**
     * Returns true if the parameter feature is enumerated by this factory.
     */
    public boolean isEnumeratedFeature(int feature) {
        return isEnumeratedFeature(feature, this.features);
    }

    public static boolean isEnumeratedFeature(int feature, int features) {
        // True when any bit matches. For example, feature 1024 with features 1536 (512|1024) gives
        // true.
        return (feature & features) != 0;
    }
}

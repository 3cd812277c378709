/*
 * Loads two optional classes by name through reflection, so callers get an instance when the class
 * is on the classpath and null when it is not. Each enum constant tries Class.forName once while
 * the enum is initialised and logs a miss at FINE level. getInstance then creates a fresh instance
 * on every call through the no-argument constructor.
 */
package beldetia.sss.search;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility to load searchers at runtime.
 */
public class SearchPortal {

    private static final Logger LOGGER = Logger.getLogger(SearchPortal.class.getName());

    enum SearcherStore {

        REACTION_SEARCH("beldetia.sss.search.ReactionSearch"),
        REACTING_CENTER_COMPARATOR("beldetia.sss.search.ReactingCenterComparator");

        private String className;
        private Class<?> classObject;

        SearcherStore(String name) {
            className = name;
            load();
        }

        private void load() {
            try {
                classObject = Class.forName(className);
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.FINE, "Failed to load class: " + className, e);
            }
        }

        public Object getInstance() {
            try {
                return (classObject != null)
                        ? classObject.newInstance()
                        : null;
            } catch (Exception e) {
                throw new RuntimeException("can't load: " + className, e);
            }
        }

    }

    public static ExtendedSearcherBase getReactionSearch() {
        return (ExtendedSearcherBase) SearcherStore.REACTION_SEARCH.getInstance();
    }

    public static MolComparator getReactingCenterComparator() {
        try {
            MolComparator molComparator = (MolComparator) SearcherStore.REACTING_CENTER_COMPARATOR.getInstance();
            return molComparator;
        } catch (Exception exc) {
            // Any failure here, including a failed cast or instantiation error, becomes null,
            // whereas getReactionSearch lets the RuntimeException reach the caller.
            return null;
        }
    }
}

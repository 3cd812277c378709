/*
 * Builds the iterator of EnumeratedMol used to index a query. It returns either a SearchEnumerator
 * adapted to a Guava iterator, or a single wrapper of the unchanged query with identity index
 * maps. Three checks decide, in order: Markush enumerability using only the non-query feature
 * bits, the tautomer bit, and then enumerability with all features.
 */
package beldetia.enumeration;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

import com.google.common.collect.AbstractIterator;

import java.util.Collections;
import java.util.Iterator;

public class SearchEnumeratorFactory {

    /**
     * Creates an enumerator for indexing queries that are can contain Markush attributes.
     * Standardization features are not copied from search options, they must be explicitely specified by indexer.
     *
     * @param query query molecule
     * @param standardizationFeatures standardization features
     * @param searchOptions  search options
     */
    public static Iterator<? extends EnumeratedMol> create(
            Molecule query, int standardizationFeatures, MolSearchOptions searchOptions)
    {

        // Called for its effect on the query before any check or clone; the result is discarded.
        query.getSSSR();

        boolean enumerableMarkush = isMarkushEnumerable(query, standardizationFeatures);
        // Cloned only on the Markush path, so the index-map preparation changes a copy and not the
        // caller's molecule.
        Molecule preparedQuery = enumerableMarkush
                                 ? query.cloneMolecule()
                                 : query;

        if (enumerableMarkush) {
            EnumeratedMol.prepareMolForIndexMapCalculation(preparedQuery);
        }

        // Short-circuits, so the full-feature check runs only when the first two are false.
        boolean enumerationNeeded = enumerableMarkush
                                    || areTautomersEnumerated(standardizationFeatures)
                                    || isQuerywiseEnumerable(standardizationFeatures, preparedQuery);

        if(enumerationNeeded){
            // Correction is off here, so bit 8 stays in the Markush features.
            SearchEnumerator se = new SearchEnumerator(standardizationFeatures, preparedQuery, false);

            // Original molecules are requested only when the vague bond level is at least 2 and sp
            // hybridization checking is on.
            if(searchOptions.getVagueBondLevel() >= 2 && searchOptions.getCheckSpHyb()){
                se.setOrigNeeded(true);
            }

            return new SearchEnumeratorAdapter(se);
        }

        return Collections.singleton((EnumeratedMol)new IdentityEnumeratedMol(query)).iterator();
    }

    private static boolean isQuerywiseEnumerable(int features, Molecule preparedQuery) {
        return SearchEnumerator.isEnumerable(preparedQuery, features);
    }

    private static boolean isMarkushEnumerable(Molecule query, int features) {
        return SearchEnumerator.isEnumerable(query, features & ~SearchEnumerator.getQueryFeatures(features));
    }

    private static boolean areTautomersEnumerated(int features){
        return (features & 2) != 0;
    }

    private static class SearchEnumeratorAdapter extends AbstractIterator<EnumeratedMol> {

        /**
         * The adapter signals end of data once hasMoreElements is false; a null from nextResult
         * would be wrapped, not skipped.
         */
        private final SearchEnumerator enumerator;

        public SearchEnumeratorAdapter(SearchEnumerator enumerator) {
            this.enumerator = enumerator;
        }

        @Override
        protected EnumeratedMol computeNext() {
            return enumerator.hasMoreElements() ? enumerator.nextResult() : endOfData();
        }
    }

    private static class IdentityEnumeratedMol extends EnumeratedMol {

        public IdentityEnumeratedMol(Molecule mol) {
            super(mol);
        }

        @Override
        public int[] getEnumToOrigIndexMap() {
            return createIdentityMap(getMol().getAtomCount());
        }

        @Override
        public int[] getEnumToOrigRootIndexMap() {
            return createIdentityMap(getMol().getAtomCount());
        }

        /**
         * Each call builds a fresh array mapping i to i, e.g. 3 atoms give [0, 1, 2].
         */
        private int[] createIdentityMap(int length) {
            int[] map = new int[length];

            for (int i = 0; i < map.length; i++) {
                map[i] = i;
            }

            return map;
        }
    }
}

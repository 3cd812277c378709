package beldetia.enumeration;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

import com.google.common.collect.AbstractIterator;

import java.util.Collections;
import java.util.Iterator;

public class SearchEnumeratorFactory {

    /**
     * Creates an EnumeratedMol iterator for the given molecule with the given options
     * if the molecule is enumerable.
     * Otherwise only that representative is returned which is identical to the molecule.
     *
     * @param molecule the molecule to enumerate
     * @param features enumeration features
     * @param searchOptions search options; vague bond level and sp hybridization check decide
     *                      whether the original molecule is needed
     * @return the enumerated molecules
     */
    public static Iterable<? extends EnumeratedMol> create(final Molecule molecule, final int features, final MolSearchOptions searchOptions) {
        // Ring information is computed on the caller's molecule before any clone is made.
        molecule.getSSSR();
        final boolean isMarkushEnumerable = isMarkushEnumerable(molecule, features);
        final Molecule enumBaseMol;
        // Only Markush-enumerable input is cloned and prepared for index mapping; otherwise the
        // caller's molecule is enumerated directly.
        if (isMarkushEnumerable) {
            enumBaseMol = molecule.clone();
            EnumeratedMol.prepareMolForIndexMapCalculation(enumBaseMol);
        } else {
            enumBaseMol = molecule;
        }
        // The tautomer bit alone counts as enumerable without running any check.
        final boolean isEnumerable = isMarkushEnumerable || areTautomersEnumerated(features) || isQuerywiseEnumerable(features, enumBaseMol);
        if (isEnumerable) {
            // The original structure is kept only when the vague bond level is at least 2 and the
            // sp hybridization check is on.
            final boolean origNeeded = searchOptions.getVagueBondLevel() >= 2 && searchOptions.getCheckSpHyb();
            return new Iterable<EnumeratedMol>() {
                @Override
                public Iterator<EnumeratedMol> iterator() {
                    SearchEnumerator enumerator = new SearchEnumerator(features, enumBaseMol, false, origNeeded);
                    return new SearchEnumeratorAdapter(enumerator);
                }
            };
        } else {
            // When nothing can be enumerated, the molecule itself is the single result, with an
            // identity atom map.
            return Collections.singleton(new IdentityEnumeratedMol(molecule));
        }
    }

    private static boolean isQuerywiseEnumerable(final int features, Molecule enumBaseMol) {
        return SearchEnumerator.isEnumerable(enumBaseMol, features);
    }

    private static boolean isMarkushEnumerable(Molecule molecule, final int features) {
        // Clearing the query mask leaves only Markush bits, so this tests Markush enumeration
        // alone.
        return SearchEnumerator.isEnumerable(molecule, features & ~0x47c6);
    }

    private static boolean areTautomersEnumerated(final int features) {
        return (features & 2) != 0;
    }

    private static class SearchEnumeratorAdapter extends AbstractIterator<EnumeratedMol> {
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

        public IdentityEnumeratedMol(Molecule molecule) {
            super(molecule);
        }

        /** {@inheritDoc} */
        @Override
        public int[] getEnumToOrigRootIndexMap() {
            // One entry per atom, for example 3 atoms give {0, 1, 2}.
            return createIdentityMap(getMol().getAtomCount());
        }

        /**
         * Creates an identity map with the given length.
         * @return a map M where M[i] = i, and M.length == atomCount.
         */
        private int[] createIdentityMap(final int atomCount) {
            int[] identityMap = new int[atomCount];
            for (int i = 0; i < identityMap.length; i++) {
                identityMap[i] = i;
            }
            return identityMap;
        }
    }
}

/*
 * Builds SimpleSearcher instances as BaseMolSearch objects, each pairing an Aromatizer for the
 * chosen method with search options; overloads without options use MolSearchOptions(2), and the
 * "without aromatization" variants pass AromatizationMethod.NONE.
 */
package com.beldetia.search;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;

import com.beldetia.search.transformation.transformers.Aromatizer;

public class SimpleSearcherFactory {

    public static SimpleSearcher createSearcherWithoutAromatization() {
        return createAromatizedSearcher(AromatizationMethod.NONE);
    }

    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method) {
        return new BaseMolSearch(new Aromatizer(method), new MolSearchOptions(2));
    }

    public static SimpleSearcher createSearcherWithoutAromatization(MolSearchOptions options) {
        return createAromatizedSearcher(AromatizationMethod.NONE, options);
    }

    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method, MolSearchOptions options) {
        return new BaseMolSearch(new Aromatizer(method), options);
    }

    public static SimpleSearcher createSearcherWithoutAromatization(SimpleSearcher searcher, MolSearchOptions options) {
        // A BaseMolSearch is rebuilt from the given searcher with the new options; any other
        // implementation is set aside and a fresh unaromatized searcher is created from the
        // options alone.
        return searcher instanceof BaseMolSearch
                ? new BaseMolSearch((BaseMolSearch) searcher, options)
                : createSearcherWithoutAromatization(options);
    }
}

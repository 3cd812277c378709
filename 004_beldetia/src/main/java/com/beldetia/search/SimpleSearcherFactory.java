package com.beldetia.search;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.transformers.Aromatizer;
import com.google.common.base.Preconditions;

/**
 * Stateless factory for creating {@link SimpleSearcher} entities. This factory pattern can
 * be used to hide the dependency on the underlying {@link beldetia.sss.search.MolSearch} module allowing
 * to change the implementation without affecting clients using this interface.
 */
@PublicAPI
public class SimpleSearcherFactory {

    /**
     * Creates a new instance of the default {@link SimpleSearcher} implementation. The resulting
     * implementation is not thread-safe.
     * @param transformer the transformation used for the search.
     * @param searchOptions the search options.
     * @return an instance of a SimpleSearcher
     */
    public static SimpleSearcher createSearcher(final Transformer transformer,
                                                final MolSearchOptions searchOptions) {
        // Rejects null with NullPointerException before building anything; the other factory
        // methods pass their arguments on unchecked.
        Preconditions.checkNotNull(transformer);
        Preconditions.checkNotNull(searchOptions);
        return new BaseMolSearch(transformer, searchOptions);
    }

    /**
     * Creates a new instance of the default {@link SimpleSearcher} implementation with
     * the default search options of aromatization being turned off. The resulting
     * implementation is not thread-safe.
     *
     * @return an instance of a SimpleSearcher
     */
    public static SimpleSearcher createSearcherWithoutAromatization() {
        // Same as createAromatizedSearcher(AromatizationMethod.NONE), with new options of search
        // type 2.
        return createAromatizedSearcher(AromatizationMethod.NONE);
    }

    /**
     * Creates a new instance of the default {@link SimpleSearcher} implementation with
     * the given aromatization option. The resulting implementation is not thread-safe.
     *
     * @param method the method used for aromatization
     * @return an instance of a SimpleSearcher
     */
    public static SimpleSearcher createAromatizedSearcher(final AromatizationMethod method) {
        // Each call builds new MolSearchOptions(2), so searchers from this method never share an
        // options object.
        return new BaseMolSearch(Aromatizer.fromMethod(method),
                                 new MolSearchOptions(2));
    }

    /**
     * Creates a new instance of the default {@link SimpleSearcher} implementation with
     * the default search options of aromatization being turned off and the given search
     * options. The resulting implementation is not thread-safe.
     *
     * @param searchOptions the search options.
     * @return an instance of a SimpleSearcher
     */
    public static SimpleSearcher createSearcherWithoutAromatization(final MolSearchOptions searchOptions) {
        // searchOptions is passed through unchecked; null reaches the BaseMolSearch constructor.
        return createAromatizedSearcher(AromatizationMethod.NONE, searchOptions);
    }

    /**
     * Creates a new instance of the default {@link SimpleSearcher} implementation with
     * the given aromatization option and the given search options. The resulting implementation
     * is not thread-safe.
     *
     * @param method the method used for aromatization
     * @param searchOptions the search options.
     * @return an instance of a SimpleSearcher
     */
    public static SimpleSearcher createAromatizedSearcher(final AromatizationMethod method,
                                                          final MolSearchOptions searchOptions) {
        return new BaseMolSearch(Aromatizer.fromMethod(method), searchOptions);
    }

    /**
     * Creates a new instance of the default {@link SimpleSearcher} implementation with
     * the given search options. The resulting implementation is not thread-safe. If the
     * previous implementation is the concrete default {@link BaseMolSearch}, the new instance
     * is created from it; otherwise the returned instance uses no aromatization.
     *
     * @param otherSearcher the previous searcher if it exists and is not null
     * @param searchOptions the search options
     * @return an instance of a SimpleSearcher
     */
    public static SimpleSearcher createSearcherWithoutAromatization(final SimpleSearcher otherSearcher,
                                                                    final MolSearchOptions searchOptions) {
        // A null otherSearcher fails instanceof and gets a new non-aromatizing searcher.
        // Subclasses of BaseMolSearch take the copying branch.
        return otherSearcher instanceof BaseMolSearch ?
                   new BaseMolSearch((BaseMolSearch)otherSearcher, searchOptions) :
                   createSearcherWithoutAromatization(searchOptions);
    }
}

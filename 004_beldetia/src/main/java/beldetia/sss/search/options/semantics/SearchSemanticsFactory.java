/*
 * Creates the search semantics for one query molecule and its search options.
 */
package beldetia.sss.search.options.semantics;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

public interface SearchSemanticsFactory {

    SearchSemantics construct(final Molecule query, final MolSearchOptions searchOptions);
}

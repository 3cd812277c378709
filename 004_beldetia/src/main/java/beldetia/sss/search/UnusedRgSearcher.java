/*
 * Searches only the root structure of an R-group query, using one BaseMolSearch set up in the
 * constructor.
 */
package beldetia.sss.search;

import beldetia.sss.search.rg.RgSearcher;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.model.ChemicalStructure;

public class UnusedRgSearcher implements RgSearcher {

    private BaseMolSearch rootSearcher;
    
    public UnusedRgSearcher(RgMolecule query, ChemicalStructure target,
            MolSearchOptions searchOptions) throws SearchException {
        rootSearcher = new BaseMolSearch(searchOptions);
        rootSearcher.setTarget(target, null);
        rootSearcher.setQuery(query.getRoot());
    }

    @Override
    public SearchHit findNext() throws SearchException {
        // The first result also comes from findNextHit; findFirstHit is never called.
        return rootSearcher.findNextHit();
    }

    @Override
    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        rootSearcher.setTarget(target, excludedTargetAtoms);
    }
}

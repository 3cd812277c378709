/*
 * Excludes target atoms that come from converting an "any group" homology atom. setTarget accepts
 * only Supergraph targets and must succeed before compareAllAtoms does anything. For each atom
 * produced by homology conversion, compareAllAtoms walks its graph-union walk back to the nearest
 * ancestor not produced by conversion. If that ancestor's alias in the converted Markush maps to
 * ANY_GROUP, the atom's search-map column is cleared. Query data, search options, refinement and
 * the special-hydrogen checks are ignored.
 */
package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.MoleculeMatcher;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class ExcludeXXMatcher implements MoleculeMatcher {

    private Supergraph target;
    private MolStack targetMolStack;

    @Override
    public void setTarget(ReadOnlySearchData targetSearchData, MolStack targetMolStack) {
        Molecule molecule = targetSearchData.getMolecule();
        if (molecule instanceof Supergraph) {
            this.target = (Supergraph)molecule;
            this.targetMolStack = targetMolStack;
        } else{
            // On rejection the fields keep whatever target was set before.
            throw new IllegalArgumentException("This matcher currently supports only Supergraph targets");
        }
    }

    @Override
    public void setQuery(ReadOnlySearchData querySearchData, MolStack queryMolStack) {
        // Only target matters
    }

    @Override
    public void setSearchOptions(MolSearchOptions searchOptions) {
    }

    @Override
    public void compareAllAtoms(SearchMap map) {
        // Stays null until setTarget succeeds, so an unset matcher leaves the map untouched.
        if (target == null) {
            return;
        }
        MolAtom[] targetAtoms = target.getAtomArray();
        for (int sgInd = 0; sgInd < targetAtoms.length; sgInd++) {
            if (target.isHomologyConversionResult(sgInd, false)) {
                int[] graphUnionWalk = target.getGraphUnionWalk(sgInd);
                int firstNonConvertedAncestor = getFirstNonConvertedAncestor(graphUnionWalk);

                // A value of -1 means every walk entry is itself a conversion result. That trips
                // the assertion when assertions are enabled; otherwise the atom is skipped.
                if (firstNonConvertedAncestor == -1) {
                    assert false;
                    continue;
                }
                MolAtom homologyRatom = target.getConvertedMarkush().getAtom(firstNonConvertedAncestor);
                if (!HomologyGroup.ANY_GROUP.is(HomologyConversionUtil.aliasToHomology(homologyRatom.getAliasstr()))) {
                    continue;
                }
                excludeTargetAtom(map, sgInd);
            }
        }

    }

    private int getFirstNonConvertedAncestor(int[] graphUnionWalk) {
        int firstNonConversionResultAncestor = -1;
        // Scans from the end of the walk, so the result is the entry nearest the end that is not a
        // conversion result.
        for (int walkInd = graphUnionWalk.length - 1; walkInd >= 0; walkInd--) {
            if (!target.isHomologyConversionResultByConvertedIndex(graphUnionWalk[walkInd], true)) {
                firstNonConversionResultAncestor = graphUnionWalk[walkInd];
                break;
            }
        }
        return firstNonConversionResultAncestor;
    }

    private void excludeTargetAtom(SearchMap map, int targetSupergraphIndex) {
        // Map columns use search-internal indices, so the supergraph index is translated first.
        MolStackMapper sg2searchinternalMapper = targetMolStack.getMapper(MolStack.LayerName.MARKUSH_SUPERGRAPH, MolStack.LayerName.SEARCH_INTERNAL);
        int index = sg2searchinternalMapper.getIndex(targetSupergraphIndex);
        // Clears every row of the column except row 0, then row 0 itself.
        map.clearColumnExcept(0, index);
        map.clearMap(0, index);
    }



    @Override
    public boolean isSpecialQueryH(int atomInd, MolStack molStack) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int atomInd, MolStack molStack) {
        return false;
    }

    @Override
    public void refine(int depth, SearchMap map, int[] idxAlgOnly) {

    }
}

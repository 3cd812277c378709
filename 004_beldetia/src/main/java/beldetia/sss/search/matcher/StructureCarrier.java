/*
 * Supplies the tautomerized and non-tautomerized versions of a structure, either given directly or
 * read lazily from two layers of a MolStack and cached on first use, plus an atom index mapping
 * between them.
 */
package beldetia.sss.search.matcher;

import beldetia.common.util.IntRange;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStack.LayerName;

import com.beldetia.search.model.ChemicalStructure;

public class StructureCarrier {

    private static final LayerName TAUTOMERIZED_LAYER = LayerName.SEARCHER_ORIG_INPUT;
    static final LayerName NON_TAUTOMERIZED_LAYER = LayerName.TRANSFORMED;

    private ChemicalStructure searchedStructure;
    private ChemicalStructure nonTautStructure;
    private final MolStack ms;

    public StructureCarrier(MolStack molStack) {
        this.ms = molStack;
    }

    public StructureCarrier(ChemicalStructure searchedStructure, ChemicalStructure nonTautStructure) {
        this.searchedStructure = searchedStructure;
        this.nonTautStructure = nonTautStructure;
        ms = null;
    }

    public ChemicalStructure getStructure() {
        // Reads the layer only while nothing is cached and a stack exists; with the direct
        // constructor the given structure, possibly null, is returned.
        if (searchedStructure == null && ms != null) {
            searchedStructure = ms.getMol(TAUTOMERIZED_LAYER);
        }
        return searchedStructure;
    }

    public ChemicalStructure getNonTautomerizedStructure() {
        if (nonTautStructure == null && ms != null) {
            nonTautStructure = ms.getMol(NON_TAUTOMERIZED_LAYER);
        }
        return nonTautStructure;
    }

    public int[] getMappingToNonTautomerizedStructure() {
        // Index array from IntRange starting at 0 over the structure's node count; without a stack
        // it is returned unchanged as an identity mapping.
        final int[] result = new IntRange(0, getStructure().getNodeCount()).toArray();

        if (ms != null) {
            return ms.getMapper(TAUTOMERIZED_LAYER, NON_TAUTOMERIZED_LAYER).getIndexes(result);
        }

        return result;
    }
}

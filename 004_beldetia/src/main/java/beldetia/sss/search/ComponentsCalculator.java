/*
 * Labels target search atoms with connected-component numbers found by a depth-first walk over
 * targetSearchData's neighbour lists; calculateComponents must run before getComponents returns
 * anything but null.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.searchmap.SearchMap;

public class ComponentsCalculator {

    private ReadOnlySearchData querySearchData;
    private ReadOnlySearchData targetSearchData;
    private SearchMap mapAlgOnly;
    private int[] components;
    private boolean isQuery;

    public ComponentsCalculator(ReadOnlySearchData querySearchData, ReadOnlySearchData targetSearchData, SearchMap mapAlgOnly, boolean isQuery) {
        this.querySearchData = querySearchData;
        this.targetSearchData = targetSearchData;
        this.mapAlgOnly = mapAlgOnly;
        this.isQuery = isQuery;
    }

    public int[] getComponents() {
        return components;
    }

    void calculateComponents() {
        int targetAtomCount = this.targetSearchData.getAtomCount();
        this.components = ArrayTools.createArray(targetAtomCount, -1);

        // -2 marks a target atom whose mapAlgOnly column has no true entry; such atoms are never
        // labelled, so they also split the components around them.
        if (!this.isQuery) { // mark target atoms that no query atom can map to
            for (int t = 0; t < targetAtomCount; ++t) {
                boolean zeroCol = true;
                for (int q = 0; q < this.querySearchData.getAtomCount(); ++q) {
                    if (this.mapAlgOnly.getMap(q, t)) {
                        zeroCol = false;
                        break;
                    }
                }
                if (zeroCol) {
                    this.components[t] = -2;
                }
            }
        }

        int startingAtom = 0;
        int actualComponent = 0;
        // Components are numbered 0, 1, ... starting from the lowest unlabelled atom: atoms 0 and
        // 1 bonded, atom 2 isolated and atom 3 unmappable give [0, 0, 1, -2].
        while (startingAtom < targetAtomCount) {
            while (startingAtom < targetAtomCount) {
                if (this.components[startingAtom] != -1) {
                    ++startingAtom;
                } else {
                    break;
                }
            }
            if (startingAtom >= targetAtomCount) {
                break;
            } else {
                calculateComponentsSearch(startingAtom, actualComponent);
                ++actualComponent;
            }
        }
    }

    /**
     * Recursive flood fill that stops at any atom already labelled or marked -2; the recursion
     * depth grows with the size of the component.
     */
    private void calculateComponentsSearch(int atom, int actualComponent) {
        if (this.components[atom] != -1) {
            return;
        }
        this.components[atom] = actualComponent;
        for (int neighbor : this.targetSearchData.getNeighbors(atom)) {
            calculateComponentsSearch(neighbor, actualComponent);
        }
    }
}

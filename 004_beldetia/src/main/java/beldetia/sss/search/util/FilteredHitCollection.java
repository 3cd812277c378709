package beldetia.sss.search.util;

import beldetia.common.util.IntVector;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects elements while filtering their duplicates. It uses a raw representation of the collected elements to
 * determine duplicity.
 *
 * This class is not thread safe.
 */
public class FilteredHitCollection {

    private final boolean orderSensitive;

    /**
     * Keeps the insertion order of accepted hits; hitReprSet holds one representation per accepted
     * hit.
     */
    private final List<SearchHit> hits = new ArrayList<SearchHit>();

    /**
     * Duplicates are judged through IntVector equality and hash codes, as HashSet uses them.
     */
    private final Set<IntVector> hitReprSet = new HashSet<IntVector>();

    public FilteredHitCollection(boolean orderSensitive) {
        this.orderSensitive = orderSensitive;
    }

    public boolean contains(SearchHit hit) {
        IntVector hitRepr = getRawHitRepresentationForFiltering(hit);
        return hitReprSet.contains(hitRepr);
    }

    public boolean add(SearchHit hit) {
        IntVector hitRepr = getRawHitRepresentationForFiltering(hit);
        // The first hit with a given representation wins; later equal ones are rejected and add
        // returns false.
        if (hitReprSet.add(hitRepr)) {
            hits.add(hit);
            return true;
        }
        return false;
    }

    public void clear() {
        // Both collections are cleared together so hits and representations stay in step.
        hits.clear();
        hitReprSet.clear();
    }

    public List<SearchHit> getSearchHits() {
        // This is the backing list, so it reflects later add and clear calls.
        return hits;
    }

    /**
     * Order sensitive hits are represented by their extended single hit, otherwise by the sorted distinct
     * indexes of all group hits.
     */
    private IntVector getRawHitRepresentationForFiltering(SearchHit searchHit) {
        if (orderSensitive) {
            return new IntVector(SearchHitUtils.getExtendedSingleHit(searchHit));
        }

        // Flattens all groups so that order and grouping no longer matter, e.g. groups {3,1} and
        // {1,2} give [1,2,3].
        int[] concat = Ints.concat(searchHit.getGroupHit());
        if (concat.length > 0) {
            // Sorting puts equal indexes side by side, so comparing each one with its predecessor
            // is enough to drop repeats.
            Arrays.sort(concat);
            IntVector uniqueVector = new IntVector();
            uniqueVector.add(concat[0]);
            for (int i = 1; i < concat.length; i++) {
                if (concat[i] != concat[i - 1]) {
                    uniqueVector.add(concat[i]);
                }
            }
            return uniqueVector;
        }
        // With no indexes there is nothing to sort or deduplicate.
        return new IntVector(0);
    }
}

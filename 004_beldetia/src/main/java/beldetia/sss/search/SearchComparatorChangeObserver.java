package beldetia.sss.search;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Keeps a snapshot of the search options that decide which comparators are needed, and builds a
 * comparator list from that snapshot. hasChanged compares the live options with the snapshot and
 * copies the new values in when they differ. For that reason it should be called before
 * createComparatorList; until the first call the snapshot holds field defaults. The first call,
 * and any call while user comparators are present, reports a change.
 */
class SearchComparatorChangeObserver {

    private boolean isAdded = false;

    private int attachedDataMatch;

    private String attachedDataPrefixes;

    private int searchType;

    private boolean isMixSgroupMatching;

    private boolean isMarkushEnabled;

    private boolean isPolymerMatching;

    private boolean isCopolymerMatching;

    /**
     * The change is computed before isAdded is set, which makes the first call return true. The
     * snapshot is overwritten only when a change was seen.
     */
    public boolean hasChanged(MolSearchOptions searchOptions) {
        final boolean changed = haveSearchComparatorDataChanged(searchOptions);
        isAdded = true;
        if (changed) {
            attachedDataMatch = searchOptions.getAttachedDataMatch();
            attachedDataPrefixes = searchOptions.getAttachedDataPrefixes();
            searchType = searchOptions.getSearchType();
            isMixSgroupMatching = searchOptions.isMixSgroupMatching();
            isMarkushEnabled = searchOptions.isMarkushEnabled();
            isPolymerMatching = searchOptions.isPolymerMatching();
            isCopolymerMatching = searchOptions.isCopolymerMatching();
        }
        return changed;
    }

    private boolean haveSearchComparatorDataChanged(
                                                MolSearchOptions searchOptions) {
        if (!isAdded) {
            return true;
        }
        // Options that carry user comparators always count as changed, whatever the stored fields
        // say.
        if (searchOptions.hasUserComparators()) {
            return true;
        }
        if (searchOptions.getAttachedDataMatch() != attachedDataMatch) {
            return true;
        }
        // Objects.equal treats two null prefix strings as equal, and null versus non-null as
        // different.
        if (!Objects.equal(searchOptions.getAttachedDataPrefixes(),
                                                    attachedDataPrefixes)) {
            return true;
        }
        if (searchOptions.getSearchType() != searchType) {
            return true;
        }
        if (searchOptions.isMixSgroupMatching() != isMixSgroupMatching) {
            return true;
        }
        if (searchOptions.isMarkushEnabled() != isMarkushEnabled) {
            return true;
        }
        if (searchOptions.isPolymerMatching() != isPolymerMatching) {
            return true;
        }
        if (searchOptions.isCopolymerMatching() != isCopolymerMatching) {
            return true;
        }
        return false;
    }

    /**
     * Reads only the snapshot fields, not the live options. Example: a snapshot with
     * attachedDataMatch 0, searchType other than 5, mix Sgroup matching on and Markush off yields
     * a BracketComparator, plus the reacting center comparator if one is available.
     */
    public List<MolComparator> createComparatorList() {
        final List<MolComparator> comparators = Lists.newArrayList();
        if (this.attachedDataMatch != 0) {
            comparators.add(
                    new DataSgroupComparator(attachedDataMatch,
                            attachedDataPrefixes));
        }
        if (searchType == 5) {
            comparators.add(
                    new DataSgroupComparator(2,
                            "[DUP]"));
        }
        if (isMixSgroupMatching && !isMarkushEnabled) {
            final BracketComparator bComp =
                    new BracketComparator(isMixSgroupMatching, isPolymerMatching,
                                searchType, isCopolymerMatching,
                                attachedDataMatch, null);
            comparators.add(bComp);
        }
        // The portal may return null, and null is skipped rather than added.
        final MolComparator reactingCenterComparator =
                SearchPortal.getReactingCenterComparator();
        if (reactingCenterComparator != null) {
            comparators.add(reactingCenterComparator);
        }

        return comparators;
    }

}

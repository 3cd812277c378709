/*
 * Pairs a MarkushFeature with an integer value, built either from both directly or from one flat
 * int array, and counts two records as equal when both parts are equal.
 */
package beldetia.enumeration.supergraph;

import beldetia.sss.search.MarkushFeature;

public class ExpansionRecord {

    private MarkushFeature feature = null;
    private int value = -1;

    ExpansionRecord(MarkushFeature feature, int value) {
        this.feature = feature;
        this.value = value;
    }

    /**
     * Layout of info is the feature type first, then the feature's values, then the record value
     * last. For example, {3, 7, 8, 2} gives type 3, values {7, 8} and value 2. At least two
     * entries are needed, or the copied array's size becomes negative.
     */
    ExpansionRecord(int... info) {
        int featureType = info[0];
        int nval = info.length - 2;
        int[] arr = new int[nval];
        System.arraycopy(info, 1, arr, 0, nval);
        feature = new MarkushFeature(featureType, arr);
        value = info[info.length - 1];
    }

    public MarkushFeature getFeature() {
        return feature;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Only the printed value is shifted by one for feature types 6 and 4; the stored value and
        // getValue are unchanged.
        int presentValue = value;
        switch (feature.getType()) {
            case 6:
            case 4:
                presentValue += 1;
                break;

            default:
                break;
        }
        return feature.toString() + " " + presentValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExpansionRecord)) {
            return false;
        }
        ExpansionRecord rec = (ExpansionRecord) obj;
        return this.feature.equals(rec.feature) && this.value == rec.value;
    }

}

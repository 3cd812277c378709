/*
 * Decides whether a query atom's enhanced stereo group type may match a target atom's type. get
 * hands out one of three shared, stateless instances according to the stereo search type code.
 */
package beldetia.sss.search;

import beldetia.sss.search.stereo.EnhancedStereoGroup;

import java.util.Arrays;
import java.util.List;

abstract class EnhancedStereoMatchTable {
    /**
     * Store for EnhancedStereoMatchTable instances. See construct for more details.
     */
    private final static EnhancedStereoMatchTable TABLE_IGNORE = new EnhancedStereoMatchTable() {
        @Override
        public boolean isMatching(EnhancedStereoGroup.Type queryType, EnhancedStereoGroup.Type targetType) {
            return true;
        }
    };
    /**
     * Equal types match, and NONE on either side matches anything.
     */
    private final static EnhancedStereoMatchTable TABLE_EXACT = new EnhancedStereoMatchTable() {
        @Override
        public boolean isMatching(EnhancedStereoGroup.Type queryType, EnhancedStereoGroup.Type targetType) {
            return queryType == targetType
                    || targetType == EnhancedStereoGroup.Type.NONE
                    || queryType == EnhancedStereoGroup.Type.NONE;
        }
    };
    private final static EnhancedStereoMatchTable TABLE_DEFAULT = new EnhancedStereoMatchTable() {
        // Ranks the types: ABS 0, OR 1, AND 2, NONE 3.
        private final List<EnhancedStereoGroup.Type> ORDER = Arrays.asList(new EnhancedStereoGroup.Type[]{EnhancedStereoGroup.Type.ABS,
                EnhancedStereoGroup.Type.OR, EnhancedStereoGroup.Type.AND, EnhancedStereoGroup.Type.NONE});

        @Override
        public boolean isMatching(EnhancedStereoGroup.Type queryType, EnhancedStereoGroup.Type targetType) {
            // A query matches a target of equal or lower rank: query AND (2) accepts target OR (1)
            // or ABS (0), but query OR (1) rejects target AND (2); target NONE always matches.
            return ORDER.indexOf(queryType) >= ORDER.indexOf(targetType)
                    || targetType == EnhancedStereoGroup.Type.NONE;
        }
    };

    /**
     * Construct method to avoid unnecessary internal class instantiating. It
     * remembers the instance for reusing.
     * 
     * @param stereoSearchType 1 for ignore, 2 for exact, anything else for the default table
     */
    public static EnhancedStereoMatchTable get(int stereoSearchType) {
        switch (stereoSearchType) {
        case 1:
            return TABLE_IGNORE;
        case 2:
            return TABLE_EXACT;

        default:
            return TABLE_DEFAULT;
        }
    }

    public abstract boolean isMatching(EnhancedStereoGroup.Type queryType,
                     EnhancedStereoGroup.Type targetType);
}

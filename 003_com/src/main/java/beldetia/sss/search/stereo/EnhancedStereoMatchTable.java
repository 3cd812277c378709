/*
 * Decides whether a query's enhanced stereo group type may match a target's, using one of three
 * shared singleton rules chosen by the search type code.
 */
package beldetia.sss.search.stereo;

import beldetia.sss.search.stereo.EnhancedStereoGroup.Type;

import java.util.Arrays;
import java.util.List;

public abstract class EnhancedStereoMatchTable {

    
    private static final EnhancedStereoMatchTable TABLE_IGNORE = new EnhancedStereoMatchTable() {
        @Override
        public boolean isMatching(Type queryType, Type targetType) {
            return true;
        }
    };

    private static final EnhancedStereoMatchTable TABLE_EXACT = new EnhancedStereoMatchTable() {

        @Override
        public boolean isMatching(Type queryType, Type targetType) {
            // Types must be equal unless either side is NONE.
            return queryType == targetType || targetType == Type.NONE|| queryType == Type.NONE;
        }
    };
    

    private static final EnhancedStereoMatchTable TABLE_DEFAULT = new EnhancedStereoMatchTable() {
        private final List<Type> ORDER = Arrays.asList( Type.ABS, Type.OR, Type.AND, Type.NONE);
        
        @Override
        public boolean isMatching(Type queryType, Type targetType) {
            // A query matches any target at the same or an earlier ORDER position. For example,
            // query AND (index 2) matches target OR (index 1), but query OR does not match target
            // AND, and query NONE matches everything.
            return ORDER.indexOf(queryType) >= ORDER.indexOf(targetType) || targetType == Type.NONE;
        }        
    };
    
    
    public static EnhancedStereoMatchTable get(int stereoSearchType) {
        
        switch (stereoSearchType) {
        case 1: // ignore
            return TABLE_IGNORE;
        case 2: // exact
            return TABLE_EXACT;
        // Any code other than 1 or 2, including 0 and negative codes, uses the default ranking.
        default:
            return TABLE_DEFAULT;
        
        }
        
    }
    
    
    public abstract boolean isMatching(Type queryType, Type targetType);
}

/*
 * Shared parser that maps text back to a constant of any enum implementing HasOptionString.
 */
package beldetia.sss.search.options;

public class OptionUtil {
    
    /**
     * Scans the constants in declaration order and returns the first whose option string matches
     * str ignoring case; null or unmatched text throws.
     */
    public static <E extends Enum<E> & HasOptionString> E fromOptionString(final Class<E> clazz, final String str) {
        E[] vals = clazz.getEnumConstants();
        for (int i = 0; i < vals.length; i++) {
            if (vals[i].getOptionString().equalsIgnoreCase(str)) {
                return vals[i];
            }
        }
        throw new IllegalArgumentException("Illegal option string specified: " + str);      
    }
}

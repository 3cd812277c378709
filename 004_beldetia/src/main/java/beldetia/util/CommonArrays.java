/*
 * Holds both boolean values, true first, for iterating over them.
 */
package beldetia.util;

public class CommonArrays {
    public final static boolean BOOLEAN_VALUES[] = {true,false};
}

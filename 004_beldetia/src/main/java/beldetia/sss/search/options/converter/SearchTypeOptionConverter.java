/*
 * Converts integer search type codes 0 to 7 to and from short option strings, with extra input
 * aliases, so reading and then writing turns an alias into its main form.
 */
package beldetia.sss.search.options.converter;

public class SearchTypeOptionConverter implements ValueConverter<Integer> {

    @Override
    public String toString(Integer value) {
        // Codes map as 0 ns, 1 na, 2 s, 3 i, 4 f, 5 d, 6 u, 7 ff; any other code throws
        // UnknownValueException.
        if (value == 2) {
            return "s";
        } else if (value == 4) {
            return "f";
        } else if (value == 7) {
            return "ff";
        } else if (value == 6) {
            return "u";
        } else if (value == 5) {
            return "d";
        } else if (value == 3) {
            return "i";
        } else if (value == 1) {
            return "na";
        } else if (value == 0) {
            return "ns";
        }
        throw new UnknownValueException(value);
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        // Matching ignores case and the current value; for example, input E gives 4, and
        // toString(4) writes it back as f.
        if ("s".equalsIgnoreCase(stringForm)) {
            return 2;
        } else if ("d".equalsIgnoreCase(stringForm)) {
            return 5;
        } else if ("f".equalsIgnoreCase(stringForm)) {
            return 4;
        } else if ("ff".equalsIgnoreCase(stringForm)) {
            return 7;
        } else if ("u".equalsIgnoreCase(stringForm)) {
            return 6;
        } else if ("i".equalsIgnoreCase(stringForm)) {
            return 3;
        } else if ("na".equalsIgnoreCase(stringForm)) {
            return 1;
        } else if ("ns".equalsIgnoreCase(stringForm)) {
            return 0;
        // alternative forms accepted only on input
        } else if ("e".equalsIgnoreCase(stringForm)) {
            return 4;
        } else if ("ef".equalsIgnoreCase(stringForm)) {
            return 7;
        } else if ("p".equalsIgnoreCase(stringForm)) {
            return 5;
        }
        // Null or any unlisted string ends here.
        throw new UnknownValueException(stringForm);
    }

}

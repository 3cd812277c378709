package beldetia.sss.search.options.converter;

/**
 * Upper-case letters map to 0 through 3; input is case-insensitive.
 */
public class ImplicitHMatchingOptionConverter extends MappingConverter<Integer> {
    @Override
    protected void establishMapping() {
        map("D", 0);
        map("Y", 1);
        map("N", 2);
        map("I", 3);
    }
}

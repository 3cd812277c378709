/*
 * Maps d, e, i to 0, 1, 2; input ignores case.
 */
package beldetia.sss.search.options.converter;

public class IsotopeOptionConverter extends MappingConverter<Integer> {
    @Override
    protected void establishMapping() {
        map("d", 0);
        map("e", 1);
        map("i", 2);
    }
}

/*
 * Maps G, E, A to 2, 1, 0; input ignores case.
 */
package beldetia.sss.search.options.converter;

public class HCountMatchingOptionConverter extends MappingConverter<Integer> {
    @Override
    protected void establishMapping() {
        map("G", 2);
        map("E", 1);
        map("A", 0);
    }
}

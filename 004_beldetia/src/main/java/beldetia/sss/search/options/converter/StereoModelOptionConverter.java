/*
 * Maps l, c, g, d to 0, 1, 2, 3; input ignores case.
 */
package beldetia.sss.search.options.converter;

public class StereoModelOptionConverter extends MappingConverter<Integer> {
    @Override
    protected void establishMapping() {
        map("l", 0);
        map("c", 1);
        map("g", 2);
        map("d", 3);
    }
}

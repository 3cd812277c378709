/*
 * Maps s, i, e, d, a to 0, 1, 2, 3, 4; input ignores case.
 */
package beldetia.sss.search.options.converter;

public class StereoSearchTypeOptionConverter extends MappingConverter<Integer> {

    @Override
    protected void establishMapping() {
        map("i", 1);
        map("s", 0);
        map("e", 2);
        map("d", 3);
        map("a", 4);
    }
}

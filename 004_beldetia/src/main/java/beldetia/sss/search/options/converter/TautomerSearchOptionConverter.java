/*
 * Maps n, y, d, is to 0, 1, 2, 3; input ignores case.
 */
package beldetia.sss.search.options.converter;

public class TautomerSearchOptionConverter extends MappingConverter<Integer> {

    @Override
    protected void establishMapping() {
        map("d", 2);
        map("y", 1);
        map("n", 0);
        map("is", 3);
    }

}

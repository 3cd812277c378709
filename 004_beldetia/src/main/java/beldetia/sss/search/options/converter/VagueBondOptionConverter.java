/*
 * Maps n to 0, the digits 1 to 4 to themselves, and h to 5; input ignores case.
 */
package beldetia.sss.search.options.converter;

public class VagueBondOptionConverter extends MappingConverter<Integer> {

    @Override
    protected void establishMapping() {
        map("n", 0);
        map("h", 5);
        map("1", 1);
        map("2", 2);
        map("3", 3);
        map("4", 4);
    }
}

/*
 * Maps the option strings i, g, e to 0, 1, 2; input lookup ignores case.
 */
package beldetia.sss.search.options.converter;

public class AttachedDataMatchOptionConverter extends MappingConverter<Integer> {
    @Override
    protected void establishMapping() {
        map("i", 0);
        map("g", 1);
        map("e", 2);
    }
}

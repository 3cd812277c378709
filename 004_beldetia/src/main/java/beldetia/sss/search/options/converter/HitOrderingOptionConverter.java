/*
 * Maps n and g to 0 and 1; input ignores case.
 */
package beldetia.sss.search.options.converter;

public class HitOrderingOptionConverter extends MappingConverter<Integer> {
    @Override
    protected void establishMapping() {
        map("n", 0);
        map("g", 1);
    }
}

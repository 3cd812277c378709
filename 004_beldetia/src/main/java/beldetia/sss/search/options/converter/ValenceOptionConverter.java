/*
 * Maps d to true and i to false, ignoring case.
 */
package beldetia.sss.search.options.converter;

public class ValenceOptionConverter extends MappingConverter<Boolean> {
    @Override
    protected void establishMapping() {
        map("d", true);
        map("i", false);
    }
}

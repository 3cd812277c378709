/*
 * Maps d to true and i to false, ignoring case.
 */
package beldetia.sss.search.options.converter;

public class PolymerConverter extends MappingConverter<Boolean> {

    @Override
    protected void establishMapping() {
        map("d", true);
        map("i", false);
    }

}

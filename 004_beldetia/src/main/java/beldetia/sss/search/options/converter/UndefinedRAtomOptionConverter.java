/*
 * Maps a, u, g, gh, ghe to 0 through 4; input ignores case.
 */
package beldetia.sss.search.options.converter;

public class UndefinedRAtomOptionConverter extends MappingConverter<Integer> {

    @Override
    protected void establishMapping() {
        map("a", 0);
        map("u", 1);
        map("g", 2);
        map("gh", 3);
        map("ghe", 4);
    }
}

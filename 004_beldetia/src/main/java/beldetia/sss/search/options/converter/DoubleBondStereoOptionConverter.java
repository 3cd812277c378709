/*
 * Maps M, N, A to 1, 2, 0; input ignores case.
 */
package beldetia.sss.search.options.converter;

public class DoubleBondStereoOptionConverter extends MappingConverter<Integer> {
    @Override
    protected void establishMapping() {
        map("M", 1);
        map("N", 2);
        map("A", 0);
    }
}

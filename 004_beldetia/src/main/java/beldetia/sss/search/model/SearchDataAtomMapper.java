/*
 * Converts atom indexes between inner and rearranged numbering, singly or as whole arrays.
 */
package beldetia.sss.search.model;

public interface SearchDataAtomMapper {

    int getInnerToRearrangedMap(int index);
    int getRearrangedToInnerMap(int index);
    int getInnerToRearrangedMapperSize();
    int[] getFullInnerToRearrangedMapper();
    int[] getFullRearrangedToInnerMap();

}

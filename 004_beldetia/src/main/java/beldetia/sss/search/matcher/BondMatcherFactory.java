/*
 * Creates a bond matcher bound to one query and target structure pair.
 */
package beldetia.sss.search.matcher;

public interface BondMatcherFactory {

    BondMatcher create(StructureCarrier query, StructureCarrier target);

}

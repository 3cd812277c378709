/*
 * Exposes a region's logical flag, electron count, valence checker and expansion constraint.
 */
package beldetia.sss.search.matcher.regionalized;

public interface IRegion {

  boolean isLogical();

  int getElectronCount();

  ValenceChecker getValenceChecker();

  ExpansionConstraint expansionConstraint();

}

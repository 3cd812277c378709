package beldetia.markush.graph;

/**
 * This interface represents the parameters on which the expansion graph and the expansion counters depend.
 *
 */
public interface ExpansionGraphParameters {

}

/*
 * Supplies an empty ExpansionGraphParameters implementation, used by ExpansionGraph's no-argument
 * constructor.
 */
package beldetia.markush.graph;

public class DefaultParameters implements ExpansionGraphParameters {

}

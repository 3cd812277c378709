// Stand-in for the outside toolkit (not this project's code): the valence check settings a molecule carries
// (the callers only hand them from one molecule to another).
package beldetia.core.calculations.valencecheck;

public class ValenceCheckOptions {
}

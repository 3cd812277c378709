// Stand-in for the outside toolkit (not this project's code): a bond with a SMARTS query string.
package beldetia.struc;

public class QueryBond extends MolBond {
    public QueryBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2, flags);
    }
}

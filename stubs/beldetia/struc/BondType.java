// Stand-in for the outside toolkit (not this project's code): bond types; values() index equals the int bond type.
package beldetia.struc;

public enum BondType {
    ANY, SINGLE, DOUBLE, TRIPLE, AROMATIC, SINGLE_OR_DOUBLE, SINGLE_OR_AROMATIC, DOUBLE_OR_AROMATIC,
    CONJUGATED, COORDINATE, HYDROGEN;

    public static BondType of(int type) {
        return type >= 0 && type < values().length ? values()[type] : ANY;
    }

    public boolean isQueryBond() {
        return this == ANY || this == SINGLE_OR_DOUBLE || this == SINGLE_OR_AROMATIC
                || this == DOUBLE_OR_AROMATIC || this == CONJUGATED;
    }

    public boolean isNonAromaticCovalentBond() {
        return this == SINGLE || this == DOUBLE || this == TRIPLE;
    }
}

package com.beldetia.util.search;

/**
 * A basic special query atom in the query language of molecule and reaction
 * structures. Special query atoms represent multiple atom types, e.g. they can
 * represent any atom except hydrogen.
 *
 */
public abstract class GenericQueryAtom {
    /**
     * The handler registers atoms under this symbol and upper-cases queries before lookup, so a
     * symbol containing lowercase letters is never found.
     */
    private final String symbol;

    /**
     * Package-private, so subclasses can only be declared in this package.
     */
    GenericQueryAtom(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Returns whether the query atom represents an atomic number (periodic system index)
     * or not.
     *
     * @param atomType an atomic number in the range {@code 1..118}.
     * @return whether the query atom represents the given atom type.
     */
    public abstract boolean isRepresentedAtomType(int atomType);

    /**
     * Returns the symbol associated with this query atom as a string.
     *
     * @return a string containing this query atom's representative easy-to-read symbol.
     */
    public final String getSymbol() {
        return symbol;
    }
}

package com.beldetia.search.util;

/**
 * Represents {@code A}, {@code Q}, {@code X}, {@code AH}, {@code QH},
 * {@code XH}, {@code M}, and {@code MH} atoms in MarvinSketch.
 * Generic atoms of interest have symbols of the form {@code X}
 * and {@code Gi}, i from [1, 18]
 */
public abstract class GenericQueryAtom {

    private final String symbol;

    /**
     * Package-private, so concrete generic atoms are defined within this package. The symbol is
     * stored as given, and GenericQueryAtomHandler maps symbols to instances.
     */
    GenericQueryAtom(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Tells whether the generic atom represents the specified element.
     *
     * @param atomicNumber element to tell whether is a component of the generic atom type
     * @return true if the generic atom represents the specified element
     */
    public abstract boolean isRepresentedAtomType(int atomicNumber);

    /**
     * @return symbol of the generic atom
     */
    public final String getSymbol() {
        return symbol;
    }

}

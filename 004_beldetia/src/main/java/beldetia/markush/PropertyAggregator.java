package beldetia.markush;

/**
 * A method object that holds the property assembly (and/or) logic of the additive properties
 * of a Markush molecule.
 */
public interface PropertyAggregator<T> {

    /**
     * Assembles two values of properties for two molecules. (Implements the 'AND' logical
     * relation.)
     *
     * @param val1
     * @param val2
     * @return the result of the assembly
     */
    public T and(T val1, T val2);

    /**
     * Assembles two values of properties for two molecules. (Implements the 'OR' logical relation.)
     *
     * @param val1
     * @param val2
     * @return the result of the assembly
     */
    public T or(T val1, T val2);

}

package beldetia.sss.search.options.implication;

/**
 * Represents an implication of a search option.
 *
 */
public interface OptionImplication<T> {

    /**
     * Carries out the appropriate option changes.
     *
     * @param options Options to set
     */
    void apply(T options);
}

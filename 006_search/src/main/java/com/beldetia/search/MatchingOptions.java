package com.beldetia.search;

import com.google.common.annotations.Beta;

/**
 * Base class for storing matching options used in structure search methods.
 */
public abstract class MatchingOptions {

    /**
     * Subclasses implement the setters and build(). Each setter returns a Builder so calls can be
     * chained.
     */
    public abstract static class Builder {
        /**
         * By default only atom and bond types are compared. A null factory means no custom
         * matching is done.
         */
        protected boolean atomTypeMatching = true;
        protected boolean bondTypeMatching = true;
        protected boolean chargeMatching = false;
        protected boolean isotopeMatching = false;
        protected boolean radicalMatching = false;
        protected boolean atomMapMatching = false;
        protected boolean exactQueryAtomMatching = false;
        protected boolean exactQueryBondMatching = false;
        protected CustomMatcherFactory customMatcherFactory = null;
        protected boolean orderSensitive = false;

        public Builder() {
        }

        /**
         * Copies every option field. A new field must be added here, in the default initialisers
         * and in the MatchingOptions constructor, or copies will lose it.
         */
        public Builder(MatchingOptions opts) {
            this.atomTypeMatching = opts.atomTypeMatching;
            this.bondTypeMatching = opts.bondTypeMatching;
            this.chargeMatching = opts.chargeMatching;
            this.isotopeMatching = opts.isotopeMatching;
            this.radicalMatching = opts.radicalMatching;
            this.atomMapMatching = opts.atomMapMatching;
            this.exactQueryAtomMatching = opts.exactQueryAtomMatching;
            this.exactQueryBondMatching = opts.exactQueryBondMatching;
            // The factory reference is shared with the source options, not duplicated.
            this.customMatcherFactory = opts.customMatcherFactory;
            this.orderSensitive = opts.orderSensitive;
        }

        public abstract Builder atomTypeMatching(boolean enabled);

        public abstract Builder bondTypeMatching(boolean enabled);

        public abstract Builder chargeMatching(boolean enabled);

        public abstract Builder isotopeMatching(boolean enabled);

        public abstract Builder radicalMatching(boolean enabled);

        public abstract Builder atomMapMatching(boolean enabled);

        public abstract Builder exactQueryAtomMatching(boolean enabled);

        public abstract Builder exactQueryBondMatching(boolean enabled);

        /**
         * <p>
         * If such an option is specified then an instance of {@link CustomMatcher} will be created for the search. Each call to
         * {@link CustomMatcherFactory#create(beldetia.struc.Molecule, beldetia.struc.Molecule)} is expected to return a new instance of the {@link CustomMatcher}
         * </p>
         * <p>
         * More information about the {@link #customMatcherFactory} could be read at the factory documentation.
         * </p>
         *
         * @param factory the factory which will be used to produce new {@link CustomMatcher} instances.
         * @return this, after setting the corresponding custom option
         * @throws NullPointerException if the {@code factory} parameter is {@code null}
         *
         * @see CustomMatcherFactory
         * @see CustomMatcher
         */
        @Beta
        public abstract Builder customMatching(CustomMatcherFactory factory);

        public abstract Builder orderSensitive(boolean enabled);

        public abstract MatchingOptions build();
    }

    private final boolean atomTypeMatching;
    private final boolean bondTypeMatching;
    private final boolean chargeMatching;
    private final boolean isotopeMatching;
    private final boolean radicalMatching;
    private final boolean atomMapMatching;
    private final boolean exactQueryAtomMatching;
    private final boolean exactQueryBondMatching;
    private final boolean orderSensitive;
    private final CustomMatcherFactory customMatcherFactory;

    /**
     * Takes a snapshot of the builder. Because all fields are final, later builder calls do not
     * affect options that were already built.
     */
    protected MatchingOptions(final Builder builder) {
        this.atomTypeMatching = builder.atomTypeMatching;
        this.bondTypeMatching = builder.bondTypeMatching;
        this.chargeMatching = builder.chargeMatching;
        this.isotopeMatching = builder.isotopeMatching;
        this.radicalMatching = builder.radicalMatching;
        this.atomMapMatching = builder.atomMapMatching;
        this.exactQueryAtomMatching = builder.exactQueryAtomMatching;
        this.exactQueryBondMatching = builder.exactQueryBondMatching;
        this.customMatcherFactory = builder.customMatcherFactory;
        this.orderSensitive = builder.orderSensitive;
    }

    /**
     * Returns whether atom types are compared during search performs, i.e. if an aromatic carbon of the query structure could be mapped to an aliphatic
     * carbon of the target structure or not.
     *
     * @return atom type matching
     */
    public boolean isAtomTypeMatching() {
        return atomTypeMatching;
    }

    /**
     * Returns whether bond types are compared during search performs, i.e. if a single bond of the query structure could be mapped to a double bond of the
     * target structure or not.
     *
     * @return bond type matching
     */
    public boolean isBondTypeMatching() {
        return bondTypeMatching;
    }

    /**
     * Returns whether atomic charges are compared during search performs.
     *
     * @return charge matching
     */
    public boolean isChargeMatching() {
        return chargeMatching;
    }

    /**
     * Returns whether isotopes are compared during search performs.
     *
     * @return isotope matching
     */
    public boolean isIsotopeMatching() {
        return isotopeMatching;
    }

    /**
     * Returns whether radicals are compared during search performs.
     *
     * @return radical matching
     */
    public boolean isRadicalMatching() {
        return radicalMatching;
    }

    /**
     * Returns whether atom mappings are compared during search performs.
     *
     * @return atom map matching
     */
    public boolean isAtomMapMatching() {
        return atomMapMatching;
    }

    /**
     * Returns whether atom types of the query molecule are interpreted as exact atom types.
     *
     * @return exact query atom matching
     */
    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    /**
     * Returns whether bond types of the query molecule are interpreted as exact bond types.
     *
     * @return exact query bond matching
     */
    public boolean isExactQueryBondMatching() {
        return exactQueryBondMatching;
    }

    /**
     * <p>
     * Returns the extra custom match criteria which was specified in the {@link Builder} or {@code null} if not. This can be then used in a search or a
     * comparison, as specified in subclasses.
     * </p>
     *
     * @return the specified {@link CustomMatcherFactory} or {@code null} if it was not defined
     *
     * @see CustomMatcherFactory
     * @see CustomMatcher
     */
    @Beta
    public CustomMatcherFactory getCustomMatching() {
        // Returns null when no factory was set. Matcher then skips custom matching entirely.
        return this.customMatcherFactory;
    }

    /**
     * Returns whether atom- and bond matches are ordered during the search.
     *
     * @return if atom- and bond matches are iterated in a well defined order or not
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitive;
    }

}

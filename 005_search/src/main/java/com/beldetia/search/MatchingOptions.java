package com.beldetia.search;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Matcher-independent options for comparing atoms and bonds of query and target molecules.
 */

@PublicAPI
public abstract class MatchingOptions {

    /**
     * Defaults: atom and bond type matching are on, the other checks are off, and there is no
     * custom matcher. Subclasses expose these through their abstract setters, and build() must
     * pass the builder to the MatchingOptions constructor so the values reach the immutable
     * fields.
     */
    public abstract static class Builder {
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
         * Copies every field of an existing options object, so a caller can change one setting and
         * keep the rest. A field added to the options must also be added here and to the protected
         * constructor, or copies will silently fall back to the builder default.
         */
        public Builder(MatchingOptions opts) {
            atomTypeMatching = opts.atomTypeMatching;
            bondTypeMatching = opts.bondTypeMatching;
            chargeMatching = opts.chargeMatching;
            isotopeMatching = opts.isotopeMatching;
            radicalMatching = opts.radicalMatching;
            atomMapMatching = opts.atomMapMatching;
            exactQueryAtomMatching = opts.exactQueryAtomMatching;
            exactQueryBondMatching = opts.exactQueryBondMatching;
            customMatcherFactory = opts.customMatcherFactory;
            orderSensitive = opts.orderSensitive;
        }

        /**
         * Atom type matching enables atom type comparison and compatible atom lists between query
         * and target molecules.
         *
         * @param value if {@code true}, atom goes through atom type matching.
         * @return itself.
         */
        public abstract Builder atomTypeMatching(boolean value);

        /**
         * Enables bond type matching. If it is disabled, bond types are not compared.
         *
         * @param value if {@code true}, bond goes through bond type matching.
         * @return itself.
         */
        public abstract Builder bondTypeMatching(boolean value);

        /**
         * Set to {@code true} to compare atom charges. Default setting is {@code false}, thus
         * formally different charges can be compatible.
         *
         * @param value if {@code true}, molecules has matching charges.
         * @return itself.
         */
        public abstract Builder chargeMatching(boolean value);

        /**
         * Sets the isotope matching enabled or disabled.
         *
         * @param value if {@code true}, mass numbers of the atoms are compared.
         * @return itself.
         */
        public abstract Builder isotopeMatching(boolean value);

        /**
         * Sets the radical matching enabled or disabled.
         *
         * @param value if {@code true}, atom goes through radical value matching.
         * @return itself.
         */
        public abstract Builder radicalMatching(boolean value);

        /**
         * Sets the atom map matching enabled or disabled.
         *
         * @param value if {@code true}, atom map numbers of query and target atoms are compared.
         * @return itself.
         */
        public abstract Builder atomMapMatching(boolean value);

        /**
         * Enables or disables exact query atom handling. With exact handling, query atoms only
         * match atoms of the same type with the same query data.
         *
         * @param value if {@code true}, exact query atom matching is enabled.
         * @return itself.
         */
        public abstract Builder exactQueryAtomMatching(boolean value);

        /**
         * Enables or disables exact query bond handling.
         *
         * @param value if {@code true}, exact query bond matching is enabled.
         * @return itself.
         * @see #exactQueryAtomMatching(boolean) for further details.
         */

        public abstract Builder exactQueryBondMatching(boolean value);

        /**
         * Sets the custom matching applied on the top of the built-in criteria.
         *
         * @param matcher custom SSS matching switch or null.
         * @return itself.
         */
        public abstract Builder customMatching(CustomMatcherFactory matcher);

        /**
         * Sets order sensitive search enabled or disabled.
         *
         * @param status if {@code true}, order sensitive search will be enabled.
         * @return itself.
         */
        public abstract Builder orderSensitive(boolean status);

        /**
         * Creates a new object by the builder settings.
         *
         * @return a new object.
         */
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
     * Snapshots the builder state into final fields. Later changes to the builder do not affect an
     * options object that is already built. The factory reference itself is shared and not copied.
     */
    protected MatchingOptions(Builder builder) {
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

    public boolean isAtomTypeMatching() {
        return atomTypeMatching;
    }

    public boolean isBondTypeMatching() {
        return bondTypeMatching;
    }

    public boolean isChargeMatching() {
        return chargeMatching;
    }

    public boolean isIsotopeMatching() {
        return isotopeMatching;
    }

    public boolean isRadicalMatching() {
        return radicalMatching;
    }

    public boolean isAtomMapMatching() {
        return atomMapMatching;
    }

    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    public boolean isExactQueryBondMatching() {
        return exactQueryBondMatching;
    }

    /**
     * May be null, meaning no custom matching. Matcher checks for null before calling create().
     */
    public CustomMatcherFactory getCustomMatching() {
        return customMatcherFactory;
    }

    /**
     * Whether order sensitive search is enabled or not.
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitive;
    }
}

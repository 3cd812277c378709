/*
 * Holds an immutable set of switches for substructure matching, which can be created only through
 * the nested Builder. The builder starts from fixed defaults, or copies an existing options
 * object. Each of its setters changes one value and returns the builder for chaining. build copies
 * the current values into a new options object, whose getters return them unchanged. getDefault
 * returns a shared instance built with no setter calls.
 */
package com.beldetia.search.sss;

import com.beldetia.search.CustomMatcherFactory;

public final class SubstructureSearchOptions {


    /**
     * The builder is mutable and not tied to any built object, so later setter calls affect only
     * the options built after them.
     */
    public static final class Builder {

        /**
         * Defaults: atom and bond type matching, implicit-H matching and query property matching
         * are on. Atom map matching, exact query atom and bond matching, and order sensitivity are
         * off.
         */
        private boolean atomTypeMatching = true;
        private boolean bondTypeMatching = true;
        /**
         * Charge, isotope and radical matching each default to SPECIFIC.
         */
        private MatchingOption chargeMatching = MatchingOption.SPECIFIC;
        private MatchingOption isotopeMatching = MatchingOption.SPECIFIC;
        private MatchingOption radicalMatching = MatchingOption.SPECIFIC;
        private boolean atomMapMatching = false;
        private boolean exactQueryAtomMatching = false;
        private boolean exactQueryBondMatching = false;
        private boolean implicitHMatching = true;
        private boolean queryPropertyMatching = true;
        private boolean orderSensitive = false;
        /**
         * Null means no custom matching.
         */
        private CustomMatcherFactory customMatcherFactory = null;

        public Builder() {
        }

        /**
         * Copies every field, so a variant of existing options can be built by changing only some
         * values. The custom matcher factory reference is shared, not duplicated.
         */
        public Builder(SubstructureSearchOptions opts) {
            this.atomTypeMatching = opts.atomTypeMatching;
            this.bondTypeMatching = opts.bondTypeMatching;
            this.chargeMatching = opts.chargeMatching;
            this.isotopeMatching = opts.isotopeMatching;
            this.radicalMatching = opts.radicalMatching;
            this.atomMapMatching = opts.atomMapMatching;
            this.exactQueryAtomMatching = opts.exactQueryAtomMatching;
            this.exactQueryBondMatching = opts.exactQueryBondMatching;
            this.implicitHMatching = opts.implicitHMatching;
            this.queryPropertyMatching = opts.queryPropertyMatching;
            this.orderSensitive = opts.orderSensitive;
            this.customMatcherFactory = opts.customMatcherFactory;
        }

        public Builder atomTypeMatching(boolean value) {
            atomTypeMatching = value;
            return this;
        }

        public Builder bondTypeMatching(boolean value) {
            bondTypeMatching = value;
            return this;
        }

        public Builder chargeMatching(MatchingOption value) {
            chargeMatching = value;
            return this;
        }

        public Builder isotopeMatching(MatchingOption value) {
            isotopeMatching = value;
            return this;
        }

        public Builder radicalMatching(MatchingOption value) {
            radicalMatching = value;
            return this;
        }

        public Builder atomMapMatching(boolean value) {
            atomMapMatching = value;
            return this;
        }

        public Builder exactQueryAtomMatching(boolean value) {
            exactQueryAtomMatching = value;
            return this;
        }

        public Builder exactQueryBondMatching(boolean value) {
            exactQueryBondMatching = value;
            return this;
        }

        public Builder customMatching(CustomMatcherFactory matcherFactory) {
            customMatcherFactory = matcherFactory;
            return this;
        }

        public Builder implicitHMatchingEnabled(boolean value) {
            implicitHMatching = value;
            return this;
        }

        public Builder queryPropertyMatching(boolean value) {
            queryPropertyMatching = value;
            return this;
        }

        public Builder orderSensitive(boolean value) {
            orderSensitive = value;
            return this;
        }

        /**
         * Each call returns a new object, and the builder stays usable afterwards.
         */
        public SubstructureSearchOptions build() {
            return new SubstructureSearchOptions(this);
        }
        
    }


    /**
     * Built once when the class is initialised, and returned by every getDefault call.
     */
    private static final SubstructureSearchOptions DEFAULT = new Builder().build();


    /**
     * All fields are final and set once in the constructor, so an options object never changes
     * after build.
     */
    private final boolean atomTypeMatching;
    private final boolean bondTypeMatching;
    private final MatchingOption chargeMatching;
    private final MatchingOption isotopeMatching;
    private final MatchingOption radicalMatching;
    private final boolean atomMapMatching;
    private final boolean exactQueryAtomMatching;
    private final boolean exactQueryBondMatching;
    private final boolean implicitHMatching;
    private final boolean queryPropertyMatching;
    private final boolean orderSensitive;
    private final CustomMatcherFactory customMatcherFactory;


    public static SubstructureSearchOptions getDefault() {
        return DEFAULT;
    }

    /**
     * Private, so build is the only way to create an instance. It reads the builder's fields
     * directly.
     */
    private SubstructureSearchOptions(Builder builder) {
        this.atomTypeMatching = builder.atomTypeMatching;
        this.bondTypeMatching = builder.bondTypeMatching;
        this.chargeMatching = builder.chargeMatching;
        this.isotopeMatching = builder.isotopeMatching;
        this.radicalMatching = builder.radicalMatching;
        this.atomMapMatching = builder.atomMapMatching;
        this.exactQueryAtomMatching = builder.exactQueryAtomMatching;
        this.exactQueryBondMatching = builder.exactQueryBondMatching;
        this.customMatcherFactory = builder.customMatcherFactory;
        this.implicitHMatching = builder.implicitHMatching;
        this.queryPropertyMatching = builder.queryPropertyMatching;
        this.orderSensitive = builder.orderSensitive;
    }

    public boolean isAtomTypeMatching() {
        return atomTypeMatching;
    }

    public boolean isBondTypeMatching() {
        return bondTypeMatching;
    }

    public MatchingOption getChargeMatching() {
        return chargeMatching;
    }

    public MatchingOption getIsotopeMatching() {
        return isotopeMatching;
    }

    public MatchingOption getRadicalMatching() {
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
     * Returns null when no factory was set on the builder.
     */
    public CustomMatcherFactory getCustomMatching() {
        return customMatcherFactory;
    }

    /**
     * Set through implicitHMatchingEnabled on the builder.
     */
    public boolean isImplicitHMatchingEnabled() {
        return implicitHMatching;
    }

    public boolean isQueryPropertyMatching() {
        return queryPropertyMatching;
    }

    /**
     * Set through orderSensitive on the builder; false unless changed.
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitive;
    }

}

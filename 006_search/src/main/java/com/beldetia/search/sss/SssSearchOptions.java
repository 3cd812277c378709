package com.beldetia.search.sss;

import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.MatchingOptions;
import com.google.common.annotations.Beta;

/**
 * Options to customize substructure searches.
 *
 * @see SubstructureSearch
 */
public final class SssSearchOptions extends MatchingOptions {

    /**
     * Builder for {@link SssSearchOptions} class instances.
     */
    public static final class Builder extends MatchingOptions.Builder {

        /**
         * Defaults: implicit H matching and query property matching on, atom property matching
         * off. getDefault is built from these values.
         */
        private boolean implicitHMatching = true;
        private boolean queryPropertyMatching = true;
        private boolean atomPropertyMatching = false;

        /**
         * Constructs a builder instance with default settings. The builder
         * will create an {@link SssSearchOptions} instance equivalent to
         * {@link SssSearchOptions#getDefault}.
         */
        public Builder() {
        }

        /**
         * Constructs a builder instance with the settings of the passed
         * {@link SssSearchOptions} instance. The builder will create an
         * equivalent {@link SssSearchOptions} instance.
         */
        public Builder(SssSearchOptions opts) {
            // The super constructor takes the inherited settings. The fields added by this class
            // must be copied here, and any new field must be added both here and to the private
            // constructor.
            super(opts);

            queryPropertyMatching = opts.queryPropertyMatching;
            implicitHMatching = opts.implicitHMatching;
            atomPropertyMatching = opts.atomPropertyMatching;
        }

        /**
         * These overrides only narrow the return type to this Builder, so chained calls can still
         * reach the methods added below. Each must keep returning this.
         */
        @Override
        public Builder atomTypeMatching(boolean value) {
            atomTypeMatching = value;
            return this;
        }

        @Override
        public Builder bondTypeMatching(boolean value) {
            bondTypeMatching = value;
            return this;
        }

        @Override
        public Builder chargeMatching(boolean value) {
            chargeMatching = value;
            return this;
        }

        @Override
        public Builder isotopeMatching(boolean value) {
            isotopeMatching = value;
            return this;
        }

        @Override
        public Builder radicalMatching(boolean value) {
            radicalMatching = value;
            return this;
        }

        @Override
        public Builder atomMapMatching(boolean value) {
            atomMapMatching = value;
            return this;
        }

        @Override
        public Builder exactQueryAtomMatching(boolean value) {
            exactQueryAtomMatching = value;
            return this;
        }

        @Override
        public Builder exactQueryBondMatching(boolean value) {
            exactQueryBondMatching = value;
            return this;
        }

        @Override
        @Beta
        public Builder customMatching(CustomMatcherFactory matcherFactory) {
            customMatcherFactory = matcherFactory;
            return this;
        }

        @Override
        public Builder orderSensitive(boolean value) {
            orderSensitive = value;
            return this;
        }

        /**
         * Sets implicit hydrogen matching option.
         *
         * <p>If {@code true}, implicit hydrogen matching is enabled. Otherwise
         * it's disabled. Default is {@code true}.
         */
        public Builder implicitHMatchingEnabled(boolean value) {
            // Takes effect only together with atom type matching; SearchQueryData ignores it
            // otherwise.
            implicitHMatching = value;
            return this;
        }

        /**
         * Sets query property matching option that determines whether query
         * properties must match or not.
         *
         * <p>If {@code true}, matching query properties are required for a
         * match; i.e. if property specified on the query side, it must match
         * with the property specified on the target side.
         *
         * <p>If {@code false}, these rules are not applicable.
         *
         * <p>Default is {@code true}.
         */
        public Builder queryPropertyMatching(boolean value) {
            queryPropertyMatching = value;
            return this;
        }

        /**
         * Sets atom property matching option that determines whether atom
         * properties must match or not.
         *
         * <p>If {@code true}, matching atom properties are required for a match.
         *
         * <p>Default is {@code false}.
         */
        public Builder atomPropertyMatching(boolean value) {
            atomPropertyMatching = value;
            return this;
        }

        /**
         * Builds an {@link SssSearchOptions} instance with the current settings.
         */
        @Override
        public SssSearchOptions build() {
            return new SssSearchOptions(this);
        }
    }

    /**
     * Built once and returned by every getDefault call, including the one in the no-argument
     * SubstructureSearch constructor.
     */
    private static final SssSearchOptions DEFAULT =
        new SssSearchOptions.Builder().build();
    private final boolean implicitHMatching;
    private final boolean queryPropertyMatching;
    private final boolean atomPropertyMatching;

    /**
     * Returns search options instance with default settings.
     */
    public static SssSearchOptions getDefault() {
        return DEFAULT;
    }

    /**
     * Only reachable through Builder.build.
     */
    private SssSearchOptions(Builder builder) {
        super(builder);

        implicitHMatching = builder.implicitHMatching;
        queryPropertyMatching = builder.queryPropertyMatching;
        atomPropertyMatching = builder.atomPropertyMatching;
    }

    /**
     * Returns implicit hydrogen matching option.
     * @see Builder#implicitHMatchingEnabled
     */
    public boolean isImplicitHMatchingEnabled() {
        return implicitHMatching;
    }

    /**
     * Returns true if query properties are involved in the matching.
     * @see Builder#queryPropertyMatching
     */
    public boolean isQueryPropertyMatching() {
        return queryPropertyMatching;
    }

    /**
     * Returns true if atom properties are involved in the matching.
     * @see Builder#atomPropertyMatching
     */
    public boolean isAtomPropertyMatching() {
        return atomPropertyMatching;
    }

}

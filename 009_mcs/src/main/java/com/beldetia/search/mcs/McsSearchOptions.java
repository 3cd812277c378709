/*
 * Holds the immutable option set for an MCS search: a nested Builder gathers the inherited
 * matching flags plus four MCS-specific settings, and build() hands itself to a private
 * constructor that copies them into final fields. A Builder can start empty, with defaults, or
 * from an existing options object to derive a changed copy. getDefault() returns one shared
 * instance built from an empty Builder.
 */
package com.beldetia.search.mcs;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.MatchingOptions;

/**
 * MCS search options.
 */
@PublicAPI
public final class McsSearchOptions extends MatchingOptions {

    /**
     * Default for maxConsideredRingSize in a new empty Builder.
     */
    public static final int DEFAULT_MAX_CONSIDERED_RING_SIZE = 8;

    public static final class Builder extends MatchingOptions.Builder {
        private RingHandlingMode ringHandlingMode;
        private int maxConsideredRingSize;
        private boolean connectedMode;
        private int minFragmentSize;

        /**
         * Fresh defaults: rings ignored, ring size 8, connected mode off, minimum fragment size 1;
         * inherited fields get whatever the parent's no-argument constructor sets.
         */
        public Builder() {
            ringHandlingMode = RingHandlingMode.IGNORE;
            maxConsideredRingSize = DEFAULT_MAX_CONSIDERED_RING_SIZE;
            connectedMode = false;
            minFragmentSize = 1;
        }

        /**
         * Copy constructor: super(opts) copies the inherited matching fields and the four lines
         * below copy the MCS ones, so opts can be tweaked without touching the original.
         */
        public Builder(McsSearchOptions opts) {
            super(opts);
            ringHandlingMode = opts.ringHandlingMode;
            maxConsideredRingSize = opts.maxConsideredRingSize;
            connectedMode = opts.connectedMode;
            minFragmentSize = opts.minFragmentSize;
        }

        /**
         * The inherited setters are overridden only to return this Builder type, so a chain like
         * atomTypeMatching(true).ringHandlingMode(...) still compiles after an inherited setter is
         * called.
         */
        @Override
        public Builder atomTypeMatching(boolean value) {
            this.atomTypeMatching = value;
            return this;
        }

        @Override
        public Builder bondTypeMatching(boolean value) {
            this.bondTypeMatching = value;
            return this;
        }

        @Override
        public Builder chargeMatching(boolean value) {
            this.chargeMatching = value;
            return this;
        }

        @Override
        public Builder isotopeMatching(boolean value) {
            this.isotopeMatching = value;
            return this;
        }

        @Override
        public Builder radicalMatching(boolean value) {
            this.radicalMatching = value;
            return this;
        }

        @Override
        public Builder atomMapMatching(boolean value) {
            this.atomMapMatching = value;
            return this;
        }

        @Override
        public Builder exactQueryAtomMatching(boolean value) {
            this.exactQueryAtomMatching = value;
            return this;
        }

        @Override
        public Builder exactQueryBondMatching(boolean value) {
            this.exactQueryBondMatching = value;
            return this;
        }

        public Builder ringHandlingMode(RingHandlingMode value) {
            this.ringHandlingMode = value;
            return this;
        }

        public Builder maxConsideredRingSize(int value) {
            this.maxConsideredRingSize = value;
            return this;
        }

        public Builder connectedMode(boolean connected) {
            this.connectedMode = connected;
            return this;
        }

        public Builder minFragmentSize(int bondCount) {
            this.minFragmentSize = bondCount;
            return this;
        }

        @Override
        public Builder orderSensitive(boolean value) {
            this.orderSensitive = value;
            return this;
        }

        @Override
        public Builder customMatching(CustomMatcherFactory matcherFactory) {
            this.customMatcherFactory = matcherFactory;
            return this;
        }

        /**
         * Returns a new options object on each call; since the MCS fields are enums and
         * primitives, later Builder changes do not alter objects already built.
         */
        @Override
        public McsSearchOptions build() {
            return new McsSearchOptions(this);
        }
    }

    /**
     * Built once at class load; getDefault() returns this same object on every call.
     */
    private static final McsSearchOptions DEFAULT = new Builder().build();

    private final RingHandlingMode ringHandlingMode;
    private final int maxConsideredRingSize;
    private final boolean connectedMode;
    private final int minFragmentSize;

    public static McsSearchOptions getDefault() {
        return DEFAULT;
    }

    private McsSearchOptions(Builder builder) {
        super(builder);
        ringHandlingMode = builder.ringHandlingMode;
        maxConsideredRingSize = builder.maxConsideredRingSize;
        connectedMode = builder.connectedMode;
        minFragmentSize = builder.minFragmentSize;
    }

    public RingHandlingMode getRingHandlingMode() {
        return ringHandlingMode;
    }

    public int getMaxConsideredRingSize() {
        return maxConsideredRingSize;
    }

    public boolean isConnectedMode() {
        return connectedMode;
    }

    public int getMinFragmentSize() {
        return minFragmentSize;
    }
}

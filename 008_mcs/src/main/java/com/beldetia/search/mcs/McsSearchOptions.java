package com.beldetia.search.mcs;

import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.MatchingOptions;
import com.google.common.annotations.Beta;

/**
 * Search options of the {@code MaxCommonSubstructure} class.
 */
public final class McsSearchOptions
        extends MatchingOptions {

    /**
     * Default value of the maximum considered ring size.
     */
    public static final int DEFAULT_MAX_CONSIDERED_RING_SIZE = 8;

    /**
     * Each setter returns this Builder, including the overrides, which narrow the return type so
     * MCS-specific setters can be chained after inherited ones.
     */
    public static final class Builder
            extends MatchingOptions.Builder {

        /**
         * Defaults: ring membership ignored, largest considered ring of 8 atoms, disconnected MCS
         * allowed, fragments of at least one bond.
         */
        private RingHandlingMode ringHandlingMode = RingHandlingMode.IGNORE;
        private int maxConsideredRingSize = DEFAULT_MAX_CONSIDERED_RING_SIZE;
        private boolean connectedMode = false;
        private int minFragmentSize = 1;

        public Builder() {
        }

        /**
         * Copies both the inherited and the MCS-specific settings, so a builder can start from
         * existing options and change a few.
         */
        public Builder(McsSearchOptions opts) {
            super(opts);
            ringHandlingMode = opts.ringHandlingMode;
            maxConsideredRingSize = opts.maxConsideredRingSize;
            connectedMode = opts.connectedMode;
            minFragmentSize = opts.minFragmentSize;
        }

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

        /**
         * In connected mode, only connected MCS reported and retained during search.
         * Connected means any pairs of vertices belonging to a conventional
         * undirected graph constructed an MCS group has a path in which all vertices
         * also belong to that group.
         *
         * @param connected if true, enables connected mode
         * @return the builder for chaining.
         */
        public Builder connectedMode(boolean connected) {
            this.connectedMode = connected;
            return this;
        }

        /**
         * Least allowed size of the MCS graph fragment.
         *
         * @param bondCount the least allowed MCS fragment by bond count
         * @return the builder for chaining.
         */
        public Builder minFragmentSize(int bondCount) {
            minFragmentSize = bondCount;
            return this;
        }

        @Override
        public Builder orderSensitive(boolean value) {
            this.orderSensitive = value;
            return this;
        }

        /**
         * Guava's Beta marks this setter as API that may still change.
         */
        @Beta
        @Override
        public Builder customMatching(CustomMatcherFactory matcherFactory) {
            this.customMatcherFactory = matcherFactory;
            return this;
        }

        @Override
        public McsSearchOptions build() {
            return new McsSearchOptions(this);
        }

    }

    /**
     * Built once at class initialization and returned by every getDefault call, including
     * newInstance(). This class's own fields are final.
     */
    private static final McsSearchOptions DEFAULT = new Builder().build();

    private final RingHandlingMode ringHandlingMode;
    private final int maxConsideredRingSize;
    private final boolean connectedMode;
    private final int minFragmentSize;

    /**
     * Returns the default instance of {@code McsSearchOptions}. This default
     * instance is used in {@code MaxCommonSubstructure.newInstance()}.
     *
     * @return options of MCS search.
     */
    public static McsSearchOptions getDefault() {
        return DEFAULT;
    }

    /**
     * Creates specific instance of {@code McsSearchOptions} using the builder
     * instance passed as argument.
     *
     * @param builder builder to be used for specific instance creation
     */
    private McsSearchOptions(Builder builder) {
        // The inherited matching settings are read from the same builder by the superclass.
        super(builder);
        this.ringHandlingMode = builder.ringHandlingMode;
        this.maxConsideredRingSize = builder.maxConsideredRingSize;
        this.connectedMode = builder.connectedMode;
        this.minFragmentSize = builder.minFragmentSize;
    }

    /**
     * Returns the ring handling mode configured with the builder instance.
     *
     * @return ring handling mode.
     */
    public RingHandlingMode getRingHandlingMode() {
        return ringHandlingMode;
    }

    /**
     * Returns the value of maximum accepted ring size (accepted atom count in
     * ring).
     *
     * @return maximum accepted ring size.
     */
    public int getMaxConsideredRingSize() {
        return maxConsideredRingSize;
    }

    /**
     * Returns connected MCS mode configured with the builder instance.
     *
     * @return true if the connected option is turned on, false otherwise.
     */
    public boolean isConnectedMode() {
        return connectedMode;
    }

    /**
     * Returns the minimal MCS fragment size with respect to number of its bonds.
     *
     * @return minimal MCS fragment size.
     */
    public int getMinFragmentSize() {
        return minFragmentSize;
    }

}

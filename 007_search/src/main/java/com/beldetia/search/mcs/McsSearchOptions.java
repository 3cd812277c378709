package com.beldetia.search.mcs;

/**
 * This class stores search options for max common substructure search.
 * <p>
 * The search options can be set through the {@link Builder} class.
 */
public final class McsSearchOptions {

    /**
     * Builder for McsSearchOptions.
     */
    public static final class Builder {

        /**
         * The flag for atom type matching. The default value is true.
         */
        private boolean atomTypeMatching;

        /**
         * The flag for bond type matching. The default value is true.
         */
        private boolean bondTypeMatching;

        /**
         * The flag for charge matching. The default value is false.
         */
        private boolean chargeMatching;

        /**
         * The flag for isotope matching. The default value is false.
         */
        private boolean isotopeMatching;

        /**
         * The flag for radical matching. The default value is false.
         */
        private boolean radicalMatching;

        /**
         * The flag for atom map matching. The default value is false.
         */
        private boolean atomMapMatching;

        /**
         * The flag for matching query atoms. The default value is false.
         */
        private boolean exactQueryAtomMatching;

        /**
         * The flag for matching query bonds. The default value is false.
         */
        private boolean exactQueryBondMatching;

        /**
         * Determines whether matching must be connected. The default value is false.
         */
        private boolean connectedMode;

        /**
         * Minimum acceptable fragment size. The default value is 1.
         */
        private int minFragmentSize;

        /**
         * Determines if matching is order sensitive. The default value is false.
         */
        private boolean orderSensitive;

        /**
         * Creates a Builder for McsSearchOptions with default values.
         */
        public Builder() {
            // These values are the defaults stated on the fields above, including a minimum
            // fragment size of one bond.
            this.atomTypeMatching = true;
            this.bondTypeMatching = true;
            this.chargeMatching = false;
            this.isotopeMatching = false;
            this.radicalMatching = false;
            this.atomMapMatching = false;
            this.exactQueryAtomMatching = false;
            this.exactQueryBondMatching = false;
            this.connectedMode = false;
            this.minFragmentSize = 1;
            this.orderSensitive = false;
        }

        /**
         * Copy constructor of Builder for McsSearchOptions.
         */
        public Builder(final McsSearchOptions opts) {
            // Copies every field one by one. A new option must also be added to the no-argument
            // constructor and to the private constructor, or it silently stays at the Java default
            // of false or 0.
            this.atomTypeMatching = opts.atomTypeMatching;
            this.bondTypeMatching = opts.bondTypeMatching;
            this.chargeMatching = opts.chargeMatching;
            this.isotopeMatching = opts.isotopeMatching;
            this.radicalMatching = opts.radicalMatching;
            this.atomMapMatching = opts.atomMapMatching;
            this.exactQueryAtomMatching = opts.exactQueryAtomMatching;
            this.exactQueryBondMatching = opts.exactQueryBondMatching;
            this.connectedMode = opts.connectedMode;
            this.minFragmentSize = opts.minFragmentSize;
            this.orderSensitive = opts.orderSensitive;
        }

        /**
         * Set atom type matching flag for the search.
         *
         * @param value is a flag to determine if the atom types must be compared
         * @return this builder with the modified atom type matching flag
         */
        public Builder atomTypeMatching(boolean value) {
            this.atomTypeMatching = value;
            return this;
        }

        /**
         * Set bond type matching flag for the search.
         *
         * @param value is a flag to determine if the bond types must be equal or not
         * @return this builder with the modified bond type matching flag
         */
        public Builder bondTypeMatching(boolean value) {
            this.bondTypeMatching = value;
            return this;
        }

        /**
         * Set charge matching flag for the search.
         *
         * @param value is a flag to determine if the atomic charges must be equal or not
         * @return this builder with the modified charge matching flag
         */
        public Builder chargeMatching(boolean value) {
            this.chargeMatching = value;
            return this;
        }

        /**
         * Set isotope matching flag for the search.
         *
         * @param value is a flag to determine if the isotopic numbers must be equal or not
         * @return this builder with the modified isotope matching flag
         */
        public Builder isotopeMatching(boolean value) {
            this.isotopeMatching = value;
            return this;
        }

        /**
         * Set radical matching flag for the search.
         *
         * @param value is a flag to determine if the radical values must be equal or not
         * @return this builder with the modified radical matching flag
         */
        public Builder radicalMatching(boolean value) {
            this.radicalMatching = value;
            return this;
        }

        /**
         * Set atom map matching flag for the search.
         *
         * @param value is a flag to determine if the atom map values must be equal or not
         * @return this builder with the modified atom map matching flag
         */
        public Builder atomMapMatching(boolean value) {
            this.atomMapMatching = value;
            return this;
        }

        /**
         * Set exact query atom matching flag for the search.
         *
         * @param value is a flag to determine whether atoms must match exactly
         * @return this builder with the modified exact query atom matching flag
         */
        public Builder exactQueryAtomMatching(boolean value) {
            this.exactQueryAtomMatching = value;
            return this;
        }

        /**
         * Set exact query bond matching flag for the search.
         *
         * @param value is a flag to determine whether bonds must match exactly
         * @return this builder with the modified exact query bond matching flag
         */
        public Builder exactQueryBondMatching(boolean value) {
            this.exactQueryBondMatching = value;
            return this;
        }

        /**
         * Set connected mode for the search
         *
         * @param connected is a flag to determine if the mapping must be connected or not
         * @return this builder with the modified connected parameter
         */
        public Builder connectedMode(boolean connected) {
            this.connectedMode = connected;
            return this;
        }

        /**
         * Set minimum acceptable fragment size for the search.
         *
         * @param bondCount the value of the minimum acceptable mapping size calculated in bonds
         * @return this builder with the modified minimum fragment size
         */
        public Builder minFragmentSize(int bondCount) {
            // The value is stored as given with no range check, so zero or negative counts are
            // accepted.
            this.minFragmentSize = bondCount;
            return this;
        }

        /**
         * Set order sensitive search flag for the search.
         *
         * @param value is a flag to determine if matching is order sensitive
         * @return this builder with the modified order sensitive flag
         */
        public Builder orderSensitive(boolean value) {
            // When set, MaxCommonSubstructure treats a later result as redundant only if its whole
            // atom mapping equals the first one. When clear, it compares the sets of covered atoms
            // and bonds instead.
            this.orderSensitive = value;
            return this;
        }

        /**
         * Builds the McsSearchOptions object.
         *
         * @return McsSearchOptions object
         */
        public McsSearchOptions build() {
            // Each call builds a new object from the builder's current values. A builder can
            // therefore be reused, and later changes to it do not reach objects already built.
            return new McsSearchOptions(this);
        }

    }

    /**
     * Built once from the no-argument Builder and returned by every getDefault call, so all
     * callers relying on the defaults share this one instance. Sharing works because every field
     * is final and the class has no setters.
     */
    private static final McsSearchOptions DEFAULT = new Builder().build();

    /**
     * @return Default search options.
     */
    public static McsSearchOptions getDefault() {
        // Returns the same shared instance each time, never a fresh copy. To change an option,
        // start from new Builder(getDefault()) and build a new object.
        return DEFAULT;
    }

    /**
     * All options are final, which keeps an instance unchanged after build and lets one instance
     * serve several searches.
     */
    private final boolean atomTypeMatching;
    private final boolean bondTypeMatching;
    private final boolean chargeMatching;
    private final boolean isotopeMatching;
    private final boolean radicalMatching;
    private final boolean atomMapMatching;
    private final boolean exactQueryAtomMatching;
    private final boolean exactQueryBondMatching;
    private final boolean connectedMode;
    private final int minFragmentSize;
    private final boolean orderSensitive;

    /**
     * Private, so instances come only from Builder.build(). Values are copied, so the built object
     * does not follow later builder changes.
     */
    private McsSearchOptions(final Builder builder) {
        this.atomTypeMatching = builder.atomTypeMatching;
        this.bondTypeMatching = builder.bondTypeMatching;
        this.chargeMatching = builder.chargeMatching;
        this.isotopeMatching = builder.isotopeMatching;
        this.radicalMatching = builder.radicalMatching;
        this.atomMapMatching = builder.atomMapMatching;
        this.exactQueryAtomMatching = builder.exactQueryAtomMatching;
        this.exactQueryBondMatching = builder.exactQueryBondMatching;
        this.connectedMode = builder.connectedMode;
        this.minFragmentSize = builder.minFragmentSize;
        this.orderSensitive = builder.orderSensitive;
    }

    /**
     * Get atom type matching flag
     *
     * @return boolean value of atom type matching flag
     */
    public boolean isAtomTypeMatching() {
        // With this set, MaxCommonSubstructure folds the atomic number into its atom hash code,
        // and each further enabled matching flag adds one more property.
        return atomTypeMatching;
    }

    /**
     * Get bond type matching flag
     *
     * @return boolean value of bond type matching flag
     */
    public boolean isBondTypeMatching() {
        // With this set, the bond hash code also folds in the bond type. Otherwise it depends on
        // the two atoms only.
        return bondTypeMatching;
    }

    /**
     * Get charge matching flag
     *
     * @return boolean value of charge matching flag
     */
    public boolean isChargeMatching() {
        return chargeMatching;
    }

    /**
     * Get isotope matching flag
     *
     * @return boolean value of isotope matching flag
     */
    public boolean isIsotopeMatching() {
        return isotopeMatching;
    }

    /**
     * Get radical matching flag
     *
     * @return boolean value of radical matching flag
     */
    public boolean isRadicalMatching() {
        return radicalMatching;
    }

    /**
     * Get atom map matching flag
     *
     * @return boolean value of atom map matching flag
     */
    public boolean isAtomMapMatching() {
        return atomMapMatching;
    }

    /**
     * Get exact query atom matching flag
     *
     * @return boolean value of exact query atom matching flag
     */
    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    /**
     * Get exact query bond matching flag
     *
     * @return boolean value of exact query bond matching flag
     */
    public boolean isExactQueryBondMatching() {
        return exactQueryBondMatching;
    }

    /**
     * Get connected mode flag
     *
     * @return true if connected mode is set
     */
    public boolean isConnectedMode() {
        return connectedMode;
    }

    /**
     * Get minimum fragment size
     *
     * @return minimum fragment size
     */
    public int getMinFragmentSize() {
        return minFragmentSize;

    }

    /**
     * Get order sensitive search flag.
     *
     * @return boolean value of order sensitive search flag
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitive;
    }

}

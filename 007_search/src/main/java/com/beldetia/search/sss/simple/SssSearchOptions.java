package com.beldetia.search.sss.simple;

import com.beldetia.search.mcs.McsSearchOptions;

/**
 * The options of the substructure search algorithm
 */
public final class SssSearchOptions {
    /**
     * The Builder class for {@link SssSearchOptions}
     */
    public static final class Builder {
        /**
         * Defaults: atom type, bond type, query property and implicit hydrogen matching are on;
         * charge, isotope, radical, atom map, exact query atom/bond matching and order sensitivity
         * are off. getDefault() returns options built from exactly these values.
         */
        private boolean atomTypeMatching = true;
        private boolean bondTypeMatching = true;
        private boolean chargeMatching = false;
        private boolean isotopeMatching = false;
        private boolean radicalMatching = false;
        private boolean queryPropertyMatching = true;
        private boolean atomMapMatching = false;
        private boolean exactQueryAtomMatching = false;
        private boolean exactQueryBondMatching = false;
        private boolean implicitHMatching = true;
        private boolean orderSensitive = false;

        /**
         * Creates a builder with default building settings
         */
        public Builder() {
        }
        
        /**
         * Creates a builder from the specified options
         * @param opts      the customized search options
         */
        public Builder(SssSearchOptions opts) {
            // Copies every flag, so a changed variant can be derived from existing options without
            // touching them.
            atomTypeMatching = opts.atomTypeMatching;
            bondTypeMatching = opts.bondTypeMatching;
            chargeMatching = opts.chargeMatching;
            isotopeMatching = opts.isotopeMatching;
            radicalMatching = opts.radicalMatching;
            queryPropertyMatching = opts.queryPropertyMatching;
            atomMapMatching = opts.atomMapMatching;
            exactQueryAtomMatching = opts.exactQueryAtomMatching;
            exactQueryBondMatching = opts.exactQueryBondMatching;
            implicitHMatching = opts.implicitHMatching;
            orderSensitive = opts.orderSensitive;
        }

        /**
         * Creates a builder from the specified MCS options
         * @param opts      the customized MCS options
         */
        public Builder(McsSearchOptions opts) {
            // Takes over the flags the MCS options share with these options. Query property
            // matching and implicit hydrogen matching are always switched off here, whatever the
            // MCS options or the builder defaults say.
            atomTypeMatching = opts.isAtomTypeMatching();
            bondTypeMatching = opts.isBondTypeMatching();
            chargeMatching = opts.isChargeMatching();
            isotopeMatching = opts.isIsotopeMatching();
            radicalMatching = opts.isRadicalMatching();
            queryPropertyMatching = false;
            atomMapMatching = opts.isAtomMapMatching();
            exactQueryAtomMatching = opts.isExactQueryAtomMatching();
            exactQueryBondMatching = opts.isExactQueryBondMatching();
            implicitHMatching = false;
            orderSensitive = opts.isOrderSensitiveSearch();
        }
        
        /**
         * Specifies if atom type matching is enabled
         * @param atomTypeMatching      is atom type matching enabled
         * @return the builder
         */
        public Builder atomTypeMatching(boolean atomTypeMatching) {
            this.atomTypeMatching = atomTypeMatching;
            return this;
        }

        /**
         * Specifies if bond type matching is enabled
         * @param bondTypeMatching      is bond type matching enabled
         * @return the builder
         */
        public Builder bondTypeMatching(boolean bondTypeMatching) {
            this.bondTypeMatching = bondTypeMatching;
            return this;
        }

        /**
         * Specifies if charge matching is enabled
         * @param chargeMatching      is charge matching enabled
         * @return the builder
         */
        public Builder chargeMatching(boolean chargeMatching) {
            this.chargeMatching = chargeMatching;
            return this;
        }
        
        /**
         * Specifies if isotope matching is enabled
         * @param isotopeMatching       is isotope matching enabled
         * @return the builder
         */
        public Builder isotopeMatching(boolean isotopeMatching) {
            this.isotopeMatching = isotopeMatching;
            return this;
        }
        
        /**
         * Specifies if radical matching is enabled
         * @param radicalMatching       is radical matching enabled
         * @return the builder
         */
        public Builder radicalMatching(boolean radicalMatching) {
            this.radicalMatching = radicalMatching;
            return this;
        }
       
        /**
         * Specifies if query properties have to match
         * @param queryPropertyMatching     does query property have to match
         * @return the builder
         */
        public Builder queryPropertyMatching(boolean queryPropertyMatching) {
            this.queryPropertyMatching = queryPropertyMatching;
            return this;
        }

        /**
         * Specifies if atom mapping numbers have to match
         * @param atomMapMatching       does atom mapping number have to match
         * @return the builder
         */
        public Builder atomMapMatching(boolean atomMapMatching) {
            this.atomMapMatching = atomMapMatching;
            return this;
        }

        /**
         * Specifies if atoms marked with "!" (i.e. exact query atoms) have to match
         * @param exactQueryAtomMatching        does query atom marked with "!" have to match exactly, 
         *                                      e.g. the atom type have to match
         * @return the builder
         */
        public Builder exactQueryAtomMatching(boolean exactQueryAtomMatching) {
            this.exactQueryAtomMatching = exactQueryAtomMatching;
            return this;
        }

        /**
         * Specifies if bonds marked with "!" (i.e. exact query bond) have to match
         * @param exactQueryBondMatching        does query bond marked with "!" have to match exactly, 
         *                                      e.g. the bond type have to match
         * @return the builder
         */
        public Builder exactQueryBondMatching(boolean exactQueryBondMatching) {
            this.exactQueryBondMatching = exactQueryBondMatching;
            return this;
        }

        /**
         * Specifies if implicit hydrogen atoms have to match
         * @param implicitHMatching     does implicit hydrogen have to match
         * @return the builder
         */
        public Builder implicitHMatchingEnabled(boolean implicitHMatching) {
            this.implicitHMatching = implicitHMatching;
            return this;
        }

        /**
         * Specifies if the search is order sensitive
         * @param orderSensitive        is the search order sensitive
         * @return the builder
         */
        public Builder orderSensitive(boolean orderSensitive) {
            // When false, SubstructureSearch reports hits that cover the same target atoms and
            // bonds only once. When true, every distinct atom mapping is reported.
            this.orderSensitive = orderSensitive;
            return this;
        }
        
        /**
         * Builds the SssSearchOptions instance
         * @return the built search options
         */
        public SssSearchOptions build() {
            // The built options copy the current flags, so the builder can be changed and reused
            // without affecting options already built.
            return new SssSearchOptions(this);
        }
    }
    
    /**
     * Every field is final, so this single instance can be shared by all callers of getDefault().
     */
    private static final SssSearchOptions DEFAULT = new Builder().build();
    
    /**
     * Returns SssSearchOptions with default settings
     * @return the default search options
     */
    public static SssSearchOptions getDefault() {
        return DEFAULT;
    }
    
    /**
     * All flags are final, so an instance never changes after construction. Use
     * Builder(SssSearchOptions) to derive a modified copy.
     */
    private final boolean atomTypeMatching;
    private final boolean bondTypeMatching;
    private final boolean chargeMatching;
    private final boolean isotopeMatching;
    private final boolean radicalMatching;
    private final boolean queryPropertyMatching;
    private final boolean atomMapMatching;
    private final boolean exactQueryAtomMatching;
    private final boolean exactQueryBondMatching;
    private final boolean implicitHMatching;
    private final boolean orderSensitive;
    
    private SssSearchOptions(Builder builder) {
        atomTypeMatching = builder.atomTypeMatching;
        bondTypeMatching = builder.bondTypeMatching;
        chargeMatching = builder.chargeMatching;
        isotopeMatching = builder.isotopeMatching;
        radicalMatching = builder.radicalMatching;
        queryPropertyMatching = builder.queryPropertyMatching;
        atomMapMatching = builder.atomMapMatching;
        exactQueryAtomMatching = builder.exactQueryAtomMatching;
        exactQueryBondMatching = builder.exactQueryBondMatching;
        implicitHMatching = builder.implicitHMatching;
        orderSensitive = builder.orderSensitive;
    }
    
    /**
     * Returns true if atom type matching is enabled
     * @return is atom type matching enabled 
     */
    public boolean isAtomTypeMatching() {
        return atomTypeMatching;
    }

    /**
     * Returns true if bond type matching is enabled
     * @return is bond type matching enabled 
     */
    public boolean isBondTypeMatching() {
        return bondTypeMatching;
    }
    
    /**
     * Returns true if charge matching is enabled
     * @return is charge matching enabled
     */
    public boolean isChargeMatching() {
        return chargeMatching;
    }

    /**
     * Returns true if isotope matching is enabled
     * @return is isotope matching enabled 
     */
    public boolean isIsotopeMatching() {
        return isotopeMatching;
    }

    /**
     * Returns true if radical matching is enabled
     * @return is radical matching enabled 
     */
    public boolean isRadicalMatching() {
        return radicalMatching;
    }
    
    /**
     * Returns true if query properties have to match
     * @return does query properties have to match
     */
    public boolean isQueryPropertyMatching() {
        return queryPropertyMatching;
    }

    /**
     * Returns true if atom map numbers have to match
     * @return does atom map numbers have to match
     */
    public boolean isAtomMapMatching() {
        return atomMapMatching;
    }
    
    /**
     * Returns true if query atoms marked as "exact" (i.e. with !) have to match exactly
     * @return do exact query atoms have to match exactly
     */
    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }
    
    /**
     * Returns true if query bonds marked as "exact" (i.e. with !) have to match exactly
     * @return do exact query bonds have to match exactly
     */
    public boolean isExactQueryBondMatching() {
        return exactQueryBondMatching;
    }

    /**
     * Is the matching of implicit hydrogen atoms enabled
     * @return is matching of implicit hydrogen enabled 
     */
    public boolean isImplicitHMatchingEnabled() {
        return implicitHMatching;
    }

    /**
     * Returns true if this is an order sensitive substructure search
     * @return order sensitive substructure search
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitive;
    }
}

/*
 * Holds the switches for a substructure search: type, charge, isotope, radical, atom-map,
 * exact-query, implicit-hydrogen, query-property and order matching, plus an optional custom
 * matcher factory. A Builder collects the values and build() copies them into final fields, so an
 * instance never changes after construction. The copy constructor seeds a Builder from existing
 * options, so a variant can differ in a single setting. getDefault hands out one shared instance
 * built from the Builder's starting values.
 */
package com.beldetia.search.sss;

import com.beldetia.search.CustomMatcherFactory;
import com.google.common.annotations.Beta;

/**
 * Immutable options for substructure search. Instances are created with {@link Builder}.
 */
@Beta
public final class SubstructureSearchOptions {

	/**
	 * Builder for {@link SubstructureSearchOptions}. 
	 */
	public static final class Builder {
		/**
		 * Starting values: atom type, bond type, implicit hydrogen and query property matching are
		 * on; charge, isotope and radical use SPECIFIC; atom-map, exact query and order-sensitive
		 * matching are off.
		 */
		private boolean atomTypeMatching = true;
		private boolean bondTypeMatching = true;
		private MatchingOption chargeMatching = MatchingOption.SPECIFIC;
		private MatchingOption isotopeMatching = MatchingOption.SPECIFIC;
		private MatchingOption radicalMatching = MatchingOption.SPECIFIC;
		private boolean atomMapMatching = false;
		private boolean exactQueryAtomMatching = false;
		private boolean exactQueryBondMatching = false;
		private boolean implicitHMatching = true;
		private boolean queryPropertyMatching = true;
        private boolean orderSensitive = false;
		
		// Custom property matching
		private CustomMatcherFactory customMatcherFactory = null;


		public Builder() { }

		/**
		 * Copies every field, including the factory reference itself rather than a copy of the
		 * factory; a null argument throws NullPointerException at the first field read.
		 */
		public Builder(final SubstructureSearchOptions opts) {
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

		/**
		 * Each setter overwrites the stored value and returns this for chaining, so when one
		 * setting is set twice the later call wins.
		 */
		public Builder atomTypeMatching(boolean value) {
			this.atomTypeMatching = value;
			return this;
		}

		public Builder bondTypeMatching(boolean value) {
			this.bondTypeMatching = value;
			return this;
		}

		/**
		 * No null check is made here, so a null passed in is stored and carried into built
		 * options.
		 */
		public Builder chargeMatching(final MatchingOption value){
			this.chargeMatching = value;
			return this;
		}

		public Builder isotopeMatching(final MatchingOption value){
			this.isotopeMatching = value;
			return this;
		}

		public Builder radicalMatching(final MatchingOption value){
			this.radicalMatching = value;
			return this;
		}

		public Builder atomMapMatching(final boolean value){
			this.atomMapMatching = value;
			return this;
		}

		public Builder exactQueryAtomMatching(boolean value) {
			this.exactQueryAtomMatching = value;
			return this;
		}

		public Builder exactQueryBondMatching(boolean value) {
			this.exactQueryBondMatching = value;
			return this;
		}

		/**
		 * Null is the starting value and means no custom factory is set.
		 */
		public Builder customMatching(CustomMatcherFactory matcherFactory) {
			this.customMatcherFactory = matcherFactory;
			return this;
		}
		
		public Builder implicitHMatchingEnabled(boolean value) {
			this.implicitHMatching = value;
			return this;
		}
		
		public Builder queryPropertyMatching(boolean value) {
			this.queryPropertyMatching = value;
			return this;
		}
		
		public Builder orderSensitive(boolean value) {
			this.orderSensitive = value;
			return this;
		}

		/**
		 * Each call makes a new instance from the current values; changing the builder afterwards
		 * does not alter options already built, since the values are copied.
		 */
		public SubstructureSearchOptions build() {
			return new SubstructureSearchOptions(this);
		}
	}
	
	/**
	 * Built once when the class is initialised, from a fresh Builder, so it carries exactly the
	 * Builder's starting values.
	 */
	private static final SubstructureSearchOptions DEFAULT = new Builder().build();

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

	// Custom property matching
	private final CustomMatcherFactory customMatcherFactory;

	/**
	 * Returns the same shared instance on every call; to change one setting, start from new
	 * Builder(getDefault()).
	 */
	public static SubstructureSearchOptions getDefault() {
		return DEFAULT;
	}

	/**
	 * Private, so Builder.build is the only way to create an instance.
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
	 * Returns null when no factory was given to the builder.
	 */
	public CustomMatcherFactory getCustomMatching() {
		return customMatcherFactory;
	}
	
	/**
	 * Reads the value set through the builder's implicitHMatchingEnabled.
	 */
	public boolean isImplicitHMatchingEnabled() {
		return implicitHMatching;
	}
	
	public boolean isQueryPropertyMatching() {
		return queryPropertyMatching;
	}

    /**
     * Reads the value set through the builder's orderSensitive method; off unless that method was
     * called with true.
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitive;
    }
}

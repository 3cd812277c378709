/*
 * Immutable, serializable value holding a chem terms filter string, its configuration string and
 * an exception-ignoring flag, created only through the nested Builder. createNew starts a builder
 * at nulls and false. copyOf seeds a builder from an existing instance so some fields can be
 * changed before building a new value. build copies the builder's fields into final fields, so
 * later builder calls never change an instance already built. Equality and hashing use all three
 * fields.
 */
package beldetia.sss.search.options;

import com.google.common.annotations.Beta;
import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Contains options for chemterms filter configuration.
 * 
 * <p style="color:red">Experimental</p> 
 * 
 */
@Beta
public final class ChemTermsFilterOption implements Serializable {

    private static final long serialVersionUID = 8226348996476285704L;

    /**
     * Holds nulls and false, the same state as createNew().build(), so it compares equal to such
     * an instance.
     */
    public static final ChemTermsFilterOption NULL = new ChemTermsFilterOption();

    private final String chemTermsFilter;

    private final String chemTermsFilterConfig;

    private final boolean ignoreCTExceptions;

    public static Builder createNew() {
        return new Builder();
    }

    /**
     * that must not be null, because the builder constructor reads its fields directly and would
     * throw NullPointerException.
     */
    public static Builder copyOf(final ChemTermsFilterOption that) {
        return new Builder(that);
    }

    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    public String getChemTermsFilterConfig() {
        return chemTermsFilterConfig;
    }

    public boolean isIgnoreCTExceptions() {
        return ignoreCTExceptions;
    }

    /**
     * Builder for ChemTerms filter options.
     */
    public static class Builder {

        private String chemTermsFilter;

        private String chemTermsFilterConfig;

        private boolean ignoreCTExceptions;

        private Builder() {
        }

        private Builder(final ChemTermsFilterOption options) {
            this.chemTermsFilter = options.chemTermsFilter;
            this.chemTermsFilterConfig = options.chemTermsFilterConfig;
            this.ignoreCTExceptions = options.ignoreCTExceptions;
        }

        public Builder chemTermsFilter(final String chemTermsFilter) {
            this.chemTermsFilter = chemTermsFilter;
            return this;
        }

        public Builder chemTermsFilterConfig(final String chemTermsFilterConfig) {
            this.chemTermsFilterConfig = chemTermsFilterConfig;
            return this;
        }

        public Builder ignoreCTExceptions(final boolean ignoreCTExceptions) {
            this.ignoreCTExceptions = ignoreCTExceptions;
            return this;
        }

        /**
         * Can be called repeatedly; each call returns a new instance that snapshots the builder's
         * current values.
         */
        public ChemTermsFilterOption build() {
            return new ChemTermsFilterOption(this);
        }
    }

    private ChemTermsFilterOption(final Builder builder) {
        this.chemTermsFilter = builder.chemTermsFilter;
        this.chemTermsFilterConfig = builder.chemTermsFilterConfig;
        this.ignoreCTExceptions = builder.ignoreCTExceptions;
    }

    /**
     * Used only to create NULL.
     */
    private ChemTermsFilterOption() {
        this.chemTermsFilter = null;
        this.chemTermsFilterConfig = null;
        this.ignoreCTExceptions = false;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is final, so comparing classes accepts exactly the same objects as an
        // instanceof check.
        if (obj == null || !this.getClass().equals(obj.getClass())) {
            return false;
        }

        final ChemTermsFilterOption that = (ChemTermsFilterOption) obj;

        // The boolean is autoboxed for Objects.equal, and two null strings count as equal.
        return Objects.equal(this.ignoreCTExceptions, that.ignoreCTExceptions)
                && Objects.equal(this.chemTermsFilter, that.chemTermsFilter)
                && Objects.equal(this.chemTermsFilterConfig, that.chemTermsFilterConfig);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances get equal hash codes; null
        // strings are accepted.
        return Objects.hashCode(ignoreCTExceptions, chemTermsFilter, chemTermsFilterConfig);
    }

}

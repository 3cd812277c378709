package com.beldetia.search.transformation;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.transformers.Aromatizer;
import com.beldetia.search.transformation.transformers.ChainedTransformer;
import com.beldetia.search.transformation.transformers.Dehydrogenizer;
import com.beldetia.search.transformation.transformers.IdentityTransformer;

import java.util.List;

/**
 * Factory for {@link Transformer} objects.
 */
@PublicAPI
public class TransformerFactory {

    /**
     * Shared instances. Neither transformer class shown has fields, so one object can serve every
     * caller.
     */
    private static IdentityTransformer IDENTITY = new IdentityTransformer();
    private static Dehydrogenizer DEHYDROGENIZER = new Dehydrogenizer();

    /**
     * Gets a {@link Transformer} instance which leaves the specified molecule unchanged.
     *
     * @return A transformer object
     */
    public static Transformer getIdentityTransformer() {
        return IDENTITY;
    }

    /**
     * Gets a {@link Transformer} instance which removes all explicit hydrogens from the specified molecule.
     * @return A transformer object
     */
    public static Transformer getDehydrogenizer() {
        return DEHYDROGENIZER;
    }

    /**
     * Gets a {@link Transformer} instance which aromatizes the specified molecule according to the specified {@link AromatizationMethod}.
     *
     * @param method An aromatization method to use.
     * @return A transformer object
     */
    public static Aromatizer getAromatizer(AromatizationMethod method) {
        // Returns the matching enum constant. Throws IllegalArgumentException when no constant
        // carries the method, null included.
        return Aromatizer.fromMethod(method);
    }

    /**
     * Chains the specified transformers together.
     *
     * @param transformers The transformers to chain
     * @return A composite transformers
     */
    public static Transformer chainTransformers(Transformer... transformers) {
        // Null elements are dropped. The rest run in the given order on the same molecule.
        return new ChainedTransformer(transformers);
    }

    /**
     * Chains the specified transformers together.
     *
     * @param transformers The transformers to chain
     * @return A composite transformers
     */
    public static Transformer chainTransformers(List<Transformer> transformers) {
        // A null list gives an empty chain, which behaves as the identity. Null elements inside
        // the list are not filtered here, unlike the varargs form.
        return new ChainedTransformer(transformers);
    }

}

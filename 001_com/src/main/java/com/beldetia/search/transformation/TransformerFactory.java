/*
 * Hands out transformers. The identity and dehydrogenizing ones are shared static instances, while
 * aromatizers and chains are built fresh on each call. A chain runs its members in order on the
 * same molecule and composes their index maps.
 */
package com.beldetia.search.transformation;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.transformers.Aromatizer;
import com.beldetia.search.transformation.transformers.ChainedTransformer;
import com.beldetia.search.transformation.transformers.Dehydrogenizer;
import com.beldetia.search.transformation.transformers.IdentityTransformer;

import java.util.List;

public class TransformerFactory {
    /**
     * Both shared transformers have no fields, so one instance of each can serve every caller.
     */
    private static IdentityTransformer IDENTITY = new IdentityTransformer();
    private static Dehydrogenizer DEHYDROGENIZER = new Dehydrogenizer();

    public static Transformer getIdentityTransformer() {
        return IDENTITY;
    }

    public static Transformer getDehydrogenizer() {
        return DEHYDROGENIZER;
    }

    public static Aromatizer getAromatizer(AromatizationMethod method) {
        return new Aromatizer(method);
    }

    public static Transformer chainTransformers(Transformer... transformers) {
        return new ChainedTransformer(transformers);
    }

    /**
     * The list is kept as passed, not copied, and nulls in it are not dropped as they are in the
     * varargs overload.
     */
    public static Transformer chainTransformers(List<Transformer> transformers) {
        return new ChainedTransformer(transformers);
    }
}

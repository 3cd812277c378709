/*
 * Runs a sequence of transformers on the same molecule in list order and composes their atom index
 * mappers into one. Through that single mapper, indices from before the first step lead to indices
 * after the last step, and back. It also inspects its members, including nested chains, to report
 * whether it changes anything and which single aromatization method it applies. The varargs
 * constructor drops null entries; the list constructor adds the list's elements as given.
 */
package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.IdentityAtomIndexMapper;
import com.beldetia.search.transformation.util.IntMapper;

import java.util.ArrayList;
import java.util.List;

public final class ChainedTransformer implements Transformer, AromatizationDataProvider {

    /**
     * Cached empty transformer.
     */
    public static final ChainedTransformer EMPTY_TRANSFORMER = new ChainedTransformer();

    /**
     * Filled only by the constructors, which add elements into this list rather than keeping the
     * caller's array or list.
     */
    private final List<Transformer> transformers = new ArrayList<Transformer>();

    public ChainedTransformer(Transformer... transformers) {
        for (Transformer transformer : transformers) {
            if (transformer != null) {
                this.transformers.add(transformer);
            }
        }
    }

    public ChainedTransformer(List<Transformer> transformers) {
        if (transformers != null) {
            this.transformers.addAll(transformers);
        }
    }

    @Override
    public AtomIndexMapper transform(Molecule m) throws TransformationException {
        // Starting from an identity mapper means an empty chain returns identity, and each step is
        // composed onto the running result.
        AtomIndexMapper mapper = new IdentityAtomIndexMapper(m.getAtomArray().length);
        for (Transformer transformer : transformers) {
            // Each transformer mutates m, so the next one sees the previous result; list order is
            // the order of effect.
            AtomIndexMapper currentMapper = transformer.transform(m);
            mapper = composeMappers(mapper, currentMapper);
        }
        return mapper;
    }

    /**
     * Composition is lazy: each getter call rebuilds wrappers from the inner mappers. Old-to-new
     * applies step 1 then step 2, while new-to-old runs the steps in reverse, mapper2 first and
     * then mapper1.
     */
    private static AtomIndexMapper composeMappers(final AtomIndexMapper mapper1, final AtomIndexMapper mapper2) {
        return new AtomIndexMapper() {
            @Override
            public IntMapper getOldToNew() {
                return composeMappers(mapper1.getOldToNew(), mapper2.getOldToNew());
            }

            @Override
            public IntMapper getNewToOld() {
                return composeMappers(mapper2.getNewToOld(), mapper1.getNewToOld());
            }
        };
    }

    private static IntMapper composeMappers(final IntMapper mapper1, final IntMapper mapper2) {
        return new IntMapper() {
            @Override
            public int map(int index) throws IllegalArgumentException {
                int index1 = mapper1.map(index);
                // -1 means no image, for example an atom removed by the first step; it is passed
                // through without calling mapper2. So old atom 3, removed in step 1, stays -1 even
                // when step 2 is identity.
                return index1 != -1 ? mapper2.map(index1) : -1;
            }

            @Override
            public int getSize() {
                // The size is that of the first mapper's domain, the input side of the
                // composition.
                return mapper1.getSize();
            }

            @Override
            public int[] getMap() {
                // Builds the table by calling map for each index, so it works even when an inner
                // mapper, such as IdentityIntMapper, returns null from getMap.
                int[] map = new int[mapper1.getSize()];
                for (int i = 0; i < mapper1.getSize(); i++) {
                    map[i] = map(i);
                }
                return map;
            }
        };
    }

    /**
     * Indicates if the transformer describes an <tt>empty aromatization method</tt>, i.e. it doesn't make any changes
     * on the molecule.
     * @return true if the transformer describes an empty aromatization method, false otherwise
     */
    public boolean isEmptyAromatizer() {
        // Only Aromatizer.NONE or a nested chain that is itself empty counts as making no change;
        // any other member, even IdentityTransformer, gives false. An empty chain gives true.
        for (Transformer t : transformers) {
            if (t != Aromatizer.NONE &&
                (t.getClass() != ChainedTransformer.class || !((ChainedTransformer) t).isEmptyAromatizer()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when no member names a method and throws when two differ. Aromatizer.NONE
     * carries a non-null method, so a chain of NONE and BASIC throws, while BASIC plus a nested
     * chain holding only a Dehydrogenizer yields BASIC.
     */
    private AromatizationMethod getExplicitAromatizationMethod() throws IllegalStateException {
        AromatizationMethod result = null;
        for (Transformer t : transformers) {
            // Nested chains are tested before the provider branch because a chain is also a
            // provider. Its public getter would turn "no method" into NONE and then clash with any
            // other method.
            if (t instanceof ChainedTransformer) {
                AromatizationMethod method = ((ChainedTransformer)t).getExplicitAromatizationMethod();
                if (method != null) {
                    if (result == null) {
                        result = method;
                    } else if (!result.equals(method)) {
                        throw new IllegalStateException("Different aromatization methods were specified: " + result + ", " + method);
                    }
                }
            } else if (t instanceof AromatizationDataProvider) {
                AromatizationMethod method = ((AromatizationDataProvider)t).getAromatizationMethod();
                if (method != null) {
                    if (result == null) {
                        result = method;
                    } else if (!result.equals(method)) {
                        throw new IllegalStateException("Different aromatization methods were specified: " + result + ", " + method);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public AromatizationMethod getAromatizationMethod() {
        AromatizationMethod result = getExplicitAromatizationMethod();
        // A chain that names no method reports NONE.
        return result == null ? AromatizationMethod.NONE : result;
    }

}

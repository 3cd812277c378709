/*
 * Maps every atom index to itself in both directions, sharing one IdentityIntMapper for old-to-new
 * and new-to-old since they are the same function.
 */
package com.beldetia.search.transformation.util;

import com.beldetia.search.transformation.AtomIndexMapper;

public class IdentityAtomIndexMapper implements AtomIndexMapper {

    private final IdentityIntMapper identityMapper;

    public IdentityAtomIndexMapper(int size) {
        identityMapper = new IdentityIntMapper(size);
    }

    @Override
    public IntMapper getOldToNew() {
        return identityMapper;
    }

    @Override
    public IntMapper getNewToOld() {
        return identityMapper;
    }

}

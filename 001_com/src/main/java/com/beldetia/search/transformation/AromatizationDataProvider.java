/*
 * Exposes the aromatization method a component applies to molecules.
 */
package com.beldetia.search.transformation;

import com.beldetia.search.AromatizationMethod;

public interface AromatizationDataProvider {
    AromatizationMethod getAromatizationMethod();
}

/*
 * Answers, for each target atom, whether the target treats that atom as having tetrahedral parity,
 * and memoizes the answers for the most recently seen target molecule only.
 */
package com.beldetia.search.sss.matchers;

import beldetia.common.util.IntVector;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.HashMap;

public class ParityExistenceCacher {

    private HashMap<Integer, Boolean> hasParityMap;
    private Molecule lastTarget = null;

    public boolean hasParity(Molecule targetMol, int targetAtom) {
        // The cache is keyed by object identity, so a new target instance discards all memoized
        // answers.
        if (targetMol != lastTarget) {
            lastTarget = targetMol;
            hasParityMap = new HashMap<>();
        }
        final MPropertyContainer properties = targetMol.properties();
        final IntVector tetrahedralStereoData; //null if not supported or its not available
        if (properties != null && properties.getObject(MatcherUtil.STEREO_DATA) != null) {
            int[][] cachedStereoData = (int[][]) properties.getObject(MatcherUtil.STEREO_DATA);
            tetrahedralStereoData = new IntVector(cachedStereoData[0]);
        } else {
            tetrahedralStereoData = null;
        }

        // When the stereo property is present, atoms listed in its first row count as having no
        // parity. With row {4, 9}, for example, atom 4 gives false and atom 3 gives true.
        return hasParityMap.computeIfAbsent(targetAtom, t -> {
            if (tetrahedralStereoData != null) { //the cached property is used when set, otherwise defaulting to parity
                return !tetrahedralStereoData.contains(t);
            } else {
                return (targetMol.getParity(t) != 0);
            }
        });
    }

}

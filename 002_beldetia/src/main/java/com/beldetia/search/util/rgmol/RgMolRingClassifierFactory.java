/*
 * Chooses the R-group-aware classifier only for an R-group molecule with at least one R-group, the
 * simple one otherwise, and classifies the graph before returning it.
 */
package com.beldetia.search.util.rgmol;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

public class RgMolRingClassifierFactory {

    private RgMolRingClassifierFactory() {

    }

    public static RgMolRingClassifier createClassifierAndClassify(MoleculeGraph mol) {
        RgMolRingClassifier classifier;
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            classifier = new RgMolBondClassifier();
        } else {
            classifier = new SimpleMolBondClassifier();
        }
        classifier.classify(mol);
        return classifier;
    }

}

/*
 * Captures a target molecule's atom and bond counts and its connection table for per-atom neighbor
 * lookups during search.
 */
package com.beldetia.search.sss;

import beldetia.struc.Molecule;

final class SearchTargetData {

    final int atomCount;
    final int bondCount;
    final int[][] ctab;

    SearchTargetData(Molecule targetMol) {
        atomCount = targetMol.getAtomCount();
        bondCount = targetMol.getBondCount();
        ctab = targetMol.getCtab();
    }

}

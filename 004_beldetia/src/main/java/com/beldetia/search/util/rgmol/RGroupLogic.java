/*
 * Captures, for one R-group index of an RgMolecule, its ID, occurrence range text, rest-H flag and
 * dependency value as final fields read once in the constructor. getAll builds one entry per
 * R-group index, in index order.
 */
package com.beldetia.search.util.rgmol;

import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;

public class RGroupLogic {

    public final int rgroupId;
    public final String occurrence;
    public final boolean restH;
    public final int dependency;

    public RGroupLogic(RgMolecule rgMol, int rgroupIndex) {
        rgroupId = rgMol.getRgroupId(rgroupIndex);
        occurrence = rgMol.getRlogicRange(rgroupIndex);
        restH = RgMoleculeUtil.isRestH(rgMol, rgroupIndex);
        dependency = RgMoleculeUtil.getDependency(rgMol, rgroupIndex);
    }

    public static RGroupLogic[] getAll(RgMolecule mol) {
        RGroupLogic[] result = new RGroupLogic[mol.getRgroupCount()];
        for (int rgroupIndex = 0; rgroupIndex < result.length; rgroupIndex++) {
            result[rgroupIndex] = new RGroupLogic(mol, rgroupIndex);
        }
        return result;
    }
}

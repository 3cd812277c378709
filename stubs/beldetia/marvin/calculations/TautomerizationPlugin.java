// Stand-in for the outside toolkit (not this project's code). PLAIN STAND-IN: it does not compute
// tautomers; it gives the input structure as its only tautomer. The settings are accepted and ignored.
package beldetia.marvin.calculations;

import beldetia.license.Licensable;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class TautomerizationPlugin implements Licensable {
    private Molecule mol;
    private String env = "";

    public void setMolecule(Molecule m, boolean check) throws PluginException {
        if (m == null) {
            throw new PluginException("No input molecule");
        }
        mol = m;
    }

    public void setMolecule(Molecule m) throws PluginException {
        setMolecule(m, false);
    }

    /** Refuses what it cannot take: no molecule, or a reaction. */
    public void checkMolecule(Molecule m) throws PluginException {
        if (m == null || m.isReaction()) {
            throw new PluginException("Molecule not supported by tautomerization");
        }
    }

    /** The identity map (the only tautomer is the input). */
    public int[] getOldNewIndexMap() {
        int[] map = new int[mol == null ? 0 : mol.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = i;
        }
        return map;
    }

    public int[] getNewOldIndexMap() {
        return getOldNewIndexMap();
    }

    public void setMaximumTautomerizationPathLength(int n) {
    }

    public void setTakeGenericTautomer(boolean b) {
    }

    public void setNormalTautomerGenerationMode(boolean b) {
    }

    public void setTakeCanonicalForm(boolean b) {
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean b) {
    }

    public boolean run() throws PluginException {
        return mol != null;
    }

    public int getStructureCount() {
        return mol == null ? 0 : 1;
    }

    public Molecule getStructure(int i) {
        return i == 0 && mol != null ? mol.clone() : null;
    }

    @Override
    public boolean isLicensed() {
        return true;
    }

    @Override
    public void setLicenseEnvironment(String e) {
        env = e;
    }

    public void setSymmetryFiltering(boolean b) {
    }

    public void setExcludeAntiAromaticCompounds(boolean b) {
    }

    public void setProtectAromaticity(boolean b) {
    }

    public void setProtectEsterGroups(boolean b) {
    }

    public void setRingChainTautomerizationAllowed(boolean b) {
    }

    public void setProtectCharge(boolean b) {
    }

    public void setProtectDoubleBondStereo(boolean b) {
    }

    public void setProtectAllTetrahedralStereoCenters(boolean b) {
    }
}

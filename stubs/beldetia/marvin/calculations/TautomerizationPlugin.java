// Stand-in for the outside toolkit (not this project's code): the tautomers come from CDK's
// InChITautomerGenerator (mobile hydrogens of the InChI, with keto/enol), aromatized (Daylight model) and
// sorted by canonical SMILES, so the first is the same whichever tautomer went in; their atoms keep the input
// order (hydrogen atoms aside). A molecule with one tautomer, or one CDK cannot take (several fragments,
// Markush or pseudo atoms), is its own only tautomer. The settings (path length, generic/normal/canonical
// modes, protections, symmetry filtering, ring-chain, anti-aromatic exclusion, licence environment) have no
// CDK counterpart: they are accepted and have no effect.
package beldetia.marvin.calculations;

import beldetia.formats.CdkBridge;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tautomers.InChITautomerGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class TautomerizationPlugin {
    private static final SmilesGenerator CANONICAL = new SmilesGenerator(SmiFlavor.Canonical);
    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.relevant()));
    private static final String INDEX = "TautomerizationPlugin.index";
    private Molecule mol;
    /** The tautomers CDK found (each atom keeps its input index), none when the input is its only tautomer. */
    private List<IAtomContainer> tautomers = List.of();

    public void setMolecule(Molecule m, boolean check) throws PluginException {
        if (m == null) {
            throw new PluginException("No input molecule");
        }
        mol = m;
        tautomers = List.of();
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

    /** For each input atom its index in the first tautomer (-1 for a hydrogen atom CDK suppressed). */
    public int[] getOldNewIndexMap() {
        int[] map = new int[mol == null ? 0 : mol.getAtomCount()];
        Arrays.fill(map, -1);
        int[] back = getNewOldIndexMap();
        for (int i = 0; i < back.length; i++) {
            map[back[i]] = i;
        }
        return map;
    }

    /** For each atom of the first tautomer its index in the input. */
    public int[] getNewOldIndexMap() {
        int[] map = new int[tautomers.isEmpty() ? (mol == null ? 0 : mol.getAtomCount()) : tautomers.get(0).getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = tautomers.isEmpty() ? i : tautomers.get(0).getAtom(i).getProperty(INDEX);
        }
        return map;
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

    /** Hands the molecule (Kekule form, atom types perceived) on to CDK's generator with keto/enol tautomerism. */
    public boolean run() throws PluginException {
        if (mol == null) {
            return false;
        }
        IAtomContainer ac = CdkBridge.toCdk(mol);
        for (int i = 0; i < ac.getAtomCount(); i++) {
            ac.getAtom(i).setProperty(INDEX, i);
        }
        try {
            Kekulization.kekulize(ac);
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            Map<String, IAtomContainer> bySmiles = new TreeMap<>();
            for (IAtomContainer t : new InChITautomerGenerator(InChITautomerGenerator.KETO_ENOL).getTautomers(ac)) {
                bySmiles.put(CANONICAL.create(t), t);
                AROMATICITY.apply(t);
            }
            tautomers = bySmiles.size() > 1 ? new ArrayList<>(bySmiles.values()) : List.of();
        } catch (CDKException | CloneNotSupportedException | RuntimeException e) {
            return false; // CDK takes one fragment of elements only: the input stays its only tautomer
        }
        return true;
    }

    public int getStructureCount() {
        return mol == null ? 0 : Math.max(1, tautomers.size());
    }

    public Molecule getStructure(int i) {
        if (tautomers.isEmpty()) {
            return i == 0 && mol != null ? mol.clone() : null;
        }
        return i < tautomers.size() ? CdkBridge.fromCdk(tautomers.get(i), true) : null;
    }

    public void setLicenseEnvironment(String e) {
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

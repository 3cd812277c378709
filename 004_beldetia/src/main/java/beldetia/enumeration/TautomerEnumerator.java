/*
 * Returns the supplied structure first and then its tautomers. The tautomers are computed by
 * TautomerizationPlugin on an aromatized clone, the first time results are requested. The tautomer
 * whose SMILES matches the input is skipped, so the input is not returned twice.
 * getCommonSubstructure instead merges all tautomers into one structure, keeping bond types,
 * charges and radicals only where they agree. setMol or clone resets the run, so the next call
 * computes the tautomers again.
 */
package beldetia.enumeration;

import beldetia.formats.MolExporter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.io.IOException;

/**
 *  Enumerates tautomers of a supplied structure.<br>
 *  The supplied structure itself is returned first.
 */
public class TautomerEnumerator extends QueryMolEnumerator {

    /**
     * Simplified form of the supplied structure; this same object is returned as the first
     * element.
     */
    protected Molecule mol = null;
    private boolean hasRun = false;

    private TautomerizationPlugin plugin;
    /**
     * resultCount is the number of elements to return, counting the input, and actual is the
     * number already returned.
     */
    private int resultCount = 0;
    private int actual = 0;
    private int own = -1; // the supplied structure's own form among the tautomers, not returned twice

    private static final int BT_SHIFT = 100;

    public TautomerEnumerator() {
    }

    public TautomerEnumerator(Molecule molP) {
        setMol(molP);
    }

    @Override
    public void setMol(Molecule molP) {
        mol = molP.getSimplifiedMolecule();
        init();
    }

    public Molecule getCommonSubstructure() {
    	if (mol.isQuery()) {
    		return generify(mol);
    	}
    
        doRun();
        if (resultCount == 0) {
            return mol.clone();
        }
        // Bonds and atoms are matched by index, so every tautomer must share the atom and bond
        // order of the first. The first structure is modified in place and returned.
        Molecule merged = plugin.getStructure(0);
        for (int i = 1; i < plugin.getStructureCount(); i++) {
            merge(merged, plugin.getStructure(i));
        }
        return merged;
    }


    private Molecule generify(Molecule mol) {
    	// Works on a clone: every bond type becomes 0, and every charge and radical is cleared,
    	// without running the plugin.
    	mol = mol.clone();
    	for (int i = 0; i < mol.getBondCount(); i++) {
    		MolBond b = mol.getBond(i);
    		
    		b.setType(0);
    	}
    	for (int i = 0; i < mol.getAtomCount(); i++) {
    		mol.getAtom(i).setCharge(0);
    		mol.getAtom(i).setRadicalValue(AtomProperty.Radical.NO_RADICAL);
    	}
    	return mol;
	}


	private void merge(Molecule merged, Molecule result) {
        for (int i = 0; i < merged.getBondCount(); i++) {
            MolBond mergedBond = merged.getBond(i);

            int bt1 = mergedBond.getType();
            int bt2 = result.getBond(i).getType();
            int newBondType = mergeBondTypes(bt1, bt2);

            if (newBondType != bt1) {
                mergedBond.setType(newBondType);
            }
        }

        for (int i = 0; i < merged.getAtomCount(); i++) {
            MolAtom mergedAtom = merged.getAtom(i);
            MolAtom otherAtom = result.getAtom(i);
            // A charge or radical that differs between the two structures is reset to 0 or no
            // radical; equal values are kept.
            if (mergedAtom.getCharge() != otherAtom.getCharge()) {
                mergedAtom.setCharge(0);
            }
            if (!mergedAtom.getRadicalValue().equals(otherAtom.getRadicalValue())) {
                mergedAtom.setRadicalValue(AtomProperty.Radical.NO_RADICAL);
            }
        }
    }

    private int mergeBondTypes(int bt1, int bt2) {
        // After the swap, bt1 is the larger type. Equal types stay as they are, a 0 on either side
        // gives 0, and other pairs map through the key: 2 and 1 give 201 and so 5, 4 and 2 give
        // 402 and so 7, and 3 and 1 give 301 and so 0.
        if (bt1 < bt2) {
            int temp = bt1;
            bt1 = bt2;
            bt2 = temp;
        }
        if (bt1 != bt2 && bt2 != 0) {
            // key encodes the (higher, lower) bond type pair
            switch (bt1 * BT_SHIFT + bt2) {
                case 201:
                case 501:
                case 502:
                    return 5;
                case 401:
                case 601:
                case 604:
                    return 6;
                case 402:
                case 702:
                case 704:
                    return 7;
                default:
                    return 0;
            }
        }
        return bt2;
    }

    @Override
    public Object clone() {
        TautomerEnumerator en = (TautomerEnumerator) super.clone();
        // The clone shares the same mol reference but gets a fresh plugin and hasRun false through
        // init, so it runs the plugin again on first use.
        en.mol = mol;
        en.init();
        return en;
    }

    private void init() {
        if (mol != null) {
            plugin = new TautomerizationPlugin();
            hasRun = false;
        }
    }

    @Override
    public boolean hasMoreElements() {
        doRun();
        return resultCount > actual;
    }

    private void doRun() {
        if (!hasRun) {
            hasRun = true;
            plugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
            // When the structure is not tautomerizable, no element is returned at all, not even
            // the input, and getCommonSubstructure returns a clone of mol.
            if (!TautomerUtil.isTautomerizable(plugin, mol)) {
            	actual = 0;
            	resultCount = 0;
            	return;
            }
            try {
                plugin.setSymmetryFiltering(true);
                plugin.setExcludeAntiAromaticCompounds(false);
                plugin.setProtectAromaticity(false);
                plugin.setProtectEsterGroups(false);
                plugin.setRingChainTautomerizationAllowed(false);
                plugin.setProtectCharge(false);
                plugin.setProtectDoubleBondStereo(false);
                plugin.setProtectAllTetrahedralStereoCenters(false);

                // A clone is aromatized so that mol, which is returned first, keeps its original
                // form.
                Molecule tauMol = mol.clone();
                tauMol.aromatize(2);

                plugin.setMolecule(tauMol, false);                
                plugin.run();
                resultCount = plugin.getStructureCount();
                // Example with three tautomers and own 1: resultCount stays 3, and the elements
                // are mol, tautomer 0, then tautomer 2. With own -1, resultCount becomes 4 and all
                // three tautomers follow mol. With a single tautomer, only mol is returned.
                own = ownForm(tauMol);
                if (resultCount > 1 && own < 0) {
                    // one extra element: the original molecule is returned first
                    resultCount++;
                }
                actual = 0;
            } catch (PluginException e) {
                throw new RuntimeException(e.toString(), e);
            }
        }
    }

    /** The index of the tautomer that is the (aromatized) supplied structure, by SMILES in their shared atom order, or -1. */
    private int ownForm(Molecule aromatic) {
        try {
            String smiles = MolExporter.exportToFormat(aromatic, "smiles");
            for (int i = 0; i < plugin.getStructureCount(); i++) {
                Molecule t = plugin.getStructure(i);
                // Each tautomer is aromatized the same way as the input before export, so the
                // SMILES strings are comparable; the first match wins.
                t.aromatize(2);
                if (smiles.equals(MolExporter.exportToFormat(t, "smiles"))) {
                    return i;
                }
            }
        } catch (IOException e) { // no SMILES (query features): each tautomer is returned
        }
        return -1;
    }

    @Override
    public Molecule nextElement() {
        if (hasMoreElements()) {
            if (actual == 0) {
                actual++;
                return mol;
            }
            if (resultCount > 1) {
                // Indices up to own shift down by one to make room for mol, while indices past own
                // do not shift, so tautomer own is skipped.
                Molecule nextMol = plugin.getStructure(own >= 0 && actual > own ? actual : actual - 1);
                actual++;
                return nextMol;
            }
            throw new IllegalStateException("Tautomer enumerator has tried to access more tautomers than possible.");
        } else {
            return null;
        }
    }



	@Override
	public void setLicenseEnvironment(String env) {
		if (plugin != null) {
			plugin.setLicenseEnvironment(env);
		}
	}
}

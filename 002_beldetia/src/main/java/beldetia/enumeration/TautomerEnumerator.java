package beldetia.enumeration;

import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Enumerates all the possible tautomers of a molecule.
 */
public class TautomerEnumerator extends QueryMolEnumerator {
    protected Molecule mol = null;

    private boolean initialized = false;
    private TautomerizationPlugin plugin;
    private int structureCount = 0;
    private int returnedCount = 0;

    private static final int BT_SHIFT = 100;

    public TautomerEnumerator() {
    }

    public TautomerEnumerator(Molecule mol) {
        setMol(mol);
    }

    @Override
    public void setMol(Molecule mol) {
        // Stores the simplified molecule, not the argument, and that stored molecule is what
        // nextElement returns first. Tautomerization then reruns lazily.
        this.mol = mol.getSimplifiedMolecule();
        this.initPlugin();
    }

    /**
     * Returns the common substructure of all tautomers of a structure. For query
     * structures the bond types, charges and radicals are stripped, otherwise the
     * tautomers produced from the original structure are intersected.
     *
     * @return The common substructure of all tautomers.
     */
    public Molecule getCommonSubstructure() {
        // Query molecules never reach the plugin.
        if (mol.isQuery()) return stripBondsAndCharges(mol);

        runTautomerization();
        // A non-tautomerizable molecule gives a copy of the stored molecule.
        if (structureCount == 0) return mol.cloneMolecule();
        Molecule common = plugin.getStructure(0);
        // Loops on the plugin's count, not structureCount, which is one higher when there is more
        // than one tautomer.
        for (int i = 1; i < plugin.getStructureCount(); i++) {
            Molecule tautomer = plugin.getStructure(i);
            intersectWith(common, tautomer);
        }

        return common;
    }

    private Molecule stripBondsAndCharges(Molecule m) {
        Molecule stripped = (Molecule)m.clone();
        for (int i = 0; i < stripped.getBondCount(); i++) {
            stripped.getBond(i).setType(0);
        }
        for (int i = 0; i < stripped.getAtomCount(); i++) {
            stripped.getAtom(i).setCharge(0);
            stripped.getAtom(i).setRadical(0);
        }

        return stripped;
    }

    /**
     * Matches atoms and bonds by index, so each tautomer must keep the atom and bond order of
     * common. common is changed in place; a charge or radical that differs is reset to 0.
     */
    private void intersectWith(Molecule common, Molecule m) {
        for (int i = 0; i < common.getBondCount(); i++) {
            MolBond cbb = common.getBond(i);
            int cb = cbb.getType();
            int tb = m.getBond(i).getType();

            cb = combineBondTypes(cb, tb);
            if (cb != cbb.getType()) {
                cbb.setType(cb);
            }
        }

        for (int i = 0; i < common.getAtomCount(); i++) {
            MolAtom ca = common.getAtom(i);
            MolAtom ta = m.getAtom(i);

            if (ca.getCharge() != ta.getCharge()) {
                ca.setCharge(0);
            }
            if (ca.getRadical() != ta.getRadical()) {
                ca.setRadical(0);
            }
        }
    }

    /**
     * The result does not depend on argument order: the pair is sorted so left >= right, then
     * encoded as left*100+right. Equal types stay unchanged, and a 0 on either side gives 0.
     * Example: 1 and 2 give 201, hence 5; 3 and 1 give 301, which is unlisted, hence 0.
     */
    private int combineBondTypes(int left, int right) {
        if (left < right) {
            int tmp = left;
            left = right;
            right = tmp;
        }
        if (left == right || right == 0) return right;

        switch (left * 100 + right) {
            case 201: case 501: case 502: return 5;
            case 401: case 601: case 604: return 6;
            case 402: case 702: case 704: return 7;
            default: return 0;
        }
    }

    @Override
    public Object clone() {
        // The clone shares mol but gets its own plugin and reruns tautomerization, so no plugin
        // object is shared between threads.
        TautomerEnumerator clon = (TautomerEnumerator)super.clone();
        clon.mol = mol;
        clon.initPlugin();

        return clon;
    }

    private void initPlugin() {
        if (mol != null) {
            plugin = new TautomerizationPlugin();
            initialized = false;
        }
    }

    /**
     * @return whether more tautomers are available.
     */
    @Override
    public boolean hasMoreElements() {
        runTautomerization();

        return structureCount > returnedCount;
    }

    private void runTautomerization() {
        if(!initialized){
            // Set before the run, so after a PluginException later calls do not retry.
            initialized = true;
            plugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");

            if (!TautomerUtil.isTautomerizable(plugin, mol)) {

                returnedCount = 0;
                structureCount = 0;
                return;
            }

            try {

                // NOTE: If modifying flags, calling run(), i.e. sharing the plugin object between threads is unsafe!
                plugin.setSymmetryFiltering(true);

                plugin.setExcludeAntiAromaticCompounds(false);
                plugin.setProtectAromaticity(false);
                plugin.setProtectEsterGroups(false);
                plugin.setRingChainTautomerizationAllowed(false);
                plugin.setProtectCharge(false);
                plugin.setProtectDoubleBondStereo(false);
                plugin.setProtectAllTetrahedralStereoCenters(false);

                Molecule preparedMol = mol.cloneMolecule();
                preparedMol.aromatize(2);//aromatise only on a clone but don't modify the wrapped mol!
                plugin.setMolecule(preparedMol, false);

                plugin.run();

                structureCount = plugin.getStructureCount();
                if (structureCount > 1) {
                    //we add one to the structure count, as the first tautomer is the molecule itself
                    // and we also want to return it as a query molecule which contains the tautomerizable bonds as aromatic
                   structureCount++;
                }

                returnedCount = 0;

            } catch (PluginException ex) {
                throw new RuntimeException(ex.toString(), ex);
            }

        }
    }

    /**
     * @return the next enumerated tautomer.
     * When all necessary enumerations are done it returns null rather than an invalid molecule.
     * If an enumerator is invoked on a molecule, for which the enumeration is not required,
     * it will return the molecule itself.
     */
    @Override
    public Molecule nextElement() {

        if (hasMoreElements()) {

            if(returnedCount == 0){
              returnedCount++;
              return mol;
            } else if(structureCount > 1){
                // With 3 tautomers, structureCount is 4: the first call returns mol and the next
                // three return plugin structures 0 to 2. With exactly one tautomer, only mol is
                // returned.
                Molecule next = plugin.getStructure(returnedCount-1);//-1 because the original molecule was returned first
                returnedCount++;
                return next;
            }else{
                throw new IllegalStateException("Tautomer enumerator has tried to access more tautomers than possible.");
            }
        }

        return null;
    }

    @Override
    public void setLicenseEnvironment(String envName) {
        if (plugin != null) {
            plugin.setLicenseEnvironment(envName);
        }
    }
}

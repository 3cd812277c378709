/*
 * Builds tautomer forms of molecules for substructure search and records, as data sgroups, the
 * atoms where the tautomer differs from the input. Tautomerizer configures a
 * TautomerizationPlugin, runs it on a flag-cleared copy and keeps the first result with its
 * forward and backward atom maps. It falls back to the unchanged copy with null maps when the
 * molecule is rejected or the run throws. decorateTautomerRegions copies these regions back onto a
 * copy of the input through the backward map. recreateNormalCanonicalTautomer and
 * undecorateTautomerRegions read or strip the regions again, and getCheckedRegion turns them into
 * a per-atom mask for the search layer.
 */
package beldetia.sss.search.tautomer;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.sss.search.matcher.BondAromaticityMarker;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.Feature;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class TautomerUtil {
    private static final Logger logger = Logger.getLogger(TautomerUtil.class.getName());

    public static final int SUGGESTED_PATH_LENGTH = 4;

    /**
     * Returns true if the given molecule has no polymer sgroup and the molecule is supported by the 
     * given tautomerizationPlugin
     */
    public static boolean isTautomerizable(TautomerizationPlugin tautomerizationPlugin, Molecule mol) {
        boolean canonizable;
        // The polymer check runs first, so polymers are rejected without the plugin ever seeing
        // them; otherwise checkMolecule decides, and only a PluginException counts as unsupported.
        if(PolymerUtil.hasPolymerSgroup(mol)) {
            canonizable = false;
        } else {
            try {
                tautomerizationPlugin.checkMolecule(mol);
                canonizable = true;
            } catch (PluginException e) {
                canonizable = false;
            }
        }
        return canonizable;
    }

    /**
     * Stores the canonical tautomer and the mapping's between mol and tautomerMol
     */
    public static class Tautomerizer {

        private Molecule tauMol;
        private int[] mapFwd;
        private int[] mapBwd;
        
        public Tautomerizer(Molecule mol, int pathLength, TautomerTransformationMode tautomerEqualityMode ){
            TautomerizationPlugin tautomerizationPlugin = new TautomerizationPlugin();
            createTautomer(mol, tautomerizationPlugin, pathLength, tautomerEqualityMode);
        }

        private void createTautomer(Molecule mol, TautomerizationPlugin tautomerizationPlugin,
                                    int pathLength,
                                    TautomerTransformationMode tautomerizationStrategy) {
            tautomerizationPlugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");

            // All plugin settings are applied before setMolecule and run below, so the strategy's
            // adjustments and the path length take effect for this run.
            tautomerizationStrategy.adjustTautomerizationPlugin(tautomerizationPlugin);


            // Protections are dropped only for strategies that report regionalized matching
            // compatibility; other strategies keep whatever protections the plugin or the strategy
            // set.
            if (tautomerizationStrategy.isRegionalizedMatchingCompatible()) {
                switchOffAllProtects(tautomerizationPlugin);
            }

            tautomerizationPlugin.setRingChainTautomerizationAllowed(false);
            tautomerizationPlugin.setMaximumTautomerizationPathLength(pathLength);

            // The plugin works on a copy, so the caller's molecule keeps its bond flags, and that
            // same copy is what tauMol becomes on either fallback path.
            Molecule workingMol = removeDoubleBondMarking(mol);

            try {
                // Unsupported input is not an error: it yields the working copy as its own
                // tautomer with no maps.
                if (!isTautomerizable(tautomerizationPlugin, workingMol)) {
                    tauMol = workingMol;
                    mapFwd = null;
                    mapBwd = null;
                    return;
                }

                tautomerizationPlugin.setMolecule(workingMol);
                tautomerizationPlugin.run();
                // Only the first structure the plugin produces is used; postModification lets the
                // strategy adjust it before it is stored.
                Molecule tautomer = tautomerizationPlugin.getStructure(0);
                tautomerizationStrategy.postModification(tautomer);
                tauMol = tautomer;
                mapFwd = tautomerizationPlugin.getOldNewIndexMap();
                mapBwd = tautomerizationPlugin.getNewOldIndexMap();
            } catch (Exception e) {
                // The log falls back to the molecule name and is replaced by an MRV export when
                // that export succeeds; an export failure is printed and the warning is still
                // logged.
                String stringRepr = workingMol.getName();

                try {
                    stringRepr = MolExporter.exportToFormat(workingMol, "mrv");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                logger.warning("Generic tautomer generation threw exception:" +
                               e.getClass().getName() +
                               " on molecule: \n" +
                               stringRepr +
                               "\npath length: " +
                               pathLength);
                // Any exception from the run leaves the object usable, in the same state as the
                // unsupported case.
                tauMol = workingMol;
                mapFwd = null;
                mapBwd = null;
            }
        }

        /**
         * Returns a new molecule; the mask removes only bit 0x200 and keeps every other bond flag
         * bit as it was.
         */
        private static Molecule removeDoubleBondMarking(Molecule mol) {
            final Molecule molClone = mol.clone();
            // clears the 0x200 flag of every bond on a copy
            for (MolBond bond : molClone.getBondArray()) {
                bond.setFlags(bond.getFlags() &~ 0x200);
            }
            return molClone;

        }

        /**
         * Gives canonical tautomer
         * 
         * @return canonical tautomer
         */
        public Molecule getTautomer() {
            return tauMol;
        }

        /**
         * Mapping between original molecule and canonical tautomer
         * 
         * @return mapping between original molecule and canonical tautomer
         */
        public int[] getFwdMap() {
            return mapFwd;
        }

        /**
         * Mapping between canonical tautomer and original molecule
         * 
         * @return mapping between canonical tautomer and original molecule
         */
        public int[] getBwdMap() {
            return mapBwd;
        }
    }

    /**
     * Turns off all protection in the tautomerizationPlugin
     */
    public static void switchOffAllProtects(TautomerizationPlugin tautomerizationPlugin) {
        tautomerizationPlugin.setProtectAllTetrahedralStereoCenters(false);
        tautomerizationPlugin.setProtectAromaticity(false);
        tautomerizationPlugin.setProtectCharge(false);
        tautomerizationPlugin.setProtectDoubleBondStereo(false);
        tautomerizationPlugin.setProtectEsterGroups(false);
        tautomerizationPlugin.setProtectLabeledTetrahedralStereoCenters(false);
    }

    /**
     * Returns one flag per atom of the SEARCH_INTERNAL layer, true meaning checked; a null mode, a
     * missing tautomer layer or a layer without GENERIC_TAUTOMER leaves every flag true.
     */
    public static boolean[] getCheckedRegion(final MolStack molStack,
                                             TautomerTransformationMode ignoredTautomerTransformationMode) {

        boolean[] result = new boolean[molStack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL)];
        Arrays.fill(result, true);

        if(ignoredTautomerTransformationMode != null) {
            if(molStack.isLayerDefined(MolStack.LayerName.TAUTOMER_REPRESENTATION)) {
                final ChemicalStructure tautomerChemicalStructure = molStack.getMol(MolStack.LayerName.TAUTOMER_REPRESENTATION);
                if(tautomerChemicalStructure.canRepresent(Feature.GENERIC_TAUTOMER)) {
                    final Molecule tautomer = tautomerChemicalStructure.asMolecule();
                    final MolStackMapper tautomerToInternal =
                        molStack.getMapper(MolStack.LayerName.TAUTOMER_REPRESENTATION, MolStack.LayerName.SEARCH_INTERNAL);
                    final int sgroupCount = tautomer.getSgroupCount();
                    for (int i = 0; i < sgroupCount; i++) {
                        final Sgroup sgroup = tautomer.getSgroup(i);
                        // Only DATA sgroups whose field name matches the mode's sgroup name mark
                        // atoms as unchecked.
                        if (sgroup.getSgroupType() == SgroupType.DATA && ((DataSgroup) sgroup).getFieldName().equals(ignoredTautomerTransformationMode.getTautomerizationSgroupName())) {

                            for (int j = 0; j < sgroup.getAtomCount(); j++) {
                                final MolAtom atom = sgroup.getAtom(j);
                                final int indexOfAtom = tautomer.indexOf(atom);
                                // Tautomer atom indexes go through the layer mapper; e.g. with 6
                                // internal atoms and an sgroup on tautomer atoms 2 and 3 mapped to
                                // internal 4 and 5, the result is true for 0 to 3 and false for 4
                                // and 5.
                                result[tautomerToInternal.getIndex(indexOfAtom)] = false;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Convenience wrapper that builds a Tautomerizer and discards its atom maps.
     */
    public static Molecule createTautomer(Molecule mol, int pathLength, TautomerTransformationMode tautomerEqualityMode) {
        return new Tautomerizer(mol, pathLength, tautomerEqualityMode).getTautomer();
    }

    /**
     * Works on a clone with its document; bonds inside GENERIC tautomer sgroups with type up to 3
     * are set to type 0 and then marked aliphatic.
     */
    public static Molecule anyBondize(Molecule mol) {
        Molecule decorated = mol.cloneMoleculeWithDocument();
        // A set keeps each bond once even when it lies in several tautomer sgroups.
        final Set<MolBond> aliphaticBondList = Sets.newHashSet();
        for (Sgroup sgroup : getTautomerSgroups(decorated, TautomerTransformationMode.GENERIC)) {
            for (MolBond bond : sgroup.getBondArray()) {
                if(bond.getType() <= 4 && bond.getType() <= 3) { // not aromatic
                    aliphaticBondList.add(bond);
                    bond.setType(0);
                }
            }
        }

        BondAromaticityMarker.ALIPHATIC.markBonds(decorated, aliphaticBondList);

        return decorated;
    }

    /**
     * Returns the matching DATA sgroups in sgroup order, or an empty list when none match.
     */
    public static List<DataSgroup> getTautomerSgroups(Molecule m, TautomerTransformationMode tautomerTransformationMode) {
        List<DataSgroup> tautomerGroups = Lists.newArrayList();

        for (Sgroup group : m.getSgroupArray()) {
            if (group.getSgroupType() == SgroupType.DATA && ((DataSgroup) group).getFieldName().equals(tautomerTransformationMode.getTautomerizationSgroupName())) {
                tautomerGroups.add((DataSgroup) group);
            }
        }

        return tautomerGroups;
    }


    /**
     * The tautomer is computed from the untouched input, while the regions are attached to a copy
     * whose superatom sgroups have been ungrouped.
     */
    public static ChemicalStructure decorateTautomerRegions(final ChemicalStructure target, int pathLength, TautomerTransformationMode tautomerizatonMethodType) {
        final Molecule input = target.asMolecule();
        final Molecule output = input.cloneMoleculeWithDocument();
        output.ungroupSgroups(EnumSet.of(SgroupType.SUPERATOM));

        final FragmentAwareTautomerizator tautomerizator = new FragmentAwareTautomerizator(input, 0, pathLength, tautomerizatonMethodType);
        final Molecule tautomer = tautomerizator.getTautomer();
        final int[] bwdMap = tautomerizator.getBwdMap();

        // GENERIC copies the tautomer's own region sgroups, while NORMAL_CANONICAL derives regions
        // by comparing bond types; any other mode is rejected.
        switch (tautomerizatonMethodType){
            case GENERIC:
                for (Sgroup sgroup : getTautomerSgroups(tautomer, TautomerTransformationMode.GENERIC)) {
                    final Sgroup newSg = createCorrespondingSgroupInOriginalMol(output, tautomer, bwdMap, sgroup);
                    output.addSgroup(newSg, true);
                }
                break;
            case NORMAL_CANONICAL:
                final Collection<DataSgroup> newSg = createSGroupOfNormalCanonicalTautomerRegions(output, tautomer, bwdMap);
                for (DataSgroup dataSgroup : newSg) {
                    output.addSgroup(dataSgroup, true);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown tautomerization method: " + tautomerizatonMethodType);
        }
        
        return new MoleculeGraphWrapper(output);
    }

    /**
     * Walks each tautomer bond, maps both ends back to output atoms and, where the output has a
     * bond of a different type between them, records a two-atom sgroup holding the tautomer bond
     * type.
     */
    private static Collection<DataSgroup> createSGroupOfNormalCanonicalTautomerRegions(Molecule output, Molecule tautomer, int[] bwdMap) {
        Collection<DataSgroup> tautomerRegionSgroups=null;
        for(int i=0;i<tautomer.getBondCount();i++){
            final MolBond tautomerBond = tautomer.getBond(i);
            final int bwdAtom1Index = bwdMap[tautomer.indexOf(tautomerBond.getAtom1())];
            final int bwdAtom2Index = bwdMap[tautomer.indexOf(tautomerBond.getAtom2())];
            // Negative backward indexes mean the tautomer atom has no counterpart, so that bond is
            // skipped.
            if(bwdAtom1Index >=0 && bwdAtom2Index>= 0){
                final MolBond originalBond = output.getAtom(bwdAtom1Index).getBondTo(output.getAtom(bwdAtom2Index));
                if(originalBond != null && originalBond.getType() != tautomerBond.getType()){
                    // different bond - create sgroup at this position
                    if(tautomerRegionSgroups == null){
                        tautomerRegionSgroups = Lists.newArrayList();
                    }
                    final DataSgroup tautomerRegionSgroup = ((DataSgroup) SgroupFactory.createSgroup(output, SgroupType.DATA));
                    tautomerRegionSgroup.setFieldName(TautomerTransformationMode.NORMAL_CANONICAL.getTautomerizationSgroupName());
                    tautomerRegionSgroup.add(originalBond.getAtom1());
                    tautomerRegionSgroup.add(originalBond.getAtom2());
                    // The tautomer bond type is stored as text, e.g. a double bond where the input
                    // has a single one gives data "2", which recreateNormalCanonicalTautomer
                    // parses back.
                    tautomerRegionSgroup.setData(tautomerBond.getType()+"");
                    tautomerRegionSgroups.add(tautomerRegionSgroup);
                }
            }
        }
        // The list is created only when a difference is found, so a molecule with no changed bonds
        // returns an empty list.
        return tautomerRegionSgroups == null ? Collections.<DataSgroup>emptyList() : tautomerRegionSgroups;
    }

    public static Molecule recreateNormalCanonicalTautomer(Molecule tautomerDecoratedMol) {
        Collection<DataSgroup> sgroups = getTautomerSgroups(tautomerDecoratedMol, TautomerTransformationMode.NORMAL_CANONICAL);
        // With no regions the same instance is returned; otherwise a clone is changed, so the
        // argument is never modified.
        if(sgroups.isEmpty()){
            return tautomerDecoratedMol;
        }else{
            final Molecule mol = tautomerDecoratedMol.cloneMoleculeWithDocument();
            // The sgroups are fetched again from the clone, because the earlier list belongs to
            // the input molecule.
            sgroups = getTautomerSgroups(mol, TautomerTransformationMode.NORMAL_CANONICAL);
            for (DataSgroup sgroup : sgroups) {
                for (MolBond bond : sgroup.getBondArray()) {
                    // Each bond the sgroup reports gets the stored type, and the sgroup is then
                    // ungrouped so no region marker remains.
                    bond.setType(Integer.parseInt(sgroup.getData()));
                }
                mol.ungroupSgroup(sgroup);
            }
            return mol;
        }
    }

    /**
     * Clones the tautomer sgroup into origMol, empties it, then adds the original atom for each
     * tautomer atom via bwdMap; an unmapped atom throws IllegalStateException.
     */
    private static Sgroup createCorrespondingSgroupInOriginalMol(final Molecule origMol, final Molecule genericTautomer, final int[] bwdMap, Sgroup tautomerSgroup) {
        final Sgroup newSg = tautomerSgroup.cloneSgroup(origMol, null);
        removeCloneJunk(newSg);

        for (MolAtom atom : tautomerSgroup.getAtomArray()) {
            final int newIndex = genericTautomer.indexOf(atom);
            final int origIndex = bwdMap[newIndex];
            if(origIndex<0){
                throw new IllegalStateException("Should have got the backward map");
            }
            newSg.add(origMol.getAtom(origIndex));
        }
        return newSg;
    }

    private static void removeCloneJunk(Sgroup newSg) {
        //clone messes up the atoms
        for(int i = newSg.getAtomCount() - 1; 0 <= i; i--) {
            newSg.removeAtom(newSg.getAtom(i));
        }
        newSg.removeBonds();
    }

    /**
     * Ungroups only the sgroups of the given mode on a copy; their atoms and bonds stay in the
     * molecule.
     */
    public static ChemicalStructure undecorateTautomerRegions(final ChemicalStructure target, TautomerTransformationMode tautomerizatonMethodType) {
        final Molecule input = target.asMolecule();

        final Molecule output = input.cloneMoleculeWithDocument();
        for (Sgroup sgroup : getTautomerSgroups(output, tautomerizatonMethodType)) {
            output.ungroupSgroup(sgroup);
        }
        return new MoleculeGraphWrapper(output);
    }

}

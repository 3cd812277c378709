package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.search.model.AtomInitResult;
import beldetia.sss.search.model.BondDataBuilder;
import beldetia.sss.search.model.SearchData;
import beldetia.sss.search.model.WriteOnlySearchData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Set;

/**
 * Builds the search data of one molecule (query or target): the atoms taking part in the search
 * ("inner" atoms, numbered in the order of the rearranged molecule), their types, isotopes,
 * bonds as directed edges and hydrogen counts. Excluded atoms, lone pairs, coordinate multicenter
 * atoms and, depending on the hydrogen mode, explicit hydrogens are left out; in
 * {@link HydrogenInitMode#INITMODE_ALL} the implicit hydrogens become inner atoms appended after
 * the others.
 */
class MoleculeInitializer {

    private static final int TOPOLOGY_MASK = 0xC00;

    private final HydrogenInitMode initMode;
    private final AtomInitResult atomInitResult;
    private final int[] excluded;
    private final MolSearchOptions options;

    MoleculeInitializer(HydrogenInitMode initMode, AtomInitResult atomInitResult, int[] nonInitializedExcludedIdx,
                        MolSearchOptions options) {
        this.initMode = initMode;
        this.atomInitResult = atomInitResult;
        this.excluded = StructureSearchUtils.getEmptyArrayForNull(nonInitializedExcludedIdx);
        this.options = options;
    }

    WriteOnlySearchData initMolecule() throws SearchException {
        SearchData sd = new SearchData();
        Molecule mol = atomInitResult.getMolecule();
        sd.setMolecule(mol);
        sd.setAtomInitResult(atomInitResult);
        sd.setAtomInitializationIndicator(atomInitResult.getInitializationIndicator());
        AtomRearranger rearranger = atomInitResult.getAtomRearranger();
        int[] rearrangedToOrig = rearranger != null ? rearranger.getNewToOld() : null;
        int n = mol.getAtomCount();
        Set<Integer> excludedSet = StructureSearchUtils.getExcludedAtomIndices(n, rearrangedToOrig, excluded);
        int atomsInSearch = StructureSearchUtils.setSpecHLpMultiCenterCount(mol, initMode, excludedSet, options, sd);
        sd.setInitialAtomCount(n);

        // inner numbering of the molecule's atoms
        int[] rearrangedToInner = new int[n];
        Arrays.fill(rearrangedToInner, -1);
        IntVector innerToRearranged = new IntVector(atomsInSearch);
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            if (isInner(i, a, sd, rearrangedToOrig)) {
                rearrangedToInner[i] = innerToRearranged.size();
                innerToRearranged.add(i);
            }
        }
        int heavyInner = innerToRearranged.size();
        // implicit hydrogens as atoms: owner inner atom of each
        IntVector hOwner = new IntVector();
        if (initMode == HydrogenInitMode.INITMODE_ALL) {
            for (int k = 0; k < heavyInner; k++) {
                int h = Math.max(0, sd.getImplicitHCountPerAtom(innerToRearranged.get(k)));
                for (int j = 0; j < h; j++) {
                    hOwner.add(k);
                    innerToRearranged.add(-1);
                }
            }
        }
        if (innerToRearranged.size() != atomsInSearch) {
            throw new SearchException("Inconsistent atom count in search initialization: "
                    + innerToRearranged.size() + " instead of " + atomsInSearch);
        }
        sd.setRearrangedToInnerMap(rearrangedToInner);
        sd.setInnerToRearrangedMap(innerToRearranged.toArray());

        int[] hcount = new int[atomsInSearch];
        int[] explicitH = new int[atomsInSearch];
        for (int k = 0; k < heavyInner; k++) {
            int r = innerToRearranged.get(k);
            MolAtom a = mol.getAtom(r);
            sd.setAtno(k, a.getAtno());
            sd.setMassno(k, a.getMassno());
            sd.setMolAtom(k, a);
            for (int b = 0; b < a.getBondCount(); b++) {
                MolAtom l = a.getLigand(b);
                if (l.getAtno() == MolAtom.HYDROGEN && rearrangedToInner[mol.indexOf(l)] < 0) {
                    explicitH[k]++;
                }
            }
            hcount[k] = explicitH[k] + (initMode == HydrogenInitMode.INITMODE_ALL ? 0 : Math.max(0, sd.getImplicitHCountPerAtom(r)));
        }
        for (int k = heavyInner; k < atomsInSearch; k++) {
            sd.setAtno(k, 1);
        }
        sd.setHcount(hcount);
        sd.setExplicitHCount(explicitH);
        if (initMode == HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY) {
            sd.setHydrogens(hcount);
        }

        // bonds, as two directed edges each
        BondDataBuilder builder = new BondDataBuilder(atomsInSearch);
        int[] outCount = new int[atomsInSearch];
        for (int k = 0; k < heavyInner; k++) {
            MolAtom a = mol.getAtom(innerToRearranged.get(k));
            for (int b = 0; b < a.getBondCount(); b++) {
                outCount[k] += edgeCount(a.getLigand(b), sd, mol, rearrangedToOrig);
            }
        }
        for (int j = 0; j < hOwner.size(); j++) {
            outCount[hOwner.get(j)]++;
            outCount[heavyInner + j] = 1;
        }
        int maxBonds = 0;
        for (int k = 0; k < atomsInSearch; k++) {
            builder.setBondCount(k, outCount[k]);
            maxBonds = Math.max(maxBonds, outCount[k]);
        }
        sd.setMaxBonds(maxBonds);
        for (int k = 0; k < heavyInner; k++) {
            int r = innerToRearranged.get(k);
            MolAtom a = mol.getAtom(r);
            int bondIdx = 0;
            for (int b = 0; b < a.getBondCount(); b++) {
                MolBond bond = a.getBond(b);
                MolAtom to = bond.getOtherAtom(a);
                int toIdx = mol.indexOf(to);
                if (edgeCount(to, sd, mol, rearrangedToOrig) == 0) {
                    continue;
                }
                bondIdx += StructureSearchUtils.storeBond(builder, bondIdx, r, toIdx, to, bond.getType(),
                        bond.getFlags() & TOPOLOGY_MASK, bond.getFlags() & MolBond.CTUMASK, bond.getQuerystr(),
                        sd, mol, initMode, rearrangedToOrig, excluded);
            }
        }
        for (int j = 0; j < hOwner.size(); j++) {
            builder.addBond(hOwner.get(j), heavyInner + j, MolBond.SINGLE, 0, 0, null);
            builder.addBond(heavyInner + j, hOwner.get(j), MolBond.SINGLE, 0, 0, null);
        }
        sd.setBondData(builder.build());
        return sd;
    }

    private boolean isInner(int i, MolAtom a, SearchData sd, int[] rearrangedToOrig) {
        if (a.getAtno() == MolAtom.MULTICENTER && StructureSearchUtils.isCoordinateMulticenterAtom(a)) {
            return false;
        }
        return StructureSearchUtils.isInternalAtom(i, a.getAtno(), initMode, sd.getSpecialHToHandle(i), rearrangedToOrig, excluded);
    }

    /** Number of directed edges a bond to the given ligand gives its inner atom. */
    private int edgeCount(MolAtom to, SearchData sd, Molecule mol, int[] rearrangedToOrig) {
        if (StructureSearchUtils.isCoordinateMulticenterAtom(to)) {
            return StructureSearchUtils.getMultiCenterInternalAtomCount(to, sd, mol, initMode, rearrangedToOrig, excluded);
        }
        return sd.getRearrangedToInnerMap(mol.indexOf(to)) >= 0 ? 1 : 0;
    }
}

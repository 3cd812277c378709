package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.sss.search.stereo.DoubleBondStereo;
import beldetia.sss.search.stereo.DoubleBondStereoMatchTable;
import beldetia.sss.search.stereo.LigandStructure;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Cis/trans (E/Z) check of the query double bonds: once both ends of a query stereo double bond and
 * a ligand on each end are matched, the target bond's stereo relative to the matched ligands must
 * match the query's by the stereo search type (see {@link DoubleBondStereoMatchTable}); otherwise the
 * latest of the four matches is cleared from the search map.
 * Double bond stereo matching mode: 0 all bonds, 1 marked bonds only (stereo-care flags, or any
 * bond of a SMILES/SMARTS query, whose stereo is always drawn on purpose), 2 none.
 */
class DoubleBondMatcher implements MoleculeMatcher {

    private static final int MARKED = 0x300;

    private ReadOnlySearchData query;
    private String queryFormat;
    private ReadOnlySearchData target;
    private MolSearchOptions options;
    private List<int[]> queryBonds;
    private List<DoubleBondStereo> queryStereos;

    @Override
    public void setQuery(ReadOnlySearchData searchData, MolStack molStack) {
        query = searchData;
        queryFormat = formatOf(molStack, searchData);
        queryBonds = null;
    }

    @Override
    public void setTarget(ReadOnlySearchData searchData, MolStack molStack) {
        target = searchData;
    }

    @Override
    public void setSearchOptions(MolSearchOptions searchOptions) {
        options = searchOptions;
        queryBonds = null;
    }

    @Override
    public void compareAllAtoms(SearchMap currentResult) {
        if (queryBonds == null) {
            collectQueryBonds();
        }
    }

    private void collectQueryBonds() {
        queryBonds = new ArrayList<>();
        queryStereos = new ArrayList<>();
        int mode = options.getDoubleBondStereoMatchingMode();
        if (mode == 2 || options.getStereoSearchType() == 1) {
            return;
        }
        Molecule mol = query.getMolecule();
        boolean daylight = MoleculePropertiesUtil.isDaylightFormat(queryFormat);
        for (int a = 0; a < query.getAtomCount(); a++) {
            for (int b : query.getNeighbors(a)) {
                MolBond bond = bondOf(query, a, b);
                if (b < a || bond == null || bond.getType() != MolBond.DOUBLE
                        || mode == 1 && !daylight && (bond.getFlags() & MARKED) == 0) {
                    continue;
                }
                int la = ligand(a, b);
                int lb = ligand(b, a);
                if (la < 0 || lb < 0) {
                    continue;
                }
                DoubleBondStereo s = DoubleBondStereo.fromStereoConstants(
                        mol.getStereo2(bond, atomOf(query, la), atomOf(query, lb), false));
                if (s != null && s != DoubleBondStereo.NONE) {
                    queryBonds.add(new int[] {a, b, la, lb});
                    queryStereos.add(s);
                }
            }
        }
    }

    /** The input format of the molecule given to the search (layers made on the way may not keep it). */
    private static String formatOf(MolStack molStack, ReadOnlySearchData data) {
        com.beldetia.search.model.ChemicalStructure input = molStack == null ? null
                : molStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT);
        String f = input != null ? input.getInputFormat() : null;
        return f != null ? f : data.getMolecule().getInputFormat();
    }

    /** An inner, heavy neighbour of {@code a} other than {@code other}, or -1. */
    private int ligand(int a, int other) {
        for (int l : query.getNeighbors(a)) {
            if (l != other && query.getInnerToRearrangedMap(l) >= 0 && query.getAtno(l) != 1) {
                return l;
            }
        }
        return -1;
    }

    @Override
    public void refine(int depth, SearchMap currentResult, int[] hit) {
        if (queryBonds == null) {
            collectQueryBonds();
        }
        DoubleBondStereoMatchTable table = DoubleBondStereoMatchTable.get(options.getStereoSearchType());
        for (int i = 0; i < queryBonds.size(); i++) {
            int[] q = queryBonds.get(i);
            int last = Math.max(Math.max(q[0], q[1]), Math.max(q[2], q[3]));
            if (last >= depth) {
                continue;
            }
            MolAtom ta = atomOf(target, hit[q[0]]);
            MolAtom tb = atomOf(target, hit[q[1]]);
            MolAtom tla = atomOf(target, hit[q[2]]);
            MolAtom tlb = atomOf(target, hit[q[3]]);
            if (ta == null || tb == null || tla == null || tlb == null || ta.getBondTo(tb) == null) {
                continue;
            }
            Molecule tmol = target.getMolecule();
            MolBond tbond = ta.getBondTo(tb);
            DoubleBondStereo ts = DoubleBondStereo.fromStereoConstants(tmol.getStereo2(tbond, tla, tlb, false));
            LigandStructure structure = tmol.getStereo2(tbond, tla, tlb, true) == 0
                    ? LigandStructure.SYMMETRIC : LigandStructure.ASYMMETRIC;
            if (!table.getComprehensiveMatching(queryStereos.get(i), ts, structure)) {
                currentResult.clearMap(last, hit[last]);
            }
        }
    }

    private static MolAtom atomOf(ReadOnlySearchData data, int inner) {
        int r = inner < 0 ? -1 : data.getInnerToRearrangedMap(inner);
        return r < 0 ? null : data.getMolecule().getAtom(r);
    }

    private static MolBond bondOf(ReadOnlySearchData data, int a, int b) {
        MolAtom x = atomOf(data, a);
        MolAtom y = atomOf(data, b);
        return x == null || y == null ? null : x.getBondTo(y);
    }

    @Override
    public boolean isSpecialQueryH(int atomIndex, MolStack molStack) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int atomIndex, MolStack molStack) {
        return false;
    }
}

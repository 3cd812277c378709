/*
 * Builds one tautomer region from a data Sgroup. Each bond joining two of the Sgroup's atoms is
 * added to the region's bond set and registered in a shared bond-index-to-region map. The region's
 * electron count comes from those bonds in the original molecule, with aromatic bonds counted
 * together as one group. RegionMatcher later attaches a valence checker to target regions through
 * addValenceChecker.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Region representative regardless it is a query or target.
 */
public class RegionRepresentative implements IRegion {

    /**
     * Electrons the region holds, set once from getElectronCnt; RegionMatcher compares pool totals
     * against it.
     */
    int eCnt;
    private int regionId;
    int bondCnt;
    /**
     * Because BondEndPoints equality uses only the two endpoints, each bond is stored once even
     * though the constructor reaches it from both of its atoms.
     */
    private HashSet<Regionalized.BondEndPoints> regionBondIndexes;
    /**
     * Null until addValenceChecker is called.
     */
    private ValenceChecker valenceChecker;
    private DataSgroup sg;

    /**
     * Atom and bond indices are taken from tautomerMol, so the Sgroup's atoms are expected to be
     * that molecule's atoms.
     */
    public RegionRepresentative(final Sgroup sg, final Molecule originalMol, final int regionId, final Map<Integer, IRegion> bondIdToRepresentative, final Molecule tautomerMol) {
        if (!(sg instanceof DataSgroup)) {
            throw new IllegalArgumentException("tautomer region should be specified by datasgroup");
        }
        this.sg = (DataSgroup)sg;
        this.regionId = regionId;

        int bondCntReduntantlyCounted = 0;
        regionBondIndexes = new HashSet<>();

        // Each internal bond is visited twice, once from each end; the map put and the set add
        // simply repeat.
        for (MolAtom a : sg.getAtomArray()) {
            int aIdx = tautomerMol.indexOf(a);
            for (MolAtom molAtom : a.ligands()) {
                if (sg.contains(molAtom)) {
                    bondCntReduntantlyCounted++;
                    MolBond b = a.getBondTo(molAtom);
                    final int bIdx = tautomerMol.indexOf(b);
                    bondIdToRepresentative.put(bIdx, this);
                    regionBondIndexes.add(new Regionalized.BondEndPoints(aIdx, tautomerMol.indexOf(molAtom), bIdx));

                }

            }
        }
        // Atoms are looked up in originalMol by tautomerMol indices, so both molecules must number
        // their atoms alike.
        eCnt = getElectronCnt(regionBondIndexes, originalMol);
        // A ring of five region atoms gives ten visits, hence five bonds.
        bondCnt = bondCntReduntantlyCounted / 2; //the bonds are here 2 times.
    }

    /**
     * A non-aromatic bond adds the maximum electrons of its auxiliary bond region. Aromatic bonds
     * are gathered and counted together by AromaticElectronCountCalculator.
     */
    private int getElectronCnt(
            final Set<Regionalized.BondEndPoints> regionBondIndexes, final Molecule originalMol) {
        int eCount = 0;
        final HashSet<MolBond> aromaticBonds = new HashSet<>();
        for (final Regionalized.BondEndPoints bEndp : regionBondIndexes) {
            MolBond bond = originalMol.getAtom(bEndp.larger).getBondTo(originalMol.getAtom(bEndp.smaller));
            if (bond.getBondType() != BondType.AROMATIC) {
                eCount += AuxilaryRegion.of(bond).expansionConstraint().maxElectrons();
            } else {
                aromaticBonds.add(bond);
            }
        }
        if (!aromaticBonds.isEmpty()) {
            eCount += AromaticElectronCountCalculator.calculateAromaticElectronCount(originalMol, aromaticBonds);
        }
        return eCount;
    }

    @Override
    public String toString() {
        return String.format(" id: %d, eCnt: %d, bondCnt: %d",
                regionId, eCnt, bondCnt);
    }

    @Override
    public ExpansionConstraint expansionConstraint() {
        return ExpansionConstraint.TAUTOMER_REGION;
    }

    public void expand(final ExpansionConstraint constraint) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public int getElectronCount() {
        return eCnt;
    }

    @Override
    public boolean isLogical() {
        return false;
    }

    public void addValenceChecker(final Molecule targetValenceGraph, final Molecule kekuleOrigMol,
                                  final EvolvingGenericTautomer evolvingGenericTautomer, final RegionMatcher regionMatcher) {
        valenceChecker= new ValenceChecker(regionBondIndexes, targetValenceGraph, kekuleOrigMol, evolvingGenericTautomer, regionMatcher);
    }

    @Override
    public ValenceChecker getValenceChecker() {
        return valenceChecker;
    }

    /**
     * Depends only on regionId, while equals stays identity-based. Query and target ids both start
     * at 0, so their regions can share hash codes yet stay distinct.
     */
    @Override
    public int hashCode() {
        return 10 + regionId;
    }

    /**
     * Returns the region's own set, not a copy.
     */
    public Collection<? extends Regionalized.BondEndPoints> getRegionBonds() {
        return regionBondIndexes;
    }

    public DataSgroup getSgroup() {
        return sg;
    }

    /**
     * Checks whether the molecule consists of more than one structure
     * (a reaction with several components or an R-group molecule with R-groups).
     * 
     * @return true if m is a MultiStructureMolecule.
     */
    private static boolean isMultiStructureMolecule(final Molecule m) {
        if (m instanceof RxnMolecule) {
            RxnMolecule rxnMol = (RxnMolecule) m;
            return (rxnMol.getReactantCount() + rxnMol.getAgentCount() + rxnMol.getProductCount() > 1);
        } else if (m instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) m;
            return (rgMol.getRgroupCount() != 0);
        }
        return false;
    }
}

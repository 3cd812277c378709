/*
 * Describes a molecule as tautomer regions for region matching. It gets a kekulé form of the
 * original molecule and collects the generic tautomer's tautomer data Sgroups. If the kekulé form
 * still has aromatic bonds, those are added as extra Sgroups, and each Sgroup becomes a
 * RegionRepresentative whose id is its position. Region constructors fill the bond-to-region map;
 * getRegionForBond adds auxiliary regions to it on demand. buildMatcher pairs a query instance
 * with a target instance.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.BondType;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a molecule by its tautomer regions ({@link RegionRepresentative}s)
 * and maps its bonds to the regions ({@link IRegion}s) they belong to.
 */
public class Regionalized {

    /**
     * Filled by region constructors with genericTautomer bond indices, and then cached by
     * getRegionForBond, which reads bond types from kekuleOrigMol by the same indices.
     */
    Map<Integer, IRegion> bondIdToRepresentative = new HashMap<>();
    final RegionRepresentative[] regions;
    final Molecule kekuleOrigMol;
    final Molecule genericTautomer;

    /**
     * Endpoints are stored in order, so bonds 3-7 and 7-3 are equal; bIdx takes no part in equals
     * or hashCode.
     */
    public static final class BondEndPoints {
        public final int smaller;
        public final int larger;
        public int bIdx;

        BondEndPoints(final int endPoint1, final int endPoint2, final int bIdx) {
            this.bIdx = bIdx;
            this.smaller = endPoint1 < endPoint2 ? endPoint1 : endPoint2;
            this.larger = endPoint1 > endPoint2 ? endPoint1 : endPoint2;
        }

        @Override
        public int hashCode() {
            // For endpoints 3 and 7, this gives (3 << 16) + 7 = 196615.
            return (smaller << 16) + larger;
        }

        @Override
        public boolean equals(final Object obj) {
            if( ! (obj instanceof BondEndPoints)) {
                return false;
            }

            final BondEndPoints other = (BondEndPoints)obj;
            return other.smaller == smaller && other.larger == larger;
        }

        @Override
        public String toString() {
            return String.format("%d - %d (%d)",smaller, larger, bIdx);
        }
    }

    public Regionalized(final Molecule genericTautomer, final Molecule originalMol) {
        this.genericTautomer = genericTautomer;

        // 4: aromatic bond type
        if (MolBondUtil.hasBondWithType(originalMol, 4)) {

            // A molecule stored under this property is used and dearomatized in place; otherwise a
            // clone is dearomatized, leaving originalMol untouched.
            final Object preAAENUM = originalMol.getPropertyObject("PRE_AAENUM");
            if (preAAENUM instanceof Molecule) {
                this.kekuleOrigMol = (Molecule)preAAENUM;
            } else {
                this.kekuleOrigMol = originalMol.clone();
            }

            this.kekuleOrigMol.dearomatize();
        } else {
            // Without aromatic bonds, the original molecule itself is used, not a copy.
            this.kekuleOrigMol = originalMol;
        }

        final Collection<DataSgroup> tautomerSgroups =
                TautomerUtil.getTautomerSgroups(genericTautomer, TautomerTransformationMode.GENERIC);

        // Bonds that stay aromatic after dearomatizing become extra tautomer Sgroups, so they are
        // also handled as regions.
        if (MolBondUtil.hasBondWithType(this.kekuleOrigMol, 4)) {
            AromaticToTautomerSgroupConverter.addAromaticRegionsAsTautomerSgroups(tautomerSgroups,
                                                                                  genericTautomer,
                                                                                  this.kekuleOrigMol);
        }

        // Each region's id is its index in this array.
        regions = new RegionRepresentative[tautomerSgroups.size()];
        {
            int i = 0;
            for (final Sgroup sg : tautomerSgroups) {
                regions[i] = new RegionRepresentative(sg, this.kekuleOrigMol, i, bondIdToRepresentative, genericTautomer);
                i++;
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("regionCnt: ");
        sb.append(this.regions.length);
        sb.append("\n");
        for (final IRegion r : regions) {
            sb.append(r.toString());
        }
        return sb.toString();
    }

    public static RegionMatcher buildMatcher(final Regionalized rq, final Regionalized rt) {
        return new RegionMatcher(rq, rt);
    }

    /**
     * Treats the other molecule's bond as not aromatic.
     */
    public IRegion getRegionForBond(final int qBondIdx) {
        return getRegionForBond(qBondIdx, false);
    }

    /**
     * A bond in no region gets an auxiliary region for its adjusted type, cached by index, so the
     * aromatic flag of the first lookup decides what later lookups of that bond return. A
     * SINGLE_OR_AROMATIC bond looked up with false becomes SINGLE.
     */
    public IRegion getRegionForBond(final int qBondIdx, final boolean isOriginalBondAromatic) {

        IRegion region = bondIdToRepresentative.get(qBondIdx);
        if (region == null) {
            BondType bondType = kekuleOrigMol.getBond(qBondIdx).getBondType();
            bondType = correctQueryBondType(isOriginalBondAromatic, bondType);
            region = AuxilaryRegion.of(bondType);
            bondIdToRepresentative.put(qBondIdx, region);
        }
        return region;
    }

    /**
     * Resolves "or aromatic" query bond types to single or double bonds when the
     * target bond is not aromatic, and query bond types to aromatic when it is.
     */
    BondType correctQueryBondType(final boolean isOriginalBondAromatic, BondType bondType) {
        if (!isOriginalBondAromatic && bondType == BondType.SINGLE_OR_AROMATIC) {
            bondType = BondType.SINGLE;
        }
        if (!isOriginalBondAromatic && bondType == BondType.DOUBLE_OR_AROMATIC) {
            bondType = BondType.DOUBLE;
        }
        // Applied after the two checks above, so any query bond type becomes AROMATIC when the
        // other bond is aromatic.
        if (isOriginalBondAromatic && bondType.isQueryBond()) {
            bondType = BondType.AROMATIC;
        }
        return bondType;
    }

}

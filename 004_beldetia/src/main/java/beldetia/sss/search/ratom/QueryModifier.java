/*
 * Prepares a substructure query by deleting the atoms SearchUtil.isUndefinedRAtom reports, unless
 * they are excluded, and later extends hits through a validator. modify clones the query, rejects
 * unsupported cases, clears bond query-stereo and topology flags and gives every fragment a 'c'
 * component number. It then sets 's' connection counts around those atoms, deletes them and
 * records an index map from original to modified atoms. modify(int[]) translates index lists
 * through that map, and extendHitToGroups hands the map, the target and the settings to a
 * QueryModifierHitValidator. setTarget must precede extendHitToGroups.
 */
package beldetia.sss.search.ratom;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.google.common.primitives.Ints;

import java.util.HashSet;
import java.util.Set;

public class QueryModifier {

    /**
     * The query last given to modify; inited() tests it.
     */
    private Molecule origQuery = null;

    private Molecule target = null;

    /**
     * Target exclusion indexes, passed unchanged to the group handler and the validator.
     */
    private int[] targetExclude = null;

    /**
     * Set by modify when bond query flags were cleared or QueryModifierUtil.hasStereo reports
     * stereo; passed to the validator.
     */
    private boolean hasQueryProps = false;

    /** From original to modified */
    private int[] queryOrigToModified = null;

    /**
     * Mode code for undefined R atoms, default 2. Values 2, 3 and 4 count as matching groups; 2
     * also lets setConnectionCounts fill -1 counts, and 4 skips component numbering.
     */
    private int undefinedRAtom = 2;

    private boolean bridgingRAllowed = false;

    /**
     * Shared by every validator that extendHitToGroups creates; configured by setSearchOptions,
     * setTarget and modify.
     */
    private final GroupHitHandler groupHitHandler = new GroupHitHandler();

    private boolean keepGroupOrder = false;

    public QueryModifier() {
        super();
    }

    public void setKeepGroupOrder(final boolean keepGroupOrder) {
        this.keepGroupOrder  = keepGroupOrder;
    }

    public void setSearchOptions(final SearchOptions searchOptions, final boolean fullSearch) {
        groupHitHandler.setSearchOptions(searchOptions, fullSearch);
        setUndefinedRAtom(searchOptions.getUndefinedRAtom());
        setBridgingRAllowed(searchOptions.isBridgingRAllowed());
    }

    public void setUndefinedRAtom(final int undefinedRAtom) {
        this.undefinedRAtom = undefinedRAtom;
    }

    public int getUndefinedRAtom() {
        return undefinedRAtom;
    }

    public boolean isUndefinedRAtomMatchingGroup() {
        return undefinedRAtom == 2 || undefinedRAtom == 3 || undefinedRAtom == 4;
    }

    public void setBridgingRAllowed(final boolean value) {
        bridgingRAllowed = value;
    }

    public boolean isBridgingRAllowed() {
        return bridgingRAllowed;
    }

    public Molecule getOrigQuery() {
        return origQuery;
    }

    /**
     * Removes the undefined R atoms that are not excluded from a clone of the query.
     *
     * @return  the modified query, or the original one if it is not modified
     */
    public Molecule modify(final Molecule origQuery, final int[] exclude)
                throws UnsupportedQueryException {

        this.origQuery = origQuery;
        // The query and its exclusions reach the group handler even when nothing is removed.
        groupHitHandler.setQuery(origQuery, exclude);

        Molecule query = null;
        Set<MolAtom> undefRs = null;
        final RgMolecule rgQuery = origQuery instanceof RgMolecule ? ((RgMolecule) origQuery) : null;
        // The clone is made lazily on the first match, so an unmodified query is never cloned.
        // undefRs takes the clone's atom at the same index, which relies on the clone keeping atom
        // order.
        for (int i = origQuery.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom atom = origQuery.getAtom(i);
            if (SearchUtil.isUndefinedRAtom(atom, rgQuery)
                        && !Ints.contains(exclude, i)) {
                if (query == null) {
                    query = origQuery.clone();
                    undefRs = new HashSet<MolAtom>(query.getAtomCount());
                }
                undefRs.add(query.getAtom(i)); // modified-query's R
            }
        }

        if (query == null) {
            // Nothing to remove; queryOrigToModified is left as it was.
            return origQuery;
        }

        // These checks run before the clone is changed.
        QueryModifierUtil.throwExceptionForUnsupportedCases(undefRs);

        // clearQueryProps comes first so it always runs; hasStereo is consulted only when no flags
        // were cleared.
        hasQueryProps = clearQueryProps(query) || QueryModifierUtil.hasStereo(undefRs, query);

        // Conflicting component numbers abandon the clone and return the original query;
        // hasQueryProps keeps the value just set.
        if (!setComponentNumbers(query)) {
            return origQuery;
        }

        // Runs before the removal, so neighbour bond counts still include their bonds to the
        // removed atoms.
        setConnectionCounts(query, undefRs);

        // Atom order is captured before removal; for an RgMolecule only the root's atoms are
        // mapped.
        final MolAtom[] atomsBeforeChanges = rgQuery == null ? query.getAtomArray()
                    : ((RgMolecule) query).getRoot().getAtomArray();

        for (MolAtom undefR : undefRs) {
            query.removeAtom(undefR);
        }

        // Example: atoms A, R and B at indexes 0, 1 and 2, with R removed, map A to 0 and B to 1.
        queryOrigToModified = new int[atomsBeforeChanges.length];
        for (int i = 0; i < atomsBeforeChanges.length; ++i) {
            queryOrigToModified[i] = query.indexOf(atomsBeforeChanges[i]);
        }

        return query;
    }

    /** @return TRUE if values in query have changed */
    private static boolean clearQueryProps(final Molecule mol) {

        // Bits are zeroed with setFlags(0, mask); the result reports whether any bond had one of
        // them set.
        boolean cleared = false;
        for (MolBond bond : mol.bonds()) {
            final int flags = bond.getFlags();
            if ((flags & 0xC00) != 0) { // query stereo
                bond.setFlags(0, 0xC00);
                cleared = true;
            }
            if ((flags & 0xF000) != 0) { // topology
                bond.setFlags(0, 0xF000);
                cleared = true;
            }
        }

        return cleared;
    }

    /**
     * Returns the same array when no map exists, otherwise a new one; for example, with R at 1
     * removed from three atoms, {0, 2} becomes {0, 1}.
     */
    public int[] modify(final int[] origIndexes) {
        if (origIndexes == null) {
            return null;
        }
        if (queryOrigToModified == null) {   // not initialized
            return origIndexes;
        }

        final int[] indexes = new int[origIndexes.length];
        for (int i = 0; i < origIndexes.length; ++i) {
            indexes[i] = queryOrigToModified[origIndexes[i]];
        }

        return indexes;
    }

    public void setTarget(final Molecule mol, final int[] exclude) {
        // A Supergraph target is replaced by its converted Markush form before it is stored and
        // passed on.
        target = (mol instanceof Supergraph) ? ((Supergraph) mol).getConvertedMarkush() : mol;
        targetExclude = exclude;
        groupHitHandler.setTarget(target, exclude);
    }

    public boolean extendHitToGroups(
                        final HeavyMatchFirstSorter result, final SearchHit hit)
                    throws SearchException {

        // A new validator is built for each hit from this object's current state and the hit's
        // group hit, and it fills result.
        final QueryModifierHitValidator validator = new QueryModifierHitValidator(
                    undefinedRAtom, queryOrigToModified,
                    target, targetExclude,
                    origQuery, bridgingRAllowed, keepGroupOrder,
                    hasQueryProps, groupHitHandler, hit.getGroupHit());

        return validator.extendHitToGroups(result);
    }

    /**
     * Assigns a 'c' component number to all query atoms,
     * the same one to all atoms of a fragment.
     *
     * @return FALSE if atoms of a fragment have different component numbers
     */
    private boolean setComponentNumbers(Molecule mol) {

        // In mode 4, component numbers are left as they are.
        if (undefinedRAtom == 4) {
            return true;
        }

        final int[] fragIds = mol.getFragIds(0);
        int maxCompNo = -1;

        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {

            final MolAtom atom = mol.getAtom(i);
            // A 'c' value of -1 is treated as unset.
            final int compNo = atom.getQPropAsInt("c");

            // First pass: spreads each set number over its whole fragment while tracking the
            // largest one; a fragment holding both 1 and 2 returns false.
            if (compNo != -1) {
                maxCompNo = Math.max(compNo, maxCompNo);
                final int fragId = fragIds[i];
                for (int j = 0; j < fragIds.length; ++j) {
                    if (fragIds[j] == fragId) {
                        final MolAtom fragAtom = mol.getAtom(j);
                        final int fragCompNo = fragAtom.getQPropAsInt("c");
                        if (fragCompNo == -1) {
                            fragAtom.setQProp("c", compNo);
                        } else if (fragCompNo != compNo) {
                            return false;
                        }
                    }
                }
            }
        }

// fragments still without component number get new ones
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {

            final MolAtom atom = mol.getAtom(i);
            final int compNo = atom.getQPropAsInt("c");

            // Second pass: each fragment that is still unset gets the next number above the
            // largest; with 2 as the largest, two such fragments get 3 and 4.
            if (compNo == -1) {
                ++maxCompNo;
                final int fragId = fragIds[i];
                for (int j = 0; j < fragIds.length; ++j) {
                    if (fragIds[j] == fragId) {
                        final MolAtom fragAtom = mol.getAtom(j);
                        fragAtom.setQProp("c", maxCompNo);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Sets the 's' connection count of the neighbours of undefined R atoms
     * and of the other atoms with an 's' value of -1.
     */
    private void setConnectionCounts(final Molecule mol, final Set<MolAtom> undefRs) {
        final Set<MolAtom> undefRNeighborhood = new HashSet<MolAtom>(mol.getAtomCount());
        for (MolAtom undefR : undefRs) {
            undefRNeighborhood.add(undefR);
            for (int i = undefR.getBondCount() - 1; i >= 0; --i) {
                final MolAtom neighbour = undefR.getLigand(i);
                undefRNeighborhood.add(neighbour);
                if (QueryModifierUtil.isSPropertyUnsupported(neighbour)) {
                    continue;
                }

                final int connectionCount = neighbour.getQPropAsInt("s");
                // A -2 value is always recomputed, -1 only in mode 2. Example: three bonds, one of
                // them to an explicit hydrogen, give s = 3 - 1 = 2.
                if (connectionCount == -2 || connectionCount == -1 && undefinedRAtom == 2) {
                    neighbour.setQProp("s", neighbour.getBondCount() - QueryModifierUtil.getExplicitHcount(neighbour));
                }
            }
        }

        // Atoms away from the removed atoms and their neighbours keep their count unless it is -1,
        // which becomes -2.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            final MolAtom atom = mol.getAtom(i);
            if (undefRNeighborhood.contains(atom)) {
                continue;
            }
            if (QueryModifierUtil.isSPropertyUnsupported(atom)) {
                continue;
            }
            final int connectionCount = atom.getQPropAsInt("s");
            if (connectionCount == -1) {
                atom.setQProp("s", -2);
            }
        }
    }

    /**
     * Leaves target, hasQueryProps and the group handler's settings unchanged.
     */
    public void clear() {
        origQuery = null;
        queryOrigToModified = null;
    }

    public boolean inited() {
        return origQuery != null;
    }

    public boolean modified() {
        return queryOrigToModified != null;
    }

}

/*
 * Base for builders that walk a rearranged molecule and produce QueryProperties. Subclasses are
 * called to size storage for atoms, visit each atom, size storage for edges, visit each edge, then
 * build. When a tautomer comparator is used, the constructor collects every atom in the molecule's
 * generic tautomer Sgroups; those atoms are then reported as not having a determinable implicit
 * hydrogen count.
 */
package beldetia.sss.search.model;

import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class QueryPropertiesBuilder {

    /**
     * Left for subclasses to allocate and fill; this class only declares it.
     */
    protected BitSet implicitHCountUnDeterminable;

    private Set<MolAtom> tautomerSgroupAtomsComparedByTautomerComparator;

    protected final Molecule rearrangedMol;

    public abstract void prepareForAtomCount(int atomCount);

    public abstract void visitAtom(int atomIndex, MolAtom atom);

    public abstract void prepareForEdgeCount(int edgeCount);

    public abstract void visitEdge(int edgeIndex, DirectedEdge edge);

    public abstract QueryProperties build();

    /**
     * An atom is not determinable if any of its bonds has one of the four listed query bond types,
     * or if it belongs to a tautomer Sgroup handled by the tautomer comparator.
     */
    protected boolean isImplicitHCountDeterminable(MolAtom atom) {
        boolean determinableForThisAtom = true;
        for (MolBond molBond : atom.bonds()) {
            switch (molBond.getBondType()) {
                case ANY:
                case SINGLE_OR_AROMATIC:
                case SINGLE_OR_DOUBLE:
                case DOUBLE_OR_AROMATIC:
                    determinableForThisAtom = false;
                    break;
                default:
                    break;
            }
        }
        return determinableForThisAtom && !this.tautomerSgroupAtomsComparedByTautomerComparator.contains(atom);
    }

    public QueryPropertiesBuilder(Molecule rearrangedMol, boolean hasTautomerComparator) {
        this.rearrangedMol = rearrangedMol;
        // Without a tautomer comparator the set is empty, so the membership test in
        // isImplicitHCountDeterminable never excludes an atom.
        if (hasTautomerComparator) {
            this.tautomerSgroupAtomsComparedByTautomerComparator = TautomerUtil.getTautomerSgroups(rearrangedMol, TautomerTransformationMode.GENERIC).stream()
                    .map(sg -> sg.getAtomArray())
                    .flatMap(atomArray -> Arrays.stream(atomArray))
                    .collect(Collectors.toSet());
        } else {
            this.tautomerSgroupAtomsComparedByTautomerComparator = Collections.emptySet();
        }
    }

}

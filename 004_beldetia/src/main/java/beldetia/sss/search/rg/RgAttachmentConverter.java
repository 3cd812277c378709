/*
 * Collects the outer attachment atoms of an R-group member, one processOuterAtom call each, into a
 * set of atomic numbers and a conversion level. createReplacementAtom then builds one atom that
 * sums them up. RgMember calls it once for each attachment point.
 */
package beldetia.sss.search.rg;

import beldetia.struc.MolAtom;

import com.beldetia.search.util.AtomTypeClassifier;
import com.google.common.primitives.Ints;

import java.util.HashSet;
import java.util.Set;

class RgAttachmentConverter {

    private enum ConversionType {

        CONCRETE, ANY, ANY_H
    }
    /**
     * The level starts at CONCRETE and only rises, to ANY and then to ANY_H; no branch lowers it.
     * Atomic numbers are still collected at ANY or ANY_H, but createReplacementAtom reads them
     * only at CONCRETE.
     */
    private ConversionType conversionType = ConversionType.CONCRETE;
    private Set<Integer> atomTypes = new HashSet<Integer>();

    /**
     * Process an outer attachment atom of a rGroup member.
     *
     * @param atom the outer attachment atom
     */
    void processOuterAtom(MolAtom atom) {
        int atno = atom.getAtno();
        if (AtomTypeClassifier.isChemicalAtom(atno)) {
            atomTypes.add(atno);
        } else {
            switch (atno) {
                case 128:
                    // For atno 128, every value from the atom's getList is added, so list atoms
                    // and plain chemical atoms merge into the same set.
                    for (int an : atom.getList()) {
                        atomTypes.add(an);
                    }
                    break;
                case 131:
                case 132:
                    // The guard keeps ANY_H from dropping back to ANY. Outer atoms 131 then 140
                    // give ANY_H, and 140 then 131 also give ANY_H.
                    if (conversionType != ConversionType.ANY_H) {
                        conversionType = ConversionType.ANY;
                    }
                    break;
                default:
                    conversionType = ConversionType.ANY_H;
            }
        }
    }

    MolAtom createReplacementAtom() {
        switch (conversionType) {
            case CONCRETE:
                // The set is empty only if no atom was processed, or if every atom processed was a
                // 128 with an empty list. Either way the result is a 131 atom, the same as ANY.
                if (atomTypes.isEmpty()) {
                    return new MolAtom(131);
                } else if (atomTypes.size() == 1) {
                    return new MolAtom(atomTypes.iterator().next());
                } else {
                    // Two or more types make a 128 atom with all of them in its list. The list
                    // order follows HashSet iteration, so it is not fixed.
                    MolAtom atom = new MolAtom(128);
                    atom.setList(Ints.toArray(atomTypes));
                    return atom;
                }
            case ANY:
                return new MolAtom(131);
            default:
                MolAtom atom = new MolAtom(136);
                atom.setAliasstr("AH");
                return atom;
        }
    }
    
}

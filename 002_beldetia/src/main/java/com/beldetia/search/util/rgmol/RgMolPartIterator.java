/*
 * Walks an R-group molecule part by part: the root first, then every member of each R-group in
 * group order, each wrapped with its group id. One part is always prepared ahead, so hasNext only
 * tests whether that prepared part is null.
 */
package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Iterator;

public class RgMolPartIterator implements Iterator<RgMolPart> {
    private RgMolPart element;
    private int rgIndex;
    private int rgOffset;
    private final RgMolecule rgMol;

    /**
     * Create an iterator pointing to the root molecule.
     *
     * @param rgmol the molecule to iterate on
     */
    public RgMolPartIterator(RgMolecule rgmol) {
        this.rgMol = rgmol;
        this.element = new RgMolPart(rgmol.getRoot());
        this.rgIndex = 0;
        this.rgOffset = 0;
    }

    @Override
    public boolean hasNext() {
        return element != null;
    }

    @Override
    public RgMolPart next() {
        RgMolPart next = element;
        element = extracted();
        return next;
    }

    private RgMolPart extracted() {
        Molecule member;
        for (; rgIndex < this.rgMol.getRgroupCount(); ++rgIndex) {
            // rgOffset is bumped before returning because the return skips the loop's own
            // increment; the next call resumes at the following member.
            for (; rgOffset < this.rgMol.getRgroupMemberCount(rgIndex); ++rgOffset) {
                member = this.rgMol.getRgroupMember(rgIndex, rgOffset);
                // update the pointers before return ...
                this.rgOffset++;
                return new RgMolPart(member, this.rgMol.getRgroupId(rgIndex));
            }
            rgOffset = 0;
        }
        return null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}

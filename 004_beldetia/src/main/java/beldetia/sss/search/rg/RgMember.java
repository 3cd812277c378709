/*
 * Builds a search molecule from a clone of an R-group member. Each attachment atom is turned into
 * the atom made by the converter at the same position, and the inner and outer atom indexes are
 * recorded. Search hits are then collected in two parallel lists. Each extended hit is stored with
 * a base hit that leaves out the outer attachment positions.
 */
package beldetia.sss.search.rg;

import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class RgMember {

    private Molecule searchMol = null;
    private int[] attachmentInnerIndexes = null;
    private int[] attachmentOuterIndexes = null;
    
    /// Search hits:
    private List<SearchHit> baseSearchHits = new ArrayList<SearchHit>();
    private List<SearchHit> extendedSearchHits = new ArrayList<SearchHit>();
    
    private List<Hashtable<String,Boolean>> stereoList = null;

    /* package private */ RgMember(
            Molecule rgMemberMolecule,
            RgAttachmentConverter[] attachmentConverters)
            throws SearchException {
        // The clone is changed in place below, so the caller's member molecule is left as it was.
        this.searchMol = rgMemberMolecule.clone();
        MolAtom[] attachmentAtoms = MolImportUtil.getAttachments(searchMol);
        // Converters are paired with attachment atoms by position, so the i-th converter builds
        // the replacement for the i-th attachment.
        if (attachmentAtoms.length != attachmentConverters.length) {
            throw new UnsupportedQueryException("Number of attachment points are not consistent for R-group");
        }
        MolAtom[] innerAtoms = getInnerAtoms(attachmentAtoms);
        replaceAttachmentAtoms(attachmentAtoms, innerAtoms, attachmentConverters);
        this.attachmentInnerIndexes = getAtomIndexes(searchMol, innerAtoms);
        this.attachmentOuterIndexes = getAtomIndexes(searchMol, attachmentAtoms);
    }

    private static MolAtom[] getInnerAtoms(MolAtom[] attachmentAtoms)
            throws SearchException {
        MolAtom[] innerAtoms = new MolAtom[attachmentAtoms.length];
        for (int i = 0; i < attachmentAtoms.length; i++) {
            // Each attachment atom must have exactly one bond. Its only ligand is the inner atom
            // in the member body, and the getBond(0) call during replacement relies on that single
            // bond.
            if (attachmentAtoms[i].getBondCount() != 1) {
                throw new SearchException("Attachment point atom must have exactly one connection.");
            } else {
                innerAtoms[i] = attachmentAtoms[i].getLigand(0);
            }
        }
        return innerAtoms;
    }

    private void replaceAttachmentAtoms(
            MolAtom[] attachmentAtoms,
            MolAtom[] innerAtoms,
            RgAttachmentConverter[] attachmentConverters) {
        for (int i = 0; i < attachmentAtoms.length; i++) {
            MolAtom attAtom = attachmentAtoms[i];
            MolAtom replacement = attachmentConverters[i].createReplacementAtom();
            // The attachment atom object is kept and set from the replacement, not swapped out.
            // This is why getAtomIndexes can still find it in searchMol afterwards. Its one bond
            // then gets type 0.
            attAtom.set(replacement);
            attAtom.getBond(0).setType(0);
        }
    }

    private static int[] getAtomIndexes(Molecule mol, MolAtom[] atoms) {
        int[] result = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            // The result follows the order of the input array, so inner index i and outer index i
            // belong to the same attachment point.
            result[i] = mol.indexOf(atoms[i]);
        }
        return result;
    }

    /* package private */ Molecule getSearchMolecule() {
        return searchMol;
    }

    public int[] getAttachmentInnerAtomIndexes() {
        return attachmentInnerIndexes;
    }

    public int[] getAttachmentOuterAtomIndexes() {
        return attachmentOuterIndexes;
    }

    /* RGroup searchHit handling */
    /* package private */ void clearSearchHits() {
        baseSearchHits.clear();
        extendedSearchHits.clear();
    }

    void addSearchHit(SearchHit extendedHit) {
        // Both lists are appended together, so base hit i always belongs to extended hit i.
        // clearSearchHits empties both at once.
        baseSearchHits.add(computeBaseSearchHit(extendedHit));
        extendedSearchHits.add(extendedHit);
    }

    private SearchHit computeBaseSearchHit(SearchHit extendedHit) {
        int[][] extGroupHit = extendedHit.getGroupHit();
        // The extended group hit is read as one row per searchMol atom index. With 6 atoms and
        // outer indexes {4,5}, the base hit has 4 rows, copied from rows 0 to 3.
        int baseHitLength = this.searchMol.getAtomCount() - this.attachmentOuterIndexes.length;
        int[][] baseGroupHit = new int[baseHitLength][];
        // baseIdx only moves on kept rows, so the rows that remain keep their relative order with
        // no gaps.
        for (int idx = 0, baseIdx = 0; idx < extGroupHit.length; idx++) {
            if (!Ints.contains(attachmentOuterIndexes, idx)) {
                baseGroupHit[baseIdx] = extGroupHit[idx];
                ++baseIdx;
            }
        }
        return new SearchHit(baseGroupHit);
    }

    List<SearchHit> getBaseSearchHits() { // Package private
        return baseSearchHits;
    }

    List<SearchHit> getExtendedSearchHits() { // Package private
        return extendedSearchHits;
    }

    int[][] getSingleBaseHits() {
        int[][] hitList = new int[baseSearchHits.size()][];
        for (int hitInd = 0; hitInd < hitList.length; hitInd++) {
            // One row per stored base hit, in insertion order, each taken from getSingleHit.
            hitList[hitInd] = baseSearchHits.get(hitInd).getSingleHit();
        }
        return hitList;
    }

    void setStereoList(List<Hashtable<String,Boolean>> stereoList) {
        // The list is stored as given, and getStereoList returns null until this is called.
        this.stereoList = stereoList;

    }

    public List<Hashtable<String,Boolean>> getStereoList() {
        return stereoList;
    }
}

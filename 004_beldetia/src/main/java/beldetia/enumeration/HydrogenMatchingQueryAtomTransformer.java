/*
 * Rewrites terminal query atoms that may match hydrogen into R-group references, each R-group
 * holding a hydrogen member and a non-hydrogen member, and wraps the result in an EnumeratedMol.
 * transform creates a fresh instance per call because enumMol and nextRgIndex hold per-molecule
 * state. transformMol walks the atoms and creates the RgMolecule copy lazily, only at the first
 * atom that needs an R-group, except that an RgMolecule input is cloned up front and the clone is
 * the one walked and edited. Each rewrite first picks an unused R-group id, adds the two members,
 * then turns the original atom into a reference to that id. For a plain Molecule, the loop edits
 * atoms of the input molecule itself.
 */
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Transform hydrogen matching query atoms into R-groups
 *
 */
public class HydrogenMatchingQueryAtomTransformer {

    /**
     * Aliases handled for atoms with atomic number 136; any other alias leaves such an atom
     * unchanged.
     */
    private static final Set<String> TRANSFORMED_QUERY_ATOMS = Sets.newHashSet("AH", "QH", "MH", "XH");
    private final Molecule origMol;
    /**
     * Stays null until the first rewrite, unless the input is already an RgMolecule; transformMol
     * returns it only when it is non-null.
     */
    private RgMolecule enumMol;
    /**
     * Last R-group id that was handed out; it starts at 0, so the first id assigned is at least 1.
     */
    private int nextRgIndex;

    private HydrogenMatchingQueryAtomTransformer(Molecule origMol) {
        this.origMol = origMol;
        this.enumMol = null;
        this.nextRgIndex = 0;
    }

    /**
     * Transform hydrogen-matching query atoms (AH, QH, MH, XH) to enumerable form:
     * AH -> [#1].[A&!#1]
     * QH -> [#1].[Q&!#1]
     * MH -> [#1].[M&!#1]
     * XH -> [#1].[X&!#1]
     * [#7,#8] -> [#1].[#7,#8]
     * [!#6] -> [#1].[!#6&!H]
     *
     * @param molecule molecule to transform
     * @return new molecule, where transformed atoms are in RGroups.
     */
    public static EnumeratedMol transform(Molecule molecule) {
        HydrogenMatchingQueryAtomTransformer hydrogenMatchingQueryAtomTransformer = new HydrogenMatchingQueryAtomTransformer(molecule);
        return new EnumeratedMol(hydrogenMatchingQueryAtomTransformer.transformMol(molecule));
    }

    private Molecule transformMol(Molecule origMol) {
        Molecule iteratedMol = getIteratedMol();

        for (MolAtom origAtom : iteratedMol.atoms()) {
            // Only atoms with exactly one bond are rewritten; unbonded atoms and atoms bonded in
            // several places are skipped.
            if (origAtom.getBondCount() != 1) {
                continue;
            }
            int atno = origAtom.getAtno();
            if (atno == 136) {
                String alias = origAtom.getAliasstr();
                if (TRANSFORMED_QUERY_ATOMS.contains(alias)){

                    createEnumMolByCloningIfNeeded();
                    setNextFreeRGroupIndex();

                    enumMol.addRgroup(nextRgIndex, createGroup(createAtomByCloning(origAtom, 1)));
                    enumMol.addRgroup(nextRgIndex, createGroup(createAtomWithoutH(origAtom)));
                    changeOrigAtomToRgroup(origAtom);
                }
            } else if (atno == 128) {
                // A list with one entry is collapsed into a plain atom of that number, with no
                // R-group needed.
                int[] list = origAtom.getList();
                if (list.length == 1) {
                    origAtom.setAtno(list[0]);
                    origAtom.setList(null);
                } else if (list.length >= 2) {
                    // Only lists that contain 1 are rewritten. For {1,7}, hydrogen sits at index
                    // 0, so the second member is a clone with atomic number list[1] = 7. For
                    // {1,7,8}, the second member is a list atom {7,8} of the same type 128.
                    int indexOfHydrogen = ArrayUtils.indexOf(list, 1);
                    if (indexOfHydrogen != -1) {
                        createEnumMolByCloningIfNeeded();
                        setNextFreeRGroupIndex();

                        enumMol.addRgroup(nextRgIndex, createGroup(createAtomByCloning(origAtom, 1)));
                        if (list.length == 2) {
                            int otherAtno = list[1 - indexOfHydrogen];
                            enumMol.addRgroup(nextRgIndex, createGroup(createAtomByCloning(origAtom, otherAtno)));
                        } else {
                            int[] listWithoutH = ArrayUtils.remove(list, indexOfHydrogen);
                            enumMol.addRgroup(nextRgIndex, createGroup(createListAtom(origAtom, 128, listWithoutH)));
                        }
                        changeOrigAtomToRgroup(origAtom);
                    }
                }
            } else if (atno == 129) {
                int[] list = origAtom.getList();

                // Atoms of type 129 are rewritten only when their list lacks 1. For {6}, the
                // members become a hydrogen atom and a type-129 list atom {1,6}.
                int indexOfHydrogen = ArrayUtils.indexOf(list, 1);
                if (indexOfHydrogen == -1) {
                    createEnumMolByCloningIfNeeded();
                    setNextFreeRGroupIndex();

                    enumMol.addRgroup(nextRgIndex, createGroup(createAtomByCloning(origAtom, 1)));
                    int[] listWithHydrogen = ArrayUtils.add(list, 0, 1);
                    enumMol.addRgroup(nextRgIndex, createGroup(createListAtom(origAtom, 129, listWithHydrogen)));
                    changeOrigAtomToRgroup(origAtom);
                }
            }
        }

        if (enumMol != null) {
            return enumMol;
        } else {
            return origMol;
        }
    }

    /**
     * clear runs before the new settings, so no earlier query or alias data stays on the reference
     * atom; the list is nulled because the atom is no longer a list atom.
     */
    private void changeOrigAtomToRgroup(MolAtom origAtom) {
        origAtom.clear();
        origAtom.setAtno(134);
        origAtom.setRgroup(nextRgIndex);
        origAtom.setList(null);
    }

    private Molecule getIteratedMol() {
        Molecule iteratedMol;
        // For an RgMolecule input, the clone is made before iterating so that edits land in the
        // copy rather than in the input.
        if (origMol instanceof RgMolecule) {
            createEnumMolByCloningIfNeeded();
            iteratedMol = enumMol;
        } else {
            iteratedMol = origMol;
        }
        return iteratedMol;
    }

    /**
     * Increments the id and recurses whenever it equals an existing R-group definition id or an
     * atom's R-group reference. For example, if ids 1 and 2 are taken and the counter is 0, it
     * moves to 1, then 2, then stops at 3. Each consecutive taken id adds one recursion level.
     */
    private void setNextFreeRGroupIndex() {
        nextRgIndex++;
        int n = enumMol.getRgroupCount();
        for (int i =0; i < n; i++) {
            if (nextRgIndex == enumMol.getRgroupId(i)) {
                setNextFreeRGroupIndex();
            }
        }
        int n1 = enumMol.getGraphUnion().getAtomCount();
        for (int i =0; i < n1; i++) {
            int r = enumMol.getAtom(i).getRgroup();
            if(nextRgIndex == r) {
                setNextFreeRGroupIndex();
            }
        }
    }

    /**
     * Runs at most once per instance; it copies the input format and prepares the copy for
     * EnumeratedMol's index-map calculation before any atom is changed.
     */
    private void createEnumMolByCloningIfNeeded() {
        if (enumMol == null) {
            if (origMol instanceof RgMolecule) {
                RgMolecule origRgMol = (RgMolecule) origMol;
                enumMol = origRgMol.clone();
            } else {
                enumMol = new RgMolecule(origMol);
            }
            enumMol.setInputFormat(origMol.getInputFormat());
            EnumeratedMol.prepareMolForIndexMapCalculation(enumMol);
        }
    }

    /**
     * AH and QH become clones carrying the heavy-atom numbers from getCorrespondingHeavyAtno; MH
     * and XH keep their atom data with the alias shortened to "M" or "X". Other aliases throw, but
     * transformMol calls this only for the four aliases in TRANSFORMED_QUERY_ATOMS.
     */
    private static MolAtom createAtomWithoutH(MolAtom origAtom) {
        String alias = origAtom.getAliasstr();
        if ("AH".equals(alias) || "QH".equals(alias)) {
            return createAtomByCloning(origAtom, getCorrespondingHeavyAtno(alias));
        } else if ("MH".equals(alias) || "XH".equals(alias)) {
            return createAtomByCloning(origAtom, alias.substring(0, 1));
        }
        throw new IllegalArgumentException("Not supported alias: " + alias);
    }

    /**
     * Alias and list are removed, so the clone is matched by its new atomic number alone; the H
     * query property of the original is set on the clone.
     */
    private static MolAtom createAtomByCloning(MolAtom origAtom, int atno) {
        MolAtom clonedAtom = origAtom.clone();
        clonedAtom.setAtno(atno);
        clonedAtom.setAliasstr(null);
        clonedAtom.setList(null);
        changeHPropIfNeeded(origAtom, clonedAtom);
        return clonedAtom;
    }

    private static void changeHPropIfNeeded(MolAtom origAtom, MolAtom clonedAtom) {
        // A value of -1 is treated as no H query property, in which case the clone is left as it
        // is.
        int qPropAsInt = origAtom.getQPropAsInt("H");
        if (qPropAsInt != -1) {
            clonedAtom.setQProp("H", qPropAsInt);
        }
    }

    private static MolAtom createAtomByCloning(MolAtom origAtom, String newAlias) {
        MolAtom clonedAtom = origAtom.clone();
        clonedAtom.setAliasstr(newAlias);
        return clonedAtom;
    }

    /**
     * Each R-group member is a one-atom molecule with an attachment point added on that atom.
     */
    private static Molecule createGroup(MolAtom atom) {
        Molecule mol = new Molecule();
        mol.add(atom);
        atom.addRgroupAttachmentPoint(1, 1);
        return mol;
    }

    /**
     * Used for the list-based rewrites: keeps the other atom data, replaces the type and entries,
     * and carries over the H query property.
     */
    private static MolAtom createListAtom(MolAtom origAtom, int listType, int[] list) {
        MolAtom clonedAtom = origAtom.clone();
        clonedAtom.setAtno(listType);
        clonedAtom.setList(list);
        changeHPropIfNeeded(origAtom, clonedAtom);
        return clonedAtom;
    }

    private static int getCorrespondingHeavyAtno(String alias) {
        if ("AH".equals(alias)) {
            return 131;
        }else if ("QH".equals(alias)) {
            return 132;
        } else {
            throw new IllegalArgumentException("Unsupported alias string: " + alias);
        }
    }
}

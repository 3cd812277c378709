/*
 * Rejects query molecules whose R-group, query-property or ring-homology features cannot be
 * handled, by throwing IllegalArgumentException as soon as one check fails. validate runs three
 * groups of checks in turn: R-group structure, query properties on special atoms, and homology
 * atoms in rings. Most R-group checks apply only to RgMolecule queries, and several walk the root
 * structure and each R-group definition through RgMolPartIterator.
 */
package beldetia.sss.search.util;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MolAtomUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;

import com.beldetia.search.util.rgmol.RGroupLogic;
import com.beldetia.search.util.rgmol.RgMolChecker;
import com.beldetia.search.util.rgmol.RgMolPart;
import com.beldetia.search.util.rgmol.RgMolPartIterator;
import com.beldetia.search.util.rgmol.RgMolRingClassifier;
import com.beldetia.search.util.rgmol.RgMolRingClassifierFactory;
import com.beldetia.search.util.rgmol.RgMolValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The QueryValidator works with query {@link Molecule} objects and typically used for
 * throwing exceptions if something is missed.
 *
 * Atomic number 134 denotes R-atoms, 138 attachment points.
 */
public class QueryValidator {

    private QueryValidator() {}

    /**
     * Returns normally only if every check passes; a violation surfaces as the exception from the
     * first check that finds it.
     */
    public static void validate(Molecule mol, SearchSettings searchSettings) {
        checkRgQuery(mol);
        checkQueryProperties(mol);
        checkHomologiesInRing(mol);
    }

    private static void checkGenericTautomerSSS(Molecule mol, SearchSettings searchSettings) {
        if (searchSettings != null && searchSettings.isTautomerSubstructureSearch()) {
            for (MolAtom atom : mol.atoms()) {
                if (atom.getQueryString() != null) {
                    throw new IllegalArgumentException("Smarts atoms are not supported in generic tautomer substructure search.");
                }
            }
            for (MolBond bond : mol.bonds()) {
                if (bond.getQuerystr() != null) {
                    throw new IllegalArgumentException("Smarts bonds are not supported in generic tautomer substructure search.");
                }
            }
        }
    }

    /**
     * Undefined R-atoms are collected once and shared by the R-logic check and the neighbor check.
     * Collecting them can itself throw when an undefined R-atom sits inside an R-group definition.
     */
    private static void checkRgQuery(Molecule mol) {
        RgMolValidator.validate(mol);
        List<MolAtom> undefRAtoms = collectUndefinedRAtoms(mol);
        checkRgQueryWithRLogic(mol, undefRAtoms);
        checkUndefinedRAtomsNextToRAtoms(undefRAtoms);
    }

    /**
     * R-logic restrictions apply only to RgMolecule queries that carry R-logic. Plain molecules,
     * and R-group queries without R-logic, pass this step whatever undefined R-atoms they hold.
     */
    private static void checkRgQueryWithRLogic(Molecule mol, List<MolAtom> undefRAtoms) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) mol;
            if (RgMoleculeUtil.hasRlogic(rgMol)) {
                checkMoreConnectionsWithNontrivialOccurrence(rgMol);
                checkRestHOnAttachmentNeighbors(rgMol);
                // A single undefined R-atom in the root structure is enough to reject an R-logic
                // query.
                if (!undefRAtoms.isEmpty()) {
                    throw new IllegalArgumentException(
                            "Undefined R-groups are not supported together with R-logic conditions.");
                }
            }
        }
    }

    /**
     * An R-atom with two or more bonds is rejected when its R-group may occur zero times. Its
     * rgroup number is first mapped to a definition index by findRgroupIndex, and that index is
     * what gets looked up in the optional-occurrence set.
     */
    private static void checkMoreConnectionsWithNontrivialOccurrence(RgMolecule rgMol) {
        Set<Integer> rgIndexesOptionalOccurrence = RgMolChecker.getRGroupsWithOptionalOccurrence(rgMol);
        for (MolAtom atom : rgMol.getAtomArray()) {
            if (atom.getAtno() == 134 && atom.getBondCount() >= 2) {
                int rgroupIndex = rgMol.findRgroupIndex(atom.getRgroup());
                if (rgIndexesOptionalOccurrence.contains(rgroupIndex)) {
                    throw new IllegalArgumentException(
                            "Optional occurrence of R-atoms with at least 2 attachments is not allowed.");
                }
            }
        }
    }

    /**
     * Unlike the occurrence check, this one matches raw rgroup ids, because collectRestHIds stores
     * rgroupId. Any single attachment-point neighbor of a restH R-atom triggers the exception.
     */
    private static void checkRestHOnAttachmentNeighbors(RgMolecule rgMol) {
        RGroupLogic[] logics = RGroupLogic.getAll(rgMol);
        Set<Integer> restHIds = collectRestHIds(logics);
        for (MolAtom atom : rgMol.getAtomArray()) {
            if (atom.getAtno() == 134 && restHIds.contains(atom.getRgroup())) {
                for (MolAtom molAtom : atom.ligands()) {
                    if (molAtom.getAtno() == 138) {
                        throw new IllegalArgumentException(
                                "Nested R-atoms connected to attachment points cannot have restH property.");
                    }
                }
            }
        }
    }

    /**
     * Duplicate ids from several logics collapse into one entry. An empty logic array yields an
     * empty set, so no atom is rejected.
     */
    private static Set<Integer> collectRestHIds(RGroupLogic[] logics) {
        Set<Integer> restHIds = new HashSet<Integer>();
        for (RGroupLogic rGroupLogic : logics) {
            if (rGroupLogic.restH) {
                restHIds.add(rGroupLogic.rgroupId);
            }
        }
        return restHIds;
    }

    /**
     * For an RgMolecule, this returns the root part's R-atoms whose rgroup number has no
     * definition, which shows as a negative findRgroupIndex. Such an atom inside a definition part
     * throws at once instead of being returned. For any other molecule, every R-atom counts as
     * undefined.
     */
    private static List<MolAtom> collectUndefinedRAtoms(Molecule mol) {
        if (mol instanceof RgMolecule) {
            List<MolAtom> result = new ArrayList<MolAtom>();
            RgMolecule rgMol = (RgMolecule) mol;
            RgMolPartIterator partIterator = new RgMolPartIterator(rgMol);
            while (partIterator.hasNext()) {
                RgMolPart part = partIterator.next();
                for (MolAtom atom : part.getMol().atoms()) {
                    if (atom.getAtno() == 134 && rgMol.findRgroupIndex(atom.getRgroup()) < 0) {
                        if (part.isRoot()) {
                            result.add(atom);
                        } else {
                            throw new IllegalArgumentException(
                                        "Nested undefined R-atoms are not supported: R" + atom.getRgroup() + ".");
                        }
                    }
                }
            }
            return result;
        }
        return MolAtomUtil.getAtomsWithAtno(mol, 134);
    }

    /**
     * An undefined R-atom bonded directly to any R-atom, defined or not, is rejected. The message
     * reports both rgroup numbers, for example R1 next to R2.
     */
    private static void checkUndefinedRAtomsNextToRAtoms(List<MolAtom> undefRAtoms) {
        for (MolAtom undefRAtom : undefRAtoms) {
            for (MolAtom neighbor : undefRAtom.ligands()) {
                if (neighbor.getAtno() == 134) {
                    throw new IllegalArgumentException(
                            String.format("Undefined R-atom R%d next to another R-atom R%d is not supported.",
                                    undefRAtom.getRgroup(), neighbor.getRgroup()));
                }
            }
        }
    }

    private static void checkQueryProperties(Molecule mol) {
        checkQueryPropertiesOnSpecialAtoms(mol);
        checkRbStarPropertyInRGroupDefinitions(mol);
    }

    /**
     * A null property-name set passes. Only the standard names are rejected; any other property
     * name on these atoms is allowed.
     */
    private static void checkQueryPropertiesOnSpecialAtoms(Molecule mol) {
        for (MolAtom atom : mol.atoms()) {
            if ((atom.getAtno() == 134 || atom.getAtno() == 138)
                    && atom.getQPropNameSet() != null) {
                for (String qprop : atom.getQPropNameSet()) {
                    if (isStandardQueryProperty(qprop)) {
                        throw new IllegalArgumentException(
                                "Query properties are not supported on R-atoms and attachment points.");
                    }
                }
            }
        }
    }

    /**
     * Matching is exact and case-sensitive. H and h are both listed, but a variant such as V
     * matches nothing.
     */
    private static boolean isStandardQueryProperty(String qprop) {
        return "H".equals(qprop) || "h".equals(qprop) ||
                "v".equals(qprop) ||
                "X".equals(qprop) ||
                "R".equals(qprop) || "r".equals(qprop) ||
                "rb".equals(qprop) ||
                "s".equals(qprop) ||
                "D".equals(qprop) ||
                "u".equals(qprop);
    }

    /**
     * The root part is skipped, so an rb value of -2 is accepted in the root structure but
     * rejected in any R-group definition.
     */
    private static void checkRbStarPropertyInRGroupDefinitions(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolPartIterator rgmi = new RgMolPartIterator((RgMolecule) mol);
            while (rgmi.hasNext()) {
                RgMolPart part = rgmi.next();
                if (part.isRoot()) {
                    continue;
                }
                for (MolAtom atom : part.getMol().atoms()) {
                    if (atom.getQPropAsInt("rb") == -2) {
                        throw new IllegalArgumentException(
                                "rb* query property is not supported in R-group definitions.");
                    }
                }
            }
        }
    }

    /**
     * Atoms are addressed by index up to the graph union's atom count, and the same index selects
     * both the atom and its ring membership. Ring membership that merely can be true is enough to
     * reject an atom.
     */
    private static void checkHomologiesInRing(Molecule mol) {
        RgMolRingClassifier classifier = RgMolRingClassifierFactory.createClassifierAndClassify(mol);
        for (int i = 0; i < mol.getGraphUnion().getAtomCount(); i++) {
            if (isHomologyNotSupportedInRing(mol.getAtom(i), classifier.getRingMembershipOfAtom(i).canBeTrue())) {
                throw new IllegalArgumentException(
                        "Only atomic and/or ringsegment homology groups are allowed in rings.");
            }
        }
    }

    /**
     * This returns true only when every condition holds. For example, a pseudo ring atom with a
     * non-atomic homology alias other than ring segment, any group or unknown, and with no equal
     * translation property, gives true; the same atom outside a ring gives false.
     */
    public static boolean isHomologyNotSupportedInRing(MolAtom atom, boolean isRingAtom) {
        final String alias = atom.getAliasstr();
        if (
                atom.isPseudo() &&
                        isRingAtom &&
                        HomologyUtil.isHomology(alias) &&
                        !HomologyUtil.isAtomicHomology(alias) &&
                        !HomologyGroup.RING_SEGMENT.is(alias) &&
                        !HomologyGroup.ANY_GROUP.is(alias) &&
                        !HomologyGroup.UNKNOWN.is(alias) &&
                        !HomologyConversionUtil.hasEqualTranslationProperty(atom)
                ) {
            return true;
        }
        return false;
    }
}

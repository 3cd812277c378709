/*
 * Builds one RgroupInfo record per R-group id found in a molecule, and links the records into a
 * graph of nesting and bridge relations. collectRgroups scans the molecule's own atoms first. For
 * an RgMolecule it then also reads each R-group definition, the atoms of its members and its
 * bridge ids. Every lookup goes through getOrCreate on one shared id-keyed map, so each id gets
 * exactly one record, even an id met only in a nested atom or a bridge. The valid flag starts true
 * and is only changed through setValid; collectInvalidRgroupIds reads it back.
 */
package com.beldetia.search.util.rgmol;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RgroupInfo {

    private final int id;
    private final List<MolAtom> atoms = new ArrayList<>();
    private final List<Molecule> members = new ArrayList<>();
    /**
     * Plain list with no duplicate check: a parent is added once per nested atom, so a member
     * holding two atoms of this group lists its parent twice.
     */
    private final Collection<RgroupInfo> parentRgroups = new ArrayList<>();
    private RgroupInfo bridgedRgroup1 = null;
    private RgroupInfo bridgedRgroup2 = null;
    private boolean valid = true;


    public RgroupInfo(final int id) {
        this.id = id;
    }

    public static Collection<RgroupInfo> collectRgroups(final Molecule mol) {
        final Map<Integer, RgroupInfo> rgroupMap = new HashMap<>();
        /* Collecting the rgroup atoms (atomic number 134) of the parent molecule
         * into their corresponding rgroups */
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134) {
                final int rid = atom.getRgroup();
                final RgroupInfo rgroup = getOrCreate(rgroupMap, rid);
                rgroup.atoms.add(atom);
            }
        }

        if (mol instanceof RgMolecule) {
            final RgMolecule rmol = (RgMolecule) mol;
            /* Collecting the rgroup members and their rgroup atoms */
            for (int i = 0; i < rmol.getRgroupCount(); i++) {
                // Creating here gives a defined R-group a record even when no atom refers to it;
                // its atoms list then stays empty.
                final RgroupInfo rgroup = getOrCreate(rgroupMap, rmol.getRgroupId(i));
                for (int j = 0; j < rmol.getRgroupMemberCount(i); j++) {
                    final Molecule rmember = rmol.getRgroupMember(i, j);
                    rgroup.members.add(rmember);
                    for (int k = 0; k < rmember.getAtomCount(); k++) {
                        final MolAtom atom = rmember.getAtom(k);
                        if (atom.getAtno() == 134) {
                            final int rid = atom.getRgroup();
                            final RgroupInfo nestedRgroup = getOrCreate(rgroupMap, rid);
                            nestedRgroup.atoms.add(atom);
                            nestedRgroup.parentRgroups.add(rgroup);
                        }
                    }
                }
            }
            /* Collecting rgroup bridges */
            for (final RgroupBridgeId bridgeId : rmol.getRgroupBridgeIds()) {
                // The bridge's own id is found through its index; if several bridges map to the
                // same id, the last one processed sets both bridged references.
                final int rid = rmol.getRgroupId(rmol.getRgroupIndex(bridgeId));
                final RgroupInfo rgroup = getOrCreate(rgroupMap, rid);
                rgroup.bridgedRgroup1 = getOrCreate(rgroupMap, bridgeId.getRgroupId1());
                rgroup.bridgedRgroup2 = getOrCreate(rgroupMap, bridgeId.getRgroupId2());
            }
        }

        // The copy keeps callers from touching the map, but the order follows HashMap iteration
        // and is not sorted by id.
        return new ArrayList<>(rgroupMap.values());
    }

    private static RgroupInfo getOrCreate(
            final Map<Integer, RgroupInfo> rgroupMap,
            final int rid) {
        RgroupInfo group = rgroupMap.get(rid);
        if (group == null) {
            group = new RgroupInfo(rid);
            rgroupMap.put(rid, group);
        }
        return group;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the live list, so changes made by the caller alter this record.
     */
    public List<MolAtom> getAtoms() {
        return atoms;
    }

    public List<Molecule> getMembers() {
        return members;
    }

    public Collection<RgroupInfo> getParentRgroups() {
        return parentRgroups;
    }

    /**
     * The bridge loop in collectRgroups is the only place these fields are set, and it sets both
     * together.
     */
    public boolean isBridge() {
        return bridgedRgroup1 != null && bridgedRgroup2 != null;
    }

    public RgroupInfo getBridgedRgroup1() {
        return bridgedRgroup1;
    }

    public RgroupInfo getBridgedRgroup2() {
        return bridgedRgroup2;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    /**
     * Ids come out in the iteration order of the given collection; an empty or all-valid
     * collection yields an empty list.
     */
    public static List<Integer> collectInvalidRgroupIds(final Collection<RgroupInfo> groups) {
        List<Integer> result = new ArrayList<>();
        for (RgroupInfo group : groups) {
            if (!group.isValid()) {
                result.add(group.getId());
            }
        }
        return result;
    }
}

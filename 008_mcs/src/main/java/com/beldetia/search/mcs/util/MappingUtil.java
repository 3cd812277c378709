/*
 * Repairs and refines a partial maximum-common-substructure mapping held as two arrays indexed by
 * query atom and query bond, where -1 means unmapped and any other value is a target index.
 * createAtomMapping, the remove methods and expandSubstructure edit these arrays in place.
 * createAtomMapping derives atoms from mapped bonds, findBondFragments labels the connected pieces
 * of mapped bonds, and the remove methods drop extra pieces or ring bonds and clear the atoms they
 * leave behind. expandSubstructure grows the mapping greedily outward from mapped atoms, using the
 * Matcher's atom and bond tests.
 */
package com.beldetia.search.mcs.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.Matcher;
import com.beldetia.search.util.SmallestRingMembershipFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MappingUtil {

    private MappingUtil() {}

    /**
     * Grows the mapping by breadth-first search from every mapped query atom and returns true if
     * any atom or bond was added. If two query items share a target index, the reverse maps built
     * below keep only the later one.
     */
    public static boolean expandSubstructure(Matcher matcher, int[] atomMap, int[] bondMap) {
        Molecule query = matcher.getQuery();
        Molecule target = matcher.getTarget();
        
        int qa = query.getAtomCount();
        int ta = target.getAtomCount();
        int qb = query.getBondCount();
        int tb = target.getBondCount();

        if (qa != atomMap.length) {
            throw new IllegalArgumentException("Atom mapping should have length equal to the number of atoms in the query molecule.");
        }
        if (qb != bondMap.length) {
            throw new IllegalArgumentException("Bond mapping should have length equal to the number of bonds in the query molecule.");
        }
        
        boolean change = false;
        
        // Reverse maps from target index to query index let the loop test in constant time whether
        // a target atom or bond is already used.
        int[] atomRevMap = new int[ta];
        Arrays.fill(atomRevMap, -1);
        for(int i = 0; i < qa; i++)
            if(atomMap[i] != -1) atomRevMap[atomMap[i]] = i;
        
        int[] bondRevMap = new int[tb];
        Arrays.fill(bondRevMap, -1);
        for(int i = 0; i < qb; i++)
            if(bondMap[i] != -1) bondRevMap[bondMap[i]] = i;
        
        
        boolean[] closed = new boolean[qa];
        // Each query atom enters the queue at most once. Atoms that start out mapped are queued
        // here, and an unmapped atom is queued only at the moment it gets mapped, so qa slots
        // suffice.
        int[] queue = new int[qa];
        int qf = 0;
        int qe = 0;
       
        for(int i = 0; i < qa; i++)
            if(atomMap[i] != -1) queue[qe++] = i;
        
        while(qf < qe) {
            int u = queue[qf++];
            // Once an atom is closed, later atoms skip the bond back to it, so each query bond is
            // examined from one side only.
            closed[u] = true;
            MolAtom ua = query.getAtom(u);
            
            for(int i = 0; i < ua.getBondCount(); i++) {
                MolAtom va = ua.getLigand(i);
                int v = query.indexOf(va);
                
                MolBond uvb = ua.getBond(i);
                int uv = query.indexOf(uvb);
                if(closed[v]) 
                    continue;
                
                // Both ends are already mapped and only the bond is missing. The target bond
                // between their images is mapped if it exists and passes the bond test without
                // atom tests.
                if(atomMap[v] != -1) {
                    if(bondMap[uv] == -1) {
                        MolBond tuvb = target.getAtom(atomMap[u]).getBondTo(target.getAtom(atomMap[v]));
                        assert(tuvb == null || bondRevMap[target.indexOf(tuvb)] == -1);
                        if(tuvb != null && matcher.matchWithoutAtoms(uvb, tuvb)) {
                            int tuv = target.indexOf(tuvb);
                            bondMap[uv] = tuv;
                            bondRevMap[tuv] = uv;
                            change = true;
                        }
                    }
                }
                else {
                    assert(bondMap[uv] == -1);
                    
                    // The neighbour is unmapped, so the loop takes the first target neighbour of
                    // u's image that is still unused and whose atom and connecting bond both
                    // match. The break makes this greedy, and an earlier match is never revisited.
                    int tu = atomMap[u];
                    MolAtom tua = target.getAtom(tu);
                    for(int j = 0; j < tua.getBondCount(); j++) {
                        MolAtom tva = tua.getLigand(j);
                        int tv = target.indexOf(tva);
                        if(atomRevMap[tv] != -1) 
                            continue; //can not be taken for sure
                        MolBond tuvb = tua.getBond(j);
                        int tuv = target.indexOf(tuvb);
                        assert(bondRevMap[tuv] == -1);
                        
                        if(matcher.match(va, tva) && matcher.matchWithoutAtoms(uvb, tuvb)) {
                            atomMap[v] = tv;
                            atomRevMap[tv] = v;
                            // Queuing v lets the expansion continue from the newly mapped atom.
                            queue[qe++] = v;
                            bondMap[uv] = tuv;
                            bondRevMap[tuv] = uv;
                            change = true;
                            break;
                        }
                    }
                }
            }
        }
        
        return change;
    }

    /**
     * Builds an atom map from a bond map and may clear bondMap entries that cannot be made
     * consistent. Query atoms with at least two mapped bonds are placed first, on the target atom
     * shared by the images of their first two such bonds. Atoms touched by only one mapped bond
     * are placed afterwards from that bond's orientation.
     */
    public static int[] createAtomMapping(Matcher matcher, int[] bondMap) {
        Molecule queryMol = matcher.getQuery();
        Molecule targetMol = matcher.getTarget();
        
        int bCount1 = queryMol.getBondCount();
        int aCount1 = queryMol.getAtomCount();
        int aCount2 = targetMol.getAtomCount();

        int[] atomMap = new int[aCount1];
        Arrays.fill(atomMap, -1);
        
        boolean[] targetAtomTaken = new boolean[aCount2];
        
        //1. fix almost all atom assignment
        List<MolBond> matchedBonds = new ArrayList<>();
        for(int i=0; i<aCount1; i++) {
            MolAtom a = queryMol.getAtom(i);
            matchedBonds.clear();
            for(int j=0; j<a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if(bondMap[queryMol.indexOf(b)] > -1)
                    matchedBonds.add(b);
            }
            
            if(matchedBonds.size() >= 2) {
                MolBond b1 = matchedBonds.get(0);
                MolBond b2 = matchedBonds.get(1);
                
                MolBond tb1 = targetMol.getBond(bondMap[queryMol.indexOf(b1)]);
                MolBond tb2 = targetMol.getBond(bondMap[queryMol.indexOf(b2)]);

                // Picks the shared atom. For example, target bonds (5,7) and (7,9) give ti = 7:
                // atom1 5 is at neither end of the second bond, so atom2 is taken.
                int ti = (tb1.getAtom1() != tb2.getAtom1() && 
                        tb1.getAtom1() != tb2.getAtom2()) ?
                        targetMol.indexOf(tb1.getAtom2()) :
                        targetMol.indexOf(tb1.getAtom1());
                
                if(!targetAtomTaken[ti]) {
                    atomMap[i] = ti;
                    targetAtomTaken[ti] = true;
                } 
                else { //try to restore connectivity by removing one of the connecting bond pairs
                    // When the target atom is already used, one of the two bonds is unmapped
                    // instead. That is b1 if its other query atom has no image yet at this point,
                    // otherwise b2.
                    int bondToRemove = 
                            (atomMap[queryMol.indexOf(b1.getOtherAtom(a))] == -1) ? 
                            queryMol.indexOf(b1) : queryMol.indexOf(b2);
                    bondMap[bondToRemove] = -1;
                }
            }
        }
        
        //2. check the remaining mapped bonds
        for(int j=0; j<bCount1; j++) {
            // The second pass handles mapped bonds with at least one unplaced end. Bonds whose two
            // ends are both placed are left as they are.
            if(bondMap[j] == -1) continue;
            MolBond b = queryMol.getBond(j);
            
            int u = queryMol.indexOf(b.getAtom1());
            int v = queryMol.indexOf(b.getAtom2());
            
            if(atomMap[u] != -1 && atomMap[v] != -1)
                continue;
            
            MolBond tb = targetMol.getBond(bondMap[j]);
            int tu = targetMol.indexOf(tb.getAtom1());
            int tv = targetMol.indexOf(tb.getAtom2());
            
            // With neither end placed, the Matcher's atom test chooses the orientation. It is
            // straight if both atom pairs match, otherwise crossed without a further test.
            if(atomMap[u] == -1 && atomMap[v] == -1) {
                if(matcher.match(b.getAtom1(), tb.getAtom1()) && matcher.match(b.getAtom2(), tb.getAtom2())) {
                    atomMap[u] = tu;
                    atomMap[v] = tv;
                }
                else {
                    atomMap[u] = tv;
                    atomMap[v] = tu;
                }
            }
            else if(atomMap[v] == -1) {
                // With one end placed, the other end goes to the remaining atom of the target
                // bond. If the placed end's image is not on that target bond at all, the bond is
                // unmapped.
                if(atomMap[u] == tu) atomMap[v] = tv;
                else if(atomMap[u] == tv) atomMap[v] = tu;
                else bondMap[j] = -1;
            }
            else if(atomMap[v] == tu) atomMap[u] = tv;
            else if(atomMap[v] == tv) atomMap[u] = tu;
            else bondMap[j] = -1;
        }
        
        
        return atomMap;
    }

    /**
     * Labels each mapped bond with the id of its component among mapped bonds, counting from 0 in
     * order of each component's lowest bond index; unmapped bonds get -1. For example, mapped
     * bonds 0 and 1 sharing an atom, unmapped bond 2 and a separate mapped bond 3 give [0,0,-1,1].
     */
    public static int[] findBondFragments(Molecule mol, int[] bondMap) {
        int bCount1 = mol.getBondCount();
        int aCount1 = mol.getAtomCount();

        int componentCount = 0;
        int[] bondComp = new int[bCount1];
        Arrays.fill(bondComp, -1);
        boolean[] visited = new boolean[aCount1];
        
        int[] queue = new int[aCount1];
        int qfront = 0;
        int qback = 0;
        
        for(int k=0; k<bCount1; k++) {
            // A bond that already has a label was reached from an earlier start, so it starts no
            // new component.
            if(bondMap[k] == -1 || bondComp[k] != -1)
                continue;
            
            // visited is kept across components. An atom reached earlier had all its mapped bonds
            // labelled, so bond k's first atom cannot be visited yet, and each atom is queued at
            // most once overall.
            qback = qfront = 0; //clears, no allocation
            
            int ai = mol.indexOf(mol.getBond(k).getAtom1());
            queue[qback++] = ai;
            visited[ai] = true;

            while(qfront < qback) {
                ai = queue[qfront++];
                MolAtom a = mol.getAtom(ai);
                for(int j = 0; j < a.getBondCount(); j++) {
                    int bi = mol.indexOf(a.getBond(j));
                    // Only mapped, unlabelled bonds extend the search, so the walk crosses atoms
                    // only through mapped bonds.
                    if(bondMap[bi] == -1 || bondComp[bi] != -1) {
                        continue;
                    }
                    bondComp[bi] = componentCount;
                    int li = mol.indexOf(a.getLigand(j));
                    if(!visited[li]) {
                        queue[qback++] = li;
                        visited[li] = true;
                    }
                }
            }
            
            componentCount++;
        }
        
        return bondComp;
    }
    
    /**
     * Keeps the largest component of mapped bonds, unmaps every other component with fewer than
     * minBondCount bonds together with its end atoms, and returns true if anything was removed.
     * Clearing those atoms touches no kept bond, because any mapped bond sharing an atom lies in
     * the same component.
     */
    public static boolean removeSmallExtraFragments(Matcher matcher, int[] atomMap, int[] bondMap, int minBondCount) {
        Molecule queryMol = matcher.getQuery();
        
        boolean modified = false;

        int[] bondComp = findBondFragments(queryMol, bondMap);
        int componentCount = 0;
        for(int i = 0; i < bondComp.length; i++)
            if(bondComp[i] >= componentCount) 
                componentCount = bondComp[i] + 1;
        // With zero or one component there is nothing extra to remove.
        if(componentCount < 2) return false;
        
        
        int[] compSize = new int[componentCount];
        Arrays.fill(compSize, 0);
        for(int i=0; i<bondComp.length; i++) {
            if(bondComp[i] > -1)
                compSize[bondComp[i]]++;            
        }
        
        int max = 0;
        // Ties keep the lowest component id. For example, sizes [3,5,1] with minBondCount 2 keep
        // component 1 as the largest, keep component 0 because 3 is not below 2, and remove
        // component 2.
        for(int i=1; i<compSize.length; i++) {
            if(compSize[i] > compSize[max]) {
                max = i;
            }
        }
        //update the componentCount
        for(int c = 0; c < compSize.length; c++)
            if(c != max && compSize[c] < minBondCount) 
                componentCount--;
        
        for(int j=0; j<bondMap.length; j++) {
            if(bondMap[j] > -1 && (bondComp[j] != max) && compSize[bondComp[j]] < minBondCount) {
                bondMap[j] = -1;
                atomMap[queryMol.indexOf(queryMol.getBond(j).getAtom1())] = -1;
                atomMap[queryMol.indexOf(queryMol.getBond(j).getAtom2())] = -1;
                modified = true;
            }
        }
        
        return modified;
    }
    
    public static boolean removeAllExtraFragments(Matcher matcher, int[] atomMap, int[] bondMap) {
        // Passing the bond count as the minimum removes every component except the largest, since
        // any other component has fewer mapped bonds than the query has bonds.
        return removeSmallExtraFragments(matcher, atomMap, bondMap, bondMap.length);
    }


    /**
     * Unmaps each mapped bond that the ring finder, limited to maxRingSize, reports as a ring bond
     * in the whole query but not in the subgraph of mapped bonds. Returns true if any bond was
     * cleared.
     */
    public static boolean removeBrokenRings(Matcher matcher, int[] atomMap, int[] bondMap, int maxRingSize) {
        boolean modified = false;
        
        Molecule query = matcher.getQuery();
        boolean[] all = new boolean[query.getBondCount()];
        Arrays.fill(all, true);
        
        SmallestRingMembershipFinder querySmallRingFinder = new SmallestRingMembershipFinder(query, maxRingSize);
        boolean[] sub = new boolean[query.getBondCount()];
        for(int i = 0; i < query.getBondCount(); i++)
            sub[i] = (bondMap[i] != -1);
        SmallestRingMembershipFinder subSmallRingFinder = new SmallestRingMembershipFinder(query, maxRingSize, sub);
        
        for(int i = 0; i < query.getBondCount(); i++)
            if(bondMap[i] != -1 && querySmallRingFinder.isRingBond(i) && !subSmallRingFinder.isRingBond(i)) {
                bondMap[i] = -1;
                modified = true;
            }
        //if not modified then no need to check/modify the atom mapping
        if(modified) {
            // Atoms left with no mapped bond are unmapped, including atoms that have no bonds at
            // all.
            for(int i = 0; i < query.getAtomCount(); i++) {
                MolAtom a = query.getAtom(i);
                boolean isolated = true;
                for(int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    if(bondMap[query.indexOf(b)] != -1) isolated = false;
                }
                if(isolated) atomMap[i] = -1;
            }
        }
        
        
        return modified;
    }

    /**
     * Counts the components among mapped bonds as the highest label plus one, which is 0 when no
     * bond is mapped.
     */
    public static int countFragments(Molecule mol, int[] bMap) {
        int[] bondComp = findBondFragments(mol, bMap);
        int fragmentCount = 0;

        for(int i = 0; i < bondComp.length; i++) {
            if(bondComp[i] >= fragmentCount)
                fragmentCount = bondComp[i] + 1;
        }

        return fragmentCount;
    }
    
}

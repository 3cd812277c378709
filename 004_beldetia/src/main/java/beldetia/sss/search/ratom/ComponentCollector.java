/*
 * Sorts the component ids of a target atom-to-component map into three lists, all built once by
 * the constructor. Every id starts as isolated and is removed from that list as soon as any bond
 * crosses its component boundary. It is added to the connected list only when neither end of such
 * a bond is hydrogen. A separate pass records components holding a singly bonded hydrogen whose
 * neighbour lies outside that component. The getters return the same list instances built here.
 */
package beldetia.sss.search.ratom;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * This class iterates over the target to find out various properties of the components.
 */
class ComponentCollector {
	
    private Molecule target;
    /**
     * Indexed by target atom index; -1 marks an atom outside every component, and such an atom
     * adds no id to any list.
     */
    private int[] targetToCompId;
    
    private IntVector isolatedCompIds;
    private IntVector connectedCompIds;
    private IntVector explicitHCompIds;
    
    public ComponentCollector(Molecule target, int[] targetToCompId){
        this.target = target;
        this.targetToCompId = targetToCompId;
        collectCompIds();
    }
    
    private void collectCompIds() {
        isolatedCompIds = new IntVector();
        connectedCompIds = new IntVector();
        explicitHCompIds = new IntVector();

        // collect all component id
        for (int compId : targetToCompId) {
        	// Each id is added once, in order of first appearance, e.g. a map {0,0,-1,1} gives
        	// [0,1].
        	if (compId != -1) {
        		if (!isolatedCompIds.contains(compId)) {
        			isolatedCompIds.add(compId);
        		}
        	}
        }
        
        // collect connected components and remove them from isolated list
        for (int j = target.getBondCount() - 1; j >= 0; j--) {
            MolBond targetBond = target.getBond(j);
            MolAtom atom1 = targetBond.getAtom1();
            MolAtom atom2 = targetBond.getAtom2();
            int compId1 = targetToCompId[target.indexOf(atom1)];
            int compId2 = targetToCompId[target.indexOf(atom2)];
            // Only bonds crossing a component boundary count, including bonds to an atom with id
            // -1; a bond inside one component changes nothing.
            if (compId1 != compId2) {
                if (compId1 != -1) {
                    // A crossing bond that touches hydrogen still drops the component from the
                    // isolated list but does not mark it connected, so it lands in neither list
                    // unless another, hydrogen-free crossing bond adds it.
                    if (QueryModifierUtil.isH(atom1) || QueryModifierUtil.isH(atom2)) {
                    	isolatedCompIds.removeElement(compId1);
                    } else if (!connectedCompIds.contains(compId1)) {
                        
                        isolatedCompIds.removeElement(compId1);
                        connectedCompIds.add(compId1);
                    }
                }
                if (compId2 != -1) {
                	if (QueryModifierUtil.isH(atom1) || QueryModifierUtil.isH(atom2)) {
                		isolatedCompIds.removeElement(compId2);
                	}else if (!connectedCompIds.contains(compId2)) {
                        isolatedCompIds.removeElement(compId2);
                        connectedCompIds.add(compId2);
                    }
                }
            }
        }
        
        // collect components, which are connected to an explicit H atom in the target
        for (int i = target.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = target.getAtom(i);
            // Each qualifying hydrogen adds its id without a duplicate check, so a component with
            // several such hydrogens appears several times.
            if (QueryModifierUtil.isH(atom) && atom.getBondCount() == 1) {
                int compId = targetToCompId[i];
                if (compId != -1) {
                    int k = target.indexOf(atom.getLigand(0));
                    if (targetToCompId[k] != compId) {
                        //this atom is isolated in the subgraph determined by its heavy atom in target!
                        explicitHCompIds.add(compId);
                    }
                }
            }
        }
    }

    public IntVector getConnectedCompIds() {
		return connectedCompIds;
	}

	public IntVector getExplicitHCompIds() {
		return explicitHCompIds;
	}

	public IntVector getIsolatedCompIds() {
		return isolatedCompIds;
	}
}

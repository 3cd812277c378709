/*
 * Before forwarding query and target stacks to its delegate, this element pushes a new top layer
 * onto each stack. When the current top structure can represent superatom S-groups and holds a
 * contracted SuperAtom, MULTIPLE or amino acid group, that layer is an expanded copy; otherwise
 * the layer holds the same structure. The settings argument is accepted but not stored.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.Feature;
import com.beldetia.search.model.MoleculeGraphWrapper;

/**
 * SGroups with SuperAtom, MULTIPLE or AMINO ACID role are expanded by this class.
 */
public class SgroupExpander extends AbstractDelegatorSearchElement {
    
    public SgroupExpander(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
    }

    @Override
    public void setTargetMolStack(MolStack targetMolStack) {
        expandSgroupOnMolStack(targetMolStack);
        delegate.setTargetMolStack(targetMolStack);
    }
    
    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        expandSgroupOnMolStack(queryMolStack);
        delegate.setQueryMolStack(queryMolStack);
    }

    private void expandSgroupOnMolStack(MolStack molStack) {
        ChemicalStructure expandedMol;
        ChemicalStructure mol = molStack.peekMol();
        // Only structures that can hold superatom S-groups are converted; expansion works on the
        // simplified Molecule, and the result is wrapped again as a graph.
        if (mol.canRepresent(Feature.SUPERATOM_SGROUP)) {
            Molecule expandedMolAsMolecule = expandSgroups(mol.asMolecule().getSimplifiedMolecule());
            expandedMol = new MoleculeGraphWrapper(expandedMolAsMolecule);
        } else
            expandedMol = mol;

        // The layer is added even when nothing changed, so each call adds exactly one layer to the
        // stack.
        molStack.addChemicalStructureLayer(expandedMol, null, null);
    }
    
    private static Molecule expandSgroups(Molecule mol) {
        if (hasContractedSuperAtomSgroup(mol.getSgroupArray())) {
            // Expansion runs on a clone, so the input molecule stays as it was; if expandSgroups
            // returns false, the clone is dropped and the original is returned.
            Molecule molClone = mol.clone();
            if (molClone.expandSgroups())
                return molClone;
        }
        
        return mol;
    }

    private static boolean hasContractedSuperAtomSgroup(Sgroup[] sgroupArray) {
        for (Sgroup sgroup : sgroupArray) {
            SgroupType sgroupType = sgroup.getSgroupType();
            
            // The first group of these three types whose getXState is anything but 1 ends the scan
            // with true.
            if ((sgroupType == SgroupType.SUPERATOM
                    || sgroupType == SgroupType.MULTIPLE
                    || sgroupType == SgroupType.AMINOACID) 
                    && sgroup.getXState() != 1) {
                
                return true;
            }
        }
        
        return false;
    }

}

package beldetia.sss.search;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

import java.util.Arrays;

/**
 * Record of a stereo center: its type, CIP value, descriptor, pillar atoms, ligand atoms and other ligand atoms.
 */
public class HigherOrderStereoRecord {
    private HigherOrderStereoType type;
    /**
     * The CIP value of the center described by this record.
     */
    CIPValue value;
    
    /**
     * The descriptor of the stereo center described by this record.
     */
    CIPStereoDescriptorIface descriptor; 
    
    /**
     * The pillar atoms of the stereo center.
     */
    int[] pillars = null;
    /** 
     * The ligand atoms of the stereo center.
     */
    int[] ligands = null;
    
    /**
     * The other ligand atoms of the stereo center by ligand position, -1 where there is none.
     */
    int[] otherLigands = null;

    
    /**
     * Arrays are stored without copying, and the matcher fills otherLigands in place. For
     * cis-trans and axial records, pillars and otherLigands are read at every ligand position, so
     * each needs at least as many entries as ligands.
     */
    HigherOrderStereoRecord(final HigherOrderStereoType type, final CIPValue value, final int[] pillars, final int[] ligands, final int[] otherLigands, final CIPStereoDescriptorIface sd) {
        this.type = type;
        this.value = value;
        this.pillars = pillars;
        this.ligands = ligands;
        this.otherLigands = otherLigands;
        this.descriptor = sd;
    }
    
    /**
     * Copies the index arrays so the copy can be filled in independently; value and descriptor are
     * shared. Null arrays throw NullPointerException.
     */
    HigherOrderStereoRecord(final HigherOrderStereoRecord record) {
        this(record.getType(), record.value, record.pillars.clone(), record.ligands.clone(), record.otherLigands.clone(), record.descriptor);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Type:");
        builder.append(this.getType());
        builder.append(" value:");
        builder.append(value);
        builder.append(" pillars:");        
        builder.append(Arrays.toString(pillars));
        builder.append(" ligands:");        
        builder.append(Arrays.toString(ligands));
        builder.append(" otherLigands:");
        builder.append(Arrays.toString(otherLigands));
        return builder.toString();
    }

    /**
     * Gets the type of the StereoRecord.
     * @return Returns with the HigherOrderStereoType described by the Stereo Record object. 
     * 
     */
    public HigherOrderStereoType getType() {
        return type;
    }
    /**
     * Returns <code>CIPValue</code> of the stereo center described by the object.
     * 
     * @return CIPValue of the stereo center described by the StereoRecord.
     */
    public CIPValue getValue() {
        return value;
    }
}

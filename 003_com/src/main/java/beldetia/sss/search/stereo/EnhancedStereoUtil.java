package beldetia.sss.search.stereo;

public class EnhancedStereoUtil {
    
    /**
     * Sets the parity of atoms that are neither ODD nor EVEN to ODD if they are
     * the only member of a non-ABS stereo group.
     * @param parities Local parities of the given atom set
     * @param enhancedStereoGetter The source of the stereo group info
     */
    public static void correctSingleGroupParities(Parity[] parities, EnhancedStereoGetter enhancedStereoGetter) {
        // Without a group source, the parities are left as they are.
        if (enhancedStereoGetter == null) return;
        
        for (int innerIndex = 0; innerIndex < parities.length; ++innerIndex) {
            if (parities[innerIndex] == Parity.ODD || parities[innerIndex] == Parity.EVEN) {
                continue;
            }
            
            // The array position is used as the atom index, so parities must be ordered like the
            // getter's atoms.
            EnhancedStereoGroup stereoGroup = enhancedStereoGetter.getStereoGroup(innerIndex);
            
            // The getter must return a non-null group here. Otherwise getType throws
            // NullPointerException.
            if (enhancedStereoGetter.getStereoGroupMembers(stereoGroup).length == 1 &&
                    stereoGroup.getType() != EnhancedStereoGroup.Type.ABS) {
                parities[innerIndex] = Parity.ODD;
            }
        }
    }    
    
    
}

/*
 * Looks up an atom's enhanced stereo group and that group's member atoms.
 */
package beldetia.sss.search.stereo;

public interface EnhancedStereoGetter {

    public EnhancedStereoGroup getStereoGroup(int atom);

    public int[] getStereoGroupMembers(EnhancedStereoGroup group);
}

// Stand-in for the outside toolkit (not this project's code): one end of a stereo unit: its atom and ligands.
package beldetia.struc;

public class StereoActivePart {
    private final int atom;
    private final int[] ligands;

    public StereoActivePart(int atom, int[] ligands) {
        this.atom = atom;
        this.ligands = ligands;
    }

    public int getStereoActiveAtom() {
        return atom;
    }

    public int[] getLigands() {
        return ligands;
    }

    @Override
    public String toString() {
        return atom + java.util.Arrays.toString(ligands);
    }
}

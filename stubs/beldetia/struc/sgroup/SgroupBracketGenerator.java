// Stand-in for the outside toolkit (not this project's code): bracket drawing; brackets are not
// stored by the stand-in S-groups, so there is nothing to compute.
package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

public final class SgroupBracketGenerator {
    private SgroupBracketGenerator() {
    }

    public static void generateBracketCoords(Sgroup sg, int type) {
    }
}

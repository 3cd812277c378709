// Stand-in for the outside toolkit (not this project's code): ring atoms and ring bonds: a bond is a
// ring bond when its atoms stay connected without it.
package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;
import java.util.ArrayDeque;

public class BondClassifier implements RingClassifier {
    private int[][] ctab = new int[0][];
    private boolean[] ringAtom = new boolean[0];

    @Override
    public void classify(MoleculeGraph g) {
        ctab = g.getCtab();
        ringAtom = new boolean[ctab.length];
        for (int i = 0; i < ctab.length; i++) {
            for (int j : ctab[i]) {
                if (isRingBond(i, j)) {
                    ringAtom[i] = true;
                }
            }
        }
    }

    @Override
    public boolean isRingAtom(int atom) {
        return atom >= 0 && atom < ringAtom.length && ringAtom[atom];
    }

    @Override
    public boolean isRingBond(int a, int b) {
        if (a < 0 || b < 0 || a >= ctab.length || b >= ctab.length) {
            return false;
        }
        boolean[] seen = new boolean[ctab.length];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        q.add(a);
        seen[a] = true;
        while (!q.isEmpty()) {
            int x = q.poll();
            for (int y : ctab[x]) {
                if ((x == a && y == b) || seen[y]) {
                    continue;
                }
                if (y == b) {
                    return true;
                }
                seen[y] = true;
                q.add(y);
            }
        }
        return false;
    }
}

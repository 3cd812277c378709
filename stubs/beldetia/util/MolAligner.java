// Stand-in for the outside toolkit (not this project's code): rigid alignment that moves the target
// molecule's coordinates onto the pattern's mapped atoms (least squares: rotation about z in 2D,
// Horn's quaternion method in 3D).
package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class MolAligner {
    private Molecule pattern;
    private Molecule target;

    public void setPatternMolecule(Molecule m) {
        pattern = m;
    }

    public void setTargetMolecule(Molecule m) {
        target = m;
    }

    /** map[i] is the target atom mapped to pattern atom i, or -1. */
    public void align(int[] map) {
        int n = 0;
        double[] pc = new double[3], tc = new double[3];
        for (int i = 0; i < map.length; i++)
            if (map[i] >= 0) {
                add(pc, xyz(pattern.getAtom(i)), 1);
                add(tc, xyz(target.getAtom(map[i])), 1);
                n++;
            }
        if (n == 0)
            return;
        for (int k = 0; k < 3; k++) {
            pc[k] /= n;
            tc[k] /= n;
        }
        double[][] s = new double[3][3]; // s[a][b] = sum of t_a * p_b (centred)
        for (int i = 0; i < map.length; i++)
            if (map[i] >= 0) {
                double[] p = xyz(pattern.getAtom(i)), t = xyz(target.getAtom(map[i]));
                for (int a = 0; a < 3; a++)
                    for (int b = 0; b < 3; b++)
                        s[a][b] += (t[a] - tc[a]) * (p[b] - pc[b]);
            }
        double[][] r = pattern.getDim() == 3 && target.getDim() == 3 ? rotation3d(s) : rotation2d(s);
        for (int i = 0; i < target.getAtomCount(); i++) {
            MolAtom a = target.getAtom(i);
            double[] t = xyz(a);
            add(t, tc, -1);
            double[] q = new double[3];
            for (int k = 0; k < 3; k++)
                q[k] = r[k][0] * t[0] + r[k][1] * t[1] + r[k][2] * t[2] + pc[k];
            a.setX(q[0]);
            a.setY(q[1]);
            a.setZ(q[2]);
        }
    }

    private static double[][] rotation2d(double[][] s) {
        double th = Math.atan2(s[0][1] - s[1][0], s[0][0] + s[1][1]);
        double c = Math.cos(th), sn = Math.sin(th);
        return new double[][] {{c, -sn, 0}, {sn, c, 0}, {0, 0, 1}};
    }

    private static double[][] rotation3d(double[][] s) {
        double xx = s[0][0], xy = s[0][1], xz = s[0][2], yx = s[1][0], yy = s[1][1], yz = s[1][2];
        double zx = s[2][0], zy = s[2][1], zz = s[2][2];
        double[][] nm = {
            {xx + yy + zz, yz - zy, zx - xz, xy - yx},
            {yz - zy, xx - yy - zz, xy + yx, zx + xz},
            {zx - xz, xy + yx, -xx + yy - zz, yz + zy},
            {xy - yx, zx + xz, yz + zy, -xx - yy + zz}};
        double[][] v = new double[4][4];
        for (int i = 0; i < 4; i++)
            v[i][i] = 1;
        for (int sweep = 0; sweep < 50; sweep++) // Jacobi eigenvalue iteration
            for (int p = 0; p < 3; p++)
                for (int q = p + 1; q < 4; q++) {
                    if (Math.abs(nm[p][q]) < 1e-12)
                        continue;
                    double th = 0.5 * Math.atan2(2 * nm[p][q], nm[q][q] - nm[p][p]);
                    double c = Math.cos(th), sn = Math.sin(th);
                    for (int k = 0; k < 4; k++) {
                        double a = nm[k][p], b = nm[k][q];
                        nm[k][p] = c * a - sn * b;
                        nm[k][q] = sn * a + c * b;
                    }
                    for (int k = 0; k < 4; k++) {
                        double a = nm[p][k], b = nm[q][k];
                        nm[p][k] = c * a - sn * b;
                        nm[q][k] = sn * a + c * b;
                        a = v[k][p];
                        b = v[k][q];
                        v[k][p] = c * a - sn * b;
                        v[k][q] = sn * a + c * b;
                    }
                }
        int best = 0;
        for (int i = 1; i < 4; i++)
            if (nm[i][i] > nm[best][best])
                best = i;
        double w = v[0][best], x = v[1][best], y = v[2][best], z = v[3][best];
        return new double[][] {
            {w * w + x * x - y * y - z * z, 2 * (x * y - w * z), 2 * (x * z + w * y)},
            {2 * (x * y + w * z), w * w - x * x + y * y - z * z, 2 * (y * z - w * x)},
            {2 * (x * z - w * y), 2 * (y * z + w * x), w * w - x * x - y * y + z * z}};
    }

    private static double[] xyz(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    private static void add(double[] a, double[] b, double f) {
        for (int k = 0; k < 3; k++)
            a[k] += f * b[k];
    }
}

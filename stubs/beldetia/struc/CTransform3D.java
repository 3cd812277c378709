// Stand-in for the outside toolkit (not this project's code): a translation of coordinates.
package beldetia.struc;

public class CTransform3D {
    double dx;
    double dy;
    double dz;

    public void setTranslation(double x, double y, double z) {
        dx = x;
        dy = y;
        dz = z;
    }
}

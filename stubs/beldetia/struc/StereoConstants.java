// Stand-in for the outside toolkit (not this project's code): stereo flag values shared by atoms and bonds.
package beldetia.struc;

public interface StereoConstants {
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_EITHER = 3;
    int PARITY_MASK = 3;
    int TRANS = 0x40;
    int CIS = 0x80;
    int CTUNSPEC = 0xC0;
    int CTUMASK = 0xC0;
}

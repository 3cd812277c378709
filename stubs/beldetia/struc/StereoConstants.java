// Stand-in for the outside toolkit (not this project's code): the stereo flag interface that search classes implement.
package beldetia.struc;

public interface StereoConstants {
}

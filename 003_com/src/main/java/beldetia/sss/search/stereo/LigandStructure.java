/*
 * Two-valued flag that picks which parity match matrix applies to a query or target.
 */
package beldetia.sss.search.stereo;

public enum LigandStructure {
    SYMMETRIC,
    ASYMMETRIC
}

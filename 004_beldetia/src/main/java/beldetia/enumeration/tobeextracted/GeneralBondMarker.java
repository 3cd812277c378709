package beldetia.enumeration.tobeextracted;

/**
 * This class contains the general constants of encoding bonds on Markush
 *
 */
public class GeneralBondMarker {

    /**
     * Field name of the DataSgroup that carries the base 3 bond code read by BondMarkDecoder.
     */
    public static final String ALIPHATIC_CODE = "\u2b20";

}

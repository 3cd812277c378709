// Stand-in for the outside toolkit (not this project's code): an atom parity, its type and value.
package beldetia.struc;

public final class Parity {
    public static final Parity NO_PARITY = new Parity(ParityType.NONE, ParityValue.NONE);

    private final ParityType type;
    private final ParityValue value;

    private Parity(ParityType type, ParityValue value) {
        this.type = type;
        this.value = value;
    }

    /** The parity of the given type code (see Molecule.getParityType) and value code (see ParityValue). */
    public static Parity parity(int type, int value) {
        return type == 0 ? NO_PARITY : new Parity(ParityType.of(type), ParityValue.of(value));
    }

    public ParityType type() {
        return type;
    }

    public ParityValue value() {
        return value;
    }
}

// Stand-in for the outside toolkit (not this project's code): atom property enums.
package beldetia.struc;

public final class AtomProperty {
    private AtomProperty() {
    }

    /** Radical states; the int value is the number of unpaired electrons' code. */
    public enum Radical {
        NO_RADICAL(0), MONOVALENT(1), DIVALENT(2), DIVALENT_SINGLET(3), DIVALENT_TRIPLET(4),
        TRIVALENT(5), TRIVALENT_DOUBLET(6), TRIVALENT_QUARTET(7);

        private final int value;

        Radical(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return value;
        }

        /** Number of unpaired electrons. */
        public int getElectrons() {
            return value == 0 ? 0 : value == 1 ? 1 : value <= 4 ? 2 : 3;
        }
    }
}

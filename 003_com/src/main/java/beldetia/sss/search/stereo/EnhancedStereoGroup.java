package beldetia.sss.search.stereo;

import java.util.Objects;

/**
 * An enhanced stereo group: its type and, for OR and AND groups, its number.
 * Used as a map key, so equal type and number mean equal groups.
 */
public final class EnhancedStereoGroup {

    /** Group types; atom group type ints are 0 none, 1 abs, 2 or, 3 and. */
    public enum Type {
        NONE, ABS, OR, AND
    }

    private final Type type;
    private final int number;

    public EnhancedStereoGroup(Type type, int number) {
        this.type = type;
        this.number = number;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnhancedStereoGroup && ((EnhancedStereoGroup) o).type == type
                && ((EnhancedStereoGroup) o).number == number;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, number);
    }

    @Override
    public String toString() {
        return type + (number == 0 ? "" : Integer.toString(number));
    }
}

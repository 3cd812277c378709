package beldetia.sss.matcher;

/**
 * A structure matcher whose running search can be stopped.
 */
public interface StructureMatcher {

    void stop();
}

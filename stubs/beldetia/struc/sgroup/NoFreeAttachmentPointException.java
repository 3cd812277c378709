// Stand-in for the outside toolkit (not this project's code): no free attachment point is left.
package beldetia.struc.sgroup;

public class NoFreeAttachmentPointException extends RuntimeException {
    public NoFreeAttachmentPointException(String s) {
        super(s);
    }
}

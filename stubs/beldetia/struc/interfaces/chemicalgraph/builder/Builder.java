// Stand-in for the outside toolkit (not this project's code): a builder of T.
package beldetia.struc.interfaces.chemicalgraph.builder;

public interface Builder<T> {
    T build();
}

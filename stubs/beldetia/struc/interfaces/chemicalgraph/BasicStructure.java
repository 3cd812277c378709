// Stand-in for the outside toolkit (not this project's code): a graph of nodes.
package beldetia.struc.interfaces.chemicalgraph;

public interface BasicStructure {
    int getNodeCount();
    int[] getNeighbors(int nodeIndex);
}

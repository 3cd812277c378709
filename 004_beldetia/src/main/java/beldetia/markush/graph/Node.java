package beldetia.markush.graph;

/**
 * Generic graph node class.
 */
public abstract class Node
{
    
}

package beldetia.sss.search.matcher.regionalized;

/**
 * Enum singleton that creates region graphs.
 */
public enum RegionGraphCreatorFactory {
  INSTANCE;

  /**
   * Each call returns a new, empty graph; nothing is shared between calls.
   */
  public <V, E> RegionGraph<V, E> createRegionGraph() {
    return new RegionGraphImpl<V, E>();
  }
}

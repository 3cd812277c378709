package beldetia.sss;

/**
 * Marker interface of the search classes. The search constants are written inline in the code
 * (search types 0-7, hit codes such as DUPLICATE, STARHIT, NOHIT and SRUENDHIT).
 */
public interface SearchConstants {
}

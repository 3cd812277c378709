/*
 * Holds, for each of five stereo search engine types, four boolean tables that say whether a query
 * parity may match a target parity, one table for each pairing of asymmetric or symmetric ligand
 * structure on the query and target sides. The constructor picks integer sample matrices by engine
 * type and turns them into boolean matrices indexed by Parity code, and the five shared instances
 * are built once at class load. Single lookups return a boolean, or a TernaryBoolean that is
 * UNKNOWN when a structure is left open and its cases disagree. The canMatch methods OR such
 * lookups over every pair drawn from two parity arrays.
 */
package beldetia.sss.search;

import beldetia.common.util.TernaryBoolean;
import beldetia.sss.search.stereo.LigandStructure;

public class ParityMatchTable {
    // used to map the 7 values iteratively to the matrices.
    private static final Parity[] DATA_RANGE = new Parity[] { 
        Parity.ODD, Parity.EVEN, Parity.WIGGLY, Parity.UNSPEC,
        Parity.NON_ODD, Parity.NON_EVEN, Parity.NONE
    };
    
    /**
     * Returns one of the five shared tables: 0 specific, 1 ignore, 2 exact, 3 diastereomer, 4
     * enantiomer, the same codes the constructor switches on. Any other value throws
     * IllegalArgumentException, and this method never builds a new table.
     */
    public static ParityMatchTable get(int engineType) {
        switch(engineType) {
            case 0: return TABLE_SPECIFIC;
            case 1: return TABLE_IGNORE;
            case 2: return TABLE_EXACT;
            case 3: return TABLE_DIASTEREOMER;
            case 4: return TABLE_ENANTIOMER;
            default:
                throw new IllegalArgumentException("Illegal stereo search type: " + engineType);
        }
    }
        
    /**
     * Every cell is 1, so any query parity matches any target parity; the ignore engine uses it,
     * and so do the symmetric/symmetric case and the default symmetric-query/asymmetric-target
     * case.
     */
    private static final int[][] ALL_ONES = 
        new int[][] { 
                {1, 1, 1, 1,   1, 1, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
                
                {1, 1, 1, 1,   1, 1, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
        };
    
    // sample configuration matrices for different engines (rows: query parity, cols: target parity). 
    
    private static final int[][] AA_SAMPLE_MATRIX_SPECIFIC =
        new int[][] { 
                {1, 0, 0, 0,   0, 0, 1}, 
                {0, 1, 0, 0,   0, 0, 1}, 
                {1, 1, 1, 0,   1, 1, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
                
                // NON_ODD & NON_EVEN are set to search results of non_ligand numbering dependent classes: 
                //     "UNSPEC", "WIGGLY", "NONE". 
                
                {0, 1, 1, 1,   1, 1, 1}, 
                {1, 0, 1, 1,   1, 1, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
        };
    
    /**
     * The ignore engine accepts every pairing even when both ligand structures are asymmetric.
     */
    private static final int[][] AA_SAMPLE_MATRIX_IGNORE = ALL_ONES;
    
    /**
     * Exact engine: each of the first six query parities matches only the same parity or a NONE
     * target, and a NONE query matches anything.
     */
    private static final int[][] AA_SAMPLE_MATRIX_EXACT =
        new int[][] { 
                {1, 0, 0, 0,   0, 0, 1}, 
                {0, 1, 0, 0,   0, 0, 1}, 
                {0, 0, 1, 0,   0, 0, 1}, 
                
                {0, 0, 0, 1,   0, 0, 1}, 
                {0, 0, 0, 0,   1, 0, 1}, 
                {0, 0, 0, 0,   0, 1, 1}, 
                
                {1, 1, 1, 1,   1, 1, 1}, 
        };
    
    /**
     * Diastereomer engine: the ODD and EVEN rows accept each other, so the two are not told apart,
     * yet they still reject WIGGLY and UNSPEC targets; WIGGLY rejects only UNSPEC, and the rows
     * from UNSPEC down accept every target.
     */
    private static final int[][] AA_SAMPLE_MATRIX_DIASTEREOMER = 
        new int[][] { 
                {1, 1, 0, 0,   1, 1, 1}, 
                {1, 1, 0, 0,   1, 1, 1}, 
                {1, 1, 1, 0,   1, 1, 1}, 
                
                {1, 1, 1, 1,   1, 1, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
                
                {1, 1, 1, 1,   1, 1, 1}, 
        };
        
    /**
     * Enantiomer shares the specific matrix for asymmetric pairs: query ODD matches target ODD and
     * NONE but not EVEN, WIGGLY rejects only UNSPEC, and NON_ODD rejects only ODD.
     */
    private static final int[][] AA_SAMPLE_MATRIX_ENANTIOMER = 
                    AA_SAMPLE_MATRIX_SPECIFIC; 
    
    /**
     * getBaseSSMatrix returns this for every engine type, so a symmetric query against a symmetric
     * target always matches.
     */
    private static final int[][] SS_SAMPLE_MATRIX = ALL_ONES;
    
    /**
     * Asymmetric query against symmetric target, used by every engine except ignore: a query
     * UNSPEC or NONE matches any target, and every other query parity matches only a NONE target.
     */
    private static final int[][] AS_SAMPLE_MATRIX = 
        new int[][] { 
                {0, 0, 0, 0,   0, 0, 1}, 
                {0, 0, 0, 0,   0, 0, 1}, 
                {0, 0, 0, 0,   0, 0, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
                
                {0, 0, 0, 0,   0, 0, 1}, 
                {0, 0, 0, 0,   0, 0, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
        };                
    
    private static final int[][] AS_SAMPLE_MATRIX_IGNORE = ALL_ONES;
    
    /**
     * Symmetric query against asymmetric target defaults to all matches; only the exact engine
     * narrows it.
     */
    private static final int[][] SA_SAMPLE_MATRIX = ALL_ONES;
    
    /**
     * Exact engine, symmetric query against asymmetric target: a NONE query matches anything, and
     * every other query parity matches only an UNSPEC or NONE target.
     */
    private static final int[][] SA_SAMPLE_MATRIX_EXACT = 
        new int[][] { 
                {0, 0, 0, 1,   0, 0, 1}, 
                {0, 0, 0, 1,   0, 0, 1}, 
                {0, 0, 0, 1,   0, 0, 1}, 
                {0, 0, 0, 1,   0, 0, 1}, 
                
                {0, 0, 0, 1,   0, 0, 1}, 
                {0, 0, 0, 1,   0, 0, 1}, 
                {1, 1, 1, 1,   1, 1, 1}, 
        };    
    
    /**
     * Each matrix is indexed [query code][target code]. getBooleanMatrix uses aaMatrix for an
     * asymmetric query and target, asMatrix for an asymmetric query with a symmetric target,
     * saMatrix for the reverse, and ssMatrix for both symmetric.
     */
    private final boolean[][] aaMatrix;
    private final boolean[][] asMatrix;
    private final boolean[][] saMatrix;
    private final boolean[][] ssMatrix;
    
    /**
     * These are built in declaration order during class initialization, so they must stay below
     * DATA_RANGE and the sample matrices: the constructor reads those static fields and would see
     * null if they were not yet set.
     */
    public static final ParityMatchTable TABLE_SPECIFIC = new ParityMatchTable(0);
    public static final ParityMatchTable TABLE_IGNORE = new ParityMatchTable(1);
    public static final ParityMatchTable TABLE_EXACT = new ParityMatchTable(2);
    public static final ParityMatchTable TABLE_DIASTEREOMER = new ParityMatchTable(3);
    public static final ParityMatchTable TABLE_ENANTIOMER = new ParityMatchTable(4);
    
    /**
     * engineType picks each of the four base matrices separately. An unknown type throws from
     * getBaseAAMatrix, the only selector without a default branch.
     */
    @SuppressWarnings("unused")
    private ParityMatchTable(int engineType) {
        aaMatrix = createBooleanMatrix(getBaseAAMatrix(engineType));
        asMatrix = createBooleanMatrix(getBaseASMatrix(engineType));
        saMatrix = createBooleanMatrix(getBaseSAMatrix(engineType));
        ssMatrix = createBooleanMatrix(getBaseSSMatrix(engineType));
        
    }
    
    /**
     * Copies an int sample matrix into a boolean one, where 1 becomes true and any other value
     * false. Row i and column j of the sample land at the codes of DATA_RANGE[i] and
     * DATA_RANGE[j]. Because DATA_RANGE lists the parities in code order 0 to 6, the placement is
     * an identity, and the sample must be at least 7 by 7.
     */
    private static boolean[][] createBooleanMatrix(int[][] m) {
        boolean[][] result = new boolean[Parity.SIZE][Parity.SIZE];
        for(int i = 0; i < DATA_RANGE.length; i++) {
            int ci = DATA_RANGE[i].getCode();
            for(int j = 0; j < DATA_RANGE.length; j++) {
                int cj = DATA_RANGE[j].getCode();
                result[ci][cj] = m[i][j] == 1;
            }
        }
        return result;
    }
    
    private static int[][] getBaseAAMatrix(int engineType) throws IllegalArgumentException{
        switch(engineType) {
            case 0: return AA_SAMPLE_MATRIX_SPECIFIC;   
            case 1: return AA_SAMPLE_MATRIX_IGNORE;     
            case 2: return AA_SAMPLE_MATRIX_EXACT;      
            case 3: return AA_SAMPLE_MATRIX_DIASTEREOMER;
            case 4: return AA_SAMPLE_MATRIX_ENANTIOMER;
            default:
                throw new IllegalArgumentException("Illegal search type: " + engineType);
        }
    }

    /**
     * Only the ignore engine (1) gets the all-true table; every other type, including out-of-range
     * values, gets AS_SAMPLE_MATRIX.
     */
    private static int[][] getBaseASMatrix(int engineType) {
        switch(engineType) {
            case 1:  return AS_SAMPLE_MATRIX_IGNORE;     
            default: return AS_SAMPLE_MATRIX;   
        }
    }

    /**
     * The engine type is not read; every engine gets the same table.
     */
    private static int[][] getBaseSSMatrix(int engineType) {
        return SS_SAMPLE_MATRIX;
    }

    /**
     * Only the exact engine (2) narrows symmetric-query, asymmetric-target matches.
     */
    private static int[][] getBaseSAMatrix(int engineType) {
        switch(engineType) {
            case 2:  return SA_SAMPLE_MATRIX_EXACT;      
            default: return SA_SAMPLE_MATRIX;   
        }
    }

    /**
     * Any query structure other than ASYMMETRIC or SYMMETRIC trips the assertion and yields null.
     * For the target, anything that is not ASYMMETRIC is treated as symmetric.
     */
    private boolean[][] getBooleanMatrix(LigandStructure queryStructure, LigandStructure targetStructure) {
        switch(queryStructure) {
            case ASYMMETRIC: return (targetStructure == LigandStructure.ASYMMETRIC) ? aaMatrix : asMatrix;
            case SYMMETRIC: return (targetStructure == LigandStructure.ASYMMETRIC) ? saMatrix : ssMatrix;
            default:
                assert(false) : "unhandled case.";
                return null;
        }
    }
    // helper methods to make it easier to represent matching a node.
    public boolean getLocalMatching(Parity queryData, Parity targetData) {
        // Always reads the asymmetric/asymmetric matrix, whatever the real ligand structures are.
        return aaMatrix[queryData.getCode()][targetData.getCode()]; // a node always knows the numbering of its neighbors. 
    }
    /**
     * Leaves the target structure open. The symmetric case always yields true, so the result is
     * TRUE when the local match holds and UNKNOWN otherwise, never FALSE. Example with the
     * specific table: ODD against ODD gives TRUE, and ODD against EVEN gives UNKNOWN.
     */
    public TernaryBoolean getComprehensiveMatching(Parity queryData, Parity targetData) { 
        boolean asymmetric = getComprehensiveMatching(queryData, targetData, LigandStructure.ASYMMETRIC);
        boolean symmetric  = getComprehensiveMatching(queryData, targetData, LigandStructure.SYMMETRIC);
        return (asymmetric == symmetric) ? TernaryBoolean.valueOf(asymmetric) : TernaryBoolean.UNKNOWN; 
    }
    /**
     * Only an asymmetric target is checked against the table; any other target structure counts as
     * a match.
     */
    public boolean getComprehensiveMatching(Parity queryData, Parity targetData, LigandStructure targetStructure) { 
        return targetStructure == LigandStructure.ASYMMETRIC ? getLocalMatching(queryData, targetData) : true;
    }
    
    /**
     * Leaves the target structure open, and the answer is fixed only if both target cases agree.
     * Example, specific table, asymmetric query ODD: target EVEN is false in both aaMatrix and
     * asMatrix, giving FALSE; target NONE is true in both, giving TRUE; target ODD is true in
     * aaMatrix but false in asMatrix, giving UNKNOWN.
     */
    public TernaryBoolean getGlobalMatching(Parity queryData, LigandStructure queryStructure, Parity targetData) { 
        boolean asymmetric = getGlobalMatching(queryData, queryStructure, targetData, LigandStructure.ASYMMETRIC);
        boolean symmetric  = getGlobalMatching(queryData, queryStructure, targetData, LigandStructure.SYMMETRIC);
        return (asymmetric == symmetric) ? TernaryBoolean.valueOf(asymmetric) : TernaryBoolean.UNKNOWN; 
    }
    /**
     * Leaves the query structure open with a fixed target structure. It compares aaMatrix with
     * saMatrix for an asymmetric target, or asMatrix with ssMatrix otherwise.
     */
    public TernaryBoolean getGlobalMatching(Parity queryData, Parity targetData, LigandStructure targetStructure) { 
        boolean asymmetric = getGlobalMatching(queryData, LigandStructure.ASYMMETRIC, targetData, targetStructure);
        boolean symmetric  = getGlobalMatching(queryData, LigandStructure.SYMMETRIC, targetData, targetStructure);
        return (asymmetric == symmetric) ? TernaryBoolean.valueOf(asymmetric) : TernaryBoolean.UNKNOWN; 
    }
    /**
     * Leaves both structures open by combining the two query-structure results. It returns their
     * shared value when they are equal and UNKNOWN when they differ.
     */
    public TernaryBoolean getGlobalMatching(Parity queryData, Parity targetData) { 
        TernaryBoolean asymmetric = getGlobalMatching(queryData, LigandStructure.ASYMMETRIC, targetData);
        TernaryBoolean symmetric  = getGlobalMatching(queryData, LigandStructure.SYMMETRIC, targetData);
        return (asymmetric == symmetric) ? asymmetric : TernaryBoolean.UNKNOWN; 
    }
    /**
     * Parity.getCode runs from 0 to 6, so every Parity, NONE included, indexes inside the 7 by 7
     * matrices.
     */
    public boolean getGlobalMatching(Parity queryData, LigandStructure queryStructure, Parity targetData, LigandStructure targetStructure) {
        boolean[][] matrix = getBooleanMatrix(queryStructure, targetStructure);
        return matrix[queryData.getCode()][targetData.getCode()];
    }
    
    /**
     * Returns true at the first query parity that locally matches any target parity, and false if
     * either array is empty. It costs at most queryData.length times targetData.length lookups.
     */
    public boolean canMatchLocal(Parity[] queryData, Parity[] targetData) {
        for(int i = 0; i < queryData.length; i++) {
            for(int j = 0; j < targetData.length; j++) {
                if (getLocalMatching(queryData[i], targetData[j])) 
                    return true;
            }
        }
        return false;
    }
    /**
     * A symmetric target always counts as a match, so this returns true whenever both arrays are
     * non-empty.
     */
    public boolean canMatchComprehensive(Parity[] queryData, Parity[] targetData) {
        return canMatchComprehensive(queryData, targetData, LigandStructure.SYMMETRIC) ||
               canMatchComprehensive(queryData, targetData, LigandStructure.ASYMMETRIC);
    }
    public boolean canMatchComprehensive(Parity[] queryData, Parity[] targetData, LigandStructure targetStructure) {
        for(int i = 0; i < queryData.length; i++) {
            for(int j = 0; j < targetData.length; j++) {
                if (getComprehensiveMatching(queryData[i], targetData[j], targetStructure)) 
                    return true;
            }
        }
        return false;
    }
    /**
     * Tries a symmetric target first, then an asymmetric one, and returns true if either finds a
     * matching pair.
     */
    public boolean canMatchGlobal(Parity[] queryData, LigandStructure queryStructure, Parity[] targetData) {
        return canMatchGlobal(queryData, queryStructure, targetData, LigandStructure.SYMMETRIC) ||
               canMatchGlobal(queryData, queryStructure, targetData, LigandStructure.ASYMMETRIC);
    }
    /**
     * Same as above, but it varies the query structure and keeps the target structure fixed.
     */
    public boolean canMatchGlobal(Parity[] queryData, Parity[] targetData, LigandStructure targetStructure) {
        return canMatchGlobal(queryData, LigandStructure.SYMMETRIC, targetData, targetStructure) ||
               canMatchGlobal(queryData, LigandStructure.ASYMMETRIC, targetData, targetStructure);
    }
    /**
     * Tries all four structure pairings and stops at the first one that finds a matching pair.
     */
    public boolean canMatchGlobal(Parity[] queryData, Parity[] targetData) {
        return canMatchGlobal(queryData, LigandStructure.SYMMETRIC, targetData, LigandStructure.SYMMETRIC) ||
               canMatchGlobal(queryData, LigandStructure.ASYMMETRIC, targetData, LigandStructure.SYMMETRIC) ||
               canMatchGlobal(queryData, LigandStructure.SYMMETRIC, targetData, LigandStructure.ASYMMETRIC) ||
               canMatchGlobal(queryData, LigandStructure.ASYMMETRIC, targetData, LigandStructure.ASYMMETRIC);
    }
    /**
     * Scans every query/target pair in the single matrix for the given structures; empty arrays
     * give false.
     */
    public boolean canMatchGlobal(Parity[] queryData, LigandStructure queryStructure, Parity[] targetData, LigandStructure targetStructure) {
        for(int i = 0; i < queryData.length; i++) {
            for(int j = 0; j < targetData.length; j++) {
                if (getGlobalMatching(queryData[i], queryStructure, targetData[j], targetStructure)) 
                        return true;
            }
        }
        return false;
    }
}

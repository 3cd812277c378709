package beldetia.sss.search.stereo;

import beldetia.common.util.TernaryBoolean;

public class ParityMatchTable {
    

    /**
     * Row and column order of every int matrix below, with query parity on rows and target parity
     * on columns. createBooleanMatrix maps position i to DATA_RANGE[i].getCode().
     */
    private static final Parity[] DATA_RANGE = new Parity[] {
        Parity.ODD, Parity.EVEN, Parity.WIGGLY, Parity.UNSPEC, Parity.NON_ODD, Parity.NON_EVEN, Parity.NONE
    };
    
    
    /**
     * The codes equal the constructor arguments of the singletons below. Any other value throws.
     */
    public static ParityMatchTable get(int stereoSearchType) {
        switch (stereoSearchType) {
            case 0: return TABLE_SPECIFIC;
            case 1: return TABLE_IGNORE;
            case 2: return TABLE_EXACT;            
            case 3: return TABLE_DIASTEREOMER;            
            case 4: return TABLE_ENANTIOMER;            
            default:            
                throw new IllegalArgumentException("Illegal stereo search type: " + stereoSearchType);
        }
    }

    /**
     * Nice square matrices (for readability)
     */
    private static final int[][] ALL_ONES = new int[][]{
        {1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1}
    };

    // asymmetric query, asymmetric target
    private static final int[][] AA_SAMPLE_MATRIX_SPECIFIC = new int[][]{
        {1, 0, 0, 0, 0, 0, 1},
        {0, 1, 0, 0, 0, 0, 1},
        {1, 1, 1, 0, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1},
        {0, 1, 1, 1, 1, 1, 1},
        {1, 0, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1}  //none matches with anything
    };
    
    /**
     * Under IGNORE, every asymmetric query and target pair matches.
     */
    private static final int[][] AA_SAMPLE_MATRIX_IGNORE = ALL_ONES;
    
    /**
     * Only equal parities match. NONE on either side matches everything.
     */
    private static final int[][] AA_SAMPLE_MATRIX_EXACT = new int[][]{
        {1, 0, 0, 0, 0, 0, 1},
        {0, 1, 0, 0, 0, 0, 1},
        {0, 0, 1, 0, 0, 0, 1},
        {0, 0, 0, 1, 0, 0, 1},
        {0, 0, 0, 0, 1, 0, 1},
        {0, 0, 0, 0, 0, 1, 1},
        {1, 1, 1, 1, 1, 1, 1}  //none matches with anything
    };

    /**
     * ODD and EVEN query rows accept both ODD and EVEN targets, so the two are not told apart
     * here.
     */
    private static final int[][] AA_SAMPLE_MATRIX_DIASTEREOMER = new int[][]{
        {1, 1, 0, 0, 1, 1, 1},      //odd query matches with target odd, even, nonodd, noneven and none
        {1, 1, 0, 0, 1, 1, 1},      //even query matches with target odd, even, nonodd, noneven and none
        {1, 1, 1, 0, 1, 1, 1},      //wiggly query matches with anything but unspec
        {1, 1, 1, 1, 1, 1, 1},      //unspec query matches with anything
        {1, 1, 1, 1, 1, 1, 1},      //nonodd query matches with anything
        {1, 1, 1, 1, 1, 1, 1},      //noneven query matches with anything
        {1, 1, 1, 1, 1, 1, 1}       //none query matches with anything
    };

    /**
     * The AS, SA and SS matrices are also shared with the specific type. As a result,
     * TABLE_ENANTIOMER and TABLE_SPECIFIC give identical answers.
     */
    private static final int[][] AA_SAMPLE_MATRIX_ENANTIOMER = AA_SAMPLE_MATRIX_SPECIFIC;

    
    
    /**
     * nature of query structure dependent
     */
    private static final int[][] SS_SAMPLE_MATRIX = ALL_ONES;

    /**
     * nature of query structure dependent
     */
    private static final int[][] AS_SAMPLE_MATRIX = new int[][]{
        {0, 0, 0, 0, 0, 0, 1},
        {0, 0, 0, 0, 0, 0, 1},
        {0, 0, 0, 0, 0, 0, 1},
        {1, 1, 1, 1, 1, 1, 1},
        {0, 0, 0, 0, 0, 0, 1},
        {0, 0, 0, 0, 0, 0, 1},
        {1, 1, 1, 1, 1, 1, 1}
    };
    /**
     * Only IGNORE relaxes this case. Every other type uses AS_SAMPLE_MATRIX, where a pair matches
     * only if the query is UNSPEC or NONE, or the target is NONE.
     */
    private static final int[][] AS_SAMPLE_MATRIX_IGNORE = ALL_ONES;

    /**
     * nature of query structure dependent
     */
    private static final int[][] SA_SAMPLE_MATRIX = ALL_ONES;
    
    /**
     * Exact search with a symmetric query and an asymmetric target matches only UNSPEC or NONE
     * targets, unless the query is NONE.
     */
    private static final int[][] SA_SAMPLE_MATRIX_EXACT = new int[][]{
        {0, 0, 0, 1, 0, 0, 1},  //odd
        {0, 0, 0, 1, 0, 0, 1},  //even
        {0, 0, 0, 1, 0, 0, 1},  //wiggle
        {0, 0, 0, 1, 0, 0, 1},  //unspec
        {0, 0, 0, 1, 0, 0, 1},  //nonodd
        {0, 0, 0, 1, 0, 0, 1},  //noneven
        {1, 1, 1, 1, 1, 1, 1}   //none matches with anything
    };
    
    /**
     * Containers for singleton-usage
     */
    
    public static final ParityMatchTable TABLE_SPECIFIC = new ParityMatchTable(0);
    
    public static final ParityMatchTable TABLE_IGNORE = new ParityMatchTable(1);
    
    public static final ParityMatchTable TABLE_EXACT = new ParityMatchTable(2);
    
    public static final ParityMatchTable TABLE_DIASTEREOMER = new ParityMatchTable(3);
    
    public static final ParityMatchTable TABLE_ENANTIOMER = new ParityMatchTable(4);
    
    
    /**
     * Indexed as [query code][target code], each Parity.SIZE square.
     */
    private final boolean[][] aaMatrix;    
    private final boolean[][] ssMatrix;    
    private final boolean[][] asMatrix;    
    private final boolean[][] saMatrix;

    
    /**
     * Each singleton builds its four matrices once. The int source arrays are shared between
     * tables and only read.
     */
    private ParityMatchTable(int stereoSearchType) {
        this.aaMatrix = createBooleanMatrix(getBaseAAMatrix(stereoSearchType));
        
        this.asMatrix = createBooleanMatrix(getBaseASMatrix(stereoSearchType));
        
        this.saMatrix = createBooleanMatrix(getBaseSAMatrix(stereoSearchType));
        
        this.ssMatrix = createBooleanMatrix(getBaseSSMatrix(stereoSearchType));
        
        
    }
    
    
    /**
     * Copies by parity code rather than by position. For example, source row 2 (WIGGLY) lands at
     * result[WIGGLY.getCode()]. Sources must be at least DATA_RANGE.length square.
     */
    private static boolean[][] createBooleanMatrix(final int[][] matrix) {
        
        boolean[][] result = new boolean[Parity.SIZE][Parity.SIZE];
        int ci, cj;
        for (int i=0; i<DATA_RANGE.length; ++i) {
            ci = DATA_RANGE[i].getCode();
            for (int j=0; j<DATA_RANGE.length; ++j) {
                cj = DATA_RANGE[j].getCode();
                result[ci][cj] = matrix[i][j] == 1;
            }
        }
        return result;
    }
    
    
    /**
     * Unknown types throw here, so construction fails before the AS, SA and SS lookups, which
     * accept any value.
     */
    private static int[][] getBaseAAMatrix(int stereoSearchType) throws IllegalArgumentException {
        switch (stereoSearchType) {
            case 0: return AA_SAMPLE_MATRIX_SPECIFIC;
            case 1: return AA_SAMPLE_MATRIX_IGNORE;
            case 2: return AA_SAMPLE_MATRIX_EXACT;
            case 3: return AA_SAMPLE_MATRIX_DIASTEREOMER;
            case 4: return AA_SAMPLE_MATRIX_ENANTIOMER;
            default:
                throw new IllegalArgumentException("Illegal search type: " + stereoSearchType);
        }
    }

    private static  int[][] getBaseASMatrix(int stereoSearchType) {
        switch (stereoSearchType) {
            case 1: return AS_SAMPLE_MATRIX_IGNORE;
            default:
                return AS_SAMPLE_MATRIX;
        } 
    }

    private static int[][] getBaseSAMatrix(int stereoSearchType) {
        switch (stereoSearchType) {
            case 2: return SA_SAMPLE_MATRIX_EXACT;
            default:
                return SA_SAMPLE_MATRIX;
        } 
    }


    /**
     * Every search type gets the same all-ones matrix, so symmetric query with symmetric target
     * always matches.
     */
    private static int[][] getBaseSSMatrix(int stereoSearchType) {
        return ParityMatchTable.SS_SAMPLE_MATRIX;
    }


    /**
     * Switching on a null queryStructure throws NullPointerException. The trailing return is
     * reached only for a constant not handled by the switch.
     */
    private boolean[][] getBooleanMatrix(LigandStructure queryStructure, LigandStructure targetStructure) {
        switch (queryStructure) {
            case ASYMMETRIC:
                return targetStructure == LigandStructure.ASYMMETRIC ? aaMatrix : asMatrix;
            case SYMMETRIC:
                return targetStructure == LigandStructure.ASYMMETRIC ? saMatrix : ssMatrix;
        }
        assert false;
        return null;
    }

    
    /**
     * Retrieves local parity matching result based on the table
     * @param queryData
     * @param targetData
     * @return true if either parity-s are equal, or they are matching based on the table  
     */
    public boolean getLocalMatching(Parity queryData, Parity targetData) {
        // Always reads the asymmetric-asymmetric matrix, whatever the ligand symmetry.
        return aaMatrix[queryData.getCode()][targetData.getCode()];
    }
    
    /**
     * Retrieves comprehensive parity matching result based on the table 
     * @param queryData
     * @param targetData
     * @return the common result for asymmetric and symmetric target structures,
     *         UNKNOWN if the two results differ
     */
    public TernaryBoolean getComprehensiveMatching(Parity queryData, Parity targetData) {
        boolean asymmetricMatching = getComprehensiveMatching(queryData, targetData, LigandStructure.ASYMMETRIC);
        boolean symmetricMatching = getComprehensiveMatching(queryData, targetData, LigandStructure.SYMMETRIC);
        // The symmetric result is always true, so this returns TRUE or UNKNOWN and never FALSE.
        return asymmetricMatching == symmetricMatching ? TernaryBoolean.valueOf(asymmetricMatching) : TernaryBoolean.UNKNOWN;
    }    
    
    public boolean getComprehensiveMatching(Parity queryData, Parity targetData, LigandStructure targetStructure) {
        // A symmetric target accepts every pair.
        return targetStructure == LigandStructure.ASYMMETRIC ? getLocalMatching(queryData, targetData) : true;
    }
    

    /**
     * Retrieves global parity matching result based on the table 
     * Unified result of the symmetric and asymmetric target structures
     * @param queryData
     * @param queryStructure
     * @param targetData
     * @return the common result for asymmetric and symmetric target structures,
     *         UNKNOWN if the two results differ
     */
    public TernaryBoolean getGlobalMatching(Parity queryData, LigandStructure queryStructure, Parity targetData) {
        boolean asymmetricMatching = getGlobalMatching(queryData, queryStructure, targetData, LigandStructure.ASYMMETRIC);
        boolean symmetricMatching = getGlobalMatching(queryData, queryStructure, targetData, LigandStructure.SYMMETRIC);
        // A disagreement between the two target structures gives UNKNOWN rather than favouring
        // either one.
        return asymmetricMatching == symmetricMatching ? TernaryBoolean.valueOf(asymmetricMatching) : TernaryBoolean.UNKNOWN;
    }
    
    /**
     * Retrieves global parity matching result based on the table 
     * Unified result of the symmetric and asymmetric query structures
     * @param queryData
     * @param targetData
     * @param targetStructure
     * @return the common result for asymmetric and symmetric query structures,
     *         UNKNOWN if the two results differ
     */
    public TernaryBoolean getGlobalMatching(Parity queryData, Parity targetData, LigandStructure targetStructure) {
        boolean asymmetricMatching = getGlobalMatching(queryData, LigandStructure.ASYMMETRIC, targetData, targetStructure);
        boolean symmetricMatching = getGlobalMatching(queryData, LigandStructure.SYMMETRIC, targetData, targetStructure);
        return asymmetricMatching == symmetricMatching ? TernaryBoolean.valueOf(asymmetricMatching) : TernaryBoolean.UNKNOWN;
    }    
    
    /**
     * Retrieves global parity matching result based on the table 
     * Unified result for all cases of symmetric and asymmetric flagging in queryStructure and targetStructure
     * @param queryData
     * @param targetData
     * @return the common result for asymmetric and symmetric query structures,
     *         UNKNOWN if the two results differ
     */
    public TernaryBoolean getGlobalMatching(Parity queryData, Parity targetData) {
        TernaryBoolean asymmetricMatching = getGlobalMatching(queryData, LigandStructure.ASYMMETRIC, targetData);
        TernaryBoolean symmetricMatching = getGlobalMatching(queryData, LigandStructure.SYMMETRIC, targetData);
        // Passes a result through only when both query structures agree. A definite answer
        // therefore needs all four structure combinations to agree.
        return asymmetricMatching == symmetricMatching ? asymmetricMatching : TernaryBoolean.UNKNOWN;
    }

    
    public boolean getGlobalMatching(Parity queryData, LigandStructure queryStructure, Parity targetData, LigandStructure targetStructure) {
        boolean[][] matrix = getBooleanMatrix(queryStructure, targetStructure);

        return matrix[queryData.getCode()][targetData.getCode()];
    }

    
    /**
     * True as soon as any query parity matches any target parity. An empty array on either side
     * gives false.
     */
    public boolean canMatchLocal(Parity[] queryData, Parity[] targetData) {
        for (int i = 0; i < queryData.length; ++i) {
            for (int j = 0; j < targetData.length; ++j) {
                if (getLocalMatching(queryData[i], targetData[j]))
                    return true;
                    
            }
        }
        return false;
    }

    /**
     * A symmetric target accepts every pair, so this is true whenever both arrays are non-empty.
     */
    public boolean canMatchComprehensive(Parity[] queryData, Parity[] targetData) {
        return  canMatchComprehensive(queryData, targetData, LigandStructure.SYMMETRIC) ||
                canMatchComprehensive(queryData, targetData, LigandStructure.ASYMMETRIC);
    }

    public boolean canMatchComprehensive(Parity[] queryData, Parity[] targetData, LigandStructure targetStructure) {
        for (int i = 0; i < queryData.length; ++i) {
            for (int j = 0; j < targetData.length; ++j) {
                if (getComprehensiveMatching(queryData[i], targetData[j], targetStructure))
                    return true;
            }
        }
        return false;
    }

    public boolean canMatchGlobal(Parity[] queryData, LigandStructure queryStructure, Parity[] targetData) {
        return  canMatchGlobal(queryData, queryStructure, targetData, LigandStructure.SYMMETRIC) ||
                canMatchGlobal(queryData, queryStructure, targetData, LigandStructure.ASYMMETRIC);
    }

    public boolean canMatchGlobal(Parity[] queryData, Parity[] targetData, LigandStructure targetStructure) {
        return  canMatchGlobal(queryData, LigandStructure.SYMMETRIC, targetData, targetStructure) ||
                canMatchGlobal(queryData, LigandStructure.ASYMMETRIC, targetData, targetStructure);
    }
    
    /**
     * The symmetric-symmetric matrix is all ones, so non-empty arrays always give true. Empty
     * arrays give false.
     */
    public boolean canMatchGlobal(Parity[] queryData, Parity[] targetData) {
        return  canMatchGlobal(queryData, LigandStructure.SYMMETRIC, targetData, LigandStructure.SYMMETRIC) ||
                canMatchGlobal(queryData, LigandStructure.ASYMMETRIC, targetData, LigandStructure.SYMMETRIC) ||
                canMatchGlobal(queryData, LigandStructure.SYMMETRIC, targetData, LigandStructure.ASYMMETRIC) ||
                canMatchGlobal(queryData, LigandStructure.ASYMMETRIC, targetData, LigandStructure.ASYMMETRIC);
    }

    /**
     * Stops at the first matching pair. At worst it does one lookup per query-target pair.
     */
    public boolean canMatchGlobal(Parity[] queryData, LigandStructure queryStructure, Parity[] targetData,
            LigandStructure targetStructure) {
        for (int i = 0; i < queryData.length; ++i) {
            for (int j = 0; j < targetData.length; ++j) {
                if (getGlobalMatching(queryData[i], queryStructure, targetData[j], targetStructure))
                    return true;
            }
        }
        return false;
    }
}

/*
 * Parses command-line options into search settings, loads query and target molecules either from a
 * molecule string or from a file, runs a maximum common substructure search on every query-target
 * pair, and reports each result as text, as CSV, or in a Swing molecule view. run drives
 * everything and fills the shared fields (molecule lists, counts, option builder, output stream,
 * display mode) that the helper methods read later. The required call order is initOutput and
 * initDisplay, then for each pair nextResult followed by outputResults and displayResults(qi, ti),
 * and finally displayResults() to open the window. searchResult holds only the current pair's
 * result, so each pair must be output and displayed before the next search overwrites it.
 */
package com.beldetia.search.mcs;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;
import beldetia.util.MolAligner;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;

/**
 * Command line application implementing the functionalities of the search
 * algorithm MCS (Maximum common substructure).
 *
 */
public class McsApplication {

    private static final String NL = System.getProperty("line.separator");
    /**
     * Starts with a line separator so the header stands apart from any console text before it; it
     * is also printed alone in verbose mode.
     */
    private static final String PRG_HEADER = NL +
            "MCS - Maximum Common Substructure Search " + VersionInfo.MARVIN_VERSION + ", (C) 2004-2013 BeldeTia Ltd." + NL;
    
    /**
     * Match flags in -m are read one by one by setMatchProperty, which looks only at the first
     * character and the trailing sign.
     */
    public static final String USAGE_INFO = PRG_HEADER +
            "Finds the largest common substructure of two molecules." + NL + NL + 
            "Usage: mcs [options] " + NL + NL + 
            "Options: " + NL +             
            "  -h, --help                print this help message" + NL +
            "  -v, --verbose             verbose mode" + NL +
            "  -q, --query <string>      query structure string or file name" + NL +
            "                              (multiple queries are allowed)" + NL +
            "  -t, --target <string>     target structure string or file name" + NL +
            "                              (multiple targets are allowed)" + NL +
            "  -o, --output < file>       output file path and name" + NL + 
            "  -f, --format CSV          output format (only CSV is supported)" + NL + 
            "  -w, --view                display the molecules with the MCS highlighted" + NL +
            "  -g, --grid                display common substructures in a grid view" + NL + 
            "                              (for multiple queries and/or targets)" + NL + 
            "  -a, --atommaps            mark matching atoms with map numbers" + NL +
            "                              (only in -w mode)" + NL +
            "  -m, --match ( a[tomtype] | b[ondtype] | c[harge] | i[sotopes] |" + NL +
            "                r[adical] | m[apnumber] )" + NL +
            "                            atom and bond matching mode" + NL + 
            "                              A + or - sign after each property indicates if it" + NL + 
            "                              should match or not. By default, only atom and" + NL +
            "                              bond types are considered." + NL +
            "  -c, --connected           search for a connected common substructure" + NL +
            "  -s, --minsize <bonds>     minimum required size of extra fragments" + NL + 
            "                              (the default is 1)" + NL +
            "  -x, --mode ( f[ast] | n[ormal] )" + NL +
            "                            search mode (controls speed and accuracy)" + NL +
            NL;
    
    public static final String EXAMPLES = NL + 
       "Examples:" + NL + 
       "  1) Search MCS of cyclohexane and the structure(s) given in file struc.smiles" + NL +
       "     and display results:" + NL +
       "       mcs -q \"C1CCCCC1\" -t struc.smiles -w" + NL + NL +
       
       "  2) Search a connected MCS of the structures given in files q.smiles and" + NL +
       "     struc.smiles by matching charges but without matching bond types:" + NL +
       "       mcs -q q.smiles -t struc.smiles -c -m b- c+ -w" + NL + NL +
       
       "  3) Search multiple queries against mutiple targets and display pairwise MCS" + NL +
       "     in a table (grid view):" + NL +
       "       mcs -q queries.smiles -t targets.smiles -g" + NL + NL;
    
    
    
    /**
     * Output and display modes are plain int codes rather than enums; run sets them once, and
     * every output and display method branches on them.
     */
    private static final int OUTPUT_NORMAL = 0;
    private static final int OUTPUT_CSV = 1;
    
    private static final int DISPLAY_NONE = 0;
    private static final int DISPLAY_VIEW = 1;
    private static final int DISPLAY_GRID = 2;
    
    /**
     * Atom and bond set 1 uses this color for parts outside the common substructure;
     * displayResults(qi, ti) puts every atom and bond in set 1 first.
     */
    private static final Color NONHIT_COLOR = Color.BLACK;
    /**
     * RGB floats (1.0, 0.5, 0.0) give an orange highlight for set 2, which holds the mapped atoms
     * and bonds.
     */
    private static final Color HIT_COLOR = new Color(1.0f, 0.5f, 0.0f);
    

    private boolean verbose = false;
    private int outputType = OUTPUT_NORMAL;
    private int displayType = DISPLAY_NONE;
    private boolean atomMaps = false;
    
    /**
     * Replaced by a file stream when -o is given; all text and CSV output goes through this field.
     */
    private PrintStream out = System.out;
    
    /**
     * English locale keeps '.' as the decimal mark in similarity values, so a locale using ','
     * cannot split a CSV similarity into two columns.
     */
    private final Locale locale = Locale.ENGLISH;
    
    /**
     * Parallel lists: queryStrings.get(i) is the text form of queries.get(i), and the same holds
     * for targets, since every import adds to both lists together.
     */
    private List<Molecule> queries = null;
    private List<Molecule> targets = null;
    private List<String> queryStrings = null;
    private List<String> targetStrings = null;
    
    /**
     * pairCount is queryCount * targetCount and sets how many rows view mode needs; all three are
     * set in run before any output or display method reads them.
     */
    private int queryCount, targetCount, pairCount;
        
    /**
     * Stays null unless a display mode is chosen; initDisplay creates it, and both displayResults
     * methods rely on that having happened.
     */
    private MViewPane resultView = null;
    
    private McsSearchOptions.Builder searchOptsBuilder;
    /**
     * Overwritten by every search; outputResults and displayResults(qi, ti) read this field
     * instead of taking the result as a parameter.
     */
    private McsSearchResult searchResult;

    
    /**
     * Turns one -m token into a matching switch on the options builder, so it must run after
     * searchOptsBuilder is created and before build().
     */
    private void setMatchProperty(String matchStr) {
        // Only a trailing '-' disables a property; '+' or no sign enables it, so "c+" and "c" both
        // set charge matching on, while "b-" turns bond type matching off.
        boolean flag = !matchStr.endsWith("-");
        // The first character selects the property, so "a", "atomtype+" and "abc" all reach atom
        // type matching.
        char c = matchStr.charAt(0);
        if (c == 'a' || matchStr.startsWith("atomtype")) {
            searchOptsBuilder.atomTypeMatching(flag);
        } else if (c == 'b' || matchStr.startsWith("bondtype")) {
        	searchOptsBuilder.bondTypeMatching(flag);
        } else if (c == 'c' || matchStr.startsWith("charge")) {
        	searchOptsBuilder.chargeMatching(flag);
        } else if (c == 'i' || matchStr.startsWith("isotope")) {
        	searchOptsBuilder.isotopeMatching(flag);
        } else if (c == 'r' || matchStr.startsWith("radical")) {
        	searchOptsBuilder.radicalMatching(flag);
        } else if (c == 'm' || matchStr.startsWith("map")) {
        	searchOptsBuilder.atomMapMatching(flag);
        } else {
            // Any token whose first character is outside a, b, c, i, r, m aborts the run; the
            // exception reaches the catch in run.
            throw new IllegalArgumentException("Invalid flag '" + matchStr + "' in --match option");
        }
    }    
    
     /**
     * Initializes display.
     */
    private void initDisplay() {
        // Sets up resultView before the search loop, because displayResults(qi, ti) stores each
        // pair into cells that must already exist.
        if (displayType == DISPLAY_NONE)
            return;
        
            // Molecules with fewer than 2 dimensions are cleaned in 2D in place, which changes the
            // shared query and target objects before the search and before clones are taken for
            // display.
            for (int i = 0; i < queryCount; ++i)
                if (queries.get(i).getDim() < 2)
                    Cleaner.clean(queries.get(i),2,"");
    
            for (int i = 0; i < targetCount; ++i)
                if (targets.get(i).getDim() < 2)
                    Cleaner.clean(targets.get(i),2,"");            
    
            // Set numbers 1 and 2 here match the setSeq values given to atoms and bonds in
            // displayResults(qi, ti).
            resultView = new MViewPane();
            resultView.setAtomSetColor(1, NONHIT_COLOR);
            resultView.setAtomSetColor(2, HIT_COLOR);
            resultView.setBondSetColor(1, NONHIT_COLOR);
            resultView.setBondSetColor(2, HIT_COLOR);
        
            // View mode uses one row per pair and two columns: query on the left, target on the
            // right.
            if (displayType == DISPLAY_VIEW) {
                resultView.setParams("border:1");
                resultView.setParams("layout: :2:2 :M:0:0:1:2:c:b:10:20 :L:1:0:1:1:c:h:0:10 :L:1:1:1:1:c:h:0:10");
                resultView.setParams("param: :M:300:200 :L:12 :L:12");
                resultView.setParams("rows:" + pairCount);
                resultView.setParams("cols:2");
                // At most three pair rows are visible at once; more pairs are reached by
                // scrolling.
                resultView.setParams("visibleRows:" + Math.min(3, pairCount));
                
                String labelColor = "#e0e0e0";
                String altColor = "#f0f0ff";
            
                // Cells of every odd-numbered query index get the alternate background, so the
                // rows of neighbouring queries differ; with 3 queries and 2 targets, i = 1 shades
                // cells 4, 5, 6 and 7.
                StringBuilder bg = new StringBuilder();
                bg.append("molbg:#ffffff");
                for (int i = 1; i < queryCount; i += 2)
                    for (int j = 0; j < targetCount; ++j)
                        {
                        // Cell numbering is 2*(pair index)+column, the same formula
                        // displayResults(qi, ti) uses for qpos and tpos.
                        bg.append(String.format(locale, ",%d:%s", 2*(i*targetCount+j), altColor));
                            bg.append(String.format(locale, ",%d:%s", 2*(i*targetCount+j)+1, altColor));
                    }
            
                resultView.setParams(bg.toString());            
                resultView.setParams("background:" + labelColor);
            }        
    
        // Grid mode has a header row of queries and a header column of targets, so it needs one
        // extra row and one extra column.
        if (displayType == DISPLAY_GRID) {            
            resultView.setParams("border:1");     
            resultView.setParams("layout: :2:1 :M:0:0:1:1:c:b:10:10 :L:1:0:1:1:c:h:0:10");
            resultView.setParams("param: :M:300:200 :L:11");
            resultView.setParams("rows:" + (targetCount + 1));        
            resultView.setParams("cols:" + (queryCount + 1));        
            resultView.setParams("visibleRows:" + Math.min(8, targetCount + 1));
            
            String labelColor = "#e0e8ff";
            String headerColor = "#c8d0ff";            
            
            StringBuilder bg = new StringBuilder();
            // Cell 0 is the empty corner and gets the label color.
            bg.append("molbg:#ffffff,0:");
            bg.append(labelColor);        
            // The top row holds the query headers, cells 1 to queryCount.
            for (int i = 0; i < queryCount; ++i)
                    bg.append(String.format(locale, ",%d:%s", i + 1, headerColor));            
            // Each target header starts a row, so its cell is (j+1)*(queryCount+1); with 2
            // queries, target index 1 sits in cell 6.
            for (int j = 0; j < targetCount; ++j)
                    bg.append(String.format(locale, ",%d:%s", (j + 1) * (queryCount + 1), headerColor));            
            
            resultView.setParams(bg.toString());
            resultView.setParams("background:" + labelColor);            
        
            // --- init header cells: ---
            for (int i = 0; i < queryCount; ++i) {
                // Header cells show the original, unaromatized molecules, cleaned earlier if they
                // lacked 2D coordinates.
                resultView.setM(i + 1, queries.get(i));
                resultView.setParams(String.format(locale, "cell%d_1:Query %d", i + 1, i + 1));
            }

            for (int j = 0; j < targetCount; ++j) {
                int cid = (j + 1) * (queryCount + 1);
                resultView.setM(cid, targets.get(j));
                resultView.setParams(String.format(locale, "cell%d_1:Target %d", cid, j + 1));
            }
        }
        
    }
    
    /**
     * Writes the CSV header once, before any pair is searched; the 13 column names match the order
     * of fields written by outputResults.
     */
    private void initOutput() {
        if (outputType == OUTPUT_CSV) {
            out.println("Query ID,Query,Query atom count,Query bond count,Target ID,Target,Target atom count,Target bond count,MCS,Atom count,Bond count,Fragment count,Similarity");
        }
    }
    
    /**
     * This method is called after each MCS search has completed.
     * The method prints the search results to the output table (the console
     * or the output file if specified).
     */
    private void outputResults(int qi, int ti) throws IOException {
        // qmol and tmol are the stored, unaromatized molecules, so bond indices from the mapping
        // are looked up on these objects.
        Molecule qmol = queries.get(qi);
        Molecule tmol = targets.get(ti);
        Molecule result = searchResult.getAsMolecule();
        float similarity = searchResult.getSimilarity();
        
        // Text mode numbers the query and target only when there is more than one of them.
        if (outputType == OUTPUT_NORMAL) {                 
            if (queryCount == 1)
                out.println("Query:              " + queryStrings.get(qi));
            else
                out.println(String.format("Query  %3d:         ", qi+1) + queryStrings.get(qi));
            
            if (targetCount == 1)
                out.println("Target:             " + targetStrings.get(ti));
            else
                out.println(String.format("Target %3d:         ", ti+1) + targetStrings.get(ti));
            out.println();

            // --- MCS Result: ---
            if (result.getBondCount() == 0) {
                // A result with zero bonds is reported as no common substructure, even if the
                // result holds atoms.
                out.println("No common substructure found");                
                out.println();
            } else {
                out.println("MCS:                " + MolExporter.exportToFormat(result, "smiles"));
                out.println("Atom count:         " + searchResult.getAtomCount());
                out.println("Bond count:         " + searchResult.getBondCount());
                out.println("Fragment count:     " + searchResult.getFragmentCount());                
                out.println(String.format(locale, "Similarity score:   %.4f", similarity));
                out.println();
            
                // Mapping details are printed only with -v.
                if (verbose) {
                    // --- print atom/bond mappings: ---
                    out.println("Atom mapping (query -> target):");
                    // The atom mapping is indexed by query atom and holds the target atom index,
                    // or a negative value when unmapped; both sides are printed 1-based, so [2,
                    // -1, 0] prints "1 -> 3" and "3 -> 1".
                    int[] map = searchResult.getAtomMapping();
                    for (int i = 0; i < map.length; ++i) {
                        if (map[i] >= 0)
                            out.println(i + 1 + " -> " + (map[i] + 1));
                    }
                    out.println();
                
                    out.println("Bond mapping (query -> target):");
                    // Each mapped query bond is printed as its 1-based atom pair, followed by the
                    // atom pair of the target bond it maps to; -1 marks an unmapped bond.
                    int[] bmap = searchResult.getBondMapping();
                    for (int j = 0; j < bmap.length; ++j) {
                        if (bmap[j] != -1) {
                            out.println(
                                    qmol.indexOf(qmol.getBond(j).getAtom1()) + 1 + "-" +
                                    (qmol.indexOf(qmol.getBond(j).getAtom2()) + 1) + " -> " +
                                    (tmol.indexOf(tmol.getBond(bmap[j]).getAtom1()) + 1) + "-" +
                                    (tmol.indexOf(tmol.getBond(bmap[j]).getAtom2()) + 1));
                        }
                    }
                    out.println();
                }
            }
            
            // The query loop is outer and the target loop inner, so the pair (queryCount-1,
            // targetCount-1) comes last and gets no trailing separator.
            boolean last = (qi == queryCount-1 && ti == targetCount-1);
            if (!last) {
                out.print("------------------------------------------------------------------------");
                out.println();
                out.println();
            }
        }
        
        // Fields are joined with bare commas and not quoted.
        if (outputType == OUTPUT_CSV) {
            // --- Print all results in one line: ---
            out.print((qi + 1) +  "," + queryStrings.get(qi)   + "," + qmol.getAtomCount() + "," + qmol.getBondCount() + "," +
                      (ti + 1) + "," + targetStrings.get(ti) + "," + tmol.getAtomCount() + "," + tmol.getBondCount() + "," +
                      MolExporter.exportToFormat(result, "smiles") + "," + 
                      searchResult.getAtomCount() + "," + 
                      searchResult.getBondCount() + "," + 
                      searchResult.getFragmentCount() + "," );
            // Similarity ends the line and is formatted with the English locale to four decimals.
            out.println(String.format(locale, "%.4f", similarity));
        }
    }
    
    /**
     * Opens the window once, after all pairs have been written into resultView.
     */
    private void displayResults() {
        if (displayType == DISPLAY_NONE)
            return;
        
        JFrame frame = new JFrame("MCS - Search Results");
        // Closing the window ends the process.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(resultView);
        // pack runs first, and the fixed sizes below then replace the packed size.
        frame.pack();        
        if (displayType == DISPLAY_GRID) {
            frame.setSize(640, 560);
        }
        
        // A single pair gets a shorter window than several pairs.
        if (displayType == DISPLAY_VIEW) {
            if (pairCount == 1)
                frame.setSize(560, 300);
            else
                frame.setSize(560, 560);
        }
        frame.setVisible(true);
    }
    
    /**
     * Displays search results in a molecule view panel (resultView).
     */
    private void displayResults(int qi, int ti) {
        // Clones are used so the highlighting, atom maps and alignment done here do not alter the
        // stored molecules shared by later pairs and output.
        Molecule qmol = queries.get(qi).cloneMolecule();
        Molecule tmol = targets.get(ti).cloneMolecule();
        Molecule result = searchResult.getAsMolecule();
        float similarity = searchResult.getSimilarity();
        
        // The atom mapping from query to target drives both the alignment and the highlighting
        // below.
        if (displayType == DISPLAY_VIEW) {
            // --- mark hits: ---
            int[] map = searchResult.getAtomMapping();
            
            // Aligns the target clone to the query clone through the atom mapping, so matching
            // parts appear in the same position.
            MolAligner aligner = new MolAligner();
            aligner.setPatternMolecule(qmol);
            aligner.setTargetMolecule(tmol);
            aligner.align(map);                        
            // Every atom goes to set 1 first, then the mapped ones are moved to set 2, so atoms
            // outside the substructure never keep an old set.
            for (int i = 0; i < qmol.getAtomCount(); ++i)
                qmol.getAtom(i).setSetSeq(1);        
            for (int i = 0; i < tmol.getAtomCount(); ++i)
                tmol.getAtom(i).setSetSeq(1);
            for (int i = 0; i < map.length; ++i) {
                if (map[i] >= 0) {
                    qmol.getAtom(i).setSetSeq(2);
                    tmol.getAtom(map[i]).setSetSeq(2);
                }
            }
            
            // Map numbers run from 1 in query atom order and are only given to mapped pairs; with
            // map [-1, 4, 2], query atom 1 and target atom 4 get number 1, and query atom 2 and
            // target atom 2 get number 2.
            if (atomMaps) {
                int am = 1;
                for (int i = 0; i < map.length; ++i) {
                    if (map[i] >= 0) {
                        qmol.getAtom(i).setAtomMap(am);
                        tmol.getAtom(map[i]).setAtomMap(am);
                        am++;
                    }
                }
            }
            
            // Bonds follow the same set 1 then set 2 pattern as atoms, using the bond mapping.
            for (int i = 0; i < qmol.getBondCount(); ++i)
                qmol.getBond(i).setSetSeq(1);
            for (int i = 0; i < tmol.getBondCount(); ++i)
                tmol.getBond(i).setSetSeq(1);
            
            int[] bmap = searchResult.getBondMapping();
            for (int i = 0; i < qmol.getBondCount(); ++i) {
                if (bmap[i] > -1) {
                    qmol.getBond(i).setSetSeq(2);
                    tmol.getBond(bmap[i]).setSetSeq(2);
                }
            }
            
            // --- display results in the molecule view panel: ---            
            int qpos = 2 * (qi * targetCount + ti);
            // The query goes to the even cell 2*(qi*targetCount+ti) and the target to the next
            // cell; with 2 targets, pair (1, 1) uses cells 6 and 7, the same cells initDisplay
            // shaded.
            int tpos = qpos + 1;
            resultView.setM(qpos, qmol);
            resultView.setM(tpos, tmol);
            
            // Labels include numbers only when there is more than one query or target, as in the
            // text output.
            if (queryCount == 1)
                resultView.setParams("cell" + qpos + "_1:Query");
            else
                resultView.setParams("cell" + qpos + "_1:Query " + (qi + 1));
            if (targetCount == 1)
                resultView.setParams("cell" + tpos + "_1:Target");
            else
                resultView.setParams("cell" + tpos + "_1:Target " + (ti + 1));                            
            
            // The similarity goes into the second label of the target cell, rounded to two
            // decimals.
            resultView.setParams(String.format(locale, "cell%d_2:Similarity: %.2f", tpos, similarity));            
        }
        
        // Grid mode shows only the common substructure in each cell, not the two source molecules.
        if (displayType == DISPLAY_GRID) {            
            // The result molecule is cleaned in 2D in place before it is shown.
            Cleaner.clean(result, 2, "");            
            // Builds a query-to-result atom map: each query atom named in the reverse mapping gets
            // the next number 0, 1, 2… in reverse mapping order, and all other query atoms stay
            // -1; rmap [3, -1, 0] gives map[3] = 0 and map[0] = 1.
            int[] map = new int[qmol.getAtomCount()];
            int[] rmap = searchResult.getAtomReverseMapping();
            Arrays.fill(map, -1);
            int cnt = 0;
            for (int i = 0; i < rmap.length; ++i) {
                if (rmap[i] != -1)
                    map[rmap[i]] = cnt++;
            }
            
            // Aligns the result to the query clone through this map, so each grid cell matches the
            // orientation of its query.
            MolAligner aligner = new MolAligner();
            aligner.setPatternMolecule(qmol);
            aligner.setTargetMolecule(result);
            aligner.align(map);
            
            // The result sits in the target's row and the query's column; with 2 queries, pair (qi
            // 0, ti 1) lands in cell 2*3+1 = 7.
            int pos = (ti + 1)*(queryCount + 1) + (qi + 1);
            resultView.setM(pos, result);
            resultView.setParams(
                String.format(locale, "cell%d_1:Q%d-T%d   %.2f", pos, qi + 1, ti + 1, similarity)
            );
        }
    }
    
    /**
     * Encodes the given molecule into a SMILES/SMARTS string (or into MRV if
     * no SMILES/SMARTS encodings are possible).
     */
    private void addMoleculeAsString(List<String> list, Molecule mol) throws IOException {
        // Always adds one string per molecule, which keeps queryStrings and targetStrings
        // index-aligned with their molecule lists; falls back from SMILES to SMARTS to MRV, and
        // only an MRV failure propagates.
        try {
            // --- try export as SMILES: ---
            list.add(MolExporter.exportToFormat(mol, "smiles"));
        } catch (IOException e) {
            try {
                // --- try export as SMARTS: ---
                list.add(MolExporter.exportToFormat(mol, "smarts"));
            } catch (IOException ex) {
                // --- export as MRV if no SMILES/SMARTS encoding is possible: ---
                list.add(MolExporter.exportToFormat(mol, "mrv"));
            }
        }    
    }
    
    /**
     * The MCS application's main running method.
     * Parses the command line arguments, then imports the query and target
     * structures and calls the MCS search algorithm.
     * 
     * @param args  MCS program arguments (see USAGE_INFO)
     */
    private void run(String[] args) {
        // Every exception, including invalid options, only prints a stack trace and ends run.
        try {
            CmdLine cmdLine = new CmdLine(args);
            
            // No arguments or -h prints the usage text with the examples and skips the search.
            if (cmdLine.isEmpty() || cmdLine.exists('h', "help")) {
                // --- help option ---
                out.println(USAGE_INFO + EXAMPLES);                
                return;
            }
            
            // --- get the query string(s): ---
            String queryStr = cmdLine.getParamString('q', "query");
            // A missing query ends the run before anything else is read or opened.
            if (queryStr == null)
                throw new ArgumentException("Missing query structure.");
                        
            // The query value is first parsed as a single molecule; only when that fails with
            // MolFormatException is it opened as a file.
            MolImporter queryImporter = null;
            queries = new ArrayList<Molecule>();
            queryStrings = new ArrayList<String>();
            try {
                // --- try to interpret the parameter as a SMILES ---
                Molecule mol = MolImporter.importMol(queryStr);
                queries.add(mol);
                addMoleculeAsString(queryStrings, mol);
            } catch (MolFormatException e) {
                // --- try to open the parameter as a file name: ---
                try {
                    // A value that neither parses nor names an existing file raises an error whose
                    // cause is the parse exception, not the missing file.
                    MolInputStream mis = new MolInputStream(new FileInputStream(queryStr));
                    queryImporter = new MolImporter(mis);
                } catch (FileNotFoundException fe) {
                    throw new IllegalArgumentException(
                            queryStr + " could not be parsed"+
                            " as a molecule or opened as a file", e);
                }
                Molecule mol;
                // Reads records until read() returns null; an empty file leaves the query list
                // empty, and the pair check in run then ends the run without any output.
                while ((mol = queryImporter.read()) != null) {
                    queries.add(mol);
                    addMoleculeAsString(queryStrings, mol);
                }
            }
            // Counts are fixed here and used by every later index calculation.
            queryCount = queries.size();        
            
            // --- get the target string(s): ---
            String targetStr = cmdLine.getParamString('t', "target");
            if (targetStr == null)
                throw new ArgumentException("Missing target structure.");
            
            MolImporter targetImporter = null;
            targets = new ArrayList<Molecule>();
            targetStrings = new ArrayList<String>();
            // Targets go through the same molecule-string-then-file steps as queries.
            try {
                // --- try to interpret the parameter as a SMILES ---
                Molecule mol = MolImporter.importMol(targetStr);
                targets.add(mol);
                addMoleculeAsString(targetStrings, mol);
            } catch (MolFormatException e) {
                // --- try to open the parameter as a file name: ---
                try {
                    MolInputStream mis = new MolInputStream(new FileInputStream(targetStr));
                    targetImporter = new MolImporter(mis);
                } catch (FileNotFoundException fe) {
                    throw new IllegalArgumentException(
                            targetStr + " could not be parsed" +
                            " as a molecule or opened as a file", e);
                }
                Molecule mol;
                while ((mol = targetImporter.read()) != null) {
                    targets.add(mol);
                    addMoleculeAsString(targetStrings, mol);
                }
            }
            targetCount = targets.size();
            
            // The builder is created after the input is read and gets options from -m, -s and -c
            // before build() is called below.
            searchOptsBuilder = new McsSearchOptions.Builder();
            
            // --- -m, --match option: ---
            int matchPos = cmdLine.find('m', "match", 1, -1);            
            if (matchPos != -1) {
                // Each parameter following the option position is passed to setMatchProperty in
                // turn, so later tokens for the same property override earlier ones.
                for (int i = 0; i < cmdLine.getParamCount(matchPos); ++i)
                    setMatchProperty(cmdLine.getString(matchPos + i + 1));
            }
            
            // --- -s, --minsize option: ---
            int sizePos = cmdLine.find('s', "minsize", 1);
            // The value after -s is read as an int and becomes the minimum fragment size.
            if (sizePos != -1)
                searchOptsBuilder.minFragmentSize(cmdLine.getInt(sizePos + 1));
            
            // --- -c, --connected option: ---
            if (cmdLine.find('c', "connected") != -1)
            	searchOptsBuilder.connectedMode(true);
            
            // --- Instantiate MCS algorithm                
            MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(searchOptsBuilder.build());
            
            // --- -x, --mode option: ---
            int modePos = cmdLine.find('x', "mode", 1);
            // The search mode is set on the built search object, not the options builder.
            if (modePos != -1) {
                String modeStr = cmdLine.getString(modePos + 1);
                // Mode names are case-insensitive, and the one-letter forms are accepted.
                if (modeStr.equalsIgnoreCase("normal") || modeStr.equalsIgnoreCase("n")) {
                    mcs.setSearchMode(SearchMode.NORMAL);
                } else if (modeStr.equalsIgnoreCase("fast") || modeStr.equalsIgnoreCase("f")) {
                    mcs.setSearchMode(SearchMode.FAST);
                } else {
                    throw new IllegalArgumentException("Invalid flag '" + modeStr + "' in --mode option");
                }
            }
            
            // --- -o, --output option: ---
            int outPos = cmdLine.find('o', "output", 1);
            if (outPos != -1) {
                String outFileName = cmdLine.getString(outPos + 1);
                try {
                    // The output file is opened after all inputs are read; from here on, the
                    // header and all results go to it.
                    out = new PrintStream(new FileOutputStream(outFileName));
                } catch (FileNotFoundException fe) {
                    throw new IllegalArgumentException(
                                        "Cannot open output file " + outFileName, fe);
                }                
            }
            
            // --- -f, --format option: ---
            int formatPos = cmdLine.find('f', "format", 1);
            // CSV is the only accepted format value; anything else aborts the run.
            if (formatPos != -1) {
                String formatStr = cmdLine.getString(formatPos + 1);
                if (formatStr.equalsIgnoreCase("csv")) {
                    outputType = OUTPUT_CSV;
                } else {
                    throw new IllegalArgumentException("Invalid flag '" + formatStr + "' in --format option");
                }
            }
            
            // --- -g, --grid or -w, --view option ---
            displayType = DISPLAY_NONE;
            // When -g and -w are both given, the grid wins; -w is also accepted as the long name
            // viewResult.
            if (cmdLine.find('g', "grid") != -1) {            
                displayType = DISPLAY_GRID;
            } else if (cmdLine.find('w', "view") != -1 || cmdLine.find('w', "viewResult") != -1) {
                displayType = DISPLAY_VIEW;
            }
            
            // --- -a, --atommaps option: ---
            atomMaps = cmdLine.find('a', "atommaps") != -1;
            
            // --- -v, --verbose option: ---
            verbose = cmdLine.find('v', "verbose") != -1;
            // The verbose header is printed after -o is handled, so it goes to the output file
            // when one is given.
            if (verbose) {
                out.println(PRG_HEADER);            
            }
            
            // --- If aromatic bonds should be matched, we should aromatize the molecules: ---
            boolean aromatizationRequired = mcs.getSearchOptions().isBondTypeMatching();
                        
            // The number of pairs drives the view mode row count and the end-of-run check below.
            pairCount = queryCount * targetCount;
            
            // With no queries or no targets, the run returns before writing the CSV header or
            // opening any window.
            if (pairCount <= 0)
                return;
            
            // Both must run before the loop: the CSV header has to come first, and resultView has
            // to exist.
            initOutput();            
            initDisplay();
            
            // --- Run the search procedure on all query-target pairs: ---
            for (int qi = 0; qi != queryCount; qi++) {
                // Aromatizing a clone keeps the stored molecules, their strings and the display
                // unchanged.
                Molecule currQuery = queries.get(qi);
                if (aromatizationRequired) {
                    currQuery = currQuery.cloneMolecule();
                    currQuery.aromatize();
                }
                // The query is set once per query, and only the target changes inside the inner
                // loop.
                mcs.setQuery(currQuery);
                
                for (int ti = 0; ti != targetCount; ti++) {
                    // Each target is cloned and aromatized again for every query, so this step
                    // runs queryCount * targetCount times.
                    Molecule currTarget = targets.get(ti);
                    if (aromatizationRequired) {
                        currTarget = currTarget.cloneMolecule();
                        currTarget.aromatize();
                    }
                    mcs.setTarget(currTarget);
                    // Stores the result in the shared field before the output and display calls
                    // that read it.
                    searchResult = mcs.nextResult();
                    outputResults(qi, ti);
                    displayResults(qi, ti);
                }
            }
            // Called only after every pair has filled its cells in resultView.
            displayResults();            
            // Closes whichever stream out holds, which is the console stream when no -o was given.
            out.close();
        }            
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a new instance for each launch, because run keeps all parsed state in instance
     * fields.
     */
    public static void main(String[] args) {
        McsApplication cmdApp = new McsApplication();
        cmdApp.run(args);
    }
}

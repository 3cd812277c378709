/*
 * Runs a command-line tool that either enumerates structures from input molecules or counts their
 * possible expansions. main parses the options with CLQ and opens a buffered PrintStream on a file
 * or on standard output. It runs enumerate mode when -e is given and count mode otherwise.
 * enumerate turns the -e letters into a bit set and splits it into Markush and query features. For
 * each molecule read from each importer, it chains a factory-built MolEnumerator into a
 * SearchEnumerator, optionally cleans each result and writes it through a MolExporter. count
 * prints one expansion count per input molecule in the chosen mode.
 */
package beldetia.enumeration;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolFilter;
import beldetia.util.ValenceFilter;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Command line enumerator.
 */
public class Enumerator {

   /**
    * Platform line separator, used to join the lines of HELPTEXT.
    */
   private static final String NL = System.getProperty("line.separator");

   /**
    * Printed unchanged when there are no arguments or when -h/--help is present; nothing else runs
    * in that case.
    */
   private static final String HELPTEXT =
        "MolEnumerator , (C) 1999-2021 Example Labs" + NL +
        "Molecule enumerator." + NL +
        "Usage:" + NL +
        "  enumerate [input file(s)] -e <enumeration-code> [options]" + NL +
        "  count     [input file(s)] [options]" + NL +
        NL +
        "Options: " + NL +
        "  -h, --help                           this help message" + NL +
        "  -a, --atom-indexes <list>            enumerate atom list specified by" + NL +
        "                                       a comma separated list of 1-based" + NL +
        "                                       union atom indexes" + NL +
        NL +
        "Enumeration options:" + NL +
        "  -e, --enumerate [lrabmtA]            enumerate a combination of:" + NL +
        "                                       l - link nodes and repeating units" + NL +
        "                                       r - R-groups" + NL +
        "                                       a - atom lists" + NL +
        "                                       b - bond lists" + NL +
        "                                       m - multiple position bonds" + NL +
        "                                       t - tautomers" + NL +
        "                                       A - ambiguous aromaticity" + NL +
        "                                       (default: count lrabm)"+ NL +
        "  -r, --random                         random enumeration" + NL +
        "  -o, --code                           generate enumeration code" + NL +
        "  -i, --structureid <ID or tag name>   Markush structure ID" + NL +
        "                                       or SDF/MRV tag name storing the ID" + NL +
        "                                       to be used in the enumeration code" + NL +
        "                                       (default: no structure ID)" + NL +
        "  -m, --max <count>                    max number of structures" + NL +
        "                                       (default: 1 for random enumeration," + NL +
        "                                       otherwise returns all enumerations)" + NL +
        "  -f, --format <format>                output file format (default: smiles)" + NL +
        "  -C, --clean <dim[:opts]>             clean output molecules (dim: 2 or 3)" + NL +
        "                                       with options" + NL +
        "                                       (default: t2000 - time limit: 2 sec)" + NL +
        "            (see http://www.docs.example/marvin/help/sci/cleanoptions.html)" + NL +
        "  -n, --no-valence-check               no valence check, all enumerations," + NL +
        "                                       including molecules with valence errors" + NL +
        "                                       ('count' always counts all enumerations)" + NL +
        NL +
        "Count options:" + NL +
        "  -m, --mode [small|large|magnitude]   count mode:" + NL +
        "                                       small - counts if less than 2^63" + NL +
        "                                       large - counts always" + NL +
        "                                       magnitude - number of digits" + NL +
        "                                       (default: large)" + NL +
        NL +
        "Output options:" + NL +
        "  -o, --output <filepath>              output file (default: standard output)" + NL +
        NL +
        "Examples:" + NL +
        "  enumerate mols.sdf -e lrabm -f sdf -C 2 -o out.sdf" + NL +
        "  enumerate mols.sdf -e rab -a 2,5,10" + NL +
        "  count mols.sdf" + NL
   ;

   public static void main(String[] args) throws Exception {
      CLQ clq = new CLQ(args, null);

      // Flag options are looked up with a count of 1 and valued options with 2; a null result
      // means the option is absent, which every lookup below relies on.
      if (args.length == 0 || clq.lookup("-h","--help","",1,false,false) != null) {
         System.out.println(HELPTEXT);
         return;
      }

      
      // The atom list is parsed before any output file is opened, so a malformed list fails with
      // NumberFormatException before a file is created.
      CLQ.Parameter pAtoms = clq.lookup("-a","--atom-indexes","",2,false,false);
      String atoms = pAtoms == null ? null : pAtoms.getString();
      int[] indexes = getAtomIndexes(atoms);
      
      // Whether -e is present decides the mode: with it the tool enumerates, without it the tool
      // counts.
      CLQ.Parameter pCode = clq.lookup("-e","--enumerate","",2,false,false);
      String commands = pCode == null ? null : pCode.getString();
      
      OutputStream outputStream = null;
      PrintStream out = null;
      try {
         CLQ.Parameter pOutput = clq.lookup("-o","--output","",2,false,false);
         outputStream = (pOutput == null) ? System.out : new FileOutputStream(pOutput.getString());
         // Output is buffered, so it reaches the stream only when flushed or closed: enumerate
         // closes the exporter and count flushes explicitly.
         out = new PrintStream(new BufferedOutputStream(outputStream));

         if (commands != null) {
            boolean random = clq.lookup("-r", "--random","", 1,false,false) != null;
            boolean enumCodeNeeded = clq.lookup("-o", "--code","", 1,false,false) != null;
            CLQ.Parameter pStructureID = clq.lookup("-i", "--structureid", "", 2, false, false);
            String structureID = pStructureID == null ? null : pStructureID.getString();
            CLQ.Parameter pMax = clq.lookup("-m","--max","",2,false,false);
            // With no -m, random mode writes one structure and other modes use -1, which the
            // enumeration loop treats as no limit.
            int max = pMax == null ? (random ? 1 : -1) : pMax.getInt();
            CLQ.Parameter pFormat = clq.lookup("-f","--format","",2,false,false);
            String format = pFormat == null ? "smiles" : pFormat.getString();
            CLQ.Parameter pClean = clq.lookup("-C","--clean","",2,false,false);
            int cleanDim = 0;
            String cleanOpts = "t2000";
            // The -C value is "dim[:opts]": the first character is the dimension, and options
            // start after the separator character. For example, "3:t5000" gives dimension 3 and
            // options "t5000", "2:" gives options null, and "2" keeps the default "t2000". A
            // non-digit first character throws NumberFormatException, and cleanDim 0 means no
            // cleaning.
            if( pClean != null ){
               String cleanStr = pClean.getString();
               int len = cleanStr.length();
               if( len>0 ){
                  cleanDim = Integer.parseInt(cleanStr.substring(0, 1));
                  if( len>2 ){
                     cleanOpts = cleanStr.substring(2);
                  }else if( len==2 ){
                     cleanOpts = null;
                  }
               }
            }
            // A valence filter is used unless -n is given; a null filter lets molecules with
            // valence errors through.
            boolean checkValence = clq.lookup("-n", "--no-valence-check", "", 1, false, false) == null;
            MolFilter filter = checkValence ? ValenceFilter.INSTANCE : null;

            // Input files come from the arguments that remain after the options above.
            MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);
            MolExporter exporter = new MolExporter(out, format);
            enumerate(commands, importers, random, max, indexes,
                      exporter, cleanDim, cleanOpts, filter, enumCodeNeeded, structureID);
         } else {
            CLQ.Parameter pMode=clq.lookup("-m","--mode","",2,false,false);
            String mode = pMode == null ? "large" : pMode.getString();
            MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);
            count(mode, importers, indexes, out);
         }
      } finally {
         // Only a file stream is closed here, leaving System.out open; closing the PrintStream
         // also closes the FileOutputStream beneath its buffer.
         if ((outputStream instanceof FileOutputStream) && (out instanceof PrintStream)) {
            out.close();
         }
      }
   }
   
   /**
    * Splits on commas and spaces and converts 1-based indexes to 0-based ones, so "2,5,10" becomes
    * {1,4,9}. A null list returns null, an empty string gives an empty array, and a non-numeric
    * token throws NumberFormatException.
    */
   private static int[] getAtomIndexes(String list) throws NumberFormatException {
      if (list == null) {
         return null;
      }
      StringTokenizer st = new StringTokenizer(list, ", ");
      int[] inds = new int[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens()) {
         inds[i++] = Integer.parseInt(st.nextToken()) - 1;
      }
      return inds;
   }
   
   private static void enumerate(String commands, MolImporter[] importers, boolean random, int max,
                                 int[] indexes, MolExporter exporter, int cleanDim, String cleanOpts,
                                 MolFilter filter, boolean enumCodeNeeded, String structureID)throws Exception {
      // Maps each command code to a feature bit mask; the masks are ORed together, so repeating a
      // letter has no further effect. The two-character codes v1, v2 and v3 are accepted even
      // though the help text does not list them.
      Hashtable<String,Integer> enumCommands = new Hashtable<String,Integer>();
      enumCommands.put("l",  new Integer(4097));
      enumCommands.put("r",  new Integer(8));
      enumCommands.put("a",  new Integer(16));
      enumCommands.put("b",  new Integer(32));
      enumCommands.put("m",  new Integer(2048));
      enumCommands.put("t",  new Integer(2));
      enumCommands.put("A",  new Integer(4));
      enumCommands.put("v1", new Integer(64));
      enumCommands.put("v2", new Integer(192));
      enumCommands.put("v3", new Integer(320));
      
      // commands are one or two characters long; the longer match is tried first
      int features = 0;
      // Parsing is greedy: at each position a two-character code is tried before a one-character
      // one. For example, "v2r" yields "v2" and then "r". Adding cl - 1 together with the loop's
      // own increment skips exactly the characters that were consumed.
      for (int i = 0; i < commands.length(); i++) {
         Integer code = null;
         String c = null;
         for (int cl = 2; cl >= 1; --cl) {
            if (i + cl <= commands.length()) {
               c = commands.substring(i, i + cl);
               code = enumCommands.get(c);
               if (code != null) {
                  features |= code.intValue();
                  i += cl - 1;
                  break;
               }
            }
         }
         // If neither length matched, c holds the last substring tried, so the message names the
         // single unknown character.
         if (code == null) {
            throw new IllegalArgumentException("Invalid command: " + c);
         }
      }

      // The combined bit set is split into two parts: the Markush part configures the factory and
      // the query part goes to each SearchEnumerator.
      int markushFeatures = SearchEnumerator.getMarkushFeatures(features);
      int queryFeatures = SearchEnumerator.getQueryFeatures(features);
      
      MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory(markushFeatures);
      factory.setFilter(filter);
      factory.setRandom(random);
      factory.setEnumCodeNeeded(enumCodeNeeded);
      factory.setStructureID(structureID);
      
      Molecule mol = null;
      MolEnumerator me;
      SearchEnumerator se;
      
      // Each importer is read until read returns null and is then closed, before the next importer
      // starts.
      for(int i=0; i<importers.length; i++) {
         while ((mol = importers[i].read()) != null) {
            me = factory.createEnumerator(mol, indexes);
            // For random mode with a limit above 1, the enumerator is told how many random
            // structures to produce; the default single random structure needs no setting.
            if (random && max > 1) me.setNumberOfRandomEnumeratesToGenerate(max);
            se = new SearchEnumerator(me, queryFeatures);
            // hasMoreElements is tested first, so an exhausted enumerator stops the loop without
            // decrementing max. When max is -1, the decrement is skipped because of short-circuit
            // evaluation.
            while (se.hasMoreElements() && (max == -1 || max-- > 0)) {
               Molecule eMol = se.nextElement();
               // Each enumerated molecule is cleaned in place before export, and only when a
               // dimension was given.
               if( cleanDim != 0 )
                  Cleaner.clean(eMol, cleanDim, cleanOpts);
               exporter.write(eMol);
            }
         }
         importers[i].close();
      }
      exporter.close(2);
   }
   
   /**
    * Only the upper-cased first letter of the mode matters: 'M' prints the digit count, 'S' prints
    * the numeric count, and any other letter prints the string count. For example, "small" gives
    * 'S' and the default "large" falls to the string form. An empty mode string throws at charAt.
    */
   private static void count(String mode, MolImporter[] importers, int[] indexes, PrintStream out) throws Exception {
      ExpansionCounter counter = new ExpansionCounter();
      char m = mode.toUpperCase().charAt(0);
      String result = null;
      Molecule mol = null;

      for(int i=0; i<importers.length; i++) {
         while ((mol=importers[i].read()) != null) {
            // The counter is reset with each molecule and the same atom indexes, so each printed
            // line refers to one input molecule.
            counter.setMolecule(mol, indexes);
            switch( m ){
               case 'M' :
                  result = String.valueOf(counter.countExpansionsMagnitude());
                  break;
               case 'S' :
                  result = String.valueOf(counter.countExpansions());
                  break;
               default :
                  result = counter.countExpansionsString();
            }
            out.println(result);
         }
         importers[i].close();
      }
      out.flush();
      // Standard output is flushed but never closed, so later writers can still use it.
      if (out != System.out) {
         out.close();
      }
   }
 
}

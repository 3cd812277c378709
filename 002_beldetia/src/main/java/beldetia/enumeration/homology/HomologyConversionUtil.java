/*
 * Replaces homology atoms (atno 136 with a homology alias) in a molecule by R-atoms whose R-groups
 * hold that homology's definitions, which are read from definition files and cached statically per
 * standard homology name. setMol wraps the input in an RgMolecule, clones it and calls convert.
 * convert walks the root and then the R-group members, calling convertAtom for each eligible atom;
 * convertAtom reads the definitions whose context matches, renumbers their attachment points,
 * filters them by the atom's properties and adds them as R-groups with fresh IDs. Afterwards it
 * removes definitionless atoms and builds a map back to original indices. Static helpers reverse
 * the conversion and test or clear marker properties, and both setters must run before setMol.
 */
package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.enumeration.SelectionUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.DotfileUtil;

import com.beldetia.search.sss.SubstructureSearch;
import com.beldetia.search.util.rgmol.RgMolRingClassifier;
import com.beldetia.search.util.rgmol.RgMolRingClassifierFactory;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A utility class to convert homologies into R-groups. Each homology is represented by an R-atom
 * with an alias. The different representations of a homology are stored and used
 * as R-groups for this homology atom.
 *
 * usage:  java beldetia.enumeration.homology.HomologyConversionUtil <query-file>
 */
public class HomologyConversionUtil{

    /**
     * A homology list to enumerate, this is the default usage.
     */
    static final String ENUM_DEF_PATH = "homology/enumeration_only";
    /**
     * A homology list to convert for other homologies.
     */
    final static String CONV_DEF_PATH = "homology/user_def_groups";
    /**
     * Appended by convertAtom, outside enumeration mode, to the alias of an atom for which no
     * definition was found; such an atom keeps atno 136.
     */
    private static final String POST_FIX_FOR_NOT_HANDLED = "_notHandled";
    
    /**
     * The molecule under conversion, a clone made in setMol; getConvertedMol returns it, and once
     * it is non-null the setters refuse changes.
     */
    private RgMolecule convMol=null;
    /**
     * Running index of the atom convertMol is visiting, counted over the root and then each
     * R-group member in visiting order; it is used as a graph-union index into srgm's tables.
     */
    private int indexOfAtomToProcess;    
    /**
     * Atom count of the input, taken over the graph union for an RgMolecule; union indices at or
     * above it belong to added definitions.
     */
    private int origAtomCount = 0;
    /**
     * R-group count of the input; isInDefinitionOfHg treats atoms in R-groups at or past this
     * index as part of added definitions.
     */
    private int origRgCount = 0;
    /**
     * Filled by calculateMapping: for each union index of the converted molecule, the original
     * atom index, or -1.
     */
    private int[] oldIndices=null;
    /**
     * Temporary alias that hasSameContext puts on the definition's R-atom and on the homology
     * atom, so the substructure search can pin those two atoms together.
     */
    private final String toSearchAlias = "protectingDefinitionSearch";
    /**
     * Enumeration mode: each selected, handled homology is converted, and equal requests share one
     * R-group through hgRgIdMap.
     */
    private boolean enumerateAll=false;
    //This map stores, which HG-s were replaced for the same rgroup ID-s
    private HashMap<String,Integer> hgRgIdMap=null;
    /**
     * Out-value of isRgIDStoredInMap: the reused R-group ID on a key hit, otherwise -1.
     */
    private int rgIDforHG=-1;    

    /**
     * Storage area for the definitions during the enumeration.
     */
    private static Map<String, ArrayList<Molecule>> hgDefMapForEnumeration = new HashMap<String, ArrayList<Molecule>>();
    /**
     * Storage area for the definitions during conversion for other homologies.
     */
    private static Map<String, ArrayList<Molecule>> hgDefMapForConversion = new HashMap<String, ArrayList<Molecule>>();

    /**
     * Homology atoms without a usable definition that lie inside added definitions;
     * removeDefinitionlessHG deletes them after the walk.
     */
    private ArrayList<MolAtom> atomsToRemove=null;
    /**
     * Cached highest R-group ID, -1 until getMaxRgroupID computes it; convertAtom raises it by one
     * per added R-group so that later IDs stay fresh.
     */
    private int maxRgId=-1;
    /**
     * Ring classifier over convMol, built lazily by isRingPropertyOK and rebuilt once atoms have
     * been added past atomCountAtClassification.
     */
    private RgMolRingClassifier bondClassifier;
    /**
     * Union atom count of convMol at the time bondClassifier was built.
     */
    private int atomCountAtClassification;
    
    /**
     * Index helper over convMol's union layout; its tables are sized when it is built, so it is
     * rebuilt after R-groups are added (convert, calculateMapping).
     */
    private StaticRgMoleculeUtil srgm;
    /**
     * When true, every atom of an added definition and of an equal-translation member gets the
     * CONVERSION_RESULT_ATOM property.
     */
    private boolean markConvertedAtoms = true;
    /**
     * When true, convertAtom adds a copy of the original homology atom as an extra member of the
     * first new R-group.
     */
    private boolean equalTranslationAtomNeeded = true;
    
    private static final Logger logger = Logger.getLogger(HomologyConversionUtil.class.getName());

    /**
     * Keyed by the cached definition molecule rather than its per-call clone, so a definition is
     * classified once per instance.
     */
    private final Map<Molecule, HomologyPropertyEnumerationClassifier> propertyEnumerationClassifierCache = Maps.newHashMap();

    /**
     * Property key put on a homology atom when none of its definitions satisfies its properties;
     * the value is the message built by getErrorMessage.
     */
    public static final String PROPERTY_ENUMERATION_FAILURE = "homology_property_enumeration_failure";

    public HomologyConversionUtil(){;}

    /**
     * Converts mol at once in conversion mode, with converted-atom marking on.
     */
    public HomologyConversionUtil(Molecule mol){
    	this(mol, false, true);
    }
    
    public HomologyConversionUtil(Molecule mol, boolean enumerate) {
    	this(mol, enumerate, true);
    }

    /**
     * The marking flag is stored before setMol because the conversion runs inside this
     * constructor.
     */
    public HomologyConversionUtil(Molecule mol, boolean enumerate, boolean markConvertedAtoms){
    	this.markConvertedAtoms = markConvertedAtoms;
        setMol(mol, enumerate);
    }

    /** Converts the molecule by substituting the homologies with rgroups.
     */
    private void convert(){
        // init must come first: it creates atomsToRemove and hgRgIdMap, which convertAtom fills,
        // and builds srgm over convMol.
        init();
              
        // The root is walked first; indexOfAtomToProcess then continues counting into the members.
        convertMol(convMol.getRoot());
        
        // The bound is re-read on each pass, so R-groups added while converting are visited too
        // and homologies inside definitions are converted in turn.
        for(int rgInd=0; rgInd < convMol.getRgroupCount(); rgInd++){
        	// An index past srgm's tables means the helper predates the new R-groups, so it is
        	// rebuilt before member counts are read.
        	if (rgInd >= srgm.getMemberFirstAtomIndexes().length) //Catch the case where the homology-contracting process adds R-groups
        		srgm = new StaticRgMoleculeUtil(convMol);
            int rgroupMemberCount = srgm.getRgroupMemberCount(rgInd);
            for(int rgMemberInd = 0; rgMemberInd < rgroupMemberCount; rgMemberInd++)
            {
            	if (logger.isLoggable(Level.FINE))
                    logger.fine("Converting R-group:" + convMol.getRgroupId(rgInd) + ", def:" + rgMemberInd);
                convertMol(convMol.getRgroupMember(rgInd, rgMemberInd));
            }
        }
        
        // Runs only after every member has been visited, as the comment in handleAttachmentPoints
        // requires; calculateMapping then sees the final atom set.
        removeDefinitionlessHG();
        calculateMapping();
    }
    
    private void removeDefinitionlessHG() {
        // atomsToRemove is null only when init has not run.
        if(atomsToRemove==null)
            return;
        for(MolAtom a: atomsToRemove){
            convMol.removeAtom(a); 
        }
        atomsToRemove.clear();
    }
    
    private void init() {
        hgRgIdMap=new HashMap<String,Integer>();
        atomsToRemove=new ArrayList<MolAtom>();
        maxRgId=-1;
        bondClassifier=null;
        atomCountAtClassification=0;
        indexOfAtomToProcess = 0;
        srgm = new StaticRgMoleculeUtil(convMol);
    }


    /**
     * Maps each union index of the result back to an original atom by following srgm's parent
     * indexes until an index below origAtomCount is reached. Example with origAtomCount 10: an
     * atom at union index 14 whose parent is 12, whose parent is 3, maps to 3; an atom whose chain
     * reaches no parent maps to -1, and original atoms map to themselves.
     */
    private void calculateMapping(){
        MoleculeGraph union=convMol.getGraphUnion();
        int newNum=union.getAtomCount();
        oldIndices=new int[newNum];
        // Rebuilt because atoms and R-groups changed during the conversion.
        srgm = new StaticRgMoleculeUtil(convMol);
        for(int atomInd=0; atomInd < newNum; atomInd++){
            if(atomInd>=origAtomCount){//now it is part of an R-group def.
                int parentIndex = atomInd;
                while(parentIndex>=origAtomCount){
                    IntVector parents=srgm.getParentIndexes(parentIndex);
                    if(parents.size() == 0){
                        parentIndex=-1;
                        break;
                    }
                    else
                        parentIndex=parents.get(0); //can be multiply only for coinciding definitions.
                }
                oldIndices[atomInd]=parentIndex;
            } else
                { oldIndices[atomInd] = atomInd; }
        }
    }

    /**
     * Visits the atoms of one molecule in order; an atno 136 atom is converted when its alias is
     * convertible and it is not an equal-translation copy, or, in enumeration mode, when its alias
     * is handled and the atom is selected.
     */
    private void convertMol(Molecule mol){
        int atomCount = mol.getAtomCount();
        for(int i=0; i < atomCount; i++){
            MolAtom a=mol.getAtom(i);
            if(a.getAtno() == 136)
            {
                String alias = a.getAliasstr();
                // The equal-translation test keeps the copies added by addHomologyAtomAsRgMember
                // as plain homology atoms.
                if(    ( HomologyUtil.isConvertibleHomology(alias) && ! hasEqualTranslationProperty(a) ) 
                    || ( enumerateAll && HomologyUtil.isHandledHomology(alias) ) )
                	if(( !enumerateAll ) || SelectionUtil.isSelected(a) ) 
                		convertAtom(a);
            }
            // Advanced for every atom, converted or not, so that it stays in step with union
            // indices.
            indexOfAtomToProcess++;
        }
    }

    /**
     * Takes max ID + 1, reads the definitions, and ends in one of three ways: a reused ID, no
     * definitions (the alias gets the suffix outside enumeration and the atom is left), or new
     * R-groups rgID, rgID+1, … one per definition row. Example: with max ID 3 and two rows,
     * R-groups 4 and 5 are added and the atom becomes atno 134 with R-group 4 and alias "name
     * (R4)".
     */
    private void convertAtom(MolAtom a) {
        String homologyName=a.getAliasstr();
        int rgID = getMaxRgroupID() + 1;
        // Reset so that a value left over from the previous atom is not taken as a reuse hit.
        rgIDforHG = -1;
        Molecule[][] rgDefs = readHomologyRepresentation(a, rgID);
        if(rgIDforHG != -1) { //HG was already converted
            rgID = rgIDforHG;
        }
        else {
        	// null also covers definitions removed by property filtering or by a lack of
        	// attachment sites.
        	if(rgDefs==null){
        		if(! enumerateAll)
        			a.setAliasstr(a.getAliasstr() + POST_FIX_FOR_NOT_HANDLED);
        		return;
        	}        
            // Row 0 holds the definitions of this homology; later rows hold R-groups nested in
            // them, whose R-atoms readRgroupDefinitions already renumbered to rgID + row.
            for (int rgIdOffset = 0; rgIdOffset < rgDefs.length; rgIdOffset++) {
                for (Molecule rgMember : rgDefs[rgIdOffset]) {
    
                    // select all atoms from a definition
                	for (MolAtom atom : rgMember.atoms()) {
                		SelectionUtil.select(atom);
                		if (markConvertedAtoms)
                			setConvertedProperty(atom);
                	}
                	rgMember.setGUIContracted(false);
                    /* in the case of more definitions, the R-groups are to be added with rising numbers */
                    convMol.addRgroup(rgID + rgIdOffset, rgMember);
                }
                // Keeps the cached maximum in step with each added ID, so the next homology starts
                // above it.
                ++maxRgId;
                /* the raw Hg alias is also added as an R-group member of the first R-group */
                if (rgIdOffset == 0) {
                	// Added only for atoms of the original input, outside enumeration and when
                	// enabled, so atoms inside added definitions get no such copy.
                	if (    !enumerateAll
                	     && indexOfAtomToProcess < origAtomCount
                	     && equalTranslationAtomNeeded )
                		 addHomologyAtomAsRgMember(a, rgID);
                }
            }
        }
        // Also runs in the reuse case, so several equal homologies point to one shared R-group.
        a.setAtno(134);
        a.setRgroup(rgID);
        a.setAliasstr(getHomologyRatomAliasStr(homologyName, rgID));
        // Only row 0, the direct definitions of this atom, is passed; in the reuse case rgDefs is
        // null and nothing is propagated.
        if (rgDefs != null && rgDefs[0] != null)
        	QueryPropertyPropagator.propagate(a, rgDefs[0]);
    }

	/**
	 * Builds a one-atom member holding a copy of the homology atom, marked as an equal
	 * translation, with attachment points 1..n for its n bonds and attachments, so the R-group can
	 * also resolve to the homology itself.
	 */
	private void addHomologyAtomAsRgMember(MolAtom a, int rgID) {
		Molecule rgMember = new Molecule();
		MolAtom newPseudoAtom = new MolAtom(136);
		newPseudoAtom.set(a);
		rgMember.add(newPseudoAtom);
		setEqualTranslationProperty(newPseudoAtom);
		int bondCount = MolImportUtil.countBondsAndAttachments(a);
		// Numbered from 1 like the points handleAttachmentPoints gives to the definitions, so
		// every member offers the same positions.
		for (int i = 1; i <= bondCount; i++)
			newPseudoAtom.addRgroupAttachmentPoint(i, 1);
		if (markConvertedAtoms)
			for (int i = 0; i < rgMember.getAtomCount(); ++i)
				setConvertedProperty(rgMember.getAtom(i));
		convMol.addRgroup(rgID, rgMember);
	}
    
    private static void setEqualTranslationProperty(MolAtom newPseudoAtom) {
    	newPseudoAtom.putProperty(EQUAL_TRANSLATION_ATOM, Boolean.TRUE);
	}
    
    private static final String EQUAL_TRANSLATION_ATOM = "equal_translation_atom";
    private static final String CONVERSION_RESULT_ATOM = "conversion_result_atom";
    
    /**
     * Used by convertMol to skip the copies made by addHomologyAtomAsRgMember.
     */
    public static boolean hasEqualTranslationProperty(MolAtom a) {
    	return Boolean.TRUE.equals(a.getProperty(EQUAL_TRANSLATION_ATOM));
    }
    
    private static void setConvertedProperty(MolAtom atom) {
		atom.putProperty(CONVERSION_RESULT_ATOM, Boolean.TRUE);
	}
    
    public static boolean hasConvertedProperty(MolAtom a) {
    	return Boolean.TRUE.equals(a.getProperty(CONVERSION_RESULT_ATOM));
    }
    
    /**
     * Clears both marker properties from each atom of the graph union.
     */
    public static void removeMarkerProperties(Molecule mol) {
    	int n = mol.getGraphUnion().getAtomCount();
		for (int i = 0; i < n; ++i) {
			MolAtom atom = mol.getAtom(i);
			atom.removeProperty(CONVERSION_RESULT_ATOM);
			atom.removeProperty(EQUAL_TRANSLATION_ATOM);
		}
    }

    /**
     * On first use, scans the R-group IDs and the R-group references of the union atoms and caches
     * the highest; if there are none it stays -1, so the first new ID is 0.
     */
    private int getMaxRgroupID(){
        if(maxRgId == -1)
        {    
            int n = convMol.getRgroupCount();
            for(int i=0; i < n; i++){
                if(maxRgId < convMol.getRgroupId(i))
                    maxRgId = convMol.getRgroupId(i);
            }
            int n1 = convMol.getGraphUnion().getAtomCount();
            for(int i=0; i < n1; i++){
                int r = convMol.getAtom(i).getRgroup();
                if(maxRgId < r)
                    maxRgId = r;
            }
        }
        return maxRgId;
    }

    /**
     * Returns null when no definition applies or, in enumeration mode, when an existing R-group is
     * reused; read failures become IllegalArgumentException.
     */
    private Molecule[][] readHomologyRepresentation(MolAtom a, int rgID) throws IllegalArgumentException {
        String hgName=a.getAliasstr();
        try {
        	Molecule[][] ret = loadAndReadContextSensitiveRepresentation(a, rgID, enumerateAll);
            if(ret==null || ret[0]==null)
            	return null;
            // Only row 0 gets its attachment points fitted to the homology atom's bonds, and it
            // may shrink.
            ret[0] = handleAttachmentPoints(ret[0], a);
        	return ret;
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Unhandled homology used:" + hgName);
        }
    }

	/**
	 * For each definition, clears the existing attachment points and renumbers the first bondCount
	 * attaching atoms from 1; if there are too few, addRandomAttachmentPoints adds the rest or
	 * yields null, and null entries are dropped. Example: a homology with 3 bonds and a definition
	 * with 2 attaching atoms gets points 1 and 2 on those atoms and point 3 elsewhere; with 4
	 * attaching atoms and 2 bonds, the last two get no point.
	 */
	private Molecule[] handleAttachmentPoints(Molecule[] ret, MolAtom hgAtom) {
		int bondCount = MolImportUtil.countBondsAndAttachments(hgAtom);
      	Molecule mol;
       	for (int j = 0; j < ret.length; ++j) {
       		mol = ret[j];
        	MolAtom[] attachAtoms = MolImportUtil.getAtomsWithAttachments(mol);
            for (MolAtom a : attachAtoms)
            	MolImportUtil.clearAttachments(a);
            for (int i = 0; i < bondCount && i < attachAtoms.length; ++i)
            	attachAtoms[i].addRgroupAttachmentPoint(i + 1, 1);
            if (bondCount > attachAtoms.length) {
            	ret[j] = addRandomAttachmentPoints(mol, bondCount, hgAtom.getAliasstr(), attachAtoms.length);
            }
        }
		ArrayList<Molecule> nonNullElements = new ArrayList<Molecule>();
		for (Molecule m : ret)
			if (m != null)
				nonNullElements.add(m);
		Molecule[] ret2 = new Molecule[nonNullElements.size()];
		for (int i = 0; i < ret2.length; ++i)
			ret2[i] = nonNullElements.get(i);
		ret = ret2;
        // With no definition left, an atom of the input is an error; an atom inside an added
        // definition is kept for removal after the walk.
        if (ret.length == 0) {
        	// In many cases this not a problem: if there is no suitable definition for a hgAtom,
    		// and it is reachable only to equalTranslationAtoms, and it will be removed by the conversion
    		// It can be checked only after the conversion, see removeDefinitionlessHG()
    		if (!isInDefinitionOfHg(hgAtom))
    			throw new IllegalArgumentException(
    					"No suitable definition with enough free valence sites (" + bondCount +
    					") is found for atom: " + hgAtom.getAliasstr() + " atom index:" + convMol.indexOf(hgAtom));
    		atomsToRemove.add(hgAtom);
    	}
        return ret;
	}

	/**
	 * True when the atom belongs to an R-group whose index is at or beyond the input's R-group
	 * count.
	 */
	private boolean isInDefinitionOfHg(MolAtom hgAtom) {
		return convMol.rgroupIndexOf(hgAtom) >= origRgCount;
	}
	
	/**
	 * Adds attachment points to a molecule, in the case there is no enough
	 * free valence. Proceeds cyclically over the atoms, starting from the
	 * first one, looking for atoms where attachment points can be added
	 * (containing an implicit hydrogen atom, pseudo atoms, or any atom in the
	 * case of an atomic homology; for an aromatic homology only aromatic
	 * atoms). <br>
	 * 
	 * @param mol
	 *            The molecule to add the attachment points on.
	 * @param bondCount
	 *            Number of required bonds.
	 * @param hgAlias
	 *            Homology alias, used to check the type of a homology.
	 * @param length
	 *            Number of already handled bonds.
	 * @return A molecule with added attachment points, or null, if
	 *         not enough suitable atoms are found.
	 */
	public static Molecule addRandomAttachmentPoints(Molecule mol,
    		int bondCount, String hgAlias, int length) {
    	// The search is cyclic: atInd starts at the last atom so that the first candidate is atom
    	// 0, and each later search resumes after the atom that got the previous point, which
    	// spreads points over the atoms. Example: 3 atoms, length 1, bondCount 3: point 2 goes on
    	// the first eligible atom from atom 0, and the search for point 3 starts after it.
    	HomologyGroup hg = HomologyGroup.get(hgAlias);
    	boolean isAtomicHomology = (hg != null && hg.isAtomic());
        boolean isAromaticHomology = (hg != null && hg.isAromatic());
    	// Rerun after each added point, so each implicit-hydrogen test is made after the previous
    	// point was placed.
    	mol.valenceCheck();
    	final int atCount = mol.getAtomCount();
    	int atInd = atCount - 1;
    	// Points are numbered on from length + 1, after those already placed by
    	// handleAttachmentPoints.
    	for (int i = length + 1; i <= bondCount; i++) {
    		boolean found = false;
    		final int lastAtInd = atInd;
    		// The do-while checks every atom once, ending with lastAtInd itself, before giving up.
    		do {
    			atInd = atInd + 1 < atCount ? atInd + 1 : atInd + 1 - atCount;
    			MolAtom currAtom = mol.getAtom(atInd);
    			// Atoms with atno 138 are never chosen.
    			if (currAtom.getAtno() != 138) {
    				boolean attachmentPointCanBeAdded = currAtom.getImplicitHcount() > 0 || currAtom.isPseudo()
                            || isAtomicHomology;
                    boolean isValidAttachmentAtom = !isAromaticHomology || isAromaticAtom(currAtom);
                    if (attachmentPointCanBeAdded && isValidAttachmentAtom) {
    	    			found = true;
    	    			break;
                    }
    			}
    		} while (atInd != lastAtInd);
    		// A null result makes handleAttachmentPoints drop this definition.
    		if (!found)
    			return null;
    		else {
    			mol.getAtom(atInd).addRgroupAttachmentPoint(i, 1);
    			mol.valenceCheck();
    		}
    	}
    	return mol;
    }
	
	private static boolean isAromaticAtom(MolAtom atom) {
        // An atom counts as aromatic if it has an aromatic bond or is a pseudo atom whose alias
        // names an aromatic homology.
        return atom.hasAromaticBond() ||
              (atom.isPseudo() && HomologyGroup.get(atom.getAliasstr()).isAromatic());
    }

    /**
     * Loads the definition file for a standard name at most once per map, under the map's lock;
     * enumeration and conversion definitions are kept in separate maps. The lookup then reads the
     * cached list outside the lock.
     */
    private Molecule[][] loadAndReadContextSensitiveRepresentation(MolAtom a, int rgID, boolean isEnumeration) throws IOException {
    	String hgName = a.getAliasstr();
    	String standardHgName = HomologyUtil.getStandardHomologyName(hgName);
    	Map<String, ArrayList<Molecule>> hgDefMap = isEnumeration ? 
      			hgDefMapForEnumeration : hgDefMapForConversion;
      	synchronized (hgDefMap) {
      		if (!hgDefMap.containsKey(standardHgName)) {
      			// The raw alias picks the file, but the list is cached under the standard name, so
      			// alias variants share one entry.
      			loadDefinitionsFromFile(hgDefMap, hgName, standardHgName, isEnumeration);
          	}
    	}
    	return readContextSensitiveRepresentation(hgDefMap, a, rgID, standardHgName);
    }

	/**
	 * A missing file raises IllegalArgumentException; the stream is closed even if reading fails.
	 */
	private void loadDefinitionsFromFile(Map<String, ArrayList<Molecule>> hgDefMap, String hgName,
			String standardHgName, boolean isEnumeration)
			throws MolFormatException, IOException {
		InputStream input = getHomologyDefInputStream(hgName, isEnumeration);
		if (input == null)
			throw new IllegalArgumentException("Unhandled homology used: " + hgName + ".");
		try {
			readDefinitionsForHg(hgDefMap, input, standardHgName);
		} finally {
			input.close();
		}
	}

    /**
     * Scans the definitions in file order, skipping entries that are not RgMolecules; the first
     * whose root context matches the atom is used. A matching-position entry with no R-groups or
     * no atoms ends the search with null. Members are read from a clone, rgmClone, while the
     * cached rgm serves as the classifier-cache key.
     */
    private Molecule[][] readContextSensitiveRepresentation(Map<String, ArrayList<Molecule>> hgDefMap, 
    		MolAtom a, final int rgID, String standardHgName) {
    	List<Molecule> hgDef = hgDefMap.get(standardHgName);
    	if (hgDef == null) {
    		throw new IllegalArgumentException("Definition data is not cached for homology: " + standardHgName);
    	}
        for(int defInd = 0; defInd < hgDef.size(); defInd++)
        {
            Molecule m = hgDef.get(defInd);
            if ( !(m instanceof RgMolecule) )
                continue;
            RgMolecule rgm = (RgMolecule)m;
            if(rgm.getRgroupCount() == 0 || rgm.getAtomCount()==0)
                return null;
            if (hasSameContext(rgm.getRoot(), a))
            {
            	// In enumeration mode a repeated key stops here, and convertAtom reuses the stored
            	// ID.
            	if(isRgIDStoredInMap(a, defInd, rgID))
                    return null;
                RgMolecule rgmClone=rgm.clone();
                Molecule[][] ret = readRgroupDefinitions(rgmClone, rgID);
                if (ret != null)
                	ret[0] = enforceHomologyProperties(ret[0], a, rgm, rgmClone);
                return ret;
            }
        }
        return null;
    }

	/**
	 * Without properties on the homology atom, every definition passes. A definition made of one
	 * homology atom plus atno 138 atoms inherits the properties; any other is kept only if all
	 * five property checks pass. If nothing is kept, the message is logged and stored on the atom,
	 * and null makes convertAtom treat the homology as having no definition.
	 */
	private Molecule[] enforceHomologyProperties(Molecule[] ret,
			MolAtom a, RgMolecule rgm, RgMolecule rgmClone)
	{
		if (a.propertyCount() == 0)
			return ret;
		ArrayList<Molecule> filtered = new ArrayList<Molecule>();
		for (Molecule m : ret)
		{
			if (isSingleHomologyDefinition(m))
			{
				copyPropertiesToDefinition(a, m);
				filtered.add(m);
			}
			else
			{
				// The member is located in the clone by its first atom's member ID and then taken
				// from the cached rgm at the same indices, since that object stays the same across
				// calls and can key the cache.
				long id = rgmClone.getRgroupMemberID(m.getAtom(0));
				Molecule origDef = rgm.getRgroupMember(
						rgmClone.getRgroupIndex(id),
						rgmClone.getRgroupMemberIndex(id));
				HomologyPropertyEnumerationClassifier hpec = propertyEnumerationClassifierCache.get(origDef);
				if (hpec == null) {
					hpec = new HomologyPropertyEnumerationClassifier(
		                    m, HomologyUtil.isFullCyclicHomology(a.getAliasstr()));
					propertyEnumerationClassifierCache.put(origDef, hpec);
				}
				HomologyProperties hProps = new HomologyProperties(a);
				// The && chain stops at the first failed check.
				boolean keepDef =  
					HomologyPropertyChecker.isBranchingOK(hProps, hpec, 0) &&
					HomologyPropertyChecker.isRingPropOK(hProps, hpec, 0) &&
					HomologyPropertyChecker.isDTCountOK(hProps, hpec, 0, false) &&
					HomologyPropertyChecker.isSizeOK(hProps, hpec, 0) &&
					HomologyPropertyChecker.isTextNoteOK(hProps, hpec, 0, HomologyPropertyChecker.CONTAINS_CHECKER);
				if (keepDef)
					filtered.add(m);
			}
		}
		if (filtered.size() == 0)
		{
			String errorStr = HomologyConversionUtil.getErrorMessage(convMol, a);
			logger.warning(errorStr);
			a.putProperty(PROPERTY_ENUMERATION_FAILURE, errorStr);
			return null;
		}
		return filtered.toArray(new Molecule[0]);
	}
	
	/**
	 * True only for exactly one homology atom (atno 136) with all other atoms at atno 138.
	 * Example: homology + 138 gives true; two homologies give false, since the second falls to the
	 * else branch; only 138 atoms give false, as the count stays 0.
	 */
	private boolean isSingleHomologyDefinition(Molecule m)
	{
		int homologyCount = 0;
		for (MolAtom atom : m.atoms())
		{
			if (    atom.getAtno() == 136
			     && HomologyUtil.isHomology(atom.getAliasstr())
			     && homologyCount == 0 )
				 ++homologyCount;
			else if (atom.getAtno() != 138)
				return false;
		}        		
		return homologyCount == 1;
	}
	
	// Returns a message describing that no enumeration definition fulfills the properties
	// of the given homology atom, with its alias, atom index, R-group and property values.
	public static String getErrorMessage(Molecule mol, MolAtom atom)
	{
		String descriptionString = "No enumeration definitions fulfill the properties of homology atom";

		StringBuffer sb = new StringBuffer();
		addHomologyPropertyStrings(sb, atom);
		String rgroupIdStr;
		// The R-group shows as "R<id>" for an atom in a member or "scaffold" for a root atom, and
		// is left out for a plain Molecule; the atom index is printed 1-based.
		if (mol instanceof RgMolecule) {
            RgMolecule rgMolecule = (RgMolecule) mol;
            int rgId = rgMolecule.rgroupIdOf(atom);
            rgroupIdStr = rgId > -1 ? ("R" + rgId) : "scaffold";            	
        } else {
            rgroupIdStr = null;
        }

		return ( descriptionString + " " +
		         atom.getAliasstr() + ", " + 
		         "atom index: " + (mol.indexOf(atom) + 1) +
		         (rgroupIdStr == null ? "" : ", R-group: " + rgroupIdStr) + 
				 ", " +
			 	 "properties: " + sb.toString() );
	}


	/**
	 * Copies every property of the homology atom onto each homology atom of the definition; a
	 * TEXTNOTES key, in any case, is merged instead of overwritten.
	 */
	private static void copyPropertiesToDefinition(MolAtom homologyAtom,
			Molecule mol) {
		Set<String> keySet = homologyAtom.propertyKeySet();
		for (MolAtom atom : mol.atoms())
			if (    atom.getAliasstr() != null
					 && HomologyUtil.isHomology(atom.getAliasstr()) 
					 )
				for (String key : keySet)
					if (key.equalsIgnoreCase("TEXTNOTES"))
						atom.putProperty(key, mergeTextNotes(atom.getProperty(key), homologyAtom.getProperty(key)));
					else
						atom.putProperty(key, homologyAtom.getProperty(key));
	}
	
	private static Object mergeTextNotes(Object origTextNote,
			Object newTextNote) {
		// Example: "a" and "b" give "a,b"; null and "b" give "b".
		if (origTextNote != null && newTextNote != null)
			return origTextNote + "," + newTextNote;
		else if (origTextNote != null)
			return origTextNote;
		else
			return newTextNote;
	}

	/**
	 * Reads every molecule of the stream into one list; it is stored only after the whole read
	 * succeeds, so a failed read caches nothing and the next request tries again.
	 */
	private void readDefinitionsForHg(Map<String, ArrayList<Molecule>> hgDefMap, InputStream input,
			String standardHgName) throws MolFormatException, IOException {
		MolImporter imp = new MolImporter(input);
		try {
			Molecule m = null;
			ArrayList<Molecule> molArray = new ArrayList<Molecule>();
			while((m = imp.read()) != null)
				molArray.add(m);
			hgDefMap.put(standardHgName, molArray);
		}
		finally {
			imp.close();
		}
	}


    
    /**
     * Only in enumeration mode. The key joins alias, bond count, "_", definition index and
     * property strings, e.g. alias "X" with 2 bonds, definition 0 and no string properties gives
     * "X2_0". The first request stores rgID and returns false; a later equal key returns true and
     * sets rgIDforHG.
     */
    private boolean isRgIDStoredInMap(MolAtom a, int defInd, int rgID) {
        if(!enumerateAll)
            return false;
        String hgName=a.getAliasstr();
        int bondCount = MolImportUtil.countBondsAndAttachments(a);
        StringBuffer sb=new StringBuffer();
        sb.append(hgName);
        sb.append(bondCount);
        sb.append("_");
        sb.append(defInd);
        addHomologyPropertyStrings(sb, a);
        String key = sb.toString();
        Integer value = hgRgIdMap.get(key);
        if(value!=null){
            rgIDforHG=value.intValue();
             return true;
        }
        hgRgIdMap.put(key,rgID);
        rgIDforHG=-1;
        return false;
    }

	/**
	 * Adds the applicable HG property string values to the StringBuffer.
	 *
	 * @param sb
	 * @param a the homology atom
	 */
	private static void addHomologyPropertyStrings(StringBuffer sb, final MolAtom a) {
		// Only String-valued properties are added, each followed by a space.
		final String[] propertyNames = HomologyPropertyTypes.getApplicableReservedPropertyNames(a);
        for(String name : propertyNames){
        	Object value = a.getProperty(name);
        	if(value instanceof String){
        		sb.append((String)value);
        		sb.append(" ");
        	}
        }
	}

    /**
     * Takes the R-group ID of the first atno 134 atom in the root; that group's members form row 0
     * and the other groups rows 1, 2, … in order, each row getting ID rgID + row. Example: groups
     * 1 (root's) and 2 with rgID 7 give rows with IDs 7 and 8, and an R-atom inside a member that
     * refers to 2 is rewritten to 8. Null when the root has no R-atom.
     */
    private Molecule[][] readRgroupDefinitions(RgMolecule rgm, int rgID) {
        Molecule root = rgm.getRoot();
        int rootRgID = -1;
        for(int i = 0; i < root.getAtomCount() && rootRgID == -1; i++){
            MolAtom a = root.getAtom(i);
            if(a.getAtno() == 134)
                rootRgID = a.getRgroup();
        }
        if(rootRgID == -1)
            return null;
        int lineNum = 1;
        int rgNum = rgm.getRgroupCount();
        int[] map = new int[rgNum];
        Molecule[][] ret = new Molecule[rgNum][];
        for(int i=0; i < rgNum; i++){
            int id = rgm.getRgroupId(i);
            int currLine = (id == rootRgID ? 0 : lineNum);
            if(id != rootRgID)
                lineNum++;
            ret[currLine] = new Molecule[rgm.getRgroupMemberCount(i)];
            int cnt = rgm.getRgroupMemberCount(i);
            for(int j = 0; j < cnt; j++)
            {
                ret[currLine][j] = rgm.getRgroupMember(i, j);
            }
            map[i] = rgID + currLine;
        }
        //map must be used to update R-atoms
        if(rgNum > 1)
            for(Molecule[] array : ret)
                for(Molecule m: array)
                    for(MolAtom a: m.atoms())
                        if(a.getAtno() == 134){
                            a.setRgroup(map[rgm.findRgroupIndex(a.getRgroup())]);
                        }
        return ret;
    }

    /**
     * A one-atom root is judged by the ring property alone. Otherwise the root is cloned, its
     * first R-atom becomes an atno 136 atom with the search alias and no R or r query property,
     * the homology atom gets the same alias, and a substructure search with those two atoms fixed
     * together decides.
     */
    private boolean hasSameContext(Molecule root, MolAtom a) {
        
        if(root.getAtomCount()==1){    
            MolAtom ratom = root.getAtom(0);
            if(ratom.getAtno() != 134) throw new IllegalArgumentException("Missing R-atom in homology definition file of atom: "+a.getAliasstr());
            return isRingPropertyOK(ratom, a);
        }
        
        Molecule rootQuery=root.clone();
        
        MolAtom ratom=null;
        int i,n;
        for(i=0,n=rootQuery.getAtomCount(); i<n; i++)
            if(rootQuery.getAtom(i).getAtno()==134){
                ratom=rootQuery.getAtom(i);
                break;
            }
        if(ratom==null)
            throw new IllegalArgumentException("Missing R-atom in homology definition file of atom: "+a.getAliasstr());
        if(!isRingPropertyOK(ratom, a))
        	return false;
        ratom.setAtno(136);
        ratom.setAliasstr(toSearchAlias);
        ratom.setQProp("R", null);
        ratom.setQProp("r", null);
        String hgName=a.getAliasstr();
        MolAtom[] changedRatom=new MolAtom[2];
        Molecule target=getMolAroundHomology(a, changedRatom);

    	int j=0;
        // Finds the homology atom in the target by the temporary alias; if none has it, j ends at
        // the atom count.
        for(j=0; j<target.getAtomCount() && !toSearchAlias.equals(target.getAtom(j).getAliasstr()); j++);            

        SubstructureSearch sss=new SubstructureSearch();
		sss.setMolecules(rootQuery,target);
		// i still holds the R-atom's index, since the earlier loop left by break.
		sss.setFixedMatch(i,j);
        boolean match=sss.hasNextHit();
        // The alias, and below any parent R-atom changed by getMolAroundHomology, are restored
        // whether or not a hit was found.
        a.setAliasstr(hgName);
        if(changedRatom[0]!=null && changedRatom[1]!=null)        
            { changedRatom[1].setAtno(134); changedRatom[1].setAliasstr(changedRatom[0].getAliasstr());}
        return match;
    }


	/**
	 * An R-atom with an R or r query property above 0 requires the homology atom to be a ring atom
	 * in convMol; any other R-atom accepts every atom.
	 */
	private boolean isRingPropertyOK(MolAtom ratom, MolAtom a) {
		boolean isRingRatom = ratom.getQPropAsInt("R") > 0 ||
				              ratom.getQPropAsInt("r") > 0;
		if (!isRingRatom) /* ring atoms otherwise allow only ring conversions */
			return true;
		
		int atomIndex = convMol.indexOf(a);
        // The classifier is also rebuilt when the atom's index is at or past the atom count it was
        // built for.
        if(bondClassifier==null || atomCountAtClassification <= atomIndex){ //bonds might be added in the conversion
            atomCountAtClassification = convMol.getGraphUnion().getAtomCount();
            bondClassifier=RgMolRingClassifierFactory.createClassifierAndClassify(convMol);
        }
        return bondClassifier.getRingMembershipOfAtom(atomIndex).isTrue();
	}

    /**
     * Gives the homology atom the search alias (hasSameContext restores it) and returns the
     * molecule holding it: the root, or the member that srgm reports for the current index. For a
     * two-atom member whose first neighbor has atno 138, the member holding the parent R-atom is
     * used instead; that R-atom gets the alias and atno 136, with a copy in changedRatom[0] and
     * the live atom in changedRatom[1] for restoring.
     */
    private Molecule getMolAroundHomology(MolAtom a, MolAtom[] changedRatom) {
        a.setAliasstr(toSearchAlias);
        StaticRgMoleculeUtil.RgroupMemberShip rgroupMemberShip = srgm.getRgroupMemberShip(indexOfAtomToProcess);
        int rInd = rgroupMemberShip.rgIndex;
        if(rInd == -1)
            return convMol.getRoot();
        int rgMemInd = rgroupMemberShip.rgMemberIndex;
        Molecule target = convMol.getRgroupMember(rInd, rgMemInd);

        if(target.getAtomCount() == 2 && a.getLigand(0).getAtno() == 138) 
        {   //A previous converted HGAtom is always a N appended R-atom here            
            IntVector parentIndexes = srgm.getParentIndexes(indexOfAtomToProcess);
            if(parentIndexes.size()!=0){
                int parentAtomIndex=parentIndexes.get(0);
                StaticRgMoleculeUtil.RgroupMemberShip parentMembership = srgm.getRgroupMemberShip(parentAtomIndex);
                MolAtom parentRatom = findParentRatom(parentAtomIndex, parentMembership);
                changedRatom[0] = parentRatom.clone();
                parentRatom.setAtno(136);
                parentRatom.setAliasstr(toSearchAlias);
                changedRatom[1] = parentRatom;
                int parentRgIndex = parentMembership.rgIndex;
                if(parentRgIndex == -1)
                    return convMol.getRoot();
                int parentRgMemberIndex = parentMembership.rgMemberIndex;
                target = convMol.getRgroupMember(parentRgIndex, parentRgMemberIndex);
            }
        }
        if(target instanceof RgMolecule)
            target = ((RgMolecule)target).getRoot();
        return target;
    }


	/**
	 * Turns a union index into an atom: a root atom directly, a member atom by subtracting the
	 * member's first union index. Example: a member starting at 20 and a parent index of 23 give
	 * atom 3 of that member.
	 */
	private MolAtom findParentRatom(int parentAtomIndex,
			StaticRgMoleculeUtil.RgroupMemberShip parentMembership) {
		MolAtom parentRatom;
		//no need to count the common branches, the first index is enough
		if(parentMembership.rgIndex == -1)
			parentRatom = convMol.getRoot().getAtom(parentAtomIndex);
		else {
			Molecule member = convMol.getRgroupMember(parentMembership.rgIndex, parentMembership.rgMemberIndex);
			int parentIndexInMember = parentAtomIndex - 
				srgm.getMemberFirstAtomIndex(parentMembership.rgIndex, parentMembership.rgMemberIndex);
			parentRatom = member.getAtom(parentIndexInMember);
		}
		return parentRatom;
	}

    /**
     * Search order: files below the dot directory, under the enumeration path (only when
     * enumerating) and then the conversion path, each trying .mrv then .mrv.gz for each
     * alternative name; then class-path resources in the same order. The first hit wins; null if
     * nothing is found.
     */
    private InputStream getHomologyDefInputStream(String hgName, boolean enumerating){
        // Lowercased before the alternative names are derived.
        hgName = hgName.toLowerCase();
        Collection<String> alternativeHgNames = HomologyUtil.getAlternativeHomologyNames(hgName);
        
        File file=null;
        String[] extensions = { ".mrv", ".mrv.gz" };
        if (enumerating) {
	        for (String extension : extensions) {
	        	for (String alternativeHgName : alternativeHgNames) {
	        		if (file == null || !file.exists()) {
	        			file=DotfileUtil.getDotFile(ENUM_DEF_PATH + "/" + alternativeHgName + extension);
	                }
	        		else
	        			break;
		        }
	        }
        }
        for (String extension : extensions) {
        	for (String alternativeHgName : alternativeHgNames) {
        		if (file == null || !file.exists()) {
        			file = DotfileUtil.getDotFile(CONV_DEF_PATH + "/" + alternativeHgName + extension);
                }
        		else
        			break;
            }
        }
        if (file != null && file.exists()) {
            try{
                 return new FileInputStream(file);
            } catch (FileNotFoundException fnfe){ return null; }
        }
        InputStream stream=null;
        if (enumerating)
	        for (String extension : extensions)
	        	for (String alterNativeHgName : alternativeHgNames) {
	        		if (stream != null)
	        			break;
	                stream = HomologyConversionUtil.class.getResourceAsStream(
	                		"/beldetia/enumeration/homology/enumeration_only/" + alterNativeHgName + extension);
                }
        for (String extension : extensions)
        	for (String alterNativeHgName : alternativeHgNames) {
        		if (stream != null)
        			break;
                stream = HomologyConversionUtil.class.getResourceAsStream(
                		"/beldetia/enumeration/homology/user_def_groups/" + alterNativeHgName + extension);
            }
        if (stream != null)
            return stream;
        return null;
    }
    
    /** Performs a conversion of the molecule passed.
     * @param mol Molecule to convert
     * @param enumerate Tells, if all homologies should be converted into R-Groups or only those marked as HGs.
     */
    public void setMol(Molecule mol, boolean enumerate){
        // Counts are taken from the input before cloning; the clone has the same layout.
        origAtomCount = mol instanceof RgMolecule ?
            mol.getGraphUnion().getAtomCount() : mol.getAtomCount();
        origRgCount = mol instanceof RgMolecule ?
        		((RgMolecule)mol).getRgroupCount() : 0;
        enumerateAll = enumerate;
        if(mol instanceof RgMolecule)
            convMol=(RgMolecule)mol;
        else{
            convMol=new RgMolecule();
            convMol.setRoot(mol);
        }
        // convert works on this clone, which getConvertedMol later returns.
        convMol = convMol.clone();
        convert();
    }

    /** Performs a conversion of the molecule passed.
     * @param mol Molecule to convert
     */
    public void setMol(Molecule mol){
        setMol(mol, false);
    }
    
    /**
     * Must be called before setMol; afterwards it throws.
     */
    public void setMarkConvertedAtoms(boolean value) {
    	if(convMol!=null)
    		throw new IllegalStateException("The conversion was already performed.");
    	markConvertedAtoms = value;
    }
    
    public void setEqualTranslationAtomNeeded(boolean value) {
    	if (convMol != null)
    		throw new IllegalStateException("The conversion was already performed.");
    	equalTranslationAtomNeeded = value;
    }

    /** After conversion we obtain the converted version, if rgmol
     *  was applicible.
     * @return converted molecule
     */
    public Molecule getConvertedMol(){
        return convMol;
    }

    /** Returns an <code>int[]</code> map, which contains back indices for
     *  indices of the converted molecules to the original molecule indices.
     * @return <code>int[]</code> array of indices.
     */
    public int[] getMap(){
        return oldIndices;
    }
    
    /**
     * Type 2 gives half the aromatic bond count, rounded down; type 1 gives half, rounded up; any
     * other type gives 0. Example: 5 aromatic bonds give 2 for type 2 and 3 for type 1.
     */
    public static int getAdditionalBondsFromAromatic(int strIndex, int type, HomologyPropertyStructureClassifier hpsc) {
    	/* Code of bond types. */
    	final int AROMATIC = 4;
    	if (type==2)
    		return hpsc.getQuantityOfBonds(strIndex, AROMATIC)>>1;
    	if (type==1) {
    		int aromNum = hpsc.getQuantityOfBonds(strIndex, AROMATIC);
    		return (aromNum>>1) + (aromNum&1);
    	}
    	return 0;
    }
    
    
    /**
     * Walks the union atoms from the end and turns each homology R-atom back into a homology atom.
     * With removeDef on an RgMolecule, it also deletes the atoms of its R-group's members and,
     * through the rg2remove worklist, of any R-group referenced by R-atoms inside them. Removal
     * goes from the last member and atom backwards, so unvisited indices do not shift.
     */
    public static void deconvertHomologies(Molecule mol, boolean removeDef) {
        MoleculeGraph molUnion = mol.getGraphUnion();
        final int unionAtomCount = molUnion.getAtomCount();
        final MolAtom[] atoms = molUnion.getAtomArray();
        for (int i = unionAtomCount - 1; i >= 0; --i) {
        	MolAtom atom = atoms[i];
            if (isHomologyRatom(atom)) {
                int rgNum = atom.getRgroup();
                deconvertAtom(atom);
                IntVector rg2remove = new IntVector();
                rg2remove.add(rgNum);
                if(removeDef && mol instanceof RgMolecule)
                {
                    while(rg2remove.size() > 0){
                        RgMolecule rgm = (RgMolecule)mol;
                        int rgInd = rgm.findRgroupIndex(rg2remove.removeLast());
                        // An ID with no R-group left is skipped.
                        if(rgInd == -1)
                            continue;
                        for(int m= rgm.getRgroupMemberCount(rgInd) - 1; m>=0; m--){
                            Molecule mmbr = rgm.getRgroupMember(rgInd,m);
                            for(int a = mmbr.getAtomCount() - 1; a >= 0; a--){
                                MolAtom cl = mmbr.getAtom(a);
                                if(cl.getAtno() == 134){
                                    int rgID = cl.getRgroup();
                                    // The contains check keeps an ID from sitting in the worklist
                                    // twice.
                                    if(!rg2remove.contains(rgID))
                                        rg2remove.add(rgID);
                                }
                                if(a != 0)
                                    mmbr.removeAtom(cl);
                                else
                                    rgm.removeAtom(cl);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * An alias such as "name (R4)", where name is a homology, turns the atom back into atno 136
     * with alias "name"; other aliases are left alone.
     */
    public static void deconvertAtom(MolAtom atom) {
    	String alias = atom.getAliasstr();
        if (alias != null) {
            String hgName = aliasToHomology(alias);
            if (hgName != null) {
                atom.setAtno(136);
                atom.setAliasstr(hgName);
            }
        }
    }
    
    /**
     * Example: "X" and 4 give "X (R4)"; a null name gives "".
     */
    public static String getHomologyRatomAliasStr(String homologyName, int rgID) {
    	if (homologyName == null)
    		return "";
    	return homologyName + " (R" + rgID + ")";    	
    }
    
    /**
     * True for an atno 134 atom whose alias has the form produced by getHomologyRatomAliasStr.
     */
    public static boolean isHomologyRatom(MolAtom atom) {
        return atom.getAtno() == 134 && aliasToHomology(atom.getAliasstr()) != null;
    }
    
    public static boolean hasHomologyRatom(Molecule mol) {
    	int n = mol.getGraphUnion().getAtomCount();
        for (int i = 0; i < n; ++i)
        	if (isHomologyRatom(mol.getAtom(i)))
                return true;
        return false;
    }
    
    /**
     * Takes the text before the last space and returns it only if it is a homology name; "X (R4)"
     * gives "X" when X is a homology, and an alias without a space gives null.
     */
    public static String aliasToHomology(String aliasStr) {
    	if (aliasStr == null)
    		return null;
    	int pos = aliasStr.lastIndexOf(' ');
    	if (pos < 0)
    		return null;
    	String subStr = aliasStr.substring(0, pos);
    	return HomologyUtil.isHomology(subStr) ? subStr : null;
    }
    
    /*************************** main method ************************/

    private final static String NL = System.getProperty("line.separator");
    private final static String HELP =
        "Usage:" + NL +
        "  java beldetia.enumeration.homology.HomologyConversionUtil"+NL +
        "       [options] <mol file/string>"+NL +
        "          options: "+NL+
        "                   e: do enumeration, convert all homologies"+NL+
        "                   q: the molecule to convert is a query molecule";

    /**
     * Prints the help text when no arguments are given. A first argument without a dot is read as
     * options, and an "e" anywhere in it turns on enumeration. Every other argument is imported in
     * query mode and converted, and the result is printed as MRV followed by the index map.
     */
    public static void main(String[] args) throws Exception
    {
    	if (args.length == 0)
    	{
    		System.out.print(HELP);
    		return;
    	}
    	int optStrNum=0;
    	boolean enumerate=false;
    	// An argument containing a dot, such as "mol.mrv", is taken as input rather than options.
    	if(args[0].indexOf(".") == -1){
    		optStrNum=1;
    		String lowerCasedArgs=args[0].toLowerCase();
    		enumerate=(lowerCasedArgs.indexOf("e") != -1);
    	}
    	for(int argI=optStrNum;argI < args.length; argI++)
    	{
    		MolImporter importer = new MolImporter(args[argI]);
    		try
    		{
    			importer.setQueryMode(true);
    			Molecule mol = importer.read();
    			HomologyConversionUtil hcu = new HomologyConversionUtil();
    			hcu.setMol(mol, enumerate);
    			Molecule convMol = hcu.getConvertedMol();
    			int[] conv2Old = hcu.getMap();
    			System.out.println(MolExporter.exportToFormat(convMol, "mrv"));
    			System.out.println("\nMap:\n");
    			for (int i : conv2Old)
    				System.out.print("\t" + i);
    			System.out.println();
    		}
    		finally
    		{
    			importer.close();
    		}
    	}
    }

}

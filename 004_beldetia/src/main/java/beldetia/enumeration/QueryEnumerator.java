/*
 * Picks which query atoms and query bonds of a molecule get expanded, keeping the estimated number
 * of expansions near ENUM_MAX, and then enumerates the expanded molecules through a
 * SearchEnumerator. setMol runs chooseToEnumerate on a clone of the input. In that clone each atom
 * gets a SelectionState property, and candidate atoms are tried cheapest first. A choice is rolled
 * back when an ExpansionCounter reports more than ENUM_MAX expansions, and then query bonds are
 * marked while the count stays within the limit. enumNo, rollback and the R-group sets are state
 * written during this choice, and nextElement strips the state property from each result.
 */
package beldetia.enumeration;

import beldetia.sss.search.AtomRearranger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;

import java.util.HashSet;

/**
 * Enumerator for query molecules that selects which query atoms and bonds are expanded.
 */
public class QueryEnumerator extends QueryMolEnumerator {
	
	
	private static final  int  FEATURES = 1048;
	
	/** Maximum number of expansions allowed when choosing the features to enumerate. */
	private static final long  ENUM_MAX = 100;
	
	private static final String  SELECTION_STATE = "SELECTION_STATE";
	
	/**
	 * CHOOSE marks an atom for expansion and is the only state that also sets it selected in
	 * SelectionUtil; DONT_CHOOSE excludes the atom and blocks bonds touching it; NOT_SELECTED
	 * leaves it free to be chosen later.
	 */
	private static enum SelectionState {
		CHOOSE, NOT_SELECTED, DONT_CHOOSE
	}
	/**
	 * Keeps the property and the SelectionUtil flag in step, which step 2 of chooseToEnumerate
	 * relies on when it finds candidates through SelectionUtil.isSelected.
	 */
	private static void setSelectionState( MolAtom atom,SelectionState state){
	    atom.putProperty(SELECTION_STATE, state);
	    SelectionUtil.setSelected(atom, state == SelectionState.CHOOSE);
	}
	private static SelectionState getSelectionState(MolAtom atom){
	    return (SelectionState)atom.getProperty(SELECTION_STATE);
	}
	/**
	 * Neighbours chosen by the last markBondsImplicitly call: slot 0 holds the count and slots 1
	 * to count hold atom indices in the working clone, so an over-limit choice can be undone.
	 */
	private int[]  rollback = null;
	
	/**
	 * Expansion count of the current selection, starting at 1 and updated after every trial;
	 * hasMoreElements needs it above 1.
	 */
	private long  enumNo;
	
	/**
	 * Group indices referenced by R-group atoms: found collects first sightings, noEnumerate
	 * collects groups seen again plus -1 for an unresolved reference, and isCandidate rejects
	 * members of noEnumerate.
	 */
	private HashSet<Integer> rgroupsFound, rgroupsNoEnumerate;
	
	
	private SearchEnumerator searchEnumerator = null;
	
	
	// ---------------------------------------------------------------------------
	// ----------------------------- CONSTRUCTORS --------------------------------
	// ---------------------------------------------------------------------------
	
	protected QueryEnumerator() {
	}
	
	protected QueryEnumerator(Molecule molP) {
	    setMol(molP);
	}
	
	@Override
	public Object clone(){
	    // Object.clone underneath is shallow, so a clone shares searchEnumerator, rollback and the
	    // R-group sets with this instance until setMol on one of them replaces its fields.
	    return super.clone();
	}
	
	// ---------------------------------------------------------------------------
	// ------------------------------ METHODS ------------------------------------
	// ---------------------------------------------------------------------------
	
	@Override
	public void setMol(Molecule molP) {
	    // chooseToEnumerate runs before the SearchEnumerator is built, so enumNo is current when
	    // hasMoreElements is next called.
	    searchEnumerator = new SearchEnumerator(FEATURES,
	            chooseToEnumerate(molP));
	}

	@Override
	public boolean hasMoreElements() {
	    return searchEnumerator.hasMoreElements() && enumNo>1; //only worth enumerating if there is more than one expansion
	}

	@Override
	public Molecule nextElement() {
	    return removeSelectionState(searchEnumerator.nextElement());
	}

	private Molecule removeSelectionState(Molecule mol){
	for (MolAtom molAtom : mol.atoms()) {
	    if (molAtom.getProperty(SELECTION_STATE) != null){
	        molAtom.removeProperty(SELECTION_STATE);
	    }
	}

	return mol;
	}
	/**
	 * Works on a clone so the caller's molecule keeps no selection state; the returned clone has
	 * CHOOSE on the atoms to expand.
	 */
	private Molecule chooseToEnumerate(Molecule molP) {
	    ExpansionCounter ec = new ExpansionCounter();
	    ec.setLicenseEnvironment( "FreeMarkushEnumerationForInternalUseLicenseEnvironment" );
	    ec.anyQueryBond = true;
	    enumNo = 1;
	
	    Molecule qmol = molP.clone();
	
	    MolAtom[] atoms = qmol.getAtomArray();
	    int c = atoms.length;
	
	    rgroupsFound = new HashSet<Integer>();
	    rgroupsNoEnumerate = new HashSet<Integer>();
	
	    // An R-group referenced by two or more atoms is not enumerated: two atoms resolving to
	    // group index 2 put 2 into rgroupsFound on the first visit and into rgroupsNoEnumerate on
	    // the second.
	    if( molP instanceof RgMolecule ){
	        RgMolecule rgMol = (RgMolecule)molP;
	        for(int atomIndex=rgMol.getAtomCount()-1 ; atomIndex>=0 ; --atomIndex){
	            MolAtom atom = rgMol.getAtom(atomIndex);
	            if( atom.getAtno()==134 ){
	                int groupIndex = rgMol.findRgroupIndex( atom.getRgroup() );
	                if( groupIndex!=-1 ){
	                    if( rgroupsFound.contains(groupIndex) ){
	                        rgroupsNoEnumerate.add(groupIndex);
	                    }
	                    else {
	                        rgroupsFound.add(groupIndex);
	                    }
	                }
	                else{
	                    rgroupsNoEnumerate.add(-1);
	                }
	            }
	        }
	    }
	
	    //1. find candidates
	    int found = 0;
	    for(int i=0 ; i<c ; ++i) {
	        MolAtom atom = atoms[i];
	        if (isCandidate(molP, atom)){
	            setSelectionState(atom, SelectionState.CHOOSE);
	            ++found;
	        }else if (atom.getAtno() == 131){
	            setSelectionState(atom, SelectionState.DONT_CHOOSE);
	        } else {
	            setSelectionState(atom, SelectionState.NOT_SELECTED);
	        }
	    }
	
	
	    //2. order candidates by weighted member count and choose them while the expansion count allows
	    if( found>0 ){
	        // Candidate rows hold atom index, member count and weight; the weight is count times
	        // the AtomRearranger type probability times 10000, truncated, so a count of 3 with
	        // probability 0.5 gives 15000.
	        AtomRearranger ar = new AtomRearranger(qmol);
	        int[][] cand = new int[found][3];
	        found = 0;
	        for(int i=0 ; i<c ; ++i) {
	            if (SelectionUtil.isSelected(atoms[i])){
	                cand[found][0] = i;
	                if (atoms[i].getAtno() == 128) {
	                    cand[found][1] = atoms[i].getList().length;
	                    cand[found][2] = (int)((double) cand[found][1] * (
	                            ar.getAtomTypeProb(128, atoms[i])) * 10000);
	                } else if (atoms[i].getAtno() == 134) {
	                    RgMolecule rgmol = (RgMolecule) qmol;
	                    cand[found][1] = rgmol.getRgroupMemberCount(rgmol.findRgroupIndex(atoms[i].getRgroup()));
	                    // A weight of 0 sorts these candidates before any with positive weight,
	                    // ordered among themselves by member count.
	                    if (markushSearch) {
	                        cand[found][2] = 0;
	                    } else {
	                        cand[found][2] = (int)((double) cand[found][1] * (
	                                ar.getAtomTypeProb(atoms[i].getAtno(), atoms[i])) * 10000);
	                    }
	                }
	                ++found;
	                setSelectionState(atoms[i], SelectionState.NOT_SELECTED);
	            }
	        }
	
	        //sorting
	        for(int i=cand.length-1 ; i>=1 ; --i) {
	            for(int j=0 ; j<i ; ++j) {
	                if(cand[j][2] > cand[j+1][2] || cand[j][2] == cand[j+1][2] && cand[j][1] > cand[j+1][1]) {
	                    change(cand[j], cand[j+1]);
	                }
	            }
	        }
	
	        // Each candidate is chosen together with its query-bond neighbours; the count then
	        // decides whether the neighbours and finally the candidate are withdrawn, and the loop
	        // stops once enumNo reaches ENUM_MAX.
	        for(int index=0 ; index<found && enumNo<ENUM_MAX ; ++index) {
	            setSelectionState(atoms[cand[index][0]], SelectionState.CHOOSE);
	            markBondsImplicitly(atoms[cand[index][0]]);
	            try {
	                enumNo = getEnumCount(qmol, ec);
	                if( enumNo>ENUM_MAX ){
	                    for(int i=1 ; i<=rollback[0] ; ++i) {
	                        setSelectionState(qmol.getAtom(rollback[i]), SelectionState.NOT_SELECTED);
	                    }
	                    enumNo = getEnumCount(qmol, ec);
	                }
	
	                if( enumNo>ENUM_MAX ){
	                    // DONT_CHOOSE rather than NOT_SELECTED keeps bonds on this atom from being
	                    // marked in step 3.
	                    setSelectionState(atoms[cand[index][0]], SelectionState.DONT_CHOOSE);
	                    enumNo = getEnumCount(qmol, ec);
	                }
	
	            } catch (ExpansionCounter.ArithmeticOverflowException e) {
	                // On a counting failure the states stay as set and enumNo keeps its last
	                // computed value.
	                e.printStackTrace();
	            } catch (ExpansionException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	
	    //3. query bonds
	    MolBond[] bonds = qmol.getBondArray();
	    // indBonds and lenBonds are 1-based: slot 0 of indBonds holds how many bonds qualify, and
	    // only bonds expanding to more than one form are kept.
	    int b = bonds.length;
	    int[] indBonds = new int[b+1];
	    int[] lenBonds = new int[b+1];
	    for(int j=0 ; j<b ; ++j) {
	        if (markushSearch){
	            unmarkBond(bonds[j]);
	        }else{
	            if (isCandidate(bonds[j])){
	                int count = toCount(bonds[j].getType());
	                if (count>1){
	                    indBonds[0]++;
	                    indBonds[indBonds[0]] = j;
	                    lenBonds[indBonds[0]] = count;
	                }
	            }
	        }
	    }
	
	    //sorting
	    for(int i=indBonds[0] ; i>=2 ; --i) {
	        for(int j=1 ; j<i ; ++j) {
	            if(lenBonds[j] > lenBonds[j+1]) {
	                change(lenBonds, j);
	                change(indBonds, j);
	            }
	        }
	    }
	    for(int index=1 ; index<=indBonds[0] && enumNo<ENUM_MAX ; ++index) {
	        // A bond is marked only if the product stays within ENUM_MAX: with enumNo 40 and
	        // length 2 the product 80 passes, with enumNo 60 it is 120 and the bond is unmarked
	        // instead.
	        if (choosableBond(bonds[indBonds[index]]) && (enumNo*lenBonds[index]) <= ENUM_MAX ){
	            markBond(bonds[indBonds[index]]);
	        }
	        else{
	            unmarkBond(bonds[indBonds[index]]);
	        }
	        try {
	            enumNo = getEnumCount(qmol, ec);
	        } catch (ExpansionCounter.ArithmeticOverflowException e) {
	            e.printStackTrace();
	        } catch (ExpansionException e) {
	            e.printStackTrace();
	        }
	    }
	
	    return qmol;
	}
	
	private long getEnumCount(Molecule qmol, ExpansionCounter ec) throws ExpansionException {
	    ec.setMolecule(qmol);
	    return  ec.countExpansions();
	}
	
	private void change(int[] a, int[] b) {
	    for(int i=0 ; i<b.length ; ++i) {
	            int c = a[i];
	            a[i] = b[i];
	            b[i] = c;
	    }
	}
	
	private void change(int[] a, int i) {
	    int c = a[i];
	    a[i] = a[i+1];
	    a[i+1] = c;
	}
	
	/**
	 * Also chooses each neighbour that is joined by a query bond, has an atomic number of at most
	 * 118 and is still NOT_SELECTED, recording it in a fresh rollback array sized one more than
	 * the bond count.
	 */
	private void markBondsImplicitly(MolAtom ma) {
	    int bondCount = ma.getBondCount();
	    rollback = new int[bondCount + 1];
	    for(int i=bondCount-1 ; i>=0 ; --i) {
	        if (ma.getBond(i).isQuery()){
	            MolAtom neigh = ma.getBond(i).getOtherAtom(ma);
	            if( neigh.getAtno()<=118 && getSelectionState(neigh) == SelectionState.NOT_SELECTED ){
	                setSelectionState(neigh, SelectionState.CHOOSE);
	                rollback[0]++;
	                // The index comes from the neighbour's parent, the working clone, matching the
	                // qmol.getAtom lookups in the rollback loop.
	                rollback[rollback[0]] = neigh.getParent().indexOf(neigh);
	            }
	        }
	    }
	}
	
	/**
	 * Atoms numbered 128 pass unless their list holds 6 or 1; atoms numbered 134 pass only in an
	 * RgMolecule with a resolvable, singly referenced group without Rlogic, plus the member checks
	 * outside Markush search; every other atom fails.
	 */
	private boolean isCandidate(Molecule mol,MolAtom atom){
	    int atNo = atom.getAtno();
	    if( atNo==128 ){
	        int[] list = atom.getList();
	        for(int j=list.length-1 ; j>=0 ; --j) {
	            if( list[j]==6 || list[j]==1){
	                setSelectionState(atom, SelectionState.DONT_CHOOSE);
	                return false;
	            }
	        }
	    }
	    else if( atNo==134 && mol instanceof RgMolecule ){
	        RgMolecule rgmol = (RgMolecule)mol;
	        int groupIndex = rgmol.findRgroupIndex( atom.getRgroup() );
	        if( groupIndex==-1 ){
	            return false;
	        }
	        if( rgroupsNoEnumerate.contains(groupIndex) ){
	            return false;
	        }
	        int memberCount = rgmol.getRgroupMemberCount(groupIndex);
	        if(RgMoleculeUtil.hasRlogic(rgmol, groupIndex)){
	            return false;
	        }
	        if( !markushSearch ){
	            for( int memberIndex=0 ; memberIndex<memberCount ; ++memberIndex ){
	                Molecule memberMol = rgmol.getRgroupMember(groupIndex,memberIndex);
	                // A member of 2 atoms under an atom with 2 bonds leaves 0 free atoms and
	                // rejects the group.
	                if (memberMol.getAtomCount() - atom.getBondCount() < 1) { // no atom to connect
	                    return false;
	                }
	                int atomCount = memberMol.getAtomCount();
	                atNo = memberMol.getAtom(0).getAtno();
	                if (atomCount - atom.getBondCount() == 1 &&
	                        (atNo > 118 || atNo==1 || atNo==6)) {
	                    //only one free atom for bond and it is: R atom or H or C
	                    return false;
	                }
	                for( int atomIndex=0 ; atomIndex<atomCount ; ++atomIndex ){
	                    if( (memberMol.getAtom(atomIndex).getAtno()>118 && memberMol.getAtom(atomIndex).getAttachParentSgroup()!=null) //sgroup attached
	                     || memberMol.getAtom(atomIndex).getAtno() == 134 //nested R-group is considered not to be candidate
	                    ){
	                        return false;
	                    }
	                }
	            }
	        }
	        return true;
	    }
	    else {
	        return false;
	    }
	    return true;
	}
	
	private boolean isCandidate(MolBond bond){
	    if( bond.getType() == 0 ) {
	        return false;
	    }
	    if (choosableBond(bond) && bond.isQuery()){
	        return true;
	    }
	    return false;
	}
	/**
	 * True when neither end is DONT_CHOOSE and the ends are not both CHOOSE already, so marking
	 * the bond can still add an atom.
	 */
	private boolean choosableBond(MolBond bond){
	    SelectionState state1 = getSelectionState(bond.getAtom1());
	    SelectionState state2 = getSelectionState(bond.getAtom2());
	    return state1 != SelectionState.DONT_CHOOSE && state2 != SelectionState.DONT_CHOOSE &&
	            (!(state1 == SelectionState.CHOOSE && state2 == SelectionState.CHOOSE));
	}
	private void markBond(MolBond b) {
	    if (choosableBond(b)) {
	        setSelectionState(b.getAtom1(), SelectionState.CHOOSE);
	        setSelectionState(b.getAtom2(), SelectionState.CHOOSE);
	    }
	}
	
	/**
	 * Blocks the bond by setting one end to DONT_CHOOSE: atom1 if it is free, otherwise atom2 when
	 * atom1 is chosen; if atom1 is already DONT_CHOOSE nothing changes.
	 */
	private void unmarkBond(MolBond b) {
	    MolAtom a1 = b.getAtom1();
	    if(getSelectionState(a1) == SelectionState.NOT_SELECTED) {
	        setSelectionState(a1, SelectionState.DONT_CHOOSE);
	    }
	    else if( getSelectionState(a1) == SelectionState.CHOOSE) {
	        setSelectionState(b.getAtom2(), SelectionState.DONT_CHOOSE);
	    }
	}
	
	/**
	 * Number of forms a bond type expands to: 2 for types 5, 6 and 7, 5 for type 0, and 1 for any
	 * other type, which step 3 then skips.
	 */
	private int toCount(int bondType) {
	    switch(bondType) {
	        case 5:
	        case 6:
	        case 7:
	            return 2;
	        case 0: return 5;
	    }
	    return 1;
	}
}

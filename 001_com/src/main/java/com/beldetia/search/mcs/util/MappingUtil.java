package com.beldetia.search.mcs.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.Matcher;
import com.beldetia.search.util.SmallestRingMembershipFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MappingUtil {

	private MappingUtil() {}


	/**
	 * Extends a substructure through the mapping.
	 * The new bonds and atoms to be mapped could be the symmetrical
	 * bonds and atoms related to the original mappings.
	 * 
	 * @param matcher
	 * @param atomMapping
	 * @param bondMapping
	 * @return true if the size of the substructure was extended
	 */
	public static boolean expandSubstructure(final Matcher matcher, final int[] atomMapping, final int[] bondMapping) {

		final Molecule query = matcher.getQuery();
		final Molecule target = matcher.getTarget();

		// Both mapping arrays are indexed by query atom or bond and hold a target index, or -1 if
		// unmapped. They are extended in place.
		final int qCnt = query.getAtomCount();
		final int tCnt = target.getAtomCount();
		final int qbCnt = query.getBondCount();
		final int tbCnt = target.getBondCount();

		if (qCnt != atomMapping.length) {
			throw new IllegalArgumentException("Atom mapping should have length equal to the number of atoms in the query molecule.");
		}

		if (qbCnt != bondMapping.length) {
			throw new IllegalArgumentException("Bond mapping should have length equal to the number of bonds in the query molecule.");
		}

		boolean mappingExpanded = false;

		// Inverse maps from target index to query index. A target atom or bond is taken only if
		// its entry is -1, so the extension keeps the mapping one-to-one.
		int[] m2a = new int[tCnt];
		Arrays.fill(m2a, -1);
		for (int i = 0; i < qCnt; i++) {
			if (atomMapping[i] != -1) {
				m2a[atomMapping[i]] = i;
			}
		}

		int[] m2b = new int[tbCnt];
		Arrays.fill(m2b, -1);
		for (int i = 0; i < qbCnt; i++) {
			if (bondMapping[i] != -1) {
				m2b[bondMapping[i]] = i;
			}
		}

		boolean[] done = new boolean[qCnt];

		// Breadth-first queue seeded with every mapped query atom. An atom is queued only when it
		// becomes mapped, and that happens once, so qCnt slots are enough.
		int[] extend = new int[qCnt];
		int exhead = 0;
		int extail = 0;
		for (int i = 0; i < qCnt; i++) {
			if (atomMapping[i] != -1) {
				extend[extail++] = i;
			}
		}

		while (exhead < extail) {
			final int qa1Id = extend[exhead++];
			done[qa1Id] = true;
			final MolAtom a1 = query.getAtom(qa1Id);
			for (int i = 0; i < a1.getBondCount(); i++) {
				final MolAtom qa2 = a1.getLigand(i);
				final int qa2Id = query.indexOf(qa2);
				final MolBond qb = a1.getBond(i);
				final int qbId = query.indexOf(qb);

				// The bond to an already processed atom was checked from that atom's side.
				if (done[qa2Id]) continue;
				if (atomMapping[qa2Id] != -1) {
					// Both ends are mapped, so only the bond can be added, and only if the target
					// atoms are bonded.
					if (bondMapping[qbId] == -1) {
						final MolBond b = target.getAtom(atomMapping[qa1Id]).getBondTo(target.getAtom(atomMapping[qa2Id]));
						assert b == null || m2b[target.indexOf(b)] == -1;
						if (b == null) continue;
						if (matcher.matchWithoutAtoms(qb, b)) {
							final int bId = target.indexOf(b);
							bondMapping[qbId] = bId;
							m2b[bId] = qbId;
							mappingExpanded = true;
						}
					}
				} else {
					assert bondMapping[qbId] == -1;
					final MolAtom ta1 = target.getAtom(atomMapping[qa1Id]);
					// The first unmapped target neighbour whose atom and bond both match is taken.
					// Later candidates are not tried, so the result depends on bond order.
					for (int j = 0; j < ta1.getBondCount(); j++) {
						final MolAtom ta2 = ta1.getLigand(j);
						final int ta2Id = target.indexOf(ta2);
						if (m2a[ta2Id] == -1) {
							final MolBond tb = ta1.getBond(j);
							final int tbId = target.indexOf(tb);
							assert m2b[tbId] == -1;
							if (matcher.match(qa2, ta2)
									&& matcher.matchWithoutAtoms(qb, tb)) {
								atomMapping[qa2Id] = ta2Id;
								m2a[ta2Id] = qa2Id;
								extend[extail++] = qa2Id;
								bondMapping[qbId] = tbId;
								m2b[tbId] = qbId;
								mappingExpanded = true;
								break;
							}
						}
					}
				}
			}
		}

		return mappingExpanded;
	}

	/**
	 * Finds an atom mapping which is the maximal part of the substructure defined in the bond mapping.
	 * 
	 * @param matcher
	 * @param bondMapping
	 * @return
	 */
	public static int[] createAtomMapping(final Matcher matcher, final int[] bondMapping) {

		final Molecule query = matcher.getQuery();
		final Molecule target = matcher.getTarget();

		final int qbCnt = query.getBondCount();
		final int qCnt = query.getAtomCount();
		final int tCnt = target.getAtomCount();

		final int[] atomMapping = new int[qCnt];
		Arrays.fill(atomMapping, -1);
		final boolean[] atomMapped = new boolean[tCnt];

		final List<MolBond> mappedBonds = new ArrayList<MolBond>();

		//First pass: map each query atom having at least two mapped bonds to the target atom shared by the first two of them
		for (int i = 0; i < qCnt; i++) {

			final MolAtom a = query.getAtom(i);

			mappedBonds.clear();
			for (int j = 0; j < a.getBondCount(); j++) {
				final MolBond b = a.getBond(j);
				if (bondMapping[query.indexOf(b)] > -1) {
					mappedBonds.add(b);
				}
			}

			if (mappedBonds.size() < 2) continue;

			//there is a chance that an atom can be mapped
			final MolBond qb1 = mappedBonds.get(0);
			final MolBond qb2 = mappedBonds.get(1);

			final MolBond tb1 = target.getBond(bondMapping[query.indexOf(qb1)]);
			final MolBond tb2 = target.getBond(bondMapping[query.indexOf(qb2)]);

			// Takes the target atom shared by the two target bonds. If tb1's first atom is not
			// shared, its second atom is used.
			final int tm = (tb1.getAtom1() == tb2.getAtom1() || tb1.getAtom1() == tb2.getAtom2())
			? target.indexOf(tb1.getAtom1())
			: target.indexOf(tb1.getAtom2());

			if (!atomMapped[tm]) {
				atomMapping[i] = tm;
				atomMapped[tm] = true;
			} else {
				//atom is already mapped without checking atoms
				final int b = atomMapping[query.indexOf(qb1.getOtherAtom(a))] == -1
				? query.indexOf(qb1)
				: query.indexOf(qb2);
				bondMapping[b] = -1;
			}

		}

		//Second pass: find start of extension from the atom mapping found during the first pass
		for (int i = 0; i < qbCnt; i++) {
			if (bondMapping[i] == -1) continue;

			final MolBond qb = query.getBond(i);
			final int qa1Id = query.indexOf(qb.getAtom1());
			final int qa2Id = query.indexOf(qb.getAtom2());

			// Bonds with both ends mapped are left as they are. Otherwise the bond orientation
			// decides the missing atoms.
			if (atomMapping[qa1Id] == -1 || atomMapping[qa2Id] == -1) {
				final MolBond tb = target.getBond(bondMapping[i]);
				final int ta1Id = target.indexOf(tb.getAtom1());
				final int ta2Id = target.indexOf(tb.getAtom2());

				if (atomMapping[qa1Id] == -1 && atomMapping[qa2Id] == -1) {

					if (matcher.match(qb.getAtom1(), tb.getAtom1())
							&& matcher.match(qb.getAtom2(), tb.getAtom2())) {
						atomMapping[qa1Id] = ta1Id;
						atomMapping[qa2Id] = ta2Id;
					} else {
						atomMapping[qa1Id] = ta2Id;
						atomMapping[qa2Id] = ta1Id;
					}
				} else if (atomMapping[qa2Id] == -1) {
					if (atomMapping[qa1Id] == ta1Id) {
						atomMapping[qa2Id] = ta2Id;
					} else if (atomMapping[qa1Id] == ta2Id) {
						atomMapping[qa2Id] = ta1Id;
					} else {
						bondMapping[i] = -1;
					}
				} else {
					if (atomMapping[qa2Id] == ta1Id) {
						atomMapping[qa1Id] = ta2Id;
					} else if (atomMapping[qa2Id] == ta2Id) {
						atomMapping[qa1Id] = ta1Id;
					} else {
						bondMapping[i] = -1;
					}
				}
			}
		}

		return atomMapping;
	}

	/**
	 * Determines the fragment id for each mapped bond.
	 * A fragment is a collection of connected mapped bonds.
	 * Returns an array which contains the fragment id for each mapped bond,
	 * a -1 on the position of each not-mapped bond.
	 * 
	 * @param molecule
	 * @param bondMapping
	 * @return
	 */
	public static int[] findBondFragments(final Molecule molecule, final int[] bondMapping) {

		final int bCnt = molecule.getBondCount();
		final int aCnt = molecule.getAtomCount();

		int fragId = 0;
		final int[] bondFragment = new int[bCnt];
		Arrays.fill(bondFragment, -1);

		final boolean[] atomAssigned = new boolean[aCnt];

		// Each atom is queued at most once, because atomAssigned is never reset. Fragments share
		// no atoms, so they need no reset.
		final int[] queue = new int[aCnt];
		int i, tail, qi, bi;

		int bondId2;

		for (bondId2 = 0; bondId2 < bCnt; bondId2++) {
			if (bondMapping[bondId2] == -1) continue;
			if (bondFragment[bondId2] != -1) continue;

			tail = 0;
			qi = 0;
			queue[tail++] = molecule.indexOf(molecule.getBond(bondId2).getAtom1());
			atomAssigned[queue[0]] = true;

			while (qi < tail) {
				final MolAtom a = molecule.getAtom(queue[qi++]);

				for (i = 0; i < a.getBondCount(); i++) {
					bi = molecule.indexOf(a.getBond(i));
					if (bondMapping[bi] == -1) continue;
					if (bondFragment[bi] != -1) continue;
					// A bond gets the id of the first fragment that reaches it. Ids run from 0
					// with no gaps.
					bondFragment[bi] = fragId;

					final int aid = molecule.indexOf(a.getLigand(i));
					if (atomAssigned[aid]) continue;
					queue[tail++] = aid;
					atomAssigned[aid] = true;
				}
			}
			fragId++;
		}

		return bondFragment;
	}

	/**
	 * Removes extra mapped fragments (disconnected fragments)
	 * which does not contain enough bond mapped.
	 * 
	 * @param matcher
	 * @param atomMapping The mapping will be modified using this matcher.
	 * @param bondMapping
	 * @param fragmentMinimumSizeLimit Minimum limit of the fragment size.
	 * @return true if at least one extra fragment is removed.
	 */
	public static boolean removeSmallExtraFragments(final Matcher matcher, final int[] atomMapping, final int[] bondMapping,
			final int fragmentMinimumSizeLimit) {

		final Molecule a1 = matcher.getQuery();

		boolean edited = false;

		// Fragments share no atoms, so unmapping the atoms of a removed fragment never touches the
		// kept one.
		final int[] bondFragment = findBondFragments(a1, bondMapping);

		// finds the number of fragments
		int numOfFrags = 0;
		for (int i = 0; i < bondFragment.length; i++) {
			if (bondFragment[i] >= numOfFrags)
				numOfFrags = bondFragment[i] + 1;
		}

		// In case there is only one fragment we are done
		if (numOfFrags < 2)
			return false;

		// Calculating the size of the fragments in number of bonds
		final int[] fragSize = new int[numOfFrags];
		Arrays.fill(fragSize, 0);

		for (int i = 0; i < bondFragment.length; i++) {
			if (bondFragment[i] > -1) {
				fragSize[bondFragment[i]]++;
			}
		}

		// biggest fragment remains independent of the the fragment size
		int bestFragment = 0;
		// On equal sizes the fragment with the lowest id is kept.
		for (int i = 1; i < fragSize.length; i++) {
			if (fragSize[i] > fragSize[bestFragment]) {
				bestFragment = i;
			}
		}

		for (int i = 0; i < fragSize.length; i++) {
			// excluding the biggest - otherwise might remove the only fragment
			if (i == bestFragment)
				continue;

			if (fragSize[i] < fragmentMinimumSizeLimit)
				numOfFrags--;
		}

		// deleting the unwanted
		for (int i = 0; i < bondMapping.length; i++) {
			if (bondMapping[i] > -1 && bondFragment[i] != bestFragment
					&& fragSize[bondFragment[i]] < fragmentMinimumSizeLimit) {
				bondMapping[i] = -1;
				atomMapping[a1.indexOf(a1.getBond(i).getAtom1())] = -1;
				atomMapping[a1.indexOf(a1.getBond(i).getAtom2())] = -1;
				edited = true;
			}
		}

		return edited;
	}

	/**
	 * Removes mapped fragments (disconnected fragments)
	 * except the biggest which should remain.
	 * 
	 * @param matcher
	 * @param atomMapping The mapping will be modified using this matcher.
	 * @param bondMapping
	 * @return true if at least one extra fragment is removed.
	 */
	public static boolean removeAllExtraFragments(final Matcher matcher, final int[] atomMapping, final int[] bondMapping) {
		// No fragment can reach bondMapping.length bonds when there are two or more fragments, so
		// every fragment except the biggest is removed.
		return removeSmallExtraFragments(matcher, atomMapping, bondMapping, bondMapping.length);
	}


	public static boolean removeBrokenRings(final Matcher matcher, final int[] atomMapping, final int[] bondMapping, final int maxRingSize) {

		boolean edited = false;

		final Molecule query = matcher.getQuery();
		final boolean[] allBonds = new boolean[query.getBondCount()];
		Arrays.fill(allBonds, true);
		final SmallestRingMembershipFinder finderq = new SmallestRingMembershipFinder(query, maxRingSize);

		final boolean[] mapBonds = new boolean[query.getBondCount()];
		for (int i = 0; i < query.getBondCount(); i++) {
			mapBonds[i] = bondMapping[i] != -1;
		}

		// Only mapped bonds are passed to this finder. A bond that is in a ring of the query but
		// not among the mapped bonds is unmapped.
		final SmallestRingMembershipFinder finderm = new SmallestRingMembershipFinder(query, maxRingSize, mapBonds);

		for (int i = 0; i < query.getBondCount(); i++) {
			if (bondMapping[i] != -1 && finderq.isRingBond(i) && !finderm.isRingBond(i)) {
				bondMapping[i] = -1;
				edited = true;
			}
		}

		// unmap atoms left without any mapped bond
		if (edited) {
			// Atoms that still touch a mapped bond keep their mapping.
			for (int i = 0; i < query.getAtomCount(); i++) {
				final MolAtom a = query.getAtom(i);
				boolean deleteAtom = true;
				for (int j = 0; j < a.getBondCount(); j++) {
					if (bondMapping[query.indexOf(a.getBond(j))] != -1) {
						deleteAtom = false;
						break;
					}
				}
				if (deleteAtom) {
					atomMapping[i] = -1;
				}
			}
		}

		return edited;
	}

	/**
	 * Returns the highest fragment id plus one, or 0 when no bond is mapped.
	 */
	public static int countFragments(final Molecule target, final int[] bondMap) {
		final int[] bondFragment = findBondFragments(target, bondMap);

		// finds the number of fragments
		int numOfFrags = 0;
		for (int i = 0; i < bondFragment.length; i++) {
			if (bondFragment[i] >= numOfFrags)
				numOfFrags = bondFragment[i] + 1;
		}

		return numOfFrags;
	}

}

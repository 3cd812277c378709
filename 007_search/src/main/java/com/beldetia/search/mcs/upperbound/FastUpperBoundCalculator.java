/*
 * Computes an upper bound on how many query bonds can be mapped onto target bonds. Target bonds
 * are first sorted into groups of mutually matching bonds, each group represented by its first
 * member. Then each query bond is tested against every representative. The bound is the sum, over
 * groups, of the smaller of the target count and the query count. A target that carries query
 * features is rejected with an exception before any matching is done.
 */
package com.beldetia.search.mcs.upperbound;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.sss.simple.Matcher;

import java.util.ArrayList;
import java.util.List;

public class FastUpperBoundCalculator implements UpperBoundCalculator {
	
	@Override
	public int calculate(Molecule query, Molecule target, McsSearchOptions searchOpts) {
		if (Matcher.hasQueryFeatures(target, searchOpts)) {
			throw new IllegalArgumentException("Target molecule cannot contain query features, unless atom/bond type matching search option is set to false or exact query atom/bond matching search option is set to true");
		}
		
		Matcher matcherQT = new Matcher(query, target, searchOpts);
		Matcher matcherTT = new Matcher(target, target, searchOpts);
		
		int bCount1 = query.getBondCount();
		int bCount2 = target.getBondCount();
		
		// Loop through target bonds and determine bond groups
		List<MolBond> bondGroups = new ArrayList<>();
		List<Integer> bondGroupSizes = new ArrayList<>();
		for (int j = 0; j < bCount2; j++) {
			MolBond tb = target.getBond(j);
			boolean found = false;
			for (int k = 0; k != bondGroups.size(); k++) {
				// Only the group representative is compared, and the break puts each target bond
				// into the first group it matches, so the group sizes add up to bCount2.
				if (matcherTT.match(tb, bondGroups.get(k))) {
					found = true;
					bondGroupSizes.set(k, bondGroupSizes.get(k) + 1);
					break;
				}
			}
			if (!found) {
				bondGroups.add(tb);
				bondGroupSizes.add(1);
			}
		}
		
		int bondGroupCount = bondGroupSizes.size();
		int[] queryBondGroupSizes = new int[bondGroupCount];
		// Loop through query bonds and determine sizes of bond groups
		for (int i = 0; i < bCount1; i++) {
			MolBond qb = query.getBond(i);
			for (int k = 0; k != bondGroupCount; k++) {
				// There is no break here, so a query bond that matches several representatives is
				// counted in every one of those groups.
				if (matcherQT.match(qb, bondGroups.get(k))) {
					queryBondGroupSizes[k]++;
				}
			}
		}
		
		// The upper bound is the sum of the minimums of the corresponding query/target bond group sizes
		int sizeLimit = 0;
		for (int k = 0; k != bondGroupCount; k++) {
			// For example, target groups of sizes 3 and 1 with query counts 2 and 2 give min(3,2)
			// + min(1,2) = 3.
			sizeLimit += Math.min(bondGroupSizes.get(k), queryBondGroupSizes[k]);
		}
		// Because a query bond can be counted in more than one group, the sum can exceed the query
		// bond count, so it is capped here.
		sizeLimit = Math.min(sizeLimit, bCount1);
		return sizeLimit;
	}
	
}

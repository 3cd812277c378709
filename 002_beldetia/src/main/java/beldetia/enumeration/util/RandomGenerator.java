package beldetia.enumeration.util;

import java.util.Random;

public class RandomGenerator {
	private Random randomObj = null; 
	
	public RandomGenerator() {
		randomObj = new Random();
	}
	
	public RandomGenerator(long seed) {
		this();
		randomObj.setSeed(seed);
	}
	
	public void setRandomSeed(long seed) {
		randomObj.setSeed(seed);
	}
	
	// generator with choosing from the objects with indexes between 0 ... distribution.length-1
	public int generate(double[] distribution) {
		double seed = 0.0;
		for (double d : distribution) {
			seed += d;
		}
		// Weights need not sum to 1, since they are scaled by their total. For example, {1, 3}
		// gives a total of 4, and a draw of 2.0 passes index 0 and returns 1.
		double randomNumber = randomObj.nextDouble() * seed;
		double prob = distribution[0];
		int i = 0;
		while (prob < randomNumber) {
			i++;
			prob += distribution[i];
		}
		return i;
	}
	
	// generator with choosing from the objects with indexes
	public int generate(double[] distribution, int[] combIndex ) {
		int rind = generate(distribution);
		return combIndex[rind];
	}
	
}

package beldetia.markush.properties;

import beldetia.markush.AdditivePropertyAssembler;
import beldetia.markush.PropertyAggregator;

import java.math.BigInteger;

/**
 * Counts the structures a Markush stands for: each structure node counts one, alternatives (OR)
 * add up and features of the same structure (AND) multiply.
 */
public class EnumerationCountAssembler extends AdditivePropertyAssembler<BigInteger> {

    public EnumerationCountAssembler() {
        super(data -> BigInteger.ONE, new PropertyAggregator<BigInteger>() {
            @Override
            public BigInteger and(BigInteger val1, BigInteger val2) {
                return val1.multiply(val2);
            }

            @Override
            public BigInteger or(BigInteger val1, BigInteger val2) {
                return val1.add(val2);
            }
        });
    }
}

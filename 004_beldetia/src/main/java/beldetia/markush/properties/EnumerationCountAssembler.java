package beldetia.markush.properties;

import beldetia.enumeration.ExpansionUtil;
import beldetia.markush.AdditivePropertyAssembler;
import beldetia.markush.MarkushDataProvider;
import beldetia.markush.PropertyAggregator;
import beldetia.struc.MolBond;

import java.math.BigInteger;

/**
 * Counts the structures a Markush stands for: each structure node counts the bond types of its
 * bond list bonds multiplied (one without them; a bond crossing into a feature counts on the outer
 * side, not at the feature's attachment), alternatives (OR) add up and features of the same
 * structure (AND) multiply.
 */
public class EnumerationCountAssembler extends AdditivePropertyAssembler<BigInteger> {

    public EnumerationCountAssembler() {
        super(data -> {
            BigInteger count = BigInteger.ONE;
            for (MolBond b : data.getCalcSelection().getBondArray()) {
                if (MarkushDataProvider.getMarkushFeature(b.getAtom1()) == null
                        && MarkushDataProvider.getMarkushFeature(b.getAtom2()) == null) {
                    count = count.multiply(BigInteger.valueOf(ExpansionUtil.BOND_TYPES[b.getType()].length));
                }
            }
            return count;
        }, new PropertyAggregator<BigInteger>() {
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

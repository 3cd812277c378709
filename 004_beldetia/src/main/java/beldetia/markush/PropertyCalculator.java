package beldetia.markush;

/**
 *
 * An interface for calculating the property value of a StructureNode from a given molecule.
 */
public interface PropertyCalculator<T> {

    /**
     * Given a {@link CalculatorDataProvider}, whose calcSelection is the selected subpart of a Markush, then
     * the calculated value should correspond to that part only.
     *
     * @param calculatorDataProvider
     * @return the calculated property value of a CalculatorDataProvider.
     */
    T calculate(CalculatorDataProvider calculatorDataProvider);

}

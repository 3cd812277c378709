package beldetia.sss.search.datasgroup;

import beldetia.struc.sgroup.DataSgroup;

public class ElectronAndDTMatchingChecker extends ElectronMatchingChecker {
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMatching(DataSgroup queryGroup, DataSgroup targetGroup) {
        if (!super.isMatching(queryGroup, targetGroup))
            return false;

        String qdata = queryGroup.getData();
        String tdata = targetGroup.getData();
        // Example: query "2e1D0T" against target "2e3D1T" matches, since 1 <= 3 and 0 <= 1.
        return (getDCount(qdata) <= getDCount(tdata)
                && getTCount(qdata) <= getTCount(tdata));
    }

    /**
     * Returns the number between "e" and "D" in the given data.
     *
     * @param data the data to process
     * @return the value of DCount
     */
    public static int getDCount(String data) {
        // Uses the first "e" and "D". A missing "D", a "D" before "e", or a non-numeric part
        // throws.
        int e = data.indexOf("e");
        int d = data.indexOf("D");
        return Integer.parseInt(data.substring(e + 1, d));
    }

    /**
     * Returns the number between "D" and "T" in the given data.
     *
     * @param data the data to process
     * @return the value of TCount
     */
    public static int getTCount(String data) {
        int d = data.indexOf("D");
        int t = data.indexOf("T");
        return Integer.parseInt(data.substring(d + 1, t));
    }
}

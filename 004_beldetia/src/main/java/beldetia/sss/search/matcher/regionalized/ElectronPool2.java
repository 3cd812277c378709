package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.matcher.RegionMatchingLogger;

/**
 * Bond count and electron range of a pool. Every change is registered in the
 * matcher's log so that it can be reverted.
 */

public class ElectronPool2 {

    RegionMatcher matcher;

    private int bondCount = 0;
    private int electronMin = 0;
    private int electronMax = 0;

    /**
     * REGISTERED GETTERS AND SETTERS
     *
     */
    public int getElectronMin() {
        return this.electronMin;
    }

    public int getElectronMax() {
        return this.electronMax;
    }

    public int getBondCount() {
        return this.bondCount;
    }

    public void setElectronMin(int newElectronMin) {
        this.matcher.getLogOut().addChange(createElectronPoolStateReverter());
        this.electronMin = newElectronMin;
    }

    public void setElectronMax(int newelectronMax) {
        this.matcher.getLogOut().addChange(createElectronPoolStateReverter());
        this.electronMax = newelectronMax;
    }

    public void setBondCount(int newbondCount) {
        this.matcher.getLogOut().addChange(createElectronPoolStateReverter());
        this.bondCount = newbondCount;
    }

    private RegionMatchingLogger.RevertibleRegionMatchingChange createElectronPoolStateReverter() {
        final int[] state = saveState();
        return new RegionMatchingLogger.RevertibleRegionMatchingChange() {

            @Override
            public void revert() {
                loadState(state);
            }
        };
    } // createElectronPoolStateReverter

    public int[] saveState() {
        return new int[]{bondCount, electronMin, electronMax};
    }

    public void loadState(int[] savedState) {
        this.bondCount = savedState[0];
        this.electronMin = savedState[1];
        this.electronMax = savedState[2];
    }

}

/*
 * Holds the pair of hydrogen initialisation modes returned by HydrogenInitModeSelector, query
 * first and target second. Both are set in the constructor and only read afterwards.
 */
package beldetia.sss.search;

class HydrogenInitModes {

    private HydrogenInitMode queryInitMode;
    private HydrogenInitMode targetInitMode;

    public HydrogenInitModes(HydrogenInitMode queryInitMode, HydrogenInitMode targetInitMode) {
        this.queryInitMode = queryInitMode;
        this.targetInitMode = targetInitMode;
    }

    public HydrogenInitMode getQueryInitMode() {
        return queryInitMode;
    }

    public HydrogenInitMode getTargetInitMode() {
        return targetInitMode;
    }

}

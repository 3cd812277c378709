// Stand-in for the outside toolkit (not this project's code): a calculation plugin failed.
package beldetia.marvin.plugin;

public class PluginException extends Exception {
    public PluginException(String s) {
        super(s);
    }
}

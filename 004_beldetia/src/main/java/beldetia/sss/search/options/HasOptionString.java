/*
 * Gives the short text form that OptionUtil matches when parsing an option enum.
 */
package beldetia.sss.search.options;

public interface HasOptionString {
    public String getOptionString();
}

/*
 * Maps all to true and unpairedOnly to false; input ignores case, so UNPAIREDONLY also works.
 */
package beldetia.sss.search.options.converter;

public class ReactionUnpairedMapConverter extends MappingConverter<Boolean> {

    @Override
    protected void establishMapping() {
        map("all", true);
        map("unpairedOnly", false);
    }

}

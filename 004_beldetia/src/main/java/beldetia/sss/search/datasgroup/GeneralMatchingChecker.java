/*
 * Compares a query data sgroup with a target one: the field names must match ignoring case, then
 * the query operator decides the test. The tests are case-insensitive equality, substring
 * "contains", SQL-style "like" turned into a regex, inclusive numeric "between", and the numeric
 * operators <, >, <=, >= and <>. An unknown operator or data that cannot be parsed as a number
 * gives false.
 */
package beldetia.sss.search.datasgroup;

import beldetia.sss.search.DataSgroupMatchingChecker;
import beldetia.struc.sgroup.DataSgroup;

import java.util.regex.Pattern;

public class GeneralMatchingChecker implements DataSgroupMatchingChecker {

    /**
     * Characters with regex meaning that "like" must treat literally. Backslash comes first so the
     * backslashes added for later characters are not escaped again. '%' and '_' are left out so
     * they can act as wildcards.
     */
    private static final char[] ESCAPED_CHARS = {'\\', '(', ')', '[', ']', '{', '}', '^', '-', '$', '|', '?', '*', '+', '.'};

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMatching(DataSgroup queryGroup, DataSgroup targetGroup) {
        if (!queryGroup.getFieldName().equalsIgnoreCase(targetGroup.getFieldName())) {
            return false;
        }
        String qdata = queryGroup.getData(), tdata = targetGroup.getData();
        String qop = queryGroup.getQueryOp(), top = targetGroup.getQueryOp();
        qop = ((qop == null) || qop.equals("")) ? "=" : qop;
        top = ((top == null) || top.equals("")) ? "=" : top;
        if (qop == null || qop.equalsIgnoreCase("=")) {
            return qdata == null ? tdata == null : qdata.equalsIgnoreCase(tdata);
        }
        if (qop.equalsIgnoreCase("contains")) {
            // This substring test is case-sensitive, unlike the "=" test.
            return tdata.contains(qdata);
        }
        if (qop.equalsIgnoreCase("like")) {
            return Pattern.matches(likeConversion(qdata), tdata);
        }
        if (qop.equalsIgnoreCase("between")) {
            // Query data holds two bounds split on single whitespace characters, so "1 5" matches
            // target "3" or "5". A doubled space yields an empty token, and the failed parse
            // returns false.
            String[] qd = qdata.trim().split("\\s");
            try {
                double qd1 = Double.parseDouble(qd[0]);
                double qd2 = Double.parseDouble(qd[1]);
                double td = Double.parseDouble(tdata.trim());
                return (qd1 <= td && qd2 >= td);
            } catch (Exception e) {
                return false;
            }
        }

        double qd = 0;
        double td = 0;
        try {
            qd = Double.parseDouble(qdata.trim());
            td = Double.parseDouble(tdata.trim());
        } catch (Exception e) {
            return false;
        }

        // Each test reads as "target op query", so "<" with query 10 matches target 7.
        if (qop.equalsIgnoreCase("<")) {
            return td < qd;
        }
        if (qop.equalsIgnoreCase(">")) {
            return td > qd;
        }
        if (qop.equalsIgnoreCase("<=")) {
            return td <= qd;
        }
        if (qop.equalsIgnoreCase(">=")) {
            return td >= qd;
        }
        if (qop.equalsIgnoreCase("<>")) {
            return Math.abs(qd - td) > 1e-18;
        }
        return false;
    }

    /**
     * Example: "ab%" stays "ab%" after escaping, gets "^" in front, gets no "$" because it ends
     * with '%', and becomes "^ab.*". '_' becomes any single character.
     */
    private static String likeConversion(String in) {
        String ret = escape(in);
        if (!ret.startsWith("%")) {
            ret = "^" + ret;
        }
        if (!ret.endsWith("%")) {
            ret = ret + "$";
        }
        return ret.replace("%", ".*").replace("_", ".");
    }

    private static String escape(String in) {
        for (int i = 0; i < ESCAPED_CHARS.length; i++) {
            in = escape0(in, ESCAPED_CHARS[i]);
        }
        return in;
    }

    /**
     * Escapes every occurrence of the character by recursing on the rest of the string after each
     * hit, so "a.b.c" becomes "a\.b\.c".
     */
    private static String escape0(String in, char what) {
        int where = in.indexOf(what);
        if (where >= 0) {
            return in.substring(0, where)
                    + "\\" + what
                    + escape0(in.substring(where + 1), what);
        }
        return in;
    }

}

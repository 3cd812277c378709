package com.beldetia.search.util.rgmol;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Utility class for parsing occurrence strings to validate the occurrence of R groups.
 */
public class OccurrenceParser {

    private String ostr = null;
    private final ArrayList<String> conditions = new ArrayList<>();

    /**
     * @param s The occurrence string to parse.
     * @throws IllegalArgumentException if the occurrence string is empty.
     */
    public OccurrenceParser(String s) throws IllegalArgumentException {
        if (s.length() == 0) {
            throw new IllegalArgumentException("Empty occurrence string.");
        }

        this.ostr = s;

        // Conditions are comma separated and trimmed, e.g. "1,3-5,>7" gives three. Each is parsed
        // only when tested, so a malformed condition throws from test, not here.
        StringTokenizer st = new StringTokenizer(this.ostr, ",");
        while (st.hasMoreTokens()) {
            this.conditions.add(st.nextToken().trim());
        }
    }

    /**
     * @param n The individual integer value to be tested.
     * @return True if the integer value tests true, false otherwise.
     */
    public boolean test(int n) {
        // Conditions are OR-ed: the first one that matches decides.
        for (int x = 0; x < this.conditions.size(); x++) {
            String cond = this.conditions.get(x);
            if (this.testCondition(cond, n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param min The lower bound of the interval.
     * @param max The upper bound of the interval.
     * @return True if the closed interval intersects at least one of the conditions.
     */
    public boolean testInterval(int min, int max) {
        for (int x = 0; x < this.conditions.size(); x++) {
            String cond = this.conditions.get(x);
            if (this.testCondition(cond, min, max)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param min The lower bound of the interval.
     * @param max The upper bound of the interval.
     * @return True if every number of the interval tests true.
     */
    public boolean testFullInterval(int min, int max) {
        // Each integer is tested on its own, so cost grows with the width of the interval. If min
        // > max, the loop never runs and the result is true.
        for (int i = min; i <= max; i++) {
            if (!this.testInterval(i, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param s A single occurrence condition.
     * @param n An integer value to be tested.
     * @return True if the condition tests true, false otherwise.
     * @throws IllegalArgumentException if the upper bound or the bound in the condition is not specified.
     * @throws NumberFormatException    If the string does not contain an integer when expected.
     */
    private boolean testCondition(String s, int n) throws IllegalArgumentException, NumberFormatException {
        return this.testCondition(s, n, n);
    }

    /**
     * @param s   A single occurrence condition.
     * @param min The lower bound of the interval to be tested.
     * @param max The upper bound of the interval to be tested.
     * @return True if the condition tests true, false otherwise.
     * @throws IllegalArgumentException if the upper bound or the bound in the condition is not specified.
     * @throws NumberFormatException    If the string does not contain an integer when expected.
     */
    private boolean testCondition(String s, int min, int max) throws IllegalArgumentException, NumberFormatException {
        int dashIndex;
        // Any dash marks a range "a-b". Both sides must parse as integers, so an empty lower bound
        // throws NumberFormatException.
        if ((dashIndex = s.indexOf('-')) != -1) {
            if (dashIndex == s.length() - 1) {
                throw new IllegalArgumentException("Upper bound not specified.");
            }

            String minString = s.substring(0, dashIndex);
            String maxString = s.substring(dashIndex + 1);

            int minValue = Integer.parseInt(minString);
            int maxValue = Integer.parseInt(maxString);

            return this.hasIntersection(min, max, minValue, maxValue);

        }

        char ch = s.charAt(0);
        if (ch == '<' || ch == '>') {
            if (s.length() == 1) {
                throw new IllegalArgumentException("Bound not specified.");
            }

            String boundString = s.substring(1);
            int bound = Integer.parseInt(boundString);
            // && binds tighter than ||. Bounds are strict: "<3" matches [2,5] because 2 < 3, but
            // not [3,5]. ">n" only needs max above n.
            return (ch == '<') && (min < bound) || (ch == '>') && (max > bound);
        }

        // if reached this point the following must be true:
        // 1. There is no dash in the condition string.
        // 2. The condition string does not start with a '<' or '>'
        // the whole condition string is taken to be an integer value.

        int value = Integer.parseInt(s);
        return value >= min && value <= max;
    }

    /**
     * Checks whether the two given closed intervals having integer endpoints intersect.
     *
     * @param C1Min Lower bound of the first interval.
     * @param C1Max Upper bound of the first interval.
     * @param C2Min Lower bound of the second interval.
     * @param C2Max Upper bound of the second interval.
     * @return true if the the given second interval has at least one number in common with the first, false otherwise.
     */
    private boolean hasIntersection(int C1Min, int C1Max, int C2Min, int C2Max) {
        // Closed intervals overlap when each starts no later than the other ends, e.g. [1,3] and
        // [3,5] share 3.
        return (C2Min <= C1Max) && (C1Min <= C2Max);
    }

}

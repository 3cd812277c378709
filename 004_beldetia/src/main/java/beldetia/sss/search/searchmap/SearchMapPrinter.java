/*
 * Renders a search map as a text grid: a header listing the target indices, then one line per
 * query atom showing T for a true cell and a dot for a false one. Each cell is padded to
 * columnWidth characters. Cells where the query index equals the target index are wrapped in
 * parentheses, and a row with no true cell ends with ZeroLine. The map is only read through the
 * SearchMap getters.
 */
package beldetia.sss.search.searchmap;

/**
 * Responsibility: Print the searchMap as text
 *
 */
class SearchMapPrinter {

    private SearchMap map;
    private int columnWidth = 3;


    public SearchMapPrinter(SearchMap map) {
        if (map == null) {
            throw new IllegalArgumentException("map can not be null");
        }
        this.map = map;
    }


    public String getMapAsString() {
        String header = printHeader();
        String body = printBody();
        return header + "\n" + body;
    }


    private String printBody() {
        StringBuilder resultBuilder = new StringBuilder();
        StringBuilder tempBuilder = new StringBuilder();
        for (int i = 0; i < map.getQueryAtomCount(); i++) {
            // tempBuilder is reused for each cell. Here it is reset to the row number and padded,
            // so 7 becomes "7" followed by two spaces.
            fillWithSpaces(tempBuilder, i, columnWidth);
            resultBuilder.append("  " + tempBuilder + " [ ");

            boolean containsMatch = false;
            for (int j = 0; j < map.getTargetAtomCount(); j++) {
                boolean value = map.getMap(i, j);
                // This overwrites the label's first character and drops the padding. It relies on
                // the row label having left tempBuilder non-empty.
                tempBuilder.setCharAt(0, value ? 'T' : '.');
                containsMatch |= value;
                tempBuilder.setLength(1);
                // A diagonal cell becomes "(T)", which already fills the column width of 3.
                if (i == j) {
                    tempBuilder.append(')');
                    tempBuilder.insert(0,'(');
                }
                // A value of -1 pads the existing content without replacing it.
                fillWithSpaces(tempBuilder, -1, columnWidth);
                resultBuilder.append(tempBuilder + " ");
            }
            resultBuilder.append("] " + (containsMatch ? "" : "ZeroLine") +"\n");
        }
        resultBuilder.append("\n");
        return resultBuilder.toString();
    }


    private String printHeader() {
        StringBuilder resultBuilder = new StringBuilder();
        StringBuilder tempBuilder = new StringBuilder();
        tempBuilder.setLength(0);
        // An empty builder padded to three spaces lines the header up with the row labels.
        fillWithSpaces(tempBuilder, -1, columnWidth);
        resultBuilder.append("  " + tempBuilder + " Target atoms\n");

        resultBuilder.append("  " + tempBuilder + " [ ");
        for (int i = 0; i < map.getTargetAtomCount(); i++) {
            fillWithSpaces(tempBuilder, i, columnWidth);
            resultBuilder.append(tempBuilder + " ");
        }
        resultBuilder.append("]\n");
        resultBuilder.append("Query atoms\n");
        return resultBuilder.toString();
    }


    /**
     * This pads but never cuts, so a value wider than the length, such as 1000, widens its column.
     */
    private void fillWithSpaces(StringBuilder sb, int value, int length) {
        if (value >= 0) {
            sb.setLength(0);
            sb.append(value);
        }
        while (sb.length() < length) {
            sb.append(" ");
        }
    }

}

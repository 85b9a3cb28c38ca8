/*
 * Holds one airline's IATA and ICAO codes and its name. getLabel builds the row text, matches
 * filters rows by typed text, and toString returns only the IATA code.
 */
package items;

/** An airline of the flight search list; its text value (toString) is its IATA code. */
public class FlightItem {

    public final String iata;
    public final String icao;
    public final String name;

    public FlightItem(String iata, String icao, String name) {
        this.iata = iata;
        this.icao = icao;
        this.name = name;
    }

    /** "AF - Air France". */
    public String getLabel() {
        return iata + " - " + name;
    }

    /** True when the text is part of the code or of the name (case ignored). */
    public boolean matches(String text) {
        // Null or blank text matches every item, so an empty filter keeps the whole list.
        if (text == null || text.trim().isEmpty()) {
            return true;
        }
        String query = text.trim().toLowerCase();
        // The code must begin with the query, but the name may hold it anywhere. For query "af",
        // code "AF" matches, and so does any name with "af" inside it.
        return (iata != null && iata.toLowerCase().startsWith(query)) || (name != null && name.toLowerCase().contains(query));
    }

    @Override
    public String toString() {
        return iata;
    }
}

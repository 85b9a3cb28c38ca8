/*
 * Mutable options that default to UTF-8 encoding and to dropping empty values.
 */
package params;

/** How request parameters are sent: encoding and whether empty values are kept. */
public class ParamOptions {

    public String encoding = "UTF-8";
    public boolean keepEmptyValues;

    public ParamOptions() {
    }
}

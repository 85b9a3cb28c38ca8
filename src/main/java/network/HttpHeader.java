/*
 * Holds one header's name and value in final fields set once by the constructor.
 */
package network;

/** One request header: a name and its value. */
public class HttpHeader {

    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}

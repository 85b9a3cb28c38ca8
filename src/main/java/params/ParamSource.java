/*
 * Declares one method that turns an object's values into a raw Map.
 */
package params;

import java.util.Map;

/** Something that can give its values as request parameters. */
public interface ParamSource {

    Map toMap();
}

/*
 * Mutable holder of the three weather request arguments. They are typed as Object, so the
 * constructor stores any values without checking them.
 */
package weatherquery;

/** Arguments of a weather request: type (weather.WeatherType), language code, location (weatherlocation.WeatherLocation). */
public class WeatherArgs {

    public Object type;
    public Object language;
    public Object location;

    public WeatherArgs(Object type, Object language, Object location) {
        this.type = type;
        this.language = language;
        this.location = location;
    }
}

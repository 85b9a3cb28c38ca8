/*
 * Enum of weather request kinds: current conditions, or a forecast at one of two detail levels.
 */
package weather;

/** What a weather request asks for. */
public enum WeatherType {
    CURRENT_CONDITIONS,
    FORECAST_LIGHT_DETAIL,
    FORECAST_FULL_DETAIL
}

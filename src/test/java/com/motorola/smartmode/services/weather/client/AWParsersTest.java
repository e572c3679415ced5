/*
 * Feeds hand-written XML from in-memory UTF-8 streams through the forecast parser and the
 * city-list parser and checks the models they return. forecast() wraps a chosen first day and the
 * fixed second day in a whole weather document, with the local city, current conditions and a week
 * link padded with spaces. The malformed cases edit single pieces of DAY1 or of the whole string.
 * Parsing failures are expected to give null rather than throw, and an empty city list gives a
 * list of size zero.
 */
package com.motorola.smartmode.services.weather.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.smartmode.services.weather.provider.DayForecastModel;
import com.motorola.smartmode.services.weather.provider.LocationModel;
import com.motorola.smartmode.services.weather.provider.SegmentForecastModel;
import com.motorola.smartmode.services.weather.provider.WeatherModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The two XML parsers the weather client reads the server's answers with.
 */
@RunWith(RobolectricTestRunner.class)
public class AWParsersTest {
    /**
     * The second day has a non-numeric dayofweek and no segments, and the document still parses as
     * valid; only the first day's day of the week is required.
     */
    private static final String DAY2 = "<day dayofweek='x'><url>http://h/second</url>"
            + "<daytime><weathericon>12</weathericon><hightemperature>18</hightemperature>"
            + "<lowtemperature>9</lowtemperature></daytime></day>";

    private static String forecast(String firstDay) {
        return "<?xml version='1.0' encoding='utf-8'?><weather>"
                + "<local><city>Paris</city><state>France</state></local>"
                + "<currentconditions daylight='false'><temperature>14</temperature>"
                + "<realfeel>12</realfeel><weathertext>Clear</weathertext>"
                + "<weathericon>33</weathericon></currentconditions>"
                + "<forecast><url> http://h/week </url>" + firstDay + DAY2 + "</forecast></weather>";
    }

    /**
     * Today has two segments: the one named 15 has no daylight attribute and the one named 21 has
     * daylight='false'. Its temperature 20 and dayofweek='4' are the pieces the malformed test
     * edits.
     */
    private static final String DAY1 = "<day dayofweek='4'><url>http://h/today</url>"
            + "<daytime><weathericon>1</weathericon><hightemperature>21</hightemperature>"
            + "<lowtemperature>11</lowtemperature></daytime>"
            + "<segment name='15'><temperature>20</temperature><weathericon>1</weathericon></segment>"
            + "<segment name='21' daylight='false'><temperature>15</temperature>"
            + "<weathericon>33</weathericon></segment></day>";

    private static WeatherModel parseForecast(String xml) {
        // Each helper encodes the string as UTF-8 to match the declared encoding and hands a fresh
        // stream to a new parser instance.
        return new AWGetForecastParser().parseForecast(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<LocationModel> parseCities(String xml) {
        return new AWFindCityParser().parseCityList(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void forecastFillsCurrentConditionsTodayAndTheDays() {
        WeatherModel model = parseForecast(forecast(DAY1));

        assertTrue(model.isValid());
        // City, temperature 14, real feel 12 and daylight false come from local and
        // currentconditions; the day of week 4 comes from the first day's attribute.
        assertEquals("Paris", model.getString(WeatherModel.Key.TEXT_CITY));
        assertEquals(14, (int) model.getInteger(WeatherModel.Key.INT_TEMP));
        assertEquals(12, (int) model.getInteger(WeatherModel.Key.INT_REALFEEL_TEMP));
        assertFalse(model.getBoolean(WeatherModel.Key.BOOL_DAYLIGHT));
        assertEquals(4, (int) model.getInteger(WeatherModel.Key.INT_DAY_OF_WEEK));
        // today's range and link come from the first day only; the week link is trimmed
        assertEquals(21, (int) model.getInteger(WeatherModel.Key.INT_TEMP_HIGH));
        assertEquals(11, (int) model.getInteger(WeatherModel.Key.INT_TEMP_LOW));
        assertEquals("http://h/today", model.getString(WeatherModel.Key.TEXT_LOCATION_URL));
        assertEquals("http://h/week",
                model.getString(WeatherModel.Key.TEXT_LOCATION_EXTENDED_FORECAST_URL));

        List<DayForecastModel> days = model.getDayForecasts();
        // Both days become DayForecastModels in document order. A day without segment elements
        // gives null segments, not an empty list.
        assertEquals(2, days.size());
        assertEquals(18, (int) days.get(1).getInteger(DayForecastModel.Key.INT_TEMP_HIGH));
        assertNull(days.get(1).getSegmentForecasts());
        List<SegmentForecastModel> segments = days.get(0).getSegmentForecasts();
        assertEquals(2, segments.size());
        assertEquals("15", segments.get(0).getString(SegmentForecastModel.Key.TEXT_SEGMENTNAME));
        // a segment without the daylight attribute is daytime
        assertTrue(segments.get(0).getBoolean(SegmentForecastModel.Key.BOOL_DAYLIGHT));
        assertFalse(segments.get(1).getBoolean(SegmentForecastModel.Key.BOOL_DAYLIGHT));
    }

    /**
     * Each case alters one piece of an otherwise valid document, so a null result comes from that
     * piece alone.
     */
    @Test
    public void malformedForecastGivesNoModel() {
        // a number that is not one
        assertNull(parseForecast(forecast(DAY1.replace("<temperature>20<", "<temperature>warm<"))));
        // a first day without its day of the week
        assertNull(parseForecast(forecast(DAY1.replace(" dayofweek='4'", ""))));
        // a document cut short
        String whole = forecast(DAY1);
        // Cutting before the second segment leaves day, forecast and weather unclosed, so the
        // parser reaches end of input mid-document.
        assertNull(parseForecast(whole.substring(0, whole.indexOf("<segment name='21'"))));
        // an element left open inside the current conditions
        assertNull(parseForecast(forecast(DAY1).replace("<weathertext>Clear</weathertext>",
                "<weathertext>Clear")));
    }

    @Test
    public void cityListGivesOneLocationPerElementAndNullWhenBroken() {
        // Each location element gives one LocationModel, in document order, from its city, state
        // and location attributes; the two cities named Paris stay separate.
        List<LocationModel> cities = parseCities("<?xml version='1.0'?><citylist>"
                + "<location city='Paris' state='France' location='cityId:1'/>"
                + "<location city='Paris' state='TX' location='cityId:2'/></citylist>");
        assertEquals(2, cities.size());
        assertEquals("TX", cities.get(1).getString(LocationModel.Key.TEXT_STATE));
        assertEquals("cityId:2", cities.get(1).getString(LocationModel.Key.TEXT_LOCATION_CODE));

        // An empty citylist gives an empty list, while an unterminated tag gives null.
        assertEquals(0, parseCities("<citylist></citylist>").size());
        assertNull(parseCities("<citylist><location city='Paris' state='France'"));
    }
}

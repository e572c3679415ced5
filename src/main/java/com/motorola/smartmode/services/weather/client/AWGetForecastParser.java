/*
 * Pull-parses a forecast XML response into a WeatherModel's JSON object. parseForecast scans
 * events and passes the local, currentconditions and forecast start tags to helpers;
 * processForecast passes each day to processDay, which passes segment and daytime on to their own
 * helpers. Each helper starts on its start tag, consumes events up to its matching end tag and
 * returns with the parser on that end tag, so the caller's next() moves past it. Values from the
 * first day are also copied to top-level weather keys, and any failure makes parseForecast return
 * null.
 */
package com.motorola.smartmode.services.weather.client;

import android.util.Log;

import com.motorola.smartmode.services.weather.provider.DayForecastModel;
import com.motorola.smartmode.services.weather.provider.SegmentForecastModel;
import com.motorola.smartmode.services.weather.provider.WeatherModel;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AWGetForecastParser {
    private static final String TAG = AWGetForecastParser.class.getSimpleName();
    
    /**
     * Cap on loop passes per loop; each helper call starts its own fresh count, so events inside
     * nested elements do not use up the caller's budget.
     */
    private static final int MaxEventsBeforeGivingUp = 10000;
    
    public WeatherModel parseForecast(InputStream inputStream) {
        WeatherModel weather = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            
            parser.setInput(inputStream, null);
            
            weather = new WeatherModel();
            int eventType = parser.getEventType();
            int giveUpCounter = MaxEventsBeforeGivingUp;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Checked before decrementing, so this loop fails after 10000 passes without
                // END_DOCUMENT; events consumed inside helpers do not count here.
                if (giveUpCounter == 0) {
                    throw new XmlPullParserException("gave up parsing forecast");
                }
                giveUpCounter--;
                
                if (eventType != XmlPullParser.START_TAG) {
                    eventType = parser.next();
                    continue;
                }
                
                // Unrecognized start tags are stepped through event by event, so a local,
                // currentconditions or forecast element nested inside them is still picked up.
                if (parser.getName().equals("local")) {
                    processLocal(parser, weather.obj());
                    
                } else if (parser.getName().equals("currentconditions")) {
                    processCurrentConditions(parser, weather.obj());
                    
                } else if (parser.getName().equals("forecast")) {
                    processForecast(parser, weather.obj());
                }

                eventType = parser.next();
            }
            
        } catch (Exception x) {
            // Any exception, including NumberFormatException from numeric text and the give-up
            // exceptions, discards the partly filled model and returns null.
            Log.i(TAG, "Unable to parse forecast XML", x);
            weather = null;
        }
        
        return weather;
    }

    private void processLocal(XmlPullParser parser, JSONObject weather) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "local");
        
        // nextText leaves the parser on the child's end tag and the next() at the loop bottom
        // moves past it; children other than city and state are stepped through without storing.
        int eventType = parser.next();
        int giveUpCounter = MaxEventsBeforeGivingUp;
        while (giveUpCounter != 0) {
            giveUpCounter--;
            
            if (eventType==XmlPullParser.START_TAG) {
                String tag = parser.getName();
                
                if (tag.equals("city")) {
                    weather.put(WeatherModel.Key.TEXT_CITY.name(),
                            parser.nextText());
                    
                } else if (tag.equals("state")) {
                    weather.put(WeatherModel.Key.TEXT_STATE.name(),
                            parser.nextText());
                }
                
            } else if (eventType==XmlPullParser.END_TAG && 
                    parser.getName().equals("local")) {
                parser.require(XmlPullParser.END_TAG, null, "local");
                return;
            }

            eventType = parser.next();
        }
        
        throw new XmlPullParserException("gave up parsing local");
    }

    private void processCurrentConditions(
            XmlPullParser parser, JSONObject weather) throws Exception {
        parser.require(
                XmlPullParser.START_TAG, null, "currentconditions");
        
        // A missing daylight attribute counts as daylight; Boolean.parseBoolean is true only for
        // "true" in any letter case, so "yes" or "1" is stored as false.
        boolean isDaylight = true;
        String daylightStr = parser.getAttributeValue(null, "daylight");
        if (daylightStr != null) {
            isDaylight = Boolean.parseBoolean(daylightStr);
        }
        weather.put(WeatherModel.Key.BOOL_DAYLIGHT.name(), isDaylight);
        
        int eventType = parser.next();
        int giveUpCounter = MaxEventsBeforeGivingUp;
        while (giveUpCounter != 0) {
            giveUpCounter--;
            
            if (eventType==XmlPullParser.START_TAG) {
                String tagName = parser.getName();

                // Numeric text goes to Integer.valueOf untrimmed, so surrounding whitespace or a
                // decimal such as "72.5" throws and fails the whole parse.
                if (tagName.equals("temperature")) {
                    weather.put(
                            WeatherModel.Key.INT_TEMP.name(),
                            Integer.valueOf(parser.nextText()));
                    
                } else if (tagName.equals("realfeel")) {
                    weather.put(
                            WeatherModel.Key.INT_REALFEEL_TEMP.name(),
                            Integer.valueOf(parser.nextText()));
                    
                } else if (tagName.equals("weathertext")) {
                    weather.put(
                            WeatherModel.Key.TEXT_WEATHER_DESCRIPTION.name(), 
                            parser.nextText());
                    
                } else if (tagName.equals("weathericon")) {
                    weather.put(
                            WeatherModel.Key.INT_WEATHER_ICON.name(),
                            Integer.valueOf(parser.nextText()));
                }
                
            } else if (eventType==XmlPullParser.END_TAG && 
                    parser.getName().equals("currentconditions")) {
                parser.require(
                        XmlPullParser.END_TAG, null, "currentconditions");
                return;
            }

            eventType = parser.next();
        }
        
        throw new XmlPullParserException("gave up parsing current conditions");
    }

    private void processForecast(
            XmlPullParser parser, JSONObject weather) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "forecast");
        
        // The array is stored in weather before any day is parsed; processDay appends to this same
        // array object, so its entries appear under ARRAY_DAYFORECAST.
        JSONArray dayforecasts = new JSONArray();
        weather.put(WeatherModel.Key.ARRAY_DAYFORECAST.name(), dayforecasts);
        
        int eventType = parser.next();
        int giveUpCounter = MaxEventsBeforeGivingUp;
        // Only the first day writes top-level values (day of week, location URL, high and low);
        // the flag is cleared once that day returns.
        boolean isFirstDay = true;
        
        while (giveUpCounter != 0) {
            giveUpCounter--;
            
            if (eventType==XmlPullParser.START_TAG) {
                String tag = parser.getName();
                
                if (tag.equals("day")) {
                    processDay(parser, weather, dayforecasts, isFirstDay);
                    isFirstDay = false;
                    
                } else if (tag.equals("url")) {
                    weather.put(
                            WeatherModel.Key.TEXT_LOCATION_EXTENDED_FORECAST_URL.name(),
                            parser.nextText().trim());
                }
                
            } else if (eventType==XmlPullParser.END_TAG &&
                    parser.getName().equals("forecast")) {
                parser.require(XmlPullParser.END_TAG, null, "forecast");
                return;
            }
            
            eventType = parser.next();
        }
        
        throw new XmlPullParserException("gave up parsing forecast");
    }
    
    private void processDay(
            XmlPullParser parser, JSONObject weather, JSONArray dayforecasts, 
            boolean isFirstDay) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "day");
        
        JSONObject day = new JSONObject();
        // Appended before it is filled; the puts below change this same object.
        dayforecasts.put(day);

        if (isFirstDay) {
            // On the first day this attribute must be present and numeric, since Integer.valueOf
            // throws on null or non-numeric text and fails the whole forecast.
            String dow = parser.getAttributeValue(null, "dayofweek");
            weather.put(WeatherModel.Key.INT_DAY_OF_WEEK.name(), Integer.valueOf(dow));
        }
        
        JSONArray segmentForecasts = new JSONArray();
        day.put(DayForecastModel.Key.ARRAY_SEGMENTFORECAST.name(), segmentForecasts);
        
        int eventType = parser.next();
        int giveUpCounter = MaxEventsBeforeGivingUp;
        while (giveUpCounter != 0) {
            giveUpCounter--;
            
            if (eventType==XmlPullParser.START_TAG) {
                String tag = parser.getName();
                
                // A url in any later day matches no branch and is skipped.
                if (tag.equals("url") && isFirstDay) {
                    weather.put(
                            WeatherModel.Key.TEXT_LOCATION_URL.name(), 
                            parser.nextText().trim());
                    
                } else if (tag.equals("segment")) {
                    processSegment(parser, segmentForecasts);
                    
                } else if (tag.equals("daytime")) {
                    // A weathericon inside a segment is taken by processSegment instead, so
                    // segment icons never overwrite the day icon written in processDaytime.
                    processDaytime(parser, day, weather, isFirstDay);
                }
                
            } else if (eventType==XmlPullParser.END_TAG && parser.getName().equals("day")) {
                parser.require(XmlPullParser.END_TAG, null, "day");
                return;
            }

            eventType = parser.next();
        }
        
        throw new XmlPullParserException("gave up parsing day"); 
    }
    
    private void processSegment(
            XmlPullParser parser, 
            JSONArray segmentForecasts) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "segment");
        
        JSONObject segment = new JSONObject();
        segmentForecasts.put(segment);
        
        // The name is null when the attribute is missing.
        segment.put(
                SegmentForecastModel.Key.TEXT_SEGMENTNAME.name(), 
                parser.getAttributeValue(null, "name"));
        
        boolean isDaylight = true;
        String daylightStr = parser.getAttributeValue(null, "daylight");
        if (daylightStr != null) {
            isDaylight = Boolean.parseBoolean(daylightStr);
        }
        segment.put(SegmentForecastModel.Key.BOOL_DAYLIGHT.name(), isDaylight);
        
        int eventType = parser.next();
        int giveUpCounter = MaxEventsBeforeGivingUp;
        while (giveUpCounter != 0) {
            giveUpCounter--;
            
            if (eventType==XmlPullParser.START_TAG) {
                String tag = parser.getName();
                
                if (tag.equals("temperature")) {
                    segment.put(
                            SegmentForecastModel.Key.INT_TEMPERATURE.name(),
                            Integer.valueOf(parser.nextText()));
                    
                } else if (tag.equals("weathericon")) {
                    // Stored as a primitive int, while processDaytime stores its icon as an
                    // Integer; both hold the same number.
                    Integer iconNum = Integer.valueOf(parser.nextText());
                    segment.put(
                            SegmentForecastModel.Key.INT_WEATHER_ICON.name(), iconNum.intValue());
                }
                
            } else if (eventType==XmlPullParser.END_TAG && 
                    parser.getName().equals("segment")) {
                parser.require(XmlPullParser.END_TAG, null, "segment");
                return;
            }
            
            eventType = parser.next();
        }
                
        throw new XmlPullParserException("gave up parsing segment");
    }

    private void processDaytime(
            XmlPullParser parser, 
            JSONObject day, JSONObject weather, boolean isFirstDay) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "daytime");
        
        int eventType = parser.next();
        int giveUpCounter = MaxEventsBeforeGivingUp;
        while (giveUpCounter != 0) {
            giveUpCounter--;
            
            if (eventType==XmlPullParser.START_TAG) {
                String tag = parser.getName();
                
                // On the first day, high and low are written both to the day and to the top-level
                // keys, so the model's own high and low equal day one's daytime values.
                if (tag.equals("hightemperature")) {
                    Integer high = Integer.valueOf(parser.nextText());
                    day.put(DayForecastModel.Key.INT_TEMP_HIGH.name(), high);
                    if (isFirstDay) {
                        weather.put(WeatherModel.Key.INT_TEMP_HIGH.name(), high);
                    }
                    
                } else if (tag.equals("lowtemperature")) {
                    Integer low = Integer.valueOf(parser.nextText());
                    day.put(DayForecastModel.Key.INT_TEMP_LOW.name(), low);
                    if (isFirstDay) {
                        weather.put(WeatherModel.Key.INT_TEMP_LOW.name(), low);
                    }
                    
                } else if (tag.equals("weathericon")) {
                    Integer iconNum = Integer.valueOf(parser.nextText());
                    // The daytime icon is stored only on the day and is never copied to top level.
                    day.put(DayForecastModel.Key.INT_WEATHER_ICON.name(), iconNum);
                }
                
            } else if (eventType==XmlPullParser.END_TAG && 
                    parser.getName().equals("daytime")) {
                parser.require(XmlPullParser.END_TAG, null, "daytime");
                return;
            }
            
            eventType = parser.next();
        }
                
        throw new XmlPullParserException("gave up parsing daytime");
    }
}

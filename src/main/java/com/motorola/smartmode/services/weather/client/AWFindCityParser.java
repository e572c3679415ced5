/*
 * Reads an XML city-search response with a pull parser and turns each location element into a
 * LocationModel whose JSON object holds the city, state and location code attributes.
 * parseCityList walks every event and passes each location start tag to processLocation, which
 * reads only attributes and leaves the parser on that tag for the next() that follows.
 */
package com.motorola.smartmode.services.weather.client;

import android.util.Log;

import com.motorola.smartmode.services.weather.provider.LocationModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AWFindCityParser {
    private static final String TAG = AWFindCityParser.class.getSimpleName();
    
    public List<LocationModel> parseCityList(InputStream inputStream) {
        List<LocationModel> cities = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            
            parser.setInput(inputStream, null);
            
            // The list is created only after setInput succeeds; a document with no location
            // elements yields an empty list, while any exception discards partial results and
            // returns null.
            cities = new ArrayList<LocationModel>();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("location")) {
                    LocationModel city = new LocationModel();
                    // The model is added before it is filled; processLocation writes straight into
                    // its JSON object.
                    cities.add(city);
                    processLocation(parser, city.obj());
                }
                
                eventType = parser.next();
            }
            
        } catch (Exception x) {
            Log.w(TAG, "Unable to parse XML", x);
            cities = null;
        }
        
        return cities;
    }
    
    private void processLocation(XmlPullParser parser, JSONObject loc) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "location");
        
        // getAttributeValue gives null for an attribute the element lacks.
        loc.put(LocationModel.Key.TEXT_CITY.name(),
                parser.getAttributeValue(null, "city"));
        loc.put(LocationModel.Key.TEXT_STATE.name(),
                parser.getAttributeValue(null, "state"));
        loc.put(LocationModel.Key.TEXT_LOCATION_CODE.name(),
                parser.getAttributeValue(null, "location"));
            
        Log.v(TAG, "Processing location and got " + loc.toString(2));
    }
}

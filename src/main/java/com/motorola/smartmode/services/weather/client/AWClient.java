/*
 * Fetches city searches and forecasts from a weather server over HTTP GET and hands the XML
 * answers to parsers. Each public method builds a path and query: forecasts go through
 * getForecast, city searches through getLocations, and both use get, which returns the body only
 * for a 200 answer. Overloads without a language use the default locale's three-letter code, and
 * the update methods add update=1. Failures (an unreachable server, another status, a read error)
 * are logged and become null, and the body is drained afterwards so the inherited mClient can
 * release its connection.
 */
package com.motorola.smartmode.services.weather.client;

import android.content.Context;
import android.util.Log;

import com.motorola.smartmode.services.weather.provider.LocationModel;
import com.motorola.smartmode.services.weather.provider.WeatherModel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * The weather server's client. City searches and forecasts are asked for over HTTP and the XML
 * answers are read by AWFindCityParser and AWGetForecastParser.
 */
public class AWClient extends WeatherClient {
    private static final String TAG = AWClient.class.getSimpleName();

    /**
     * The server's address is this system property; without it the default below is used.
     */
    public static final String SERVER_PROPERTY = "weather.server";
    private static final String DEFAULT_SERVER = "http://m.accuweather.com";

    AWClient(Context context) {
        super(context);
    }

    @Override
    public WeatherModel getWeather(Context context, String locationCode) {
        // Locale.getISO3Language gives the three-letter code, for example eng for English, which
        // is the form the three-argument overload expects.
        return getWeather(context, locationCode, Locale.getDefault().getISO3Language());
    }

    /**
     * The callers hand the ISO 639-2 language of the answer as the third argument.
     */
    @Override
    public WeatherModel getWeather(Context context, String locationCode, String language) {
        return getForecast("location=" + encode(locationCode), language, false);
    }

    @Override
    public WeatherModel getWeather(Context context, double latitude, double longitude) {
        return getWeather(context, latitude, longitude, Locale.getDefault().getISO3Language());
    }

    @Override
    public WeatherModel getWeather(Context context, double latitude, double longitude,
            String language) {
        // Coordinates are written by Double.toString, which is locale-independent and uses a dot,
        // so 52.52 and 13.4 give lat=52.52&lon=13.4.
        return getForecast("lat=" + latitude + "&lon=" + longitude, language, false);
    }

    @Override
    public WeatherModel getWeatherUpdate(Context context, String locationCode) {
        // Same request as getWeather with the default language, plus the trailing update=1 flag.
        return getForecast("location=" + encode(locationCode),
                Locale.getDefault().getISO3Language(), true);
    }

    @Override
    public WeatherModel getWeatherUpdate(Context context, double latitude, double longitude) {
        return getForecast("lat=" + latitude + "&lon=" + longitude,
                Locale.getDefault().getISO3Language(), true);
    }

    @Override
    public List<LocationModel> getLocations(String query) {
        return getLocations(query, Locale.getDefault().getISO3Language());
    }

    /**
     * The callers hand the ISO 639-2 language of the city names as the second argument.
     */
    @Override
    public List<LocationModel> getLocations(String query, String language) {
        // Both query and language are URL-encoded as UTF-8, so a search for New York goes out as
        // location=New+York.
        HttpEntity entity = get("/findcity?location=" + encode(query) + "&lang=" + encode(language));
        if (entity == null) {
            return null;
        }
        try {
            return new AWFindCityParser().parseCityList(entity.getContent());
        } catch (IOException e) {
            Log.w(TAG, "Unable to read the city list", e);
            return null;
        } finally {
            // Runs after parsing, whether it returned or threw, so the body is drained and the
            // connection released on every path.
            EntityUtils.consumeQuietly(entity);
        }
    }

    private WeatherModel getForecast(String where, String language, boolean update) {
        // Example: location code 123, language eng and update true give
        // /forecast?location=123&lang=eng&update=1.
        HttpEntity entity = get("/forecast?" + where + "&lang=" + encode(language)
                + (update ? "&update=1" : ""));
        if (entity == null) {
            return null;
        }
        try {
            return new AWGetForecastParser().parseForecast(entity.getContent());
        } catch (IOException e) {
            Log.w(TAG, "Unable to read the forecast", e);
            return null;
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
    }

    /**
     * Returns the body of a successful answer, null on any other answer or when the server can
     * not be reached.
     */
    private HttpEntity get(String pathAndQuery) {
        // System.getProperty reads a Java system property of this process on each call, so setting
        // weather.server changes the server for the next request; the path is appended as given.
        String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + pathAndQuery;
        try {
            HttpResponse response = mClient.execute(new HttpGet(url));
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
                return entity;
            }
            Log.w(TAG, "The weather server answered " + response.getStatusLine() + " for " + url);
            // A non-200 body is drained here, since the caller only sees null and has nothing to
            // release it with.
            EntityUtils.consumeQuietly(entity);
        } catch (IOException e) {
            Log.w(TAG, "Unable to reach the weather server, " + url, e);
        }
        return null;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}

package com.motorola.smartmode.services.weather.client;

import android.content.Context;

import com.motorola.smartmode.services.weather.provider.LocationModel;
import com.motorola.smartmode.services.weather.provider.WeatherModel;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Weather Client API. Fetches weather for a city/state, a location code or geo points, and
 * looks up locations.
 */
public abstract class WeatherClient {
    /**
     * Used for both the connect timeout and the socket read timeout, so a stalled request can
     * block its caller for up to 30 seconds per phase.
     */
    private static final int CONNECTION_TIMEOUT_MS = 30000;

    protected Context mContext;
    protected HttpClient mClient;


    /**
     * Every client is produced here, so callers depend only on the abstract API and the concrete
     * type can change in one place.
     */
    public static class Factory {
        public static WeatherClient produce(Context context) {
            return new AWClient(context);
        }
    }

    /**
     * Each instance owns its own HTTP client; call shutdown() when done so its connections are
     * released.
     */
    protected WeatherClient(Context context) {
        mContext = context;

        // The same params object carries both timeouts; anything else set on it applies to every
        // request this client makes.
        final HttpParams connectionParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(connectionParams, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(connectionParams, CONNECTION_TIMEOUT_MS);
        mClient = new DefaultHttpClient(connectionParams);
    }

    /**
     * Shutdown Weather client.
     */
    public void shutdown() {
        // Shutting down the connection manager is final: later requests on this client cannot
        // reuse it.
        if(mClient != null)
            mClient.getConnectionManager().shutdown();
    }

    /**
     * Get weather based on location code.
     *
     * @return WeatherModel if succeed. Null object if the weather can not be obtained from the
     *         web.
     */
    public abstract WeatherModel getWeather(Context context, String locationCode);

    /**
     * Get weather based on the location code, in the given ISO 639-2 language.
     *
     * @return - WeatherModel if succeded. Null object if the weather can not be obtained from the
     *         web.
     */
    public abstract WeatherModel getWeather(Context context, String locationCode, String language);

    /**
     * Get weather based on the geo lat and lon.
     *
     * @return - WeatherModel if succeded. Null object if the weather can not be obtained from the
     *         web.
     */
    public abstract WeatherModel getWeather(Context context, double latitude, double longitude);

    /**
     * Get weather based on the geo lat and lon, in the given ISO 639-2 language.
     *
     * @return - WeatherModel if succeded. Null object if the weather can not be obtained from the
     *         web.
     */
    public abstract WeatherModel getWeather(Context context, double latitude, double longitude,
            String language);

    /**
     * Get the current conditions and today's forecast, without its segments, for the location
     * code or the geo lat and lon. Null if it can not be obtained from the web.
     */
    public abstract WeatherModel getWeatherUpdate(Context context, String locationCode);

    public abstract WeatherModel getWeatherUpdate(Context context, double latitude, double longitude);

    /**
     * Get location models matching the given query, named in the given ISO 639-2 language. It is
     * possible to get more than one.
     */
    public abstract List<LocationModel> getLocations(String query, String language);

    /**
     * Get location models matching the given query. It is possible to get more than one.
     */
    public abstract List<LocationModel> getLocations(String query);
}

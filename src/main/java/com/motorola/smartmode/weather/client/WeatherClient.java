/*
 * Adapts the weather service client for the weather app. The Factory wraps what the service
 * client's factory produces, and each call is forwarded to that client. Results come back as the
 * service package's models and are rebuilt as this package's models by turning each into its JSON
 * text and parsing that again. A null answer, which marks a failure, stays null instead of
 * becoming an empty model or list.
 */
package com.motorola.smartmode.weather.client;

import android.content.Context;

import com.motorola.smartmode.weather.provider.LocationModel;
import com.motorola.smartmode.weather.provider.WeatherModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The weather client as the weather app uses it: the client of services.weather.client, its
 * models handed on as this package's models, which share their JSON keys.
 */
public class WeatherClient {
    private final com.motorola.smartmode.services.weather.client.WeatherClient mClient;

    public static class Factory {
        public static WeatherClient produce(Context context) {
            return new WeatherClient(
                    com.motorola.smartmode.services.weather.client.WeatherClient.Factory.produce(context));
        }
    }

    private WeatherClient(com.motorola.smartmode.services.weather.client.WeatherClient client) {
        mClient = client;
    }

    public void shutdown() {
        mClient.shutdown();
    }

    public WeatherModel getWeather(Context context, String locationCode) {
        return toWeatherModel(mClient.getWeather(context, locationCode));
    }

    public WeatherModel getWeather(Context context, double latitude, double longitude) {
        return toWeatherModel(mClient.getWeather(context, latitude, longitude));
    }

    public WeatherModel getWeatherUpdate(Context context, String locationCode) {
        return toWeatherModel(mClient.getWeatherUpdate(context, locationCode));
    }

    public WeatherModel getWeatherUpdate(Context context, double latitude, double longitude) {
        return toWeatherModel(mClient.getWeatherUpdate(context, latitude, longitude));
    }

    public List<LocationModel> getLocations(String query) {
        return toLocationModels(mClient.getLocations(query));
    }

    /**
     * lang and country are those of a Locale; the server takes the ISO 639-2 language.
     */
    public List<LocationModel> getLocations(String query, String lang, String country) {
        // Only the language part of the Locale reaches the server: lang en with any country gives
        // eng, so country changes nothing in the request.
        return toLocationModels(mClient.getLocations(query, new Locale(lang, country).getISO3Language()));
    }

    private static WeatherModel toWeatherModel(
            com.motorola.smartmode.services.weather.provider.WeatherModel model) {
        // obj() holds the model's JSON; its text feeds this package's constructor, which reads the
        // same keys.
        return model == null ? null : new WeatherModel(model.obj().toString());
    }

    private static List<LocationModel> toLocationModels(
            List<com.motorola.smartmode.services.weather.provider.LocationModel> models) {
        if (models == null) {
            return null;
        }
        // A new list is built on each call, keeping the order of the service's list.
        List<LocationModel> locations = new ArrayList<LocationModel>();
        for (com.motorola.smartmode.services.weather.provider.LocationModel model : models) {
            locations.add(new LocationModel(model.obj().toString()));
        }
        return locations;
    }
}

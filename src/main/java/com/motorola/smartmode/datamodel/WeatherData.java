/*
 * Plain holder pairing a weather model with its city name and unit string.
 */
package com.motorola.smartmode.datamodel;

import com.motorola.smartmode.services.weather.provider.WeatherModel;

public class WeatherData {

    public WeatherModel mWeatherModel;
    public String mCity;
    public String mUnit;
}

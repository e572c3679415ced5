/*
 * Host stand-in for the weather server that the app's weather client
 * (services.weather.client.AWClient) asks for city searches and forecasts. An HTTP server on
 * loopback answering in the XML that AWFindCityParser and AWGetForecastParser read, computed from
 * the request, the clock and the cities and weeks of weather in weather/cities.txt
 * (stubs/host/resources). install() starts it once and points the client at it through the
 * client's "weather.server" system property.
 *
 *   GET /findcity?location=<start of a city name>&lang=<ISO 639-2>
 *   GET /forecast?location=<location code>|lat=<lat>&lon=<lon> [&lang=<ISO 639-2>] [&update=1]
 *       update=1: current conditions and today without its hourly segments
 */
package com.motorola.smartmode.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WeatherServer {
    private static final String PROPERTY = "weather.server";
    /** Hourly segments in a forecast, from the next full hour on. */
    private static final int SEGMENTS = 6;
    /** Days in a forecast, today first. */
    private static final int DAYS = 5;

    private static String sAddress;

    private final List<City> mCities = new ArrayList<City>();
    private final Map<Integer, String[]> mIcons = new HashMap<Integer, String[]>();
    private String mAddress;

    private static final class City {
        String code;
        double latitude;
        double longitude;
        int utcOffset;
        String state;
        Map<String, String> names = new LinkedHashMap<String, String>();
        int[][] week = new int[7][];

        String name(String lang) {
            String name = names.get(lang);
            return name != null ? name : names.get("eng");
        }
    }

    private WeatherServer() {
    }

    public static synchronized void install() {
        if (sAddress == null) {
            try {
                sAddress = new WeatherServer().start();
            } catch (IOException e) {
                throw new IllegalStateException("weather server stand-in", e);
            }
        }
        System.setProperty(PROPERTY, sAddress);
    }

    private String start() throws IOException {
        load();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/findcity", exchange -> answer(exchange, true));
        server.createContext("/forecast", exchange -> answer(exchange, false));
        server.start();
        mAddress = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
        return mAddress;
    }

    private void load() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("/weather/cities.txt"),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\\|");
                if (f[0].equals("city")) {
                    City city = new City();
                    city.code = f[1];
                    city.latitude = Double.parseDouble(f[2]);
                    city.longitude = Double.parseDouble(f[3]);
                    city.utcOffset = Integer.parseInt(f[4]);
                    city.state = f[5];
                    for (String name : f[6].split(",")) {
                        city.names.put(name.substring(0, name.indexOf('=')),
                                name.substring(name.indexOf('=') + 1));
                    }
                    String[] days = f[7].split(" ");
                    for (int i = 0; i < 7; i++) {
                        String[] d = days[i].split("/");
                        city.week[i] = new int[] {
                                Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])
                        };
                    }
                    mCities.add(city);
                } else if (f[0].equals("icon")) {
                    mIcons.put(Integer.parseInt(f[1]), new String[] { f[2], f[3], f[4] });
                }
            }
        }
    }

    private void answer(HttpExchange exchange, boolean findCity) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String lang = query.containsKey("lang") ? query.get("lang") : "eng";
        String body;
        if (findCity) {
            body = findCity(query.get("location"), lang);
        } else {
            City city = null;
            if (query.containsKey("location")) {
                for (City c : mCities) {
                    if (c.code.equals(query.get("location"))) {
                        city = c;
                    }
                }
            } else if (query.containsKey("lat") && query.containsKey("lon")) {
                city = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            }
            body = city == null ? null : forecast(city, lang, "1".equals(query.get("update")));
        }
        byte[] bytes = (body == null ? "no such location" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** The cities whose name in the language starts with the query, ignoring case. */
    private String findCity(String location, String lang) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<citylist>\n");
        String start = location == null ? "" : location.trim().toLowerCase(Locale.ROOT);
        for (City city : mCities) {
            if (!start.isEmpty() && city.name(lang).toLowerCase(Locale.ROOT).startsWith(start)) {
                xml.append("  <location city=\"").append(escape(city.name(lang)))
                        .append("\" state=\"").append(escape(city.state))
                        .append("\" location=\"").append(escape(city.code)).append("\"/>\n");
            }
        }
        return xml.append("</citylist>\n").toString();
    }

    private City nearest(double latitude, double longitude) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City city : mCities) {
            double dLat = city.latitude - latitude;
            double dLon = (city.longitude - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                best = city;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * The city's local time picks the weekday of its week and the hour: the temperature follows
     * the day's low at 3:00 and its high at 15:00, daylight lasts from 6:00 to 20:00.
     */
    private String forecast(City city, String lang, boolean update) {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.ofHours(city.utcOffset));
        int weekday = now.getDayOfWeek().getValue() % 7; // Sunday 0
        int[] today = city.week[weekday];
        int hour = now.getHour();
        boolean daylight = isDaylight(hour);
        int temperature = temperature(today, hour);
        int icon = icon(today[0], daylight);
        int realfeel = temperature < 10 ? temperature - 2 : temperature > 25 ? temperature + 2 : temperature;
        String url = mAddress + "/forecast?location=" + city.code;

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weather>\n");
        xml.append("  <local><city>").append(escape(city.name(lang))).append("</city><state>")
                .append(escape(city.state)).append("</state><time>")
                .append(String.format(Locale.ROOT, "%02d:%02d", hour, now.getMinute()))
                .append("</time></local>\n");
        xml.append("  <currentconditions daylight=\"").append(daylight).append("\">")
                .append("<temperature>").append(temperature).append("</temperature>")
                .append("<realfeel>").append(realfeel).append("</realfeel>")
                .append("<weathertext>").append(escape(mIcons.get(today[0])[daylight ? 1 : 2]))
                .append("</weathertext><weathericon>").append(icon).append("</weathericon>")
                .append("</currentconditions>\n");
        xml.append("  <forecast>\n    <url>").append(escape(url + "&week=1")).append("</url>\n");
        for (int d = 0; d < (update ? 1 : DAYS); d++) {
            int[] day = city.week[(weekday + d) % 7];
            xml.append("    <day number=\"").append(d + 1).append("\" dayofweek=\"")
                    .append((weekday + d) % 7 + 1).append("\">\n");
            xml.append("      <url>").append(escape(url)).append("</url>\n");
            xml.append("      <daytime><weathericon>").append(day[0])
                    .append("</weathericon><hightemperature>").append(day[1])
                    .append("</hightemperature><lowtemperature>").append(day[2])
                    .append("</lowtemperature></daytime>\n");
            for (int s = 1; d == 0 && !update && s <= SEGMENTS; s++) {
                int h = (hour + s) % 24;
                xml.append("      <segment name=\"").append(String.format(Locale.ROOT, "%02d", h))
                        .append("\" daylight=\"").append(isDaylight(h)).append("\"><temperature>")
                        .append(temperature(today, h)).append("</temperature><weathericon>")
                        .append(icon(today[0], isDaylight(h))).append("</weathericon></segment>\n");
            }
            xml.append("    </day>\n");
        }
        return xml.append("  </forecast>\n</weather>\n").toString();
    }

    private static boolean isDaylight(int hour) {
        return hour >= 6 && hour < 20;
    }

    private static int temperature(int[] day, int hour) {
        double rise = (1 - Math.cos(2 * Math.PI * (hour - 3) / 24.0)) / 2;
        return (int) Math.round(day[2] + (day[1] - day[2]) * rise);
    }

    private int icon(int dayIcon, boolean daylight) {
        return daylight ? dayIcon : Integer.parseInt(mIcons.get(dayIcon)[0]);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}

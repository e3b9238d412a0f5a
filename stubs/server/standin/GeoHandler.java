/*
 * Stand-in for the routing server (GET /api/v1/geo/find_route) and for the Google web services
 * the app calls (place autocomplete, place details, geocoding, directions). Not part of the app.
 *
 * Every answer is computed from the request: a route runs through the given points along an
 * L-shaped path (first along the meridian, then along the parallel of the next point), with turns
 * found from the bearings; places come from the small list below (a dozen St Petersburg and Moscow
 * addresses), matched by text or by distance.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoHandler implements HttpHandler {

    private static final double EARTH_RADIUS_M = 6371000d;
    /** spacing of the route geometry points, metres */
    private static final double POINT_STEP_M = 25;
    /** assumed driving speed, m/s (40 km/h) */
    private static final double SPEED_MS = 40 / 3.6;
    /** reverse geocoding finds places up to this far away, metres */
    private static final double GEOCODE_RADIUS_M = 100000;
    private static final int MAX_PREDICTIONS = 5;

    static final class Place {
        final String street;
        final String number;
        final String city;
        final String country;
        final double lat;
        final double lon;

        Place(String street, String number, String city, String country, double lat, double lon) {
            this.street = street;
            this.number = number;
            this.city = city;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
        }

        String description() {
            return street + ", " + number + ", " + city + ", " + country;
        }
    }

    static final List<Place> PLACES = new ArrayList<>();

    static {
        String spb = "Saint Petersburg";
        String msk = "Moscow";
        String ru = "Russia";
        PLACES.add(new Place("Nevsky Prospekt", "28", spb, ru, 59.935700, 30.325900));
        PLACES.add(new Place("Dvortsovaya Ploshchad", "2", spb, ru, 59.939800, 30.314600));
        PLACES.add(new Place("Ligovsky Prospekt", "30", spb, ru, 59.926800, 30.360700));
        PLACES.add(new Place("Moskovsky Prospekt", "220", spb, ru, 59.851700, 30.321800));
        PLACES.add(new Place("Kamennoostrovsky Prospekt", "42", spb, ru, 59.967300, 30.311300));
        PLACES.add(new Place("Pulkovskoye Shosse", "41", spb, ru, 59.800300, 30.262500));
        PLACES.add(new Place("Tverskaya Ulitsa", "13", msk, ru, 55.761900, 37.609600));
        PLACES.add(new Place("Krasnaya Ploshchad", "3", msk, ru, 55.754700, 37.621500));
        PLACES.add(new Place("Ulitsa Arbat", "10", msk, ru, 55.751300, 37.598200));
        PLACES.add(new Place("Leningradsky Prospekt", "37", msk, ru, 55.792600, 37.544200));
        PLACES.add(new Place("Kutuzovsky Prospekt", "2", msk, ru, 55.750400, 37.565400));
        PLACES.add(new Place("Prospekt Mira", "119", msk, ru, 55.826200, 37.637700));
    }

    private static final java.util.concurrent.atomic.AtomicInteger failRoutes = new java.util.concurrent.atomic.AtomicInteger();

    /** The next {@code n} route requests find no route (OSRM status 207), as a routing server may. */
    public static void failRoutes(int n) {
        failRoutes.set(n);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String body;
            if (path.endsWith("/api/v1/geo/find_route")) {
                body = findRoute(params.get("points"));
            } else if (path.endsWith("/maps/api/place/autocomplete/json")) {
                body = autocomplete(params);
            } else if (path.endsWith("/maps/api/place/details/json")) {
                body = details(params.get("reference"));
            } else if (path.endsWith("/maps/api/geocode/json")) {
                body = geocode(params.get("latlng"));
            } else if (path.endsWith("/maps/api/directions/json")) {
                body = directions(params);
            } else {
                send(exchange, 404, "{\"status\":\"NOT_FOUND\"}");
                return;
            }
            send(exchange, 200, body);
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"status\":\"UNKNOWN_ERROR\",\"error_message\":" + str(String.valueOf(e)) + "}");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Splits the raw query and decodes each value; a value sent as raw (unencoded) JSON survives
     * the decoding unchanged.
     */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // left as sent
            }
            params.put(key, value);
        }
        return params;
    }

    // ---------------------------------------------------------------- geometry

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** initial bearing, degrees clockwise from north, 0..360 */
    static double bearing(double[] from, double[] to) {
        double phi1 = Math.toRadians(from[0]);
        double phi2 = Math.toRadians(to[0]);
        double dLon = Math.toRadians(to[1] - from[1]);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static double distance(double[] a, double[] b) {
        return distance(a[0], a[1], b[0], b[1]);
    }

    /** change of heading, -180..180, positive to the right */
    static double turnAngle(double inBearing, double outBearing) {
        double d = outBearing - inBearing;
        while (d <= -180) d += 360;
        while (d > 180) d -= 360;
        return d;
    }

    /**
     * The corners of the path from a to b: a, then the corner on a's meridian at b's latitude,
     * then b. A corner closer than a metre to either end is left out.
     */
    static List<double[]> corners(double[] a, double[] b) {
        List<double[]> corners = new ArrayList<>();
        corners.add(a);
        double[] corner = {b[0], a[1]};
        if (distance(a, corner) >= 1 && distance(corner, b) >= 1) {
            corners.add(corner);
        }
        corners.add(b);
        return corners;
    }

    /** points every POINT_STEP_M metres along the straight stretch, both ends included */
    static List<double[]> interpolate(double[] from, double[] to) {
        List<double[]> points = new ArrayList<>();
        int n = Math.max(1, (int) Math.ceil(distance(from, to) / POINT_STEP_M));
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            points.add(new double[]{round6(from[0] + (to[0] - from[0]) * t), round6(from[1] + (to[1] - from[1]) * t)});
        }
        return points;
    }

    static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    /** the nearest listed place within the geocoding radius, or null */
    static Place nearestPlace(double lat, double lon) {
        Place best = null;
        double bestDist = GEOCODE_RADIUS_M;
        for (Place p : PLACES) {
            double d = distance(lat, lon, p.lat, p.lon);
            if (d <= bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    static String streetNear(double[] point) {
        Place p = nearestPlace(point[0], point[1]);
        return p == null ? "" : p.street;
    }

    private static final Pattern POINT_OBJECT = Pattern.compile("\\{([^{}]*)\\}");
    private static final Pattern NUMBER_FIELD = Pattern.compile("\"(lat|lon|lng)\"\\s*:\\s*(-?[0-9.eE+-]+)");

    /** [{"lat":..,"lon":..},..] → points, or null when malformed */
    static List<double[]> parsePoints(String json) {
        if (json == null || !json.trim().startsWith("[")) {
            return null;
        }
        List<double[]> points = new ArrayList<>();
        Matcher obj = POINT_OBJECT.matcher(json);
        while (obj.find()) {
            Double lat = null;
            Double lon = null;
            Matcher field = NUMBER_FIELD.matcher(obj.group(1));
            while (field.find()) {
                double v;
                try {
                    v = Double.parseDouble(field.group(2));
                } catch (NumberFormatException e) {
                    return null;
                }
                if ("lat".equals(field.group(1))) {
                    lat = v;
                } else {
                    lon = v;
                }
            }
            if (lat == null || lon == null || !isValid(lat, lon)) {
                return null;
            }
            points.add(new double[]{lat, lon});
        }
        return points;
    }

    static boolean isValid(double lat, double lon) {
        return !Double.isNaN(lat) && !Double.isNaN(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }

    /** "lat,lng" → point, or null */
    static double[] parseLatLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            return isValid(lat, lon) ? new double[]{lat, lon} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- routing server

    /**
     * OSRM-v4-shaped route through the points. Fewer than two valid points give status 400.
     */
    static String findRoute(String pointsJson) {
        if (failRoutes.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            return "{\"status\":207,\"status_message\":\"Cannot find route between points\"}";
        }
        List<double[]> points = parsePoints(pointsJson);
        if (points == null || points.size() < 2) {
            return "{\"status\":400,\"status_message\":\"Query string malformed: need at least two points\"}";
        }

        List<double[]> geometry = new ArrayList<>();
        List<double[]> corners = new ArrayList<>();
        List<Integer> viaIndices = new ArrayList<>();
        viaIndices.add(0);
        geometry.add(points.get(0));
        corners.add(points.get(0));
        List<Integer> cornerIndices = new ArrayList<>();
        cornerIndices.add(0);
        for (int i = 0; i + 1 < points.size(); i++) {
            List<double[]> legCorners = corners(points.get(i), points.get(i + 1));
            for (int c = 0; c + 1 < legCorners.size(); c++) {
                List<double[]> stretch = interpolate(legCorners.get(c), legCorners.get(c + 1));
                geometry.addAll(stretch.subList(1, stretch.size()));
                corners.add(legCorners.get(c + 1));
                cornerIndices.add(geometry.size() - 1);
            }
            viaIndices.add(geometry.size() - 1);
        }

        double total = 0;
        for (int i = 0; i + 1 < geometry.size(); i++) {
            total += distance(geometry.get(i), geometry.get(i + 1));
        }

        // one instruction per straight stretch: [code, street, length, position, time, length text, direction, azimuth]
        StringBuilder instructions = new StringBuilder("[");
        for (int c = 0; c + 1 < corners.size(); c++) {
            double[] from = corners.get(c);
            double[] to = corners.get(c + 1);
            double az = bearing(from, to);
            String code;
            if (c == 0) {
                code = "10";
            } else if (distance(from, to) < 1) {
                code = "1";
            } else {
                code = osrmTurnCode(turnAngle(bearing(corners.get(c - 1), from), az));
            }
            if (viaIndices.contains(cornerIndices.get(c)) && c > 0) {
                code = "9";
            }
            int length = (int) Math.round(distance(from, to));
            if (instructions.length() > 1) instructions.append(',');
            instructions.append('[').append(str(code)).append(',').append(str(streetNear(to))).append(',')
                    .append(length).append(',').append(cornerIndices.get(c)).append(',')
                    .append(Math.round(length / SPEED_MS)).append(',').append(str(length + "m")).append(',')
                    .append(str(compass(az))).append(',').append(Math.round(az)).append(']');
        }
        if (instructions.length() > 1) instructions.append(',');
        instructions.append("[\"15\",\"\",0,").append(geometry.size() - 1).append(",0,\"0m\",\"N\",0]]");

        StringBuilder sb = new StringBuilder();
        sb.append("{\"status\":0,\"status_message\":\"Found route between points\"");
        sb.append(",\"route_geometry\":").append(pointsArray(geometry));
        sb.append(",\"route_instructions\":").append(instructions);
        sb.append(",\"route_summary\":{\"total_distance\":").append(Math.round(total))
                .append(",\"total_time\":").append(Math.round(total / SPEED_MS))
                .append(",\"start_point\":").append(str(streetNear(points.get(0))))
                .append(",\"end_point\":").append(str(streetNear(points.get(points.size() - 1)))).append('}');
        sb.append(",\"found_alternative\":false");
        sb.append(",\"route_name\":[").append(str(streetNear(points.get(0)))).append(',')
                .append(str(streetNear(points.get(points.size() - 1)))).append(']');
        sb.append(",\"via_indices\":").append(viaIndices);
        sb.append(",\"via_points\":").append(pointsArray(points));
        sb.append('}');
        return sb.toString();
    }

    static String osrmTurnCode(double angle) {
        double abs = Math.abs(angle);
        boolean right = angle > 0;
        if (abs < 30) return "1";
        if (abs < 60) return right ? "2" : "8";
        if (abs < 120) return right ? "3" : "7";
        if (abs < 160) return right ? "4" : "6";
        return "5";
    }

    static String googleManeuver(double angle) {
        double abs = Math.abs(angle);
        boolean right = angle > 0;
        if (abs < 30) return null;
        if (abs < 60) return right ? "turn-slight-right" : "turn-slight-left";
        if (abs < 120) return right ? "turn-right" : "turn-left";
        if (abs < 160) return right ? "turn-sharp-right" : "turn-sharp-left";
        return right ? "uturn-right" : "uturn-left";
    }

    static String compass(double az) {
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        return names[(int) Math.round(az / 45) % 8];
    }

    static String pointsArray(List<double[]> points) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('[').append(num(points.get(i)[0])).append(',').append(num(points.get(i)[1])).append(']');
        }
        return sb.append(']').toString();
    }

    // ---------------------------------------------------------------- Google web services

    /**
     * Places whose address contains the input (case-insensitive), those starting with it first,
     * then the nearest to the given location.
     */
    static String autocomplete(Map<String, String> params) {
        String input = params.get("input");
        if (input == null || input.trim().isEmpty()) {
            return "{\"predictions\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        final String query = input.trim().toLowerCase(Locale.ROOT);
        final double[] near = parseLatLng(params.get("location"));
        List<Place> matches = new ArrayList<>();
        for (Place p : PLACES) {
            if (p.description().toLowerCase(Locale.ROOT).contains(query)) {
                matches.add(p);
            }
        }
        matches.sort(Comparator
                .comparing((Place p) -> !p.description().toLowerCase(Locale.ROOT).startsWith(query))
                .thenComparingDouble(p -> near == null ? 0 : distance(near[0], near[1], p.lat, p.lon)));
        if (matches.size() > MAX_PREDICTIONS) {
            matches = matches.subList(0, MAX_PREDICTIONS);
        }

        StringBuilder sb = new StringBuilder("{\"predictions\":[");
        for (int i = 0; i < matches.size(); i++) {
            Place p = matches.get(i);
            int index = PLACES.indexOf(p);
            String description = p.description();
            if (i > 0) sb.append(',');
            sb.append("{\"description\":").append(str(description));
            sb.append(",\"id\":").append(str("standin-place-" + index));
            sb.append(",\"place_id\":").append(str("standin-place-" + index));
            sb.append(",\"reference\":").append(str("standin-ref-" + index));
            sb.append(",\"types\":[\"street_address\",\"geocode\"]");
            sb.append(",\"terms\":[");
            int offset = 0;
            String[] terms = description.split(", ");
            for (int t = 0; t < terms.length; t++) {
                if (t > 0) sb.append(',');
                sb.append("{\"offset\":").append(offset).append(",\"value\":").append(str(terms[t])).append('}');
                offset += terms[t].length() + 2;
            }
            sb.append("],\"matched_substrings\":[{\"length\":").append(query.length())
                    .append(",\"offset\":").append(description.toLowerCase(Locale.ROOT).indexOf(query)).append("}]}");
        }
        sb.append("],\"status\":").append(str(matches.isEmpty() ? "ZERO_RESULTS" : "OK")).append('}');
        return sb.toString();
    }

    static String details(String reference) {
        if (reference == null || reference.isEmpty()) {
            return "{\"status\":\"INVALID_REQUEST\"}";
        }
        Place place = null;
        if (reference.startsWith("standin-ref-")) {
            try {
                int index = Integer.parseInt(reference.substring("standin-ref-".length()));
                if (index >= 0 && index < PLACES.size()) {
                    place = PLACES.get(index);
                }
            } catch (NumberFormatException e) {
                // not one of ours
            }
        }
        if (place == null) {
            return "{\"status\":\"NOT_FOUND\"}";
        }
        return "{\"result\":" + placeJson(place) + ",\"status\":\"OK\"}";
    }

    /** reverse geocoding: the nearest listed place within the radius */
    static String geocode(String latlng) {
        double[] point = parseLatLng(latlng);
        if (point == null) {
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        Place place = nearestPlace(point[0], point[1]);
        if (place == null) {
            return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
        }
        return "{\"results\":[" + placeJson(place) + "],\"status\":\"OK\"}";
    }

    static String placeJson(Place p) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"formatted_address\":").append(str(p.description()));
        sb.append(",\"name\":").append(str(p.street + ", " + p.number));
        sb.append(",\"address_components\":[");
        sb.append(component(p.number, "street_number")).append(',');
        sb.append(component(p.street, "route")).append(',');
        sb.append(component(p.city, "locality", "political")).append(',');
        sb.append(component(p.country, "country", "political"));
        sb.append("],\"geometry\":{\"location\":").append(latLng(p.lat, p.lon));
        sb.append(",\"location_type\":\"ROOFTOP\",\"viewport\":{\"northeast\":")
                .append(latLng(p.lat + 0.00135, p.lon + 0.00135)).append(",\"southwest\":")
                .append(latLng(p.lat - 0.00135, p.lon - 0.00135)).append("}}");
        sb.append(",\"types\":[\"street_address\"]}");
        return sb.toString();
    }

    static String component(String name, String... types) {
        StringBuilder sb = new StringBuilder("{\"long_name\":").append(str(name)).append(",\"short_name\":")
                .append(str(name)).append(",\"types\":[");
        for (int i = 0; i < types.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(str(types[i]));
        }
        return sb.append("]}").toString();
    }

    static String latLng(double lat, double lon) {
        return "{\"lat\":" + num(round6(lat)) + ",\"lng\":" + num(round6(lon)) + "}";
    }

    static String textValue(String text, long value) {
        return "{\"text\":" + str(text) + ",\"value\":" + value + "}";
    }

    static String distanceText(double m) {
        return m < 1000 ? Math.round(m) + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000);
    }

    static String durationText(double s) {
        return Math.max(1, Math.round(s / 60)) + " mins";
    }

    static String addressOf(double[] point) {
        Place p = nearestPlace(point[0], point[1]);
        return p != null ? p.description() : num(point[0]) + "," + num(point[1]);
    }

    /**
     * Directions along the same paths as the routing server: one leg per pair of points, one step
     * per straight stretch, each step after the first with the maneuver that starts it.
     */
    static String directions(Map<String, String> params) {
        double[] origin = parseLatLng(params.get("origin"));
        double[] destination = parseLatLng(params.get("destination"));
        if (origin == null || destination == null) {
            return "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        List<double[]> points = new ArrayList<>();
        points.add(origin);
        String waypoints = params.get("waypoints");
        if (waypoints != null && !waypoints.isEmpty()) {
            for (String w : waypoints.split("\\|")) {
                double[] p = parseLatLng(w);
                if (p == null) {
                    return "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}";
                }
                points.add(p);
            }
        }
        points.add(destination);

        List<double[]> overview = new ArrayList<>();
        overview.add(origin);
        double minLat = origin[0], maxLat = origin[0], minLon = origin[1], maxLon = origin[1];
        StringBuilder legs = new StringBuilder("[");
        double[] previousCorner = null;
        for (int i = 0; i + 1 < points.size(); i++) {
            List<double[]> corners = corners(points.get(i), points.get(i + 1));
            StringBuilder steps = new StringBuilder("[");
            double legDistance = 0;
            for (int c = 0; c + 1 < corners.size(); c++) {
                double[] from = corners.get(c);
                double[] to = corners.get(c + 1);
                List<double[]> stretch = interpolate(from, to);
                overview.addAll(stretch.subList(1, stretch.size()));
                for (double[] p : stretch) {
                    minLat = Math.min(minLat, p[0]);
                    maxLat = Math.max(maxLat, p[0]);
                    minLon = Math.min(minLon, p[1]);
                    maxLon = Math.max(maxLon, p[1]);
                }
                double d = distance(from, to);
                legDistance += d;
                String maneuver = previousCorner == null ? null
                        : googleManeuver(turnAngle(bearing(previousCorner, from), bearing(from, to)));
                previousCorner = from;
                if (steps.length() > 1) steps.append(',');
                steps.append("{\"distance\":").append(textValue(distanceText(d), Math.round(d)));
                steps.append(",\"duration\":").append(textValue(durationText(d / SPEED_MS), Math.round(d / SPEED_MS)));
                steps.append(",\"start_location\":").append(latLng(from[0], from[1]));
                steps.append(",\"end_location\":").append(latLng(to[0], to[1]));
                steps.append(",\"html_instructions\":").append(str("Head <b>" + compass(bearing(from, to)) + "</b>"));
                if (maneuver != null) {
                    steps.append(",\"maneuver\":").append(str(maneuver));
                }
                steps.append(",\"polyline\":{\"points\":").append(str(encodePolyline(stretch))).append("}}");
            }
            steps.append(']');
            if (legs.length() > 1) legs.append(',');
            legs.append("{\"distance\":").append(textValue(distanceText(legDistance), Math.round(legDistance)));
            legs.append(",\"duration\":").append(textValue(durationText(legDistance / SPEED_MS), Math.round(legDistance / SPEED_MS)));
            legs.append(",\"start_address\":").append(str(addressOf(points.get(i))));
            legs.append(",\"end_address\":").append(str(addressOf(points.get(i + 1))));
            legs.append(",\"start_location\":").append(latLng(points.get(i)[0], points.get(i)[1]));
            legs.append(",\"end_location\":").append(latLng(points.get(i + 1)[0], points.get(i + 1)[1]));
            legs.append(",\"steps\":").append(steps).append('}');
        }
        legs.append(']');

        return "{\"routes\":[{\"bounds\":{\"northeast\":" + latLng(maxLat, maxLon) + ",\"southwest\":" + latLng(minLat, minLon) + "}"
                + ",\"copyrights\":\"stand-in\",\"summary\":" + str(streetNear(origin))
                + ",\"legs\":" + legs
                + ",\"overview_polyline\":{\"points\":" + str(encodePolyline(overview)) + "}}],\"status\":\"OK\"}";
    }

    /** Google's encoded polyline, precision 1e5 */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0;
        long prevLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lon = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - prevLat);
            encodeValue(sb, lon - prevLon);
            prevLat = lat;
            prevLon = lon;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : (v << 1);
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---------------------------------------------------------------- JSON text

    static String num(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return String.valueOf((long) v) + ".0";
        }
        return String.valueOf(v);
    }

    static String str(String s) {
        return CloudHandler.Json.write(s);
    }
}

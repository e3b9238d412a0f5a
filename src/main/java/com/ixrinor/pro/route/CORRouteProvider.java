/*
 * Computes a route between two points by calling a routing web service and turning its JSON reply
 * into a CORRouteCalculationResult. calculateRouteImpl is the entry point: it needs both start and
 * end, calls findOSMRoute, and when that throws an IOException it reports the exception to
 * Statistics and returns a result built with null. findOSMRoute decodes the reply's coordinate
 * lists into locations and reverse-geocodes the last one as the destination name. findGOOGLERoute
 * builds a Google Directions request with optional waypoints and, depending on a debug preference,
 * collects per-step polylines and turn directions. The constructor builds one shared ObjectMapper
 * that accepts unknown JSON fields.
 */
package com.ixrinor.pro.route;

import android.location.Location;

import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Constants;
import com.ixrinor.pro.preferences.DebugPreferences;
import com.ixrinor.pro.route.geocoder.GeocoderFactory;
import com.ixrinor.pro.route.model.GoogleResponse;
import com.ixrinor.pro.route.model.Leg;
import com.ixrinor.pro.route.model.Point;
import com.ixrinor.pro.route.model.Polyline;
import com.ixrinor.pro.route.model.Route;
import com.ixrinor.pro.route.model.Step;
import com.ixrinor.pro.route.model.osm.OSMRoute;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.osmand.PlatformUtil;
import net.osmand.data.LatLon;
import net.osmand.router.TurnType;
import net.osmand.util.MapUtils;

import org.apache.commons.logging.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CORRouteProvider {
	private final static Log log = PlatformUtil.getLog(CORRouteProvider.class);


	/**
	 * Set up once in the constructor to ignore JSON properties that have no matching field, so
	 * extra fields in a reply do not fail parsing; findOSMRoute reads with it.
	 */
	private ObjectMapper mObjectMapper;

	public CORRouteProvider() {
		mObjectMapper = new ObjectMapper();
		mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Catches only IOException; runtime exceptions from parsing, decoding or geocoding reach the
	 * caller. Missing endpoints skip the request and fall through to the null-message result.
	 */
	public CORRouteCalculationResult calculateRouteImpl(CORRouteCalculationParams params) {
		CORRouteCalculationResult res;

		if (params.start != null && params.end != null) {
			try {
				res = findOSMRoute(params);
				return res;
			} catch (IOException e) {
				Statistics.trackBug(e);
			}
		}

		return new CORRouteCalculationResult(null);
	}

	/**
	 * A missing context gives the empty string instead of a resource lookup, so error results can
	 * still be built.
	 */
	protected String getString(CORClientContext ctx, int resId) {
		if (ctx == null)
			return "";

		return ctx.getString(resId);
	}

	/**
	 * Carries the localized empty-route message. findOSMRoute returns it when the parsed reply,
	 * its geometry or the decoded location list is missing or empty.
	 */
	@NotNull
	private CORRouteCalculationResult getErrorResult(CORRouteCalculationParams params) {
		CORRouteCalculationResult res;
		String err = getString(params.ctx, R.string.empty_route_calculated);
		res = new CORRouteCalculationResult(err);
		return res;
	}


	/**
	 * Both endpoints are sent as "lat,lon". Only the first returned route is used, and an empty
	 * route list returns the empty-route message. params.ctx must be non-null, because its main
	 * context is read for the debug preference.
	 */
	protected CORRouteCalculationResult findGOOGLERoute(CORRouteCalculationParams params) throws IOException {
		StringBuilder builder = new StringBuilder();
		builder.append(Constants.getGoogleUrl() + "/maps/api/directions/json?sensor=true&units=metric");
		builder.append("&origin=");
		builder.append(params.start.getLatitude());
		builder.append(",");
		builder.append(params.start.getLongitude());
		builder.append("&destination=");
		builder.append(params.end.getLatitude());
		builder.append(",");
		builder.append(params.end.getLongitude());
		String waypoints = getWaypointsStringParam(params.intermediates);
		if (waypoints != null) {
			builder.append("&waypoints=").append(waypoints);
		}

		// logged before the API key is appended
		log.info("URL route " + builder);

		builder.append("&key=YOUR_GOOGLE_API_KEY");

		URL url = new URL(builder.toString());
		URLConnection connection = url.openConnection();
		connection.addRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		GoogleResponse res = mapper.readValue(connection.getInputStream(), GoogleResponse.class);

		List<Route> routes = res.getRoutes();
		if (routes.size() == 0)
			return new CORRouteCalculationResult(getString(params.ctx, R.string.empty_route_calculated));

		Route route = routes.get(0);
		List<Leg> legs = route.getLegs();

		List<Location> locations;
		ArrayList<CORRouteDirectionInfo> directions = null;

		// With the preference on, locations are every step's polyline joined together and
		// directions are built per step. Otherwise the route's single polyline is used and
		// directions stay null.
		if (DebugPreferences.isUseGoogleDirections(params.ctx.getMainContext())) {
			locations = getAllLocations(route);
			directions = getDirections(legs);
		} else {
			locations = route.getPolyline().getLocations();
		}

		String endName = null;
		Point endLoc = null;
		// Destination name and point come from the last leg; with three legs that is legs.get(2).
		// With no legs both stay null.
		if (legs != null && legs.size() > 0) {
			Leg l = legs.get(legs.size() - 1);
			endName = l.getEndAddress();
			endLoc = l.getEndLocation();
		}

		CORRouteCalculationResult result;
		result = new CORRouteCalculationResult(locations, directions, params, null, route.getBounds(), endName, endLoc);
		return result;
	}

	/**
	 * Only start and end are sent; intermediates are not part of this request. Bounds and
	 * directions in the result are null.
	 */
	protected CORRouteCalculationResult findOSMRoute(CORRouteCalculationParams params) throws IOException {
		StringBuilder builder = new StringBuilder();
		builder.append(Constants.getRoutesUrl() + "/api/v1/geo/find_route");
		builder.append("?points=");

		String points = "[" +
						"{\"lat\":" + params.start.getLatitude() + ",\"lon\":" + params.start.getLongitude() + "}," +
						"{\"lat\":" + params.end.getLatitude() + ",\"lon\":" + params.end.getLongitude() + "}" +
						"]";

		// Encoding the JSON array keeps its braces, quotes, colons and commas inside the single
		// points parameter.
		builder.append(URLEncoder.encode(points, "UTF-8"));
		URL url = new URL(builder.toString());
		URLConnection connection = url.openConnection();
		connection.addRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		InputStream responseBody = connection.getInputStream();

		OSMRoute res = mObjectMapper.readValue(responseBody, OSMRoute.class);
		if (res == null)
			return getErrorResult(params);

		List<List<Double>> geo = res.getRouteGeometry();
		if (geo == null)
			return getErrorResult(params);

		// Each inner list of numbers becomes one location. The empty check must come before the
		// last point is read below.
		List<Location> locations = Utils.decodeListOSMGeometry(geo);
		if (locations.isEmpty())
			return getErrorResult(params);

		ArrayList<CORRouteDirectionInfo> directions = null;

		Location lastLoc = locations.get(locations.size() - 1);
		// The destination name comes from reverse geocoding the final decoded point, which also
		// becomes the end Point.
		String endName = GeocoderFactory.createGeocoder(params.ctx.getMainContext()).decodeStreetName(lastLoc.getLatitude(), lastLoc.getLongitude(), true);

		CORRouteCalculationResult result;
		result = new CORRouteCalculationResult(locations, directions, params, null, null, endName, new Point(lastLoc.getLatitude(), lastLoc.getLongitude()));
		return result;
	}

	/**
	 * Joins step polylines in leg order and then step order. Legs without steps are skipped, and a
	 * null leg list gives an empty list. Every step must carry a polyline.
	 */
	private List<Location> getAllLocations(Route route) {
		List<Location> locations = new LinkedList<>();
		List<Leg> legs = route.getLegs();

		if (legs == null)
			return locations;
		for (Leg leg : legs) {
			List<Step> steps = leg.getSteps();
			if (steps == null)
				continue;
			for (Step step : steps) {
				List<Location> locs = step.getPolyline().getLocations();
				locations.addAll(locs);
			}
		}
		return locations;
	}

	private ArrayList<CORRouteDirectionInfo> getDirections(List<Leg> legs) {
		ArrayList<CORRouteDirectionInfo> directions = new ArrayList<>();
		if (legs == null)
			return directions;
		// The offset continues across legs. For example, steps with 5 and 3 points get
		// offsets 0 and 5.
		int offset = 0;
		for (Leg leg : legs) {
			List<Step> steps = leg.getSteps();
			if (steps == null)
				continue;
			for (Step step : steps) {
				CORRouteDirectionInfo info = new CORRouteDirectionInfo(15, getManeuver(step.getManeuver()));
				info.distance = getDistance(step);
				Polyline polyline = step.getPolyline();
				if (polyline != null && polyline.getLocations() != null) {
					List<Location> locs = polyline.getLocations();
					// The offset is the step's first index in the joined list that getAllLocations
					// builds. A step without a polyline keeps its default offset and does not
					// advance the count. A step's polyline must have at least one point, because
					// get(0) is read.
					info.routePointOffset = offset;
					offset += locs.size();
					info.setLastLocation(locs.get(0));
				}
				directions.add(info);
			}
		}
		return directions;
	}


	/**
	 * Returns the straight-line distance between the step's start and end, truncated to int, not
	 * the length along the path. Returns 0 when the step or either endpoint is missing.
	 */
	private int getDistance(Step step) {
		if (step == null)
			return 0;
		Point start = step.getStartLocation();
		Point end = step.getEndLocation();
		if (start != null && end != null)
			return (int) MapUtils.getDistance(start.getLat(), start.getLon(), end.getLat(), end.getLon());
		return 0;
	}

	private TurnType getManeuver(String maneuver) {
		return TurnType.fromGoogle(maneuver);
	}

	/**
	 * Points are joined as "lat,lon" separated by "|"; for example (1,2) and (3,4) give
	 * "1.0,2.0|3.0,4.0". It returns null for a null or empty list, so the caller adds no waypoints
	 * parameter.
	 */
	@Nullable
	private String getWaypointsStringParam(@Nullable List<LatLon> intermediates) {
		if (intermediates == null || intermediates.size() == 0)
			return null;

		StringBuilder result = new StringBuilder();
		for (int i = 0; i < intermediates.size(); i++) {
			LatLon ip = intermediates.get(i);
			if (i != 0)
				result.append("|");
			result.append(ip.getLatitude()).append(",").append(ip.getLongitude());
		}
		return result.toString();
	}

	/**
	 * The private constructor means only code inside CORRouteProvider can create it. getPoints
	 * returns the same list object, so callers fill it in place.
	 */
	public static class GPXRouteParams {
		List<Location> points = new ArrayList<>();

		private GPXRouteParams() {
		}

		public List<Location> getPoints() {
			return points;
		}
	}

}

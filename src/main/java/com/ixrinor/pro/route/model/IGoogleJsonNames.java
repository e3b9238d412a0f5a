/*
 * Shared JSON key names that the Jackson-mapped route models pass to @JsonProperty, so each key is
 * spelled once. Each value must match the response's key spelling exactly for Jackson to bind it.
 */
package com.ixrinor.pro.route.model;

public interface IGoogleJsonNames {
    String STATUS = "status";
    String ROUTES = "routes";
    String BOUNDS = "bounds";
    String COPYRIGHT = "copyrights";
    String LEGS = "legs";
    String DISTANCE = "distance";
    String DURATION = "duration";
    String SUMMARY = "summary";
    String OVERVIEW_POLYLINE = "overview_polyline";
    String START_ADDRESS = "start_address";
    String END_ADDRESS = "end_address";
    String START_LOCATION = "start_location";
    String END_LOCATION = "end_location";
    String STEPS = "steps";
    String POLYLINE = "polyline";
    String MANEUVER = "maneuver";
    String POINTS = "points";
    String NORTHEAST = "northeast";
    String SOUTHWEST = "southwest";
    /**
     * The longitude key is spelled lng.
     */
    String LON = "lng";
    String LAT = "lat";
    String HTML_INSTRUCTIONS = "html_instructions";
    String VALUE = "value";
    String TEXT = "text";
}

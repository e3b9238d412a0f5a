/*
 * Holds one route response read from JSON by Jackson, with each field bound to a snake_case key
 * through its annotation. The class has getters but no setters, so Jackson fills the private
 * fields directly. The four lists start empty, so a missing array key leaves an empty list. A
 * missing summary, flag, status or message stays null. The getters hand back the live lists, so a
 * change a caller makes to one alters this route.
 */
package com.ixrinor.pro.route.model.osm;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class OSMRoute {

	@JsonProperty("route_name")
	private List<String> routeName = new ArrayList<String>();
	@JsonProperty("via_indices")
	private List<Integer> viaIndices = new ArrayList<Integer>();
	@JsonProperty("found_alternative")
	private Boolean foundAlternative;
	@JsonProperty("route_summary")
	private RouteSummary routeSummary;
	@JsonProperty("via_points")
	private List<List<Double>> viaPoints = new ArrayList<List<Double>>();
	@JsonProperty("route_geometry")
	private List<List<Double>> routeGeometry = new ArrayList<List<Double>>();
	@JsonProperty("status_message")
	private String statusMessage;
	@JsonProperty("status")
	private Integer status;

	public List<String> getRouteName() {
		return routeName;
	}

	public List<Integer> getViaIndices() {
		return viaIndices;
	}

	public Boolean getFoundAlternative() {
		return foundAlternative;
	}

	public RouteSummary getRouteSummary() {
		return routeSummary;
	}

	public List<List<Double>> getViaPoints() {
		return viaPoints;
	}

	public List<List<Double>> getRouteGeometry() {
		return routeGeometry;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public Integer getStatus() {
		return status;
	}
}

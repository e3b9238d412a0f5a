package com.ixrinor.pro.route.model.osm;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RouteSummary {

	/**
	 * metres
	 */
	@JsonProperty("total_distance")
	private Integer totalDistance;
	/**
	 * seconds
	 */
	@JsonProperty("total_time")
	private Integer totalTime;
}

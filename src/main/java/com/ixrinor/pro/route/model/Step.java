/*
 * Maps one step within a leg: distance and duration as TextValue, start and end Points,
 * instruction text carrying HTML, a maneuver string and the step's own Polyline. Its JSON keys are
 * written as literals, not IGoogleJsonNames constants, so changing a constant does not update
 * them.
 */
package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Step {
    @JsonProperty("distance")
    TextValue distance;

    @JsonProperty("duration")
    TextValue duration;

    @JsonProperty("start_location")
    Point startLocation;

    @JsonProperty("end_location")
    Point endLocation;

    @JsonProperty("html_instructions")
    String htmlInstructions;

    @JsonProperty("maneuver")
    String maneuver;

    @JsonProperty("polyline")
    Polyline polyline;

    public TextValue getDistance() {
        return distance;
    }

    public TextValue getDuration() {
        return duration;
    }

    public Point getStartLocation() {
        return startLocation;
    }

    public Point getEndLocation() {
        return endLocation;
    }

    public String getHtmlInstructions() {
        return htmlInstructions;
    }

    public String getManeuver() {
        return maneuver;
    }

    public Polyline getPolyline() {
        return polyline;
    }
}

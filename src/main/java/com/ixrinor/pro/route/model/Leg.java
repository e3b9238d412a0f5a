/*
 * Maps one leg of a directions route from JSON: distance and duration as TextValue pairs, the
 * start and end addresses and Point locations, and the ordered list of Step entries. Jackson fills
 * the fields through IGoogleJsonNames keys, and they are exposed only through getters.
 */
package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Leg {
    @JsonProperty(IGoogleJsonNames.DISTANCE)
    TextValue distance;
    @JsonProperty(IGoogleJsonNames.DURATION)
    TextValue duration;
    @JsonProperty(IGoogleJsonNames.END_ADDRESS)
    String endAddress;
    @JsonProperty(IGoogleJsonNames.START_ADDRESS)
    String startAddress;
    @JsonProperty(IGoogleJsonNames.START_LOCATION)
    Point startLocation;
    @JsonProperty(IGoogleJsonNames.END_LOCATION)
    Point endLocation;
    @JsonProperty(IGoogleJsonNames.STEPS)
    List<Step> steps;

    public String getEndAddress() {
        return endAddress;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public Point getEndLocation() {
        return endLocation;
    }

    public Point getStartLocation() {
        return startLocation;
    }

    public TextValue getDistance() {
        return distance;
    }

    public TextValue getDuration() {
        return duration;
    }

    public List<Step> getSteps() {
        return steps;
    }

}

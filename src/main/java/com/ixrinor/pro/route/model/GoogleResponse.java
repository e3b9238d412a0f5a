/*
 * Top-level directions response model: Jackson fills the routes list and the status string, both
 * read only through getters.
 */
package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GoogleResponse {
    @JsonProperty(IGoogleJsonNames.ROUTES)
    List<Route> routes;

    @JsonProperty(IGoogleJsonNames.STATUS)
    String status;

    public String getStatus() {
        return status;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}

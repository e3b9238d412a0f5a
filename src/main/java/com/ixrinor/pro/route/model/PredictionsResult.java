/*
 * Maps an autocomplete response holding predictions and a status string; query is a public field
 * with no JSON annotation.
 */
package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PredictionsResult {
    @JsonProperty("predictions")
    List<Prediction> predictions;

    @JsonProperty("status")
    String status;

    public String query;

    public List<Prediction> getPredictions() {
        return predictions;
    }


    public String getStatus() {
        return status;
    }
}

/*
 * Maps a place details response: a single Result plus a Status enum that Jackson binds by constant
 * name.
 */
package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PlaceInfoResult {

    public enum Status {
        OK, UNKNOWN_ERROR, ZERO_RESULTS, OVER_QUERY_LIMIT, REQUEST_DENIED, INVALID_REQUEST, NOT_FOUND
    }

    @JsonProperty("result")
    Result mResult;

    @JsonProperty("status")
    Status mStatus;

    /**
     * Builds a value with status ZERO_RESULTS and a null Result, for callers that need a not-found
     * answer without a response.
     */
    public static PlaceInfoResult createNotFoundResult() {
        PlaceInfoResult result = new PlaceInfoResult();
        result.mStatus = Status.ZERO_RESULTS;
        return result;
    }

    public Status getStatus() {
        return mStatus;
    }

    public Result getResult() {
        return mResult;
    }
}

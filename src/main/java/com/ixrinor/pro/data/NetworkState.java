/*
 * Immutable record of a network name and a long timestamp. The timestamp is written to JSON as
 * timestampms.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NetworkState {

    private String network;
    private long timestamp;

    public NetworkState(String network, long timestamp) {
        this.network = network;
        this.timestamp = timestamp;
    }

    @JsonProperty
    public String getNetwork() {
        return network;
    }

    @JsonProperty("timestampms")
    public long getTimestamp() {
        return timestamp;
    }
}

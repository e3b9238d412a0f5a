/*
 * JSON wrapper that returns the neighbours list as read, without copying it.
 */
package com.ixrinor.pro.data.ar;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Neighbours {

    @JsonProperty("neighbours")
    private List<Neighbour> neighbours;

    public List<Neighbour> getNeighbours() {
        return neighbours;
    }
}

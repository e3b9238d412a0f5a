/*
 * Maps one matched span of a prediction as a character offset and length, both left at zero when
 * absent.
 */
package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MatchedSubstring {
    @JsonProperty("length")
    int length;

    @JsonProperty("offset")
    int offset;

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

}

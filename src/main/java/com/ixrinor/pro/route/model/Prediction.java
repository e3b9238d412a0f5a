/*
 * Maps one autocomplete prediction and splits its terms into a main label and a comma-joined
 * remainder for display; toString returns the main label.
 */
package com.ixrinor.pro.route.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Prediction {

    @JsonProperty("description")
    String description;

    @JsonProperty("id")
    String id;

    @JsonProperty("reference")
    String reference;

    @JsonProperty("types")
    List<String> types;

    @JsonProperty("terms")
    List<Term> terms;

    @JsonProperty("matched_substrings")
    List<MatchedSubstring> matchedSubstrings;

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<Term> getTerms() {
        return terms;
    }

    public List<MatchedSubstring> getMatchedSubstrings() {
        return matchedSubstrings;
    }

    /**
     * Returns the first term's value, or null when terms is null or empty.
     */
    public String getMainDescription() {
        if (terms == null || terms.size() == 0) return null;
        return terms.get(0).getValue();
    }

    /**
     * Copies terms so that removing the first one leaves the mapped list intact, then joins the
     * rest by each Term's string form. For terms A, B, C this gives "B, C"; null or empty terms
     * give an empty string.
     */
    public String getAdditionalDescription() {
        if (terms == null || terms.size() == 0) return "";
        ArrayList<Term> tmp = new ArrayList<>(terms);
        tmp.remove(0);
        return TextUtils.join(", ", tmp);
    }

    /**
     * Can return null when there are no terms.
     */
    @Override
    public String toString() {
        return getMainDescription();
    }
}

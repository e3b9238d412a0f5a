package com.ixrinor.pro.route;

import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.route.model.Prediction;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the address suggestions: either a place Prediction or a saved FavoriteTarget.
 */
public class AutoCompleteItem {

    private final Object item;

    public AutoCompleteItem(Prediction prediction) {
        item = prediction;
    }

    public AutoCompleteItem(FavoriteTarget favoriteTarget) {
        item = favoriteTarget;
    }

    public Object getItem() {
        return item;
    }

    public static class Helper {
        /**
         * Gives a new modifiable list, so callers can put extra items in front. Null gives an
         * empty list.
         */
        public static List<AutoCompleteItem> createFromPredictions(List<Prediction> predictions) {
            List<AutoCompleteItem> items = new ArrayList<>();
            if (predictions == null) {
                return items;
            }
            for (Prediction prediction : predictions) {
                items.add(new AutoCompleteItem(prediction));
            }
            return items;
        }
    }
}

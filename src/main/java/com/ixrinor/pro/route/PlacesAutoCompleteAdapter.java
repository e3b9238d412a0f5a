/*
 * Adapter for an AutoCompleteTextView whose rows come only from setResultList, each an
 * AutoCompleteItem wrapping a Prediction or a FavoriteTarget. Its filter does nothing, so text
 * typed in the view never changes the rows by itself; a caller fetches results and pushes them in.
 */
package com.ixrinor.pro.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixrinor.pro.R;
import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.route.model.Prediction;

import java.util.ArrayList;
import java.util.List;

public class PlacesAutoCompleteAdapter extends BaseAdapter implements Filterable {

    /**
     * Never reassigned, so it is never null; setResultList refills it in place.
     */
    private List<AutoCompleteItem> resultList = new ArrayList<>();
    private final LayoutInflater inflater;

    public PlacesAutoCompleteAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return resultList != null ? resultList.size() : 0;
    }

    @Override
    public AutoCompleteItem getItem(int position) {
        // A position outside 0 to size minus 1 returns null instead of throwing.
        if (position >= 0 && position <= resultList.size() - 1) {
            return resultList.get(position);
        } else {
            return null;
        }
    }

    public void setResultList(List<AutoCompleteItem> resultList) {
        // Copies the given items into the adapter's own list, so later changes to the caller's
        // list do not show until the next call.
        this.resultList.clear();
        this.resultList.addAll(resultList);
        // Makes the view redraw the dropdown with the new rows.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.place_autocomplete_item, parent, false);
        }

        AutoCompleteItem autocomleteItem = getItem(position);
        Object object = autocomleteItem.getItem();
        // A payload of any other type leaves the recycled row's previous text in place.
        if (object instanceof Prediction) {
            ((TextView) convertView.findViewById(R.id.textViewAutocompleteMain)).setText(((Prediction) object).getMainDescription());
            ((TextView) convertView.findViewById(R.id.textViewAutocompleteAdditional)).setText(((Prediction) object).getAdditionalDescription());
        }

        if (object instanceof FavoriteTarget) {
            ((TextView) convertView.findViewById(R.id.textViewAutocompleteMain)).setText(((FavoriteTarget) object).getTag());
            ((TextView) convertView.findViewById(R.id.textViewAutocompleteAdditional)).setText(((FavoriteTarget) object).getAddress());
        }
        return convertView;
    }

    // results are supplied through setResultList, so filtering does nothing
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

            }
        };
    }

}

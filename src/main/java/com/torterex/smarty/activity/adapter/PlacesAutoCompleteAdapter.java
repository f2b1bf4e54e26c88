/*
 * Supplies autocomplete suggestions by geocoding the typed text with the platform Geocoder, first
 * inside a box around the given position and then without bounds. The filter's performFiltering
 * builds the list off the UI thread. publishResults then swaps it into mResults, which getCount
 * and getItem read instead of the ArrayAdapter's own storage.
 */
package com.torterex.smarty.activity.adapter;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Suggests place names for the typed text, looked up with the platform Geocoder, first within
 * SEARCH_DEGREES of the given position.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {

    private static final String TAG = PlacesAutoCompleteAdapter.class.getSimpleName();
    private static final int MAX_RESULTS = 10;
    private static final double SEARCH_DEGREES = 1.0;

    private final Geocoder mGeocoder;
    private final double mLatitude;
    private final double mLongitude;
    /**
     * Replaced as a whole by publishResults and never edited in place, so add or clear on the
     * adapter does not change what it shows.
     */
    private List<String> mResults = new ArrayList<>();

    public PlacesAutoCompleteAdapter(Context context, int resource, double latitude, double longitude) {
        super(context, resource);
        mGeocoder = new Geocoder(context);
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public String getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves values null and count 0, so the previous list stays in
                // mResults while the view is invalidated.
                if (constraint != null) {
                    List<String> places = findPlaces(constraint.toString());
                    results.values = places;
                    results.count = places.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values != null) {
                    mResults = (List<String>) results.values;
                }
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private List<String> findPlaces(String text) {
        List<String> places = new ArrayList<>();
        try {
            // The box spans SEARCH_DEGREES each way, clamped to valid ranges. For example,
            // latitude 89.5 and longitude 10 give a lower-left corner of 88.5, 9 and an
            // upper-right corner of 90, 11.
            List<Address> addresses = mGeocoder.getFromLocationName(text, MAX_RESULTS,
                    Math.max(-90, mLatitude - SEARCH_DEGREES), Math.max(-180, mLongitude - SEARCH_DEGREES),
                    Math.min(90, mLatitude + SEARCH_DEGREES), Math.min(180, mLongitude + SEARCH_DEGREES));
            if (addresses == null || addresses.isEmpty()) {
                // Nothing near the position (media without one reads 0,0): search everywhere.
                addresses = mGeocoder.getFromLocationName(text, MAX_RESULTS);
            }
            // A null result from the unbounded lookup is treated as no matches.
            for (Address address : (addresses == null) ? new ArrayList<Address>() : addresses) {
                List<String> lines = new ArrayList<>();
                // getMaxAddressLineIndex is -1 for an address with no lines, so the loop is
                // skipped and an empty string is added.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    lines.add(address.getAddressLine(i));
                }
                places.add(TextUtils.join(", ", lines));
            }
        } catch (IOException e) {
            // Either lookup can throw, and both come before any place is added, so a failure
            // yields an empty list.
            Log.w(TAG, "place lookup failed", e);
        }
        return places;
    }
}

package com.torterex.smarty.testing;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoding service, which Robolectric lacks for name searches: the places the test
 * gave {@link #knowPlaces} are found by any part of their name, as a place search finds them.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
    private static final List<String> sPlaces = new ArrayList<>();

    /** Names the phone's place search knows, each "line 1, line 2, ...". */
    public static void knowPlaces(String... places) {
        sPlaces.clear();
        for (String place : places)
            sPlaces.add(place);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (String place : sPlaces) {
            if (found.size() < maxResults && place.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) {
                Address address = new Address(Locale.US);
                String[] lines = place.split(", ");
                for (int i = 0; i < lines.length; i++)
                    address.setAddressLine(i, lines[i]);
                found.add(address);
            }
        }
        listener.onGeocode(found);
    }

    @Resetter
    public static void reset() {
        sPlaces.clear();
    }
}

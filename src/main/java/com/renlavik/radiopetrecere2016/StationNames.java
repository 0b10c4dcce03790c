package com.renlavik.radiopetrecere2016;

import android.content.Context;

import java.util.Arrays;

/**
 * The stations by number: the launcher's list of station titles (R.array.station_titles).
 */
public final class StationNames {

    private StationNames() {
    }

    /** The station that context is: its row in the launcher's list (R.array.station_classes), or -1. */
    public static int getDefaultStationId(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.station_classes)).indexOf(context.getClass().getName());
    }

    /** The title of station stationId, or the app's name for a number that names none. */
    public static String getName(Context context, int stationId) {
        String[] names = context.getResources().getStringArray(R.array.station_titles);
        return (stationId >= 0 && stationId < names.length ? names[stationId] : context.getString(R.string.app_name));
    }
}

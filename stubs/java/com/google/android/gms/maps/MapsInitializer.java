// Stand-in for Google Maps' MapsInitializer: the map stand-in needs no set-up, so initialize
// only reports success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** The value initialize returns: success. */
    public static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return SUCCESS;
    }
}

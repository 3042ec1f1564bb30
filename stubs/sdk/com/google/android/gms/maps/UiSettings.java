// Stand-in for Google Maps' UiSettings: keeps the settings it is given.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}

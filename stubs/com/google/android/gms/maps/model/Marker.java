// Stand-in for Google Maps (see SupportMapFragment): a marker, shown as one line of the map's view.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

public final class Marker {

    private final View line;

    public Marker(View line) {
        this.line = line;
    }

    public void remove() {
        ((ViewGroup) line.getParent()).removeView(line);
    }
}

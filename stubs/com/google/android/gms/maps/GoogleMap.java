// Stand-in for Google Maps (see SupportMapFragment): keeps the markers added and the camera.
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    private final LinearLayout markers;
    private LatLng cameraTarget;
    private float zoom;

    GoogleMap(LinearLayout markers) {
        this.markers = markers;
    }

    /** Shows the marker as a line: its icon, title, snippet and position. */
    public Marker addMarker(MarkerOptions options) {
        TextView line = new TextView(markers.getContext());
        line.setText(String.format("%s: %s (%.6f, %.6f)", options.getTitle(), options.getSnippet(),
                options.getPosition().latitude, options.getPosition().longitude));
        // A null icon leaves the line without a drawable, where Google Maps would draw its default
        // marker.
        if (options.getIcon() != null) {
            line.setCompoundDrawablesWithIntrinsicBounds(
                    new BitmapDrawable(markers.getResources(), options.getIcon().getBitmap()), null, null, null);
        }
        markers.addView(line);
        return new Marker(line);
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /**
     * Unlike Google Maps, which moves the camera gradually, this stub applies the update at once,
     * as moveCamera does.
     */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    private void apply(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
    }
}

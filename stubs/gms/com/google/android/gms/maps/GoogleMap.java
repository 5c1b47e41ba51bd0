/*
 * Stand-in for Google Maps' GoogleMap: draws nothing. It keeps the pins, the camera target and
 * zoom and the listeners the app hands it; a test fires the listeners through clickMarker and
 * clickInfoWindow. With my-location on, fixes come from Android's location manager.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * These public fields, like clickMarker and clickInfoWindow, have no counterpart in the
     * library's GoogleMap; tests read them directly.
     */
    public final List<Marker> markers = new ArrayList<>();
    public LatLng cameraTarget;
    public float cameraZoom;
    public Marker infoWindowMarker;

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private boolean listening;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    public void setIndoorEnabled(boolean enabled) {
        // Only stored; nothing reads it, so unlike the library this changes nothing.
        indoorEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        // The library animates the camera over time; here the camera lands at once.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        onResume();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** A tap on a pin: the listener first; unless it consumed the tap, the pin's info window opens. */
    public void clickMarker(Marker marker) {
        // When the listener returns false, the library also moves the camera to the pin; here only
        // the info window opens.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            infoWindowMarker = marker;
        }
    }

    /** A tap on the open info window. */
    public void clickInfoWindow() {
        if (infoWindowClickListener != null && infoWindowMarker != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    void onResume() {
        if (!myLocationEnabled || listening) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            lm.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            listening = true;
        }
    }

    void onPause() {
        if (listening) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            listening = false;
        }
    }
}

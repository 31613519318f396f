/*
 * Shows the interface's points as markers on a MapView and can centre the camera on the device's
 * location. The map from getMapAsync and the point list from the HTTP request arrive in either
 * order; onSuccess draws only when googleMap is set and onMapReady draws whatever points are
 * loaded, so the later of the two shows them. The camera position is kept in the shared
 * GlobalViewModel on each idle and when the view is destroyed, and applied in onMapReady, so a
 * recreated map opens where it was left. The animate flag carries a move-to-location request
 * across the permission dialog and the wait for the map.
 */
package com.drarorio.android.blu;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map screen: markers for the points of its interface (fields lat, lng, name, subtitle); an info
 * window click opens the point's next view like a list row. The MapView (play-services-maps is
 * AndroidX-based, so no SupportMapFragment) gets the fragment's lifecycle forwarded.
 */
public class FragmentMap extends BottomSheetDialogFragment implements OnMapReadyCallback {
    private GlobalMethods globalMethods = new GlobalMethods();
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private String headerTextButtonRight;
    private String headerTitle;
    private String interfaceLink;
    private String interfaceParameter;
    /**
     * Empty until the answer arrives; addMarkers on an empty array only clears the map.
     */
    private JSONArray points = new JSONArray();
    private MapView mapView;
    /**
     * Null before onMapReady and again after onDestroyView; code that uses it checks for null
     * first or runs from onMapReady.
     */
    private GoogleMap googleMap;
    // true: after the location permission (or once the map is ready) the camera moves to the own location
    public boolean animate = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.interfaceLink = arguments.getString("interface");
            this.interfaceParameter = arguments.getString("interface_parameter");
            this.headerTitle = arguments.getString("header_title");
            this.headerTextButtonRight = arguments.getString("header_textbutton_right");
        }
        View view = layoutInflater.inflate(R.layout.fragment_map, viewGroup, false);
        this.mapView = view.findViewById(R.id.map);
        // MapView needs the fragment's lifecycle forwarded, starting with onCreate and the saved
        // state, before getMapAsync.
        this.mapView.onCreate(bundle);
        this.mapView.getMapAsync(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        this.globalMethods.setHeaderTitleAndButton(this.headerTitle, this.headerTextButtonRight);
        // Only a link containing "http" is requested; otherwise the progress bar is hidden and the
        // map stays without markers.
        if (this.interfaceLink != null && this.interfaceLink.contains("http")) {
            new AsyncHttpClient().get(this.interfaceLink + this.globalMethods.getInterfaceParameterString(this.interfaceParameter), new JsonArrayResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    FragmentMap.this.points = response;
                    FragmentMap.this.globalViewModel.getProgressBar().setVisibility(View.GONE);
                    // If the map is not ready yet, onMapReady draws the points instead.
                    if (FragmentMap.this.googleMap != null) {
                        FragmentMap.this.addMarkers();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                    FragmentMap.this.globalViewModel.getProgressBar().setVisibility(View.GONE);
                }
            });
        } else {
            this.globalViewModel.getProgressBar().setVisibility(View.GONE);
        }
    }

    // die geladenen Punkte (auch ohne fertige Karte)
    public JSONArray getPoints() {
        return this.points;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        // The stored position is applied before the markers, so a reopened map starts at its last
        // view.
        if (this.globalViewModel.getCameraUpdate() != null) {
            map.moveCamera(this.globalViewModel.getCameraUpdate());
        }
        addMarkers();
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The tag is the point's JSONObject set in addMarkers; with no listener for it
                // nothing happens, otherwise the MapView is passed as the clicked view.
                View.OnClickListener onClickListener = FragmentMap.this.globalMethods.getOnClickListener((JSONObject) marker.getTag());
                if (onClickListener != null) {
                    onClickListener.onClick(FragmentMap.this.mapView);
                }
            }
        });
        // Fires after every pan, zoom or animation, keeping the ViewModel's position current.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                FragmentMap.this.storeCameraPosition();
            }
        });
        // Wunsch von vorher (animateToOwnLocation vor dem Laden der Karte) nachholen
        if (this.animate) {
            animateToOwnLocation();
        } else {
            showOwnLocation();
        }
    }

    private void addMarkers() {
        // Map ready and points answer may both come with points: each call sets the markers anew
        this.googleMap.clear();
        for (int i = 0; i < this.points.length(); i++) {
            JSONObject point = this.points.optJSONObject(i);
            Marker marker = this.googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(point.optDouble("lat"), point.optDouble("lng")))
                    .title(point.optString("name"))
                    .snippet(point.optString("subtitle")));
            // The tag ties each marker to its point for the info window click.
            marker.setTag(point);
        }
    }

    private void storeCameraPosition() {
        if (this.googleMap != null) {
            // Wrapped as a CameraUpdate so onMapReady can pass it straight to moveCamera.
            this.globalViewModel.setCameraUpdate(CameraUpdateFactory.newCameraPosition(this.googleMap.getCameraPosition()));
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(MainActivity.getMainActivityInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // MainActivity.onRequestPermissionsResult ruft je nach animate wieder showOwnLocation oder animateToOwnLocation auf
    private void requestLocationPermission() {
        // Request code 1, the same as the camera request in FragmentAdd2photo; the answer goes to
        // the activity.
        ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    public void showOwnLocation() {
        if (hasLocationPermission()) {
            // ohne fertige Karte holt onMapReady das nach
            if (this.googleMap != null) {
                // setMyLocationEnabled needs the location permission granted, which is why it is
                // checked first.
                this.googleMap.setMyLocationEnabled(true);
            }
        } else {
            this.animate = false;
            requestLocationPermission();
        }
    }

    public void animateToOwnLocation() {
        if (!hasLocationPermission()) {
            // Set before the request so the permission answer repeats the move rather than only
            // showing the location.
            this.animate = true;
            requestLocationPermission();
            return;
        }
        if (this.googleMap == null) {
            // onMapReady holt das nach
            this.animate = true;
            return;
        }
        // Cleared before moving, so a later onMapReady does not move the camera again.
        this.animate = false;
        this.googleMap.setMyLocationEnabled(true);
        LocationManager locationManager = (LocationManager) MainActivity.getMainActivityInstance().getSystemService(Context.LOCATION_SERVICE);
        // The last GPS fix is preferred, then the network one; if neither exists only the location
        // layer is turned on and the camera stays.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            // Zoom 14; storing the update in the ViewModel lets a recreated map open at this
            // place.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14);
            this.globalViewModel.setCameraUpdate(cameraUpdate);
            this.googleMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mapView.onResume();
    }

    @Override
    public void onPause() {
        // MapView is paused and stopped before the fragment's super calls, mirroring start and
        // resume, which run after them.
        this.mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        this.mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The position is saved while the map still exists; the fields are then cleared, so later
        // callbacks such as the points answer find no map.
        storeCameraPosition();
        this.mapView.onDestroy();
        this.mapView = null;
        this.googleMap = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This can run after onDestroyView has cleared mapView, hence the check.
        if (this.mapView != null) {
            this.mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }
    }
}

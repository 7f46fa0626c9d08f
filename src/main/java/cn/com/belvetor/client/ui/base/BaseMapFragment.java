/*
 * Base for map screens. Subclasses inflate a layout holding a MapView with id map, and this class
 * forwards fragment lifecycle calls to it, sets gestures, and starts a location client that keeps
 * reporting. The camera jumps to the current position when the map loads and on the first good
 * fix, while every fix redraws one position marker. Finished camera moves go to the abstract
 * onCameraChangeFinish, and the location client is released in onDestroy.
 */
package cn.com.belvetor.client.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.belvetor.client.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;

public abstract class BaseMapFragment extends BaseFragment implements AMapLocationListener {

    /**
     * Set in onCreateView and used by every later callback, so subclasses must not touch them
     * earlier.
     */
    protected MapView mapView;
    protected AMap aMap;
    protected AMapLocationClient locationClient = null;
    protected AMapLocationClientOption locationOption = null;
    /**
     * Turns true once the first good fix has moved the camera and is never reset, so later fixes
     * leave the camera where the user put it.
     */
    protected boolean isMovedCamera = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getCreateView(inflater, container);
        mapView = (MapView) view.findViewById(R.id.map);
        // The MapView gets the saved state here and the matching lifecycle calls in onResume,
        // onPause and onDestroy below.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initAMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        // The map view is destroyed before the location client is stopped. Nulling both client
        // fields lets a later initLocationListener build fresh ones.
        mapView.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        super.onDestroy();
    }

    /**
     * The returned view must contain a MapView with id map, because onCreateView looks it up and
     * uses it at once.
     */
    public abstract View getCreateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only the first fix moves the camera; later fixes only redraw the marker so user panning
        // is kept. An error callback is no fix, so it leaves the move to the first real one.
        if (!isMovedCamera && aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            moveToCurrentPosition();
            isMovedCamera = true;
        }
        resetMarker();
    }

    public void moveToCurrentPosition() {
        // Called when the map loads and on the first good fix; it centres at zoom 15 on
        // getCurrentPosition and then redraws the marker.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getCurrentPosition(), 15));
        resetMarker();
    }

    private LatLng getCurrentPosition() {
        AMapLocation location = locationClient.getLastKnownLocation();
        // fallback position used until a location fix is available
        LatLng currentPosition = new LatLng(30.65746623, 104.06589031);
        // A null location or a latitude of exactly 0 counts as no fix, so the fixed fallback
        // coordinate is returned instead.
        if (location != null && location.getLatitude() != 0) {
            currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return currentPosition;
    }

    /**
     * aMap.clear removes every overlay on the map, including any a subclass added, before the
     * position marker is drawn again.
     */
    private void resetMarker() {
        clearMapElements();
        addMyPositionMarker();
    }

    private void clearMapElements() {
        aMap.clear();
    }

    private void addMyPositionMarker() {
        // An anchor of (0.5, 1.0) puts the bottom centre of the pin icon on the position.
        aMap.addMarker(new MarkerOptions().anchor(0.5f, 1.0f)
                .position(getCurrentPosition())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_green))
                .draggable(false));
    }

    private void initAMap() {
        initAMapMyLocationStyle();
        initAMapUI();
        initAMapMyLocationType();
        initAMapListener();
        initLocationListener();
    }

    private void initLocationListener() {
        // A view made again (e.g. popped back from the back stack) keeps the running client, which
        // onDestroy releases.
        if (locationClient != null) {
            return;
        }
        locationClient = new AMapLocationClient(getActivity().getApplicationContext());
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setNeedAddress(true);
        locationOption.setLocationCacheEnable(true);
        locationOption.setOnceLocation(false);
        locationOption.setOnceLocationLatest(false);
        locationOption.setGpsFirst(true);
        // Asks for updates every 15000 ms (15 s) with GPS first, address lookup and caching on.
        // Each update reaches onLocationChanged through setLocationListener(this).
        locationOption.setInterval(15000);
        locationClient.setLocationListener(this);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    /**
     * Moves the camera once the map has loaded, using the last known location, or the fallback
     * when no fix exists yet.
     */
    private AMap.OnMapLoadedListener onMapLoadedListener = new AMap.OnMapLoadedListener() {
        @Override
        public void onMapLoaded() {
            moveToCurrentPosition();
        }
    };

    private AMap.OnCameraChangeListener onCameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

        }

        @Override
        public void onCameraChangeFinish(final CameraPosition cameraPosition) {
            BaseMapFragment.this.onCameraChangeFinish(cameraPosition);
        }
    };

    public abstract void onCameraChangeFinish(CameraPosition cameraPosition);

    private void initAMapListener() {
        aMap.setOnMapLoadedListener(onMapLoadedListener);
        aMap.setOnCameraChangeListener(onCameraChangeListener);
    }

    private void initAMapMyLocationType() {
        aMap.setMyLocationEnabled(true);
    }

    private void initAMapMyLocationStyle() {
    }

    private void initAMapUI() {
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setAllGesturesEnabled(true);
    }

}

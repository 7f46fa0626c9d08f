/*
 * Map screen that follows the user's position through AMap location updates and creates an order
 * from it when the user taps a marker. The map shows one of three marker states, chosen in
 * resetMarker: a report marker while no order is shown, an animated search marker while an order
 * request is running, and the user's own marker plus an engineer marker once order data has been
 * shown. Position, address, city code, the last order reply and the search flag are shared fields.
 * Location callbacks, map callbacks and the two background tasks all write them and then funnel
 * into moveCamera or resetMarker. The map view needs the fragment's lifecycle calls forwarded to
 * it. Location updates start when the map's location layer is enabled and stop on pause; each
 * resume asks the server for an existing order.
 */
package cn.com.belvetor.client.ui.main;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.api.OrderApi;
import cn.com.belvetor.client.model.CreateOrderEntity;
import cn.com.belvetor.client.model.EngineerProfile;
import cn.com.belvetor.client.model.EngineerLocationEntity;
import cn.com.belvetor.client.utils.MapHelper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

public class MapFragment extends Fragment{

    /**
     * Receives onCreate, onResume, onPause and onDestroy forwarded from this fragment's own
     * lifecycle.
     */
    private MapView mapView;
    private AMap aMap;
    /**
     * Both coordinates at zero mean no position yet; initCurrentLatLng then substitutes a fixed
     * fallback point.
     */
    private double currentLat;
    private double currentLng;
    /**
     * Set by the first location fix; until then the position is the fallback point, which is
     * neither saved nor sent as an order's location, and the saved address is kept.
     */
    private boolean isLocated = false;
    /**
     * Address text, from the latest fix or restored on map load. It is shown in text_location and
     * sent with a new order.
     */
    private String location;
    private String cityCode;
    private OrderView orderView;
    /**
     * Last order reply from the server, or null when there is none. resetReportMarker clears it
     * when the screen falls back to the report state.
     */
    private CreateOrderEntity createOrderEntity;
    /**
     * Kept so the marker click listener can tell the report marker from the others.
     */
    private Marker reportMarker;
    private TextView text_location;
    private LocationManagerProxy locationManagerProxy;
    /**
     * Listener handed in by the map in activate. clearMapElements feeds it the last location again
     * after a clear.
     */
    private LocationSource.OnLocationChangedListener onLocationChangedListener;
    private LayoutInflater layoutInflater;
    /**
     * True only while ReportFixTask runs. Any redraw during that time keeps the search marker.
     */
    private boolean isSearchingEngineer = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marker views are inflated from the activity's context; the map needs them before any of
        // them is attached.
        layoutInflater = LayoutInflater.from(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_map, container, false);
        // The map must exist before onViewCreated calls initAMap, which uses aMap.
        initMapView(root, savedInstanceState);
        initTextView(root);
        initResetPositionButton(root);
        initOrderView(root);
        return root;
    }

    private void initOrderView(View root) {
        orderView = new OrderView((ViewGroup) root.findViewById(R.id.ll_engineer_order), this);
        // Starts hidden, so resetMarker shows the report marker until order data arrives.
        orderView.hideView();
    }

    private void initTextView(View root) {
        text_location = (TextView) root.findViewById(R.id.text_location);
    }

    private void initMapView(View root,Bundle savedInstanceState){
        this.mapView = (MapView) root.findViewById(R.id.map);
        // Saved state goes to the map view before the map is read from it.
        this.mapView.onCreate(savedInstanceState);
        aMap = this.mapView.getMap();
    }

    private void initResetPositionButton(View root) {
        root.findViewById(R.id.image_reset_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveCameraToMyPosition();
            }
        });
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
        // Each return to the screen asks for an existing order. With none, or on error, moveCamera
        // redraws from the current position.
        new CurrentOrderTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops location updates while paused. The proxy is nulled, so a later activate builds a
        // new one.
        locationSource.deactivate();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    ///////////////////////////////////////业务相关///////////////////////////////////////////

    private class ReportFixTask extends AsyncTask<Void,Void,CreateOrderEntity> {
        /**
         * Error text from the API. When it is set, the reply counts as failed even if a result
         * came back.
         */
        private String message ;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request. The search marker appears at once, and the
            // flag keeps it through redraws from camera moves while waiting.
            resetSeekMarker();
            isSearchingEngineer=true;
        }
        @Override
        protected CreateOrderEntity doInBackground(Void... params) {
            CreateOrderEntity entity = null;
            try {
                // An ApiException leaves the result null and records its message.
                entity = OrderApi.getInstance(getActivity()).createOrder(currentLat,currentLng,location,cityCode);
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return entity;
        }
        @Override
        protected void onPostExecute(CreateOrderEntity result) {
            super.onPostExecute(result);
            // Cleared before any redraw so that resetMarker leaves the search state.
            isSearchingEngineer=false;
            // Success needs no message and a non-null result. Otherwise moveCamera redraws; with
            // the order view still hidden, that clears createOrderEntity and puts the report
            // marker back.
            if(TextUtils.isEmpty(message) && result!=null){
                createOrderEntity = result;
                refreshOrderState();
            }else{
                moveCamera();
            }
        }
    }

    /**
     * Loads the user's current order. It uses the same success rule as ReportFixTask but never
     * enters the search state.
     */
    private class CurrentOrderTask extends AsyncTask<Void,Void,CreateOrderEntity> {
        private String message ;
        @Override
        protected CreateOrderEntity doInBackground(Void... params) {
            CreateOrderEntity entity = null;
            try {
                entity = OrderApi.getInstance(getActivity()).currentOrder();
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return entity;
        }
        @Override
        protected void onPostExecute(CreateOrderEntity result) {
            super.onPostExecute(result);
            if(TextUtils.isEmpty(message) && result!= null){
                createOrderEntity = result;
                refreshOrderState();
            }else{
                moveCamera();
            }
        }
    }

    private void toReportFix() {
        // Reached only from a tap on the report marker once a fix exists.
        new ReportFixTask().execute();
    }

    private void refreshOrderState() {
        // Assumes createOrderEntity is non-null; both callers set it just before.
        orderView.setOrderData(createOrderEntity.getOrder());
        orderView.setDistanceTime(createOrderEntity);
        // With an engineer position in the reply, the camera then frames both points.
        moveCamera();
    }

    ///////////////////////////////////////地图移动相关///////////////////////////////////////////

    private void moveCameraToMyPosition() {
        // Zooms to the current or fallback point without saving anything. Markers are redrawn by
        // onCameraChangeFinish once the camera settles.
        initCurrentLatLng();
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLat, currentLng), 15f));
    }

    private void initCurrentLatLng() {
        // Only both zero counts as unset; a point with one zero coordinate is kept as it is.
        if(currentLat==0 && currentLng == 0){
            currentLat = 30.65746623;
            currentLng = 104.06589031;
        }
    }

    /**
     * Recentres the map and, once a fix has arrived, saves the position, address and city code
     * for later reads by MapHelper, then redraws markers.
     */
    public void moveCamera() {
        // A reply that arrives after the screen was left finds no activity to save into.
        if (getActivity() == null) {
            return;
        }
        initCurrentLatLng();
        LatLng my_position = new LatLng(currentLat, currentLng);
        if (isLocated) {
            MapHelper.keepRecentPosition(getActivity().getApplicationContext(),my_position);
            MapHelper.keepRecentLocation(getActivity().getApplicationContext(),location,cityCode);
        }
        // An order without an engineer position, or no order at all, gives a plain zoom-15 view of
        // the user.
        EngineerLocationEntity engineerPositionEntity = createOrderEntity == null ? null : createOrderEntity.getEngineerPosition();
        if(engineerPositionEntity != null){
            LatLng engineerLatLng = new LatLng(engineerPositionEntity.getLat(), engineerPositionEntity.getLng());
            // The bounds hold both points, with spacing_normal as pixel padding around them.
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().include(my_position).include(engineerLatLng).build(), getActivity().getResources().getDimensionPixelOffset(R.dimen.spacing_normal)));
        }else{
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(my_position, 15f));
        }
        // Markers are drawn here as well as on camera settle, so a move that has not finished
        // still shows them.
        resetMarker();
    }


    ///////////////////////////////////////地图标记相关///////////////////////////////////////////

    private void resetMarker() {
        // An empty address leaves the previous label text in place.
        if(!TextUtils.isEmpty(location)){
            text_location.setText(location);
        }
        // Search state wins over a shown order, and a shown order wins over the report marker.
        if(isSearchingEngineer){
            resetSeekMarker();
        }else if(orderView.isShow()){
            resetMyPositionMarker();
            addEngineerMarker();
        }else{
            resetReportMarker();
        }
    }

    private void resetReportMarker() {
        isSearchingEngineer = false;
        // Falling back to the report state forgets the order, so later moveCamera calls no longer
        // frame an engineer.
        createOrderEntity = null;
        clearMapElements();
        addReportMarker();
    }

    private void resetSeekMarker() {
        clearMapElements();
        addSearchMarker();
    }

    private void resetMyPositionMarker() {
        clearMapElements();
        addMyPositionMarker();
    }
    private void clearMapElements() {
        // clear() removes every marker, so each reset starts from an empty map.
        aMap.clear();
        if(aMap.getMyLocation()!=null){
           // The map's last known location is passed again to the listener from activate, so the
           // location layer gets its position back.
           this.onLocationChangedListener.onLocationChanged(aMap.getMyLocation());
        }
    }

    private Marker addMyPositionMarker(){
        // An anchor of 0.5,1.0 puts the icon's bottom centre on the point.
        return aMap.addMarker(new MarkerOptions().anchor(0.5f,1.0f)
                .position(new LatLng(currentLat, currentLng))
                .icon(BitmapDescriptorFactory.fromView(buildMarkerView(R.drawable.ic_my_location)))
                .draggable(false));
    }

    private Marker addEngineerMarker() {
        EngineerLocationEntity engineerPositionEntity = createOrderEntity == null ? null : createOrderEntity.getEngineerPosition();
        if(engineerPositionEntity!=null){
            // The engineer's nickname becomes the marker snippet.
            EngineerProfile engineerEntity = createOrderEntity.getOrder().getEngineerProfile();
            LatLng engineerLatLng = new LatLng(engineerPositionEntity.getLat(), engineerPositionEntity.getLng());
            return  aMap.addMarker(new MarkerOptions().anchor(0.5f,1.0f)
                    .position(engineerLatLng)
                    .snippet(engineerEntity.getNickname())
                    .icon(BitmapDescriptorFactory.fromView(buildMarkerView(R.drawable.ic_destination)))
                    .draggable(false));
        }
        // No engineer position means no engineer marker.
        return null;
    }

    private Marker addReportMarker(){
        LatLng my_position = new LatLng(currentLat, currentLng);
        // Stored so a tap on it can be recognised; each reset replaces it.
        reportMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f,1.0f)
                .position(my_position)
                .icon(BitmapDescriptorFactory.fromView(buildReportMarkerView()))
                .draggable(false));
        return reportMarker;
    }

    private Marker addSearchMarker(){
        LatLng my_position = new LatLng(currentLat, currentLng);
        // The twelve frames from buildSearchGifList are cycled as an animation, with period
        // setting how fast the frames change.
        return aMap.addMarker(new MarkerOptions().anchor(0.5f,1.0f)
                .position(my_position)
                .icons(buildSearchGifList())
                .draggable(false)
                .period(1));
    }

    private View buildReportMarkerView() {
        // The view is inflated against mapView for layout parameters but is not attached; it is
        // only rendered into the marker icon.
        View marker = layoutInflater.inflate(R.layout.widget_report_marker,mapView,false);
        marker.findViewById(R.id.view_report).setVisibility(View.VISIBLE);
        marker.findViewById(R.id.view_search).setVisibility(View.GONE);
        TextView text_to_report = (TextView) marker.findViewById(R.id.text_to_report);
        text_to_report.setText(R.string.action_report_fix);
        return marker;
    }

    private View buildMarkerView(int resource) {
        View marker = layoutInflater.inflate(R.layout.widget_report_marker,mapView,false);
        // Hides the text content, leaving only the icon, which is set from the given resource.
        marker.findViewById(R.id.ll_marker_content).setVisibility(View.GONE);
        ImageView image_marker_icon = (ImageView) marker.findViewById(R.id.image_marker_icon);
        image_marker_icon.setImageResource(resource);
        return marker;
    }

    private ArrayList<BitmapDescriptor> buildSearchGifList() {
        // Frames are added in order from ic_loading_1 to ic_loading_12, which is the order they
        // play in.
        ArrayList<BitmapDescriptor> giflist = new ArrayList<>();
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_1)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_2)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_3)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_4)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_5)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_6)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_7)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_8)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_9)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_10)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_11)));
        giflist.add(BitmapDescriptorFactory.fromBitmap(buildSearchMarkerView(R.drawable.ic_loading_12)));
        return giflist;
    }

    private Bitmap buildSearchMarkerView(int loading_img) {
        // Same layout as the report marker with the search part shown. It is turned into a bitmap
        // because the frame list takes bitmaps.
        View marker = layoutInflater.inflate(R.layout.widget_report_marker,mapView,false);
        marker.findViewById(R.id.view_report).setVisibility(View.GONE);
        marker.findViewById(R.id.view_search).setVisibility(View.VISIBLE);
        ImageView image_loading = (ImageView) marker.findViewById(R.id.image_loading);
        image_loading.setImageResource(loading_img);
        TextView text_to_search = (TextView) marker.findViewById(R.id.text_to_search);
        text_to_search.setText(R.string.action_search_engineer);
        return getViewBitmap(marker);
    }

    private Bitmap getViewBitmap(View addViewContent) {

        addViewContent.setDrawingCacheEnabled(true);

        // The view is never attached, so it is measured with UNSPECIFIED to report its natural
        // size. For example, content 120 by 80 pixels gives a 120 by 80 bitmap.
        addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Laid out at the origin at its measured size so it can draw.
        addViewContent.layout(0, 0,
                addViewContent.getMeasuredWidth(),
                addViewContent.getMeasuredHeight());

        addViewContent.buildDrawingCache();
        Bitmap cacheBitmap = addViewContent.getDrawingCache();
        // A new Bitmap is made from the view's drawing cache.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        return bitmap;
    }

    ///////////////////////////////////////地图初始化相关///////////////////////////////////////////

    private void initAMap() {
        // The location source is set before the location layer is enabled, because enabling it is
        // what starts location through activate.
        initAMapMyLocationStyle();
        initAMapUI();
        initAMapMyLocationType();
        initAMapListener();
    }

    private void initAMapListener() {
        aMap.setOnMapLoadedListener(onMapLoadedListener);
        aMap.setOnMarkerClickListener(onMarkerClickListener);
        aMap.setOnCameraChangeListener(onCameraChangeListener);
    }

    private void initAMapMyLocationType() {
        aMap.setLocationSource(locationSource);
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位
    }


    private void initAMapMyLocationStyle() {
    }

    private void initAMapUI() {
        // Gestures stay on while the built-in zoom, scale and location buttons are off; the
        // layout's own reset button does the recentring.
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setAllGesturesEnabled(true);
    }

    ///////////////////////////////////////监听器///////////////////////////////////////////

    private AMapLocationListener aMapLocationListener = new AMapLocationListener() {
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Every fix updates the coordinates, address and city code, then moves the camera,
            // which also redraws markers; an error callback carries no fix.
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                isLocated = true;
                currentLat = aMapLocation.getLatitude();
                currentLng = aMapLocation.getLongitude();
                location = aMapLocation.getAddress();
                cityCode = aMapLocation.getCityCode();
                moveCamera();
            }
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        public void onProviderEnabled(String s) {

        }

        public void onProviderDisabled(String s) {

        }
    };
    /**
     * Bridges the map's location layer to AMap's location service. activate starts updates and
     * deactivate stops them.
     */
    private LocationSource locationSource = new LocationSource() {
        @Override
        public void activate(OnLocationChangedListener listener) {
            onLocationChangedListener = listener;
            // The guard keeps a repeated activate from issuing a second request while a proxy
            // exists.
            if (locationManagerProxy == null) {
                locationManagerProxy = LocationManagerProxy.getInstance(getActivity());
                // Asks for updates from the lbs provider at most every 15 s (15*1000 ms), or after
                // 10 m of movement.
                locationManagerProxy.requestLocationData(
                        "lbs", 15*1000, 10, aMapLocationListener);
            }
        }
        @Override
        public void deactivate() {
            if (locationManagerProxy != null) {
                locationManagerProxy.removeUpdates(aMapLocationListener);
                locationManagerProxy.destroy();
            }
            locationManagerProxy = null;
        }
    };

    private AMap.OnMarkerClickListener onMarkerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Only the report marker starts an order, and only once a fix has arrived; tapping any
            // other marker does nothing.
            if(aMap!=null && reportMarker != null && marker.equals(reportMarker) && isLocated){
                toReportFix();
            }
            // Returning true consumes every marker tap, so the map's default marker handling does
            // not run.
            return true;
        }
    };

    private AMap.OnCameraChangeListener onCameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // Each time the camera settles, markers are redrawn, including after the reset
            // button's zoom, which draws nothing itself.
            resetMarker();
        }
    };

    private AMap.OnMapLoadedListener onMapLoadedListener = new AMap.OnMapLoadedListener() {
        @Override
        public void onMapLoaded() {
            // Before the first fix, the last saved address and city code are restored so the label
            // shows them.
            location = MapHelper.readRecentLocation(getActivity().getApplicationContext());
            cityCode = MapHelper.readRecentCityCode(getActivity().getApplicationContext());
            moveCamera();
        }
    };

}

/*
 * Lets the user pick an address by panning a map. Each finished camera move reverse-geocodes the
 * map centre, and the latest answer is shown and kept as an AddressEntity. The confirm row hands
 * that entity back to the caller as the "address" extra with RESULT_OK. In onCreate the views are
 * found first, then the MapView is created, then the map listeners and a repeating location client
 * are set up. The map-loaded callback and the location callback both centre the camera through
 * moveToCurrentPosition, and each redraw clears the map and places a single pin.
 */
package cn.com.belvetor.client.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.AddressEntity;
import cn.com.belvetor.client.ui.base.BaseActivity;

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
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class AddressChoiceActivity extends BaseActivity implements AMapLocationListener {

    private MapView mapView;
    private AMap aMap;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    private View viewReportLocation;
    private TextView tvLocation;
    /**
     * Address for the current map centre. It is null while a lookup is pending or after one
     * failed, and the confirm row only acts when it is non-null.
     */
    private AddressEntity addressEntity;
    /**
     * Query of the most recent reverse-geocode. Results whose query is not equal to it are
     * dropped, so an answer for an earlier centre can't overwrite a newer one.
     */
    private RegeocodeQuery lastQuery;
    /**
     * Set once a fix with error code 0 has arrived; until then each location callback recentres
     * the camera.
     */
    private boolean centredOnUser = false;

    /**
     * 逆地理编码监听器
     */
    private GeocodeSearch.OnGeocodeSearchListener geocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
        // Runs after each asynchronous reverse-geocode started in searchLocationName. Only the
        // result of the latest lookup replaces the address on screen; a failed lookup (a code other
        // than the SDK's success code 1000, no result) leaves the label empty.
        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            if (rCode != 1000 || regeocodeResult == null || !regeocodeResult.getRegeocodeQuery().equals(lastQuery)) {
                return;
            }
            // 根据返回结果（逆地理编码返回的地址描述）移除省市区部分
            String tmpAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
            String province = regeocodeResult.getRegeocodeAddress().getProvince();
            String city = regeocodeResult.getRegeocodeAddress().getCity();
            String district = regeocodeResult.getRegeocodeAddress().getDistrict();
            // Removes the first match of the province, then the city, then the district from the
            // formatted address. For example, province + city + district + "Road 5" leaves "Road
            // 5". replaceFirst treats each name as a regular expression.
            String placeName = tmpAddress.replaceFirst(province, "").replaceFirst(city, "").replaceFirst(district, "");

            // Keeps the stripped name, the full formatted address and the city code, with the
            // coordinates of the queried map centre rather than of the user's own fix.
            addressEntity = new AddressEntity(placeName,
                    regeocodeResult.getRegeocodeAddress().getFormatAddress(),
                    regeocodeResult.getRegeocodeAddress().getCityCode(),
                    regeocodeResult.getRegeocodeQuery().getPoint().getLatitude(),
                    regeocodeResult.getRegeocodeQuery().getPoint().getLongitude());
            tvLocation.setText(addressEntity.label);
        }

        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

        }
    };

    /**
     * 地图加载完成监听器
     */
    private AMap.OnMapLoadedListener onMapLoadedListener = new AMap.OnMapLoadedListener() {
        @Override
        public void onMapLoaded() {
            // Centres the camera on the last known or fallback position once the map is ready.
            moveToCurrentPosition();
        }
    };

    /**
     * 地图移动监听器
     */
    private AMap.OnCameraChangeListener onCameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // Every finished pan or zoom starts a fresh lookup for the new centre. Lookups for
            // rapid moves can overlap, and only the one for the latest centre sets the label.
            searchLocationName(cameraPosition);
        }
    };

    /**
     * Started for a result: the caller's onActivityResult receives requestCode, with RESULT_OK and
     * an "address" extra only when the user confirms an address.
     */
    public static void launch(Activity parentActivity, int requestCode) {
        Intent intent = new Intent(parentActivity, AddressChoiceActivity.class);
        parentActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_choice);
        setupActionBar();
        // initView must come first because it assigns mapView. mapView.onCreate must precede
        // getMap, and initAMap needs aMap.
        initView();
        // 必须要写
        mapView.onCreate(savedInstanceState);
        // 初始化地图
        aMap = mapView.getMap();
        initAMap();
    }

    private void initView() {
        // 显示地图
        mapView = (MapView) findViewById(R.id.map);
        // 上报位置
        viewReportLocation = findViewById(R.id.view_report_location);
        // GONE until moveToCurrentPosition first centres the camera and makes the view VISIBLE.
        // onLocationChanged recentres until the camera has been centred on a fix, and afterwards
        // just redraws the marker.
        viewReportLocation.setVisibility(View.GONE);
        // 显示位置基本信息
        tvLocation = (TextView) findViewById(R.id.tv_location);
        // 确认位置信息
        findViewById(R.id.ll_choice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while a lookup is pending or after it failed are ignored, because
                // searchLocationName nulls addressEntity before each lookup.
                if (addressEntity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("address", addressEntity);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * 根据地图中心点搜索位置地址名称
     */
    private void searchLocationName(CameraPosition cameraPosition) {
        // Clears the old address at once so it can't be confirmed for a centre it no longer
        // matches.
        tvLocation.setText("");
        addressEntity = null;
        if (cameraPosition != null) {
            LatLonPoint latLonPoint = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
            // 对地理名称进行逆向查询
            GeocodeSearch geocodeSearch = new GeocodeSearch(context);
            geocodeSearch.setOnGeocodeSearchListener(geocodeSearchListener);
            // 50 is the query radius around the point, and GeocodeSearch.AMAP marks the point as
            // being in the map's own coordinate type.
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 50, GeocodeSearch.AMAP);
            // Recorded before the request goes out so the listener can match the answer against
            // the latest query.
            lastQuery = regeocodeQuery;
            geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 必须要写
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 必须要写
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 必须要写
        mapView.onDestroy();
        // Stops the repeating location requests started in initLocationListener and drops the
        // client and its options.
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // The map may have loaded first and centred on the default coordinates; only a fix ends
        // the recentring.
        if (!centredOnUser) {
            moveToCurrentPosition();
            // Stays false for a null location or any non-zero error code, so the next callback
            // (about every 15 s, per setInterval) recentres again.
            centredOnUser = amapLocation != null && amapLocation.getErrorCode() == 0;
        }
        // The pin is redrawn on every callback, so it follows the latest known location even after
        // recentring stops.
        resetMarker();
    }

    /**
     * 移动到当前位置
     */
    public void moveToCurrentPosition() {
        // 显示上报位置视图
        viewReportLocation.setVisibility(View.VISIBLE);
        // 移动到当前位置
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getCurrentPosition(), 15f));
        // 重新绘制当前位置
        resetMarker();
    }

    /**
     * Reads the client's last known location on every call, so locationClient must already have
     * been created by initLocationListener.
     */
    private LatLng getCurrentPosition() {
        // 最新的可用的位置 ，包含 GPS ，网络和被动位置
        AMapLocation location = locationClient.getLastKnownLocation();
        // Fixed fallback coordinates, used when no usable location is known.
        LatLng latLng = new LatLng(30.65746623, 104.06589031);
        // A null location or a latitude of exactly 0 counts as no fix.
        if (location != null && location.getLatitude() != 0) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return latLng;
    }

    /**
     * 重新绘制当前位置
     */
    private void resetMarker() {
        // 清空当前地图元素
        clearMapElements();
        // 显示当前的位置
        addMyPositionMarker();

    }

    /**
     * 清空当前地图元素
     */
    private void clearMapElements() {
        // Removes every overlay, so each redraw leaves one pin.
        aMap.clear();
    }

    /**
     * 显示当前的位置
     */
    private void addMyPositionMarker() {
        // Anchor (0.5, 1) puts the bottom centre of the icon on the position, so the pin's tip
        // marks the spot.
        aMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(getCurrentPosition())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_green))
                .draggable(false));
    }

    /**
     * 初始化高德地图
     */
    private void initAMap() {
        // The map listeners are registered before the location client starts. Every path into
        // moveToCurrentPosition reads locationClient, which is assigned last in this chain.
        initAMapMyLocationStyle();
        initAMapUI();
        initAMapMyLocationType();
        initAMapListener();
        initLocationListener();
    }

    /**
     * 初始化定位监听器
     */
    private void initLocationListener() {
        // 初始化定位服务
        locationClient = new AMapLocationClient(context.getApplicationContext());
        locationOption = new AMapLocationClientOption();
        // 开启同时开启GPS、网络定位
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 是否返回地址
        locationOption.setNeedAddress(true);
        // 启用定位缓存
        locationOption.setLocationCacheEnable(true);
        // 非单次定位
        locationOption.setOnceLocation(false);
        // 单次定位，返回GPS定位最新结果
        locationOption.setOnceLocationLatest(false);
        // 设置gps定位优先
        locationOption.setGpsFirst(true);
        // 定位时间间隔，不要太小，否则会影响性能
        locationOption.setInterval(15000);
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    /**
     * 初始化高德地图监听
     */
    private void initAMapListener() {
        aMap.setOnMapLoadedListener(onMapLoadedListener);
        aMap.setOnCameraChangeListener(onCameraChangeListener);
    }

    /**
     * 定位我的位置
     */
    private void initAMapMyLocationType() {
        // Turns on the map's own my-location layer, separate from the pin drawn by
        // addMyPositionMarker.
        aMap.setMyLocationEnabled(true);
    }

    private void initAMapMyLocationStyle() {

    }

    /**
     * 初始化高德地图的UI控制器
     */
    private void initAMapUI() {
        //实例化UiSettings类
        UiSettings uiSettings = aMap.getUiSettings();
        // 响应拖动手势
        uiSettings.setScrollGesturesEnabled(true);
        // 不显示比例尺
        uiSettings.setScaleControlsEnabled(false);
        // 不显示缩放按钮
        uiSettings.setZoomControlsEnabled(false);
        // 响应放大缩小手势
        uiSettings.setZoomGesturesEnabled(true);
        // 不显示定位按钮
        uiSettings.setMyLocationButtonEnabled(false);
        // Enables every gesture at once, covering the scroll and zoom flags set above and any
        // gesture not set individually.
        uiSettings.setAllGesturesEnabled(true);
    }
}

/*
 * Drives the panel where a user asks for service at a map location. It keeps the reverse-geocoded
 * address of the map centre, the phone number and the last submitted order, and turns a press of
 * the report button into a request through OrdersApi. The fragment passes in map moves through
 * setCenterLocation and chosen places through setAddressEntity. Each map move clears the address
 * until AMap's reverse geocoder answers. Reporting needs a logged-in profile, an address and a
 * valid mobile number, and outside work hours an appointment dialog first asks for a schedule
 * time. The result dialogs share one listener that can cancel the stored order or start the report
 * again.
 */
package cn.com.belvetor.client.ui.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.AddressEntity;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.user.LoginRegisterActivity;
import cn.com.belvetor.client.utils.RegularHelper;
import cn.com.belvetor.client.utils.TimeHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class ReportInfoController {
    private Context context;
    private HomeMapFragment fragment;
    private View root;
    private MaterialDialog progressDialog;
    private TextView textLocation;
    private EditText editPhone;
    /**
     * Set by toReport just before doReport runs; it picks both doReport's progress message and
     * which result dialog appears.
     */
    private boolean isWorkTime;

    /**
     * The place a report is sent for; null while a reverse-geocode is pending, and toReport does
     * nothing while it is null.
     */
    private AddressEntity addressEntity;
    /**
     * The order returned by the last successful report; doCancelReport only acts on it, and it is
     * cleared by a new request or a successful cancel.
     */
    private OrderEntity orderEntity;


    public ReportInfoController(HomeMapFragment fragment, View root) {
        this.fragment = fragment;
        context = fragment.getActivity();
        this.root = root;
        init();
    }

    private void init() {
        textLocation = (TextView) root.findViewById(R.id.text_location);
        editPhone = (EditText) root.findViewById(R.id.edit_mobile_number);
        UserProfile profile = UserProfile.read(context);
        if (profile != null) {
            String mobileNumber = profile.mobileNumber;
            if (!TextUtils.isEmpty(mobileNumber)) {
                editPhone.setText(mobileNumber);
                // Puts the cursor after the prefilled number so typing continues at its end.
                editPhone.setSelection(editPhone.getText().toString().trim().length());
            }
        }
        textLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationActivity.launch(fragment, HomeMapFragment.REQUEST_LOCATION);
            }
        });

        root.findViewById(R.id.btn_to_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is read again at click time, so a login made after init counts;
                // without one the user is sent to log in instead of reporting.
                UserProfile profile = UserProfile.read(context);
                if (profile == null) {
                    LoginRegisterActivity.launch(context);
                } else {
                    toReport();
                }
            }
        });
    }

    /**
     * Prefills the phone field after a login; a null profile or empty number leaves the field as
     * it is.
     */
    public void loginSuccess(UserProfile profile) {
        if (profile != null) {
            String mobileNumber = profile.mobileNumber;
            if (!TextUtils.isEmpty(mobileNumber)) {
                editPhone.setText(mobileNumber);
                editPhone.setSelection(editPhone.getText().toString().trim().length());
            }
        }
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public void show() {
        root.setVisibility(View.VISIBLE);
    }

    public void setAddressEntity(AddressEntity entity) {
        // A null entity only blanks the label; the address held before stays in addressEntity.
        if (entity != null) {
            addressEntity = entity;
            textLocation.setText(entity.label);
        } else {
            textLocation.setText("");
        }
    }

    private GeocodeSearch.OnGeocodeSearchListener geocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            // 1000 is AMap's success code; a failed search (e.g. no network) leaves the label empty.
            if (rCode != 1000 || result == null || result.getRegeocodeAddress() == null) {
                return;
            }
            String fullAddress = result.getRegeocodeAddress().getFormatAddress();
            String province = result.getRegeocodeAddress().getProvince();
            String city = result.getRegeocodeAddress().getCity();
            String town = result.getRegeocodeAddress().getDistrict();
            // Strips the province, city and district names out of the formatted address so only
            // the street part remains, e.g. "ProvCityDistRoad 5" becomes "Road 5".
            String address = fullAddress.replace(province, "").replace(city, "").replace(town, "");
            // The stripped address goes first, then the full formatted address, the city code and
            // the queried point's coordinates.
            setAddressEntity(new AddressEntity(address, result.getRegeocodeAddress().getFormatAddress(),
                    result.getRegeocodeAddress().getCityCode(), result.getRegeocodeQuery().getPoint().getLatitude(),
                    result.getRegeocodeQuery().getPoint().getLongitude()));
        }
    };

    /**
     * Called when the map centre moves; the label and address are cleared at once so a report
     * cannot use the old place before the new lookup returns.
     */
    public void setCenterLocation(CameraPosition cameraPosition) {
        textLocation.setText("");
        addressEntity = null;
        searchLocationName(new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude));
    }

    private void searchLocationName(LatLonPoint latLonPoint) {
        addressEntity = null;
        GeocodeSearch geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(geocodeSearchListener);
        // Looks up the address within 50 metres of the point in AMap coordinates; the answer
        // arrives later in geocodeSearchListener.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 50f, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Shared by the failure and appointment-success dialogs: cancelling cancels the stored order,
     * and scheduling again reruns toReport, which rereads the time, address and phone.
     */
    private HomeDialogHelper.OnScheduleListener onScheduleListener = new HomeDialogHelper.OnScheduleListener() {
        @Override
        public void onCancel() {
            super.onCancel();
            doCancelReport();
        }

        @Override
        public void onScheduleAgain() {
            super.onScheduleAgain();
            toReport();
        }
    };
    private void toReport() {
        if (addressEntity != null) {
            final String tel = editPhone.getText().toString().trim();
            // An invalid number only shows a toast; nothing is sent.
            if (!RegularHelper.verifyMobileNumber(tel)) {
                ToastHelper.makeText(context, "请输入正确的手机号码！");
            } else {
                isWorkTime = TimeHelper.isWorkTime();
                // A new request: the dialogs' cancel must not reach an order of an earlier one.
                orderEntity = null;
                // In work hours the request goes out at once with an empty schedule time;
                // otherwise the appointment dialog supplies one.
                if (isWorkTime) {
                    doReport(tel, addressEntity.cityCode, addressEntity.lat, addressEntity.lng, addressEntity.address, "");
                } else {
                    HomeDialogHelper.showAppointmentDialog(new HomeDialogHelper.OnScheduleListener() {
                        @Override
                        public void onCancel() {
                            doCancelReport();
                        }

                        @Override
                        public void onScheduleTimeSet(String scheduleTime) {
                            // Uses addressEntity as it is when the time is picked, not as it was
                            // when the dialog opened.
                            doReport(tel, addressEntity.cityCode, addressEntity.lat, addressEntity.lng, addressEntity.address, scheduleTime);
                        }
                    }, context, fragment.getActivity().getFragmentManager());
                }
            }
        }
    }

    /**
     * Sends the service request on a background task; the ApiAsyncTask message is shown while it
     * runs.
     */
    private void doReport(final String phone, final String cityCode, final double lat, final double lng,
                          final String address, final String scheduleTime) {
        new ApiAsyncTask<OrderEntity>(context, (isWorkTime ? "正在为您提交服务请求……" : "正在为您预约服务，请稍等……")) {
            @Override
            protected OrderEntity doInBackground() throws ApiException {
                return OrdersApi.getInstance(context).requests(phone, cityCode, lat, lng,
                        address, scheduleTime);
            }

            @Override
            protected void onPostExecute(OrderEntity result) {
                super.onPostExecute(result);
                if (isError()) {
                    if (isWorkTime) {
                        // On failure the fail dialog gets an empty schedule time in work hours and
                        // the chosen one otherwise, and its listener lets the user retry or
                        // cancel.
                        HomeDialogHelper.showAppointmentFailDialog(onScheduleListener, context, "");
                    } else {
                        HomeDialogHelper.showAppointmentFailDialog(onScheduleListener, context, scheduleTime);
                    }
                } else {
                    // Kept so a later cancel from the dialogs knows which order to cancel; the
                    // fragment is told of the new order after the dialog opens.
                    orderEntity = result;
                    if (isWorkTime) {
                        HomeDialogHelper.showWaitServiceDialog(context);
                    } else {
                        HomeDialogHelper.showAppointmentSuccessDialog(onScheduleListener, context, scheduleTime);
                    }
                    fragment.reportSuccess(result);
                }
            }
        }
        .execute();
    }

    private void doCancelReport() {
        // Without a stored order that has an id, a cancel request does nothing at all.
        if (orderEntity != null && !TextUtils.isEmpty(orderEntity.orderId)) {
            ApiAsyncTask orderTask = new ApiAsyncTask<Void>(context, "正在为您取消预约，请稍等……") {
                @Override
                protected Void doInBackground() throws ApiException {
                    OrdersApi.getInstance(context).cancel(orderEntity.orderId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (isError()) {
                        // On failure the task's own message is shown and the order is kept, so the
                        // user can try cancelling again.
                        ToastHelper.makeText(context, message);
                    } else {
                        ToastHelper.makeText(context, "已成功取消预约！");
                        // Cleared so a second cancel cannot be sent for the same order.
                        orderEntity = null;
                    }
                }
            };
            orderTask.execute();
        }
    }


    /**
     * Any dialog already open is dismissed first, so at most one progress dialog is shown at a
     * time.
     */
    protected void showProgressDialog(String content) {
        dismissProgressDialog();
        initProgressDialog(content);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds an indeterminate progress dialog that the user cannot dismiss; an empty or null
     * content leaves out the text.
     */
    private void initProgressDialog(String content) {
        if (!TextUtils.isEmpty(content)) {
            progressDialog = new MaterialDialog.Builder(context).progress(true, 0).content(content).cancelable(false).build();
        } else {
            progressDialog = new MaterialDialog.Builder(context).progress(true, 0).cancelable(false).build();
        }
    }
}

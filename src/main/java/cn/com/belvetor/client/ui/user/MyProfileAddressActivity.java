/*
 * Lets the user pick a province and city from server-provided lists, edit a street address, save
 * them through the user API and return RESULT_OK to the caller. onCreate starts a province load;
 * the result fills the province spinner and preselects the province stored in UserProfile. Each
 * province selection starts a city load for that province's code, and the first city list
 * preselects the stored city. Every background task covers view_content with the progress bar
 * while it runs and reports a failure as a toast.
 */
package cn.com.belvetor.client.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.api.FixApi;
import cn.com.belvetor.client.api.UserApi;
import cn.com.belvetor.client.model.CityProvinceEntity;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.utils.ProgressBarHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import java.util.List;

public class MyProfileAddressActivity extends AppCompatActivity {

    private View view_content;
    private ProgressBar progressBar;
    private EditText edit_address;
    private AppCompatSpinner spinner_province;
    private AppCompatSpinner spinner_city;

    private UserProfile userProfile;
    private List<CityProvinceEntity> provinces;
    private List<CityProvinceEntity> cities;

    /**
     * These flags make the stored profile values apply only once, to the first list of each kind,
     * so later reloads keep the user's own choices.
     */
    private boolean isProvinceInit = false;
    private boolean isCityInit = false;

    /**
     * Both stay null until the spinners report a selection; the update button does nothing while
     * either is null.
     */
    private CityProvinceEntity choiceProvince = null;
    private CityProvinceEntity choiceCity = null;

    /**
     * Started for a result so the caller can refresh its profile when RESULT_OK comes back after a
     * successful save.
     */
    public static void launch(Activity context,int code){
        Intent intent = new Intent(context, MyProfileAddressActivity.class);
        context.startActivityForResult(intent,code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_address);
        setupActionBar();
        initView();
        initListener();
        // Only provinces are loaded here; cities wait until a province is selected, because the
        // city request needs a province code.
        new LoadProvinceTask().execute();
    }

    private void initView() {
        view_content = findViewById(R.id.view_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        spinner_province = (AppCompatSpinner) findViewById(R.id.spinner_province);
        spinner_city = (AppCompatSpinner) findViewById(R.id.spinner_city);
        edit_address = (EditText) findViewById(R.id.edit_address);
    }

    /**
     * Called once, right after the province adapter is installed. For example, if the stored
     * province code matches the third list entry, getPositionByCode returns 2 and the spinner
     * moves to index 2; -1 leaves the default selection.
     */
    private void initProvince() {
        isProvinceInit = true;
        // userProfile is set here, before any province selection can start a city load, so
        // initCity can read it later.
        userProfile = UserProfile.read(this);
        if (!TextUtils.isEmpty(userProfile.getProvinceCode())) {
            int provincesPosition = CityProvinceEntity.getPositionByCode(provinces, userProfile.getProvinceCode());
            if (provincesPosition != -1) {
                spinner_province.setSelection(provincesPosition);
            }
        }
        if (!TextUtils.isEmpty(userProfile.getAddress())) {
            edit_address.setText(userProfile.getAddress());
            edit_address.setSelection(userProfile.getAddress().length());
        }

    }

    private void initCity() {
        isCityInit = true;
        if (!TextUtils.isEmpty(userProfile.getCityCode())) {
            int cityPosition = CityProvinceEntity.getPositionByCode(cities, userProfile.getCityCode());
            if (cityPosition != -1) {
                spinner_city.setSelection(cityPosition);
            }
        }
    }

    private void initListener() {
        spinner_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions index straight into provinces, which LoadProvinceTask assigns in the
                // same step that installs the matching adapter.
                choiceProvince = provinces.get(position);
                // Clearing the city keeps a city from the previous province from being saved while
                // the new city list is still loading.
                choiceCity = null;
                new LoadCityTask().execute(choiceProvince.getCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                choiceCity = cities.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.btn_update_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no province or city selected yet, the tap is ignored without any message.
                if (choiceProvince != null && choiceCity != null) {
                    updateAddress();
                }
            }
        });
    }

    private void updateAddress() {
        String address = edit_address.getText().toString().trim();
        // Only the trimmed address and the chosen city's code are sent; the province itself is not
        // passed.
        new UpdateAddressTask().execute(address,choiceCity.getCode());
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mid = item.getItemId();
        if (mid == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns null on failure and records the error text in message, which onPostExecute checks to
     * choose between a toast and filling the spinner.
     */
    private class LoadProvinceTask extends AsyncTask<Void, Void, List<CityProvinceEntity>> {

        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBarHelper.showProgress(MyProfileAddressActivity.this, view_content, progressBar, true);
        }

        @Override
        protected List<CityProvinceEntity> doInBackground(Void... params) {
            List<CityProvinceEntity> provinces = null;
            try {
                provinces = FixApi.getInstance(MyProfileAddressActivity.this).getProvinces();
            } catch (ApiException e) {
                e.printStackTrace();
                // The exception's own text is preferred, and the generic unknown-error string is
                // used only when it is empty.
                message = TextUtils.isEmpty(e.getMessage()) ? getString(R.string.error_message_unknown) : e.getMessage();
            }

            return provinces;
        }

        @Override
        protected void onPostExecute(List<CityProvinceEntity> cityProvinceEntities) {
            super.onPostExecute(cityProvinceEntities);
            ProgressBarHelper.showProgress(MyProfileAddressActivity.this, view_content, progressBar, false);
            // Success is judged by an empty message; a failure always sets one, the unknown-error
            // text when the exception has none.
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(MyProfileAddressActivity.this, message);
            } else {
                // The list is stored before the adapter is set, so the selection listener always
                // indexes the same data the spinner shows.
                provinces = cityProvinceEntities;
                SimpleAdapter adapterProvince = new SimpleAdapter(MyProfileAddressActivity.this, CityProvinceEntity.fromList(cityProvinceEntities), R.layout.row_profile_address,
                        new String[]{"name"}, new int[]{R.id.text_spinner});
                spinner_province.setAdapter(adapterProvince);
                // Runs only for the first successful load, so the saved province is applied once.
                if (!isProvinceInit) {
                    initProvince();
                }
            }
        }
    }


    /**
     * Several of these can run at once if the province changes quickly. Only the one for the
     * current province sets cities and the adapter.
     */
    private class LoadCityTask extends AsyncTask<String, Void, List<CityProvinceEntity>> {


        private String message;
        /**
         * Kept from doInBackground so onPostExecute can compare it with the province that is
         * selected now.
         */
        private String provinceCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBarHelper.showProgress(MyProfileAddressActivity.this, view_content, progressBar, true);
        }

        @Override
        protected List<CityProvinceEntity> doInBackground(String... params) {
            provinceCode = params[0];
            List<CityProvinceEntity> citys = null;
            try {
                citys = FixApi.getInstance(MyProfileAddressActivity.this).getCitiesByProvince(provinceCode);
            } catch (ApiException e) {
                e.printStackTrace();
                message = TextUtils.isEmpty(e.getMessage()) ? getString(R.string.error_message_unknown) : e.getMessage();
            }

            return citys;
        }

        @Override
        protected void onPostExecute(List<CityProvinceEntity> cityProvinceEntities) {
            super.onPostExecute(cityProvinceEntities);
            ProgressBarHelper.showProgress(MyProfileAddressActivity.this, view_content, progressBar, false);
            // When this check returns early, the progress bar has already been hidden above.
            if (!provinceCode.equals(choiceProvince.getCode())) {
                return;
            }
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(MyProfileAddressActivity.this, message);
            } else {
                cities = cityProvinceEntities;
                SimpleAdapter adapterCities = new SimpleAdapter(MyProfileAddressActivity.this, CityProvinceEntity.fromList(cityProvinceEntities), R.layout.row_profile_address,
                        new String[]{"name"}, new int[]{R.id.text_spinner});
                spinner_city.setAdapter(adapterCities);

                // Only the first city list that reaches this point gets the stored city applied;
                // lists for provinces chosen later keep the adapter's default selection.
                if (!isCityInit) {
                    initCity();
                }
            }
        }
    }

    /**
     * Takes the address and the city code as its two parameters and returns null on success or the
     * error text, so onPostExecute can choose between closing and showing a toast.
     */
    private class UpdateAddressTask extends AsyncTask<String,Void,String>{

        private String address;
        private String cityCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBarHelper.showProgress(MyProfileAddressActivity.this, view_content, progressBar, true);
        }

        @Override
        protected String doInBackground(String... params) {
            address = params[0];
            cityCode = params[1];
            String message = null;
            try {
                UserApi.getInstance(MyProfileAddressActivity.this).updateAddress(address,cityCode);
            } catch (ApiException e) {
                e.printStackTrace();
                message = TextUtils.isEmpty(e.getMessage()) ? getString(R.string.error_message_unknown) : e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ProgressBarHelper.showProgress(MyProfileAddressActivity.this, view_content, progressBar, false);
            if (!TextUtils.isEmpty(s)){
                ToastHelper.makeText(MyProfileAddressActivity.this,s);
            }else{
               // RESULT_OK is set only after the server call succeeded; going back with the up
               // arrow finishes without setting a result.
               setResult(RESULT_OK);
                finish();
            }
        }
    }

}

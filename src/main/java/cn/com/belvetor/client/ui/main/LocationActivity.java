/*
 * Address picker that lists the user's saved addresses and, as text is typed, replaces them with
 * AMap input-tip suggestions. Tapping any entry returns it under the "address" extra with
 * RESULT_OK and finishes, the extra HomeMapFragment reads. onCreate must build the adapter and
 * views in initView before initData wires listeners to them. Saved addresses are kept in
 * localAddresses so clearing the box restores them without a reload.
 */
package cn.com.belvetor.client.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.AddressEntity;
import cn.com.belvetor.client.net.AddressApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.ui.user.AddressAdapter;
import cn.com.belvetor.client.utils.PaddingItemDecoration;
import cn.com.belvetor.client.utils.ToastHelper;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends BaseActivity {

    private EditText editLocation;
    /**
     * Null until loadAddresses succeeds, and always null when not logged in, so clearing the box
     * then empties the list.
     */
    private List<AddressEntity> localAddresses = null;
    private AddressAdapter adapter;
    private View llInputRow;
    private View imgClear;

    /**
     * Started for a result so the chosen address comes back to the fragment's onActivityResult
     * under the given code.
     */
    public static void launch(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), LocationActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        initView();
        initData();
        setupActionBar();
        // A user who is not logged in sees no saved addresses; only typed searches fill the list.
        if (isLogin()) loadAddresses();
    }

    private void initData() {
        llInputRow.setVisibility(View.VISIBLE);
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLocation.getText().clear();
            }
        });
        editLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty. The list is cleared before searching so
                // earlier suggestions do not stay visible while the new reply is pending.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    adapter.setAddressEntities(null);
                    doSearchQuery(s.toString().trim());
                } else {
                    adapter.setAddressEntities(localAddresses);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Saved and suggested entries return the same way, since both are AddressEntity objects.
        adapter.setItemClickListener(new AddressAdapter.ItemClickListener() {
            @Override
            public void onItemClick(AddressEntity entity) {
                Intent data = new Intent();
                data.putExtra("address", entity);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void initView() {
        adapter = new AddressAdapter();
        SuperRecyclerView listView = (SuperRecyclerView) findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.addItemDecoration(new PaddingItemDecoration());
        listView.setAdapter(adapter);

        llInputRow = findViewById(R.id.ll_input_row);
        imgClear = findViewById(R.id.img_clear);
        editLocation = (EditText) findViewById(R.id.edit_location);
    }

    /**
     * 根据用户输入的inputtips搜索
     */
    protected void doSearchQuery(final String keyWord) {
        Inputtips inputTips = new Inputtips(this, new InputtipsQuery(keyWord, "成都"));// 第一个参数表示提示关键字，第二个参数为城市
        inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
            @Override
            public void onGetInputtips(List<Tip> tipList, int rCode) {
                // 1000 is AMap's success code; a failed search (e.g. no network) has no list. A
                // reply for an earlier keyword than the box now holds is dropped too.
                if (rCode != 1000 || !keyWord.equals(editLocation.getText().toString().trim())) {
                    return;
                }
                List<AddressEntity> addressEntities = new ArrayList<>();
                for (Tip tip : tipList) {
                    // A bus line or a category has no point, so it cannot be picked as an address.
                    if (tip.getPoint() == null) {
                        continue;
                    }
                    // The second field joins district and name without a separator, so district
                    // "D" and name "N" give "DN".
                    addressEntities.add(new AddressEntity(
                            tip.getName(),
                            tip.getDistrict() + tip.getName(),
                            tip.getAdcode(),
                            tip.getPoint().getLatitude(),
                            tip.getPoint().getLongitude()
                    ));
                }
                adapter.setAddressEntities(addressEntities);
            }
        });
        // The reply comes later through the listener, which is why it rechecks the keyword against
        // the box.
        inputTips.requestInputtipsAsyn();
    }

    /**
     * On error only a toast shows; the list and localAddresses keep their previous contents.
     */
    private void loadAddresses() {
        new ApiAsyncTask<List<AddressEntity>>() {
            @Override
            protected List<AddressEntity> doInBackground() throws ApiException {
                return AddressApi.getInstance(context).getAddresses();
            }

            @Override
            protected void onPostExecute(List<AddressEntity> addresses) {
                super.onPostExecute(addresses);
                if (isError()) {
                    ToastHelper.makeText(context, message);
                } else {
                    localAddresses = addresses;
                    adapter.setAddressEntities(addresses);
                }
            }
        }.execute();
    }


    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow, handled by onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                finish();
                break;
        }

        return result ? result : super.onOptionsItemSelected(item);
    }


}

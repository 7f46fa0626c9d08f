package cn.com.belvetor.client.ui.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.ui.base.BaseActivity;

/**
 * 我的订单
 */
public class OrdersActivity extends BaseActivity {

    /**
     * 订单类型，同时用作标签标题：0 预约，1 进行中，2 待评价（没有对应的订单列表接口，不显示），3 待付款，4 历史。
     */
    public static final String[] ORDERS_TYPES_KEY = {"预约", "进行中", "待评价", "待付款", "历史"};

    private static final int[] TABS = {0, 1, 3, 4};

    public static void launch(Context context) {
        Intent intent = new Intent(context, OrdersActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        setupActionBar();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(TABS.length);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (TABS[position] == 0) {
                    return ScheduledFragment.newInstance();
                }
                return OrdersFragment.newInstance(ORDERS_TYPES_KEY[TABS[position]]);
            }

            @Override
            public int getCount() {
                return TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return ORDERS_TYPES_KEY[TABS[position]];
            }
        });
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_orders);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_orders, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_request_invoices) {
            RequestInvoicesActivity.launch(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

package cn.com.belvetor.client.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.service.AccountService;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.utils.ToastHelper;

/**
 * 设置
 */
public class SettingsActivity extends BaseActivity {

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupActionBar();

        findViewById(R.id.row_engineer_cooperation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EngineerCooperationActivity.launch(context);
            }
        });
        View btnLogout = findViewById(R.id.btn_logout);
        btnLogout.setVisibility(isLogin() ? View.VISIBLE : View.GONE);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(context, AccountService.class)
                        .setAction("cn.com.belvetor.client.action.logout"));
                ToastHelper.makeText(context, "已退出登录");
                finish();
            }
        });
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

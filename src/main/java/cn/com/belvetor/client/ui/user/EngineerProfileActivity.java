/*
 * Shows a read-only profile of one engineer identified by the "engineerId" extra. onCreate builds
 * the avatar display options, reads the id through onNewIntent, labels the four rows, then loads
 * the profile in the background. On success initData fills the avatar, title and rows and makes
 * the phone row send a local broadcast carrying the number. On failure only a toast with the API
 * message is shown.
 */
package cn.com.belvetor.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.EngineerProfile;
import cn.com.belvetor.client.net.EngineerApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.utils.ToastHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 工程师信息查看界面
 */
public class EngineerProfileActivity extends BaseActivity {

    /**
     * Shared ImageLoader singleton that downloads the avatar and applies the memory and disk
     * caching chosen in the options.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onCreate: a 1000 px corner radius rounds the avatar, default_avatar covers empty or
     * failed URIs, RGB_565 decoding drops alpha, and the view is cleared before each load.
     */
    private DisplayImageOptions displayAvatarOptions;

    private long engineerId;

    private ImageView imgAvatar;
    private TextView tvNickname;
    private TextView tvJobNumber;
    private TextView tvSignature;
    private TextView tvMobileNumber;
    private View rowMobileNumber;

    /**
     * The id travels as a long extra under "engineerId", which onNewIntent reads back.
     */
    public static void launch(Context context, long engineerId) {
        Intent intent = new Intent(context, EngineerProfileActivity.class);
        intent.putExtra("engineerId", engineerId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engineer_profile);
        setupActionBar();
        // 显示头像的配置
        displayAvatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        // 获取工程师ID信息
        onNewIntent(getIntent());

        // initView must run before loadEngineerProfile so the views exist when its onPostExecute
        // fills them.
        initView();
        loadEngineerProfile();
    }

    private void initView() {
        // 头像
        imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        // 初始化姓名行
        View rowName = findViewById(R.id.row_name);
        tvNickname = initRowData(rowName, "姓名", false);
        // 初始化工号行
        View rowJobNumber = findViewById(R.id.row_job_number);
        tvJobNumber = initRowData(rowJobNumber, "工号", false);
        // 初始化手机号行
        rowMobileNumber = findViewById(R.id.row_mobile_number);
        // Only the phone row shows the right arrow, marking it as tappable.
        tvMobileNumber = initRowData(rowMobileNumber, "联系电话", true);
        // 初始化签名行
        View rowSignature = findViewById(R.id.row_signature);
        tvSignature = initRowData(rowSignature, "签名", false);
    }

    /**
     * Called from onPostExecute on the main thread. Every field of engineer is read without a null
     * check.
     */
    private void initData(final EngineerProfile engineer) {
        // 显示头像
        if (!TextUtils.isEmpty(engineer.avatar)) {
            imageLoader.displayImage(engineer.avatar, imgAvatar, displayAvatarOptions);
        } else {
            // An empty avatar URL sets the default image directly, skipping the loader.
            imgAvatar.setImageResource(R.drawable.default_avatar);
        }
        // 显示工程师信息
        setActionBarTitle(engineer.nickname);
        tvNickname.setText(engineer.nickname);
        tvJobNumber.setText(engineer.jobNumber);
        tvMobileNumber.setText(engineer.mobileNumber);
        tvSignature.setText(engineer.signature);

        // The listener is attached only after the data arrives, so tapping the row before that
        // does nothing. The number comes from this engineer object.
        rowMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 发送广播，打开拨号界面
                Intent intent = new Intent();
                // The action and the message extra key must match what the local receiver listens
                // for; LocalBroadcastManager delivers only within this app's process.
                intent.setAction("cn.com.belvetor.client.action.call_tel");
                intent.putExtra("cn.com.belvetor.client.extra.message", engineer.mobileNumber);
                LocalBroadcastManager.getInstance(EngineerProfileActivity.this).sendBroadcast(intent);
            }
        });
    }

    /**
     * Each row layout holds a title, a content text and a right arrow. The arrow shows only when
     * clickEnable is true, and the content view is returned for initData to fill.
     */
    private TextView initRowData(View rowView, String rowName, boolean clickEnable) {
        TextView rowTitle = (TextView) rowView.findViewById(R.id.row_title);
        TextView rowContent = (TextView) rowView.findViewById(R.id.row_content);
        rowView.findViewById(R.id.image_arrow_right).setVisibility(clickEnable ? View.VISIBLE : View.GONE);
        rowTitle.setText(rowName);
        return rowContent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // -1 marks a missing extra, and then the screen finishes.
        engineerId = intent.getLongExtra("engineerId", -1);
        if (engineerId == -1) {
            finish();
        }
    }

    private void loadEngineerProfile() {
        new ApiAsyncTask<EngineerProfile>(context, "正在加载工程师信息……") {
            @Override
            protected EngineerProfile doInBackground() throws ApiException {
                // Runs off the main thread with the engineerId read in onCreate.
                return EngineerApi.getInstance(EngineerProfileActivity.this.context).getEngineerProfile(engineerId);
            }

            @Override
            protected void onPostExecute(EngineerProfile engineerProfile) {
                super.onPostExecute(engineerProfile);
                // On error the rows stay empty and the title is not set.
                if (isError()) {
                    ToastHelper.makeText(EngineerProfileActivity.this.context, message);
                } else {
                    initData(engineerProfile);
                }
            }
        }.execute();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Only initData sets the title, to the engineer's nickname.
     */
    private void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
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
}

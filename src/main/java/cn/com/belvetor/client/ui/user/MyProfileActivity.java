/*
 * Shows the stored profile of the logged-in user and lets each row change one field. A row tap
 * opens a dialog (nickname, gender, signature), starts another screen (mobile number, address), or
 * opens the local image picker, whose avatar pick returns through onActivityResult. Avatar,
 * nickname, gender and signature edits all go through editProfile, which calls UserApi on an
 * ApiAsyncTask and re-reads the profile on success. onResume re-reads the stored profile each
 * time, so changes made in the other screens show on return, and the screen closes when no profile
 * is stored.
 */
package cn.com.belvetor.client.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.LocalImage;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.net.UserApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.ui.gallery.LocalImageActivity;
import cn.com.belvetor.client.utils.ToastHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

/**
 * 个人信息
 */
public class MyProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes tell results apart in onActivityResult; only REQUEST_AVATAR is read there, and
     * address changes reach the screen through the refresh in onResume.
     */
    private static final int REQUEST_AVATAR = 1;
    private static final int REQUEST_ADDRESS = 2;

    /**
     * The library's process-wide loader, shared with every other screen that loads images.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in onCreate and used by refreshView for every avatar load.
     */
    private DisplayImageOptions displayAvatarOptions;

    private ImageView imgAvatar;
    private TextView tvNickname;
    private TextView tvGender;
    private TextView tvSignature;
    private TextView tvMobileNumber;
    private TextView tvAddress;

    /**
     * Plain start with no request code, so the caller gets no result back.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, MyProfileActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        // The 1000 px corner radius is given to RoundedBitmapDisplayer to round the avatar.
        // default_avatar covers an empty URI and a failed load. RGB_565 uses two bytes per pixel
        // instead of four and drops alpha. resetViewBeforeLoading clears the old image while the
        // new one loads. ImageScaleType.NONE decodes without downscaling.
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
        setupActionBar();
        // Views must be bound here, before onResume runs refreshView, or refreshView would write
        // to null fields.
        initView();
    }

    /**
     * Caches the text views that refreshView fills and makes this activity the listener of all six
     * rows, so every row tap lands in onClick.
     */
    private void initView() {
        imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        tvNickname = (TextView) findViewById(R.id.tv_nickname);
        tvGender = (TextView) findViewById(R.id.tv_gender);
        tvSignature = (TextView) findViewById(R.id.tv_signature);
        tvMobileNumber = (TextView) findViewById(R.id.tv_mobile_number);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        findViewById(R.id.row_avatar).setOnClickListener(this);
        findViewById(R.id.row_nickname).setOnClickListener(this);
        findViewById(R.id.row_gender).setOnClickListener(this);
        findViewById(R.id.row_signature).setOnClickListener(this);
        findViewById(R.id.row_mobile_number).setOnClickListener(this);
        findViewById(R.id.row_address).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 修改手机号码、地址后返回时刷新
        refreshView();
    }

    /**
     * Reads the profile from storage on each call rather than keeping a copy, so it always shows
     * what was last stored.
     */
    private void refreshView() {
        UserProfile profile = UserProfile.read(context);
        // With no stored profile there is nothing to show or edit, so the screen closes.
        if (profile == null) {
            finish();
            return;
        }
        // A null or empty avatar URI sets the default drawable directly instead of going through
        // the loader.
        if (!TextUtils.isEmpty(profile.avatar)) {
            imageLoader.displayImage(profile.avatar, imgAvatar, displayAvatarOptions);
        } else {
            imgAvatar.setImageResource(R.drawable.default_avatar);
        }
        tvNickname.setText(profile.nickname);
        tvGender.setText(profile.getGenderString());
        tvSignature.setText(profile.signature);
        tvMobileNumber.setText(profile.mobileNumber);
        tvAddress.setText(profile.getAddress());
    }

    @Override
    public void onClick(View v) {
        // Read on every click and possibly null, so the nickname and signature dialogs prefill an
        // empty string in that case.
        final UserProfile profile = UserProfile.read(context);
        switch (v.getId()) {
            case R.id.row_avatar:
                // The picked file arrives later in onActivityResult under REQUEST_AVATAR.
                LocalImageActivity.launch(this, REQUEST_AVATAR, 1, null);
                break;
            case R.id.row_nickname:
                new MaterialDialog.Builder(context)
                        .title("修改昵称")
                        .input("请输入昵称", profile == null ? "" : profile.nickname, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                // The trimmed text goes straight to editProfile; no emptiness
                                // check is made here.
                                editProfile(R.id.row_nickname, input.toString().trim());
                            }
                        })
                        .show();
                break;
            case R.id.row_gender:
                new MaterialDialog.Builder(context)
                        .title("修改性别")
                        .items("男", "女")
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // The tapped label ("男" or "女") is turned into a code by
                                // UserProfile.getGenderCode, and that code is what gets saved.
                                editProfile(R.id.row_gender, UserProfile.getGenderCode(text.toString()));
                            }
                        })
                        .show();
                break;
            case R.id.row_signature:
                new MaterialDialog.Builder(context)
                        .title("修改签名")
                        .input("请输入签名", profile == null ? "" : profile.signature, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                editProfile(R.id.row_signature, input.toString().trim());
                            }
                        })
                        .show();
                break;
            case R.id.row_mobile_number:
                // The mobile number is edited on its own screen; onResume shows the new number on
                // return.
                EditMobileActivity.launch(context);
                break;
            case R.id.row_address:
                // Started for a result that onActivityResult does not read; the refresh in
                // onResume shows the new address.
                MyProfileAddressActivity.launch(this, REQUEST_ADDRESS);
                break;
        }
    }

    /**
     * @param rowId 修改项所在行
     * @param data  新的值；头像为本地图片文件
     */
    private void editProfile(final int rowId, final String data) {
        // The message is shown while the task runs. A rowId outside the four cases makes no call
        // and still ends as a success.
        new ApiAsyncTask<Void>(context, "正在保存……") {
            @Override
            protected Void doInBackground() throws ApiException {
                // Qualified with the outer class so the activity's context is used inside the
                // anonymous task.
                UserApi userApi = UserApi.getInstance(MyProfileActivity.this.context);
                switch (rowId) {
                    case R.id.row_avatar:
                        userApi.editAvatar(data);
                        break;
                    case R.id.row_nickname:
                        userApi.editNickname(data);
                        break;
                    case R.id.row_gender:
                        userApi.editGender(data);
                        break;
                    case R.id.row_signature:
                        userApi.editSignature(data);
                        break;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // isError() and message are read from ApiAsyncTask after its own onPostExecute has
                // run.
                if (isError()) {
                    ToastHelper.makeText(MyProfileActivity.this.context, message);
                } else {
                    ToastHelper.makeText(MyProfileActivity.this.context, "修改成功！");
                    // refreshView reads only stored data, so the new value shows only if the
                    // UserApi call has written it to the stored profile.
                    refreshView();
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result intent leaves the avatar unchanged.
        if (requestCode == REQUEST_AVATAR && resultCode == RESULT_OK && data != null) {
            // The key must match the one the picker writes its picks under.
            ArrayList<LocalImage> images = data.getParcelableArrayListExtra("cn.com.belvetor.client.extra.local_image");
            if (images != null && images.size() > 0) {
                // Only the first pick is used, and its local file name is what editProfile sends.
                editProfile(R.id.row_avatar, images.get(0).getFileName());
            }
        }
    }

    private void setupActionBar() {
        // Null when the theme has no action bar, in which case the title and Up arrow are skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_my_profile);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow only closes this screen and returns to whatever screen lies beneath it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

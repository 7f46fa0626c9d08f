/*
 * Changes the account's mobile number. It reuses the verification layout, lets a
 * VerifyMobileController handle sending and holding the code, and prefills the field from the
 * stored UserProfile. Pressing the button checks that the number still matches the one the code
 * was sent to, then calls UserApi in the background. Success shows a toast and closes the screen;
 * an error shows the API message.
 */
package cn.com.belvetor.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.net.UserApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.utils.ToastHelper;

/**
 * 修改手机号码界面
 */
public class EditMobileActivity extends BaseActivity {

    private EditText editMobileNumber;
    private VerifyMobileController verifyMobileController;

    public static void launch(Context context) {
        Intent intent = new Intent(context, EditMobileActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with registration, so the button label is replaced further down.
        setContentView(R.layout.activity_register_verify);
        setupActionBar();
        initView();
    }

    private void initView() {
        // 输入框
        editMobileNumber = (EditText) findViewById(R.id.edit_mobile_number);
        // The controller asks this listener for the launch type and for the current trimmed input
        // whenever it needs them.
        verifyMobileController = new VerifyMobileController(findViewById(R.id.view_verify_mobile), context, new VerifyMobileController.VerifyListener() {
            @Override
            public int getLaunchType() {
                // 修改手机号码
                return VerifyMobileController.LAUNCH_TYPE_EDIT_MOBILE;
            }

            @Override
            public String getMobileNumber() {
                return editMobileNumber.getText().toString().trim();
            }
        });
        // 显示当前手机号码
        UserProfile profile = UserProfile.read(this);
        if (profile != null && !TextUtils.isEmpty(profile.mobileNumber)) {
            editMobileNumber.setText(profile.mobileNumber);
            // Puts the cursor after the prefilled number.
            editMobileNumber.setSelection(editMobileNumber.getText().toString().trim().length());
        }
        // 下一步按钮
        Button btnNextStep = (Button) findViewById(R.id.btn_next_step);
        btnNextStep.setText("完成修改");
        btnNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doNextStep();
            }
        });
    }

    private void doNextStep() {
        // The match check applies only once the controller holds a number, that is, after a code
        // was requested. For example, a code sent to one number followed by editing the field to
        // another gives the toast and no request.
        final String mobileNumber = editMobileNumber.getText().toString().trim();
        // 校验手机号码是否与发送验证码时一致
        if (!TextUtils.isEmpty(verifyMobileController.getMobileNumber())
                && !verifyMobileController.getMobileNumber().equals(mobileNumber)) {
            ToastHelper.makeText(context, "手机号码已被修改，请重新发送验证码！");
            return;
        }
        final String code = verifyMobileController.getCode();
        // With no code entered, nothing happens and no message is shown.
        if (!TextUtils.isEmpty(verifyMobileController.getCode())) {
            // ApiAsyncTask shows the given progress text while doInBackground runs. onPostExecute
            // calls super first, then reads the inherited isError and message.
            new ApiAsyncTask<Void>(context, "正在修改手机号码……") {
                @Override
                protected Void doInBackground() throws ApiException {
                    UserApi.getInstance(EditMobileActivity.this.context).editMobileNumber(mobileNumber, code);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (isError()) {
                        ToastHelper.makeText(EditMobileActivity.this.context, message);
                    } else {
                        ToastHelper.makeText(EditMobileActivity.this.context, "修改成功！");
                        EditMobileActivity.this.finish();
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // verifyMobileController is created in initView during onCreate, so it is released here
        // together with the activity.
        verifyMobileController.onDestroy();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_my_profile_phone);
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
}

package cn.com.belvetor.client.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.AccountApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.utils.RegularHelper;
import cn.com.belvetor.client.utils.ToastHelper;

/**
 * 登录注册界面：登录、注册、找回密码三个面板。
 */
public class LoginRegisterActivity extends BaseActivity {

    private static final int REQUEST_RESET_PASSWORD = 1;

    private View viewLogin;
    private View viewRegister;
    private View viewReset;

    private EditText editLoginMobileNumber;
    private EditText editLoginPassword;
    private EditText editRegisterMobileNumber;
    private EditText editRegisterPassword;
    private EditText editRegisterPasswordConfirm;
    private EditText editResetMobileNumber;

    private VerifyMobileController registerVerifyController;
    private VerifyMobileController resetVerifyController;

    public static void launch(Context context) {
        Intent intent = new Intent(context, LoginRegisterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        initView();
        showPanel(viewLogin);
    }

    private void initView() {
        viewLogin = findViewById(R.id.ll_login);
        viewRegister = findViewById(R.id.ll_register);
        viewReset = findViewById(R.id.ll_reset);

        // 登录
        editLoginMobileNumber = (EditText) findViewById(R.id.edit_login_mobile_number);
        editLoginPassword = (EditText) findViewById(R.id.edit_login_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        findViewById(R.id.tv_to_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(viewRegister);
            }
        });
        findViewById(R.id.tv_to_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(viewReset);
            }
        });

        // 注册
        editRegisterMobileNumber = (EditText) findViewById(R.id.edit_register_mobile_number);
        editRegisterPassword = (EditText) findViewById(R.id.edit_register_password);
        editRegisterPasswordConfirm = (EditText) findViewById(R.id.edit_register_password_confirm);
        registerVerifyController = new VerifyMobileController(findViewById(R.id.view_register_verify), context, new VerifyMobileController.VerifyListener() {
            @Override
            public String getMobileNumber() {
                return editRegisterMobileNumber.getText().toString().trim();
            }

            @Override
            public int getLaunchType() {
                return VerifyMobileController.LAUNCH_TYPE_REGISTER;
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });

        // 找回密码
        editResetMobileNumber = (EditText) findViewById(R.id.edit_reset_mobile_number);
        resetVerifyController = new VerifyMobileController(findViewById(R.id.view_reset_verify), context, new VerifyMobileController.VerifyListener() {
            @Override
            public String getMobileNumber() {
                return editResetMobileNumber.getText().toString().trim();
            }

            @Override
            public int getLaunchType() {
                return VerifyMobileController.LAUNCH_TYPE_RESET_PASSWORD;
            }
        });
        findViewById(R.id.btn_reset_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResetNextStep();
            }
        });
    }

    private void showPanel(View panel) {
        viewLogin.setVisibility(panel == viewLogin ? View.VISIBLE : View.GONE);
        viewRegister.setVisibility(panel == viewRegister ? View.VISIBLE : View.GONE);
        viewReset.setVisibility(panel == viewReset ? View.VISIBLE : View.GONE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (panel == viewRegister) {
                actionBar.setTitle(R.string.title_activity_register);
            } else if (panel == viewReset) {
                actionBar.setTitle(R.string.title_activity_find_password);
            } else {
                actionBar.setTitle(R.string.title_activity_login_register);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void doLogin() {
        final String mobileNumber = editLoginMobileNumber.getText().toString().trim();
        final String password = editLoginPassword.getText().toString().trim();
        if (!RegularHelper.verifyMobileNumber(mobileNumber)) {
            ToastHelper.makeText(context, R.string.error_invalid_mobile_number);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastHelper.makeText(context, "请输入密码");
            return;
        }
        hideKeyboard();
        new ApiAsyncTask<Void>(context, "正在登录……") {
            @Override
            protected Void doInBackground() throws ApiException {
                // login keeps the token and profile and posts LoginEvent.
                AccountApi.getInstance(LoginRegisterActivity.this.context).login(mobileNumber, password);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isError()) {
                    ToastHelper.makeText(LoginRegisterActivity.this.context, message);
                } else {
                    ToastHelper.makeText(LoginRegisterActivity.this.context, "登录成功！");
                    finish();
                }
            }
        }.execute();
    }

    private void doRegister() {
        final String mobileNumber = editRegisterMobileNumber.getText().toString().trim();
        if (!TextUtils.isEmpty(registerVerifyController.getMobileNumber())
                && !registerVerifyController.getMobileNumber().equals(mobileNumber)) {
            ToastHelper.makeText(context, "手机号码已被修改，请重新发送验证码！");
            return;
        }
        final String code = registerVerifyController.getCode();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        final String password = editRegisterPassword.getText().toString().trim();
        String passwordConfirm = editRegisterPasswordConfirm.getText().toString().trim();
        if (!RegularHelper.verifyPassword(password, passwordConfirm)) {
            ToastHelper.makeText(context, R.string.error_invalid_password);
            return;
        }
        hideKeyboard();
        new ApiAsyncTask<Void>(context, "正在注册……") {
            @Override
            protected Void doInBackground() throws ApiException {
                // register keeps the token and profile and posts LoginEvent.
                AccountApi.getInstance(LoginRegisterActivity.this.context).register(mobileNumber, password, code);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isError()) {
                    ToastHelper.makeText(LoginRegisterActivity.this.context, message);
                } else {
                    ToastHelper.makeText(LoginRegisterActivity.this.context, "注册成功！");
                    finish();
                }
            }
        }.execute();
    }

    private void doResetNextStep() {
        final String mobileNumber = editResetMobileNumber.getText().toString().trim();
        if (!TextUtils.isEmpty(resetVerifyController.getMobileNumber())
                && !resetVerifyController.getMobileNumber().equals(mobileNumber)) {
            ToastHelper.makeText(context, "手机号码已被修改，请重新发送验证码！");
            return;
        }
        String code = resetVerifyController.getCode();
        if (!TextUtils.isEmpty(code)) {
            ResetPsdTwoActivity.launch(this, mobileNumber, code, REQUEST_RESET_PASSWORD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 密码重置成功后回到登录面板
        if (requestCode == REQUEST_RESET_PASSWORD && resultCode == Activity.RESULT_OK) {
            editLoginMobileNumber.setText(editResetMobileNumber.getText());
            editLoginPassword.setText("");
            showPanel(viewLogin);
        }
    }

    @Override
    public void onBackPressed() {
        if (viewLogin.getVisibility() != View.VISIBLE) {
            showPanel(viewLogin);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        registerVerifyController.onDestroy();
        resetVerifyController.onDestroy();
    }
}

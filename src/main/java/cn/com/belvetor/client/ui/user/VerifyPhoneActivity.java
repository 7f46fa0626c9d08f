/*
 * Runs a phone-verification screen: the user requests an SMS code for a number, then submits that
 * code either to continue registration or, when launched with the "isUpdateTel" extra, to change
 * the account's phone number. SendVerifyCodeTask sends the code in the background, and on success
 * it records the number and starts a 60-second countdown. A runnable that reposts itself drives
 * TimeHandler, which relabels the send button and re-enables it when the countdown ends. The
 * submit button checks the sent state and the code, then either opens RegisterPsdActivity or runs
 * UpdatePhoneTask, which ends with RESULT_OK.
 */
package cn.com.belvetor.client.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.api.UserApi;
import cn.com.belvetor.client.utils.ProgressBarHelper;
import cn.com.belvetor.client.utils.RegularHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import java.lang.ref.WeakReference;

/**
 * 功能说明：验证手机号码
 */
public class VerifyPhoneActivity extends AppCompatActivity {

    /**
     * Countdown label for the send button; %d is filled with the remaining seconds on each tick.
     */
    private static final String STRING_VERIFY_TIME = "重新获取（%d）";

    private View view_content;
    private ProgressBar progressBar;
    private EditText edit_phone;
    private EditText edit_verify_code;
    private Button btn_get_verify_code;
    private ProgressBar progressBar_send_verify_code;

    private TimeHandler timeHandler;
    private String phone;
    /**
     * Seconds left in the countdown; startCountDown resets it to 60 before each run.
     */
    private int time = 60;
    /**
     * Set to true only after a send succeeds and never cleared, so a later failed resend still
     * allows submitting.
     */
    private boolean isSendVerifyCode = false;
    private boolean isUpdateTel = false;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, VerifyPhoneActivity.class));
    }

    //更换手机号码
    public static void launchUpdateTel(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, VerifyPhoneActivity.class);
        // The key must match the one onNewIntent reads, or update mode silently falls back to
        // registration.
        intent.putExtra("isUpdateTel", true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_verify);
        // Called before setupActionBar and initView because both read isUpdateTel; with the order
        // reversed, update mode would show the registration title and button text.
        onNewIntent(getIntent());
        setupActionBar();
        initView();
        // Created after the views because the handler is first used only once a send succeeds.
        timeHandler = new TimeHandler(this);
    }

    private void initView() {
        view_content = findViewById(R.id.view_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        edit_phone = (EditText) findViewById(R.id.edit_mobile_number);
        edit_verify_code = (EditText) findViewById(R.id.edit_verify_code);
        btn_get_verify_code = (Button) findViewById(R.id.btn_get_verify_code);
        progressBar_send_verify_code = (ProgressBar) findViewById(R.id.progressBar_send_verify_code);
        Button btn_next_step = (Button) findViewById(R.id.btn_next_step);
        btn_next_step.setText(isUpdateTel ? "修改" : "下一步");
        btn_next_step.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doNextStep();
            }
        });
        btn_get_verify_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        isUpdateTel = intent.getBooleanExtra("isUpdateTel", false);
    }

    /**
     * The checks run in order, so the first failing one shows its toast and nothing is submitted.
     */
    private void doNextStep() {
        String code = edit_verify_code.getText().toString().trim();
        // The phone field is stored when a send succeeds, not when this button is pressed.
        // Editing the field afterwards without a successful resend still submits the earlier number.
        if (!isSendVerifyCode) {
            ToastHelper.makeText(this, "请先发送验证码");
        } else if (TextUtils.isEmpty(code)) {
            ToastHelper.makeText(this, "请输入验证码");
        } else if (!RegularHelper.verifyCode(code)) {
            ToastHelper.makeText(this, "必须输入6位验证码");
        } else {
            if (isUpdateTel) {
                new UpdatePhoneTask().execute(phone, code);
            } else {
                // Finishing here keeps Back from the password screen from returning to this one.
                RegisterPsdActivity.launch(this, phone, code);
                finish();
            }
        }
    }

    private void sendVerifyCode() {
        // This local shadows the field; the field is updated only in
        // SendVerifyCodeTask.onPostExecute after a successful send.
        String phone = edit_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastHelper.makeText(this, "请输入手机号码");
        } else if (!RegularHelper.verifyPhone(phone)) {
            ToastHelper.makeText(this, "您输入的手机号码格式不正确");
        } else {
            new SendVerifyCodeTask().execute(phone);
        }
    }

    private class SendVerifyCodeTask extends AsyncTask<String, Void, String> {

        /**
         * Carries the number from doInBackground to onPostExecute, so the field records the number
         * actually sent.
         */
        private String phone;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled to stop overlapping sends; it is re-enabled here on failure, or by
            // TimeHandler when the countdown ends.
            btn_get_verify_code.setEnabled(false);
            progressBar_send_verify_code.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // A null result means success. Otherwise the result holds the error message from
            // ApiException (the unknown-error text when it has none), which is shown to the user.
            String message = null;
            phone = params[0];
            try {
                UserApi.getInstance(VerifyPhoneActivity.this).sendVerifyCode(phone);
            } catch (ApiException e) {
                e.printStackTrace();
                message = TextUtils.isEmpty(e.getMessage()) ? getString(R.string.error_message_unknown) : e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar_send_verify_code.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(result)) {
                ToastHelper.makeText(VerifyPhoneActivity.this, result);
                btn_get_verify_code.setEnabled(true);
            } else {
                ToastHelper.makeText(VerifyPhoneActivity.this, "短信验证码已发送");
                isSendVerifyCode = true;
                VerifyPhoneActivity.this.phone = phone;
                startCountDown();
            }
        }
    }

    private void startCountDown() {
        // post runs the first tick at once, so the label drops to 59 immediately instead of
        // waiting a second.
        time = 60;
        timeHandler.post(runnable);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Message message = Message.obtain();
            // What 1 is the only case TimeHandler handles and the one onDestroy removes.
            message.what = 1;
            timeHandler.sendMessage(message);
            // The runnable posts itself again one second later, and that is the whole loop. Only
            // removeCallbacks, in the handler or in onDestroy, ends it.
            timeHandler.postDelayed(runnable, 1000);
        }
    };

    private static class TimeHandler extends Handler {

        /**
         * A weak reference keeps queued messages from holding the activity in memory.
         */
        private WeakReference<VerifyPhoneActivity> activityWeakReference;

        public TimeHandler(VerifyPhoneActivity verifyPhoneActivity) {
            activityWeakReference = new WeakReference<>(verifyPhoneActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VerifyPhoneActivity verifyPhoneActivity = activityWeakReference.get();
            switch (msg.what) {
                case 1:
                    verifyPhoneActivity.time--;
                    // Starting from 60, ticks show 59 down to 0, and the 61st tick makes it -1,
                    // which restores the label and enables the button about 60 seconds after the
                    // send.
                    if (verifyPhoneActivity.time < 0) {
                        verifyPhoneActivity.btn_get_verify_code.setText(R.string.action_verify_code);
                        verifyPhoneActivity.btn_get_verify_code.setEnabled(true);
                        // Removing the runnable stops the one-second repost loop; without this the
                        // ticks would continue with negative values.
                        verifyPhoneActivity.timeHandler.removeCallbacks(verifyPhoneActivity.runnable);
                    } else {
                        verifyPhoneActivity.btn_get_verify_code.setText(String.format(STRING_VERIFY_TIME, verifyPhoneActivity.time));
                        verifyPhoneActivity.btn_get_verify_code.setEnabled(false);
                    }
                    break;
            }
        }
    }

    private class UpdatePhoneTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar against view_content until onPostExecute hides it again.
            ProgressBarHelper.showProgress(VerifyPhoneActivity.this, view_content, progressBar, true);
        }

        @Override
        protected String doInBackground(String... params) {
            String message = null;
            String phone = params[0];
            String code = params[1];
            try {
                UserApi.getInstance(VerifyPhoneActivity.this).updatePhone(phone, code);
            } catch (ApiException e) {
                e.printStackTrace();
                message = TextUtils.isEmpty(e.getMessage()) ? getString(R.string.error_message_unknown) : e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressBarHelper.showProgress(VerifyPhoneActivity.this, view_content, progressBar, false);
            if (!TextUtils.isEmpty(result)) {
                // On failure the screen stays open so the user can correct the code and retry.
                ToastHelper.makeText(VerifyPhoneActivity.this, result);
            } else {
                // Reported to the caller that used launchUpdateTel, through its requestCode.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both the pending runnable and any queued tick, so the handler does not touch this
        // activity's views after it is destroyed.
        timeHandler.removeCallbacks(runnable);
        timeHandler.removeMessages(1);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isUpdateTel) {
                actionBar.setTitle(R.string.title_activity_my_profile_phone);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here and returns true; other items go to the superclass.
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            //判断是否是更新个人手机号码，不是，则直接返回至登陆注册界面
            if (!isUpdateTel) {
                // In registration mode, Up goes to the login/register screen rather than only
                // closing this one.
                LoginRegisterActivity.launch(this);
            }
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}

/*
 * Drives the SMS verification-code step shared by registration, password reset and mobile change.
 * The button asks the listener for the launch type and number, and sendVerifyCode validates the
 * number and calls the matching verification API on a background task. On success it records the
 * number, marks a code as sent and starts a countdown. The countdown posts a Runnable that sends a
 * message to a static Handler, and the Handler updates the button, decrements time and reposts
 * until time runs out. getCode returns a code only after a send has succeeded, and the owner must
 * call onDestroy to stop pending ticks.
 */
package cn.com.belvetor.client.ui.user;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.VerifyApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.utils.RegularHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 手机验证码控制器
 *
 */
public class VerifyMobileController {

    /**
     * The launch type picks which verification API doInBackground calls; a value outside these
     * three sends nothing but still takes the success path.
     */
    public static final int LAUNCH_TYPE_REGISTER = 1;
    public static final int LAUNCH_TYPE_RESET_PASSWORD = 2;
    public static final int LAUNCH_TYPE_EDIT_MOBILE = 3;

    /**
     * Message code used both to send countdown ticks and to clear them; removeMessages works only
     * if the two match.
     */
    private static final int TIME_VERIFY_MESSAGE_WHAT = 96;
    private static final String STRING_VERIFY_TIME = "重新获取（%d）";

    private Context context;
    private View root;
    private EditText editVerifyCode;
    private Button btnGetVerifyCode;

    /**
     * Seconds left in the countdown; it is reset to 60 on each successful send and read by
     * TimeHandler.
     */
    private int time = 60;
    /**
     * Set only after a send succeeds and never cleared, so getCode keeps accepting codes after the
     * countdown ends.
     */
    private boolean isSendVerifyCode = false;
    private VerifyListener listener;
    /**
     * Number that the last successful send went to, which may differ from what the listener
     * returns now; null until a send succeeds.
     */
    private String mobileNumber = null;

    public VerifyMobileController(View rootView, Context context, VerifyListener listener) {
        this.root = rootView;
        this.context = context;
        this.listener = listener;

        initView();
    }

    private void initView() {
        //noinspection ConstantConditions
        editVerifyCode = (EditText)root.findViewById(R.id.edit_verify_code);
        //noinspection ConstantConditions
        btnGetVerifyCode = (Button)root.findViewById(R.id.btn_get_verify_code);
        btnGetVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the button does nothing, because the number and launch type
                // come only from it.
                if (listener != null) {
                    sendVerifyCode(listener.getLaunchType(), listener.getMobileNumber());
                }
            }
        });
    }

    public String getCode() {
        String code = editVerifyCode.getText().toString().trim();

        // A code is returned only when a send has succeeded and the entered text passes
        // RegularHelper.verifyCode; in every other case the caller gets null after a toast.
        if (isSendVerifyCode &&  RegularHelper.verifyCode(code)) {
            return code;
        } else {
            ToastHelper.makeText(context, "请先点击发送验证码！");
        }
        return null;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void sendVerifyCode(final int launchType, final String mobileNumber) {

        if (!RegularHelper.verifyMobileNumber(mobileNumber)) {
            ToastHelper.makeText(context, R.string.error_invalid_mobile_number);
            return;
        }

        new ApiAsyncTask<Void>(context, "正在请求发送验证码……") {

            @Override
            protected Void doInBackground() throws ApiException {
                switch (launchType) {
                    case LAUNCH_TYPE_REGISTER:
                        VerifyApi.getInstance(VerifyMobileController.this.context).register(mobileNumber);
                        break;
                    case LAUNCH_TYPE_RESET_PASSWORD:
                        VerifyApi.getInstance(VerifyMobileController.this.context).resetPsd(mobileNumber);
                        break;
                    case LAUNCH_TYPE_EDIT_MOBILE:
                        VerifyApi.getInstance(VerifyMobileController.this.context).editMobileNumber(mobileNumber);
                        break;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isError()) {
                    ToastHelper.makeText(VerifyMobileController.this.context, message);
                } else {
                    ToastHelper.makeText(VerifyMobileController.this.context, "短信验证码已发送");
                    isSendVerifyCode = true;
                    // The outer field is set only here, so getMobileNumber reports the number a
                    // code really went to and never one from a failed attempt.
                    VerifyMobileController.this.mobileNumber = mobileNumber;

                    // do count down
                    startGetVerifyCode();
                }
            }
        }.execute();
    }

    /**
     * Each successful send restarts the countdown at 60, dropping a tick still pending from an
     * earlier send; the handler is created lazily and kept until the countdown ends or onDestroy
     * runs.
     */
    private void startGetVerifyCode() {

        if (timeHandler == null) {
            timeHandler = new TimeHandler(this);
        }
        // Clearing both the queued runnable and any queued message stops an earlier countdown from
        // ticking alongside the new one.
        timeHandler.removeCallbacks(runnable);
        timeHandler.removeMessages(TIME_VERIFY_MESSAGE_WHAT);
        time = 60;
        postVerifyDelayed();
    }

    private void postVerifyDelayed() {
        // Each tick goes through the runnable one second later, and the runnable then sends the
        // message the handler counts on.
        timeHandler.postDelayed(runnable, 1000);
    }

    private TimeHandler timeHandler;

    /**
     * Static with a weak reference, so queued ticks do not keep the controller and its views
     * reachable; once the controller is collected, a tick just returns.
     */
    private static class TimeHandler extends Handler {

        private WeakReference<VerifyMobileController> controllerWeakReference;

        public TimeHandler(VerifyMobileController controller) {
            controllerWeakReference = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VerifyMobileController controller = controllerWeakReference.get();
            if (controller == null) {
                return;
            }
            // Trace from 60: the first tick, one second after the send, shows 59 and disables the
            // button. The sixtieth tick shows 0, and the next one restores the label, enables the
            // button and tears the handler down.
            if (controller.time <= 0) {
                controller.btnGetVerifyCode.setText(R.string.action_verify_code);
                controller.btnGetVerifyCode.setEnabled(true);
                controller.onDestroy();
            } else {
                controller.time--;
                controller.btnGetVerifyCode.setEnabled(false);
                controller.btnGetVerifyCode.setText(String.format(Locale.ENGLISH, STRING_VERIFY_TIME, controller.time));

                // start tick
                controller.postVerifyDelayed();
            }
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // After onDestroy the handler is null, so a runnable that fires after that point sends
            // nothing.
            if (timeHandler != null) {
                timeHandler.sendEmptyMessage(TIME_VERIFY_MESSAGE_WHAT);
            }
        }
    };

    /**
     * Cancels any pending tick and drops the handler; a later successful send creates a new one.
     */
    public void onDestroy() {
        if (timeHandler != null) {
            timeHandler.removeCallbacks(runnable);
            timeHandler.removeMessages(TIME_VERIFY_MESSAGE_WHAT);
            timeHandler = null;
        }
    }

    /**
     * Implemented by the owning screen to supply, at click time, the number to verify and one of
     * the LAUNCH_TYPE values.
     */
    public interface VerifyListener {
        String getMobileNumber();
        int getLaunchType();
    }
}

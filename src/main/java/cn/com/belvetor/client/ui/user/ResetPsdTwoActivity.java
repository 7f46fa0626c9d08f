/*
 * Second step of a password reset: it receives the mobile number and verification code from the
 * caller and checks both, then collects a new password twice and sends number, password and code
 * to the account API on a background task. onCreate reads the extras through onNewIntent before it
 * builds the views, and the finish button starts doReset. A successful reset returns RESULT_OK to
 * the launching activity and closes the screen, while invalid extras close it at once with a
 * toast.
 */
package cn.com.belvetor.client.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.AccountApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.utils.RegularHelper;
import cn.com.belvetor.client.utils.ToastHelper;

public class ResetPsdTwoActivity extends BaseActivity {


    /**
     * Starts this screen for a result, so the caller learns through onActivityResult with
     * requestCode whether the reset succeeded; the extra keys must match those read in
     * onNewIntent.
     */
    public static void launch(Activity context, String mobileNumber, String code, int requestCode) {
        Intent intent = new Intent(context, ResetPsdTwoActivity.class);
        intent.putExtra("mobileNumber", mobileNumber);
        intent.putExtra("code", code);
        context.startActivityForResult(intent, requestCode);
    }

    private String mobileNumber;
    private String code;
    private EditText editPassword;
    private EditText editPasswordConfirm;
    private Button btnReset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_psd);

        // Reuses onNewIntent to read and validate the launch extras, so the first launch and any
        // later delivered intent share one check.
        onNewIntent(getIntent());

        editPassword = (EditText)findViewById(R.id.edit_password);
        editPasswordConfirm = (EditText)findViewById(R.id.edit_password_confirm);
        btnReset = (Button)findViewById(R.id.btn_finish_register);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReset();
            }
        });

        // Must run after btnReset is assigned, because setupActionBar sets the button's text.
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_activity_reset_psd));
            // The button label is set here only when an action bar exists; otherwise the layout's
            // own text stays.
            btnReset.setText(getString(R.string.action_finish_reset));

            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The Up arrow only closes this screen and sets no result, which the caller sees as
            // cancelled.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Missing extras come back as null here, and the checks below then have to reject them.
        mobileNumber = intent.getStringExtra("mobileNumber");
        code = intent.getStringExtra("code");

        // If either value fails its format check, the screen ends with a toast and the values
        // never reach the API.
        if (!RegularHelper.verifyMobileNumber(mobileNumber) || !RegularHelper.verifyCode(code)) {
            ToastHelper.makeText(context, "数据传输错误");
            finish();
        }
    }

    private void doReset() {
        final String password = editPassword.getText().toString().trim();
        final String passwordConfirm = editPasswordConfirm.getText().toString().trim();

        // Both trimmed entries go to one check; on failure nothing is sent and the user stays on
        // the form.
        if (!RegularHelper.verifyPassword(password, passwordConfirm)) {
            ToastHelper.makeText(context, R.string.error_invalid_password);
            return;
        }

        // execute resetPsd
        new ApiAsyncTask<Void>(context, "正在重置密码……") {
            @Override
            protected Void doInBackground() throws ApiException {
                // Runs off the main thread; the task reports failure through isError() and
                // message, which onPostExecute reads.
                AccountApi.getInstance(ResetPsdTwoActivity.this.context)
                        .resetPsd(mobileNumber, password, code);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isError()) {
                    ToastHelper.makeText(ResetPsdTwoActivity.this.context, message);
                } else {
                    ToastHelper.makeText(ResetPsdTwoActivity.this.context, "重置成功！");
                    // Only the success path sets RESULT_OK, so the launcher can tell a finished
                    // reset from a back press.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }.execute();

    }

}

/*
 * Final registration step: receives a phone number and verification code as intent extras, asks
 * for a password twice and registers through the user API. The extras are read in onNewIntent,
 * which onCreate also calls directly, and the activity closes at once if either is missing. After
 * local checks, a background task sends phone, code and password; success opens MainActivity and
 * closes this screen, while failure shows the server message as a toast.
 */
package cn.com.belvetor.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.api.UserApi;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.utils.ProgressBarHelper;
import cn.com.belvetor.client.utils.ToastHelper;

/**
 * 注册 密码活动，
 *
 */

public class RegisterPsdActivity extends AppCompatActivity {

    private View view_content;
    private ProgressBar progressBar;

    private EditText edit_password;
    private EditText text_password_repeat;
    private String phone;
    private String code;

    /**
     * Both extras are required; onNewIntent finishes the activity if either is null or empty.
     */
    public static void launch(Context context,String phone,String code){
        Intent intent = new Intent(context, RegisterPsdActivity.class);
        intent.putExtra("phone",phone);
        intent.putExtra("code",code);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_psd);
        // Calling onNewIntent here reuses its extra-reading and validation for the first launch;
        // finish() there only closes the screen after onCreate, so the view setup below still
        // runs.
        onNewIntent(getIntent());
        view_content = findViewById(R.id.view_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        edit_password = (EditText) findViewById(R.id.edit_password);
        text_password_repeat = (EditText) findViewById(R.id.text_password_repeat);
        findViewById(R.id.btn_finish_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRegister();
            }
        });
        setupActionBar();

    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mid = item.getItemId();
        if (mid == android.R.id.home){
            // Going up reopens the login/register screen explicitly instead of only returning to
            // the previous activity.
            LoginRegisterActivity.launch(this);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        phone = intent.getStringExtra("phone");
        code = intent.getStringExtra("code");

        // TextUtils.isEmpty treats a missing extra (null) the same as an empty string.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)){
            ToastHelper.makeText(this,"数据传输错误");
            finish();
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty password, then empty confirmation,
     * then mismatch. Both inputs are trimmed first, so spaces at either end never count toward a
     * match.
     */
    private void doRegister(){
        String password = edit_password.getText().toString().trim();
        String passwordConfirm = text_password_repeat.getText().toString().trim();

        if (TextUtils.isEmpty(password)){
            ToastHelper.makeText(this,"请输入密码");
        }else if (TextUtils.isEmpty(passwordConfirm)){
            ToastHelper.makeText(this,"请输入确认密码");
        }else if (!password.equals(passwordConfirm)){
            ToastHelper.makeText(this,"密码与确认密码不一致");
        }else{
            // Only the password is passed to the task; phone and code are read from the fields
            // that onNewIntent filled.
            new RegisterTask().execute(password);
        }
    }

    private class RegisterTask extends AsyncTask<String,Void,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBarHelper.showProgress(RegisterPsdActivity.this, view_content, progressBar, true);
        }

        @Override
        protected String doInBackground(String... params) {
            String password = params[0];
            String message = null;
            try {
                // Any ApiException becomes the returned message, and a null return signals success
                // to onPostExecute.
                UserApi.getInstance(RegisterPsdActivity.this).register(phone,code,password);
            } catch (ApiException e) {
                e.printStackTrace();
                message = TextUtils.isEmpty(e.getMessage()) ? getString(R.string.error_message_unknown) : e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ProgressBarHelper.showProgress(RegisterPsdActivity.this, view_content, progressBar, false);
            if (!TextUtils.isEmpty(s)){
                ToastHelper.makeText(RegisterPsdActivity.this,s);
            }else{
                // On success MainActivity is opened and this screen finishes.
                MainActivity.launch(RegisterPsdActivity.this);
                finish();
            }
        }
    }

}

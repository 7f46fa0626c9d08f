/*
 * Common activity base. It keeps the activity as its context, treats the user as logged in when a
 * stored profile can be read, owns one indeterminate progress dialog that show and dismiss
 * replace, and hides the soft keyboard on request.
 */
package cn.com.belvetor.client.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import cn.com.belvetor.client.model.UserProfile;

import com.afollestad.materialdialogs.MaterialDialog;

public class BaseActivity extends AppCompatActivity {
    protected Context context;
    /**
     * Holds the last dialog built; dismissProgressDialog leaves the reference set, so a later
     * dismiss acts on the same instance again.
     */
    private MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    /**
     * Returns true when UserProfile.read gives a profile and false when it returns null.
     */
    protected boolean isLogin() {
        UserProfile profile = UserProfile.read(context);
        if (profile == null) {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh dialog each call; a dialog already showing is dismissed first.
     */
    protected void showProgressDialog(String message) {
        dismissProgressDialog();
        initProgressDialog(message);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void initProgressDialog(String message) {
        if (!TextUtils.isEmpty(message)) {
            // An empty or null message builds a spinner with no text.
            progressDialog = new MaterialDialog.Builder(this).progress(true, 0).content(message).build();
        } else {
            progressDialog = new MaterialDialog.Builder(this).progress(true, 0).build();
        }
    }

    protected void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}

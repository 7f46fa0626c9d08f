package cn.com.belvetor.client.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.ui.base.BaseActivity;

/**
 * 通过系统分享面板分享本应用。
 */
public class ShareActivity extends BaseActivity {

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ShareActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getString(R.string.app_name)));
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
        finish();
    }
}

/*
 * Shows one image in a hosted fragment, taking its URL from an extra on the launching intent. With
 * no URL it shows a toast and closes before any layout is set. A tap on the image also closes the
 * activity, through the click callback handed to the fragment when it is created.
 */
package cn.com.belvetor.client.ui.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.utils.ToastHelper;

public class SingleImageViewActivity extends AppCompatActivity implements
		ImageViewFragment.ImageClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String imageUrl = readImageUrl();
		if (TextUtils.isEmpty(imageUrl)) {
			ToastHelper.makeText(SingleImageViewActivity.this, "没有选择要查看的图片");
			finish();
			return;
		}
		setContentView(R.layout.activity_single_image_view);
		// Only on first creation. After recreation the fragment manager restores the fragment it
		// added before, so adding again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Fragment newFragment = ImageViewFragment.newInstance(imageUrl,this);
			ft.add(R.id.fragment_stub, newFragment);
			ft.commit();
		}
	}

	private String readImageUrl() {
		Intent intent = getIntent();
		return intent == null ? null : intent
				.getStringExtra("cn.com.belvetor.client.extra.image");
	}

	@Override
	public void onImageClicked() {
		finish();
	}
}

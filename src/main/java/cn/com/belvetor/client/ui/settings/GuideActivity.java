package cn.com.belvetor.client.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.ui.main.MainActivity;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * 首次启动的引导页，最后一页进入首页。
 */
public class GuideActivity extends BaseActivity {

    private static final int[] GUIDE_TITLES = {R.string.guide_title_1, R.string.guide_title_2, R.string.guide_title_3};
    private static final int[] GUIDE_CONTENTS = {R.string.guide_content_1, R.string.guide_content_2, R.string.guide_content_3};

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, GuideActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new GuideAdapter());
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
    }

    private class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return GUIDE_TITLES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.page_guide, container, false);
            ((TextView) view.findViewById(R.id.tv_guide_title)).setText(GUIDE_TITLES[position]);
            ((TextView) view.findViewById(R.id.tv_guide_content)).setText(GUIDE_CONTENTS[position]);
            View btnStart = view.findViewById(R.id.btn_start);
            btnStart.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.launch(context);
                    finish();
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

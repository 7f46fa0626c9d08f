/*
 * Lets the user rate and review the engineer of an order, then sends the review through OrdersApi.
 * The order id and engineer profile come from the launching intent and are shown in a header with
 * the avatar. Tapping the header opens that engineer's profile. The star bar is turned into a
 * doubled score, so 5 stars count as 10, both for the prompt text and for the request. A
 * successful send returns RESULT_OK and closes the screen, while a failure shows the server
 * message and keeps the screen open for another try.
 */
package cn.com.belvetor.client.ui.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.EngineerProfile;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.ui.user.EngineerProfileActivity;
import cn.com.belvetor.client.utils.ToastHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 订单点评
 */
public class OrderCommentActivity extends BaseActivity {

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onCreate before initData, which is the first code to use it.
     */
    private DisplayImageOptions displayAvatarOptions;

    private ImageView imageEngineerAvatar;
    private TextView textEngineerName;
    private TextView textEngineerNumber;
    private AppCompatRatingBar ratingService;
    private TextView textStar;
    private EditText editComment;
    private Button btnComment;

    private String orderId;
    private EngineerProfile engineer;
    private View llEngineer;

    /**
     * initData dereferences the engineer without a null check, so a profile is required here.
     */
    public static void launch(Context context, String orderId, EngineerProfile engineer) {
        Intent intent = new Intent(context, OrderCommentActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("engineer", engineer);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_comment);

        // Reuses onNewIntent to read the launching intent's extras, so both ways of receiving an
        // intent parse them the same way.
        onNewIntent(getIntent());

        // A 1000-pixel corner radius rounds the avatar as far as its size allows; RGB_565 decodes
        // without alpha at two bytes a pixel, and the default avatar covers both an empty address
        // and a failed load.
        displayAvatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        // initView must run before initData, which writes into the views it looks up.
        initView();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        orderId = intent.getStringExtra("orderId");
        engineer = intent.getParcelableExtra("engineer");
        // An empty or missing order id leaves nothing to review, so the screen closes.
        if (TextUtils.isEmpty(orderId)) finish();
    }

    private void initData() {
        textEngineerName.setText(engineer.nickname);
        textEngineerNumber.setText(engineer.jobNumber);
        // With no avatar address, the default image is set directly instead of going through the
        // loader.
        if (!TextUtils.isEmpty(engineer.avatar))
            imageLoader.displayImage(engineer.avatar, imageEngineerAvatar, displayAvatarOptions);
        else
            imageEngineerAvatar.setImageResource(R.drawable.default_avatar);
        llEngineer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EngineerProfileActivity.launch(OrderCommentActivity.this, engineer.engineerId);
            }
        });
        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doComment();
            }
        });
        ratingService.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Half-star bar values become whole points: 3.5 stars shows as 7.
                textStar.setText(String.format(getResources().getString(R.string.prompt_star), (int) (rating * 2)));
            }
        });
        // The listener is attached first so this change can update the prompt; the text is still
        // set to 10 directly, which is 5 stars doubled.
        ratingService.setRating(5);
        textStar.setText(String.format(getResources().getString(R.string.prompt_star), 10));
    }

    private void initView() {
        findViewById(R.id.toolbar).findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageEngineerAvatar = (ImageView) findViewById(R.id.image_engineer_avatar);
        textEngineerName = (TextView) findViewById(R.id.text_engineer_name);
        textEngineerNumber = (TextView) findViewById(R.id.text_engineer_number);
        textStar = (TextView) findViewById(R.id.text_star);
        ratingService = (AppCompatRatingBar) findViewById(R.id.rating_service);
        editComment = (EditText) findViewById(R.id.edit_comment);
        llEngineer = findViewById(R.id.ll_engineer);
        btnComment = (Button) findViewById(R.id.btn_comment);
    }

    private void doComment() {
        // Text and score are captured on the main thread before the task starts; the trimmed
        // comment may be empty and is sent as it is.
        final String comment = editComment.getText().toString().trim();
        // Same doubling as the prompt, so 4 stars send a rating of 8.
        final int rating = (int) (ratingService.getRating() * 2);
        new ApiAsyncTask<Void>(context, "正在发布评价……") {
            @Override
            protected Void doInBackground() throws ApiException {
                OrdersApi.getInstance(OrderCommentActivity.this.context).comment(orderId, rating, comment);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isError()) ToastHelper.makeText(OrderCommentActivity.this.context, message);
                else {
                    // RESULT_OK tells a caller that started this screen for a result that the
                    // review was posted.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute();
    }

}

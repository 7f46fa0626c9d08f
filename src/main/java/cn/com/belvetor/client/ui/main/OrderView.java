/*
 * Shows the current order as a card over the map and lets the user expand, refresh or cancel it.
 * setOrderData picks a layout from the order state: "wa" shows the no-engineer view, "ea" shows
 * the engineer's details, "wp" opens the order detail screen, and anything else hides the card.
 * Expanding and collapsing animate translationY of the outer group between offsets measured at
 * layout time. Refresh and cancel run network calls on AsyncTasks, which update the card on the UI
 * thread when they finish.
 */
package cn.com.belvetor.client.ui.main;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.api.OrderApi;
import cn.com.belvetor.client.model.CreateOrderEntity;
import cn.com.belvetor.client.model.EngineerProfile;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.ui.order.MyOrderDetailActivity;
import cn.com.belvetor.client.utils.MapHelper;
import cn.com.belvetor.client.utils.ScreenHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class OrderView implements View.OnClickListener {

	/**
	 * Comes from fragment.getActivity() in the constructor, so the fragment must already be
	 * attached when this view is built.
	 */
	private Activity activity;

	private ViewGroup animViewGroup;
	private ViewGroup cardViewContainer;
	private View ll_engineer;
	private View ll_order_state;

	private ProgressBar progressBar_refresh;
	private ImageView image_arrow_up_down;

	private ImageView image_engineer_avatar;
	private TextView text_engineer_name;
	private TextView text_engineer_number;

	private TextView text_distance_time;

	private Button btn_cancel_order;

	private ImageView image_refresh_order;// 刷新按钮

	private Button btn_service_call;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Screen y positions of the card when collapsed (start) and fully expanded (end). They are 0
	 * until the first layout pass measures the group.
	 */
	private int startDragY = 0;
	private int endDragY = 0;
	/**
	 * True while the card is expanded. This is separate from isShow(), which only reports whether
	 * the card container is visible.
	 */
	private boolean isShow = false;

	private Button btn_cancel_order_no_engineer;

	private ProgressBar progressbar_cancel;

	private View view_have_engineer;

	private View view_no_engineer;

	private ProgressBar progressbar_cancel_no_engineer;

	/**
	 * The order last passed to setOrderData. The refresh and cancel tasks read its id when they
	 * run, not when they are created.
	 */
	private OrderEntity order;

    private MapFragment fragment;

    private DisplayImageOptions displayAvatarOptions;

	public OrderView(ViewGroup animViewGroup, MapFragment fragment) {
        this.animViewGroup = animViewGroup;
        this.fragment = fragment;
		activity = fragment.getActivity();
        // The avatar options must exist before initView, because later state changes load avatars
        // with them.
        initDisplayOptions();
		initView();
	}

    private void initDisplayOptions() {
        // 显示头像时候的样式
        displayAvatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE).build();
    }

	/**
	 * 初始化控件
	 */
	private void initView() {

		cardViewContainer = (ViewGroup) animViewGroup
				.findViewById(R.id.ll_engineer_order_card);

		// The card layout is inflated into the container, so every findViewById below has to come
		// after this call.
		View.inflate(activity, R.layout.widget_order, cardViewContainer);

		ll_engineer = cardViewContainer.findViewById(R.id.ll_engineer);

		ll_order_state = cardViewContainer.findViewById(R.id.ll_order_state);

		progressBar_refresh = (ProgressBar) cardViewContainer
				.findViewById(R.id.progressBar_refresh);

		image_arrow_up_down = (ImageView) cardViewContainer
				.findViewById(R.id.image_arrow_up_down);

		image_engineer_avatar = (ImageView) cardViewContainer
				.findViewById(R.id.image_engineer_avatar);
		text_engineer_name = (TextView) cardViewContainer
				.findViewById(R.id.text_engineer_name);
		text_engineer_number = (TextView) cardViewContainer
				.findViewById(R.id.text_engineer_number);

		text_distance_time = (TextView) cardViewContainer
				.findViewById(R.id.text_distance_time);

		btn_cancel_order = (Button) cardViewContainer
				.findViewById(R.id.btn_cancel_order);
		btn_cancel_order_no_engineer = (Button) cardViewContainer
				.findViewById(R.id.btn_cancel_order_no_engineer);
		progressbar_cancel = (ProgressBar) cardViewContainer
				.findViewById(R.id.progressbar_cancel);
		progressbar_cancel_no_engineer = (ProgressBar) cardViewContainer
				.findViewById(R.id.progressbar_cancel_no_engineer);
		btn_service_call = (Button) cardViewContainer
				.findViewById(R.id.btn_service_call);
		initServiceCall();

		view_have_engineer = cardViewContainer
				.findViewById(R.id.view_have_engineer);

		view_have_engineer.setVisibility(View.VISIBLE);

		view_no_engineer = cardViewContainer.findViewById(R.id.view_no_engineer);
		view_no_engineer.setVisibility(View.GONE);

		cardViewContainer.findViewById(R.id.rl_drag).setOnClickListener(this);

        // Recomputes the drag offsets whenever the group's measured height changes. For example,
        // with a 1920 px screen, a 600 px group and a 120 px engineer row, endDragY is 1320 and
        // startDragY is 1440. Their difference always equals the row height, so collapsing moves
        // the group down by exactly that row.
        animViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private int currentH = 0;

                    public void onGlobalLayout() {
                        if (currentH == 0
                                || currentH != animViewGroup.getMeasuredHeight()) {
                            currentH = animViewGroup.getMeasuredHeight();
                            // 完全展开y值
                            endDragY = ScreenHelper.getScreenHeight(activity)
                                    - currentH;
                            // 收起时y值（只露出工程师一行）
                            startDragY = ScreenHelper.getScreenHeight(activity)
                                    - (currentH - activity
                                    .getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.row_engineer_height));
                        }
                    }
                });

		// 屏蔽点击事件
		cardViewContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps taps on the card from reaching the map underneath.
				return true;
			}
		});
	}

	private void initServiceCall() {
		/**
		 * 呼叫客服
		 */
		btn_service_call.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("cn.com.belvetor.client.action.call_tel");
				intent.putExtra("cn.com.belvetor.client.extra.message",
						"4000000000");
				// Only a local broadcast is sent, carrying the number as an extra. Whatever
				// receiver handles this action places the call.
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						intent);
			}
		});
	}

	public void setOrderData(OrderEntity order) {
        this.order = order;
		// A null order or a blank state hides the card, and the order is stored anyway.
		if (order == null || TextUtils.isEmpty(order.state)) {
			hideView();
		} else {
			// showView also collapses the card, so every state change starts collapsed. The next
			// three lines reset what a previous state may have changed.
			showView();
            text_distance_time.setVisibility(View.INVISIBLE);
            image_arrow_up_down.setVisibility(View.VISIBLE);
            image_engineer_avatar.setImageResource(R.drawable.default_avatar);
			switch (order.state) {
			case "wa": {
				ll_engineer.setVisibility(View.GONE);
				ll_order_state.setVisibility(View.VISIBLE);
                btn_cancel_order.setEnabled(true);

				view_have_engineer.setVisibility(View.GONE);

				view_no_engineer.setVisibility(View.VISIBLE);

				initWaStateView();
				break;
			}
			case "ea": {
				ll_engineer.setVisibility(View.VISIBLE);
				ll_order_state.setVisibility(View.GONE);
                btn_cancel_order.setEnabled(true);

				view_have_engineer.setVisibility(View.VISIBLE);

				view_no_engineer.setVisibility(View.GONE);

				initEaStateView();
				break;
			}
			case "wp": {
				image_arrow_up_down.setVisibility(View.GONE);
                btn_cancel_order.setEnabled(false);

                // The card stays visible in this state, with the arrow hidden and cancel disabled,
                // while the detail screen opens.
                jumpOrderDetailActivity();
				break;
			}
			default:
				// showView has already run at this point, so an unknown state shows the card
				// briefly and then hides it again. The cancel listeners below are still attached.
				hideView();
				break;
			}

			/**
			 * Order card 事件
			 */
			image_arrow_up_down.setImageResource(R.drawable.arrow_up);
			// Both cancel buttons are given new listeners on every call, and each one starts a
			// separate CancelOrderTask.
			btn_cancel_order.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancelOrder();
				}
			});
			btn_cancel_order_no_engineer
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							cancelOrder();
						}
					});
		}
	}

    private void jumpOrderDetailActivity() {
        MyOrderDetailActivity.launch(activity, order.getOrderId());
    }

	/**
	 * The refresh button is looked up only in the "wa" state, so LoadOrderDetailTask can only be
	 * started from here.
	 */
	private void initWaStateView() {

		image_refresh_order = (ImageView) cardViewContainer
				.findViewById(R.id.image_refresh_order);

		image_refresh_order.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new LoadOrderDetailTask().execute();
			}
		});
	}

	public void setDistanceTime(CreateOrderEntity createOrderEntity) {
        // A null entity, a null order or an empty state leaves the distance text as it was.
        if (createOrderEntity != null && createOrderEntity.getOrder() != null && !TextUtils.isEmpty(createOrderEntity.getOrder().state)) {
            switch (createOrderEntity.getOrder().state) {
                case "ea": {
                    text_distance_time.setVisibility(View.VISIBLE);
                    int distance = MapHelper.calculateMeterDistance(activity,
                            createOrderEntity.getEngineerPosition());
                    // Within 100 meters the "engineer here" text shows only the distance. Farther
                    // away, the text shows both the distance and the expected travel time, both
                    // derived from the meter value.
                    if (distance <= 100) {
                        text_distance_time.setText(String.format(activity.getString(R.string.prompt_engineer_here), MapHelper.calculateDistance(distance)));
                    } else {
                        text_distance_time.setText(String
                                .format(activity
                                                .getString(R.string.prompt_expected_reach),
                                        MapHelper.calculateDistance(distance),
                                        MapHelper
                                                .calculateTimeDistance(distance)));
                    }
                    break;
                }
                default:
                    text_distance_time.setVisibility(View.INVISIBLE);
                    break;
            }
        }
	}

	private void initEaStateView() {
        // Only called in the "ea" state after order has been stored, so order is not null here.
        EngineerProfile engineer = order.getEngineerProfile();
        if (engineer != null) {
            imageLoader.displayImage(engineer.getAvatar(), image_engineer_avatar,
                    displayAvatarOptions);
            text_engineer_name.setText(String.format(activity.getResources()
                    .getString(R.string.prompt_engineer_service), engineer.getNickname()));
            text_engineer_number.setText(String.format(activity.getResources()
                    .getString(R.string.prompt_engineer_number), engineer.getJobNumber()));
        } else {
            // Without an engineer profile, only the avatar is reset, and the name and number texts
            // keep their previous values.
            image_engineer_avatar.setImageResource(R.drawable.default_avatar);
        }
	}

	private void cancelOrder() {
		new CancelOrderTask().execute();
	}

	public void hideView() {
        // Asks the map fragment to move its camera before collapsing the card out of layout. The
        // invalidate then redraws the group without it.
        fragment.moveCamera();
		cardViewContainer.setVisibility(View.GONE);
        animViewGroup.invalidate();
	}

	public void showView() {
		cardViewContainer.setVisibility(View.VISIBLE);
		hideCancel();
	}

	public void hideCancel() {
		isShow = false;
		// Moves the group down by the engineer row height, measured from its laid-out position.
		// Before the first layout both offsets are 0, so the target is 0.
		playAnim(startDragY - endDragY);
		image_arrow_up_down.setImageResource(R.drawable.arrow_up);
	}

	public void showCancel() {
		isShow = true;
		// A translationY of 0 puts the group back at its laid-out position, which fully expands
		// the card.
		playAnim(0);
		image_arrow_up_down.setImageResource(R.drawable.arrow_down);
	}

	public boolean isShow() {
		return cardViewContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Registered only on the drag row, so this toggles between expanded and collapsed using the
	 * isShow field.
	 */
	public void onClick(View view) {
		if (isShow) {
			hideCancel();
		} else {
			showCancel();
		}
	}

	/**
	 * The single value is the target: the animation runs from the current translationY to y over
	 * 200 ms, so a new call takes over from wherever the card is.
	 */
	private void playAnim(int y) {
		ObjectAnimator orderAnim = ObjectAnimator.ofFloat(animViewGroup,
				"translationY", y);
		orderAnim.setDuration(200L);
		orderAnim.start();
	}

    /**
     * Load order detail task
     */
    private class LoadOrderDetailTask extends
            AsyncTask<Void, Void, OrderEntity> {

        /**
         * Written on the background thread and read in onPostExecute. A non-empty value means the
         * request failed.
         */
        private String message = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disables refresh so the button can't start another load while this one runs.
            image_refresh_order.setEnabled(false);
            progressBar_refresh.setVisibility(View.VISIBLE);
        }

        @Override
        protected OrderEntity doInBackground(Void... params) {
            OrderEntity order = null;
            try {
                order = OrderApi.getInstance(activity).getOrderDetail(
                        OrderView.this.order.getOrderId());
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            // Stays null when the API throws. A null result with no message still reaches
            // setOrderData, which then hides the card.
            return order;
        }

        @Override
        protected void onPostExecute(OrderEntity result) {
            super.onPostExecute(result);

            image_refresh_order.setEnabled(true);
            progressBar_refresh.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(activity, message);
            } else {
                // Feeds the fresh order back through the same state switch, so a state change such
                // as "wa" to "ea" rebuilds the card.
                setOrderData(result);
            }
        }
    }

    /**
     * Cancel order task 通接口实现
     */
    private class CancelOrderTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both cancel buttons are disabled together, whichever one was tapped.
            progressbar_cancel.setVisibility(View.VISIBLE);
            btn_cancel_order.setEnabled(false);
            progressbar_cancel_no_engineer.setVisibility(View.VISIBLE);
            btn_cancel_order_no_engineer.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            String message = null;
            try {
                OrderApi.getInstance(activity).cancelOrder(order.getOrderId());
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            // Null means the cancel succeeded. Otherwise this is the API error message.
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressbar_cancel.setVisibility(View.GONE);
            // The buttons are re-enabled on success too, even though the card is hidden right
            // after.
            btn_cancel_order.setEnabled(true);
            progressbar_cancel_no_engineer.setVisibility(View.GONE);
            btn_cancel_order_no_engineer.setEnabled(true);

            if (!TextUtils.isEmpty(result)) {
                ToastHelper.makeText(activity, result);
            } else {
                // A successful cancel hides the card in the same way as an order with no state.
                hideView();
            }
        }
    }
}

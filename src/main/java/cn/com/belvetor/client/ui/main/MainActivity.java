/*
 * The app's home screen: a map fragment inside a navigation drawer whose header shows the stored
 * user's avatar and nickname. On first launch onCreate sends the user to GuideActivity and
 * finishes. Otherwise it builds the views, listens for local call-phone broadcasts, asks the
 * server for a newer app version, registers a JPush alias and loads the profile if logged in.
 * Order pushes arrive through EventBus and become order dialogs. Every phone call goes through
 * callPhone, which keeps the number in a field so the permission result can retry it. The static
 * instance is set at the end of onCreate and cleared in onDestroy.
 */
package cn.com.belvetor.client.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.app.Constant;
import cn.com.belvetor.client.model.AppVersionEntity;
import cn.com.belvetor.client.model.OrderState;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.model.event.PushEvent;
import cn.com.belvetor.client.net.AppApi;
import cn.com.belvetor.client.net.UserApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.ui.order.OrdersActivity;
import cn.com.belvetor.client.ui.order.detail.OrderDetailActivity;
import cn.com.belvetor.client.ui.settings.GuideActivity;
import cn.com.belvetor.client.ui.settings.SettingsActivity;
import cn.com.belvetor.client.ui.settings.ShareActivity;
import cn.com.belvetor.client.ui.settings.WebViewActivity;
import cn.com.belvetor.client.ui.user.LoginRegisterActivity;
import cn.com.belvetor.client.ui.user.MyProfileActivity;
import cn.com.belvetor.client.utils.GuideHelper;
import cn.com.belvetor.client.utils.ToastHelper;
import cn.com.belvetor.client.utils.Utils;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Assigned at the end of onCreate in both branches, including the guide branch that finishes
     * at once. Reset to null in onDestroy.
     */
    public static MainActivity instance = null;
	private DrawerLayout drawer;
    private HomeMapFragment mapFragment;

    /**
     * Shared loader singleton. displayAvatarOptions is built only in the non-guide branch of
     * onCreate, so avatars can load only after that branch has run.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayAvatarOptions;

    private ImageView imageUserHead;
	private TextView textUsername;

    public static void launch(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Registration happens before the guide check, so the finishing guide branch is registered
        // too. The unregister in onDestroy covers both paths.
        EventBus.getDefault().register(this);

		if (GuideHelper.isShowGuide(this)) {
            GuideActivity.launch(this);
			finish();
		} else {
			setContentView(R.layout.activity_main);
            // A corner radius of 1000 px is far larger than half an avatar's side, so images are
            // rounded into a circle or oval. Empty URLs and failed loads show the default avatar.
            // RGB_565 stores 2 bytes per pixel and has no alpha.
            displayAvatarOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(1000))
                    .showImageForEmptyUri(R.drawable.default_avatar)
                    .showImageOnFail(R.drawable.default_avatar)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.NONE)
                    .build();
            // The receiver must be registered before anything can broadcast a call request.
            // initView has to bind the header views before loadMyProfile's callback refreshes
            // them.
            registerLocalBroadcast();
			initView();
            checkLatestVersion();
            initJPush();
			if (isLogin()) {
				loadMyProfile();
			}
		}
		instance = this;
	}

    /**
     * MAIN delivers the event on the UI thread, which handleEvent needs in order to build dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushEvent(PushEvent event) {
        handleEvent(event.orderId, event.orderState, event.alert);
    }

    /**
     * Holds the last order dialog so that a push arriving while it is still showing is dropped
     * instead of stacking a second dialog.
     */
    private MaterialDialog eventDialog = null;

    /**
     * Ignores the event when a dialog is showing, orderId or alert is empty, or the state is null.
     * States not listed in the switch show nothing. The WP dialog needs a non-empty alert to pass
     * this check, yet it shows fixed text instead of the alert.
     */
    private void handleEvent(final String orderId, final OrderState orderState, String alert) {
        if ((eventDialog == null || !eventDialog.isShowing())
                && !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(alert)
                && orderState != null) {
            switch (orderState) {
                case OG:
                case EA:
                case ES:
                case EV:
                case EP:
                case OC:
                    // These six states share one reminder that shows the pushed alert. The
                    // positive button opens that order's detail screen and the negative button
                    // only closes the dialog.
                    eventDialog = new MaterialDialog.Builder(context)
                            .title("提醒")
                            .content(alert)
                            .positiveText("立即查看")
                            .negativeText("取消")
                            .negativeColorRes(R.color.red_normal)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    OrderDetailActivity.launch(context, orderId);
                                }
                            })
                            .show();
                    break;
                case WP:
                    // Payment reminder: no negative text is set and cancelable(false) blocks back
                    // presses and outside taps. For example, an event ("A1", WP, "x") with no
                    // dialog showing opens this dialog, and its button opens OrderDetailActivity
                    // for "A1".
                    eventDialog = new MaterialDialog.Builder(context)
                            .title("订单待付款")
                            .content("您最近完成了一次维修订单，\n请及时付款并评价！")
                            .positiveText("立即付款")
                            .negativeColorRes(R.color.red_normal)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    OrderDetailActivity.launch(context, orderId);
                                }
                            })
                            .cancelable(false)
                            .show();
            }
        }
    }

    /**
     * With a stored profile the alias is "sgc" followed by clientId. Without one a null alias is
     * passed. Constant.PUSH_TAG supplies the tags. This runs only from onCreate, so a login made
     * later does not change the alias here.
     */
    private void initJPush() {
        UserProfile userProfile = UserProfile.read(context);
        String alias = userProfile == null ? null : "sgc" + userProfile.clientId;
        JPushInterface.setAliasAndTags(getApplicationContext(), alias, Constant.PUSH_TAG, mAliasCallback);
    }

    /**
     * Only logs the outcome: code 0 is success, 6002 is a timeout, and any other code is logged as
     * an error. No retry is scheduled.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
                    break;
            }
        }
    };

	@Override
	protected void onResume() {
		super.onResume();
        // Paired with JPushInterface.onPause in onPause.
        JPushInterface.onResume(this);
		// Re-reads the stored profile each time the screen returns to the front, so the header
		// follows changes saved elsewhere.
		if (isLogin()) {
			refreshUserHeader();
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
	protected void onDestroy() {
        // onDestroy also runs for the guide branch, where registerLocalBroadcast was never called,
        // which is why unregisterLocalBroadcast checks the manager for null.
        EventBus.getDefault().unregister(this);
		super.onDestroy();
		instance = null;
		unregisterLocalBroadcast();
	}

	private void login() {
		LoginRegisterActivity.launch(context);
	}

    private void initView() {
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toolbar's button1 opens the drawer from the start edge.
		final View toolbar = findViewById(R.id.toolbar);
		toolbar.findViewById(android.R.id.button1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						drawer.openDrawer(Gravity.START);
					}
				});

        imgRedPoint = (ImageView) findViewById(R.id.img_red_point);

        // A new HomeMapFragment is added on every onCreate. The field keeps it so onActivityResult
        // can forward location results to it.
        mapFragment = new HomeMapFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_frame, mapFragment)
                .commit();

		View navView = findViewById(R.id.nav_view);
		// Closes the drawer first, then opens the profile when logged in and the login screen
		// otherwise.
		navView.findViewById(R.id.nav_head_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						drawer.closeDrawer(Gravity.START);
						if (isLogin()) {
							MyProfileActivity.launch(MainActivity.this);
						} else {
							login();
						}
					}
				});
		imageUserHead = (ImageView) navView.findViewById(R.id.image_user_head);
		textUsername = (TextView) navView.findViewById(R.id.text_username);

		navView.findViewById(R.id.nav_order).setOnClickListener(
                navViewClickListener);
		navView.findViewById(R.id.nav_price).setOnClickListener(
                navViewClickListener);
        navView.findViewById(R.id.nav_share).setOnClickListener(
                navViewClickListener);
        navView.findViewById(R.id.nav_settings).setOnClickListener(
                navViewClickListener);
		navView.findViewById(R.id.nav_customer_service).setOnClickListener(
                navViewClickListener);
		// Swallow all touches on the drawer panel
		navView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		// With no stored profile, refreshUserHeader changes nothing and the layout's default
		// header stays.
		refreshUserHeader();

		findViewById(R.id.btn_my_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLogin()) {
                    OrdersActivity.launch(MainActivity.this);
                } else {
                    login();
                }
            }
        });
    }

    /**
     * Assigned in initView, so showRedPoint and hideRedPoint depend on initView having run. Hiding
     * uses INVISIBLE, which keeps the dot's layout space.
     */
    private ImageView imgRedPoint;

    public void showRedPoint() {
        imgRedPoint.setVisibility(View.VISIBLE);
    }

    public void hideRedPoint() {
        imgRedPoint.setVisibility(View.INVISIBLE);
    }

	/**
	 * One listener for every drawer item. It closes the drawer, then dispatches by view id. Ids it
	 * does not know fall to default and do nothing.
	 */
	private View.OnClickListener navViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			drawer.closeDrawer(Gravity.START);
			switch (view.getId()) {
			case R.id.nav_order:
				if (isLogin()) {
                    OrdersActivity.launch(MainActivity.this);
				} else {
					login();
				}
				break;
			case R.id.nav_price:
                WebViewActivity.launch(context,
                        "http://www.app-site.example/app/quotation.html", "查报价");
				break;
            case R.id.nav_share:
                ShareActivity.launch(MainActivity.this);
                break;
			case R.id.nav_settings:
				SettingsActivity.launch(MainActivity.this);
				break;
			case R.id.nav_customer_service:
				// The number comes from a string resource and goes through the same permission
				// flow as broadcast calls.
				callPhone(getString(R.string.prompt_number_call));
				break;
            default:
                break;
			}
		}
	};

    /**
     * Reads the stored profile each time. When there is none, the views keep whatever they last
     * showed. An empty avatar URL sets the default drawable directly instead of loading it.
     */
    private void refreshUserHeader() {
        UserProfile userProfile = UserProfile.read(this);
        if (userProfile != null) {
            if (!TextUtils.isEmpty(userProfile.avatar)) {
                imageLoader.displayImage(userProfile.avatar, imageUserHead, displayAvatarOptions);
            } else {
                imageUserHead.setImageResource(R.drawable.default_avatar);
            }
            textUsername.setText(userProfile.nickname);
        }
    }

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the activity only when the drawer is already
		// closed.
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver localBroadcastReceiver;

	/**
	 * The local broadcast only reaches receivers inside this app. The call_tel action carries the
	 * number in the message extra and hands it to callPhone. Other actions fall to default and are
	 * ignored.
	 */
	private void registerLocalBroadcast() {
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.belvetor.client.action.call_tel");
		localBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch (action) {
				case "cn.com.belvetor.client.action.call_tel":
					String tel = intent
							.getStringExtra("cn.com.belvetor.client.extra.message");
					callPhone(tel);
					break;
				default:
					break;
				}
			}
		};
		localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);
	}

	/**
	 * The manager is nulled so that a repeated call becomes a no-op.
	 */
	private void unregisterLocalBroadcast() {
		if (localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
		}
		localBroadcastManager = null;
	}

	/**
	 * Ties the CALL_PHONE request to its branch in onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS_CALL = 123;
	/**
	 * Keeps the requested number across the asynchronous permission request so the call can be
	 * retried once the result arrives.
	 */
	private String tel;

	/**
	 * Below Android M the call starts directly. From M on, a granted permission also calls
	 * directly. When shouldShowRequestPermissionRationale is false, an explanation dialog appears
	 * first and its "授权" button (set as the negative button) makes the request. When it is true,
	 * the request is made at once.
	 */
	public void callPhone(String tel) {
		this.tel = tel;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
					new AlertDialogWrapper.Builder(this)
							.setTitle("提示")
							.setMessage("您需要授权允许拨打电话")
							.setNegativeButton("授权",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
                                            dialog.dismiss();
											if (Build.VERSION.SDK_INT
                                                    >= Build.VERSION_CODES.M) {
												requestPermissions(
														new String[] {
                                                                Manifest.permission.CALL_PHONE
                                                        },
														REQUEST_CODE_ASK_PERMISSIONS_CALL);
											}
										}
									}).show();
				} else {
					requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
							REQUEST_CODE_ASK_PERMISSIONS_CALL);
				}
			} else {
				startActivity(new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + tel)));
			}
		} else {
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
		}
	}

	/**
	 * A grant calls callPhone with the saved number, which now passes the permission check and
	 * starts the call. An empty results array counts as a denial and shows a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS_CALL:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callPhone(tel);
			} else {
				ToastHelper.makeText(this, "拨打电话失败，您没有允许程序拨打电话。");
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	/**
	 * The result of getMyProfile is not used. The header is refreshed afterwards by
	 * refreshUserHeader reading UserProfile again.
	 */
	private void loadMyProfile() {
		new ApiAsyncTask<Void>() {
			@Override
			protected Void doInBackground() throws ApiException {
				UserApi.getInstance(MainActivity.this).getMyProfile();
				return null;
			}

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                refreshUserHeader();
            }
        }.execute();
	}

    /**
     * The server entry is returned only when its code is strictly greater than the installed
     * versionCode. For example, server 12 against installed 11 shows the dialog, while 11 against
     * 11 returns null. If the installed code cannot be read it is 0, so any positive server code
     * prompts.
     */
    private void checkLatestVersion() {
        new ApiAsyncTask<AppVersionEntity>() {
            @Override
            protected AppVersionEntity doInBackground() throws ApiException {
                AppVersionEntity latestVersion = AppApi.getInstance(getApplicationContext()).getLatestVersion();
                if (latestVersion != null) {
                    int currentVersionCode = getAppVersionCode();
                    if (latestVersion.code > currentVersionCode) {
                        return latestVersion;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(final AppVersionEntity latestVersion) {
                // A screen left meanwhile has no window for the dialog.
                if (latestVersion != null && !isFinishing()) {
                    new AlertDialogWrapper.Builder(MainActivity.this)
                            .setTitle("软件升级")
                            .setMessage("发现新版本：" + latestVersion.label + "，建议立即更新使用.")
                            .setPositiveButton("更新",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            // Starts the download only after the user accepts.
                                            // Cancel just dismisses the dialog.
                                            downloadLatestVersion(latestVersion);
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface,
                                                            int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                            .show();
                }
            }
        }.execute();
    }

    /**
     * Returns the versionCode of this package, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    private int getAppVersionCode() {
        PackageInfo pinfo;
        int localVersion = 0;
        try {
            Context context = getApplicationContext();
            String packageName = getPackageName();
            pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
            localVersion = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * When DownloadManager is usable, the APK is queued into the public Downloads folder as
     * "<app_name>-<label>.apk" with the APK MIME type. Otherwise the URL is handed to whatever app
     * handles ACTION_VIEW for it.
     */
    private void downloadLatestVersion(AppVersionEntity versionEntity) {
        if (Utils.isDownloadManagerAvailable(this)) {
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(versionEntity.url));
            request.setTitle(getResources().getString(R.string.app_name));
            request.setDescription(getResources().getString(R.string.downloading)
                    + versionEntity.label);
            request.setMimeType("application/vnd.android.package-archive");
            // These Request methods exist from Honeycomb on. The notification stays visible during
            // the download and after it completes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    getResources().getString(R.string.app_name) + "-" + versionEntity.label + ".apk");
            final DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(versionEntity.url));
            startActivity(i);
        }
    }

    /**
     * Only successful results with HomeMapFragment.REQUEST_LOCATION are forwarded to the map
     * fragment. All others stop after the call to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case HomeMapFragment.REQUEST_LOCATION:
                    mapFragment.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}

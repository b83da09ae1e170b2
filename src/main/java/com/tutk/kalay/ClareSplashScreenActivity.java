/*
 * Routes the app at launch. onCreate records whether external storage is mounted and schedules a
 * delayed task; if storage was missing, that task ends the process. Otherwise it asks for privacy
 * consent when none is recorded for the current version code, then looks at the stored cloud
 * tokens. With both AM tokens present and under three hours old it opens NewMultiViewActivity;
 * older tokens are refreshed, AM first and then DM, before going there. Missing tokens, an
 * unparsable refresh reply or a failed DM refresh lead to LoginActivity. Consent, and the version
 * it was given for, are kept in SharedPrefs under PRIVACY_KEY and VERSION_KEY.
 */
package com.tutk.kalay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.kalay.util.AppInfoHelper;
import com.tutk.kalay.util.CloudApi;
import com.tutk.kalay.view.PrivacyDialog;
import com.tutk.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ClareSplashScreenActivity extends SherlockActivity {
	private static final String FILE_NAME = "SplashScreenActivity";
	/**
	 * Static, so it stays false for later splash instances in the same process. It picks the
	 * startup delay in onCreate.
	 */
	private static boolean firstLoad = true;
	public static String PRIVACY_KEY = "sp_privacy";
	public static String VERSION_KEY = "sp_version_code";
	/**
	 * Static copies of the stored consent flag and version code, reloaded on each
	 * checkPrivacyDialog.
	 */
	private static boolean isPrivacy = false;
	private static long oldVersionNum = 0;

	/**
	 * Counts failed AM refresh attempts for this instance against the limit of 3. Failures 1 and 2
	 * each schedule a retry and the third only logs, so at most three requests go out.
	 */
	private int refreshTokenCount = 0;
	private int refreshFailCount = 3;

	/**
	 * Set when the package name is in packageNameList, and then hides the version label.
	 */
	private boolean versionHideFlag;
	private String[] packageNameList = {"com.tutk.shamolang"};
	private String[] debugAppList = {"com.tutk.shamolang", "com.technaxx.easyip", "com.misumi.omniviewer"};

	/**
	 * The current version code, written to VERSION_KEY when the user answers the privacy dialog.
	 */
	private static  long versionNum = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// The flag is read when the delayed task runs, and that task then ends the process.
		if(!AppUtils.isExternalStorageMounted()) {
			Toast.makeText(this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
			isPermissionOK = false;
		}

		TextView versionNumTx = (TextView) findViewById(R.id.tvVersion);
		String packageString = getPackageName();
		for (int i=0; i<packageNameList.length; i++){
			if (packageString.equals(packageNameList[i])) {
				versionHideFlag = true;
				break;
			}
		}
		if (versionHideFlag){
			versionNumTx.setVisibility(View.GONE);
		}else {
			// Stays empty when the package lookup fails, so the label then shows no text.
			String versionNameStr = "";
			try {
				PackageManager packageManager = getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(packageString, 0);
				versionNameStr = packageInfo.versionName;
			}catch (PackageManager.NameNotFoundException e) {

			}
			versionNumTx.setText(versionNameStr);
		}

		// the result of this lookup is not used
		for (int i=0; i<debugAppList.length; i++){
			if (packageString.equals(debugAppList[i])) {
				break;
			}
		}

		cancelTask();
		// The first splash created in the process waits 2000 ms; later ones wait 500 ms.
		handler.postDelayed(timeoutRunnable, firstLoad ? 2000 : 500);
		firstLoad = false;
	}

	/**
	 * Every message is consumed without action. The handler serves only to post the startup task
	 * and the refresh retries.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return true;
		}
	});

	private void cancelTask() {
		if(timeoutRunnable != null)
			handler.removeCallbacks(timeoutRunnable);
	}

	private boolean isPermissionOK = true;
	/**
	 * Runs once the splash delay ends. When storage was not mounted, the process is ended before
	 * the privacy check.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		public void run() {

			runOnUiThread(new Runnable() {
				public void run() {
					if(!isPermissionOK) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}

					checkPrivacyDialog();
				}
			});

		}
	};

	/**
	 * The dialog appears when consent was never given or was given under another version code. For
	 * example, consent recorded with version 12 while the app is now at 13 shows it again;
	 * matching values go straight to checkToken.
	 */
	private void checkPrivacyDialog() {
		versionNum = AppInfoHelper.getVersionCode(this);
		oldVersionNum = (long) SharedPrefs.get(this, VERSION_KEY, 0L);
		isPrivacy = (boolean) SharedPrefs.get(this, PRIVACY_KEY, false);
		if (!isPrivacy || oldVersionNum != versionNum) {
			// 显示弹窗
			showPrivacyDialog();
		} else {
			checkToken();
		}
	}

	/**
	 * The dialog is sized to 80% of the screen width, so a 1080-pixel-wide display gives 864
	 * pixels. Exit records the version with consent false and closes the splash, so the next
	 * launch asks again. Enter records consent and continues to checkToken.
	 */
	private void showPrivacyDialog() {
		final PrivacyDialog dialog = new PrivacyDialog(this);
		TextView privacyTxTitle = (TextView) dialog.findViewById(R.id.tv_privacy_tips);
		TextView privacyExitBtn = (TextView) dialog.findViewById(R.id.btn_exit);
		TextView privacyEnterBtn = (TextView) dialog.findViewById(R.id.btn_enter);
		dialog.show();

		setSpanSource(privacyTxTitle);

		Display d = getWindowManager().getDefaultDisplay();
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams attributes =dialogWindow.getAttributes();
		attributes.width = (int) (d.getWidth() * 0.8);
		dialog.getWindow().setAttributes(attributes);

		privacyExitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SharedPrefs.put(ClareSplashScreenActivity.this, VERSION_KEY, versionNum);
				SharedPrefs.put(ClareSplashScreenActivity.this, PRIVACY_KEY, false);
				finish();
			}
		});

		privacyEnterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SharedPrefs.put(ClareSplashScreenActivity.this, VERSION_KEY, versionNum);
				SharedPrefs.put(ClareSplashScreenActivity.this, PRIVACY_KEY, true);
				checkToken();
			}
		});
	}

	private void setSpanSource(TextView textView) {
		// Both key phrases must occur in privacy_tips. Otherwise indexOf returns -1 and setSpan
		// rejects the negative start.
		String td = getResources().getString(R.string.privacy_tips);
		String key1 = getResources().getString(R.string.privacy_tips_key1);
		String key2 = getResources().getString(R.string.privacy_tips_key2);
		int start1 = td.indexOf(key1);
		int start2 = td.indexOf(key2);

		SpannableString spannableString = new SpannableString(td);

		// Each key phrase is colored, set to 18 dip (the true flag below) and made clickable to
		// open its own web page.
		spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_custom_content_text_highlight)),
				start1, start1 + key1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_custom_content_text_highlight)),
				start2, start2 + key2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		spannableString.setSpan(new AbsoluteSizeSpan(18, true),
				start1, start1 + key1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new AbsoluteSizeSpan(18, true),
				start2, start2 + key2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intentView = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/home-automation/premium/eula/"));
				startActivity(intentView);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
		};

		spannableString.setSpan(clickableSpan, start1, start1 + key1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		ClickableSpan clickableSpan2 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intentView = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/home-automation/privacy-policy/"));
				startActivity(intentView);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
		};

		spannableString.setSpan(clickableSpan2, start2, start2 + key2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		// LinkMovementMethod is what delivers taps to the clickable spans; the transparent
		// highlight hides the tap background.
		textView.setHighlightColor(Color.TRANSPARENT);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(spannableString);
	}

	/**
	 * Both AM tokens must be non-empty to avoid the login screen. The DM refresh token is looked
	 * at only after an AM refresh.
	 */
	private void checkToken() {
		String amToken = (String) SharedPrefs.get(this, "sp_am_access_token", "");
		String refreshAMToken = (String) SharedPrefs.get(this, "sp_am_refresh_token", "");

		if (!TextUtils.isEmpty(amToken) && !TextUtils.isEmpty(refreshAMToken)) {
			if (isTokenNeedRefresh()) {
				refreshAMTokenFun(refreshAMToken);
			} else {
				goToMultiView();
			}
		} else {
			LogUtils.I(FILE_NAME, "checkToken Token为空");
			goToLogin();
		}
	}

	private boolean isTokenNeedRefresh() {
		// The time stored by the last AM refresh. With the 0L fallback the age is huge, so a
		// refresh is requested.
		long startTime = (long) SharedPrefs.get(this, "sp_am_token_time", 0L);
		long endTime = System.currentTimeMillis();
		// refresh once the token is three hours old
		return (endTime - startTime) >= 10800000L;
	}

	private void refreshAMTokenFun(String refreshAMToken) {
		LogUtils.I(FILE_NAME, "刷新 Token");
		// The reply is parsed for new access and refresh tokens. A missing key or malformed JSON
		// throws JSONException and leads to the login screen.
		CloudApi.refreshAMToken(refreshAMToken, new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String result = null;
				try {
					if (response.body()!=null) {
						result = response.body().string();
					}
					LogUtils.I(FILE_NAME, "[refreshAMToken] result received");

					JSONObject jsonObject = new JSONObject(result);
					String newAMToken = jsonObject.getString("access_token");
					String newRefreshAMToken = jsonObject.getString("refresh_token");
					SharedPrefs.put(ClareSplashScreenActivity.this, "sp_am_access_token", newAMToken);
					SharedPrefs.put(ClareSplashScreenActivity.this, "sp_am_refresh_token", newRefreshAMToken);
					// Storing the current time restarts the three-hour window checked by
					// isTokenNeedRefresh.
					SharedPrefs.put(ClareSplashScreenActivity.this, "sp_am_token_time", System.currentTimeMillis());
					// A successful AM refresh continues with the DM refresh, which decides between
					// multi-view and login.
					refreshDMToken();
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtils.E(FILE_NAME, "[refreshAMToken] 解析数据异常");
					goToLogin();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				LogUtils.E(FILE_NAME, "[refreshAMToken] onFailure " + e.toString() + ", count = " + refreshTokenCount);
				ClareSplashScreenActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Counted on the UI thread. Each retry, 1000 ms later, reruns checkToken,
						// which rereads the stored tokens.
						refreshTokenCount++;
						if (refreshTokenCount < refreshFailCount) {
							// 网络异常异常 延迟重试
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									checkToken();
								}
							}, 1000);
						} else {
							LogUtils.E(FILE_NAME, "网络错误...");
						}
					}
				});
			}
		});
	}

	/**
	 * An empty stored DM refresh token goes to login without making a request. Unlike the AM
	 * refresh, a network failure here goes to login at once, with no retry.
	 */
	private void refreshDMToken() {
		String DMRefreshToken = (String) SharedPrefs.get(this, "sp_dm_refresh_token", "");

		if (!TextUtils.isEmpty(DMRefreshToken)) {
			CloudApi.refreshDMToken(DMRefreshToken, new Callback() {
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String result = null;
					try {
						if (response.body()!=null) {
							result = response.body().string();
						}
						LogUtils.I(FILE_NAME, "[refreshDMToken] result received");

						JSONObject jsonObject = new JSONObject(result);
						String newDmToken = jsonObject.getString("access_token");
						String newDmRefreshToken = jsonObject.getString("refresh_token");
						SharedPrefs.put(ClareSplashScreenActivity.this, "sp_dm_access_token", newDmToken);
						SharedPrefs.put(ClareSplashScreenActivity.this, "sp_dm_refresh_token", newDmRefreshToken);
						// Saves the DM tokens and time under keys shaped like the AM ones.
						SharedPrefs.put(ClareSplashScreenActivity.this, "sp_dm_token_time", System.currentTimeMillis());
						goToMultiView();
					} catch (JSONException e) {
						e.printStackTrace();
						LogUtils.E(FILE_NAME, "[refreshDMToken] 解析数据异常");
						goToLogin();
					}
				}

				@Override
				public void onFailure(Call call, IOException e) {
					LogUtils.E(FILE_NAME, "[refreshDMToken] onFailure " + e.toString());
					goToLogin();
				}
			});
		} else {
			goToLogin();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the startup task and any pending refresh retry, so neither runs after the splash
		// is destroyed.
		cancelTask();
		handler.removeCallbacksAndMessages(null);
	}

	private void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle data = new Bundle();
		// The login screen opens with "web_type" set to "login".
		data.putString("web_type", "login");
		intent.putExtras(data);
		startActivity(intent);

		finish();
		// Called after finish so the fade animations apply to this switch of screens.
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
	}

	private void goToMultiView() {
		// Opened directly when the tokens are fresh, or after both refreshes succeed.
		Intent intent = new Intent(this, NewMultiViewActivity.class);
		startActivity(intent);

		finish();
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
	}

}

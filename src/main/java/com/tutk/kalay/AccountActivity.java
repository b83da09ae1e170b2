/*
 * Shows the signed-in cloud account and lets the user rename it, open a password change, or log
 * out. onCreate builds the views, shows progress bars and fetches the account info with the stored
 * access token. The reply is cached in SharedPrefs and shown on the UI thread. Leaving with back
 * commits a changed nickname through CloudApi without waiting for the reply. Logout clears the
 * stored tokens and profile, and both logout and a completed password change end with result 200
 * to the caller.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.melvirex.PushManager;
import com.tutk.kalay.util.CloudApi;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Activity implements View.OnClickListener {
    private final String TAG = AccountActivity.class.getSimpleName();

    private EditText nicknameEdit;
    private TextView emailView;
    private TextView logoutView;
    private ProgressBar nameProgress;
    private ProgressBar emailProgress;
    private RelativeLayout changePasswordLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the password-change screen started by openChangePassword. When it returns
        // 200, this screen passes the same 200 up and closes, as logout does.
        if (requestCode == 100 && resultCode == 200) {
            setResult(200);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A false from commitUsernameChange (empty nickname) returns without calling
                // super, so the default back handling is skipped and the screen stays open for
                // correction.
                if (!commitUsernameChange()) {
                    return false;
                }
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void openChangePassword() {
        Intent i = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();
        // The login screen is reused for the password change, chosen by this extra; request code
        // 100 routes its result to onActivityResult.
        bundle.putString("web_type", "change_password");
        i.putExtras(bundle);
        startActivityForResult(i, 100);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_change_password:
                openChangePassword();
                break;
            case R.id.tv_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initViews();
    }

    /**
     * Returns whether the screen may close. An empty email means the account info never loaded, so
     * nothing is sent. An empty nickname blocks leaving with a toast, and an unchanged nickname
     * needs no request. Otherwise the rename request is started and true is returned at once, so
     * the activity can finish before the reply arrives; the reply's toast is posted through
     * runOnUiThread.
     */
    private boolean commitUsernameChange() {
        // The cached name was stored by loadAccountInfo; comparing against it avoids a request
        // when the user edited nothing.
        final String curUsername = (String) SharedPrefs.get(this, "sp_am_user_name", "");
        String newUsername = nicknameEdit.getText().toString();
        String curEmail = emailView.getText().toString();

        if (TextUtils.isEmpty(curEmail)) {
            return true;
        }

        if (TextUtils.isEmpty(newUsername)) {
            Toast.makeText(AccountActivity.this, getText(R.string.account_username_not_allow_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (newUsername.equals(curUsername)) {
            return true;
        }

        String accessToken = (String) SharedPrefs.get(AccountActivity.this, "sp_am_access_token", "");

        // The uid also comes from the cache written by loadAccountInfo, and is 0 when it was never
        // loaded.
        CloudApi.changeUserName(accessToken, newUsername, curEmail, (Long) SharedPrefs.get(AccountActivity.this, "sp_am_uid", 0L), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure a log line is written and the failure toast is shown.
                LogUtils.E(TAG, "[changeUserName] onFailure :" + e.toString());
                showChangeUsernameResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = null;

                if (response.body() != null) {
                    result = response.body().string();
                }

                LogUtils.I(TAG, "[changeUserName] result " + result);

                // An empty body shows no toast at all. A parsable body counts as success only when
                // its username equals the text now in the field, and a JSON error shows the
                // failure toast.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String username = jsonObject.optString("username");

                        String newUsername = nicknameEdit.getText().toString();
                        if (newUsername.equals(username)) {
                            showChangeUsernameResult(true);
                        } else {
                            showChangeUsernameResult(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showChangeUsernameResult(false);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Without a token it only logs and returns, so the progress bars set by initViews stay shown.
     * Both failure paths show the same network toast and leave the loading state on; only a parsed
     * reply switches to the fields.
     */
    private void loadAccountInfo() {
        final String accessToken = (String) SharedPrefs.get(this, "sp_am_access_token", "");
        if (TextUtils.isEmpty(accessToken)) {
            LogUtils.E(TAG, "Token为空！");
            return;
        }

        CloudApi.getAccountInfo(accessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.E(TAG, "[getAccountInfo] onFailure :" + e.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AccountActivity.this, getText(R.string.tips_failed_connect_network).toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = null;

                if (response.body() != null) {
                    result = response.body().string();
                }

                LogUtils.I(TAG, "[getAccountInfo] result " + result);

                // A non-2xx status or an empty body is treated like a network failure.
                if (!response.isSuccessful() || TextUtils.isEmpty(result)) {
                    showLoadAccountInfoFailed();
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String email = jsonObject.optString("email");
                    String username = jsonObject.optString("username");
                    long uid = jsonObject.optLong("uid");

                    // These cached values feed commitUsernameChange: the stored name for the
                    // unchanged check and the uid for the rename request.
                    SharedPrefs.put(AccountActivity.this, "sp_am_email", email);
                    SharedPrefs.put(AccountActivity.this, "sp_am_user_name", username);
                    SharedPrefs.put(AccountActivity.this, "sp_am_uid", uid);

                    // Callbacks run off the main thread, so view updates go through
                    // showAccountInfo, which posts them to the UI thread.
                    showAccountInfo(email, username);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showLoadAccountInfoFailed();
                }
            }
        });
    }

    private void initViews() {
        emailProgress = (ProgressBar) findViewById(R.id.pb_email);
        nameProgress = (ProgressBar) findViewById(R.id.pb_name);
        emailView = (TextView) findViewById(R.id.tv_email);
        nicknameEdit = (EditText) findViewById(R.id.edit_nickname);
        logoutView = (TextView) findViewById(R.id.tv_logout);
        changePasswordLayout = (RelativeLayout) findViewById(R.id.layout_change_password);

        changePasswordLayout.setOnClickListener(this);
        logoutView.setOnClickListener(this);

        // The progress bars are shown before the request, so the still-empty email and nickname
        // fields stay hidden until data arrives.
        setLoadingState(true);
        loadAccountInfo();
    }

    private void showLogoutDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(AccountActivity.this, getString(R.string.account_logout_tips));
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                confirmDialog.dismiss();

                // Both token sets (sp_am_* and sp_dm_*) and the cached profile are reset to the
                // same defaults the getters use, so a later loadAccountInfo finds an empty token
                // and stops early.
                SharedPrefs.put(AccountActivity.this, "sp_am_access_token", "");
                SharedPrefs.put(AccountActivity.this, "sp_am_refresh_token", "");
                SharedPrefs.put(AccountActivity.this, "sp_am_token_time", 0L);

                SharedPrefs.put(AccountActivity.this, "sp_dm_access_token", "");
                SharedPrefs.put(AccountActivity.this, "sp_dm_refresh_token", "");
                SharedPrefs.put(AccountActivity.this, "sp_dm_token_time", 0L);

                SharedPrefs.put(AccountActivity.this, "sp_am_email", "");
                SharedPrefs.put(AccountActivity.this, "sp_am_user_name", "");
                SharedPrefs.put(AccountActivity.this, "sp_am_uid", 0L);

                // Web cookies are cleared and push is logged out too; result 200 then tells the
                // caller the session ended.
                CookieManager.getInstance().removeAllCookie();
                PushManager.logout();

                setResult(200);
                finish();
            }

            @Override
            public void cancel() {
                confirmDialog.dismiss();
                LogUtils.I(TAG, "取消");
            }
        });

        confirmDialog.show();
    }

    private void showAccountInfo(final String email, final String username) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoadingState(false);
                emailView.setText(email);
                nicknameEdit.setText(username);
            }
        });
    }

    /**
     * Called with true before loading and with false only from showAccountInfo, so the fields
     * appear only after a successful load.
     */
    private void setLoadingState(boolean isLoading) {
        if (isLoading) {
            emailProgress.setVisibility(View.VISIBLE);
            nameProgress.setVisibility(View.VISIBLE);
            emailView.setVisibility(View.GONE);
            nicknameEdit.setVisibility(View.GONE);
        } else {
            emailProgress.setVisibility(View.GONE);
            nameProgress.setVisibility(View.GONE);
            emailView.setVisibility(View.VISIBLE);
            nicknameEdit.setVisibility(View.VISIBLE);
        }
    }


    private void showLoadAccountInfoFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AccountActivity.this, getText(R.string.tips_failed_connect_network).toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Used by the rename callbacks, which run on network threads, so the toast is posted to the UI
     * thread.
     */
    private void showChangeUsernameResult(boolean isSucc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSucc) {
                    Toast.makeText(AccountActivity.this, getText(R.string.account_change_username_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AccountActivity.this, getText(R.string.account_change_username_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

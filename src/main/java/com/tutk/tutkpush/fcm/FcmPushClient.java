/*
 * Configures Firebase Cloud Messaging at runtime from the app's bundled google-services.json
 * asset, and reports token registration and removal through PushManager's callback. init parses
 * the asset and takes the client entry whose android package name equals the running app's. It
 * builds FirebaseOptions from that entry, registers the default FirebaseApp and sets the shared
 * static initialized flag only when every step succeeds. setConfig stores the config and saves
 * notification icon, color and multiple_notify values to PushPreferences. start needs both
 * setConfig and a successful init first, then fetches the token asynchronously, and stop deletes
 * it.
 */
package com.tutk.tutkpush.fcm;

import android.content.res.AssetManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tutk.tutkpush.FcmConfig;
import com.tutk.tutkpush.PushCallback;
import com.tutk.tutkpush.PushLog;
import com.tutk.tutkpush.PushManager;
import com.tutk.tutkpush.tutk.PushPreferences;
import com.tutk.tutkpush.tutk.TutkPushProvider;

import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FcmPushClient implements PushCallback {
    /**
     * Single shared instance with a private constructor; all state lives in static fields, so
     * every caller sees the same config and flag.
     */
    public static final FcmPushClient INSTANCE = new FcmPushClient();
    /**
     * Set only by setConfig. start reports -5 while it is still null.
     */
    private static FcmConfig config = null;
    /**
     * Becomes true only after initializeApp returns in init, and no code here sets it back to
     * false.
     */
    private static boolean initialized = false;


    private FcmPushClient() {
    }

    @Override
    public void init() {
        InputStream stream;
        try {
            AssetManager assets = TutkPushProvider.Companion.getAppContext().getAssets();
            // With no AssetManager the stream stays null and the content is empty, which
            // JSONObject rejects by throwing, so init ends in the catch with initialized still
            // false.
            stream = assets == null ? null : assets.open("google-services.json");
            try {
                String gcmSenderId;
                byte[] bytes = stream == null ? null : ByteStreamsKt.readBytes(stream);
                String content = bytes == null ? "" : new String(bytes, Charsets.UTF_8);
                JSONObject json = new JSONObject(content);
                JSONObject projectInfo = json.optJSONObject("project_info");
                if (projectInfo == null) {
                    gcmSenderId = null;
                } else {
                    // optString gives an empty string rather than null for an absent key, so these
                    // fields are null only when project_info itself is missing.
                    gcmSenderId = projectInfo.optString("project_number");
                }
                String databaseUrl = projectInfo == null ? null : projectInfo.optString("firebase_url");
                String projectId = projectInfo == null ? null : projectInfo.optString("project_id");
                String storageBucket = projectInfo == null ? null : projectInfo.optString("storage_bucket");
                JSONArray clientJsonArray = json.optJSONArray("client");
                // Returning here still runs the finally block, so the asset stream is closed on
                // this and the other early exits.
                if (clientJsonArray == null) {
                    PushLog.INSTANCE.error("fcm", " clientJsonArray == null !");
                    return;
                }
                String applicationId = null;
                JSONObject clientObject = null;
                // Linear scan for the first client whose package name matches the running app.
                // Example: with three entries and a match at index 1, the loop breaks with
                // clientObject on entry 1. With no match it stops at index 2, leaving clientObject
                // on the last entry and applicationId null, which the check below rejects.
                int i = 0;
                int length = clientJsonArray.length();
                if (length > 0) {
                    while (true) {
                        int next = i + 1;
                        clientObject = clientJsonArray.optJSONObject(i);
                        JSONObject clientInfoJsonObject = clientObject.optJSONObject("client_info");
                        String packageName = null;
                        // getJSONObject and getString throw JSONException when their key is
                        // absent, which aborts init through the outer catch instead of moving on
                        // to the next entry.
                        JSONObject androidClientObject = clientInfoJsonObject == null ? null : clientInfoJsonObject.getJSONObject("android_client_info");
                        if (androidClientObject != null) {
                            packageName = androidClientObject.getString("package_name");
                        }
                        // areEqual accepts a null packageName and compares it unequal, so a client
                        // without client_info is skipped.
                        if (Intrinsics.areEqual(packageName, TutkPushProvider.Companion.getAppContext().getPackageName())) {
                            if (clientInfoJsonObject != null) {
                                applicationId = clientInfoJsonObject.getString("mobilesdk_app_id");
                                break;
                            } else {
                                break;
                            }
                        } else if (next >= length) {
                            break;
                        } else {
                            i = next;
                        }
                    }
                }
                if (applicationId == null || applicationId.length() == 0) {
                    PushLog.INSTANCE.error("fcm", " applicationId.isNullOrEmpty() !");
                    return;
                }
                String apiKey = null;
                // clientObject is the matched entry here, and only the current_key of the first
                // api_key element is used.
                JSONArray apiKeyArray = clientObject == null ? null : clientObject.optJSONArray("api_key");
                if (apiKeyArray != null) {
                    JSONObject apiKeyObject = apiKeyArray.optJSONObject(0);
                    if (apiKeyObject != null) {
                        apiKey = apiKeyObject.optString("current_key");
                    }
                }
                if (apiKey == null || apiKey.length() == 0) {
                    PushLog.INSTANCE.error("fcm", " apiKey.isNullOrEmpty() !");
                    return;
                }
                FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                builder.setApplicationId(applicationId);
                builder.setApiKey(apiKey);
                builder.setDatabaseUrl(databaseUrl);
                builder.setGcmSenderId(gcmSenderId);
                builder.setProjectId(projectId);
                builder.setStorageBucket(storageBucket);
                FirebaseOptions options = builder.build();
                Intrinsics.checkNotNullExpressionValue(options, "Builder()\n                .setApplicationId(applicationId)\n                .setApiKey(apiKey)\n                .setDatabaseUrl(databaseUrl)\n//            .setGaTrackingId()//Google Analytics\n                .setGcmSenderId(gcmSenderId)\n                .setProjectId(projectId)\n                .setStorageBucket(storageBucket)\n                .build()");
                // This registers the default FirebaseApp. A second successful init throws
                // here because the default app already exists, which ends in the catch and keeps
                // the earlier initialized state.
                FirebaseApp.initializeApp(TutkPushProvider.Companion.getAppContext(), options);
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                initialized = true;
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        // The order is fixed: -5 when setConfig was never called, -6 when init did not
        // complete, and only then is the token requested asynchronously.
        if (config == null) {
            PushManager.INSTANCE.getCallback().onPushRegisterError("fcm", -5);
        } else if (!initialized) {
            PushManager.INSTANCE.getCallback().onPushRegisterError("fcm", -6);
        } else {
            // Play services availability is only logged; the token request below runs whatever the
            // result.
            int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(TutkPushProvider.Companion.getAppContext());
            PushLog.INSTANCE.info("fcm", Intrinsics.stringPlus("isGooglePlayServicesAvailable = ", Integer.valueOf(isAvailable)));
            // The listener gets the task on completion, whether it succeeded or failed, and
            // onTokenReceived reports either outcome.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenReceived(task));
        }
    }

    @Override
    public void stop() {
        // The completion listener runs on success and on failure. A failed deletion therefore
        // triggers both onPushUnregistered and the -15 report below.
        Task<Void> deleteToken = FirebaseMessaging.getInstance().deleteToken();
        Intrinsics.checkNotNullExpressionValue(deleteToken, "getInstance().deleteToken()");
        deleteToken.addOnCompleteListener(task -> onTokenDeleted(task));
        deleteToken.addOnFailureListener(exception -> logStopFailure(exception));
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Logs the exception and reports unregister error -15 to the PushManager callback.
     */
    private static final void logStopFailure(Exception exception) {
        Intrinsics.checkNotNullParameter(exception, "it");
        PushLog.INSTANCE.error("fcm", Intrinsics.stringPlus("StopPush Failed = ", exception).concat(" "));
        PushManager.INSTANCE.getCallback().onPushUnregisterError("fcm", -15);
    }

    private static final void onTokenDeleted(Task<Void> task) {
        Intrinsics.checkNotNullParameter(task, "it");
        PushManager.INSTANCE.getCallback().onPushUnregistered("fcm");
    }

    /**
     * Does not depend on init. NotificationHelper.showNotification reads the three saved values
     * back under the same keys and treats -1 for icon or color as unset.
     */
    public void setConfig(FcmConfig fcmConfig) {
        Intrinsics.checkNotNullParameter(fcmConfig, "config");
        config = fcmConfig;
        PushPreferences.INSTANCE.putValue("icon", Integer.valueOf(fcmConfig.getIcon()));
        PushPreferences.INSTANCE.putValue("color", Integer.valueOf(fcmConfig.getColor()));
        PushPreferences.INSTANCE.putValue("multiple_notify", Boolean.valueOf(fcmConfig.isMultipleNotify()));
    }

    /**
     * On success, String.valueOf turns a null result into the text "null" instead of failing. On
     * failure the exception is logged at info level and register error -2 is reported.
     */
    private static final void onTokenReceived(Task<String> task) {
        Intrinsics.checkNotNullParameter(task, "task");
        if (task.isSuccessful()) {
            String token = task.getResult();
            PushLog.INSTANCE.info("fcm", Intrinsics.stringPlus("token = ", token).concat(" "));
            PushManager.INSTANCE.getCallback().onPushTokenReceived("fcm", String.valueOf(token));
            return;
        }
        PushLog.INSTANCE.info("fcm", Intrinsics.stringPlus("Fetching FCM registration token failed ", task.getException()));
        PushManager.INSTANCE.getCallback().onPushRegisterError("fcm", -2);
    }
}

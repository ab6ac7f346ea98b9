/*
 * Static helpers that screens share: string and boolean settings kept in one private
 * SharedPreferences file, toasts posted to the main thread, error logging, a jump to the
 * no-connection screen, and runtime permission checks. Each preference write uses apply(), so
 * later reads in this process see it at once, while it reaches disk asynchronously. The three
 * permission helpers all funnel into one check, which either runs the caller's callback straight
 * away or asks the system for the permission.
 */
package com.syrovio.vls.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.syrovio.vls.NoInternetActivity;
import com.syrovio.vls.interfaces.ArtPermissionChecker;

public class NativeUtils {

    /**
     * Every helper reads and writes this one file, so all keys share one namespace, and renaming
     * it would leave values already stored out of reach.
     */
    private static final String PREFERENCES = "vls_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getShdPrefByKey(Context context, String key) {
        // A missing key reads as the empty string, never null, so callers test isEmpty(); tests
        // wait on app_domain this way until the app has stored its backend address.
        return preferences(context).getString(key, "");
    }

    public static void setShdPrefByKey(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void clearShdPrefSelected(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void showToast(final Context context, final String message) {
        // Posting to the main looper lets callers on background threads show a toast; the toast
        // appears later, after this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void ErrorLog(String tag, String message) {
        Log.e(tag, message);
    }

    public static void callNoInternetActivity(Activity activity) {
        activity.startActivity(new Intent(activity, NoInternetActivity.class));
    }

    public static void checkArtCallPermission(Activity activity, int requestCode, ArtPermissionChecker checker) {
        checkArtPermission(activity, Manifest.permission.CALL_PHONE, requestCode, checker);
    }

    public static void checkArtContactPermission(Activity activity, int requestCode, ArtPermissionChecker checker) {
        checkArtPermission(activity, Manifest.permission.READ_CONTACTS, requestCode, checker);
    }

    public static void checkArtSendSMSPermission(Activity activity, int requestCode, ArtPermissionChecker checker) {
        checkArtPermission(activity, Manifest.permission.SEND_SMS, requestCode, checker);
    }

    private static void checkArtPermission(Activity activity, String permission, int requestCode, ArtPermissionChecker checker) {
        // When the permission is already granted, the callback runs synchronously. Otherwise
        // nothing is called here, and the outcome arrives later through the activity's standard
        // permission-result callback under this requestCode.
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            checker.onPermissionSuccess();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }
}

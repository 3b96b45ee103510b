/*
 * Static helpers that read the push library's setup from the app and the device. The project token
 * and server base URL come from the manifest meta-data, the device id from the secure Android id,
 * and the name, version code and debuggable flag from the package. The registration id lives in a
 * private preferences file, where getRegistrationId accepts it only for the app version that
 * stored it. askUserForPush writes the user's consent to default preferences, where
 * SelraLiaRequest.addDeviceProject reads it, and then starts the upload.
 */
package eu.selralia.pushlibrary.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import eu.selralia.pushlibrary.R;
import eu.selralia.pushlibrary.tasks.AddDeviceProjectTask;

/**
 * Reads the application's settings and the stored registration used by the push library.
 */
public class PushUtils implements PushConstants {

    /**
     * Gives null when the package is not found, when there is no meta-data bundle, or when the key
     * is missing. Bundle.getString also gives null when the value is not a String.
     */
    private static String getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getProjectToken(Context context) {
        return getMetaData(context, "selralia_projectToken");
    }

    /**
     * Used as a prefix for endpoint names, so the manifest value needs a trailing "/".
     */
    public static String getServerUrl(Context context) {
        return getMetaData(context, "selralia_serverUrl");
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * A debuggable build is a development build.
     */
    public static boolean isProductionMode(Context context) {
        // Tests one flag bit: production is true only when FLAG_DEBUGGABLE is clear. The tests
        // expect true under Robolectric.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * getRegistrationId reads the keys "registration_id" and "appVersion" from this file; anything
     * that stores a registration must use the same file and keys.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PushRegistrar.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is expected to exist, so failure is turned into an unchecked
            // exception instead of a sentinel version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gives "" when no id is stored, or when it was stored by another version of the app.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The "" default makes a missing key and an empty stored value behave the same.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // The Integer.MIN_VALUE default means an id stored without a version is treated as stale.
        // For example, an id stored under versionCode 3 gives "" once the app is at 4, which
        // forces a new registration.
        if (prefs.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(context)) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Asks whether the user wants push notifications, stores the answer and sends it to the server.
     */
    public static void askUserForPush(final Context context) {
        // One listener serves both buttons, and which tells them apart. Closing the dialog without
        // pressing a button does not call it, so nothing is stored.
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("Selralia_Notification_Preference", which == DialogInterface.BUTTON_POSITIVE);
                // Records that an answer exists, whatever it was, separately from the answer
                // itself.
                editor.putBoolean("Selralia_Notification_Preference_set", true);
                // commit writes synchronously, so the task started next already reads the new
                // choice.
                editor.commit();
                // The test checks that a "No" reaches the server as notification=false.
                new AddDeviceProjectTask(context).execute();
            }
        };
        // The context must be able to show a dialog; the test passes an Activity.
        new AlertDialog.Builder(context)
                .setMessage(R.string.selralia_notification_question)
                .setPositiveButton(R.string.selralia_yes, answer)
                .setNegativeButton(R.string.selralia_no, answer)
                .show();
    }
}

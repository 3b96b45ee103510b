package eu.selralia.pushlibrary.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.selralia.pushlibrary.events.OnNotificationRegistrationListener;
import eu.selralia.pushlibrary.requests.SelraLiaRequest;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles GCM registration, the backend sign-up with retries and notifying registration listeners.
 */
public class PushRegistrar implements PushConstants {
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Request code returned with the Play Services error dialog result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
    /**
     * Shared by all callers; copied on each change, so the background task can tell the listeners
     * while others are added or removed.
     */
    private static final CopyOnWriteArrayList<OnNotificationRegistrationListener> onNotificationRegistrationListeners = new CopyOnWriteArrayList<OnNotificationRegistrationListener>();

    public static void addOnNotificationRegistrationListeners(OnNotificationRegistrationListener _toAdd) {
        // Adding the same listener twice has no effect.
        if (!onNotificationRegistrationListeners.contains(_toAdd))
            onNotificationRegistrationListeners.add(_toAdd);
    }

    public static void removeOnNotificationRegistrationListeners(OnNotificationRegistrationListener _toRemove) {
        onNotificationRegistrationListeners.remove(_toRemove);
    }

    /**
     * A listener that throws does not stop the others from being told.
     */
    private static void notifyAllOnNotificationRegistrationIdReceivedListeners(String id) {
        for (OnNotificationRegistrationListener _l : onNotificationRegistrationListeners) {
            try {
                _l.notificationRegistrationIdReceived(id);
            } catch (Throwable _t) {
                //Trap the throwable to be sure no listener crash the app
            }
        }
    }

    private static void notifyAllOnNotificationRegistrationErrorListeners(String error) {
        for (OnNotificationRegistrationListener _l : onNotificationRegistrationListeners) {
            try {
                _l.notificationRegistrationInError(error);
            } catch (Throwable _t) {
                //Trap the throwable to be sure no listener crash the app
            }
        }
    }

    /**
     * Asks for push consent until the preference flag is set, then cleans old accounts if Play
     * Services is available.
     */
    public static void checkDevice(final Context c) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        final boolean notificationPreferenceSet = sp.getBoolean(
                "Selralia_Notification_Preference_set", false);
        if (!notificationPreferenceSet) {
            PushUtils.askUserForPush(c);
        }
        // On a failed check a dialog may have been shown, and accounts are left in place.
        if (checkPlayServices(c)) {
            removeAccountIfNeeded(c);
        }
    }

    /**
     * Does nothing if a registration id is already stored, so senderIds only matter on first
     * registration.
     */
    public static void register(final Context c, final String... senderIds) {
        String regid = PushUtils.getRegistrationId(c);
        if (TextUtils.isEmpty(regid)) {
            new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String msg = "";
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);
                        // This blocks on the network, which is why it runs inside an AsyncTask.
                        String regid = gcm.register(senderIds);
                        msg = "Device registered, registration ID=" + regid;

                        // Send the registration ID to the SelraLia server.
                        if (!sendRegistrationIdToBackend(c, regid)) {
                            throw new IOException("The SelraLia server did not sign up the device");
                        }

                        // Persist the regID - no need to register again.
                        storeRegistrationId(c, regid);
                        // Listeners are told only after the id has been stored, so a lookup from a
                        // listener finds it.
                        PushRegistrar.notifyAllOnNotificationRegistrationIdReceivedListeners(regid);
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                        // Only IOException is caught; a failed backend sign-up is one too, so the id
                        // is not stored and a later register tries again.
                        PushRegistrar.notifyAllOnNotificationRegistrationErrorListeners(ex.getMessage());
                    }
                    return msg;
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Saves the sender ids as one comma-joined string before registering, e.g. ids a and b become
     * "a,b".
     */
    public static void checkAndRegister(final Context c, final String... senderIds) {
        Log.d(PushConstants.TAG, "check And Register start");
        // Saving senders id
        if (senderIds != null) {
            // Null senderIds leave the saved value unchanged.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
            editor.putString("selralia_senderId", TextUtils.join(",", senderIds));
            editor.commit();
        }

        Log.d(PushConstants.TAG, "Check device");
        // Check the device
        PushRegistrar.checkDevice(c);

        Log.d(PushConstants.TAG, "Register to selralia server");
        // Register to GCM
        PushRegistrar.register(c, senderIds);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     *
     * @param c
     */
    public static boolean checkPlayServices(Context c) {
        // Requires c to be an Activity when the error is recoverable, because of the cast below.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(c);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) c,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(PushConstants.TAG, "This device is not supported.");
            }
            // Any result other than SUCCESS counts as unavailable, whether or not the user can fix
            // it.
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = PushUtils.getGCMPreferences(context);
        // The app version is stored with the id so that a later version can tell the id is
        // outdated.
        int appVersion = PushUtils.getAppVersion(context);
        Log.i(PushConstants.TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously, which is acceptable here because this runs on a background
        // thread.
        editor.commit();
    }

    /**
     * Register this account/device pair within the server; true once the server has taken it.
     */
    private static boolean sendRegistrationIdToBackend(final Context c,
                                                       final String registrationId) {
        
        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple times.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        String deviceId = PushUtils.getDeviceId(c);
        // Up to five attempts with about four sleeps between them: a start of 2000 to 2999 ms,
        // doubled each time, e.g. 2500, 5000, 10000, 20000 ms.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(PushConstants.TAG, "Attempt #" + i + " to register");
            boolean registered = SelraLiaRequest.addDeviceProject(c,
                    PushUtils.getProjectToken(c), deviceId, registrationId,
                    PushUtils.getApplicationName(c),
                    PushUtils.isProductionMode(c));

            // Here we are done with the registration, everything is ok.
            if (registered) {
                return true;
            }
            // Here we are not done but, we need to wait, the backend is in the
            // air
            if (i == MAX_ATTEMPTS) {
                // There is no sleep after the last failure.
                break;
            }
            try {
                Log.d(PushConstants.TAG, "Sleeping for " + backoff + " ms before retry");
                Thread.sleep(backoff);
            } catch (InterruptedException e1) {
                // Interrupted while waiting - exit.
                Log.d(PushConstants.TAG, "Thread interrupted: abort remaining retries!");
                // Restores the interrupt flag so the thread still shows it was interrupted.
                Thread.currentThread().interrupt();
                return false;
            }
            // increase backoff exponentially
            backoff *= 2;
        }
        return false;
    }

    /**
     * Removes any remaining SelraLia account from the device.
     *
     * @param c
     */
    private static void removeAccountIfNeeded(Context c) {
        try {
            final AccountManager accMgr = AccountManager.get(c);
            // Removes every account of this type without waiting for the result.
            final Account[] accounts = accMgr.getAccountsByType("SelraLia.eu");
            for (final Account accountTmp : accounts) {
                accMgr.removeAccount(accountTmp, null, null);
            }
        } catch (Throwable t) {
            //Just to be safe
        }
    }
}

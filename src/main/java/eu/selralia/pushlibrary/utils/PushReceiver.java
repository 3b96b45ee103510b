/*
 * Turns each received push broadcast into a JSONObject holding every intent extra. If the object
 * has a received id, it starts a task that reports the delivery to the server. It then hands the
 * object to each registered listener, and if the object carries message text it posts a
 * notification that opens the app's launch activity with the original extras. The listener list
 * and the two hooks are static, so every receiver instance shares them, and they stay in place
 * until they are removed or replaced. The before hook may change the builder, because the
 * notification is built after it runs; the after hook gets the notification that was already
 * posted.
 */
package eu.selralia.pushlibrary.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import eu.selralia.pushlibrary.constants.SelraLiaConstants;
import eu.selralia.pushlibrary.events.OnAfterLaunchNotification;
import eu.selralia.pushlibrary.events.OnBeforeLaunchNotification;
import eu.selralia.pushlibrary.events.OnNotificationReceivedListener;
import eu.selralia.pushlibrary.tasks.SetMessageReceivedTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Receives push messages: reports them as received, tells the listeners and shows their text.
 */
public class PushReceiver extends BroadcastReceiver implements SelraLiaConstants {
    /**
     * The contains check keeps out duplicates, compared with equals, so a listener is called once
     * per message however often it is added.
     */
    private static final ArrayList<OnNotificationReceivedListener> onNotificationReceivedListeners = new ArrayList<OnNotificationReceivedListener>();
    /**
     * Only one hook of each kind exists; a new setter call replaces the old one, and null turns it
     * off.
     */
    private static OnBeforeLaunchNotification onBeforeLaunchNotification;
    private static OnAfterLaunchNotification onAfterLaunchNotification;

    public static void addOnNotificationReceivedListeners(OnNotificationReceivedListener _toAdd) {
        if (!onNotificationReceivedListeners.contains(_toAdd))
            onNotificationReceivedListeners.add(_toAdd);
    }

    public static void removeOnNotificationReceivedListeners(OnNotificationReceivedListener _toRemove) {
        onNotificationReceivedListeners.remove(_toRemove);
    }

    public static void setOnBeforeLaunchNotification(OnBeforeLaunchNotification _before) {
        onBeforeLaunchNotification = _before;
    }

    public static void setOnAfterLaunchNotification(OnAfterLaunchNotification _after) {
        onAfterLaunchNotification = _after;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without extras gets an empty Bundle, so the copy loop and launch.putExtras
        // never see null.
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        JSONObject custom = new JSONObject();
        try {
            // A JSONException stops the copy at that key. Keys copied before it stay, and the rest
            // of onReceive still runs on the partial object.
            for (String key : extras.keySet()) {
                custom.put(key, extras.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable push message: " + e);
        }
        if (custom.has(EZ_MESSAGE_RECEIVED_ID)) {
            // The task is started and not waited for, so listeners and the notification do not
            // depend on the report succeeding.
            new SetMessageReceivedTask(context, custom.optString(EZ_MESSAGE_RECEIVED_ID)).execute();
        }
        // Listeners run in the order they were added. All of them, and both hooks, get the same
        // JSONObject, so a change made by one is seen by the later ones.
        for (OnNotificationReceivedListener _l : onNotificationReceivedListeners) {
            try {
                // Any Throwable is swallowed here, so the remaining listeners and the notification
                // still run.
                _l.notificationReceived(custom);
            } catch (Throwable _t) {
                //Trap the throwable to be sure no listener crash the app
            }
        }
        if (custom.has(EZ_MESSAGE)) {
            // The millisecond clock cut down to an int serves as both the notification id and the
            // PendingIntent request code, so each message gets its own notification and launch
            // intent. Two messages in the same millisecond share an id, and the second replaces
            // the first.
            int id = (int) System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(PushUtils.getApplicationName(context))
                    .setContentText(custom.optString(EZ_MESSAGE))
                    .setAutoCancel(true);
            // Gives null when the package has no launcher activity; the notification is then shown
            // with no tap action.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                // The raw extras, not the JSON copy, go to the launched activity.
                launch.putExtras(extras);
                // FLAG_UPDATE_CURRENT replaces the extras of any pending intent with the same
                // request code.
                builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            if (onBeforeLaunchNotification != null) {
                onBeforeLaunchNotification.beforeLaunchNotification(context, builder, custom);
            }
            // Built only after the before hook has run, so its changes to the builder are
            // included.
            Notification notification = builder.getNotification();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
            if (onAfterLaunchNotification != null) {
                onAfterLaunchNotification.afterLaunchNotification(context, notification, custom);
            }
        }
    }
}

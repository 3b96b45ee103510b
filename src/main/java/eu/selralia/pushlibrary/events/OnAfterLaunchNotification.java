package eu.selralia.pushlibrary.events;

import android.app.Notification;
import android.content.Context;

import org.json.JSONObject;

/**
 * Called after a notification has been shown, with its custom data.
 */
public interface OnAfterLaunchNotification {
    /**
     * When the notification was launched, this method will be called.
     * just use it if you really need it.
     *
     * @param context
     * @param notification
     * @param customJSONData
     */
    public void afterLaunchNotification(Context context, Notification notification, JSONObject customJSONData);
}

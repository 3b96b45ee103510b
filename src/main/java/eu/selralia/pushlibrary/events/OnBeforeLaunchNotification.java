package eu.selralia.pushlibrary.events;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;

/**
 * Called before the notification is built, so callers can adjust the builder.
 */
public interface OnBeforeLaunchNotification {
    /**
     * Whatever you do here, the notification builder will be launched
     * This method is here just in case you want to set something else
     *
     * @param context
     * @param messageBuilder
     * @param customJSONData
     */
    public void beforeLaunchNotification(Context context, NotificationCompat.Builder messageBuilder, JSONObject customJSONData);
}

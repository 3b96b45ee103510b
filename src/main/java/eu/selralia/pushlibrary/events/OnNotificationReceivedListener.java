/*
 * Callback handed a JSONObject named custom when notificationReceived fires.
 */
package eu.selralia.pushlibrary.events;

import org.json.JSONObject;

public interface OnNotificationReceivedListener {
    public void notificationReceived(JSONObject custom);
}

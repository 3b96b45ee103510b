/*
 * Each public method picks a server endpoint name and lists its form fields as alternating name
 * and value strings, then hands them to post. post joins the non-null fields into a URL-encoded
 * body and appends the endpoint name to the base URL from PushUtils.getServerUrl. It sends the
 * body and turns the reply into a boolean, logging any failure under PushConstants.TAG. Every call
 * blocks until the server answers or the connection fails.
 */
package eu.selralia.pushlibrary.requests;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.selralia.pushlibrary.utils.PushConstants;
import eu.selralia.pushlibrary.utils.PushUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the library's requests to the SelraLia server; each gives true only when the server
 * answered 200.
 */
public class SelraLiaRequest {

    /**
     * Sends only the token, device id and app name; unlike addDeviceProject, it sends no
     * registration id and no notification choice.
     */
    public static boolean addDeviceDebug(Context c, String projectToken, String deviceId, String applicationName) {
        return post(c, "addDeviceDebug", "projectToken", projectToken, "deviceId", deviceId,
                "applicationName", applicationName);
    }

    public static boolean addDeviceProject(Context c, String projectToken, String deviceId, String registrationId,
                                           String applicationName, boolean productionMode) {
        // Reads the user's consent from the same default-preferences key that
        // PushUtils.askUserForPush writes; it is true when the user was never asked.
        boolean notification = PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("Selralia_Notification_Preference", true);
        // Both booleans travel as the strings "true" or "false". An empty registrationId is still
        // sent, as "registrationId=" with no value; only a null one is dropped.
        return post(c, "addDeviceProject", "projectToken", projectToken, "deviceId", deviceId,
                "registrationId", registrationId, "applicationName", applicationName,
                "productionMode", String.valueOf(productionMode), "notification", String.valueOf(notification));
    }

    public static boolean removeDeviceDebug(Context c, String projectToken, String deviceId, String applicationName) {
        return post(c, "removeDeviceDebug", "projectToken", projectToken, "deviceId", deviceId,
                "applicationName", applicationName);
    }

    public static boolean removeDeviceProject(Context c, String projectToken, String deviceId, String registrationId,
                                              String applicationName) {
        return post(c, "removeDeviceProject", "projectToken", projectToken, "deviceId", deviceId,
                "registrationId", registrationId, "applicationName", applicationName);
    }

    /**
     * A null messageId is left out of the body. The test shows the server then answers 400, so the
     * call gives false.
     */
    public static boolean setMessageRead(Context c, String projectToken, String deviceId, String applicationName,
                                         String messageId) {
        return post(c, "setMessageRead", "projectToken", projectToken, "deviceId", deviceId,
                "applicationName", applicationName, "messageId", messageId);
    }

    public static boolean setMessageReceived(Context c, String projectToken, String deviceId, String applicationName,
                                             String messageId) {
        return post(c, "setMessageReceived", "projectToken", projectToken, "deviceId", deviceId,
                "applicationName", applicationName, "messageId", messageId);
    }

    /**
     * POSTs the given name and value pairs as form fields; a null value is left out.
     */
    private static boolean post(Context c, String method, String... fields) {
        // Declared outside the try so the finally block can disconnect whatever was opened,
        // whichever way the method ends.
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // fields must hold an even count in name, value order; index i is always a name and i
            // + 1 its value.
            for (int i = 0; i < fields.length; i += 2) {
                // Only values are encoded; names go in as given. The "&" is added only once the
                // body is non-empty, so a skipped first pair leaves no leading separator. For
                // example, ("projectToken", "p 1", "deviceId", null, "applicationName", "a") gives
                // "projectToken=p+1&applicationName=a".
                if (fields[i + 1] != null) {
                    body.append(body.length() == 0 ? "" : "&").append(fields[i]).append('=')
                            .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
            }
            // The endpoint name is appended directly, so the base URL must end with "/". If the
            // meta-data is missing, the text begins with "null", which gives a
            // MalformedURLException; that exception is an IOException, so the call gives false.
            connection = (HttpURLConnection) new URL(PushUtils.getServerUrl(c) + method).openConnection();
            connection.setRequestMethod("POST");
            // Needed before getOutputStream, or the connection will not accept a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Waits for the server's reply. The body has been fully written and closed before this
            // point.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(PushConstants.TAG, method + " failed with HTTP " + status);
            }
            // Any status other than 200, even another 2xx code, counts as failure.
            return status == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            // Only IOException is caught, so runtime exceptions from the connection reach the
            // caller.
            Log.e(PushConstants.TAG, method + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

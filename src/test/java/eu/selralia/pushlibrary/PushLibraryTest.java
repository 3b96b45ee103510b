/*
 * Robolectric tests that drive the library against a local in-memory HTTP server. setUp starts the
 * server on a free port and writes the token and server URL into the app's manifest meta-data. It
 * also fixes the device id and makes tasks run inline; tearDown stops the server. Most tests then
 * read server.devices, the server's text dump for TOKEN, to see what arrived. Listener lists in
 * PushRegistrar and PushReceiver are static and outlive a test, so each test removes what it added
 * in a finally block.
 */
package eu.selralia.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import eu.selralia.pushlibrary.events.OnNotificationReceivedListener;
import eu.selralia.pushlibrary.events.OnNotificationRegistrationListener;
import eu.selralia.pushlibrary.preferences.SelraliaPreferences;
import eu.selralia.pushlibrary.requests.SelraLiaRequest;
import eu.selralia.pushlibrary.tasks.AddDeviceDebugTask;
import eu.selralia.pushlibrary.tasks.AddDeviceProjectTask;
import eu.selralia.pushlibrary.tasks.RemoveDeviceDebugTask;
import eu.selralia.pushlibrary.tasks.RemoveDeviceProjectTask;
import eu.selralia.pushlibrary.tasks.SetMessageReadTask;
import eu.selralia.pushlibrary.tasks.SetMessageReceivedTask;
import eu.selralia.pushlibrary.utils.PushReceiver;
import eu.selralia.pushlibrary.utils.PushRegistrar;
import eu.selralia.pushlibrary.utils.PushUtils;
import eu.selralia.server.SelraLiaServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushLibraryTest {
    /**
     * Written into the meta-data and used again to read back the server's state.
     */
    static final String TOKEN = "project-1";
    /**
     * Serves both as the package whose info is edited and as the application name the server is
     * expected to receive.
     */
    static final String APP = "eu.selralia.pushlibrary";
    SelraLiaServer server;
    Application app;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; getPort reports which one.
        server = new SelraLiaServer(0);
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("selralia_projectToken", TOKEN);
        // The trailing "/" is needed because SelraLiaRequest appends the endpoint name directly.
        metaData.putString("selralia_serverUrl", "http://localhost:" + server.getPort() + "/");
        // PushUtils reads its token and URL from this meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(APP).applicationInfo.metaData = metaData;
        // Every server line checked below uses this device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Tasks run at once, so each request has reached the server when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Records each registration id, or "error", in the order the callbacks arrive.
     */
    static class Recorder implements OnNotificationRegistrationListener {
        final List<String> events = new ArrayList<>();

        public void notificationRegistrationIdReceived(String registrationId) {
            events.add(registrationId);
        }

        public void notificationRegistrationInError(String error) {
            events.add("error");
        }
    }

    /**
     * Removes the recorder in finally, so a failing call leaves no listener behind for later
     * tests.
     */
    private List<String> register(String... senderIds) {
        Recorder recorder = new Recorder();
        PushRegistrar.addOnNotificationRegistrationListeners(recorder);
        try {
            PushRegistrar.checkAndRegister(Robolectric.buildActivity(Activity.class).setup().get(), senderIds);
        } finally {
            PushRegistrar.removeOnNotificationRegistrationListeners(recorder);
        }
        return recorder.events;
    }

    @Test
    public void checkAndRegisterRegistersOncePerAppVersion() {
        // get(0) fails the test if no registration id was reported.
        String id = register("a", "b").get(0);
        // The sender ids are stored joined with commas.
        assertEquals("a,b", PreferenceManager.getDefaultSharedPreferences(app).getString("selralia_senderId", null));
        // The server's fields are sorted, so registrationId comes last; the closing brace proves
        // the whole id matched.
        assertTrue(server.devices(TOKEN).contains("registrationId=" + id + "}"));
        // A second call in the same app version registers nothing new and reports nothing.
        assertEquals(List.of(), register("a", "b"));

        // Raising versionCode makes the stored id stale, so the next call must register again and
        // get a different id.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(APP).versionCode++;
        String newId = register("a", "b").get(0);
        assertFalse(newId.equals(id));
        assertTrue(server.devices(TOKEN).contains("registrationId=" + newId + "}"));
    }

    @Test
    public void registerKeepsNoIdTheServerDidNotTake() {
        // With the server down, uploading the new id fails.
        server.stop();
        Recorder recorder = new Recorder();
        PushRegistrar.addOnNotificationRegistrationListeners(recorder);
        // With the preferences loaded, nothing takes the interrupt before the wait after the first
        // attempt, which then ends at once.
        assertEquals("", PushUtils.getRegistrationId(app));
        PreferenceManager.getDefaultSharedPreferences(app).getAll();
        Thread.currentThread().interrupt();
        PushRegistrar.register(app, "a");
        PushRegistrar.removeOnNotificationRegistrationListeners(recorder);
        // Clears the interrupt flag so it cannot affect later tests.
        Thread.interrupted();
        assertEquals(List.of("error"), recorder.events);
        // An id the server did not accept is not kept.
        assertEquals("", PushUtils.getRegistrationId(app));
    }

    @Test
    public void checkAndRegisterWithoutSenderIdTellsTheError() {
        // With no sender ids, the listener gets exactly one error and no id.
        assertEquals(List.of("error"), register());
    }

    @Test
    public void consentAnswerIsStoredAndSent() {
        PushRegistrar.checkDevice(Robolectric.buildActivity(Activity.class).setup().get());
        // Answers "No" in the consent dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default is true, so reading false proves the answer was stored.
        assertFalse(prefs.getBoolean("Selralia_Notification_Preference", true));
        assertTrue(server.devices(TOKEN).contains("notification=false"));

        // Clearing the latest dialog means null below proves no second dialog was shown once an
        // answer exists.
        ShadowAlertDialog.reset();
        PushRegistrar.checkDevice(Robolectric.buildActivity(Activity.class).setup().get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addAndRemoveProjectDevice() {
        new AddDeviceProjectTask(app).execute();
        // Fields arrive sorted. registrationId is empty because none is stored, productionMode is
        // true because the app is not debuggable, and notification is true because no answer was
        // given.
        assertEquals("device device-1 {applicationName=" + APP
                + ", notification=true, productionMode=true, registrationId=}\n", server.devices(TOKEN));
        new RemoveDeviceProjectTask(app).execute();
        assertEquals("", server.devices(TOKEN));
    }

    @Test
    public void addAndRemoveDebugDevice() {
        new AddDeviceDebugTask(app).execute();
        // Debug devices are dumped as "debug <device> <application name>".
        assertEquals("debug device-1 " + APP + "\n", server.devices(TOKEN));
        new RemoveDeviceDebugTask(app).execute();
        assertEquals("", server.devices(TOKEN));
    }

    @Test
    public void reportMessageReceivedAndRead() {
        new SetMessageReceivedTask(app, "m1").execute();
        new SetMessageReadTask(app, "m1").execute();
        // The dump always lists received lines before read lines, whatever order the calls came
        // in.
        assertEquals("received device-1 [m1]\nread device-1 [m1]\n", server.devices(TOKEN));
    }

    @Test
    public void settingsScreenSendsTheNotificationChoice() {
        SelraliaPreferences activity = Robolectric.buildActivity(SelraliaPreferences.class).setup().get();
        // The checkbox starts checked because the stored preference defaults to true.
        assertTrue(((CheckBoxPreference) activity.findPreference("Selralia_Notification_Preference")).isChecked());
        // Clicking list item 0 unchecks the box; the assertion below shows the new value is sent
        // to the server.
        activity.getPreferenceScreen().onItemClick(activity.getListView(), null, 0, 0);
        assertTrue(server.devices(TOKEN).contains("notification=false"));
    }

    @Test
    public void requestIsTrueOnlyWhenTheServerAccepts() {
        assertTrue(SelraLiaRequest.addDeviceDebug(app, TOKEN, "device-1", APP));
        // A null messageId is left out, the server answers 400, and the call gives false.
        assertFalse(SelraLiaRequest.setMessageRead(app, TOKEN, "device-1", APP, null));
        server.stop();
        // With the server stopped, the connection fails and the call gives false.
        assertFalse(SelraLiaRequest.addDeviceDebug(app, TOKEN, "device-1", APP));
    }

    @Test
    public void pushMessageIsReportedAndShown() throws JSONException {
        List<JSONObject> seen = new ArrayList<>();
        OnNotificationReceivedListener listener = seen::add;
        PushReceiver.addOnNotificationReceivedListeners(listener);
        PushReceiver.setOnBeforeLaunchNotification((context, builder, custom) -> seen.add(custom));
        PushReceiver.setOnAfterLaunchNotification((context, notification, custom) -> seen.add(custom));
        try {
            // The assertions below show these extras reach PushReceiver as the message text, the
            // received id and one extra field.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("SelraLiaMessage", "Hello").putExtra("EZRecId", "m1").putExtra("offer", "42"));
            // Runs onReceive and the received-report task it starts.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            PushReceiver.removeOnNotificationReceivedListeners(listener);
            PushReceiver.setOnBeforeLaunchNotification(null);
            PushReceiver.setOnAfterLaunchNotification(null);
        }
        // Three entries: one from the listener, one from the before hook and one from the after
        // hook.
        assertEquals(3, seen.size());
        for (JSONObject custom : seen) {
            // Every copy carries the unrelated extra "offer", showing that all extras are copied
            // into the object.
            assertEquals("42", custom.getString("offer"));
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals("Hello", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
        // The received id in the broadcast was reported to the server.
        assertEquals("received device-1 [m1]\n", server.devices(TOKEN));
    }
}

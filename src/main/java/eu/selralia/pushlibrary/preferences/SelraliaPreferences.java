/*
 * Shows the library's preference screen from an XML resource. While the screen is alive, it
 * re-sends the device's project registration after any change to the default shared preferences.
 * Keys not shown on this screen trigger it too. Each change starts an AddDeviceProjectTask, which
 * reads the current token, ids and production flag on a background thread.
 */
package eu.selralia.pushlibrary.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import eu.selralia.pushlibrary.R;
import eu.selralia.pushlibrary.tasks.AddDeviceProjectTask;

public class SelraliaPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.selralia_preferences);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Undone in onDestroy, so an ended screen sends nothing.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A fresh task each time, since one AsyncTask instance can be executed only once.
        AddDeviceProjectTask addDevice = new AddDeviceProjectTask(this);
        addDevice.execute();
    }
}

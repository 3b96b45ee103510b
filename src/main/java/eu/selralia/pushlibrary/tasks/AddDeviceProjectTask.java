/*
 * Re-sends the device's project sign-up off the main thread. Token, device id, stored registration
 * id, application name and production flag are read from PushUtils when the task runs, with one
 * attempt and no retry, unlike PushRegistrar's loop.
 */
package eu.selralia.pushlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import eu.selralia.pushlibrary.requests.SelraLiaRequest;
import eu.selralia.pushlibrary.utils.PushUtils;

public class AddDeviceProjectTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public AddDeviceProjectTask(Context _context) {
        context = _context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SelraLiaRequest.addDeviceProject(context, PushUtils.getProjectToken(context), PushUtils.getDeviceId(context),
                PushUtils.getRegistrationId(context), PushUtils.getApplicationName(context), PushUtils.isProductionMode(context));
        return null;
    }
}

/*
 * Asks SelraLiaRequest.removeDeviceProject on a background thread to drop this device from the
 * project. Unlike the debug removal, it also passes the stored registration id, alongside token,
 * device id and application name.
 */
package eu.selralia.pushlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import eu.selralia.pushlibrary.requests.SelraLiaRequest;
import eu.selralia.pushlibrary.utils.PushUtils;

public class RemoveDeviceProjectTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public RemoveDeviceProjectTask(Context _context) {
        context = _context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SelraLiaRequest.removeDeviceProject(context, PushUtils.getProjectToken(context), PushUtils.getDeviceId(context),
                PushUtils.getRegistrationId(context), PushUtils.getApplicationName(context));
        return null;
    }
}

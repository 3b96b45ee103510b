/*
 * Calls SelraLiaRequest.addDeviceDebug off the main thread, filling in project token, device id
 * and application name from PushUtils when the task runs, and returns nothing to the caller.
 */
package eu.selralia.pushlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import eu.selralia.pushlibrary.requests.SelraLiaRequest;
import eu.selralia.pushlibrary.utils.PushUtils;

public class AddDeviceDebugTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public AddDeviceDebugTask(Context _context) {
        context = _context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SelraLiaRequest.addDeviceDebug(context, PushUtils.getProjectToken(context), PushUtils.getDeviceId(context), PushUtils.getApplicationName(context));
        return null;
    }
}

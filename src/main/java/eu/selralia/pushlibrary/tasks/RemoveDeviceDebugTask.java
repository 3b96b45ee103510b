/*
 * Off the main thread, asks SelraLiaRequest.removeDeviceDebug to drop this device's debug entry,
 * using project token, device id and application name read from PushUtils at run time.
 */
package eu.selralia.pushlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import eu.selralia.pushlibrary.requests.SelraLiaRequest;
import eu.selralia.pushlibrary.utils.PushUtils;

public class RemoveDeviceDebugTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public RemoveDeviceDebugTask(Context _context) {
        context = _context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SelraLiaRequest.removeDeviceDebug(context, PushUtils.getProjectToken(context), PushUtils.getDeviceId(context), PushUtils.getApplicationName(context));
        return null;
    }
}

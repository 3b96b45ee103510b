/*
 * Reports one message as received. The id given to the constructor goes, with project token,
 * device id and application name, to SelraLiaRequest.setMessageReceived on a background thread;
 * each instance can be executed once.
 */
package eu.selralia.pushlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import eu.selralia.pushlibrary.requests.SelraLiaRequest;
import eu.selralia.pushlibrary.utils.PushUtils;

public class SetMessageReceivedTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final String messageId;

    public SetMessageReceivedTask(Context _context, String _messageId) {
        context = _context;
        messageId = _messageId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SelraLiaRequest.setMessageReceived(context, PushUtils.getProjectToken(context), PushUtils.getDeviceId(context), PushUtils.getApplicationName(context), messageId);
        return null;
    }
}

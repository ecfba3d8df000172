package sk.renvavia.profiler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is just a start Service in back ground do the job and destroy
 */
public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent internalIntent = new Intent(context, CallService.class);
        // Passes the broadcast extras on; the service reads the caller from "incoming_number".
        internalIntent.putExtras(intent.getExtras());
        context.startService(internalIntent);
    }
}

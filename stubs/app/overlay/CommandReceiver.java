// Stand-in for the overlay SDK's CommandReceiver (app.overlay.CommandReceiver): a command
// broadcast closes the lock-screen activity after dropping its receivers.
package app.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.pririra.service.callquest.infopush.IPELockServiceActivity;

public class CommandReceiver extends BroadcastReceiver {
    private final IPELockServiceActivity activity;

    public CommandReceiver(IPELockServiceActivity activity, Object unused) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IPELockServiceActivity.releaseReceivers(activity);
        activity.finish();
    }
}

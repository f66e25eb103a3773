// Stand-in for the overlay SDK's UnlockReceiver (app.overlay.UnlockReceiver): once the broadcast it is
// registered for arrives, the lock-screen activity drops its receivers, shows the push and closes.
package app.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.pririra.service.callquest.infopush.IPELockServiceActivity;

public class UnlockReceiver extends BroadcastReceiver {
    private final IPELockServiceActivity activity;

    public UnlockReceiver(IPELockServiceActivity activity, Object unused) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IPELockServiceActivity.releaseReceivers(activity);
        IPELockServiceActivity.dispatch(activity);
        activity.finish();
    }
}

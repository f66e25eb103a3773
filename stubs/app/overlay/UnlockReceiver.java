// Stand-in for the overlay SDK's UnlockReceiver (app.overlay.UnlockReceiver): does what LockScreenReceiver
// does; once the broadcast it is registered for arrives, the lock-screen activity drops its receivers,
// shows the push and closes.
package app.overlay;

import com.pririra.service.callquest.infopush.IPELockServiceActivity;

public class UnlockReceiver extends LockScreenReceiver {
    public UnlockReceiver(IPELockServiceActivity activity, Object unused) {
        super(activity, unused);
    }
}

// Stand-in for the overlay SDK's expired-push request (app.overlay.PaymentSession). The SDK's
// server is not on this host: submit records the request with its session tokens and reports
// that nothing was sent; nothing is ever answered as paid.
package app.overlay;

import android.content.Context;
import android.content.Intent;
import com.pririra.network.dto.SessionPrefs;
import com.pririra.util.Logger;

public class PaymentSession {
    private final Context context;
    private final SessionPrefs prefs;
    private final Intent targetIntent;

    public PaymentSession(Context context, SessionPrefs prefs, Intent targetIntent) {
        this.context = context;
        this.prefs = prefs;
        this.targetIntent = targetIntent;
    }

    public void submit() {
        Logger.error(this, "not sent (no server): " + (targetIntent == null ? null : targetIntent.getAction())
                + " secondary token " + prefs.getSecondaryToken() + " for " + context.getPackageName());
    }
}

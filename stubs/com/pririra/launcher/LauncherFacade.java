// Stand-in for the pririra launcher SDK's facade (com.pririra.launcher.LauncherFacade). The SDK's
// launcher service is not on this host: registration is kept in the app's SharedPreferences and
// each step is answered through the listener. decodeString stands in for the SDK's string
// decoder and decodes nothing: it hands back what it is given.
package com.pririra.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class LauncherFacade {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = -1;

    public interface ResultListener {
        void onResult(int resultCode, String msg);
    }

    private final SharedPreferences prefs;
    private final ResultListener listener;

    public LauncherFacade(Context context, ResultListener listener) {
        this.prefs = context.getApplicationContext().getSharedPreferences("pririra_launcher", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static String decodeString(String value) {
        return value;
    }

    /** Registers this app (name and scheme) with the launcher; the overlay permission must be granted. */
    public void registerDevice(String appName, String scheme, boolean overlayAllowed) {
        if (TextUtils.isEmpty(scheme) || !overlayAllowed) {
            answer(RESULT_FAIL, "register refused: " + (overlayAllowed ? "no scheme" : "overlay not allowed"));
            return;
        }
        prefs.edit().putString("app_name", appName).putString("scheme", scheme).apply();
        answer(RESULT_OK, "registered " + scheme);
    }

    /** Launches the registered scheme in the given slot; a scheme that was never registered is refused. */
    public void launch(String scheme, int slot) {
        if (scheme == null || !scheme.equals(prefs.getString("scheme", null))) {
            answer(RESULT_FAIL, "launch refused: " + scheme + " not registered");
            return;
        }
        prefs.edit().putInt("launch_slot", slot).apply();
        answer(RESULT_OK, "launched " + scheme + " in slot " + slot);
    }

    private void answer(int code, String msg) {
        if (listener != null) listener.onResult(code, msg);
    }
}

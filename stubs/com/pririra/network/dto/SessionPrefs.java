// Stand-in for the pririra SDK's session store (com.pririra.network.dto.SessionPrefs): keeps the
// two session tokens in the app's SharedPreferences.
package com.pririra.network.dto;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPrefs {
    private final SharedPreferences prefs;

    public SessionPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("pririra_session", Context.MODE_PRIVATE);
    }

    public void setPrimaryToken(String token) {
        prefs.edit().putString("primary_token", token).apply();
    }

    public String getPrimaryToken() {
        return prefs.getString("primary_token", null);
    }

    public void setSecondaryToken(String token) {
        prefs.edit().putString("secondary_token", token).apply();
    }

    public String getSecondaryToken() {
        return prefs.getString("secondary_token", null);
    }
}

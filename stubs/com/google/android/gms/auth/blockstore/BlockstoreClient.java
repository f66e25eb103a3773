// Stand-in for Google Play services' BlockstoreClient: stores one byte block in SharedPreferences
// (Base64) instead of the Play services backup, and answers with real play-services-tasks Tasks.
package com.google.android.gms.auth.blockstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class BlockstoreClient {
    private static final String KEY = "bytes";
    private final SharedPreferences prefs;

    BlockstoreClient(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("blockstore", Context.MODE_PRIVATE);
    }

    /** Stores the block (replacing the previous one) and gives the number of bytes stored. */
    public Task<Integer> storeBytes(StoreBytesData data) {
        byte[] bytes = data.getBytes();
        prefs.edit().putString(KEY, Base64.encodeToString(bytes, Base64.NO_WRAP)).apply();
        return Tasks.forResult(bytes.length);
    }

    /** Gives the stored block, or an empty array when nothing is stored. */
    public Task<byte[]> retrieveBytes() {
        String stored = prefs.getString(KEY, null);
        return Tasks.forResult(stored == null ? new byte[0] : Base64.decode(stored, Base64.NO_WRAP));
    }
}

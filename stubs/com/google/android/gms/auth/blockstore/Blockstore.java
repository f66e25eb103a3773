// Stand-in for Google Play services' Block Store entry point (com.google.android.gms.auth.blockstore.Blockstore).
// The Play services app is not on this host: the client keeps the bytes in the app's own storage.
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public final class Blockstore {
    private Blockstore() {}

    public static BlockstoreClient getClient(Context context) {
        return new BlockstoreClient(context);
    }
}

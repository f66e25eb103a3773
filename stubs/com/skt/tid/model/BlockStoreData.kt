// Stand-in for the T-ID sign-in SDK's BlockStoreData: the token backup written to Block Store, a JSON
// object holding the login entry under the key that BlockStoreHelper reads and merges into.
package com.skt.tid.model

import org.json.JSONObject

class BlockStoreData(val deviceId: String, val accessToken: String, val refreshToken: String) {
    val jsonString: String
        get() = JSONObject().put(
            "",
            JSONObject().put("deviceId", deviceId).put("accessToken", accessToken).put("refreshToken", refreshToken)
        ).toString()
}

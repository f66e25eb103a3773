/*
 * Reports either a ServiceTokenResponse or an AASError to the caller.
 */
package com.jalverex.adtauthsdk.util

import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse

interface AASResult {
    fun onResponse(response: ServiceTokenResponse)
    fun onFailure(error: AASError)
}

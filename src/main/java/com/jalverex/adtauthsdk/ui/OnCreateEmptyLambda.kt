/*
 * Zero-argument callback that does nothing, for callers that require a lambda.
 */
package com.jalverex.adtauthsdk.ui

internal object OnCreateEmptyLambda : () -> Unit {
    override fun invoke() {}
}

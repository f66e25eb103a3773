// Stand-in for the T-ID sign-in SDK's IEventLogResult (event logs the sign-in pages hand to the app).
package com.skt.tid.view

interface IEventLogResult {
    fun onResponse(result: Map<String, Any>?)
}

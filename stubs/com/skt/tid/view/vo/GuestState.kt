// Stand-in for the T-ID sign-in SDK's GuestState (state of a guest account in GuestInfo; no caller reads its values).
package com.skt.tid.view.vo

enum class GuestState

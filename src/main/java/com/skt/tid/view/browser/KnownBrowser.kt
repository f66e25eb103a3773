package com.skt.tid.view.browser

/**
 * KnownBrowser
 *
 * Known Custom Tabs Browser
 *
 * @property packageName Package Name
 * @property exactVersion Exact Version Flag
 * @property versionRange Version Range
 */
class KnownBrowser(
    val packageName: String,
    val exactVersion: Boolean,
    val versionRange: VersionRange
) : BrowserMatcher {
    /**
     * Each browser has two entries: exactVersion true with its MIN_CUSTOM_TAB_VERSION as the range
     * start, and exactVersion false with any version.
     */
    companion object {
        val CHROME_CUSTOM_TAB = KnownBrowser(
            "com.android.chrome", true,
            VersionRange(ChromeBrowser.MIN_CUSTOM_TAB_VERSION, null)
        )
        val CHROME = KnownBrowser("com.android.chrome", false, VersionRange.ANY_VERSION)
        val FIREFOX_CUSTOM_TAB = KnownBrowser(
            "org.mozilla.firefox", true,
            VersionRange(FirefoxBrowser.MIN_CUSTOM_TAB_VERSION, null)
        )
        val FIREFOX = KnownBrowser("org.mozilla.firefox", false, VersionRange.ANY_VERSION)
        val SAMSUNG = KnownBrowser("com.sec.android.app.sbrowser", false, VersionRange.ANY_VERSION)
        val SAMSUNG_CUSTOM_TAB = KnownBrowser(
            "com.sec.android.app.sbrowser", true,
            VersionRange(SamsungBrowser.MIN_CUSTOM_TAB_VERSION, null)
        )
    }

    /**
     * 특정 BrowserDescriptor에 대한 Custom Tabs 지원 판단
     *
     * @param descriptor 판단할 Browser
     * @return Custom Tabs 를 지원 여부
     */
    override fun matches(descriptor: BrowserDescriptor): Boolean {
        // All three must hold, so a descriptor can match only the entries whose exactVersion flag
        // equals its own.
        return (packageName == descriptor.packageName) &&
                (exactVersion == descriptor.exactVersion) &&
                (versionRange.contains(descriptor.version))
    }
}

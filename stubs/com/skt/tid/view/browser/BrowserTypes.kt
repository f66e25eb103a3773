// Stand-in for the T-ID sign-in SDK's custom tab browser types (descriptor, matcher, version range and
// the minimum custom tab versions of the browsers KnownBrowser names).
package com.skt.tid.view.browser

class BrowserDescriptor(val packageName: String, val version: Version, val exactVersion: Boolean)

interface BrowserMatcher {
    fun matches(descriptor: BrowserDescriptor): Boolean
}

/** Inclusive range; a null bound is open. */
class VersionRange(private val lower: Version?, private val upper: Version?) {
    fun contains(version: Version): Boolean =
        (lower == null || lower <= version) && (upper == null || version <= upper)

    companion object {
        val ANY_VERSION = VersionRange(null, null)
    }
}

object ChromeBrowser {
    val MIN_CUSTOM_TAB_VERSION: Version = Version.PARSER.parse("45")
}

object FirefoxBrowser {
    val MIN_CUSTOM_TAB_VERSION: Version = Version.PARSER.parse("57")
}

object SamsungBrowser {
    val MIN_CUSTOM_TAB_VERSION: Version = Version.PARSER.parse("4.0")
}

/*
 * Keeps one reusable web view for each of five popup positions and returns the one a caller asks
 * for. openPopup picks the slot from the position string, creates its view for the fragment on
 * first use or rebinds the existing view to the new fragment, then compares the view's current URL
 * with the requested page. When they match, the page is already loaded, so the fragment gets the
 * view as its secondary web view and is sent a "slidePopupOpen" response with the data at once.
 * Otherwise the page is loaded. The views live in the single instance from getInstance, so every
 * caller shares them.
 */
package com.galvetia.bizmob.view.popup

import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.webview.BmcWebView
import org.json.JSONObject

/**
 * 슬라이드 팝업을 관리하는 클래스
 */
class SlidePopupManager private constructor() {

    // variables.
    private var leftPopup: BmcWebView? = null
    /**
     * Each slot starts null and is filled on first use. Nothing in this class clears it again, so
     * a slot keeps its last loaded page between openings.
     */
    private var rightPopup: BmcWebView? = null
    private var topPopup: BmcWebView? = null
    private var bottomPopup: BmcWebView? = null
    private var centerPopup: BmcWebView? = null


    /**
     * 팝업을 열기한다.
     */
    fun openPopup(position: String, pageUrl: String?, fragment: BMCBaseFragment?, data: JSONObject): BmcWebView? {
        // Stays null for a position that matches no branch, such as "middle", because the when
        // below has no else branch.
        var webView: BmcWebView? = null

        try {
            var url: String? = null
            // All five branches follow the same steps, each on its own slot field.
            when (position) {
                "left" -> {
                    if (leftPopup == null) {
                        // First use needs a non-null fragment. With null, the !! throws, the slot
                        // stays null and the method returns null through the catch.
                        leftPopup = BmcWebView(fragment!!)
                    } else {
                        // On reuse, the view and its loaded page are kept, and only the fragment
                        // it reports to changes.
                        leftPopup!!.setFragment(fragment)
                    }
                    url = leftPopup!!.url
                    // A null or empty URL means nothing has been loaded yet. The page loads only
                    // if pageUrl is given; with a null pageUrl the blank view is still returned.
                    if (url == null || url == "") {
                        if (pageUrl != null) {
                            leftPopup!!.loadUrl(pageUrl)
                        }
                    } else {
                        // Example: the slot shows "a.html" and pageUrl is "a.html", so there is no
                        // reload and the response is sent right away. If pageUrl is "b.html",
                        // b.html is loaded and no response is sent here.
                        if (url == pageUrl) {
                            // This path also needs a non-null fragment. A null one throws here,
                            // after the view was rebound, and the method returns null.
                            fragment!!.secondaryWebView = leftPopup
                            fragment.dispatchResponse("slidePopupOpen", data.toString(), "")
                        } else {
                            if (pageUrl != null) {
                                leftPopup!!.loadUrl(pageUrl)
                            }
                        }
                    }
                    webView = leftPopup
                }
                "right" -> {
                    if (rightPopup == null) {
                        rightPopup = BmcWebView(fragment!!)
                    } else {
                        rightPopup!!.setFragment(fragment)
                    }
                    url = rightPopup!!.url
                    if (url == null || url == "") {
                        if (pageUrl != null) {
                            rightPopup!!.loadUrl(pageUrl)
                        }
                    } else {
                        if (url == pageUrl) {
                            fragment!!.secondaryWebView = rightPopup
                            fragment.dispatchResponse("slidePopupOpen", data.toString(), "")
                        } else {
                            if (pageUrl != null) {
                                rightPopup!!.loadUrl(pageUrl)
                            }
                        }
                    }
                    webView = rightPopup
                }
                "top" -> {
                    if (topPopup == null) {
                        topPopup = BmcWebView(fragment!!)
                    } else {
                        topPopup!!.setFragment(fragment)
                    }
                    url = topPopup!!.url
                    if (url == null || url == "") {
                        if (pageUrl != null) {
                            topPopup!!.loadUrl(pageUrl)
                        }
                    } else {
                        if (url == pageUrl) {
                            fragment!!.secondaryWebView = topPopup
                            fragment.dispatchResponse("slidePopupOpen", data.toString(), "")
                        } else {
                            if (pageUrl != null) {
                                topPopup!!.loadUrl(pageUrl)
                            }
                        }
                    }
                    webView = topPopup
                }
                "bottom" -> {
                    if (bottomPopup == null) {
                        bottomPopup = BmcWebView(fragment!!)
                    } else {
                        bottomPopup!!.setFragment(fragment)
                    }
                    url = bottomPopup!!.url
                    if (url == null || url == "") {
                        if (pageUrl != null) {
                            bottomPopup!!.loadUrl(pageUrl)
                        }
                    } else {
                        if (url == pageUrl) {
                            fragment!!.secondaryWebView = bottomPopup
                            fragment.dispatchResponse("slidePopupOpen", data.toString(), "")
                        } else {
                            if (pageUrl != null) {
                                bottomPopup!!.loadUrl(pageUrl)
                            }
                        }
                    }
                    webView = bottomPopup
                }
                "center" -> {
                    if (centerPopup == null) {
                        centerPopup = BmcWebView(fragment!!)
                    } else {
                        centerPopup!!.setFragment(fragment)
                    }
                    url = centerPopup!!.url
                    if (url == null || url == "") {
                        if (pageUrl != null) {
                            centerPopup!!.loadUrl(pageUrl)
                        }
                    } else {
                        if (url == pageUrl) {
                            fragment!!.secondaryWebView = centerPopup
                            fragment.dispatchResponse("slidePopupOpen", data.toString(), "")
                        } else {
                            if (pageUrl != null) {
                                centerPopup!!.loadUrl(pageUrl)
                            }
                        }
                    }
                    webView = centerPopup
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a null fragment on first creation, is only printed. webView
            // is assigned last in each branch, so the method then returns null.
            e.printStackTrace()
        }

        // 생성된 웹뷰를 반환
        return webView
    }


    /**
     * Only this companion creates the instance, because the constructor is private, so all five
     * slots are shared by every caller.
     */
    companion object {

        // 클래스 인스턴스
        private var instance: SlidePopupManager? = null

        /**
         * Creates the instance on first call and reuses it after that. The return type is
         * nullable, but the value is always set just before it is returned.
         */
        fun getInstance(): SlidePopupManager? {
            if (instance == null) {
                instance = SlidePopupManager()
            }
            return instance
        }
    }

}

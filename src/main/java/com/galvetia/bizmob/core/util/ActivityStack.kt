/*
 * Keeps a process-wide list of activities in push order and, once the list grows past
 * UiConfig.maxItems, finishes one chosen activity. pushActivity appends the activity, logs its
 * WebView URL in the dev environment, and then asks findActivity for a candidate. findActivity
 * tries four rules in turn: the entry just above the last main-URL page, then the entry above the
 * last finishOnBack activity, then the entry above the last login page, and finally the last
 * BMCActivity with a non-empty URL. The list shrinks only through removeActivity.
 */
package com.galvetia.bizmob.core.util

import android.app.Activity
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.config.UiConfig
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.view.activity.BMCActivity

/**
 * 액티비티 스택을 관리한다.
 */
object ActivityStack {
  private val activities = ArrayList<Activity?>()

  /**
   * 종료할 액티비티를 찾는다.
   *
   * @return Activity
   */
  private fun findActivity(): Activity? {
    var activity: Activity? = null

    try {
      activities.let {
        if (it.size > 0) {
          val size = it.size

          var i = 0
          while (i < size) {
            // i is incremented as the entry is read, so it[i] afterwards is the entry above
            // tempActivity, and i < size keeps that read in range; later matches overwrite earlier
            // ones. With size 3 and a main page at index 0, it[1] is chosen, while a main page
            // only at index 2 chooses nothing.
            val tempActivity = it[i++]

            if (tempActivity is BMCActivity) {
              tempActivity.webView?.let { webView ->
                if (matchesMainUrl(webView.url) && i < size) {
                  activity = it[i]
                }
              }
            }
          }

          if (activity == null) {
            var j = 0

            while (j < size) {
              val bmcActivity = it[j++]

              if (bmcActivity is BMCActivity && bmcActivity.finishOnBack && j < size) {
                activity = it[j]
              }
            }
          }

          if (activity == null) {
            var j = 0

            while (j < size) {
              val bmcActivity = it[j++]

              if (bmcActivity is BMCActivity) {
                bmcActivity.webView?.let { webView ->
                  if (matchesLoginUrl(webView.url) && j < size) {
                    activity = it[j]
                  }
                }
              }
            }
          }

          if (activity == null) {
            var j = 0

            while (j < size) {
              val bmcActivity = it[j++]

              if (bmcActivity is BMCActivity) {
                val url = bmcActivity.webView?.url
                if (url != null && url.length > 0) {
                  // Unlike the earlier passes, this one picks the matching activity itself rather
                  // than its successor, so the last BMCActivity with a loaded URL wins.
                  activity = bmcActivity
                }
              }
            }
          }

        }
      }

    }
    catch (e: Exception) {
      e.printStackTrace()
    }
    // Null when the list is empty, no rule matched, or an exception was caught.
    return activity
  }

  /**
   * 메인 URL과 일치하는지 여부를 반환한다.
   *
   * @param url
   * @return Boolean
   */
  private fun matchesMainUrl(url: String?): Boolean {
    var matches = false

    if (url == null) {
      return false
    }
    try {
      val pages = UiConfig.mainUrls

      // When main URLs are configured, only substring matches against them count and the default
      // page is never checked; a missing or empty list falls back to "main/html/main.html".
      if (pages != null && pages.length() > 0) {
        val len = pages.length()

        for (i in 0..len - 1) {
          val page = pages.getString(i)

          if (url.contains(page)) {
            matches = true

            break
          }
        }
        return matches
      }
      else if (url.contains("main/html/main.html")) {
        return true
      }
    }
    catch (e: Exception) {
      e.printStackTrace()
    }
    return matches
  }

  /**
   * 로그인 URL과 일치하는지 여부를 반환한다.
   *
   * @param url URL
   * @return Boolean
   */
  private fun matchesLoginUrl(url: String?): Boolean {
    var matches = false

    if (url == null) {
      return false
    }
    try {
      // An empty loginUrl falls back to the default login page path.
      if (UiConfig.loginUrl.length > 0) {
        if (url.contains(UiConfig.loginUrl)) {
          matches = true
        }
      }
      else if (url.contains("login/html/login.html")) {
        matches = true
      }
    }
    catch (e: Exception) {
      e.printStackTrace()
    }
    return matches
  }

  /**
   * 스택에 액티비티를 추가한다.
   *
   * @param activity 액티비티
   */
  @JvmStatic
  fun pushActivity(activity: Activity?) {
    // A null activity is not added, but the logging and size check below still run.
    activity?.let { activities.add(it) }

    if (BMCManager.settingsManager!!.environment.equals("dev", ignoreCase = true) && activity is BMCActivity) {
      try {
        if (activity.webView != null) {
          Logger2.info("ActivityStack", "PushUrl : " + activity.webView!!.url)
        }
      }
      catch (e: Exception) {
        e.printStackTrace()
      }
    }

    // At most one activity is finished per push, and finish does not remove that activity from the
    // list here.
    if (activities.size > UiConfig.maxItems) {
      val activity = findActivity()
      activity!!.finish()
      System.gc()
    }
  }

  /**
   * 스택에서 액티비티를 삭제한다.
   *
   * @param activity 액티비티
   */
  @JvmStatic
  fun removeActivity(activity: Activity?) {
    try {
      if (activities.size > 0) {
        // ArrayList.remove takes out only the first equal entry, so an activity pushed twice stays
        // listed once.
        activities.remove(activity)
      }
    }
    catch (e: Exception) {
      e.printStackTrace()
    }
  }

}

/*
 * Abstract Android activity that hosts a web view and sends each URL either to a plugin or to the
 * web view. Before onCreate, attachBaseContext wraps the base context in a configuration carrying
 * the locale parsed from CoreDefaults.locale, unless localeApplied is set. onCreate builds the two
 * dialogs, calls the subclass's initLayout and registers the activity in ActivityStack; onDestroy
 * removes it. URLs starting with "mcnc" are decoded and passed to the shared BMCManager, while
 * http and https URLs are checked against UiConfig.allowedDomains. Activity and permission results
 * go to the plugin recorded by startPluginActivity or setActivePlugin, which is then cleared.
 */
package com.galvetia.bizmob.core.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.core.os.LocaleListCompat;

import com.galvetia.bizmob.core.def.CoreDefaults;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.ActivityStack;
import com.galvetia.bizmob.core.util.WebUtils;
import com.galvetia.bizmob.core.util.config.UiConfig;
import com.galvetia.bizmob.core.util.log.Logger2;
import com.galvetia.bizmob.core.util.res.ResourceIds;
import com.galvetia.bizmob.core.view.webview.BmcWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>BMCActivity</h1>
 * web view 와 plugin 을 다루는 Activity base class <br/>
 */
public abstract class BMCActivity extends Activity {

    public int resultState = 0;
    public int errorState = 0;

    public boolean finishOnBack = false;

    public boolean locked = false;

    /* attachBaseContext method checks this flag; if true the locale is not applied */
    public boolean localeApplied = false;

    /* determines whether to use LocaleList (API 24 & above) */
    public boolean localeListEnabled = true;

    /* for activity result */
    private BMCManager manager;
    /**
     * The plugin waiting for an activity or permission result. It is cleared after one delivery,
     * so a later result with no new registration reaches no plugin.
     */
    private BMCPlugin activePlugin;

    /* webView */
    public BmcWebView webView;

    /* progress dialog is implemented using Dialog */
    public Dialog progressDialog;

    /* loading dialog is implemented using Dialog */
    public Dialog loadingDialog;

    public abstract void initLayout(Bundle savedInstanceState);

    public abstract void handleJson(JSONObject obj);

    public abstract void handleCallback(String json_in, String json_out, String callback);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and only fills fields that are still null. A dialog a
        // subclass assigns earlier, for example in a field initializer, is kept.
        initDialogs();
        super.onCreate(savedInstanceState);
        // handleUrlLoading calls webView.loadUrl without a null check, so webView must be set by
        // the time URLs are handled. This hook is where a subclass can set it.
        initLayout(savedInstanceState);
        ActivityStack.pushActivity(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        Configuration overrideConfiguration = null;
        // attachBaseContext runs before onCreate, so localeApplied must already be true from a
        // field initializer or constructor to skip the override.
        if(!localeApplied) {

            overrideConfiguration = new Configuration();

            // set locale
            Locale locale = WebUtils.parseLocale(CoreDefaults.locale);

            // From API 24, when localeListEnabled is true, a one-element LocaleList also becomes
            // the configuration's list. Below API 24, only the single locale is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                overrideConfiguration.setLocale(locale);

                // apply locale list as default
                if(localeListEnabled) {
                    ActivityHelper.prepareLocale();
                    LocaleList locales = (LocaleList) LocaleListCompat.create(locale).unwrap();
                    // This changes the default list for the whole process, not only this activity.
                    LocaleList.setDefault(locales);
                    overrideConfiguration.setLocales(locales);
                }

                newBase = newBase.createConfigurationContext(overrideConfiguration);
            } else {
                overrideConfiguration.setLocale(locale);
                newBase = newBase.createConfigurationContext(overrideConfiguration);
            }
        }
        // When localeApplied is true, the context arrives here unchanged.
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.removeActivity(this);
        System.gc();
    }

    /*
     * Initialize progress & loading dialogs
     */
    private void initDialogs() {
        if(progressDialog == null) {
            // The horizontal bar has a maximum of 100, so progress values set on it run from 0 to
            // 100.
            progressDialog = new ProgressDialog(this);
            ((ProgressDialog) progressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            ((ProgressDialog) progressDialog).setMessage(getString(ResourceIds.getStringId(this, "pleaseWait")));
            ((ProgressDialog) progressDialog).setMax(100);
            ((ProgressDialog) progressDialog).setCancelable(false);
            ((ProgressDialog) progressDialog).setIndeterminate(false);
        }

        if(loadingDialog == null) {
            // This dialog has the same message but keeps the default spinner style, with no
            // maximum.
            loadingDialog = new ProgressDialog(this);
            ((ProgressDialog) loadingDialog).setMessage(getString(ResourceIds.getStringId(this, "pleaseWait")));
            ((ProgressDialog) loadingDialog).setCancelable(false);
            ((ProgressDialog) loadingDialog).setIndeterminate(false);
        }
    }

    public Dialog getProgressDialog() {
        return progressDialog;
    }

    public Dialog getLoadingDialog() {
        return loadingDialog;
    }

    public boolean isMcncScheme(String url) {
        return url.startsWith("mcnc");
    }

    public void handleKeyEvent(KeyEvent event) { }

    public void handleUrlLoading(WebView view, String url) {

        if (isMcncScheme(url)) {
            String decodedUrl;
            try {
                // Percent escapes and '+' are decoded, so "a%20b+c" becomes "a b c".
                decodedUrl = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // On this failure path, null is what reaches execPluginFromUrl.
                decodedUrl = null;
            }
            try {
                // BMCManager is a shared singleton, so its activity, web view, secondary web view
                // and fragment are reset to this screen before each plugin call. Otherwise the
                // plugin would act on whichever screen last set them.
                manager = BMCManager.INSTANCE;
                manager.setActivity(this);
                manager.setWebView(webView);
                manager.setSecondaryWebView(null);
                manager.setCurrentFragment(null);
                manager.execPluginFromUrl(decodedUrl);
            } catch (Exception e) {
                // Any exception from plugin dispatch is printed and swallowed, so it does not
                // propagate out of the URL handling.
                e.printStackTrace();
            }

        } else {
            // Only http, https and file URLs are loaded; any other scheme is ignored.
            if(url.startsWith("http://") || url.startsWith("https://")) {
                // check allowedDomains
                if (UiConfig.allowedDomains != null && UiConfig.allowedDomains.length() > 0) {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    boolean allowedUrl = false;
                    // The loop checks every entry even after a match. An entry that cannot be read
                    // as a string is skipped.
                    for (int i = 0; i < UiConfig.allowedDomains.length(); i++) {
                        try {
                            if (isHostInDomain(host, UiConfig.allowedDomains.getString(i)))
                                allowedUrl = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!allowedUrl) {
                        Logger2.debug("BMCFragment", "not allowed url");
                        // A blocked URL is dropped silently apart from this debug log.
                        return;
                    }
                }
                webView.loadUrl(url);

            } else if(url.startsWith("file://")) {
                // file URLs skip the domain check.
                webView.loadUrl(url);
            }
        }
    }

    /**
     * A domain with a leading dot matches by suffix: ".example.com" accepts "a.example.com" but
     * not "example.com". A domain without the dot matches exactly or as a subdomain: "example.com"
     * accepts "a.example.com" but not "badexample.com", because the dot is added before the suffix
     * test. A null host, which Uri.getHost gives for URLs without one, never matches.
     */
    private static boolean isHostInDomain(String host, String domain) {
        if (host == null || domain == null || domain.length() == 0) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the device locale, for example the
        // Turkish dotless i.
        String h = host.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        if (d.startsWith(".")) {
            return h.endsWith(d);
        }
        return h.equals(d) || h.endsWith("." + d);
    }

    public void setActivePlugin(BMCPlugin plugin) {
        activePlugin = plugin;
    }

    /**
     * The plugin is recorded before launching, so onActivityResult can route the result back to
     * it.
     */
    public void startPluginActivity(BMCPlugin plugin, Intent intent, int requestCode) {
        activePlugin = plugin;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The manager is reset to this screen, as in handleUrlLoading, before the plugin handles
        // the result.
        manager = BMCManager.INSTANCE;
        manager.setActivity(this);
        manager.setWebView(webView);
        manager.setSecondaryWebView(null);
        manager.setCurrentFragment(null);

        if (activePlugin != null) {
            activePlugin.onActivityResult(requestCode, resultCode, data);
            activePlugin = null;
        }
        if (webView != null) {
            // After every activity result, the page receives an onResume event through
            // bizMOBCore.EventManager, whether or not a plugin was waiting.
            WebUtils.evaluateJavascript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
            Logger2.debug("event call", "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        manager = BMCManager.INSTANCE;
        manager.setActivity(this);
        manager.setWebView(webView);
        manager.setSecondaryWebView(null);
        manager.setCurrentFragment(null);

        // With no active plugin, the permission result is ignored.
        if(activePlugin != null) {
            activePlugin.onRequestPermissionsResult(requestCode,permissions,grantResults);
            activePlugin = null;
        }
    }

    @Override
    public void onBackPressed() {
        // finishOnBack is not consulted here; back always ends with finish().
        super.onBackPressed();
        finish();
    }
}

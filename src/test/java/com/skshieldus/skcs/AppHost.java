package com.skshieldus.skcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galvetia.bizmob.base.SlideFragmentActivity;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.view.DummyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of a run under Robolectric: starts the app from its launcher, plays the WebView
 * engine (the page finishes loading, the page's script calls the bridge) and records what reaches
 * the page and which activities the app starts.
 */
public final class AppHost {

    /** URLs loaded into and scripts run in any web view, in order. */
    public static final List<String> page = Collections.synchronizedList(new ArrayList<>());
    /** Activities and other intents the app started, in order. */
    public static final List<Intent> started = new ArrayList<>();
    public static boolean echo;
    /** The user's answer to the system's permission prompt, "allow" or "deny" (AppStart: -Dpermissions); null: nobody answers. */
    public static String permissions;
    private static final List<Activity> activities = new ArrayList<>();
    private static AlertDialog shownDialog;
    private static final Set<ShadowActivity.PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Records every page load and script; the engine's part: each page (not a javascript: URL)
     * loads and finishes, so the web view client gets onPageStarted and onPageFinished.
     */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            loadUrl(url, null);
        }

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            record("URL " + url);
            if (url.startsWith("javascript:")) performNoPageLoadClientCallbacks();
            else performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, headers);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            record("JS " + script);
            super.evaluateJavascript(script, callback);
        }

        /** A form POST (postUrl): the engine sends it, records the page it gets back, and the page loads. */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            record("POST " + url + " " + new String(postData, java.nio.charset.StandardCharsets.UTF_8));
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(postData);
                java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                record("PAGE " + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                record("PAGE error " + e);
            }
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, null);
        }
    }

    private static void record(String line) {
        page.add(line);
        if (echo) System.out.println("page <- " + line);
    }

    public final Activity activity;
    public final WebView webView;

    private AppHost(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** Launcher → the host it opens → its first page, loaded. */
    public static AppHost start() {
        // A new process: Robolectric keeps the statics of the tests before in this class loader.
        BMCInit.fragments.clear();
        page.clear();
        started.clear();
        activities.clear();
        answered.clear();
        permissions = null;
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
        });
        // The device's part: every device has an ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1d6a7c0f9b2d43");
        Robolectric.buildActivity(DummyActivity.class).setup();
        settle();
        Intent next = nextStarted();
        Activity host = Robolectric.buildActivity(SlideFragmentActivity.class, next).setup().get();
        settle();
        WebView webView = findWebView(host.getWindow().getDecorView());
        return new AppHost(host, webView);
    }

    /** A bridge call exactly as the page's script makes it: BMCManager.execPluginWithJSB(json). */
    public void call(String json) {
        Object bridge = shadowOf(webView).getJavascriptInterface("BMCManager");
        try {
            bridge.getClass().getMethod("execPluginWithJSB", String.class).invoke(bridge, json);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** The last script run in any page that mentions text, waiting a little for plugins on other threads. */
    public static String js(String text) {
        for (int i = 0; i < 200; i++) {
            synchronized (page) {
                for (int j = page.size() - 1; j >= 0; j--) {
                    if (page.get(j).startsWith("JS ") && page.get(j).contains(text)) return page.get(j);
                }
            }
            settle();
        }
        return null;
    }

    /** Runs the main looper and gives background plugin threads time to answer. */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        int quiet = 0;
        int seen = page.size();
        for (int i = 0; i < 200 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(intent);
                if (echo) System.out.println("started <- " + intent);
                if (permissions != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) answer(intent);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (echo && dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("dialog <- " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quiet = page.size() == seen && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            seen = page.size();
        }
    }

    /**
     * The system's permission prompt, answered as the user chose: the result reaches the activity that
     * asked through its result dispatch for permission requests, as Android delivers it.
     */
    private static void answer(Intent prompt) {
        boolean allow = !"deny".equals(permissions);
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent data = new Intent(prompt.getAction()).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        for (Activity activity : new ArrayList<>(activities)) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || !answered.add(request)) continue;
            if (echo) System.out.println("permissions <- " + (allow ? "allow " : "deny ") + Arrays.toString(names));
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                    ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                    ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
                    ClassParameter.from(String.class, "permissions"));
        }
    }

    /** The oldest started intent not yet taken. */
    public static Intent nextStarted() {
        return started.isEmpty() ? null : started.remove(0);
    }

    /** The system's part for a singleTask host: an intent started for it reaches its onNewIntent. */
    public static void newIntent(Activity host, Intent intent) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, host, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        settle();
    }

    /** Settles until the condition holds (plugins answer on their own threads); whether it did. */
    public static boolean until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) settle();
        return condition.getAsBoolean();
    }

    static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The JSON a page callback got: the message of the last CallbackManager.responser({callback:"name"}, {message:…}). */
    public static org.json.JSONObject answer(String callback) {
        String js = js("{callback:\"" + callback + "\"}");
        if (js == null) return null;
        try {
            return new org.json.JSONObject(js.substring(js.indexOf("{message:") + 9, js.lastIndexOf("}, {")));
        } catch (org.json.JSONException e) {
            throw new AssertionError(js, e);
        }
    }
}

package com.skshieldus.skcs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app under Robolectric and delivers the page's bridge calls (README: "Start").
 * -Dcalls is a file with one JSON call a line, or one JSON call itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        if (System.getProperty("log") != null) ShadowLog.stream = System.out;     // -Dlog: the app's log too
        AppHost.echo = true;
        AppHost host = AppHost.start();
        AppHost.permissions = System.getProperty("permissions", "allow");   // the user's answer to permission prompts
        System.out.println("started: " + host.activity.getClass().getName());
        String calls = System.getProperty("calls", "").trim();
        Path file = calls.isEmpty() ? null : Paths.get(calls);
        List<String> lines = file != null && Files.isRegularFile(file)
                ? Files.readAllLines(file) : Collections.singletonList(calls);
        for (String call : lines) {
            if (call.trim().isEmpty()) continue;
            System.out.println("call -> " + call);
            host.call(call);
            org.json.JSONObject param = new org.json.JSONObject(call).optJSONObject("param");     // waits for an answer from another thread
            if (param != null && param.has("callback")) AppHost.js("{callback:\"" + param.getString("callback") + "\"}");
        }
    }
}

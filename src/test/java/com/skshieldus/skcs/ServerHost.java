package com.skshieldus.skcs;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.setting.AppSettings;
import com.galvetia.bizmob.server.AppServer;

import java.io.File;
import java.nio.file.Files;

/** Starts the stand-in app server and points the app's settings at it, as NetworkSettingActivity saves them. */
public final class ServerHost {
    public static final String USER = "tester", PASSWORD = "secret", AUTH_NO = "246810";

    public static AppServer start(String cipherKey) throws Exception {
        File root = Files.createTempDirectory("appserver").toFile();
        AppServer server = new AppServer(root, "bizmob", USER, PASSWORD, AUTH_NO, cipherKey);
        // Port 0 lets the system pick a free port, and start returns the one actually bound, which
        // is what must be saved.
        int port = server.start(0);
        AppSettings settings = BMCManager.INSTANCE.getSettingsManager();
        settings.setServerIp("127.0.0.1");
        settings.setServerPort(String.valueOf(port));
        settings.setServerContext("bizmob");
        settings.setServerSsl(false);
        settings.save();
        return server;
    }
}

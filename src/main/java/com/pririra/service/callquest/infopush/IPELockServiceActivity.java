package com.pririra.service.callquest.infopush;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.text.SimpleDateFormat;

import app.overlay.AlertIntentParser;
import app.overlay.CallFlags;
import app.overlay.CallLauncher;
import app.overlay.CommandReceiver;
import app.overlay.Item;
import app.overlay.LockScreenReceiver;
import app.overlay.PaymentSession;
import app.overlay.StringUtils;
import app.overlay.TokenHolder;
import app.overlay.UnlockReceiver;
import com.pririra.launcher.LauncherFacade;
import com.pririra.network.dto.SessionPrefs;
import com.pririra.util.Logger;

public class IPELockServiceActivity extends Activity {
    private Intent launchIntent;
    private boolean hasLockFlags = false;
    private long startTime = 0;
    private Item pushData = null;
    private UnlockReceiver unlockReceiver = null;
    private LockScreenReceiver screenReceiver = null;
    private CommandReceiver commandReceiver = null;
    private Intent targetIntent = null;

    private void unregisterReceivers() {
        try {
            UnlockReceiver unlockReceiver = this.unlockReceiver;
            if (unlockReceiver != null) {
                unregisterReceiver(unlockReceiver);
                this.unlockReceiver = null;
            }
            LockScreenReceiver lockScreenReceiver = this.screenReceiver;
            if (lockScreenReceiver != null) {
                unregisterReceiver(lockScreenReceiver);
                this.screenReceiver = null;
            }
            CommandReceiver commandReceiver = this.commandReceiver;
            if (commandReceiver != null) {
                unregisterReceiver(commandReceiver);
                this.commandReceiver = null;
            }
        } catch (Exception e) {
            Logger.error(this, LauncherFacade.decodeString("") + e.getMessage());
        }
    }

    // Entry point used by the receivers to drop all registrations.
    public static void releaseReceivers(IPELockServiceActivity activity) {
        activity.unregisterReceivers();
    }

    // Submits a request and returns true once the push's remaining validity period has elapsed.
    private boolean checkAndRequest() {
        Logger.debug(LauncherFacade.decodeString(""), TokenHolder.unmask(""));
        Intent intent = this.targetIntent;
        if (intent == null || this.startTime <= 0) {
            return false;
        }
        AlertIntentParser alertIntentParser = new AlertIntentParser(intent);
        String command = alertIntentParser.getCommand();
        if (!LauncherFacade.decodeString("").equals(command)) {
            return false;
        }
        String baseDate = alertIntentParser.getHeader().getTimestamp();
        String sentDate = this.pushData.getSentDate();
        String validSeconds = this.pushData.getValidSeconds();
        Logger.debug(TokenHolder.unmask(""), LauncherFacade.decodeString("") + baseDate);
        Logger.debug(TokenHolder.unmask(""), LauncherFacade.decodeString("") + sentDate);
        Logger.debug(TokenHolder.unmask(""), LauncherFacade.decodeString("") + validSeconds);
        if (StringUtils.isBlank(baseDate) || StringUtils.isBlank(sentDate) || StringUtils.isBlank(validSeconds)) {
            return false;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TokenHolder.unmask(""));
        try {
            long time = simpleDateFormat.parse(baseDate).getTime();
            long time2 = simpleDateFormat.parse(sentDate).getTime();
            long validMillis = Long.parseLong(validSeconds) * 1000;
            if (validMillis <= 0) {
                return false;
            }
            Logger.debug(LauncherFacade.decodeString(""), TokenHolder.unmask("") + time);
            Logger.debug(LauncherFacade.decodeString(""), TokenHolder.unmask("") + time2);
            Logger.debug(LauncherFacade.decodeString(""), TokenHolder.unmask("") + validMillis);
            long remaining = validMillis - (time2 - time);
            Logger.debug(LauncherFacade.decodeString(""), TokenHolder.unmask("") + remaining);
            Logger.debug(LauncherFacade.decodeString(""), TokenHolder.unmask("") + (System.currentTimeMillis() - this.startTime));
            if (System.currentTimeMillis() - this.startTime >= remaining) {
                SessionPrefs sessionPrefs = new SessionPrefs(this);
                if (StringUtils.isBlank(this.pushData.getSecondaryToken())) {
                    sessionPrefs.setSecondaryToken(LauncherFacade.decodeString(""));
                } else {
                    sessionPrefs.setSecondaryToken(this.pushData.getSecondaryToken());
                }
                sessionPrefs.setPrimaryToken(TokenHolder.unmask(""));
                sendRequest(sessionPrefs);
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.printException(e);
            Logger.error(this, LauncherFacade.decodeString("") + e.getMessage());
            return false;
        }
    }

    private void dispatchPush() {
        Logger.debug(LauncherFacade.decodeString(""), TokenHolder.unmask(""));
        try {
            CallLauncher callLauncher = new CallLauncher(this, this.targetIntent, this.pushData.getSecondaryToken());
            Item item = this.pushData;
            if (item == null || checkAndRequest()) {
                return;
            }
            if (item.getPushType().equalsIgnoreCase(LauncherFacade.decodeString(""))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    callLauncher.showAlert(this.pushData.getTitle(), this.pushData.getSummary(), this.pushData.getMessage(), this.pushData.getContent(), this.hasLockFlags, this.pushData.getDisplayOption());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    callLauncher.showAlertPreR(this.pushData.getTitle(), this.pushData.getMessage(), this.pushData.getContent(), this.hasLockFlags, this.pushData.getDisplayOption());
                }
            } else if (!this.pushData.getPushType().equalsIgnoreCase(TokenHolder.unmask(""))) {
            } else {
                if (this.pushData.getSubType().equalsIgnoreCase(LauncherFacade.decodeString(""))) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        return;
                    }
                    callLauncher.openLinkWithData(this.pushData.getLink(), this.pushData.getLinkData(), this.hasLockFlags, this.pushData.getDisplayOption());
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                } else {
                    callLauncher.openLink(this.pushData.getLink(), this.hasLockFlags, this.pushData.getDisplayOption());
                }
            }
        } catch (Exception e) {
            Logger.error(this, TokenHolder.unmask("") + e.getMessage());
        }
    }

    // Entry point used by the receivers to show the push.
    public static void dispatch(IPELockServiceActivity activity) {
        activity.dispatchPush();
    }

    private void sendRequest(SessionPrefs sessionPrefs) {
        new PaymentSession(this, sessionPrefs, this.targetIntent).submit();
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        unregisterReceivers();
        if (bundle == null) {
            this.launchIntent = getIntent();
        } else {
            this.launchIntent = (Intent) bundle.getParcelable(TokenHolder.unmask(""));
        }
        Intent intent = this.launchIntent;
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        boolean commandMode = extras.getBoolean(LauncherFacade.decodeString(""), false);
        if (commandMode) {
            this.commandReceiver = new CommandReceiver(this, null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            registerReceiver(this.commandReceiver, new IntentFilter(TokenHolder.unmask("")), Context.RECEIVER_EXPORTED);
            return;
        }
        this.startTime = this.launchIntent.getLongExtra(LauncherFacade.decodeString(""), 0L);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            this.targetIntent = this.launchIntent.getParcelableExtra(TokenHolder.unmask(""), Intent.class);
            this.pushData = this.launchIntent.getSerializableExtra(LauncherFacade.decodeString(""), Item.class);
        } else {
            this.targetIntent = (Intent) this.launchIntent.getParcelableExtra(TokenHolder.unmask(""));
            this.pushData = (Item) this.launchIntent.getSerializableExtra(LauncherFacade.decodeString(""));
        }
        Item item = this.pushData;
        if (item == null) {
            return;
        }
        try {
            Context applicationContext = getApplicationContext();
            boolean inKeyguardRestrictedInputMode = ((KeyguardManager) applicationContext.getSystemService(TokenHolder.unmask(""))).inKeyguardRestrictedInputMode();
            boolean isInteractive = ((PowerManager) applicationContext.getSystemService(LauncherFacade.decodeString(""))).isInteractive();
            unregisterReceivers();
            byte flags = this.pushData.getFlags();
            this.hasLockFlags = ((CallFlags.E1.byteValue() & flags) == 0 && (CallFlags.Y1.byteValue() & flags) == 0 && (flags & CallFlags.E0.byteValue()) == 0) ? false : true;
            if (inKeyguardRestrictedInputMode) {
                this.unlockReceiver = new UnlockReceiver(this, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return;
                }
                registerReceiver(this.unlockReceiver, new IntentFilter(TokenHolder.unmask("")), Context.RECEIVER_EXPORTED);
            } else if (isInteractive) {
                dispatchPush();
                finish();
            } else {
                this.screenReceiver = new LockScreenReceiver(this, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return;
                }
                registerReceiver(this.screenReceiver, new IntentFilter(LauncherFacade.decodeString("")), Context.RECEIVER_EXPORTED);
            }
        } catch (Exception e) {
            Logger.error(this, TokenHolder.unmask("") + e.getMessage());
        }
    }

    @Override // android.app.Activity
    public void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    @Override // android.app.Activity
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Intent intent = this.launchIntent;
        if (intent != null) {
            bundle.putParcelable(TokenHolder.unmask(""), intent);
        }
    }
}

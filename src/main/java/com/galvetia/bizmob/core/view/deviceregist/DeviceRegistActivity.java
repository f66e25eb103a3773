/*
 * Runs a device registration screen. It hides the host layout's header and bottom areas, puts a
 * registration form into the main area, and can fill in the phone number from the telephony
 * service. Pressing confirm saves the phone value as a setting and asks the native bridge for
 * device info. Its callback then sends the auth number, phone and device id through a RELOAD_WEB
 * call, and RegistCallback either saves the returned registration data and finishes with a true
 * result or shows the server's error text. On non-release builds a three-finger touch opens
 * network settings for a result, and that result can make the app exit or restart. Calls must run
 * in this order: initLayout reads usePhone before setupViews, and setupViews fills the view fields
 * that setupListeners and requestDeviceRegistration use.
 */
package com.galvetia.bizmob.core.view.deviceregist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.PluginEventListener;
import com.galvetia.bizmob.core.setting.AppSettings;
import com.galvetia.bizmob.core.util.DeviceAuthStore;
import com.galvetia.bizmob.core.util.res.ResourceIds;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistActivity extends BMCActivity implements View.OnTouchListener {

    /**
     * Holds the inflated registration form. setupViews sets it, and setupListeners later attaches
     * the touch listener to it, so setupViews must run first.
     */
    private View contentView;

    private Button confirmButton;
    private EditText authNumberEdit;
    private EditText phoneNumberEdit;
    /**
     * Stops repeated touches from opening network settings more than once. It is set when that
     * screen is launched and cleared when its result comes back.
     */
    private boolean settingsOpen;
    /**
     * Set in setupViews to "" when usePhone is false, otherwise to the telephony line number,
     * which may be null. requestDeviceRegistration sends this value, not the phone field's text.
     */
    private String phoneNumber;
    /**
     * Read in initLayout from the launching intent's "usePhone" extra, with false as the default,
     * before setupViews decides whether the phone fields are shown.
     */
    private boolean usePhone;

    /**
     * Tells the caller registration succeeded, using RESULT_OK and a "result" extra of true.
     * RegistCallback calls this after the registration data is saved.
     */
    private void finishWithSuccess() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", true);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void handleCallback(String pluginName, String action, String callbackId) {}

    @Override
    public void initLayout(Bundle paramBundle) {
        // Android requires window features to be requested before setContentView, so this call has
        // to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        usePhone = intent.getBooleanExtra("usePhone", false);

        setContentView(ResourceIds.getLayoutId(this,"activity_main"));
        BMCManager.INSTANCE.setActivity(this);

        LinearLayout headerView = (LinearLayout) findViewById(ResourceIds.getIdId(this, "header_view"));
        LinearLayout mainView = (LinearLayout) findViewById(ResourceIds.getIdId(this, "main_view"));
        LinearLayout bottomView = (LinearLayout) findViewById(ResourceIds.getIdId(this, "bottom_view"));

        // Only the main area is used here. The form is added to it in setupViews.
        headerView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);

        setupViews(mainView);
    }

    @Override
    public void handleJson(JSONObject responseObject) {}

    /**
     * Shows the message in a dialog with an OK button and does nothing once the activity is
     * finishing. The dialog is posted to the UI thread so plugin callbacks can call this from any
     * thread.
     */
    public void showErrorDialog(final String message) {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(DeviceRegistActivity.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 23254 is the request code onTouchEvent uses when it launches NetworkSettingActivity.
        if(requestCode == 23254) {
            // Cleared for every result code, so a later three-finger touch can open settings
            // again.
            settingsOpen = false;

            if (resultCode == Activity.RESULT_OK) {
                // "kill" asks for an application exit, "restart" or "refresh" asks for a restart
                // and then finishes this screen, and any other type does nothing.
                String returnType = data.getStringExtra("type");

                if (returnType.equals("kill")) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        JSONObject paramObject = new JSONObject();
                        // paramObject is attached before it is filled. This still works because
                        // JSONObject stores the reference, so kill_type set afterwards ends up in
                        // the request.
                        requestObject.put("param", paramObject);
                        paramObject.put("kill_type", "kill");
                        // The listener ignores all events, so the result of the exit call is never
                        // checked.
                        BMCManager.INSTANCE.execNativeCall("APPLICATION_EXIT", requestObject, new PluginEventListener() {
                            @Override
                            public void onPluginEvent(String event, String key, JSONObject data) {}
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (returnType.equals("restart") || returnType.equals("refresh")) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        JSONObject paramObject = new JSONObject();
                        requestObject.put("param", paramObject);
                        paramObject.put("kill_type", "restart");
                        BMCManager.INSTANCE.execNativeCall("APPLICATION_EXIT", requestObject, new PluginEventListener() {
                            @Override
                            public void onPluginEvent(String event, String key, JSONObject data) {}
                        });

                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Going back reports RESULT_CANCELED with a "result" extra of false, so the caller can
        // tell it apart from the success path in finishWithSuccess.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", false);
        setResult(Activity.RESULT_CANCELED, resultIntent);

        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 3손가락으로 화면 터치 시 네트워크 설정 페이지로 이동함
        if((event.getPointerCount() == 3) && settingsOpen == false) {
            // Acts only when the build type is not "release". The "isDev" extra is true only when
            // the build type is exactly "dev".
            if(BMCInit.buildType.equals("release") == false) {
                settingsOpen = true;
                // 네트워크 설정 페이지로 이동
                Intent networkSettingIntent =
                        new Intent(DeviceRegistActivity.this, NetworkSettingActivity.class);
                networkSettingIntent.putExtra("isDev", BMCInit.buildType.equals("dev"));
                startActivityForResult(networkSettingIntent, 23254);
            }
        }

        // Always passes the event on, so default touch handling still runs after the settings
        // check.
        return super.onTouchEvent(event);
    }

    /**
     * Saves the captured phone value under "manual_phone_number", then requests device info. The
     * registration request is built only inside that asynchronous callback.
     */
    public void requestDeviceRegistration() {
        // Copied into a final local so the anonymous listener below can read it.
        final String phone = phoneNumber;
        if (phoneNumber == null) {
            AppSettings.getSettings(BMCInit.appContext)
                    .putValue(BMCInit.appContext, "manual_phone_number", phone);
        } else if (phoneNumber.equals("")) {
            AppSettings.getSettings(BMCInit.appContext)
                    .putValue(BMCInit.appContext, "manual_phone_number", phone);
        } else {

            if (android.os.Build.MODEL.contains("sdk")) {
                AppSettings.getSettings(BMCInit.appContext)
                        .putValue(BMCInit.appContext, "manual_phone_number", phone);
            } else {
                AppSettings.getSettings(BMCInit.appContext)
                        .putValue(BMCInit.appContext, "manual_phone_number", phone);
            }
        }

        JSONObject jsonParam = new JSONObject();

        // The callback data must contain "device_id". If it is missing, getString throws
        // JSONException, which is logged, and no registration request is sent.
        BMCManager.INSTANCE.execNativeCall("GET_DEVICEINFO", jsonParam, new PluginEventListener() {
            @Override
            public void onPluginEvent(String event, String key, JSONObject data) {
                JSONObject request = new JSONObject();
                JSONObject param = new JSONObject();
                JSONObject json = new JSONObject();

                try {
                    String deviceId = data.getString("device_id");
                    // The auth number is read, trimmed, when device info arrives rather than at
                    // the click. It is stored through setAuthNo before the request goes out.
                    String authNo = authNumberEdit.getText().toString().trim();
                    JSONObject message = DeviceAuthStore.deviceRegistJson(phone, authNo, deviceId);
                    DeviceAuthStore.setAuthNo(authNo);

                    // Builds {"param": {"message", "trcode", "read_timeout": 10000, "progress":
                    // true, "info": {}}}. The info object is always sent empty.
                    request.put("param", param);
                    param.put("message", message);
                    param.put("trcode", "ZZ0005");
                    param.put("read_timeout", 10000);
                    param.put("progress", true);
                    param.put("info", json);
                    BMCManager.INSTANCE.execNativeCall("RELOAD_WEB", request, new RegistCallback());
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles the registration response, which must have a header with a boolean "result". Missing
     * keys throw JSONException, which is logged, and the screen stays open with no message.
     */
    final class RegistCallback implements PluginEventListener {

        @Override
        public void onPluginEvent(String pluginName, String actionType, JSONObject data) {
            try {
                JSONObject header = data.getJSONObject("header");
                boolean result = header.getBoolean("result");

                if (result) {
                    JSONObject body = data.getJSONObject("body");

                    // Uses the phone field's current text, which can differ from the phone value
                    // sent in the request, for example on emulators where the field is cleared.
                    String phoneNo = phoneNumberEdit.getText().toString();
                    // 단말 등록 성공
                    DeviceAuthStore.saveDeviceRegist(body.toString());
                    DeviceAuthStore.saveDeviceType(body.getString("device_type"), phoneNo);

                    finishWithSuccess();
                } else {

                    // 단말 등록 실패
                    showErrorDialog(header.getString("error_text"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the form inside mainView and must run after usePhone is read. It ends by calling
     * setupListeners, because the listeners need the fields assigned here.
     */
    protected void setupViews(LinearLayout mainView) {
        LinearLayout rootLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                              LinearLayout.LayoutParams.MATCH_PARENT);
        // Inflated with a null parent so that layoutParams passed to addView apply. The assignment
        // keeps contentView for the findViewById lookups below.
        rootLayout.addView(contentView = LayoutInflater.from(this)
                .inflate(ResourceIds.getLayoutId(this, "activity_device_regist"), null), layoutParams);
        mainView.addView(rootLayout, layoutParams);

        confirmButton = (Button) contentView.findViewById(ResourceIds.getResourceId(this, "id", "bt_confirm"));
        authNumberEdit = (EditText) contentView.findViewById(ResourceIds.getResourceId(this, "id", "et_auth_number"));
        phoneNumberEdit = (EditText) contentView.findViewById(ResourceIds.getResourceId(this, "id", "et_phone_number"));

        TextView phoneNumberText = (TextView) contentView.findViewById(ResourceIds.getResourceId(this, "id", "tv_phone_number"));

        // 전화번호 필드 설정
        if(usePhone == false) {
            // INVISIBLE hides the fields but keeps their space in the layout. Setting phoneNumber
            // to "" means the request sends an empty phone value.
            phoneNumberText.setVisibility(View.INVISIBLE);
            phoneNumberEdit.setVisibility(View.INVISIBLE);
            phoneNumber = "";
        } else {
            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can return null or "" when no number is available. Both cases fall
            // through to manual entry below.
            phoneNumber = telManager.getLine1Number();


            // A non-empty number is shown and the field is locked. Otherwise the field stays
            // editable.
            if (phoneNumber != null && !"".equals(phoneNumber)) {
                if (phoneNumber.equals("")) {
                    // 실패시 수기입력
                    phoneNumberEdit.setEnabled(true);
                } else {
                    phoneNumberEdit.setEnabled(false);
                    phoneNumberEdit.setText(phoneNumber);
                }
            } else { // 수기입력
                phoneNumberEdit.setEnabled(true);
            }

            // 에뮬레이터환경일 경우 수기입력
            if (android.os.Build.MODEL.contains("sdk")) {
                // The field is unlocked and cleared on these models, but phoneNumber keeps the
                // telephony value that gets sent.
                phoneNumberEdit.setEnabled(true);
                phoneNumberEdit.setText("");
            }
        }

        setupListeners();
    }

    public void setupListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    requestDeviceRegistration();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        contentView.setOnTouchListener(this);
    }

    /**
     * Returning false does not consume the touch, so the form view's own touch handling still
     * runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}

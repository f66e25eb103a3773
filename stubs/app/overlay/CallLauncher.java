// Stand-in for the overlay SDK's push presenter (app.overlay.CallLauncher): shows the push as an
// alert dialog over the activity, or opens its link with ACTION_VIEW.
package app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

public class CallLauncher {
    public static final String EXTRA_LINK_DATA = "link_data";
    public static final String EXTRA_TOKEN = "token";

    private final Activity activity;
    private final Intent targetIntent;
    private final String token;

    public CallLauncher(Activity activity, Intent targetIntent, String token) {
        this.activity = activity;
        this.targetIntent = targetIntent;
        this.token = token;
    }

    public void showAlert(String title, String summary, String message, String content, boolean overLock, String displayOption) {
        showAlertPreR(title, summary == null ? message : summary + "\n" + message, content, overLock, displayOption);
    }

    public void showAlertPreR(String title, String message, String content, boolean overLock, String displayOption) {
        if (overLock) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(content == null ? message : message + "\n" + content)
                .setNegativeButton(android.R.string.cancel, null);
        if (targetIntent != null) {
            builder.setPositiveButton(android.R.string.ok, (d, w) -> activity.startActivity(withFlags(new Intent(targetIntent), overLock)));
        }
        builder.show();
    }

    public void openLink(String link, boolean overLock, String displayOption) {
        openLinkWithData(link, null, overLock, displayOption);
    }

    public void openLinkWithData(String link, String linkData, boolean overLock, String displayOption) {
        if (StringUtils.isBlank(link)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (linkData != null) intent.putExtra(EXTRA_LINK_DATA, linkData);
        if (token != null) intent.putExtra(EXTRA_TOKEN, token);
        activity.startActivity(withFlags(intent, overLock));
    }

    private static Intent withFlags(Intent intent, boolean overLock) {
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (overLock ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0));
    }
}

// Stand-in for the overlay SDK's alert intent parser (app.overlay.AlertIntentParser): reads the
// command and the header timestamp from the push's target intent.
package app.overlay;

import android.content.Intent;

public class AlertIntentParser {
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_TIMESTAMP = "timestamp";

    public static class Header {
        private final String timestamp;

        Header(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }

    private final Intent intent;

    public AlertIntentParser(Intent intent) {
        this.intent = intent;
    }

    public String getCommand() {
        return intent.getStringExtra(EXTRA_COMMAND);
    }

    public Header getHeader() {
        return new Header(intent.getStringExtra(EXTRA_TIMESTAMP));
    }
}

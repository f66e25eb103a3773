// Stand-in for the overlay SDK's string helper (app.overlay.StringUtils).
package app.overlay;

public final class StringUtils {
    private StringUtils() {}

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

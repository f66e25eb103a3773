// Stand-in for the overlay SDK's string holder (app.overlay.TokenHolder). unmask stands in for the
// SDK's string unmasking and unmasks nothing: it hands back what it is given.
package app.overlay;

public final class TokenHolder {
    private TokenHolder() {}

    public static String unmask(String value) {
        return value;
    }
}
